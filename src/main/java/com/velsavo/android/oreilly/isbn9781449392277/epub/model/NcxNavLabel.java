/*
 * Holds one nav point's label text, which starts empty so text pieces can be appended to it.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class NcxNavLabel {
	public String text;
	
	public NcxNavLabel() {
		text = new String();
	}
}
