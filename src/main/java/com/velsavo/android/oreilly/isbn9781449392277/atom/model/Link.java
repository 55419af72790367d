/*
 * Models an Atom link element. LinkHandler copies the unprefixed rel, type, href, hreflang, title
 * and length attributes into the fields, and the getters expose them. The Parcelable methods copy
 * all seven fields in one fixed order. Entry creates one Link per link element and searches them
 * by rel or type.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Link implements Parcelable {

	/**
	 * Stores the relation.
	 */
	private String rel;

	/**
	 * Stores the type.
	 */
	private String type;

	/**
	 * Stores the link URL.
	 */
	private String href;

	/**
	 * Stores the title.
	 */
	private String title;

	/**
	 * Stores the language.
	 */
	private String hrefLang;

	/**
	 * Stores the length of the content.
	 */
	private long length = -1;

	/**
	 * Optional nested content that the Parcel methods carry and toString prints.
	 */
	private Content content;

	public Link() {
		super();
	}

	public String getRel() {
		return rel;
	}

	public String getType() {
		return type;
	}

	public String getHref() {
		return href;
	}

	public String getTitle() {
		return title;
	}

	public String getHrefLang() {
		return hrefLang;
	}

	/**
	 * Returns -1 when no length attribute was parsed.
	 */
	public long getLength() {
		return length;
	}

	public Content getContent() {
		return content;
	}

	@Override
	public String toString() {
		// Null string fields print as "null", while missing content prints as empty text.
		return new StringBuilder()
				.append("Rel: ")
				.append(rel)
				.append(" Type: ")
				.append(type)
				.append(" Href: ")
				.append(href)
				.append(" Title: ")
				.append(title)
				.append(" HrefLang: ")
				.append(hrefLang)
				.append(" Length: ")
				.append(length)
				.append(" Content: ")
				.append(this.content != null ? content.toString() : "")
				.toString();
	}

	/*
	 * Parcelable
	 */

	public Link(Parcel source) {
		// The reads follow the same order that writeToParcel writes, so changing only one side
		// would shift every later field.
		this.rel = source.readString();
		this.type = source.readString();
		this.href = source.readString();
		this.title = source.readString();
		this.hrefLang = source.readString();
		this.length = source.readLong();
		// The class loader lets the nested Content be rebuilt, and a null written by
		// writeParcelable reads back as null.
		this.content = source.readParcelable(Link.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rel);
		dest.writeString(type);
		dest.writeString(href);
		dest.writeString(title);
		dest.writeString(hrefLang);
		dest.writeLong(length);
		dest.writeParcelable(content, 0);
	}

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}

		public Link[] newArray(int size) {
			return new Link[size];
		}
	};

	public class LinkHandler extends ElementHandler {
		@Override
		public void processAttribute(String namespace, String qualifiedName,
				String localName, String attrValue) throws ParseException {
			// Only attributes without a namespace are taken. Prefixed or unknown attributes are
			// ignored, and if a name repeats, the last value wins.
			if (namespace.equals("")) {
				if (localName.equals("rel")) {
					rel = attrValue;
				} else if (localName.equals("type")) {
					type = attrValue;
				} else if (localName.equals("href")) {
					href = attrValue;
				} else if (localName.equals("hreflang")) {
					hrefLang = attrValue;
				} else if (localName.equals("title")) {
					title = attrValue;
				} else if (localName.equals("length")) {
					try {
						// The length is parsed as a long, so "1024" gives 1024, while a non-number
						// or a value outside the long range raises ParseException.
						length = Long.valueOf(attrValue);
					} catch (NumberFormatException e) {
						throw new ParseException("Link length is not an integer");
					}
				}
			}
		}

	}

	public ElementHandler getHandler() {
		return new LinkHandler();
	}

}
