/*
 * Reference subtype adding only a Parcel constructor that defers to Reference and a CREATOR, so a
 * parcelled Published comes back as a Published.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Published extends Reference {

    public Published() {
    }

    public Published(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Published> CREATOR = new Parcelable.Creator<Published>() {
        public Published createFromParcel(Parcel in) {
            return new Published(in);
        }

        public Published[] newArray(int size) {
            return new Published[size];
        }
    };
}
