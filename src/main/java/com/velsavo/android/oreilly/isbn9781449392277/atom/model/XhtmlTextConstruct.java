/*
 * Adds nothing to TextConstruct; it parses and parcels exactly like it.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

public class XhtmlTextConstruct extends TextConstruct {
}
