package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;

/**
 * TextConstruct subtype that adds no state; parcels through TextConstruct.
 */
public class Summary extends TextConstruct {

    public Summary() {
    }

    public Summary(Parcel in) {
        super(in);
    }

}
