package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

/**
 * Handler for RFC 3339 formatted dates.
 */
public class Rfc3339Handler extends ElementHandler {
	
	private DateTime dateTime;

	/**
	 * Constructor.
	 */
	public Rfc3339Handler() {
		super();
	}

	/**
	 * Gets the DateTime.
	 * 
	 * @return The DateTime.
	 */
	public DateTime getDateTime() {
		return this.dateTime;
	}

	@Override
	public void processEndElement() throws ParseException {
		try {
			// A NumberFormatException from the parse is rethrown as ParseException with the raw
			// text, so callers only need to handle one failure type.
			this.dateTime = DateTime.parseDateTime(this.value);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid date/time format: '" + this.value
					+ "'.");
		}
	}
}
