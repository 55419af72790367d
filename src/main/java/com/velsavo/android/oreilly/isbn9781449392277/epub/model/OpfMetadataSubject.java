/*
 * One subject entry holding its text content, empty by default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfMetadataSubject {
	public String content;
	
	public OpfMetadataSubject() {
		content = new String();
	}
}
