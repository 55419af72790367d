package com.velsavo.android.oreilly.isbn9781449392277;

import android.content.Context;
import android.webkit.WebView;

/**
 * Process-wide singleton that holds the app version and the User-Agent string built from it.
 */
public final class VelsavoContext {

    private static VelsavoContext mInstance;

    private final String mVersion = "1.2.10";
    private final String mUserAgent;

    /**
     * Return the singleton instance, creating it if needed.
     */
    public static synchronized VelsavoContext createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VelsavoContext(context);
        }
        return mInstance;
    }
    
    /**
     * Throws until createInstance has run, so callers depend on the Application having started
     * first.
     */
    public static synchronized VelsavoContext getInstance() throws IllegalStateException {
        if (mInstance == null) {
            throw new IllegalStateException();
        }
        return mInstance;
    }

    /*
     * Private constructor
     */

    private VelsavoContext(Context context) {
        // A WebView is built only to read the platform's default User-Agent string, so the
        // constructor must run on a thread that may create views.
        final WebView webView = new WebView(context);
        final String webViewUserAgent = webView.getSettings().getUserAgentString();
        // Each fallback still yields a usable agent. For example, "Mozilla/5.0 ..." becomes
        // "Mozilla/5.0 ... Velsavo/1.2.10", and with no WebView agent the result is
        // "Velsavo/1.2.10".
        if (webViewUserAgent != null && mVersion != null) {
            mUserAgent = new StringBuilder(webViewUserAgent).append(" Velsavo/").append(mVersion).toString();
        } else if (mVersion != null) {
            mUserAgent = "Velsavo/" + mVersion;
        } else {
            mUserAgent = "Velsavo";
        }
    }

    /**
     * Return the current Velsavo version.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Return a custom User-Agent for WebViews.
     * 
     * @return The WebView User-Agent followed by " Velsavo/" and the version
     */
    public String getUserAgent() {
        return mUserAgent;
    }
}
