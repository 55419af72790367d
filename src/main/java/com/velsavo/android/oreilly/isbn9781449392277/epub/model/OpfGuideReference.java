/*
 * One guide reference with its type, title and href, each an empty string by default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfGuideReference {
	public String type;
	public String title;
	public String href;
	
	public OpfGuideReference() {
		type = new String();
		title = new String();
		href = new String();
	}
}
