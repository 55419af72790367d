/*
 * Renders a preview page of sample text and restyles it to match the reading preferences as each
 * one is saved. init copies every setting from the default shared preferences into fields and
 * registers the view as a listener. setView loads the preview asset; when the page finishes
 * loading, a script applies every field, including colours. After that, onSharedPreferenceChanged
 * calls a setter only for a changed value; the setter stores it and runs a small script on the
 * loaded page. The mode from setMode decides whether colours follow the night-theme preference or
 * stay fixed.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that previews the reading preferences and follows their changes.
 */
public class PreviewWebView extends WebView implements OnSharedPreferenceChangeListener {

    private static final String TAG = "PreviewWebView";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Starts as normal mode, so colours follow use_night_theme until setMode picks a fixed theme.
     */
    private int mMode = NORMAL_MODE;

	/**
	 * The only values setMode accepts; PreviewPreference chooses one from its day and night
	 * attributes.
	 */
	public static final int NORMAL_MODE = 0;         // Default mode
	public static final int DAY_MODE = 1;
	public static final int NIGHT_MODE = 2;

	public PreviewWebView(Context context) {
		super(context);
		init(context);
	}	

	public PreviewWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PreviewWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	private void init(Context context) {
		this.setVerticalScrollBarEnabled(false);    // Get rid of scroll bars.
		this.setHorizontalScrollBarEnabled(false);
        // Scripting must be on because every style change is delivered as a javascript: URL.
        getSettings().setJavaScriptEnabled(true);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mDayFontColor = prefs.getString("day_theme_font_color", BookViewPreferencesConstants.defaultDayFontColor);
        mDayBackgroundColor = prefs.getString("day_theme_background_color", BookViewPreferencesConstants.defaultDayBackgroundColor);
        mDayLinkColor = prefs.getString("day_theme_link_color", BookViewPreferencesConstants.defaultDayLinkColor);
        mNightFontColor = prefs.getString("night_theme_font_color", BookViewPreferencesConstants.defaultNightFontColor);
        mNightBackgroundColor = prefs.getString("night_theme_background_color", BookViewPreferencesConstants.defaultNightBackgroundColor);
        mNightLinkColor = prefs.getString("night_theme_link_color", BookViewPreferencesConstants.defaultNightLinkColor);
        mUseNightTheme = prefs.getBoolean("use_night_theme", BookViewPreferencesConstants.defaultUseNightTheme);

        // Numeric settings are stored as strings and parsed here. A stored value that is not an
        // integer makes Integer.valueOf throw NumberFormatException during construction.
        mFontSize = Integer.valueOf(prefs.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
        mLineHeight = Integer.valueOf(prefs.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
        mFontFamily = prefs.getString("font_family", BookViewPreferencesConstants.defaultFontFamily);
        mVPadding = Integer.valueOf(prefs.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
        mHPadding = Integer.valueOf(prefs.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
        mFontWeight = prefs.getString("font_weight", BookViewPreferencesConstants.defaultFontWeight);
        mTextAlign = prefs.getString("text_alignment", BookViewPreferencesConstants.defaultTextAlignment);

        // Refresh the preview whenever a reading preference changes.
		prefs.registerOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Any other value is ignored and the mode stays as it was. The mode is read only when colours
	 * are applied, so it should be set before setView.
	 */
	public void setMode(int mode) {
		if (mode == NIGHT_MODE || 
				mode == DAY_MODE || 
				mode == NORMAL_MODE) {
			mMode = mode;
		}
	}

   	/**
   	 * The styling scripts need the loaded page's body, so they run from onPageFinished instead of
   	 * straight after loadUrl. Each call replaces the client and reloads the page.
   	 */
   	public void setView() {
       	setWebViewClient(new WebViewClient() {
       		@Override
       		public void onPageFinished(WebView view, String url) {
                // Map the preference value to a CSS text-align value
                String textAlign;
                // Unknown values fall back to justify, the same as DEFAULT. This mapping is
                // repeated in setTextAlign and formatBookJavascriptStringBuilder, so they must be
                // kept in step.
                if (mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_DEFAULT)) {
                    textAlign = "justify";
                }
                else if (mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_LEFT)) {
                    textAlign = "left";
                }
                else if (mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_JUSTIFY)) {
                    textAlign = "justify";
                }
                else if (mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_RIGHT)) {
                    textAlign = "right";
                }
                else {
                    textAlign = "justify";
                }
       			// Applies padding, font size, line height, weight, family and alignment in one
       			// script. Padding is sent as number + 'px', so mHPadding 10 becomes '10px'. Line
       			// height carries a % unit, so 160 means 160%.
       			loadUrl("javascript:(function() { " +
							"var mStyle = document.getElementsByTagName('body')[0].style;" +
								"mStyle.paddingLeft = " + mHPadding + "+ 'px';" +
								"mStyle.paddingRight = " + mHPadding + "+ 'px';" +
                                "mStyle.paddingTop = " + mVPadding + "+ 'px';" +
                                "mStyle.paddingBottom = " + mVPadding + "+ 'px';" +
								"document.getElementsByTagName('body')[0].style.fontSize = '" + mFontSize + "px';" +
								"document.getElementsByTagName('body')[0].style.lineHeight = '" + mLineHeight + "%';" +
								"document.getElementsByTagName('body')[0].style.fontWeight = '" + mFontWeight + "';" +
								"document.getElementsByTagName('body')[0].style.fontFamily = '" + mFontFamily + "';" +
                                "document.getElementsByTagName('body')[0].style.textAlign = '" + textAlign + "';" +
							"})()");
				// Colours are applied separately through updateColor because they depend on the
				// mode as well as the night-theme flag.
				updateColor();
       		}
       	});
    	// Loading the asset fires onPageFinished on the client set above, which restyles the page.
    	loadUrl("file:///android_asset/bookview_preferences_preview.html");
    }
    
    /**
     * Builds a script tag that styles the page on window.onload from the current fields. Here
     * colours come from the night-theme flag alone, not from mMode. LEFT maps to left, RIGHT to
     * right, and every other value to justify.
     */
    public StringBuilder formatBookJavascriptStringBuilder() {
        String fontColor = !mUseNightTheme ? mDayFontColor : mNightFontColor;
        String backgroundColor = !mUseNightTheme ? mDayBackgroundColor : mNightBackgroundColor;
        String linkColor = !mUseNightTheme ? mDayLinkColor : mNightLinkColor;
        StringBuilder sb = new StringBuilder()
        .append("<script type=\"text/javascript\">")
        .append("window.onload = (")
        .append("function multiColumn() { ")
        .append("var mBody = document.getElementsByTagName('body')[0];")
        .append("var mStyle = mBody.style;")
        .append("var hPadding =" + mHPadding + ";")
        .append("var vPadding =" + mVPadding + ";")
        .append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))
        .append("mStyle.fontSize = '").append(mFontSize).append("px';")
        .append("mStyle.lineHeight ='").append(mLineHeight).append("%';")
        .append("mStyle.fontFamily = '").append(mFontFamily).append("';")
        .append("mStyle.fontWeight = '").append(mFontWeight).append("';")
        .append("mStyle.textAlign = '").append(mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_LEFT) ? "left"
                : mTextAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_RIGHT) ? "right" : "justify").append("';")
        .append("mStyle.margin = '0';")
        .append("mStyle.paddingTop = vPadding + 'px'; mStyle.paddingBottom = vPadding + 'px';")
        .append("mStyle.paddingLeft = hPadding + 'px'; mStyle.paddingRight = hPadding + 'px';")
        .append("}")
        .append(");")
        .append("</script>");
        
        return sb;
    }
	
	/**
	 * Each setter below first stores the new value, so a later setView or
	 * formatBookJavascriptStringBuilder uses it, then patches the already loaded page with a
	 * one-off script.
	 */
	private void setHPadding(int padding) {
		this.mHPadding = padding;
		loadUrl("javascript:(function() { " +
					"var mStyle = document.getElementsByTagName('body')[0].style;" + 
						"mStyle.paddingLeft = " + padding + "+ 'px';" +
						"mStyle.paddingRight = " + padding + "+ 'px';" +
				"})()");
	}
	
    private void setVPadding(int padding) {
        this.mVPadding = padding;
        loadUrl("javascript:(function() { " +
                    "var mStyle = document.getElementsByTagName('body')[0].style;" + 
                        "mStyle.paddingTop = " + padding + "+ 'px';" +
                        "mStyle.paddingBottom = " + padding + "+ 'px';" +
                "})()");
    }

	private void setFontSize(int size) {
		this.mFontSize = size;
		loadUrl("javascript:(function() { " + "document.getElementsByTagName('body')[0].style.fontSize = '" + size + "px';" +"})()");
	}

    private void setLineHeight(int height) {
        this.mLineHeight = height;
        loadUrl("javascript:(function() { " + "document.getElementsByTagName('body')[0].style.lineHeight = '" + height + "%';" +"})()");
    }

    private void setFontWeight(String weight) {
    	mFontWeight = weight;
    	loadUrl("javascript:(function() { " + "document.getElementsByTagName('body')[0].style.fontWeight = '" + weight + "';" +"})()");
    }

	private void setFontFamily(String family) {
		this.mFontFamily = family;
		loadUrl("javascript:(function() { " + "document.getElementsByTagName('body')[0].style.fontFamily = '" + family + "';" + "})()");
	}
	
	/**
	 * Each colour setter changes only its own field, then reapplies all three colours through
	 * updateColor, which picks the set in use.
	 */
	private void setDayFontColor(String color) {
		mDayFontColor = color;
		updateColor();
	}
	private void setDayBackgroundColor(String color) {
		mDayBackgroundColor = color;
		updateColor();
	}
	private void setDayLinkColor(String color) {
		mDayLinkColor = color;
		updateColor();
	}
	private void setNightFontColor(String color) {
		mNightFontColor = color;
		updateColor();
	}
	private void setNightBackgroundColor(String color) {
		mNightBackgroundColor = color;
		updateColor();
	}
	private void setNightLinkColor(String color) {
		mNightLinkColor = color;
		updateColor();
	}
	
	private void setUseNightTheme(boolean useNightTheme) {
		mUseNightTheme = useNightTheme;
		updateColor();
	}
	
	/**
	 * Same mapping as onPageFinished: the DEFAULT and JUSTIFY constants give justify, LEFT gives
	 * left, RIGHT gives right, and anything else gives justify.
	 */
	private void setTextAlign(String align) {
		mTextAlign = align;
		String textAlign = null;

		if (align.equals(BookViewPreferencesConstants.TEXT_ALIGN_DEFAULT)) {			
			textAlign = "justify";
		}
		else if (align.equals(BookViewPreferencesConstants.TEXT_ALIGN_LEFT)) {			
			textAlign = "left";
		}
		else if (align.equals(BookViewPreferencesConstants.TEXT_ALIGN_JUSTIFY)) {			
			textAlign = "justify";
		}
		else if (align.equals(BookViewPreferencesConstants.TEXT_ALIGN_RIGHT)) {			
			textAlign = "right";
		}
		else {
			textAlign = "justify";
		}

		if (textAlign != null) {
			String js = "document.getElementsByTagName('body')[0].style.textAlign = '" + textAlign + "';";
			loadUrl("javascript:(function() { " + js + "})()");
		}
	}
	
	/**
	 * Starts from the set chosen by mUseNightTheme; NIGHT_MODE or DAY_MODE then replaces it with a
	 * fixed set, while NORMAL_MODE keeps the first choice. For example, with mUseNightTheme true
	 * and mode DAY_MODE, the day colours are sent.
	 */
	private void updateColor() {
        String fontColor = !mUseNightTheme ? mDayFontColor : mNightFontColor;
        String backgroundColor = !mUseNightTheme ? mDayBackgroundColor : mNightBackgroundColor;
        String linkColor = !mUseNightTheme ? mDayLinkColor : mNightLinkColor;
        
        if (mMode == PreviewWebView.NIGHT_MODE) {
        	fontColor = mNightFontColor;
        	backgroundColor = mNightBackgroundColor;
        	linkColor = mNightLinkColor;
        }
        else if (mMode == PreviewWebView.DAY_MODE) {
        	fontColor = mDayFontColor;
        	backgroundColor = mDayBackgroundColor;
        	linkColor = mDayLinkColor;
        }
        
        loadUrl(new StringBuilder()
				.append("javascript:(function() { ")
				.append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))
				.append("})()")
				.toString()
				);
	}
	
	
	/**
	 * Returns bare statements with no function wrapper so callers can embed them. They set the
	 * body text and background colours, then loop over every a element to set its colour to the
	 * link colour.
	 */
	private static final StringBuilder setColorJavascriptStringBuilder(String fontColor, String backgroundColor, String linkColor) {
		StringBuilder sb = new StringBuilder()
		.append("document.getElementsByTagName('body')[0].style.color = '").append(fontColor).append("';")
		.append("document.getElementsByTagName('body')[0].style.backgroundColor = '").append(backgroundColor).append("';")
		.append("var links = document.getElementsByTagName('a');")
		.append("for (var i = 0; i < links.length; i++) {")
		.append("\tlinks[i].style.color = '").append(linkColor).append("';")
		.append("}");
							
		return sb;
	}
	
	/**
	 * Keys not listed here are ignored. Each branch rereads the value with the same default init
	 * uses and calls its setter only when the value differs from the field, so saving an unchanged
	 * value runs no script.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("day_theme_font_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultDayFontColor);
        	if (!c.equals(mDayFontColor))
        		setDayFontColor(c);
        }
        else if (key.equals("day_theme_background_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultDayBackgroundColor);
        	if (!c.equals(mDayBackgroundColor))
        		setDayBackgroundColor(c);
        }
        else if (key.equals("day_theme_link_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultDayLinkColor);
        	if (!c.equals(mDayLinkColor))
        		setDayLinkColor(c);
        }
        else if (key.equals("night_theme_font_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultNightFontColor);
        	if (!c.equals(mNightFontColor))
        		setNightFontColor(c);
        }
        else if (key.equals("night_theme_background_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultNightBackgroundColor);
        	if (!c.equals(mNightBackgroundColor))
        		setNightBackgroundColor(c);
        }
        else if (key.equals("night_theme_link_color")) {
			String c = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultNightLinkColor);
        	if (!c.equals(mNightLinkColor))
        		setNightLinkColor(c);
        }
        else if (key.equals("use_night_theme")) {
			boolean b = sharedPreferences.getBoolean(key, BookViewPreferencesConstants.defaultUseNightTheme);
        	// True exactly when b differs from the current flag.
        	if (b == !mUseNightTheme) {
        		setUseNightTheme(b);
        	}
        }
        else if (key.equals("font_size")) {
			// As in init, a stored value that is not an integer throws NumberFormatException here.
			int size = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
			if (size != mFontSize)
		    	setFontSize(size);
        }
        else if (key.equals("font_family")) {
			String family = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultFontFamily);
			if (!family.equals(mFontFamily))
				setFontFamily(family);
        }
        else if (key.equals("line_height")) {
			int height = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
			if (height != mLineHeight)
				setLineHeight(height);
        }
        else if (key.equals("vpadding_size")) {
			int padding = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
			if (padding != mVPadding)
				setVPadding(padding);
        }
        else if (key.equals("hpadding_size")) {
			int padding = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
			if (padding != mHPadding)
				setHPadding(padding);
        }
        else if (key.equals("font_weight")) {
			String fontWeight = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultFontWeight);
			if (!fontWeight.equals(mFontWeight))
				setFontWeight(fontWeight);
        }
        else if (key.equals("text_alignment")) {
            String textAlign = sharedPreferences.getString(key, BookViewPreferencesConstants.defaultTextAlignment);
            if (!textAlign.equals(mTextAlign))
                setTextAlign(textAlign);
        }
    }

	/**
	 * init assigns every field from here down from the shared preferences, so these starting
	 * values are replaced during construction.
	 */
	private String mDayFontColor = "#000000";    // Black
	private String mDayBackgroundColor = "#FFFFFF";    // White
	private String mDayLinkColor = "#4682B4";    // Steel blue
	private String mNightFontColor = "#FFFFFF";    // White
	private String mNightBackgroundColor = "#000000";    // Black
	private String mNightLinkColor = "#FFFFFF";    // White
	private boolean mUseNightTheme = false;

	private int mFontSize = 16;
    /**
     * A percentage of the font size, sent as CSS line-height with a % unit.
     */
    private int mLineHeight = 160;
	private String mFontFamily = "georgia";
    /**
     * Pixel padding: the vertical value is used for top and bottom, the horizontal value for left
     * and right.
     */
    private int mVPadding = 10;
	private int mHPadding = 10;
	private String mFontWeight = "normal";
    /**
     * Holds the stored preference value, not a CSS value; it is mapped to left, right or justify
     * before use.
     */
    private String mTextAlign = "DEFAULT";
}
