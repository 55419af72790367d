package com.velsavo.android.oreilly.isbn9781449392277.utilities;

/**
 * Base64 with the standard alphabet, as used in data: URIs.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * No line breaks, so the result can go straight into a data: URI.
	 */
	public static String encode(byte[] data) {
		// Padded output with no line breaks: every 3 input bytes become 4 characters, so 5 bytes
		// give 8.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException on bad input.
	 */
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
