/*
 * Supplies the price shown for a catalog book entry, read from an OPDS entry's acquisition buy
 * link. It returns null for any other entry type, a missing buy link, a link that is not an
 * OpdsLink, or a link without a price.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.content.Context;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogBaseBookAdapter;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogEntry;

import java.util.List;

public class OpdsCatalogBookAdapter<E extends CatalogEntry> extends
		CatalogBaseBookAdapter<E> {

	public OpdsCatalogBookAdapter(Context context) {
		super(context);
	}

	public OpdsCatalogBookAdapter(Context context, List<E> entries) {
		super(context, entries);
	}
	
	@Override
	protected String getPrice(CatalogEntry entry) {
		String result = null;
		if (entry instanceof OpdsEntry) {
			Link buyLink = ((OpdsEntry) entry).getAcquisitionBuyLink();
			if (buyLink instanceof OpdsLink) {
				if (((OpdsLink) buyLink).hasPrice()) {
					result = ((OpdsLink) buyLink).getPrice();
				}
			}
		}
		return result;
	}
}
