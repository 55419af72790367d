/*
 * Atom entry content. Parsing and Parcel handling come from TextConstruct, and this class adds
 * only its constructors and the CREATOR that rebuilds a Content from a Parcel.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Content extends TextConstruct {

	public Content() {
		super();
	}

	public Content(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
		public Content createFromParcel(Parcel in) {
			return new Content(in);
		}

		public Content[] newArray(int size) {
			return new Content[size];
		}
	};
}
