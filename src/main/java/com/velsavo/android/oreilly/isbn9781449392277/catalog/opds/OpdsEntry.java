/*
 * Adds OPDS-specific link lookups to CatalogEntry. Cover, thumbnail and acquisition links are
 * found by rel through the inherited getLink and hasLink; EPUB and APK links are found by MIME
 * type through getLinkFromType, getLinkHrefFromType and hasLinkType. The cover and thumbnail
 * getters try the OPDS rel first and use the older stanza rel only when that lookup returns null.
 * instantiateLink makes every link the base class creates through it an OpdsLink, which also reads
 * price child elements. The Parcel constructor and CREATOR let a saved entry be rebuilt as an
 * OpdsEntry.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogEntry;

/**
 * a CatalogEntry extension to parse the particular information of the OPDS
 * format.
 */
public class OpdsEntry extends CatalogEntry {

    /**
     * The rels below that use this prefix append a path to it, so REL_ACQUISITION_BUY is this
     * namespace followed by "acquisition/buy". OpdsLink also compares element namespaces against
     * it to find price children.
     */
    public static final String OPDS_NAMESPACE = "http://opds-spec.org/";
    private static final String REL_ALTERNATE = "alternate";
    private static final String REL_ACQUISITION = OPDS_NAMESPACE + "acquisition";
    private static final String REL_ACQUISITION_BUY = REL_ACQUISITION + "/buy";
    /**
     * The borrow, subscribe and sample rels extend the base acquisition rel in the same way as
     * buy; each has its own getter and has-method pair below.
     */
    private static final String REL_ACQUISITION_BORROW = REL_ACQUISITION + "/borrow";
    private static final String REL_ACQUISITION_SUBSCRIBE = REL_ACQUISITION + "/subscribe";
    private static final String REL_ACQUISITION_SAMPLE = REL_ACQUISITION + "/sample";
    private static final String REL_COVER_IMAGE = OPDS_NAMESPACE + "cover";
    private static final String REL_COVER_IMAGE_THUMBNAIL = OPDS_NAMESPACE + "thumbnail";
    /**
     * Older rel names, consulted only as the second choice by the cover and thumbnail lookups.
     */
    @Deprecated
    private static final String REL_COVER_IMAGE_STANZA = "x-stanza-cover-image";
    @Deprecated
    private static final String REL_COVER_IMAGE_THUMBNAIL_STANZA = "x-stanza-cover-image-thumbnail";
    private static final String REL_BUYNOW = "buynow";
    private static final String REL_RELATED = "related";
    private static final String REL_REPLIES = "replies";
    /**
     * MIME types for the type-based lookups; of these, only the EPUB and APK types are used in
     * this class.
     */
    private static final String TYPE_APPLICATION_APK = "application/vnd.android.package-archive";
    private static final String TYPE_APPLICATION_EPUBZIP = "application/epub+zip";
    private static final String TYPE_APPLICATION_XHTMLXML = "application/xhtml+xml";
    private static final String TYPE_IMAGE_JPEG = "image/jpeg";
    private static final String TYPE_IMAGE_PNG = "image/png";
    private static final String TYPE_IMAGE_GIF = "image/gif";
    private static final String TYPE_TEXT_HTML = "text/html";
    private static final String TYPE_APPLICATION_ATOMXML = "application/atom+xml";
    private static final String TYPE_IMAGE_XICON = "image/x-icon";
    static final String SEARCH_TERMS = "{searchTerms}";

    public OpdsEntry() {
    }

    /**
     * Used by CREATOR, so an entry saved with the catalog's state comes back as an OpdsEntry.
     */
    public OpdsEntry(Parcel in) {
        // All field restoring is done by the CatalogEntry constructor; this subclass adds no state
        // of its own to the parcel.
        super(in);
    }

    public static final Parcelable.Creator<OpdsEntry> CREATOR = new Parcelable.Creator<OpdsEntry>() {
        public OpdsEntry createFromParcel(Parcel in) {
            return new OpdsEntry(in);
        }

        public OpdsEntry[] newArray(int size) {
            return new OpdsEntry[size];
        }
    };

