package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

/**
 * Base of the Atom elements whose content is a single string: id, icon, logo, published, updated.
 */
public class Reference implements Parcelable {

	/**
	 * Stores the element content.
	 */
	private String ref;

	public Reference() {
		super();
	}

	public String getRef() {
		return ref;
	}

	/**
	 * Empty means no text was read. The parser stores blank text as null, so ref is never "" after
	 * parsing.
	 */
	public boolean isEmpty() {
		return (ref == null);
	}

	@Override
	public String toString() {
		// Never returns null, so it can be compared or shown directly.
		if (ref != null) {
			return ref;
		} else {
			return "";
		}
	}

	public ElementHandler getHandler() {
		return new ReferenceHandler();
	}

	/**
	 * Inner class: sets ref of the Reference that made it. An element with no text leaves ref
	 * null.
	 */
	public class ReferenceHandler extends ElementHandler {
		@Override
		public void processEndElement() throws ParseException {
			ref = value;
		}
	}

	/*
	 * Parcelable
	 */

	public Reference(Parcel source) {
		// A null ref written by writeToParcel comes back as null.
		this.ref = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ref);
	}

	public static final Parcelable.Creator<Reference> CREATOR = new Parcelable.Creator<Reference>() {
		public Reference createFromParcel(Parcel in) {
			return new Reference(in);
		}

		public Reference[] newArray(int size) {
			return new Reference[size];
		}
	};
}
