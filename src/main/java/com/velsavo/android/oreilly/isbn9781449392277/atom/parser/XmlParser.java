package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Namespace-aware SAX parser that feeds the elements of a document to a tree of ElementHandlers,
 * starting with the handler of the root element.
 */
public class XmlParser {

	public XmlParser() {
	}

	/**
	 * Parses the stream with rootHandler as the handler of the root element, which must be
	 * {namespace}localName. The stream is closed when done.
	 */
	public void parse(InputStream is, ElementHandler rootHandler, String namespace,
			String localName) throws IOException, ParseException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Namespace awareness is what gives startElement the uri and localName that handlers
			// match on.
			factory.newSAXParser().parse(is, new Dispatcher(rootHandler, namespace, localName));
		} catch (SAXException e) {
			// Exceptions of the handlers travel through SAX wrapped; anything else is bad XML.
			Exception cause = e.getException();
			if (cause instanceof ParseException) {
				throw (ParseException) cause;
			} else if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new ParseException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new ParseException(e.getMessage());
		} finally {
			// Closed on every path, failures included; callers must not reuse the stream.
			is.close();
		}
	}

	/**
	 * An element being parsed: its handler and its character data so far.
	 */
	private static class Element {
		final ElementHandler handler;
		final StringBuilder text = new StringBuilder();

		Element(ElementHandler handler) {
			this.handler = handler;
		}
	}

	private static class Dispatcher extends DefaultHandler {
		private final ElementHandler mRootHandler;
		private final String mRootNamespace;
		private final String mRootLocalName;
		private final LinkedList<Element> mStack = new LinkedList<Element>();
		// Depth inside a subtree whose handler is null.
		private int mSkipDepth = 0;
		// Depth inside child markup of a handler parsing its children as text.
		private int mTextDepth = 0;

		Dispatcher(ElementHandler rootHandler, String namespace, String localName) {
			mRootHandler = rootHandler;
			mRootNamespace = namespace;
			mRootLocalName = localName;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs)
				throws SAXException {
			// Inside a skipped subtree only the depth is counted, so its own end tag can be told
			// apart from nested ones.
			if (mSkipDepth > 0) {
				mSkipDepth++;
				return;
			}
			try {
				ElementHandler handler;
				// An empty stack means this is the root element.
				if (mStack.isEmpty()) {
					if (!mRootNamespace.equals(uri) || !mRootLocalName.equals(localName)) {
						throw new ParseException("Root element is not {" + mRootNamespace + "}"
								+ mRootLocalName + " but {" + uri + "}" + localName);
					}
					handler = mRootHandler;
				} else {
					Element parent = mStack.getLast();
					// Once inside child markup, deeper children are text too, whatever their
					// handlers say. A tag is written back with its qName and escaped values, e.g.
					// <b class="x">.
					if (mTextDepth > 0 || parent.handler.shouldParseChildrenAsText()) {
						mTextDepth++;
						parent.text.append('<').append(qName);
						for (int i = 0; i < attrs.getLength(); i++) {
							parent.text.append(' ').append(attrs.getQName(i)).append("=\"")
									.append(escape(attrs.getValue(i))).append('"');
						}
						parent.text.append('>');
						return;
					}
					handler = parent.handler.getChildHandler(uri, localName, attrs);
					if (handler == null) {
						// 1 counts this element itself; nothing is pushed, and the count is back
						// to 0 at its own end tag.
						mSkipDepth = 1;
						return;
					}
				}
				// Pushed before the attributes are reported, so the matching endElement pops this
				// element.
				mStack.add(new Element(handler));
				for (int i = 0; i < attrs.getLength(); i++) {
					handler.processAttribute(attrs.getURI(i), attrs.getQName(i),
							attrs.getLocalName(i), attrs.getValue(i));
				}
			} catch (ParseException e) {
				// Wrapped so SAX can carry it; parse unwraps it again.
				throw new SAXException(e);
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (mSkipDepth > 0) {
				mSkipDepth--;
				return;
			}
			// End tag of child markup: written into the text, and the element stays on the stack.
			if (mTextDepth > 0) {
				mTextDepth--;
				mStack.getLast().text.append("</").append(qName).append('>');
				return;
			}
			Element element = mStack.removeLast();
			String text = element.text.toString().trim();
			// Whitespace-only text becomes null: "  \n " gives null, " a " gives "a".
			element.handler.value = text.length() > 0 ? text : null;
			try {
				element.handler.processEndElement();
			} catch (ParseException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text in a skipped subtree, or outside the root element, is dropped.
			if (mSkipDepth > 0 || mStack.isEmpty()) {
				return;
			}
			if (mTextDepth > 0) {
				// Inside child markup the decoded text is escaped again, since it becomes part of
				// markup; plain element text is kept as decoded.
				mStack.getLast().text.append(escape(new String(ch, start, length)));
			} else {
				mStack.getLast().text.append(ch, start, length);
			}
		}

		/**
		 * Escapes text written back inside child markup.
		 */
		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;");
		}
	}
}
