package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Implementation of the custom Atom link with some OPDS format additions. The
 * additions include price information. Call the getHandler method from the
 * parent entry handler to dispatch the parsing processing of the link tag to
 * this class handler.
 */
public class OpdsLink extends Link {
    /**
     * Every price element under the link is kept in document order, but only the first is ever
     * shown.
     */
    private LinkedList<OpdsPrice> prices = new LinkedList<OpdsPrice>();

    public boolean hasPrice() {
        // The first entry is tested because getPrice reads only that one.
        return (prices != null && prices.size() > 0 && prices.get(0) != null);
    }

    /**
     * Get the price of the item as a String
     */
    public String getPrice() {
        String ret = null;
        if (hasPrice()) {
            ret = prices.get(0).toUiString();
        }
        return ret;
    }

    @Override
    public ElementHandler getHandler() {
        return new OpdsLinkHandler();
    }

    public class OpdsLinkHandler extends LinkHandler {

        @Override
        public ElementHandler getChildHandler(String namespace, String name, Attributes attributes) throws IOException,
                ParseException {
            ElementHandler ret = null;
            // Non-OPDS children go to the Atom handler; an OPDS child other than price gets a null
            // handler and is not parsed.
            if (OpdsEntry.OPDS_NAMESPACE.equals(namespace)) {
                if (name.equals("price")) {
                    // Added to the list before its content is parsed, so a price element with no
                    // text stays in the list with a null value.
                    OpdsPrice price = new OpdsPrice();
                    prices.add(price);
                    ret = price.getHandler();
                }
            } else {
                ret = super.getChildHandler(namespace, name, attributes);
            }

            return ret;
        }
    }
}
