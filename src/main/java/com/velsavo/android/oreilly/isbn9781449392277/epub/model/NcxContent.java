/*
 * Holds the src target of one nav point's content element, empty until it is set.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class NcxContent {
	public String src;
	
	public NcxContent() {
		src = new String();
	}
}
