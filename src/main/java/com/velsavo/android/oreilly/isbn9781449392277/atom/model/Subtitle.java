/*
 * TextConstruct subtype with no state of its own; Source creates one per subtitle element, and its
 * CREATOR makes unparcelling produce a Subtitle rather than a TextConstruct.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Subtitle extends TextConstruct {

    public Subtitle() {
    }

    public Subtitle(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Subtitle> CREATOR = new Parcelable.Creator<Subtitle>() {
        public Subtitle createFromParcel(Parcel in) {
            return new Subtitle(in);
        }

        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }
    };
}
