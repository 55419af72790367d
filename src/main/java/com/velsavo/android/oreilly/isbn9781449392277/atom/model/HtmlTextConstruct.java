/*
 * Declares an empty class with no fields or methods.
 */
package com.velsavo.android.oreilly.isbn9781449392277.atom.model;

public class HtmlTextConstruct {
}
