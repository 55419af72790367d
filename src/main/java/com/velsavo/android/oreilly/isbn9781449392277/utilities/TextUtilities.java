/*
 * Joins the toString values of a list's elements with comma-space separators: [a, b, c] gives "a,
 * b, c", an empty list gives "", and a null list gives null.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import java.util.List;

public final class TextUtilities {
	// Do not instantiate this class (private constructor)
	private TextUtilities() {}

	public static String listToCommaSeparatedStrings(List<? extends Object> in) {
		boolean first = true;
		
		if(in == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(); 
		for(Object o:in) {
			if(first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(o.toString());
		}
		return sb.toString();
	}
}
