/*
 * Holds a text element's content and its type attribute, which a TextConstructHandler fills in
 * during XML parsing; both are copied through Android parcels. The handler asks for its children
 * to be parsed as text and offers no child handlers. It takes the type attribute as it arrives and
 * stores the collected value when the element ends. Subtypes reuse this handler and parcel layout.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;

import org.xml.sax.Attributes;

public class TextConstruct  implements Parcelable {

    private String text;
    private String type;

    public TextConstruct() {
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    /**
     * Emptiness depends on text alone: a construct with only a type attribute still counts as
     * empty, and that is what Source's has methods test.
     */
    public boolean isEmpty() {
        return (text == null);
    }

    @Override
    public String toString() {
        if (text != null) {
            return text;
        } else {
            return "";
        }
    }

    ElementHandler getHandler() {
        return new TextConstructHandler();
    }

    public class TextConstructHandler extends ElementHandler {

        public boolean shouldParseChildrenAsText() {
            return true;
        }

        public ElementHandler getChildHandler(
                String namespace, String localName, Attributes attrs)
                throws IOException, ParseException {
                return null;
        }

        public void processAttribute(String namespace, String qualifiedName,
                                     String localName, String attrValue)
                throws ParseException {
            // Matches on the local name only, so a type attribute in any namespace sets the type;
            // other attributes are ignored.
            if (localName.equals("type")) {
                TextConstruct.this.type = attrValue;
            }
        }

        public void processEndElement() throws ParseException {
            if (value != null) {
                TextConstruct.this.text = value;
            }
        }
    }


    /* Parcelable implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes text, then type; TextConstruct(Parcel) reads them in the same order, and every
        // subtype constructor relies on that order through super(in).
        dest.writeString(text);
        dest.writeString(type);
    }

    public TextConstruct(Parcel in) {
        this.text = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<TextConstruct> CREATOR = new Parcelable.Creator<TextConstruct>() {
        public TextConstruct createFromParcel(Parcel in) {
            return new TextConstruct(in);
        }

        public TextConstruct[] newArray(int size) {
            return new TextConstruct[size];
        }
    };
}
