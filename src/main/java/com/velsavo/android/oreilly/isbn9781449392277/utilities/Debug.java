/*
 * Provides logging calls that do nothing, because both log overloads have empty bodies.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

public final class Debug {

	private Debug() {
	}

	private static final boolean DEBUG = false;

	public static final void log(String tag, String content, Exception e) {
	}

	public static final void log(String tag, String content) {
	}

}
