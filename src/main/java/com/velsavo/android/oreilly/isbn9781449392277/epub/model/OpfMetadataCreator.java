/*
 * One creator entry with its role, file-as form and text content, all empty by default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfMetadataCreator {
	public String role;
	public String fileAs; // "file-as"
	public String content;
	
	public OpfMetadataCreator() {
		role = new String();
		fileAs = new String();
		content = new String();
	}
}
