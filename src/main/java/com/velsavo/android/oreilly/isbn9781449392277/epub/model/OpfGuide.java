package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * (<b>-optional-</b>)
 * 
 * Links to structural parts of the book, identified by the type attribute, for example:
 * - cover     Cover
 * - text      Start of body content
 * - toc       Table of content 
 * - index     Index
 */
public class OpfGuide {
	public List<OpfGuideReference> mGuideReferenceList;
	
	/**
	 * Starts empty, since the guide is optional in the OPF file.
	 */
	public OpfGuide() {
		mGuideReferenceList = new ArrayList<OpfGuideReference>();
	}
}
