package com.velsavo.android.oreilly.isbn9781449392277.epub.model;

/**
 * The reading order is fragmented into spine elements.
 * The order of the spine elements in the OPF file determines the reading order of the book.
 * spine itemref shall be referenced by the value in id of a manifest item.
 * The attribute linear indicates whether a spine element is part of the default reading order (yes)
 * or if the content is intended to be accessed via other means. Reading systems
 * are expected to visually render all spine items with the linear attribute set to yes.
 */
public class OpfSpineItemRef {
	public String idref;
	public boolean linear;
	
	public OpfSpineItemRef() {
		idref = new String();
		// Defaults to true, so an itemref with no linear attribute counts as part of the default
		// reading order.
		linear = true;
	}
}
