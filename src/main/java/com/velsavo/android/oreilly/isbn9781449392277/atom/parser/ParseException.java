package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

/**
 * Thrown when a document is not well-formed or does not hold what a handler expects.
 */
public class ParseException extends Exception {

	/**
	 * Exception is Serializable; the version number is fixed by hand.
	 */
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
