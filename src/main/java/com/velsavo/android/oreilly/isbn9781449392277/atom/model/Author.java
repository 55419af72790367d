/*
 * An Atom author. All parsing and Parcel handling come from Person, and this class adds only its
 * constructors and the CREATOR that rebuilds an Author from a Parcel.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Losely follows Atom protocol RFC 4287
 * 
 */
public class Author extends Person {

	public Author() {
		super();
	}


	public Author(Parcel source) {
		super(source);
	}	

	public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		public Author createFromParcel(Parcel in) {
			return new Author(in);
		}

		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
}
