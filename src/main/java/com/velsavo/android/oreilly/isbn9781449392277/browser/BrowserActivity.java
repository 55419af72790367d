package com.velsavo.android.oreilly.isbn9781449392277.browser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the intent's data URL in a WebView.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final WebView webView = new WebView(this);
		// Links followed in the page stay in this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// With no data URI the page stays blank; the activity does not finish.
		final Uri uri = getIntent().getData();
		if (uri != null) {
			webView.loadUrl(uri.toString());
		}
	}
}
