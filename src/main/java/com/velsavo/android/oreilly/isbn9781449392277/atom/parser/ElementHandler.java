package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Receives the parsing events of one XML element. XmlParser creates no handler itself: each
 * handler hands out the handlers of its children.
 */
public class ElementHandler {

	/**
	 * The character data of the element, trimmed, or null when there was none. Set before
	 * processEndElement is called.
	 */
	public String value;

	public ElementHandler() {
	}

	/**
	 * Returns the handler of a child element; null skips the child and its whole subtree.
	 */
	public ElementHandler getChildHandler(String namespace, String localName, Attributes attrs)
			throws ParseException, IOException {
		// By default every child is skipped, so a leaf element needs no override.
		return null;
	}

	/**
	 * Called once per attribute, before any child. The namespace is "" for unprefixed attributes;
	 * namespace declarations are not reported.
	 */
	public void processAttribute(String namespace, String qualifiedName, String localName,
			String value) throws ParseException {
	}

	/**
	 * Called at the end of the element, once value is set.
	 */
	public void processEndElement() throws ParseException {
	}

	/**
	 * When true, the child elements are not dispatched but appended to value as markup text.
	 */
	public boolean shouldParseChildrenAsText() {
		// Asked at each child start tag of this element; the child's tags and text then go into
		// this element's value.
		return false;
	}
}
