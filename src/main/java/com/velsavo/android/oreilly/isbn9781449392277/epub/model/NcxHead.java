/*
 * Holds four NCX head meta values as raw strings. Each stays empty until its meta entry is parsed.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class NcxHead {
	public String uid; 
	public String depth;
	public String totalPageCount; 
	public String maxPageNumber;
	
	public NcxHead() {
		uid = new String();
		depth = new String();
		totalPageCount = new String();
		maxPageNumber = new String();
	}
}
