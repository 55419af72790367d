/*
 * Holds the top-level nav points of the table of contents. Deeper entries hang off each point's
 * own list.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

public class NcxNavMap {
	public List<NcxNavPoint> mNavPointList; 
	
	public NcxNavMap() {
		mNavPointList = new ArrayList<NcxNavPoint>();
	}
}
