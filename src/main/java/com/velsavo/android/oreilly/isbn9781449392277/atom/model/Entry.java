/*
 * Holds one parsed Atom entry and can be passed between components as a Parcelable. Parsing fills
 * it through EntryHandler, which getHandler returns. For each child element in the Atom namespace,
 * the handler creates a fresh model object, stores it in the matching field or list, and returns
 * that object's own handler so the parser can fill it in turn. The has methods report whether a
 * value is present, and the link lookups filter the links list by rel or type. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.AtomNamespaces;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Entry implements Parcelable {

    /**
     * Stores the authors.
     */
    private LinkedList<Author> authors = new LinkedList<Author>();

    /**
     * Stores the categories.
     */
    private LinkedList<Category> categories = new LinkedList<Category>();

    /**
     * Stores the content
     */
    private Content content;

    /**
     * Stores the contributors.
     */
    private LinkedList<Contributor> contributors = new LinkedList<Contributor>();

    /**
     * Stores the identifier.
     */
    private Id id;

    /**
     * Stores the links
     */
    private LinkedList<Link> links = new LinkedList<Link>();

    /**
     * Stores the date of publication.
     */
    private Published published;

    /**
     * Stores the rights.
     */
    private Rights rights;

    /**
     * Stores the source.
     */
    private Source source;

    /**
     * Stores the summary.
     */
    private Summary summary;

    /**
     * Stores the title.
     */
    private Title title;

    /**
     * Stores the last update date.
     */
    private Updated updated;

    /**
     * Leaves the four lists empty and every single-valued field null until EntryHandler or a
     * Parcel fills them.
     */
    public Entry() {
    }

    /**
     * Returns the authors.
     * 
     * @return The authors.
     */
    public LinkedList<Author> getAuthors() {
        // Returns the field itself, so callers that change the list change this entry.
        return authors;
    }

    /**
     * Returns the list of categories assigned to this entry.
     * 
     * @return The list of categories assigned to this entry.
     */
    public LinkedList<Category> getCategories() {
        return categories;
    }

    /**
     * Returns the content
     */
    public Content getContent() {
        return content;
    }

    public LinkedList<Contributor> getContributors() {
        return contributors;
    }

    /**
     * Returns the identifier.
     * 
     * @return The identifier.
     */
    public Id getId() {
        return id;
    }

    /**
     * Returns the links
     */
    public LinkedList<Link> getLinks() {
        return links;
    }

    public Published getPublished() {
        return published;
    }

    public Rights getRights() {
        return rights;
    }

    public Source getSource() {
        return source;
    }

    public Summary getSummary() {
        return summary;
    }

    public Title getTitle() {
        return title;
    }

    public Updated getUpdated() {
        return updated;
    }

    public boolean hasAuthors() {
        // True only when the list is non-empty and its first element is not null; later elements
        // are not checked.
        return authors != null && !authors.isEmpty() && authors.getFirst() != null;
    }

    public boolean hasCategories() {
        return categories !=null && !categories.isEmpty() && categories.getFirst() != null;
    }

    public boolean hasContent() {
        // A Content object for which isEmpty is true counts as absent, just as a null one does.
        return content != null && !content.isEmpty();
    }

    public boolean hasContributors() {
        return contributors != null && !contributors.isEmpty() && contributors.getFirst() != null;
    }

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    public boolean hasLinks() {
        return links != null && !links.isEmpty() && links.getFirst() != null;
    }

    public boolean hasPublished() {
        return published != null && !published.isEmpty();
    }

    public boolean hasRights() {
        return rights != null && !rights.isEmpty();
    }

    public boolean hasSource() {
        // Unlike the other single-valued checks, this tests only for null, so any Source object
        // counts as present.
        return source != null;
    }

    public boolean hasSummary() {
        return summary != null && !summary.isEmpty();
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public boolean hasUpdated() {
        return updated != null && !updated.isEmpty();
    }

    /**
     * True when at least one link's rel equals the argument exactly, since the result comes from
     * getLink.
     */
    public boolean hasLink(String rel) {
        return getLink(rel) != null;
    }

    /**
     * Returns the first link in document order whose rel equals the argument, skipping null links
     * and links without a rel. For links with rels "self", "alternate" and "self", getLink("self")
     * returns the first of them. The result is null when nothing matches, which includes a null
     * argument, because equals(null) is false.
     */
    public Link getLink(String rel) {

        LinkedList<Link> links = getLinks();
        if (links != null) {
            for (Link link : links) {
                if (link == null) {
                    continue;
                }

                String linkrel = link.getRel();
                if (linkrel != null && linkrel.equals(rel)) {
                    return link;
                }
            }
        }
        return null;
    }

    public String getLinkHref(String rel) {
        Link link = getLink(rel);
        // Null either when no link matches or when the matching link has no href.
        return link != null ? link.getHref() : null;
    }

    /**
     * Collects every match in document order, so the "self" example above yields both self links.
     * When nothing matches, the result is an empty list, never null.
     */
    public LinkedList<Link> getLinks(String rel) {
        LinkedList<Link> list = new LinkedList<Link>();


        LinkedList<Link> links = getLinks();
        if (links != null) {
            for (Link link : links) {
                if (link == null) {
                    continue;
                }

                String linkrel = link.getRel();
                if (linkrel != null && linkrel.equals(rel)) {
                    list.add(link);
                }
            }
        }
        return list;
    }

    public boolean hasLinkType(String type) {
        return getLinkFromType(type) != null;
    }

    /**
     * Same search as getLink, but it compares the type attribute instead of rel and returns the
     * first match or null.
     */
    public Link getLinkFromType(String type) {

        LinkedList<Link> links = getLinks();
        if (links != null) {
            for (Link link : links) {
                if (link == null) {
                    continue;
                }

                String linktype = link.getType();
                if (linktype != null && linktype.equals(type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public String getLinkHrefFromType(String type) {
        Link link = getLinkFromType(type);
        return link != null ? link.getHref() : null;
    }

    /**
     * Same filter as getLinks(String), but it compares the type attribute; the result is empty,
     * never null, when nothing matches.
     */
    public LinkedList<Link> getLinksFromType(String type) {
        LinkedList<Link> list = new LinkedList<Link>();


        LinkedList<Link> links = getLinks();
        if (links != null) {
            for (Link link : links) {
                if (link == null) {
                    continue;
                }

                String linktype = link.getType();
                if (linktype != null && linktype.equals(type)) {
                    list.add(link);
                }
            }
        }
        return list;
    }

    /*
     * Parcelable
     */

    public Entry(Parcel source) {
        // Every read gets this class loader so that the nested model classes can be found while
        // values are unmarshalled.
        final ClassLoader loader = Entry.class.getClassLoader();
        // Each list is created fresh before readList fills it. The reads must match writeToParcel
        // one for one, or later fields would receive the wrong values.
        this.authors = new LinkedList<Author>();
        source.readList(authors, loader);
        this.categories = new LinkedList<Category>();
        source.readList(categories, loader);
        // readValue gives back null where null was written, so absent single-valued fields stay
        // null.
        this.content = (Content)source.readValue(loader);
        this.contributors = new LinkedList<Contributor>();
        source.readList(contributors, loader);
        this.id = (Id)source.readValue(loader);
        this.links =  new LinkedList<Link>();
        source.readList(links, loader);
        this.published = (Published)source.readValue(loader);
        this.rights = (Rights)source.readValue(loader);
        this.source = (Source)source.readValue(loader);
        this.summary = (Summary)source.readValue(loader);
        this.title = (Title)source.readValue(loader);
        this.updated = (Updated)source.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Lists go through writeList and single objects through writeValue, which records each
        // value's type so the matching read can rebuild it.
        dest.writeList(authors);
        dest.writeList(categories);
        dest.writeValue(content);
        dest.writeList(contributors);
        dest.writeValue(id);
        dest.writeList(links);
        dest.writeValue(published);
        dest.writeValue(rights);
        dest.writeValue(source);
        dest.writeValue(summary);
        dest.writeValue(title);
        dest.writeValue(updated);
    }

    public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

	/**
	 * EntryHandler calls this factory for each link element; because it is protected, a subclass
	 * can override it to create its own Link subtype.
	 */
	protected Link instantiateLink() {
		return new Link();
	}

    /**
     * As an inner class, the handler writes directly into the fields of the Entry that created it.
     */
    public class EntryHandler extends ElementHandler {

        @Override
        public ElementHandler getChildHandler(String namespace, String localName, Attributes attrs) throws IOException,
        ParseException {
            // Stays null for Atom elements not named below, so those children get no handler from
            // this method.
            ElementHandler handler = null;
            if (AtomNamespaces.ATOM.equals(namespace)) {
                if (localName.equals("id")) {
                    Id i = new Id();
                    // Single-valued elements replace any earlier value, so after two id elements
                    // only the second remains.
                    id = i;
                    handler = i.getHandler();
                } else if (localName.equals("category")) {
                    Category c = new Category();
                    // A list is recreated only if it is null. Repeated category, link, author and
                    // contributor elements are appended in document order.
                    if (categories == null) {
                        categories = new LinkedList<Category>();
                    }
                    categories.add(c);
                    handler = c.getHandler();
                } else if (localName.equals("title")) {
                    Title t = new Title();
                    title = t;
                    handler = t.getHandler();
                } else if (localName.equals("link")) {
                    Link l = instantiateLink();
                    if (links == null) {
                        links = new LinkedList<Link>();
                    }
                    links.add(l);
                    handler = l.getHandler();
                } else if (localName.equals("content")) {
                    Content c = new Content();
                    content = c;
                    handler = c.getHandler();
                } else if (localName.equals("rights")) {
                    Rights r = new Rights();
                    rights = r;
                    handler = r.getHandler();
                } else if (localName.equals("author")) {
                    Author a = new Author();
                    if (authors == null) {
                        authors = new LinkedList<Author>();
                    }
                    authors.add(a);
                    handler = a.getHandler();
                } else if (localName.equals("contributor")) {
                    Contributor c = new Contributor();
                    if (contributors == null) {
                        contributors = new LinkedList<Contributor>();
                    }
                    contributors.add(c);
                    handler = c.getHandler();
                } else if (localName.equals("updated")) {
                    Updated u = new Updated();
                    updated = u;
                    handler = u.getHandler();
                } else if (localName.equals("published")) {
                    Published p = new Published();
                    published = p;
                    handler = p.getHandler();
                } else if (localName.equals("source")) {
                    Source s = new Source();
                    source = s;
                    handler = s.getHandler();
                } else if (localName.equals("summary")) {
                    Summary s = new Summary();
                    summary = s;
                    handler = s.getHandler();
                }
            } else {
                // Elements outside the Atom namespace go to the base handler.
                handler = super.getChildHandler(namespace, localName, attrs);
            }
            return handler;
        }

    }

    /**
     * Each call returns a new handler bound to this entry.
     */
    public ElementHandler getHandler() {
        return new EntryHandler();
    }

}
