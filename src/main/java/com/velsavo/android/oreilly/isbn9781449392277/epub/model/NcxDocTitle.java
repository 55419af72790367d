/*
 * Holds the NCX document title text, which starts empty so parsed pieces can be appended to it.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class NcxDocTitle {
	public String text;
	
	public NcxDocTitle() {
		text = new String();
	}
}
