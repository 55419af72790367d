/*
 * Reference subtype adding only Parcel construction and a CREATOR, so unparcelling yields an
 * Updated; Source creates one for each updated element it parses.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Updated extends Reference {

    public Updated() {
    }

    public Updated(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Updated> CREATOR = new Parcelable.Creator<Updated>() {
        public Updated createFromParcel(Parcel in) {
            return new Updated(in);
        }

        public Updated[] newArray(int size) {
            return new Updated[size];
        }
    };
}
