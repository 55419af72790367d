package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Embedded metadata of the publication (for example title, creator, subject, language)
 * as found in the metadata element of the OPF file.
 */
public class OpfMetadata {
	/**
	 * Title, creator, subject, contributor and date can each appear more than once, so they are
	 * lists; the other fields hold one string each.
	 */
	public List<OpfMetadataTitle> mTitleList;
	public List<OpfMetadataCreator> mCreatorList;
	public List<OpfMetadataSubject> mSubjectList;
	// The description is a free-form summary of the content of the EPUB file,
	// comparable to the "blurb" on the back of a physical book cover.
	public String description; // <dc:description>
	public String publisher;
	public List<OpfMetadataContributor> mContributorList;
	public List<OpfMetadataDate> mDateList;
	public String type; 
	public String format; 
	public String identifier;
	public String source; 
	public String language; 
	public String relation; 
	public String coverage; 
	public String rights; 
	
	/**
	 * Single-valued fields start empty, so a missing element gives "" rather than null.
	 */
	public OpfMetadata() {
		mTitleList = new ArrayList<OpfMetadataTitle>();
		mCreatorList = new ArrayList<OpfMetadataCreator>();
		mSubjectList = new ArrayList<OpfMetadataSubject>();
		description = new String();
		publisher = new String();
		mContributorList = new ArrayList<OpfMetadataContributor>();
		mDateList = new ArrayList<OpfMetadataDate>();
		type = new String();
		format = new String();
		identifier = new String();
		source = new String();
		language = new String();
		relation = new String();
		coverage = new String();
		rights = new String();
	}
}
