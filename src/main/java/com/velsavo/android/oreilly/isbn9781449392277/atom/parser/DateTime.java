package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date, or a date and time, read from an RFC 3339 string such as "2010-05-01T12:00:00Z" or
 * "2010-05-01".
 */
public class DateTime {

	/**
	 * Groups 1 to 3 are year, month and day; 4 to 6 are hour, minute and second; 7 is the offset.
	 * Fractional seconds are matched but not kept.
	 */
	private static final Pattern RFC3339 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})"
			+ "(?:[Tt](\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?([Zz]|[+-]\\d{2}:\\d{2})?)?");

	/**
	 * The calendar fields as written in the string, in the zone of the string's own offset (UTC
	 * when there is none), so the day shown is the day written.
	 */
	private final Calendar mCalendar;

	/**
	 * Not final: setDateOnly can change it after parsing.
	 */
	private boolean mDateOnly;

	private DateTime(Calendar calendar, boolean dateOnly) {
		mCalendar = calendar;
		mDateOnly = dateOnly;
	}

	/**
	 * Parses an RFC 3339 date-time or a bare date. Throws NumberFormatException on any other
	 * input, null included.
	 */
	public static DateTime parseDateTime(String str) throws NumberFormatException {
		if (str == null) {
			throw new NumberFormatException("No date/time");
		}
		Matcher m = RFC3339.matcher(str.trim());
		if (!m.matches()) {
			throw new NumberFormatException("Invalid date/time format: " + str);
		}

		// With no offset, or "Z", the fields are read as UTC.
		TimeZone zone = TimeZone.getTimeZone("UTC");
		String offset = m.group(7);
		if (offset != null && !offset.equalsIgnoreCase("Z")) {
			// An offset such as "+05:30" becomes the zone "GMT+05:30".
			zone = TimeZone.getTimeZone("GMT" + offset);
		}

		GregorianCalendar calendar = new GregorianCalendar(zone);
		// clear() zeroes the fields not set below, so a bare date is at midnight and milliseconds
		// are 0.
		calendar.clear();
		calendar.setLenient(false);
		// Calendar months count from 0: "2010-05-01" sets month 4.
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)));
		boolean dateOnly = (m.group(4) == null);
		if (!dateOnly) {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
		}
		try {
			// Not lenient: fields out of range, such as month 13, fail here.
			calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new NumberFormatException("Invalid date/time: " + str);
		}
		return new DateTime(calendar, dateOnly);
	}

	public void setDateOnly(boolean dateOnly) {
		mDateOnly = dateOnly;
	}

	/**
	 * Formats in the default locale: the date only when date-only is set, else date and time.
	 */
	public String toUiString() {
		DateFormat format = mDateOnly ? DateFormat.getDateInstance()
				: DateFormat.getDateTimeInstance();
		format.setTimeZone(mCalendar.getTimeZone());
		return format.format(new Date(mCalendar.getTimeInMillis()));
	}
}
