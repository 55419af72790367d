/*
 * An Atom icon. Parsing and Parcel handling come from Reference, and this class adds only its
 * constructors and the CREATOR that rebuilds an Icon.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Icon extends Reference {

	public Icon() {
		super();
	}

	public Icon(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Icon> CREATOR = new Parcelable.Creator<Icon>() {
		public Icon createFromParcel(Parcel in) {
			return new Icon(in);
		}

		public Icon[] newArray(int size) {
			return new Icon[size];
		}
	};
}
