package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

/**
 * Namespaces used by Atom XML files.
 */
public class AtomNamespaces {

    /** The Atom namespace URI. */
    public static final String ATOM = "http://www.w3.org/2005/Atom";

}
