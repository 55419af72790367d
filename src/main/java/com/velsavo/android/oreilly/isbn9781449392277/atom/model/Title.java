package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;

/**
 * TextConstruct subtype that adds no state; parcels through TextConstruct.
 */
public class Title extends TextConstruct {

    public Title() {
    }

    public Title(Parcel in) {
        super(in);
    }

}
