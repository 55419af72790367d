/*
 * Shows a preview row on the settings screen whose WebView draws sample text in the current
 * reading settings, themed by two XML attributes. The constructor reads the night and day flags
 * once. Each time the row is bound, onBindView finds the PreviewWebView in the inflated layout,
 * sets its mode from the flags, and calls setView to load and style the preview.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.velsavo.android.oreilly.isbn9781449392277.R;

/**
 * A custom preference that is used to preview a font's appearance
 * based on the current selected settings.
 */
public class PreviewPreference extends Preference {

    private static final String TAG = "PreviewPreference";
    private static final boolean LOCAL_LOGV = false;

    private boolean mIsNightMode = false;
    private boolean mIsDayMode = false;

    /**
     * Reads the two boolean attributes that pick the preview's colour theme.
     */
    public PreviewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_layout_preview);

        // Both flags default to false when the attribute is absent. The TypedArray is recycled
        // once read, as the framework requires.
        TypedArray a = context.obtainStyledAttributes(
        		attrs, R.styleable.PreviewPreference, 0, 0);
        mIsNightMode = a.getBoolean(R.styleable.PreviewPreference_nightMode, false);
        mIsDayMode = a.getBoolean(R.styleable.PreviewPreference_dayMode, false);
        a.recycle();
    }

    public PreviewPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final PreviewWebView webview = 
        	(PreviewWebView) view.findViewById(R.id.preference_layout_preview_webview);

        try {
            // If the layout holds no preview view, binding does nothing further.
            if (webview != null) {
                // Exactly one flag set picks that fixed theme. Both flags set, or neither, gives
                // normal mode, where the use_night_theme preference decides the colours.
                if (mIsNightMode && !mIsDayMode) {
                    webview.setMode(PreviewWebView.NIGHT_MODE); // night theme
                }
                else if (mIsDayMode && !mIsNightMode) {
                    webview.setMode(PreviewWebView.DAY_MODE);// day theme
                }
                else {
                    webview.setMode(PreviewWebView.NORMAL_MODE); // default theme
                }
        
                webview.setView();
            }
        }
        catch (IllegalArgumentException e) {
        	// Ignore
        }
    }
}
