package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;

/**
 * Reference subtype that adds no state; parcels through Reference.
 */
public class Updated extends Reference {

    public Updated() {
    }

    public Updated(Parcel in) {
        super(in);
    }

}
