/*
 * Holds one person's name, URI and e-mail as read from Atom XML, and carries them across Android
 * parcels. getHandler gives a PersonHandler. Its getChildHandler maps each Atom-namespace name,
 * uri or email child to a small handler that copies the collected text into the outer Person when
 * that element ends. Parcelling writes and reads the three strings in one fixed order.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.AtomNamespaces;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;

import org.xml.sax.Attributes;

public class Person implements Parcelable {

    private String name;
    private String email;
    private String uri;

    public Person() {
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Falls back to an empty string when no name was parsed, so callers can display or
        // concatenate it without a null check; a Person with only an e-mail prints as empty.
        if (name != null) {
            return name;
        } else {
            return "";
        }
    }

    ElementHandler getHandler() {
        return new PersonHandler();
    }

    public class PersonHandler extends ElementHandler {

        public ElementHandler getChildHandler(
                String namespace, String localName, Attributes attrs)
                throws IOException, ParseException {
            // Atom-namespace children other than name, uri and email get null rather than the base
            // handler; children in other namespaces defer to ElementHandler.
            if (AtomNamespaces.ATOM.equals(namespace)) {
                /* Name */
                if (localName.equals("name")) {
                    return new NameHandler();
                    /* URI */
                } else if (localName.equals("uri")) {
                    return new UriHandler();
                    /* E-mail */
                } else if (localName.equals("email")) {
                    return new EmailHandler();
                }
                return null;
            }
            return super.getChildHandler(namespace, localName, attrs);
        }

        class NameHandler extends ElementHandler {
            public void processEndElement() throws ParseException {
                // Only a non-null collected value is stored, so a null value leaves any earlier
                // name in place; with two name elements, the later non-null one wins.
                if (value != null) {
                    Person.this.name = value;
                }
            }
        }

        class UriHandler extends ElementHandler {
            public void processEndElement() throws ParseException {
                if (value != null) {
                    Person.this.uri = value;
                }
            }
        }

        class EmailHandler extends ElementHandler {
            public void processEndElement() throws ParseException {
                if (value != null) {
                    Person.this.email = value;
                }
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
        // The order name, uri, email must match the Person(Parcel) constructor; swapping either
        // side would put values in the wrong fields.
        dest.writeString(name);
        dest.writeString(uri);
        dest.writeString(email);
    }

    public Person(Parcel in) {
        this.name = in.readString();
        this.uri = in.readString();
        this.email = in.readString();
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
