/*
 * TextConstruct subtype with no state of its own; Source creates one per title element, and its
 * CREATOR makes unparcelling yield a Title.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Title extends TextConstruct {

    public Title() {
    }

    public Title(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
        public Title createFromParcel(Parcel in) {
            return new Title(in);
        }

        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}
