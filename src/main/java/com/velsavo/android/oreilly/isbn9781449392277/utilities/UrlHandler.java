/*
 * Picks the screen that opens a URL. openUrl fetches the URL once and routes on the response. A
 * 401 goes to CredentialsActivity. Otherwise the first Content-Type decides: EPUB or zip goes to
 * DownloadBookActivity, Atom or XML to OpdsCatalogActivity, and any other type to openBrowserUrl.
 * When there is no type, including after a failed request, the URL goes to the system ACTION_VIEW
 * handler. openBrowserUrl records an analytics event and then chooses between the in-app
 * BrowserActivity and the system viewer.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velsavo.android.oreilly.isbn9781449392277.browser.BrowserActivity;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.opds.OpdsCatalogActivity;
import com.velsavo.android.oreilly.isbn9781449392277.download.DownloadBookActivity;
import com.velsavo.android.oreilly.isbn9781449392277.ui.CredentialsActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public final class UrlHandler {
	
	private static final String TAG = "Urlhandler";
	/**
	 * While this is true, openUrl logs every content type it resolves.
	 */
	private static final boolean LOCAL_LOGV = true;
	
	/**
	 * Read only from 401 responses; its value is passed on as the REGISTER_URL extra.
	 */
	private static final String OPDS_REGISTER_HEADER = "X-OPDS-Register";
	
	private UrlHandler() {
	}
	
	public static void openBrowserUrl(final Context context, final String url) {

		GoogleAnalyticsTracker.getInstance().trackEvent(Tracker.CATEGORY_BROWSER,
				Tracker.ACTION_BROWSER_LOAD, url, 0);

        // A stand-alone build always uses the system viewer; otherwise only the two listed hosts
        // do.
        if (shouldOpenInDefaultBrowser(url)) {
        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
	        try {
	        	context.startActivity(new Intent(context, BrowserActivity.class).setData(Uri.parse(url)));
	        } catch (ActivityNotFoundException e) {
	        	// Used when BrowserActivity cannot be resolved, so the URL still opens somewhere.
	        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        }
        }
        
	}

	private static boolean shouldOpenInDefaultBrowser(String url) {
		// The URL is lower-cased before matching, so "BookGlutton.com" still matches. A null URL
		// throws here.
		return AppConfiguration.IS_STAND_ALONE ? true :
			url.toLowerCase().contains("allromanceebooks") || url.toLowerCase().contains("bookglutton");
	}

	/**
	 * Fetches the URL once to read its status and Content-Type, then picks the activity that opens
	 * it. This does network I/O on the calling thread. Any extras passed in are forwarded to
	 * whichever activity is started; the credentials screen gets them as one bundle, "PARAMS".
	 */
	public static void openUrl(Context context, String url, Bundle extras) {
	    
	    String contentType = null;
		
	    HttpGet get = new HttpGet(url);
	    try {

            HttpResponse response = HttpManager.getInstance().execute(get);
            // Checked before Content-Type, so a 401 is never routed by its type.
            if (response.getStatusLine().getStatusCode() == 401) {
                // need to authenticate
                final Intent credentialsIntent = 
                        new Intent(context, CredentialsActivity.class);
                credentialsIntent.setData(Uri.parse(url));
                Header registerHeader = response.getFirstHeader(OPDS_REGISTER_HEADER);
                if (registerHeader != null) {
                    credentialsIntent.putExtra("REGISTER_URL",
                            registerHeader.getValue());
                }
                if (extras != null) {
                    credentialsIntent.putExtra("PARAMS", extras);
                }
                context.startActivity(credentialsIntent);
                // Skips routing entirely; the finally block still aborts the request.
                return;
            }
    		Header[] contentTypes = response.getHeaders("Content-Type");
    		// Only the first Content-Type header counts.
    		if (contentTypes != null && contentTypes.length > 0) {
    			contentType = contentTypes[0].getValue();
    		}
    		
    	} catch (IOException e) {
	        // On failure contentType stays null, which sends the URL to the ACTION_VIEW fallback.
	        e.printStackTrace();
        } finally {
        	// Aborting frees the connection; only the status and headers were needed, never the
        	// body.
        	if (get != null)
        		get.abort();
        }
	    
	    if (LOCAL_LOGV) Debug.log(TAG, "openUrl(0 contentType " + contentType);
	    // A missing type bypasses both the analytics event and BrowserActivity.
	    if (contentType != null) {
    		// EPUB is tested first; "application/atom+xml;profile=opds-catalog" fails that test
    		// and matches the Atom test.
    		if (isEpubContentType(contentType)) {
    			final Intent downloadBookIntent = new Intent(context,
    					DownloadBookActivity.class)
    					.setData(Uri.parse(url));
    			if (extras != null) downloadBookIntent.putExtras(extras);
    			context.startActivity(downloadBookIntent);
    		} else if (isAtomContentType(contentType)) {
    			final Intent opdsIntent = new Intent(context,
    					OpdsCatalogActivity.class)
    					.setData(Uri.parse(url));
    			if (extras != null) opdsIntent.putExtras(extras);
				context.startActivity(opdsIntent);
	    	} else {
	    		openBrowserUrl(context, url);
	    	}
    	} else {
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    	}

	}

	private static boolean isEpubContentType(String contentType) {
		// Matching is case-sensitive substring search, so "application/epub+zip" matches on
		// "epub".
		return contentType.contains("epub") || 
				contentType.contains("application/x-zip") || 
				contentType.contains("application/zip");
	}

	private static boolean isAtomContentType(String contentType) {
		return contentType.contains("application/atom+xml") || 
				contentType.contains("application/xml") || 
				contentType.contains("text/xml");
	}

}
