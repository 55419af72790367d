/*
 * Holds the NCX document author text, which starts empty so parsed pieces can be appended to it.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class NcxDocAuthor {
	public String text; 
	
	public NcxDocAuthor() {
		text = new String();
	}
}
