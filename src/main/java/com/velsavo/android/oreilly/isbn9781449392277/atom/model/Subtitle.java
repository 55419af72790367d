package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;

/**
 * TextConstruct subtype that adds no state; parcels through TextConstruct.
 */
public class Subtitle extends TextConstruct {

    public Subtitle() {
    }

    public Subtitle(Parcel in) {
        super(in);
    }

}
