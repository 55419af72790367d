/*
 * One contributor entry with its role, file-as form and text content, all empty strings by
 * default.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfMetadataContributor {
	public String role;
	public String fileAs; // "file-as"
	public String content;
	
	public OpfMetadataContributor() {
		role = new String();
		fileAs = new String();
		content = new String();
	}
}