    /**
     * Returns the OPDS thumbnail link if present, else the stanza thumbnail link, else null.
     */
    @Override
    public Link getThumbnailLink() {

        // try the main rel first (possibly replace by priority using getLinks()?)
        Link ret = getLink(REL_COVER_IMAGE_THUMBNAIL);

        // otherwise try the old stanza link name (coverimagethumbnail)
        if (ret == null) {
            ret = getLink(REL_COVER_IMAGE_THUMBNAIL_STANZA);
        }
        return ret;
    }

    @Override
    public String getThumbnailLinkHref() {
        Link l = getThumbnailLink();
        String ret = null;
        // A missing thumbnail link gives a null href rather than an exception.
        if (l != null) {
            ret = l.getHref();
        }
        return ret;
    }

    @Override
    public boolean hasThumbnailLink() {
        // Checks the same two rels that getThumbnailLink tries.
        return hasLink(REL_COVER_IMAGE_THUMBNAIL) || hasLink(REL_COVER_IMAGE_THUMBNAIL_STANZA);
    }

    /**
     * Same two-step lookup as getThumbnailLink, using the cover rels; returns null when neither is
     * present.
     */
    public Link getCoverLink() {

        // try the main rel first (possibly replace by priority using getLinks()?)
        Link ret = getLink(REL_COVER_IMAGE);

        // otherwise try the old stanza link name (coverimage)
        if (ret == null) {
            ret = getLink(REL_COVER_IMAGE_STANZA);
        }
        return ret;
    }

    public String getCoverLinkHref() {
        Link l = getCoverLink();
        String ret = null;
        if (l != null) {
            ret = l.getHref();
        }
        return ret;
    }

    public boolean hasCoverLink() {
        // Checks the same two rels that getCoverLink tries.
        return hasLink(REL_COVER_IMAGE) || hasLink(REL_COVER_IMAGE_STANZA);
    }

    public Link getEpubLink() {
        // Matched by MIME type, so an EPUB link is found whatever rel it carries.
        return getLinkFromType(TYPE_APPLICATION_EPUBZIP);
    }

    public String getEpubLinkHref() {
        return getLinkHrefFromType(TYPE_APPLICATION_EPUBZIP);
    }

    public boolean hasEpubLink() {
        return hasLinkType(TYPE_APPLICATION_EPUBZIP);
    }

    public Link getAcquisitionLink() {
        // Each acquisition getter and has-method checks exactly one rel string. This one uses the
        // base rel, which is a different string from the buy, borrow, subscribe and sample rels.
        return getLink(REL_ACQUISITION);
    }

    public Link getAcquisitionBuyLink() {
        return getLink(REL_ACQUISITION_BUY);
    }

    public Link getAcquisitionBorrowLink() {
        return getLink(REL_ACQUISITION_BORROW);
    }

    public Link getAcquisitionSubscribeLink() {
        return getLink(REL_ACQUISITION_SUBSCRIBE);
    }

    public Link getAcquisitionSampleLink() {
        return getLink(REL_ACQUISITION_SAMPLE);
    }

    public boolean hasAcquisitionLink() {
        return hasLink(REL_ACQUISITION);
    }

    public boolean hasAcquisitionBuyLink() {
        return hasLink(REL_ACQUISITION_BUY);
    }

    public boolean hasAcquisitionBorrowLink() {
        return hasLink(REL_ACQUISITION_BORROW);
    }

    public boolean hasAcquisitionSubscribeLink() {
        return hasLink(REL_ACQUISITION_SUBSCRIBE);
    }

    public boolean hasAcquisitionSampleLink() {
        return hasLink(REL_ACQUISITION_SAMPLE);
    }

    public Link getApkLink() {
        // Like the EPUB lookup, this matches on MIME type rather than rel.
        return getLinkFromType(TYPE_APPLICATION_APK);
    }

    public String getApkLinkHref() {
        return getLinkHrefFromType(TYPE_APPLICATION_APK);
    }

    public boolean hasApkLink() {
        return hasLinkType(TYPE_APPLICATION_APK);
    }

    /**
     * Links created through this factory are OpdsLink instances. Their handler records price
     * elements in the OPDS namespace, so getPrice works on this entry's links.
     */
    @Override
    protected Link instantiateLink() {
        return new OpdsLink();
    }
}
