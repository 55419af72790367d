package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;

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
}
