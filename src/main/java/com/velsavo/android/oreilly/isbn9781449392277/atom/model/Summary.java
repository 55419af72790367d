/*
 * TextConstruct subtype with no state of its own; its Parcel constructor defers to TextConstruct,
 * and its CREATOR makes unparcelling produce a Summary.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Summary extends TextConstruct {

    public Summary() {
    }

    public Summary(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Summary> CREATOR = new Parcelable.Creator<Summary>() {
        public Summary createFromParcel(Parcel in) {
            return new Summary(in);
        }

        public Summary[] newArray(int size) {
            return new Summary[size];
        }
    };
}
