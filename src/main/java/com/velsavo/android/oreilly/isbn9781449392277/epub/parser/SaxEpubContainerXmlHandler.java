package com.velsavo.android.oreilly.isbn9781449392277.epub.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for META-INF/container.xml: keeps the full-path of the first rootfile, which is the
 * OPF path relative to the book root.
 */
public class SaxEpubContainerXmlHandler extends DefaultHandler {

    // Empty when the container names no rootfile.
    public String opfPath = "";

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Matched by local name in any namespace. The empty check keeps the first rootfile that
        // has a full-path and ignores later ones.
        if (localName.equals("rootfile") && opfPath.length() == 0) {
            final String fullPath = attributes.getValue("full-path");
            if (fullPath != null) {
                opfPath = fullPath;
            }
        }
    }
}
