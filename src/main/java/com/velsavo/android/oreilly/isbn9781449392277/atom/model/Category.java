/*
 * Holds the three attributes of one Atom category element (term, scheme, label), which its
 * CategoryHandler fills while the document is parsed. The same fields travel through a Parcel in
 * the fixed order term, scheme, label, and toString shows whichever of label or term is set.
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
public class Category implements Parcelable {

	/**
	 * Stores the term.
	 */
	private String term;

	/**
	 * Stores the scheme.
	 */
	private String scheme;

	/**
	 * Stores the label.
	 */
	private String label;

	public Category() {
		super();
	}

	@Override
	public String toString() {
		// The label is meant for display; the term stands in when there is none.
		if (label != null) {
			return label;
		} else if (term != null) {
			return term;
		} else {
			return "";
		}
	}

	/*
	 * Parcelable
	 */

	public Category(Parcel source) {
		// The read order must match the write order in writeToParcel; swapping either side would
		// put each value in the wrong field.
		this.term = source.readString();
		this.scheme = source.readString();
		this.label = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(term);
		dest.writeString(scheme);
		dest.writeString(label);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	public class CategoryHandler extends ElementHandler {
		@Override
		public void processAttribute(String namespace, String qualifiedName,
				String localName, String attrValue) throws ParseException {
			// Only unprefixed attributes are taken, so a namespaced attribute named term is
			// ignored, as is any other local name.
			if (namespace.equals("")) {
				if (localName.equals("term")) {
					term = attrValue;
				} else if (localName.equals("scheme")) {
					scheme = attrValue;
				} else if (localName.equals("label")) {
					label = attrValue;
				}
			}
		}
	}

	/**
	 * Each call returns a new handler bound to this instance, so parsing writes straight into this
	 * Category's fields.
	 */
	public ElementHandler getHandler() {
		return new CategoryHandler();
	}

}
