/*
 * Does process-wide setup when the application starts. It creates the shared context singleton,
 * passes the screen density to the image utilities, prepares the WebView cookie store, and starts
 * analytics with a device-load event. onTerminate stops the analytics tracker.
 */
package com.velsavo.android.oreilly.isbn9781449392277;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class VelsavoApplication extends Application {

    private static final String TAG = "VelsavoApplication";

    private static final boolean LOCAL_LOGV = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        // Must run before anything calls VelsavoContext.getInstance(), which throws
        // IllegalStateException until the instance exists.
        VelsavoContext.createInstance(context);

        final float density = getResources().getDisplayMetrics().density; 
        ImageUtilities.setDensity(density);

        // CookieSyncManager needs createInstance before its instance is used, and expired cookies
        // are then dropped on each start.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeExpiredCookie();

        GoogleAnalyticsTracker.getInstance().start("UA-XXXXXXXX-X", context);
        // Recorded once per process start, with a value of 0.
        GoogleAnalyticsTracker.getInstance().trackEvent(Tracker.CATEGORY_DEVICE, Tracker.ACTION_DEVICE_LOAD, Tracker.BUILDID, 0);
    }

    @Override
    public void onTerminate() {

        // Stops the tracker that onCreate started.
        GoogleAnalyticsTracker.getInstance().stop();

        super.onTerminate();
    }
}
