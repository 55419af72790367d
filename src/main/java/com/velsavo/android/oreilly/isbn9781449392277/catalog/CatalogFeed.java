/*
 * Declares, for Atom feeds of catalog entries, the links a subclass must expose: the next, search
 * and self links, each with its own presence test.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Entry;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Feed;

public abstract class CatalogFeed<E extends Entry> extends Feed<E> {

	public CatalogFeed(Class<? extends E> entClass) {
		super(entClass);
	}

	public abstract boolean hasNext();

	public abstract String getNextHref();

	public abstract boolean hasSearch();

	public abstract String getSearchHref();

	public abstract boolean hasSelf();

	public abstract String getSelfHref();
}
