/*
 * One date entry holding its event and text content, empty by default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfMetadataDate {
	public String event;
	public String content;
	
	public OpfMetadataDate() {
		event = new String();
		content = new String();
	}
}
