package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.AtomNamespaces;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 * @param <E>
 *            The entry type to use
 */
public class Feed<E extends Entry> extends Source {

    /**
     * Stores the entry list.
     */
    private LinkedList<E> entries = new LinkedList<E>();

    /**
     * Stores the class of entries.
     */
    private Class<? extends E> entryClass;

    /**
     * Instantiates a new feed.
     * 
     * @param entClass
     *            The class of entries.
     */
    public Feed(Class<? extends E> entClass) {
        // The entry class needs a public no-argument constructor, because createEntry instantiates
        // it reflectively.
        super();
        this.entryClass = entClass;
    }

    /**
     * Returns the list of entries.
     * 
     * @return The list of entries.
     */
    public LinkedList<E> getEntries() {
        return entries;
    }

    /**
     * Creates a new entry.
     * 
     * @return The new entry.
     */
    public E createEntry() {
        // A failure to instantiate is rethrown as IllegalStateException, because it means the
        // entry class is unusable rather than that the input was bad.
        try {
            return entryClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ElementHandler getHandler() {
        return new FeedHandler();
    }

    /**
     * Manages the parsing of feeds.
     * 
     */
    public class FeedHandler extends Source.SourceHandler {

        /**
         * Instantiates a new feed handler.
         */
        public FeedHandler() {
        }

        /**
         * Only Atom entry elements are handled here. Everything else falls through to Source's
         * handling, so feed-level metadata is parsed as in a Source.
         */
        @Override
        public ElementHandler getChildHandler(String namespace, String localName, Attributes attrs)
        throws ParseException, IOException {
            ElementHandler handler = null;
            if (namespace.equals(AtomNamespaces.ATOM)) {
                if (localName.equals("entry")) {
                    E entry = createEntry();
                    if (entries == null) {
                        entries = new LinkedList<E>();
                    }
                    entries.add(entry);
                    handler = entry.getHandler();
                } else {
                    handler = super.getChildHandler(namespace, localName, attrs);
                }
            } else {
                handler = super.getChildHandler(namespace, localName, attrs);
            }
            return handler;
        }

        /**
         * Feed attributes are ignored on purpose. This override also stops the parent class from
         * handling them.
         */
        @Override
        public void processAttribute(String namespace, String qualifiedName, String localName, String attrValue)
        throws ParseException {
        }

        @Override
        public void processEndElement() throws ParseException {
        }

    }
}
