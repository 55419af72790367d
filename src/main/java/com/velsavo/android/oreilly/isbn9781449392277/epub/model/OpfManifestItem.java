/*
 * One manifest entry: an id that spine itemrefs match, plus its href and media type.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

public class OpfManifestItem {
	public String id;
	public String href;
	public String mediaType;
	
	public OpfManifestItem() {
		id = new String();
		href = new String();
		mediaType = new String();
	}
}
