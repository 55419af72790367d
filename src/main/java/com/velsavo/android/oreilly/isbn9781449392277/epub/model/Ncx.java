package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

/**
 * Contains the needed data parsed from the NCX (content.ncx) xml file of the EPUB file.
 * The table of contents (navigation through the book) is stored in the NcxNavMap class
 * (mNavMap variable).
 */
public class Ncx {
	public NcxHead mHead;
	public NcxDocTitle mDocTitle;
	public NcxDocAuthor mDocAuthor;
	public NcxNavMap mNavMap;
	
	/**
	 * Every part starts out as an empty object, so code reading a parsed Ncx never has to
	 * null-check the head, title, author or nav map.
	 */
	public Ncx() {
		mHead = new NcxHead();
		mDocTitle = new NcxDocTitle();
		mDocAuthor = new NcxDocAuthor();
		mNavMap = new NcxNavMap();
	}
}
