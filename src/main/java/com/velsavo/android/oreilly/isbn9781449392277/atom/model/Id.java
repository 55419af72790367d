/*
 * An Atom identifier. Parsing and Parcel handling come from Reference, and this class adds only
 * its constructors and the CREATOR that rebuilds an Id.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 * 
 */
public class Id extends Reference {

	public Id() {
		super();
	}

	public Id(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Id> CREATOR = new Parcelable.Creator<Id>() {
		public Id createFromParcel(Parcel in) {
			return new Id(in);
		}

		public Id[] newArray(int size) {
			return new Id[size];
		}
	};
}
