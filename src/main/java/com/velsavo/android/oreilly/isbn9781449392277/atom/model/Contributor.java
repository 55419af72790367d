/*
 * An Atom contributor. All parsing and Parcel handling come from Person, and this class adds only
 * its constructors and the CREATOR that rebuilds a Contributor from a Parcel.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Contributor extends Person {

	public Contributor() {
		super();
	}

	public Contributor(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Contributor> CREATOR = new Parcelable.Creator<Contributor>() {
		public Contributor createFromParcel(Parcel in) {
			return new Contributor(in);
		}

		public Contributor[] newArray(int size) {
			return new Contributor[size];
		}
	};
}
