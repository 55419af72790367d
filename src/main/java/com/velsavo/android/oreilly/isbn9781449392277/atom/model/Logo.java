/*
 * An Atom logo. Parsing and Parcel handling come from Reference, and this class adds only its
 * constructors and the CREATOR that rebuilds a Logo.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Logo extends Reference {

	public Logo() {
		super();
	}

	public Logo(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Logo> CREATOR = new Parcelable.Creator<Logo>() {
		public Logo createFromParcel(Parcel in) {
			return new Logo(in);
		}

		public Logo[] newArray(int size) {
			return new Logo[size];
		}
	};
}
