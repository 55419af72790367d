package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

/**
 * Contains the needed data parsed from the OPF (content.opf) xml file of the EPUB file.
 */
public class Opf {
	public OpfMetadata mMetadata;
	public OpfManifest mManifest;
	public OpfSpine mSpine;
	public OpfGuide mGuide;
	
	/**
	 * Every section starts as an empty object, so callers can walk it even when the file lacks
	 * that section.
	 */
	public Opf() {
		mMetadata = new OpfMetadata();
		mManifest = new OpfManifest();
		mSpine = new OpfSpine();
		mGuide = new OpfGuide();
	}
}
