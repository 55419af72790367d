package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogFeed;

/**
 * Implementation of the CatalogFeed with particularities to the OPDS format.
 *
 * @param <E> link classes to use for particular links.
 */
public class OpdsFeed<E extends OpdsEntry> extends CatalogFeed<E> {
    private static final String REL_SELF = "self";
    private static final String REL_NEXT = "next";
    private static final String REL_PREVIOUS = "prev";
    private static final String REL_SEARCH = "search";

    public OpdsFeed(Class<? extends E> entClass) {
        super(entClass);
    }

    /**
     * Get the href of the next feed from the "next" link
     * 
     * @return the "next" href attribute
     */
    @Override
    public String getNextHref() {
        return getLinkHref(REL_NEXT);
    }

    /**
     * Retrieves the search href of this feed.
     * 
     * @return the search href, if it exists.
     */
    @Override
    public String getSearchHref() {
        // Only a search link typed as Atom counts; a search link of another type is ignored here
        // and in hasSearch.
        return getLinkHref(REL_SEARCH, "application/atom+xml");
    }

    /**
     * get the self link address
     * 
     * @return the "self" href attribute
     */
    @Override
    public String getSelfHref() {
        // Null when the feed carries no "self" link.
        return getLinkHref(REL_SELF);
    }

    /**
     * Checks if this feed contains a link to the next page.
     * 
     * @return if this feed has a next page.
     */
    @Override
    public boolean hasNext() {
        return hasLink(REL_NEXT);
    }

    /**
     * Checks if this feed contain a search link.
     * 
     * @return true if the feed contains a search link, false otherwise.
     */
    @Override
    public boolean hasSearch() {
        // Uses the same rel and type as getSearchHref, so true means that call finds a link.
        return hasLink(REL_SEARCH, "application/atom+xml");
    }

    /**
     * checks if the feed has a "self" link
     * 
     * @return whether the feed has the "self" link or not.
     */
    @Override
    public boolean hasSelf() {
        return hasLink(REL_SELF);
    }
}
