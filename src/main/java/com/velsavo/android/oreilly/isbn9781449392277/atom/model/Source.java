/*
 * Models an Atom source element: lists of authors, categories, contributors and links, plus single
 * generator, icon, id, logo, rights, subtitle, title and updated values. SourceHandler builds it
 * during parsing. For each Atom-namespace element it creates a child model, attaches it to this
 * Source at once, and returns that child's handler to fill it in. The has methods report presence,
 * and getLink and getLinkHref look up links by rel and type. writeToParcel and the Parcel
 * constructor copy all twelve fields in one fixed order.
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

public class Source implements Parcelable {

    /**
     * The four lists start empty, so a fresh Source reports no authors, categories, contributors
     * or links, and getLink can iterate at once; the single-valued fields stay null until parsed.
     */
    private LinkedList<Author> authors = new LinkedList<Author>();
    private LinkedList<Category> categories = new LinkedList<Category>();
    private LinkedList<Contributor> contributors = new LinkedList<Contributor>();
    private Generator generator;
    private Icon icon;
    private Id id;
    private LinkedList<Link> links = new LinkedList<Link>();
    private Logo logo;
    private Rights rights;
    private Subtitle subtitle;
    private Title title;
    private Updated updated;

    public Source() {
    }

    /**
     * The getters hand out the live lists, so a caller's changes show up in this Source and in its
     * next parcel.
     */
    public LinkedList<Author> getAuthors() {
        return authors;
    }

    public LinkedList<Category> getCategories() {
        return categories;
    }

    public LinkedList<Contributor> getContributors() {
        return contributors;
    }

    public Generator getGenerator() {
        return generator;
    }

    public Icon getIcon() {
        return icon;
    }

    public Id getId() {
        return id;
    }

    public LinkedList<Link> getLinks() {
        return links;
    }

    public Logo getLogo() {
        return logo;
    }

    public Rights getRights() {
        return rights;
    }

    public Subtitle getSubtitle() {
        return subtitle;
    }

    public Title getTitle() {
        return title;
    }

    public Updated getUpdated() {
        return updated;
    }

    public boolean hasAuthors() {
        // Presence means a non-null, non-empty list whose first element is non-null; a list
        // holding [null, author] therefore reports false.
        return (authors != null && !authors.isEmpty() && authors.getFirst() != null);
    }

    public boolean hasCategories() {
        return (categories != null && !categories.isEmpty() && categories.getFirst() != null);
    }

    public boolean hasContributors() {
        return (contributors != null && !contributors.isEmpty() && contributors.getFirst() != null);
    }

    public boolean hasGenerator() {
        // Single-valued fields count only when set and non-empty by their own isEmpty, so a Title
        // parsed without text reports false.
        return (generator != null && !generator.isEmpty());
    }

    public boolean hasIcon() {
        return (icon != null && !icon.isEmpty());
    }

    public boolean hasId() {
        return (id != null && !id.isEmpty());
    }

    public boolean hasLinks() {
        return (links != null && !links.isEmpty() && links.getFirst() != null);
    }

    public boolean hasLogo() {
        return (logo != null && !logo.isEmpty());
    }

    public boolean hasRights() {
        return (rights != null && !rights.isEmpty());
    }

    public boolean hasSubtitle() {
        return (subtitle != null && !subtitle.isEmpty());
    }

    public boolean hasTitle() {
        return (title != null && !title.isEmpty());
    }

    public boolean hasUpdated() {
        return (updated != null && !updated.isEmpty());
    }

    public boolean hasLink(String rel) {
        return getLink(rel) != null;
    }

    /**
     * Scans the links in list order and returns the first whose rel equals the argument, or null.
     * Links without a rel are skipped, so a null rel argument never matches any link.
     */
    public Link getLink(String rel) {
        Link selectedLink = null;
        for (Link link : getLinks()) {
            String linkRel = link.getRel();
            if (linkRel != null) {
                if (linkRel.equals(rel)) {
                    selectedLink = link;
                    break;
                }
            }
        }

        return selectedLink;
    }

    public boolean hasLink(String rel, String type) {
        return getLink(rel, type) != null;
    }

    /**
     * Both rel and type must be non-null and equal to the arguments, and the first link in list
     * order wins. Example: with links (alternate, text/html) then (alternate, null), asking for
     * alternate with type null returns null, while getLink(alternate) returns the first link.
     */
    public Link getLink(String rel, String type) {
        Link selectedLink = null;

        for (Link link : getLinks()) {
            String linkRel = link.getRel();
            String linkType = link.getType();
            if (linkRel != null && linkType != null) {
                if (linkRel.equals(rel) && linkType.equals(type)) {
                    selectedLink = link;
                    break;
                }
            }
        }

        return selectedLink;
    }

    /**
     * Yields null when no link has this rel; otherwise it returns whatever the first match's
     * getHref returns.
     */
    public String getLinkHref(String rel) {
        String href = null;

        Link link = getLink(rel);
        if (link != null) {
            href = link.getHref();
        }

        return href;
    }

    /**
     * Same as getLinkHref(rel), but matches on rel and type through getLink(rel, type).
     */
    public String getLinkHref(String rel, String type) {
        String href = null;

        Link link = getLink(rel, type);
        if (link != null) {
            href = link.getHref();
        }

        return href;
    }

    /* Parcelable implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Lists go through writeList and single values through writeValue, each tagged with its
        // type. The private constructor reads them back in exactly this order, authors first and
        // updated last, so a field added here must be added there at the same position.
        dest.writeList(authors);
        dest.writeList(categories);
        dest.writeList(contributors);
        dest.writeValue(generator);
        dest.writeValue(icon);
        dest.writeValue(id);
        dest.writeList(links);
        dest.writeValue(logo);
        dest.writeValue(rights);
        dest.writeValue(subtitle);
        dest.writeValue(title);
        dest.writeValue(updated);
    }

    /**
     * Private, so unparcelling goes only through CREATOR. Each list is recreated before readList
     * fills it, because readList appends to the list it is given.
     */
    private Source(Parcel in) {
        final ClassLoader loader = Source.class.getClassLoader();
        this.authors = new LinkedList<Author>();
        in.readList(this.authors, loader);
        this.categories = new LinkedList<Category>();
        in.readList(this.categories, loader);
        this.contributors = new LinkedList<Contributor>();
        in.readList(this.contributors, loader);
        // The app's class loader is given, since the framework's default loader cannot find the
        // parceled model types; readValue reads back the tags writeValue wrote.
        this.generator = (Generator) in.readValue(loader);
        this.icon = (Icon) in.readValue(loader);
        this.id = (Id) in.readValue(loader);
        this.links = new LinkedList<Link>();
        in.readList(this.links, loader);
        this.logo = (Logo) in.readValue(loader);
        this.rights = (Rights) in.readValue(loader);
        this.subtitle = (Subtitle) in.readValue(loader);
        this.title = (Title) in.readValue(loader);
        this.updated = (Updated) in.readValue(loader);
    }

    /**
     * Android looks up this public static field named CREATOR when it rebuilds a Source from a
     * parcel.
     */
    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        public Source createFromParcel(Parcel in) {
            return new Source(in);
        }

        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    /* XML Parsing */
    public ElementHandler getHandler() {
        // Each call returns a new handler bound to this Source, so everything it parses lands in
        // this object.
        return new SourceHandler();
    }

    /**
     * Inner handler that writes into the enclosing Source; it keeps no state of its own.
     */
    public class SourceHandler extends ElementHandler {

        public ElementHandler getChildHandler(
                String namespace, String localName, Attributes attrs)
                throws IOException, ParseException {
            // Single-valued elements replace the field, so with two title elements the later one
            // is kept. List elements append, so three author elements give three Authors in
            // document order. Each new object is attached to the Source before its handler fills
            // it, so it is present even while still empty.
            if (AtomNamespaces.ATOM.equals(namespace)) {
                /* Identifier */
                if (localName.equals("id")) {
                    Id id = new Id();
                    Source.this.id = id;
                    return id.getHandler();
                    /* Last update date */
                } else if (localName.equals("updated")) {
                    Updated updated = new Updated();
                    Source.this.updated = updated;
                    return updated.getHandler();
                    /* Category */
                } else if (localName.equals("category")) {
                    Category category = new Category();
                    // Recreates the list if it is null before appending, as the link, author and
                    // contributor branches also do.
                    if (Source.this.categories == null) {
                        Source.this.categories = new LinkedList<Category>();
                    }
                    Source.this.categories.add(category);
                    return category.getHandler();
                    /* Title */
                } else if (localName.equals("title")) {
                    Title title = new Title();
                    Source.this.title = title;
                    return title.getHandler();
                    /* Link */
                } else if (localName.equals("link")) {
                    Link link = new Link();
                    if (Source.this.links == null) {
                        Source.this.links = new LinkedList<Link>();
                    }
                    Source.this.links.add(link);
                    return link.getHandler();
                    /* Subtitle */
                } else if (localName.equals("subtitle")) {
                    Subtitle subtitle = new Subtitle();
                    Source.this.subtitle = subtitle;
                    return subtitle.getHandler();
                    /* Rights */
                } else if (localName.equals("rights")) {
                    Rights rights = new Rights();
                    Source.this.rights = rights;
                    return rights.getHandler();
                    /* Icon */
                } else if (localName.equals("icon")) {
                    Icon icon = new Icon();
                    Source.this.icon = icon;
                    return icon.getHandler();
                    /* Logo */
                } else if (localName.equals("logo")) {
                    Logo logo = new Logo();
                    Source.this.logo = logo;
                    return logo.getHandler();
                    /* Author */
                } else if (localName.equals("author")) {
                    Author author = new Author();
                    if (Source.this.authors == null) {
                        Source.this.authors = new LinkedList<Author>();
                    }
                    Source.this.authors.add(author);
                    return author.getHandler();
                    /* Contributor */
                } else if (localName.equals("contributor")) {
                    Contributor contributor = new Contributor();
                    if (Source.this.contributors == null) {
                        Source.this.contributors = new LinkedList<Contributor>();
                    }
                    Source.this.contributors.add(contributor);
                    return contributor.getHandler();
                    /* Generator */
                } else if (localName.equals("generator")) {
                    Generator generator = new Generator();
                    Source.this.generator = generator;
                    return generator.getHandler();
                }
                // Other Atom-namespace children get null instead of the base handler; children in
                // other namespaces defer to ElementHandler.
                return null;
            }
            return super.getChildHandler(namespace, localName, attrs);
        }
    }
}
