/*
 * One title entry holding its text content, empty by default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfMetadataTitle {
	public String content;
	
	public OpfMetadataTitle() {
		content = new String();
	}
}
