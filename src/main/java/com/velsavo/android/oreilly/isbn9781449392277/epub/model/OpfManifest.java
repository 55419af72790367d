/*
 * Holds the manifest items, starting as an empty list, that spine itemrefs are resolved against by
 * id.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

import java.util.ArrayList;
import java.util.List;

public class OpfManifest {
	public List<OpfManifestItem> mManifestItemList;
	
	public OpfManifest() {
		mManifestItemList = new ArrayList<OpfManifestItem>();
	}
}
