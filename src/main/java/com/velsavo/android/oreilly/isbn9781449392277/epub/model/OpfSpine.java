package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading order is fragmented into spine elements which reference items in the manifest.
 * The attribute "toc" must refer to the NCX xml file for EPUB 2 files.
 * The order of the spine elements in the OPF file determines the reading order of the book. 
 */
public class OpfSpine {
	public String ncx; // for EPUB 2
	/**
	 * List order is the reading order, so entries must keep the order they have in the file.
	 */
	public List<OpfSpineItemRef> mSpineItemRefList;
	
	public OpfSpine() {
		ncx = new String();
		mSpineItemRefList = new ArrayList<OpfSpineItemRef>();
	}
}
