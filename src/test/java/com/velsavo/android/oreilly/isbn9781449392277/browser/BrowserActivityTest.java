/*
 * Checks that BrowserActivity, started with a page URI as its data, makes a WebView its content
 * view, loads exactly that URI, and lets the WebView follow later links itself.
 */
package com.velsavo.android.oreilly.isbn9781449392277.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24: BrowserActivity shows the page it is given. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	@Test
	public void showsTheGivenPageAndKeepsLinksInIt() {
		String url = "file:///android_asset/about.html";
		// An explicit intent that carries only the page URI as its data.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).setData(Uri.parse(url));
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) shadowOf(activity).getContentView();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// false from shouldOverrideUrlLoading means the WebView loads the link in place instead of
		// handing it elsewhere.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next.html"));
	}
}
