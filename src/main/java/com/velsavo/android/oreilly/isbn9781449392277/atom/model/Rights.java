/*
 * TextConstruct subtype with no state of its own; Source creates one per rights element, and its
 * CREATOR makes unparcelling produce a Rights object.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rights extends TextConstruct {

    public Rights() {
    }

    public Rights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Rights> CREATOR = new Parcelable.Creator<Rights>() {
        public Rights createFromParcel(Parcel in) {
            return new Rights(in);
        }

        public Rights[] newArray(int size) {
            return new Rights[size];
        }
    };
}
