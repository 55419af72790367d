/*
 * One table-of-contents entry with its attributes, label, target and nested child entries, forming
 * a tree whose top level is ordered by playOrder.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

public class NcxNavPoint implements Comparable<NcxNavPoint>{
	public String classStr;
	public String id;
	public String playOrder;
	public NcxNavLabel mNavLabel;
	public NcxContent mContent;
	public List<NcxNavPoint> mNavPointList;
	
	public NcxNavPoint() {
		classStr = new String();
		id = new String();
		playOrder = new String();
		mNavLabel = new NcxNavLabel();
		mContent = new NcxContent();
		mNavPointList = new ArrayList<NcxNavPoint>();
	}

	@Override
	public int compareTo(NcxNavPoint another) {
		// playOrder is stored as text, so it is parsed to compare numerically: "10" sorts after
		// "9", not before "2". Null or non-numeric text throws NumberFormatException.
		Integer playOrderValue = new Integer(playOrder);
		Integer anotherPlayOrderValue = new Integer(another.playOrder);
		return playOrderValue.compareTo(anotherPlayOrderValue);
	}
}
