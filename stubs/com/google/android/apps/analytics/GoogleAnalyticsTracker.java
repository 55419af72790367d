package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's tracker, which is not served by any package registry.
 * It holds the members the app calls and sends nothing anywhere: every call is a no-op.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public boolean dispatch() {
		// Always false; the SDK returns true when dispatch starts.
		return false;
	}

	public void stop() {
	}
}
