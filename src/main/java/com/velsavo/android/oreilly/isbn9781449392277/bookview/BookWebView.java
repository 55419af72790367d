/*
 * Displays a book chapter in a WebView and splits it into horizontal pages. loadChapter injects
 * CSS and a script before </head>. The script lays the body out in screen-wide CSS columns, counts
 * them, and reports the page count and start position through a JavaScript prompt. The prompt
 * handler passes those values to JavaScriptCallbackInterface.loadCompleted, which stores them,
 * unlocks touch input and pins the view on the start page. Taps and flings are mapped through
 * preference strings to scrollToNextPage or scrollToPreviousPage, while volume and page keys call
 * them directly; both animate a Scroller by whole view widths or ask the BookWebViewInterface for
 * the neighbouring chapter. Settings come from the default SharedPreferences and stay in sync
 * through the change listener, and search loading wraps each hit in a highlighted span.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.BookViewPreferencesConstants;
import com.velsavo.android.oreilly.isbn9781449392277.provider.FileSystem;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom BookView class.
 * 
 * The pagination is handled in HTML content injected chapters, using the columns framework.
 */
public class BookWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener,
		GestureDetector.OnGestureListener {

	private final static boolean LOCAL_LOGV = false;

	private static final String TAG = "BookWebView";

	/**
	 * Velocity treshold for detecting fling events.
	 */
	private static final int VELOCITY_TRESHHOLD = 200;

	/**
	 * Size of brightness adjustment area in pixels for each edge/corner.
	 */
	private static final int BRIGTHNESS_ADJUSTMENT_AREA_WIDTH = 50;

	/**
	 * Number of column pages in the loaded chapter, as counted by the injected script and stored
	 * by loadCompleted; it stays at its old value until the next chapter reports.
	 */
	private int mTotalPages = 0;

	/**
	 * One-based page currently shown. scrollToPage sets it as soon as a scroll starts, not when
	 * the animation ends, so back-to-back page turns count from the target page.
	 */
	private int mCurrentPage = 0;

	/**
	 * Fraction of the chapter, from 0 to 1, to open at. loadChapter sets it to the caller's value
	 * and loadCompleted replaces it with the position the script computed, which may differ when a
	 * fragment was found.
	 */
	private float mStartScrollOffset = 0.0f;

	/**
	 * False from loadChapter until loadCompleted runs. While false, onTouchEvent swallows every
	 * touch and getCurrentPosition returns mStartScrollOffset instead of a page ratio.
	 */
	private boolean mLoadChapterCompleted = false;

	/**
	 * Receives chapter changes, link opens, reload requests and load events; it may be null, and
	 * most call sites check for that.
	 */
	private BookWebViewInterface mChapterNavigator = null;

	/**
	 * Drives the horizontal page-turn animation, which computeScroll applies one frame at a time.
	 */
	private Scroller mScroller;

	private GestureDetector mGestureDetector;

	private Context mContext;

	/**
	 * Runs the repeating initial-page runnable on the thread that created this view.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The pair below keeps re-jumping to the start page every 50 ms until scrollToInitialPageStop
	 * clears the flag and removes the runnable.
	 */
	private Runnable scrollToInitialPositionRunnable;

	private boolean shouldScrollToInitialPosition = false;

	/**
	 * Divisor for a small per-page pixel correction, derived in loadChapter from the rounding loss
	 * in width / density; scrollToPage subtracts page / mPageAdjustOffset pixels.
	 */
	private int mPageAdjustOffset;

	private WebSettings mWebSettings;

	/**
	 * These colors and the settings below hold defaults only until initializePreferences
	 * overwrites each of them in init.
	 */
	private String mDayFontColor = "#000000";

	private String mDayBackgroundColor = "#FFFFFF";

	private String mDayLinkColor = "#4682B4";

	private String mDayHighlightColor = "#ADFF2F";

	private String mNightFontColor = "#FFFFFF";

	private String mNightBackgroundColor = "#000000";

	private String mNightLinkColor = "#FFFFFF";

	private String mNightHighlightColor = "#006400";

	private boolean mUseNightTheme = false;

	private int mFontSize = 16;

	/**
	 * Line height as a percentage of the font size; the script writes it as, for example, 160%.
	 */
	private int mLineHeight = 160;

	private String mFontFamily = "georgia";

	/**
	 * Padding in CSS pixels. The script raises each value to at least 1 and uses twice the
	 * horizontal padding as the column gap.
	 */
	private int mVPadding = 10;

	private int mHPadding = 10;
	
	private String mFontWeight = "normal";

	/**
	 * Each enabled edge reserves a strip BRIGTHNESS_ADJUSTMENT_AREA_WIDTH pixels wide in which
	 * drags change brightness and which flings alone do not trigger.
	 */
	private boolean mBrightnessControlLeftEdge = true;

	private boolean mBrightnessControlRightEdge = false;

	private boolean mBrightnessControlTopEdge = false;

	private boolean mBrightnessControlBottomEdge = false;

	/**
	 * When true, taps are split into top and bottom halves using mTopTap and mBottomTap; otherwise
	 * into left and right halves.
	 */
	private boolean mTapSplitVertical = false;

	/**
	 * Action strings for each tap zone and fling direction. They are compared with
	 * BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE and
	 * NAVIGATION_CONTROLS_PREVIOUS_PAGE, and any other value leaves the gesture without a page
	 * turn.
	 */
	private String mLeftTap = "PREVIOUS_PAGE";

	private String mRightTap = "NEXT_PAGE";

	private String mTopTap = "IGNORE";

	private String mBottomTap = "IGNORE";

	private String mLeftFling = "NEXT_PAGE";

	private String mRightFling = "PREVIOUS_PAGE";

	private String mUpwardFling = "IGNORE";

	private String mDownwardFling = "IGNORE";

	private boolean mShowScrollBar = true;

	/**
	 * Duration of an animated page turn, in milliseconds, passed to Scroller.startScroll.
	 */
	private int mScrollDuration = 1200;

	private boolean mEnableVolumeKeysControl = true;

	/**
	 * When true, a single tap on a link is left to the WebView so it follows the link; otherwise
	 * taps on links still turn pages.
	 */
	private boolean mOpenLinksOnTap = false;
	
	/**
	 * Preference value mapped to a CSS text-align by setTextAlignmentJavascriptStringBuilder; the
	 * default or any unknown value adds no alignment script.
	 */
	private String mTextAlign = "DEFAULT";

	/**
	 * Keys matched through KeyEvent.getMatch in onKeyDown; a match is forwarded to the navigator
	 * as a character.
	 */
	private static final char[] ALPHABETICAL_CHARS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
			'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * Shared by the span ids (prefix plus match index), the span class, and the CSS selector that
	 * search color and clear scripts look for, so all of them must keep the same text.
	 */
	private static final String MATCH_ID = "velsavo_match";

	/**
	 * Prompt message the injected script sends once pagination is done; onJsPrompt intercepts only
	 * prompts with this message.
	 */
	private static final String LOAD_COMPLETED_PROMPT = "loadCompleted";

	/**
	 * Receives the parsed page count and position from onJsPrompt.
	 */
	private final JavaScriptCallbackInterface mJavaScriptCallback = new JavaScriptCallbackInterface();


	/**
	 * Used for layout inflation; the navigator is null until setBookWebViewInterface is called.
	 */
	public BookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public BookWebView(Context context) {
		super(context);
		init(context, null);
	}

	public BookWebView(Context context, BookWebViewInterface chapterNavigator) {
		super(context);
		init(context, chapterNavigator);
	}

	public void setBookWebViewInterface(BookWebViewInterface chapterNavigator) {
		mChapterNavigator = chapterNavigator;
	}

	/**
	 * Wires settings, preferences and clients once per instance. Preferences are read before the
	 * scroll bar is set up because setHorizontalScrollBarEnabled uses mShowScrollBar from them.
	 */
	private void init(Context context, BookWebViewInterface chapterNavigator) {
		// Transparent so the page color set by the injected script, not a view background, shows
		// through.
		setBackgroundColor(Color.TRANSPARENT);
		mContext = context;
		mScroller = new Scroller(context);

		// Configure webview settings
		mWebSettings = getSettings();
		// The pagination script, color updates and search clearing all run as JavaScript, so
		// nothing pages without this.
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLoadsImagesAutomatically(true);
		// Images from the network are not fetched; chapter images loaded from local or asset URLs
		// still load because images load automatically.
		mWebSettings.setBlockNetworkImage(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Init gesture detector
		mGestureDetector = new GestureDetector(this);
		setBookWebViewInterface(chapterNavigator);

		// The injected JS calls back through a prompt when the loading is completed.
		// It is handled in onJsPrompt and forwarded to JavaScriptCallbackInterface.loadCompleted()

		// Initialize the shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Get all the preferences or set to default values
		initializePreferences(prefs);

		// Listen for preference changes
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Don't show vertical scroll bar
		setVerticalScrollBarEnabled(false);

		// Show horizontal scroll bar depending on the preferences
		setHorizontalScrollBarEnabled(mShowScrollBar);

		// Set web chrome client, needed for javascript alert and prompt methods
		setWebChromeClient(new WebChromeClient() {
			// Confirms each alert at once and reports it handled, so the alert calls in the
			// injected script neither show a dialog nor stop the script.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}

			// Intercepts the loadCompleted prompt and hands its "pageCount,position" value to the
			// callback; other prompts get the default handling.
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
					JsPromptResult result) {
				if (LOAD_COMPLETED_PROMPT.equals(message)) {
					if (defaultValue != null) {
						String[] values = defaultValue.split(",");
						if (values.length == 2) {
							try {
								// The count is parsed as a double and then truncated, so a value
								// such as "5.0" still yields 5. A malformed value is dropped,
								// which leaves mLoadChapterCompleted false and touches ignored.
								int res = (int) Double.parseDouble(values[0].trim());
								float pos = Float.parseFloat(values[1].trim());
								mJavaScriptCallback.loadCompleted(res, pos);
							} catch (NumberFormatException e) {
							}
						}
					}
					// Confirmed even when parsing failed, so the script's prompt call returns and
					// no dialog appears.
					result.confirm();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});

		// Set web view client
		setWebViewClient(new WebViewClient() {
			// Requests for .css resources return without calling the superclass hook; all other
			// resources pass through.
			@Override
			public void onLoadResource(WebView view, String url) {
				if (url.endsWith(".css")) {
					return;
				} else
					super.onLoadResource(view, url);
			}

			// Returning true keeps the WebView from navigating by itself; every link goes to the
			// navigator's onOpenLink, and with no navigator a link does nothing.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (mChapterNavigator != null){
					mChapterNavigator.onOpenLink(url);
				}
				return true; 
			}

			// Hidden while loading so the page is not seen before the script has laid it out in
			// columns.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BookWebView.this.setVisibility(View.INVISIBLE);
				if (mChapterNavigator != null)
					mChapterNavigator.onPageStarted();
				super.onPageStarted(view, url, favicon);
			}

			// A finished URL with a fragment is passed to onOpenLink and the view stays hidden.
			// Any other URL makes the view visible again and notifies the navigator.
			@Override
			public void onPageFinished(WebView view, String url) {
				if (Uri.parse(url).getFragment() != null && mChapterNavigator != null) {
					mChapterNavigator.onOpenLink(url);
				} 
				else 
				{
					BookWebView.this.setVisibility(View.VISIBLE);
					if (mChapterNavigator != null)
						mChapterNavigator.onPageFinished();
				}
			}
		});
	}

	/**
	 * Loads a chapter HTML into the WebView.
	 */
	public void loadChapter(String baseUrl, StringBuilder data, String mimeType, String encoding, String historyUrl,
			String fragmentId, float startPosition, int width, int height, float density) {

		// Touch input stays locked from here until the script reports back through loadCompleted.
		mLoadChapterCompleted = false;
		// The script works in CSS pixels: a 720-pixel view at density 2 gives screenWidth 360.
		int adjustedWidth = (int) (width / density);
		int adjustedHeight = (int) (height / density);
		// some displays are larger but won't give us this so we need to adjust the widths
		mPageAdjustOffset = (int) (1.0f / (width - adjustedWidth * density));
		mStartScrollOffset = startPosition;

		// The chapter must contain a lowercase </head>; the CSS from AppConfiguration and the
		// pagination script are inserted just before it so they sit inside the head.
		int pos = data.indexOf("</head>");
		data = data.replace(pos, pos + "</head>".length(), AppConfiguration.getCssStringBuilder()
				.append(formatBookJavascriptStringBuilder(adjustedWidth, adjustedHeight, fragmentId, startPosition))
				.append("</head>").toString());
		loadDataWithBaseURL(baseUrl, data.toString(), mimeType, encoding, historyUrl);
	}

	/**
	 * Loads a chapter HTML into the WebView.
	 */
	public void loadChapterSearch(String baseUrl, StringBuilder data, String mimeType, String encoding, String historyUrl,
			String fragmentId, float startPosition, int width, int height, float density, int result, String search) {

		// Without a search term this is a plain chapter load with no highlight CSS.
		if (search == null)
			loadChapter(baseUrl, data, mimeType, encoding, historyUrl, fragmentId, startPosition, width, height, density);
		else {
			// The highlight rule is placed before </head>, so loadChapter's later insert lands
			// after it and the head keeps a single closing tag.
			int pos = data.indexOf("</head>");
			data = data.replace(pos, pos + "</head>".length(), new StringBuilder()
					.append(getSearchCssStringBuilder())
					.append("</head>")
					.toString());
			// Spans are added before loadChapter so the script can find the target match id when
			// it computes the start position.
			data = formatSearchResults(data, search);

			// A result of -1 keeps the caller's fragment. Otherwise the chapter opens at the span
			// for that match index, for example velsavo_match2 for the third hit.
			String target = ((result == -1) ? fragmentId : MATCH_ID + result);
			loadChapter(baseUrl, data, mimeType, encoding, historyUrl, target, startPosition, width, height, density);
		}
	}

	/**
	 * Deletes the first .velsavo_match rule found in the document's stylesheets and stops there.
	 * The spans stay in the page but lose their background and border.
	 */
	public void clearSearchResults() {
		loadUrl(new StringBuilder()
				.append("javascript:(function() {")
				.append("var length = document.styleSheets.length;")
				.append("for(var j=0; j<length; j++) {")
				.append("var size = document.styleSheets[j].cssRules.length;")
				.append("for(var i=0; i<size; i++) {")
				.append("if(document.styleSheets[j].cssRules[i].selectorText == '." + MATCH_ID + "') {")
				.append("document.styleSheets[j].deleteRule(i);")
				.append("return;")
				.append("}")
				.append("}")
				.append("}")
				.append("})()")
				.toString());
	}

	/**
	 * Builds the style block for the match class in the current theme's highlight color;
	 * clearSearchResults deletes this rule and updateColor recolors it.
	 */
	private StringBuilder getSearchCssStringBuilder() {
		String highlightColor = (!mUseNightTheme) ? mDayHighlightColor : mNightHighlightColor;

		return new StringBuilder()
		.append("<style type='text/css'>")
		.append(".").append(MATCH_ID)
		.append(" { background-color:").append(highlightColor).append("; ")
		.append("border: 0.125em solid ").append(highlightColor).append("; ")
		.append("-webkit-border-radius:0.5em;")
		.append("}")
		.append("</style>");
	}

	/**
	 * Wraps each case-insensitive occurrence of search in text outside tags with a span. Ids are
	 * numbered in document order from 0 across the whole body. For "<p>Cat cat</p>" and "cat" the
	 * output is <p>, then a span with id velsavo_match0 around Cat, a space, a span with id
	 * velsavo_match1 around cat, then </p>. A match split by a tag is not found, because each run
	 * of text is searched alone.
	 */
	private StringBuilder formatSearchResults(CharSequence data, String search) {
		StringBuffer buffer = new StringBuffer();

		// Everything up to the first </head>, matched in any case, is copied unchanged so titles
		// and styles get no spans; without a head tag the whole input is scanned.
		Pattern pattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
		Matcher mather = pattern.matcher(data);

		// don't modify the head
		if(mather.find()) {
			buffer.append(data.subSequence(0, mather.end()));
			data = data.subSequence(mather.end(), data.length()); 
		}

		// Quoting makes the search a literal string, so characters such as . or * in the query are
		// matched as themselves.
		pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);

		StringBuilder temp = new StringBuilder();
		int count = 0;
		boolean contents = false;
		
		// A small state machine: contents is true between < and >. Text outside tags collects in
		// temp and is searched only when the next < arrives, while tag characters are copied
		// straight to the output.
		for(int i=0, length = data.length(); i < length; i++) {
			char character = data.charAt(i);

			if(!contents) { // outside of tag
				if(character == '<') { // we hit a new tag
					// count is never reset between text runs, so ids stay unique across the
					// chapter and match the index that loadChapterSearch jumps to.
					mather = pattern.matcher(temp);
					if(mather.find()) {
						StringBuffer tempBuffer = new StringBuffer();
						do {
							// quoteReplacement keeps $ or \ in the matched text literal; the
							// original casing is kept because the span wraps the substring of temp
							// itself.
							mather.appendReplacement(tempBuffer, Matcher.quoteReplacement("<span id=\"" + MATCH_ID + count + "\" class=\"" + MATCH_ID + "\">" + temp.substring(mather.start(), mather.end())
									+ "</span>"));
							count++;
						} while(mather.find());

						mather.appendTail(tempBuffer);
						buffer.append(tempBuffer);
					}
					else buffer.append(temp);
					temp.setLength(0);
					buffer.append(character);
					contents = true;
				}
				else temp.append(character); // outside the tag, save it to analyze it next time find <
			}
			else { // inside tag, just append
				buffer.append(character);
				if(character == '>') contents = false; 
			}
		}
		return new StringBuilder(buffer);
	}

	/**
	 * Constructs the Javascript which injects necessary formatting into the HTML chapters.
	 */
	private StringBuilder formatBookJavascriptStringBuilder(int adjustedWidth, int adjustedHeight, String fragmentId,
			float startPosition) {

		// Builds the pagination script. Every setting is copied in as a literal now, so later
		// changes to font, spacing, padding or alignment reach only chapters whose script is built
		// again. A null fragmentId appends as the text null, which the script tests as 'null'.
		// With a matching element, the script sums offsetTop up the offsetParent chain into y and
		// sets position = startPage / pageCount, with startPage = ceil(y / (screenHeight -
		// 2*vPadding - fontSize/2)). For y 1200, screenHeight 600, vPadding 10 and fontSize 16
		// that gives ceil(1200/572) = 3, so 3 of 5 pages gives 0.6.
		String fontColor = (!mUseNightTheme) ? mDayFontColor : mNightFontColor;
		String backgroundColor = (!mUseNightTheme) ? mDayBackgroundColor : mNightBackgroundColor;
		String linkColor = (!mUseNightTheme) ? mDayLinkColor : mNightLinkColor;

		// The script is assigned to window.onload, not called here. It sets column width
		// screenWidth - 2*hPadding and gap 2*hPadding, so each column plus gap is one screen
		// width. It fixes the body height to screenHeight - 2*vPadding so overflow flows into
		// columns to the right. pageCount is ceil(scrollWidth / screenWidth) and at least 1: with
		// screenWidth 360, hPadding 10 and scrollWidth 1450 it is 5, and the body width becomes
		// 1780px. It ends by prompting loadCompleted with "pageCount,position".
		return new StringBuilder()
		.append("<script type=\"text/javascript\">")
		.append("window.onload = (")
		.append("function multiColumn() { ")
		.append("screenWidth = ").append(adjustedWidth).append(";")
		.append("screenHeight = ").append(adjustedHeight).append(";")
		.append("fragmentId = ").append("'").append(fragmentId).append("'").append(";")
		.append("startPosition = ").append(startPosition).append(";")

		.append("var mBody = document.getElementsByTagName('body')[0];") 
		.append("var mStyle = mBody.style;")
		.append("var hPadding =").append(Math.max(mHPadding, 1)).append(";") // horizontal padding is at least 1px
		.append("var vPadding =").append(Math.max(mVPadding, 1)).append(";") // vertical padding is at least 1px
		.append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))            
		.append("mStyle.fontSize = '").append(mFontSize).append("px';")             
		.append("mStyle.lineHeight ='").append(mLineHeight).append("%';")
		.append("mStyle.fontFamily = '").append(mFontFamily).append("';")
		.append("mStyle.fontWeight = '").append(mFontWeight).append("';")
		.append(setTextAlignmentJavascriptStringBuilder(mTextAlign)) 
		.append("mStyle.margin = '0';")             
		.append("mStyle.paddingTop = vPadding + 'px'; mStyle.paddingBottom = vPadding + 'px';")
		.append("mStyle.paddingLeft = hPadding + 'px'; mStyle.paddingRight = hPadding + 'px';")
		.append("mStyle.wordWrap = 'break-word';")             
		.append("var columnGap = 2*hPadding;")
		.append("mStyle.WebkitColumnWidth = (screenWidth-columnGap)+'px';") 
		.append("mStyle.WebkitColumnGap = columnGap +'px';") 
		
		.append("if(mBody.offsetHeight > screenHeight-2*vPadding) {")
		.append("\tmStyle.width = 2*screenWidth-2*hPadding+'px';")
		.append("}")
		.append("else {")
		.append("\tmStyle.width = (screenWidth-2*hPadding)+'px';")
		.append("}")
		.append("alert('middle, width: ' + mStyle.width);")
		.append("mStyle.height = screenHeight-2*vPadding+'px';") 
		.append("alert('middle, height: ' + mStyle.height);") 
		.append("var imgs = document.getElementsByTagName('img');") 
		.append("for( var i = 0, img; img = imgs[i]; i++ ) {")
		.append("\t\timg.style.maxWidth = (screenWidth-2*hPadding-20)+'px';")
		.append("\t\timg.style.maxHeight = (screenHeight-2*vPadding-20)+'px';")
		.append("\t\timg.style.WebkitColumnBreakInside = 'avoid-column';") // keep each image within one column
		.append("}")


		.append("var scrollWidth = mBody.scrollWidth;")
		.append("var pageCount = 0;")
		.append("if(scrollWidth > screenWidth) {pageCount = Math.ceil(scrollWidth / screenWidth);}")
		.append("else {pageCount = 1;}")

		.append("alert('pageCount ' + pageCount + ' scrollWidth ' + scrollWidth);")
		
		.append("mStyle.width = (pageCount*screenWidth-2*hPadding)+'px';") 
		.append("alert('middle, width: ' + mStyle.width);") 

		.append("var position = startPosition;")
		.append("alert('position ' + position);")

		// Jump to typically a footnote 
		.append("if(fragmentId != 'null') {")  
		.append("\talert('fragmentId provided ' + fragmentId);")
		.append("if(document.getElementById(fragmentId)) {")
		.append("var tmp = document.getElementById(fragmentId);") 
		.append("var yPosition = 0;") 
		.append("do {")
		.append("alert('offsetTop ' + tmp.offsetTop);")
		.append("yPosition += tmp.offsetTop;") 
		.append("alert('yPosition ' + yPosition);")
		.append("} while(tmp = tmp.offsetParent);")	
		.append("alert('yPosition ' + yPosition);")
		.append("alert('screenheight ' + (screenHeight-2*vPadding));")
		// fontsize is used to add a small buffer to get nearest full page (max 1 font height per page)
		.append("var startPage = Math.ceil(yPosition / (screenHeight-2*vPadding-").append(mFontSize).append("/2));")
		.append("alert('startPage ' + startPage);")
		.append("alert('pageCount ' + pageCount);")
		.append("alert('startPage/pageCount ' + startPage/pageCount);")
		.append("position = startPage / pageCount;")
		.append("alert('position ' + position);")
		.append("}") // end if document.getElementById"
		.append("}") // end if fragmentId != null

		.append("alert('pagination complete');")
		.append("prompt('").append(LOAD_COMPLETED_PROMPT).append("', pageCount + ',' + position);") // JavaScriptCallbackInterface
		.append("}") 
		.append(");")
		.append("</script>");
	}

	/**
	 * The same color script runs inside the onload script and inside updateColor. It sets body
	 * text and background, adds the AppConfiguration color script for those two colors, and colors
	 * every anchor with the link color.
	 */
	private static final StringBuilder setColorJavascriptStringBuilder(String fontColor, String backgroundColor, String linkColor) {
		return new StringBuilder()
		.append("document.getElementsByTagName('body')[0].style.color = '").append(fontColor).append("';")   
		.append("document.getElementsByTagName('body')[0].style.backgroundColor = '").append(backgroundColor).append("';")
		.append(AppConfiguration.getColorJavascriptStringBuilder(fontColor, backgroundColor))
		.append("var links = document.getElementsByTagName('a');")
		.append("for( var i = 0, link; link = links[i]; i++ ) {")
		.append("\t\tlink.style.color = '").append(linkColor).append("';")
		.append("}");
	}

	/**
	 * Maps the preference to a CSS value and applies it to the body and to every paragraph, since
	 * paragraph styles could otherwise override the body.
	 */
	private static final StringBuilder setTextAlignmentJavascriptStringBuilder(String textAlign) {
		String alignString = null;
		if (textAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_DEFAULT)){
			alignString = null;
		}
		else if (textAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_LEFT)){
			alignString = "left";
		}
		else if (textAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_JUSTIFY)){
			alignString = "justify";
		}
		else if (textAlign.equals(BookViewPreferencesConstants.TEXT_ALIGN_RIGHT)){
			alignString = "right";
		}
		else { // default and error checking
			alignString = null;
		}
		
		// The default or an unrecognized value gives an empty script, so the chapter's own
		// alignment stays.
		if (alignString == null){
			return new StringBuilder("");	
		}
		return new StringBuilder()
		.append("document.getElementsByTagName('body')[0].style.textAlign = '" + alignString + "';") 
		.append("var pars = document.getElementsByTagName('p');")
		.append("for( var i = 0, par; par = pars[i]; i++ ) {")
		.append("\t\tpar.style.textAlign = '" + alignString + "';")
		.append("}");

	}

	/**
	 * Recolors the background and border of the first .velsavo_match rule. Its return leaves the
	 * whole enclosing function, so in updateColor it must stay the last piece appended.
	 */
	private static final StringBuilder setSearchColorJavascriptStringBuilder(String linkColor) {
		return new StringBuilder()
		.append("var length = document.styleSheets.length;")
		.append("for(var j=0; j<length; j++) {")
		.append("var size = document.styleSheets[j].cssRules.length;")
		.append("for(var i=0; i<size; i++) {")
		.append("if(document.styleSheets[j].cssRules[i].selectorText == '." + MATCH_ID + "') {")
		.append("document.styleSheets[j].cssRules[i].style.backgroundColor='" + linkColor + "';")
		.append("document.styleSheets[j].cssRules[i].style.borderColor='" + linkColor + "';")
		.append("return;")
		.append("}")
		.append("}")
		.append("}");
	}

	/**
	 * Method called to notify this object that the page is finished loading. It attempts to scroll to a page offset using
	 * the mStartScrollOffset variable. It keeps a flag set so that, if the page is not fully loaded, it will keep scrolling
	 * to the last page offset until the page is fully loaded and then it will stop scrolling.
	 */
	private void scrollToInitialPage(int initialPage) {
		// Sets the flag before the first jump so scrollToInitialPageDo schedules the runnable; the
		// runnable captures initialPage, so every repeat targets the same page.
		shouldScrollToInitialPosition = true;
		scrollToInitialPositionRunnable = new Runnable() {
			@Override
			public void run() {
				scrollToInitialPageDo(initialPage);
			}
		};
		scrollToInitialPageDo(initialPage);
	}

	/**
	 * Jumps with duration 0 and, while the flag is set, posts the runnable again after 50 ms. A
	 * layout change that moves the scroll position is therefore undone within 50 ms until the loop
	 * is stopped.
	 */
	private void scrollToInitialPageDo(int initialPage) {
		scrollToPage(initialPage, 0);
		if (shouldScrollToInitialPosition) {
			mHandler.postDelayed(scrollToInitialPositionRunnable, 50);
		}
	}

	/**
	 * Method called to notify this object that the user has performed an action that should stop the initial scrolling
	 * of the book (e.g. the use has sent a scrolling command).
	 */
	private void scrollToInitialPageStop() {
		// The only place the flag is cleared. It is called by setCurrentPosition and both
		// page-turn methods, so any user navigation ends the pinning.
		shouldScrollToInitialPosition = false;
		mHandler.removeCallbacks(scrollToInitialPositionRunnable);
	}

	/**
	 * Reads all the preferences and set them.
	 * 
	 * @param prefs
	 *            the current shared preferences.
	 */
	private void initializePreferences(SharedPreferences prefs) {

		// Copies every setting into its field, using the BookViewPreferencesConstants defaults for
		// missing keys.
		mDayFontColor = prefs.getString("day_theme_font_color", BookViewPreferencesConstants.defaultDayFontColor);
		mDayBackgroundColor = prefs.getString("day_theme_background_color", BookViewPreferencesConstants.defaultDayBackgroundColor);
		mDayLinkColor = prefs.getString("day_theme_link_color", BookViewPreferencesConstants.defaultDayLinkColor);
		mDayHighlightColor = prefs.getString("day_theme_highlight_color", BookViewPreferencesConstants.defaultDayHighlightColor);

		mNightFontColor = prefs.getString("night_theme_font_color", BookViewPreferencesConstants.defaultNightFontColor);
		mNightBackgroundColor = prefs.getString("night_theme_background_color", BookViewPreferencesConstants.defaultNightBackgroundColor);
		mNightLinkColor = prefs.getString("night_theme_link_color", BookViewPreferencesConstants.defaultNightLinkColor);
		mNightHighlightColor = prefs.getString("night_theme_highlight_color", BookViewPreferencesConstants.defaultNightHighlightColor);

		mUseNightTheme = prefs.getBoolean("use_night_theme", BookViewPreferencesConstants.defaultUseNightTheme);
		// Numeric settings are stored as strings and parsed here, so a stored value that is not an
		// integer makes Integer.valueOf throw NumberFormatException.
		mFontSize = Integer.valueOf(prefs.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
		mLineHeight = Integer.valueOf(prefs.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
		mFontFamily = prefs.getString("font_family", BookViewPreferencesConstants.defaultFontFamily);
		mVPadding = Integer.valueOf(prefs.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
		mHPadding = Integer.valueOf(prefs.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
		mFontWeight = prefs.getString("font_weight", BookViewPreferencesConstants.defaultFontWeight);
		mBrightnessControlLeftEdge = prefs.getBoolean("brightness_control_left_edge", BookViewPreferencesConstants.defaultBrightnessControlLeftEdge);
		mBrightnessControlRightEdge = prefs.getBoolean("brightness_control_right_edge", BookViewPreferencesConstants.defaultBrightnessControlRightEdge);
		mBrightnessControlTopEdge = prefs.getBoolean("brightness_control_top_edge", BookViewPreferencesConstants.defaultBrightnessControlTopEdge);
		mBrightnessControlBottomEdge = prefs.getBoolean("brightness_control_bottom_edge", BookViewPreferencesConstants.defaultBrightnessControlBottomEdge);
		mTapSplitVertical = prefs.getBoolean("tap_split_vertical", BookViewPreferencesConstants.defaultTapSplitVertical);
		mLeftTap = prefs.getString("left_tap", BookViewPreferencesConstants.defaultLeftTap);
		mRightTap = prefs.getString("right_tap", BookViewPreferencesConstants.defaultRightTap);
		mTopTap = prefs.getString("top_tap", BookViewPreferencesConstants.defaultTopTap);
		mBottomTap = prefs.getString("bottom_tap", BookViewPreferencesConstants.defaultBottomTap);
		mLeftFling = prefs.getString("left_fling", BookViewPreferencesConstants.defaultLeftFling);
		mRightFling = prefs.getString("right_fling", BookViewPreferencesConstants.defaultRightFling);
		mUpwardFling = prefs.getString("upward_fling", BookViewPreferencesConstants.defaultUpwardFling);
		mDownwardFling = prefs.getString("downward_fling", BookViewPreferencesConstants.defaultDownwardFling);
		mShowScrollBar = prefs.getBoolean("show_scroll_bar", BookViewPreferencesConstants.defaultShowScrollBar);
		mScrollDuration = Integer.valueOf(prefs.getString("scroll_duration", String.valueOf(BookViewPreferencesConstants.defaultScrollDuration)));
		mEnableVolumeKeysControl = prefs.getBoolean("enable_volume_key_control", BookViewPreferencesConstants.defaultEnableVolumeKeysControl);
		mOpenLinksOnTap = prefs.getBoolean("open_links_on_tap", BookViewPreferencesConstants.defaultOpenLinksOnTap);
		mTextAlign = prefs.getString("text_alignment", BookViewPreferencesConstants.defaultTextAlignment);
	}

	/**
	 * Switch reading screen to night theme and vice-versa.
	 * 
	 * A commit is done as a change is detected in a preference.
	 */
	public void switchDayNightTheme() {

		// The field is flipped before the write, so when the listener sees use_night_theme it
		// finds the same value and does not call updateColor a second time.
		mUseNightTheme = !mUseNightTheme;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("use_night_theme", mUseNightTheme);

		// commit writes synchronously; the listener registered in init then receives the
		// use_night_theme change.
		editor.commit();
		updateColor();
	}

	/**
	 * Set horizontal padding of the book page around the information displayed.
	 * 
	 * @param hpadding
	 */
	private void setHPadding(int hpadding) {
		mHPadding = hpadding;
	}

	/**
	 * Set vertical padding of the book page around information displayed.
	 * 
	 * @param vpadding
	 */
	private void setVPadding(int vpadding) {
		mVPadding = vpadding;
	}

	/**
	 * Set font size in pixel.
	 * 
	 * @param fontSize
	 *            Font size in pixel.
	 */
	private void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	/**
	 * Increase the font size by one.
	 */
	private void increaseFontSize() {
		// Raises the size by one only while it is below the largest number in R.array.fontsize;
		// entries that do not parse are skipped. The new size is only written to preferences, and
		// mFontSize changes through onSharedPreferenceChanged.
		int newValue;
		int currentFontSize = mFontSize;
		int maxValue = currentFontSize;

		// Look for the maximum value
		String[] fontSizes = mContext.getResources().getStringArray(R.array.fontsize);

		if (fontSizes != null) {
			for (String fontSize : fontSizes) {
				try {
					newValue = Integer.valueOf(fontSize);
					if (newValue > maxValue)
						maxValue = newValue;
				} catch (NumberFormatException e) {
				}
			}
		}

		// Steps by one even between array entries: with sizes 12, 14, 16 and 18 and a current 16,
		// the stored size becomes 17.
		if (currentFontSize < maxValue) {

			currentFontSize++;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("font_size", String.valueOf(currentFontSize));

			editor.commit();
		}

		// The reload is requested even when the size was already at its limit; the chapter must be
		// rebuilt because the font size is baked into the injected script.
		if (mChapterNavigator != null)
			mChapterNavigator.onReloadChapter();
	}

	/**
	 * Decrease the font size by one.
	 */
	private void decreaseFontSize() {
		// Mirror of increaseFontSize: it lowers the size by one while it is above the smallest
		// parsable entry of R.array.fontsize.
		int newValue;
		int currentFontSize = mFontSize;
		int minValue = currentFontSize;

		// Look for the minimum value
		String[] fontSizes = mContext.getResources().getStringArray(R.array.fontsize);
		if (fontSizes != null) {
			for (String fontSize : fontSizes) {
				try {
					newValue = Integer.valueOf(fontSize);
					if (newValue < minValue) {
						minValue = newValue;
					}
				} catch (NumberFormatException e) {
				}
			}
		}

		if (currentFontSize > minValue) {

			currentFontSize--;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("font_size", String.valueOf(currentFontSize));

			editor.commit();
		}

		if (mChapterNavigator != null)
			mChapterNavigator.onReloadChapter();
	}

	/**
	 * Add space between text line. 100 means no increase, while 200 means double.
	 * 
	 * @param lineHeight
	 *            Percentage of line size.
	 */
	private void setLineHeight(int lineHeight) {
		mLineHeight = lineHeight;
	}

	private void setFontWeight(String fontWeight) {
		mFontWeight = fontWeight;
	}

	/**
	 * Set the font family.
	 * 
	 * @param fontFamily
	 *            Name of the font family.
	 */
	private void setFontFamily(String fontFamily) {
		mFontFamily = fontFamily;
	}

	/**
	 * Set day font color as an hexadecimal value.
	 * 
	 * @param fontColor
	 *            Hexadecimal value of the font color.
	 */
	private void setDayFontColor(String fontColor) {
		// Each color setter restyles the open page at once through updateColor; the new value also
		// appears in the next chapter's onload script.
		mDayFontColor = fontColor;
		updateColor();
	}

	/**
	 * Set day background color as an hexadecimal value.
	 * 
	 * @param backgroundColor
	 *            Hexadecimal value of the background color.
	 */
	private void setDayBackgroundColor(String backgroundColor) {
		mDayBackgroundColor = backgroundColor;
		updateColor();
	}

	/**
	 * Set day link color as an hexadecimal value.
	 * 
	 * @param linkColor
	 *            Hexadecimal value of the link color.
	 */
	private void setDayLinkColor(String linkColor) {
		mDayLinkColor = linkColor;
		updateColor();
	}

	/**
	 * Set day highlight color as an hexadecimal value.
	 * 
	 * @param highlightColor
	 *            Hexadecimal valueof the highlight color.
	 */
	private void setDayHighlightColor(String highlightColor) {
		mDayHighlightColor = highlightColor;
		updateColor();
	}

	/**
	 * Set night font color as an hexadecimal value.
	 * 
	 * @param fontColor
	 *            Hexadecimal value of the font color.
	 */
	private void setNightFontColor(String fontColor) {
		mNightFontColor = fontColor;
		updateColor();
	}

	/**
	 * Set night background color as an hexadecimal value.
	 * 
	 * @param backgroundColor
	 *            Hexadecimal value of the background color.
	 */
	private void setNightBackgroundColor(String backgroundColor) {
		mNightBackgroundColor = backgroundColor;
		updateColor();
	}

	/**
	 * Set night link color as an hexadecimal value.
	 * 
	 * @param linkColor
	 *            Hexadecimal value of the link color.
	 */
	private void setNightLinkColor(String linkColor) {
		mNightLinkColor = linkColor;
		updateColor();
	}

	/**
	 * Set night highlight color as an hexadecimal value.
	 * 
	 * @param highlightColor
	 *            Hexadecimal valueof the highlight color.
	 */
	private void setNightHighlightColor(String highlightColor) {
		mNightHighlightColor = highlightColor;
		updateColor();
	}

	/**
	 * Set whether or not the night theme should be use for the colors, meaning use
	 * the night{Color}Color, otherwise use the day{Color}Color.
	 * 
	 * @param useNightTheme
	 *            boolean specifying the color set to use.
	 */
	private void setUseNightTheme(boolean useNightTheme) {
		// Switches every color at once, including the search highlight, by rerunning updateColor
		// with the other palette.
		mUseNightTheme = useNightTheme;
		updateColor();
	}

	/**
	 * Update and apply the color preferences.
	 */
	private void updateColor() {
		// Restyles the already loaded page through a javascript: URL without reloading it, so the
		// current pagination and scroll position stay.
		String fontColor = (!mUseNightTheme) ? mDayFontColor : mNightFontColor;
		String backgroundColor = (!mUseNightTheme) ? mDayBackgroundColor : mNightBackgroundColor;
		String linkColor = (!mUseNightTheme) ? mDayLinkColor : mNightLinkColor;
		String searchColor = (!mUseNightTheme) ? mDayHighlightColor : mNightHighlightColor;

		// The search color script returns early once it finds its rule, so it stays after the
		// color script inside the wrapper.
		loadUrl(new StringBuilder().append("javascript:(function() { ")
				.append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))
				.append(setSearchColorJavascriptStringBuilder(searchColor))
				.append("})()")
				.toString());
	}

	/**
	 * Set if the horizontal scroll bar should be shown or not.
	 * 
	 * @param showScrollBar
	 *            boolean indicating if the horiontal scroll bar should be shown.
	 */
	private void setShowScrollBar(boolean showScrollBar) {
		// The field and the view are changed together so the setting and the display match.
		mShowScrollBar = showScrollBar;
		setHorizontalScrollBarEnabled(showScrollBar);
	}

	/**
	 * Set if the links should be opened upon tapping on them, or upon releasing them.
	 * 
	 * @param openLinksOnTap
	 */
	private void setOpenLinksOnTap(boolean openLinksOnTap) {
		mOpenLinksOnTap = openLinksOnTap;
	}

	/**
	 * Set if volume keys are used to interact with the book.
	 * 
	 * @param enableVolumeKeysControl
	 */
	private void setEnableVolumeKeysControl(boolean enableVolumeKeysControl) {
		mEnableVolumeKeysControl = enableVolumeKeysControl;
	}

	/**
	 * Set if left edge is used for brightness control.
	 * 
	 * @param brightnessControlLeftEdge
	 */
	private void setBrightnessControlLeftEdge(boolean brightnessControlLeftEdge) {
		mBrightnessControlLeftEdge = brightnessControlLeftEdge;
	}

	/**
	 * Set if right edge is used for brightness control.
	 * 
	 * @param brightnessControlRightEdge
	 */
	private void setBrightnessControlRightEdge(boolean brightnessControlRightEdge) {
		mBrightnessControlRightEdge = brightnessControlRightEdge;
	}

	/**
	 * Set if top edge is used for brightness control.
	 * 
	 * @param brightnessControlTopEdge
	 */
	private void setBrightnessControlTopEdge(boolean brightnessControlTopEdge) {
		mBrightnessControlTopEdge = brightnessControlTopEdge;
	}

	/**
	 * Set if bottom edge is used for brightness control.
	 * 
	 * @param brightnessControlBottomEdge
	 */
	private void setBrightnessControlBottomEdge(boolean brightnessControlBottomEdge) {
		mBrightnessControlBottomEdge = brightnessControlBottomEdge;
	}

	private void setTapSplitVertical(boolean tapSplitVertical) {
		mTapSplitVertical = tapSplitVertical;
	}

	private void setLeftTap(String leftTap) {
		mLeftTap = leftTap;
	}

	private void setRightTap(String rightTap) {
		mRightTap = rightTap;
	}

	private void setTopTap(String topTap) {
		mTopTap = topTap;
	}

	private void setBottomTap(String bottomTap) {
		mBottomTap = bottomTap;
	}

	private void setLeftFling(String leftFling) {
		mLeftFling = leftFling;
	}

	private void setRightFling(String rightFling) {
		mRightFling = rightFling;
	}

	private void setUpwardFling(String upwardFling) {
		mUpwardFling = upwardFling;
	}

	private void setDownwardFling(String downwardFling) {
		mDownwardFling = downwardFling;
	}

	private void setScrollDuration(int scrollDuration) {
		mScrollDuration = scrollDuration;
	}

	private void setTextAlign(String textAlign) {
		mTextAlign = textAlign;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Each branch rereads its key and calls the setter only when the value differs from the
		// field. Colors, the theme and the scroll bar take effect on the open page; the other
		// settings only update fields used by later gestures or by the next injected script.
		if (key.equals("day_theme_font_color")) {
			String fontColor = prefs.getString("day_theme_font_color", BookViewPreferencesConstants.defaultDayFontColor);
			if (!fontColor.equals(mDayFontColor))
				setDayFontColor(fontColor);
		} else if (key.equals("day_theme_background_color")) {
			String backgroundColor = prefs.getString("day_theme_background_color", BookViewPreferencesConstants.defaultDayBackgroundColor);
			if (!backgroundColor.equals(mDayBackgroundColor))
				setDayBackgroundColor(backgroundColor);
		} else if (key.equals("day_theme_link_color")) {
			String linkColor = prefs.getString("day_theme_link_color", BookViewPreferencesConstants.defaultDayLinkColor);
			if (!linkColor.equals(mDayLinkColor))
				setDayLinkColor(linkColor);
		} else if (key.equals("day_theme_highlight_color")) {
			String highlightColor = prefs.getString("day_theme_highlight_color", BookViewPreferencesConstants.defaultDayHighlightColor);
			if (!highlightColor.equals(mDayHighlightColor))
				setDayHighlightColor(highlightColor);
		} else if (key.equals("night_theme_font_color")) {
			String fontColor = prefs.getString("night_theme_font_color", BookViewPreferencesConstants.defaultNightFontColor);
			if (!fontColor.equals(mNightFontColor))
				setNightFontColor(fontColor);
		} else if (key.equals("night_theme_background_color")) {
			String backgroundColor = prefs.getString("night_theme_background_color", BookViewPreferencesConstants.defaultNightBackgroundColor);
			if (!backgroundColor.equals(mNightBackgroundColor))
				setNightBackgroundColor(backgroundColor);
		} else if (key.equals("night_theme_link_color")) {
			String linkColor = prefs.getString("night_theme_link_color", BookViewPreferencesConstants.defaultNightLinkColor);
			if (!linkColor.equals(mNightLinkColor))
				setNightLinkColor(linkColor);
		} else if (key.equals("night_theme_highlight_color")) {
			String highlightColor = prefs.getString("night_theme_highlight_color", BookViewPreferencesConstants.defaultNightHighlightColor);
			if (!highlightColor.equals(mNightHighlightColor))
				setNightHighlightColor(highlightColor);
		} else if (key.equals("use_night_theme")) {
			boolean useNightTheme = prefs.getBoolean("use_night_theme", BookViewPreferencesConstants.defaultUseNightTheme);
			if (useNightTheme != mUseNightTheme)
				setUseNightTheme(useNightTheme);
		} else if (key.equals("font_size")) {
			// A font size change here does not reload the chapter; increaseFontSize and
			// decreaseFontSize ask the navigator for that themselves.
			int fontSize = Integer.valueOf(prefs.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
			if (fontSize != mFontSize)
				setFontSize(fontSize);
		} else if (key.equals("font_family")) {
			String fontFamily = prefs.getString("font_family", BookViewPreferencesConstants.defaultFontFamily);
			if (!fontFamily.equals(mFontFamily))
				setFontFamily(fontFamily);
		} else if (key.equals("line_height")) {
			int lineHeight = Integer.valueOf(prefs.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
			if (lineHeight != mLineHeight)
				setLineHeight(lineHeight);
		} else if (key.equals("vpadding_size")) {
			int vpadding = Integer.valueOf(prefs.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
			if (vpadding != mVPadding)
				setVPadding(vpadding);
		} else if (key.equals("hpadding_size")) {
			int hpadding = Integer.valueOf(prefs.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
			if (hpadding != mHPadding)
				setHPadding(hpadding);
		} else if (key.equals("font_weight")) {
			String fontWeight = prefs.getString("font_weight", BookViewPreferencesConstants.defaultFontWeight);
			if (!fontWeight.equals(mFontWeight))
				setFontWeight(fontWeight);
		} else if (key.equals("brightness_control_left_edge")) {
			boolean brightnessControlLeftEdge = prefs.getBoolean("brightness_control_left_edge", BookViewPreferencesConstants.defaultBrightnessControlLeftEdge);
			if (brightnessControlLeftEdge != mBrightnessControlLeftEdge)
				setBrightnessControlLeftEdge(brightnessControlLeftEdge);
		} else if (key.equals("brightness_control_right_edge")) {
			boolean brightnessControlRightEdge = prefs.getBoolean("brightness_control_right_edge", BookViewPreferencesConstants.defaultBrightnessControlRightEdge);
			if (brightnessControlRightEdge != mBrightnessControlRightEdge)
				setBrightnessControlRightEdge(brightnessControlRightEdge);
		} else if (key.equals("brightness_control_top_edge")) {
			boolean brightnessControlTopEdge = prefs.getBoolean("brightness_control_top_edge", BookViewPreferencesConstants.defaultBrightnessControlTopEdge);
			if (brightnessControlTopEdge != mBrightnessControlTopEdge)
				setBrightnessControlTopEdge(brightnessControlTopEdge);
		} else if (key.equals("brightness_control_bottom_edge")) {
			boolean brightnessControlBottomEdge = prefs.getBoolean("brightness_control_bottom_edge", BookViewPreferencesConstants.defaultBrightnessControlBottomEdge);
			if (brightnessControlBottomEdge != mBrightnessControlBottomEdge)
				setBrightnessControlBottomEdge(brightnessControlBottomEdge);
		} else if (key.equals("tap_split_vertical")) {
			boolean tapSplitVertical = prefs.getBoolean("tap_split_vertical", BookViewPreferencesConstants.defaultTapSplitVertical);
			if (tapSplitVertical != mTapSplitVertical)
				setTapSplitVertical(tapSplitVertical);
		} else if (key.equals("left_tap")) {
			String leftTap = prefs.getString("left_tap", BookViewPreferencesConstants.defaultLeftTap);
			if (!leftTap.equals(mLeftTap))
				setLeftTap(leftTap);
		} else if (key.equals("right_tap")) {
			String rightTap = prefs.getString("right_tap", BookViewPreferencesConstants.defaultRightTap);
			if (!rightTap.equals(mRightTap))
				setRightTap(rightTap);
		} else if (key.equals("top_tap")) {
			String topTap = prefs.getString("top_tap", BookViewPreferencesConstants.defaultTopTap);
			if (!topTap.equals(mTopTap))
				setTopTap(topTap);
		} else if (key.equals("bottom_tap")) {
			String bottomTap = prefs.getString("bottom_tap", BookViewPreferencesConstants.defaultBottomTap);
			if (!bottomTap.equals(mBottomTap))
				setBottomTap(bottomTap);
		} else if (key.equals("left_fling")) {
			String leftFling = prefs.getString("left_fling", BookViewPreferencesConstants.defaultLeftFling);
			if (!leftFling.equals(mLeftFling))
				setLeftFling(leftFling);
		} else if (key.equals("right_fling")) {
			String rightFling = prefs.getString("right_fling", BookViewPreferencesConstants.defaultRightFling);
			if (!rightFling.equals(mRightFling))
				setRightFling(rightFling);
		} else if (key.equals("upward_fling")) {
			String upwardFling = prefs.getString("upward_fling", BookViewPreferencesConstants.defaultUpwardFling);
			if (!upwardFling.equals(mUpwardFling))
				setUpwardFling(upwardFling);
		} else if (key.equals("downward_fling")) {
			String downwardFling = prefs.getString("downward_fling", BookViewPreferencesConstants.defaultDownwardFling);
			if (!downwardFling.equals(mDownwardFling))
				setDownwardFling(downwardFling);
		} else if (key.equals("show_scroll_bar")) {
			boolean showScrollBar = prefs.getBoolean("show_scroll_bar", BookViewPreferencesConstants.defaultShowScrollBar);
			if (showScrollBar != mShowScrollBar)
				setShowScrollBar(showScrollBar);
		} else if (key.equals("open_links_on_tap")) {
			boolean openLinksOnTap = prefs.getBoolean("open_links_on_tap", BookViewPreferencesConstants.defaultOpenLinksOnTap);
			if (openLinksOnTap != mOpenLinksOnTap)
				setOpenLinksOnTap(openLinksOnTap);
		} else if (key.equals("scroll_duration")) {
			int scrollDuration = Integer.valueOf(prefs.getString("scroll_duration", String.valueOf(BookViewPreferencesConstants.defaultScrollDuration)));
			if (scrollDuration != mScrollDuration)
				setScrollDuration(scrollDuration);
		} else if (key.equals("enable_volume_key_control")) {
			boolean enableVolumeKeysControl = prefs.getBoolean("enable_volume_key_control", BookViewPreferencesConstants.defaultEnableVolumeKeysControl);
			if (enableVolumeKeysControl != mEnableVolumeKeysControl)
				setEnableVolumeKeysControl(enableVolumeKeysControl);
		} else if (key.equals("text_alignment")) {
			String textAlign = prefs.getString("text_alignment", BookViewPreferencesConstants.defaultTextAlignment);
			// The new alignment is used only when the next chapter script is built.
			if (!textAlign.equals(mTextAlign)) {
				setTextAlign(textAlign);
			}		
		} else if (key.equals("display_brightness")) {
			// no-op
		} else if (key.equals("lock_display_orientation")) {
			// no-op
		} else if (key.equals("portrait_display_orientation")) {
			// no-op
		} else if (key.equals("enable_css")) {
			// no-op
		}
	}

	/**
	 * Get the current page.
	 * 
	 * @return Current page.
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * Get the total number of pages.
	 * 
	 * @return Total number of pages.
	 */
	public int getTotalPages() {
		return mTotalPages;
	}

	/**
	 * Get the current offset.
	 */
	public float getCurrentPosition() {
		// After loading this is page / total pages, for example 3 / 5 = 0.6. Before that it
		// returns the requested start offset, so a caller saving position during a load keeps the
		// old value.
		if(mLoadChapterCompleted) return (float)mCurrentPage / mTotalPages;
		return mStartScrollOffset;
	}

	private int getPageFromPosition(float position) {
		// Maps a fraction to a one-based page, rounding up and never below 1: with 5 pages, 0.6
		// gives 3, 0.61 gives 4 and 0 gives 1. It inverts getCurrentPosition for exact page
		// ratios.
		return Math.max(1,(int) Math.ceil(mTotalPages * position));
	}

	/**
	 * Set the current position to a specific offset.
	 */
	public void setCurrentPosition(float currentPosition, boolean showAnimations) {
		// Stops the initial-page pinning first; otherwise the repeating runnable would pull the
		// view back to the start page.
		scrollToInitialPageStop();
		if (showAnimations) 
			scrollToPage(getPageFromPosition(currentPosition), mScrollDuration);
		else
			scrollToPage(getPageFromPosition(currentPosition), 0);
	}

	/**
	 * Scroll to the next page of the chapter.
	 * If the current page is the last page, then scroll to the next chapter.
	 */
	private void scrollToNextPage() {

		// Stops the pinning so it cannot undo the user's page turn.
		scrollToInitialPageStop();

		int nextPage = mCurrentPage + 1;

		// Past the last page the navigator moves to the next chapter; mCurrentPage is left
		// unchanged, because the new chapter resets it through loadCompleted.
		if (nextPage > mTotalPages) {
			if (mChapterNavigator != null)
				mChapterNavigator.onNextChapter();
		} else
			scrollToPage(nextPage, mScrollDuration);
	}

	/**
	 * Scroll to the previous page of the chapter.
	 * If the current page is the first page, then scroll to the previous chapter.
	 */
	private void scrollToPreviousPage() {

		// Stops the pinning so it cannot undo the user's page turn.
		scrollToInitialPageStop();

		int previousPage = mCurrentPage - 1;

		// On page 1 the previous page would be 0, so the navigator is asked for the previous
		// chapter instead.
		if (previousPage <= 0) {
			if (mChapterNavigator != null)
				mChapterNavigator.onPreviousChapter();
		} else
			scrollToPage(previousPage, mScrollDuration);
	}

	/**
	 * Scroll to a page page number given as a parameter.
	 * 
	 * @param page
	 *            Page to scroll to.
	 * @param duration
	 *            Duration of the scrolling.
	 */
	private void scrollToPage(int page, int duration) {
		// Pages outside 0 to mTotalPages are ignored, so a scroll requested before pagination has
		// reported, while mTotalPages is still 0, does nothing unless the page is 0.
		if (page < 0 || page > mTotalPages)
			return;
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		int x = getScrollX();
		// Each page is one view width in device pixels, matching the script's CSS screen width
		// scaled by density. For page 3 of a 720-pixel view at scroll x 720, delta is 720.
		int delta = (page - 1) * getWidth() - x;

		// See mPageAdjustOffset: the accumulated rounding loss grows by one pixel every
		// mPageAdjustOffset pages.
		if (mPageAdjustOffset != 0)
			delta = delta - (page / mPageAdjustOffset);

		mScroller.startScroll(x, 0, delta, 0, duration);

		// The first frame is applied at once, so a zero-duration scroll lands immediately;
		// mCurrentPage is updated right after the scroll starts.
		computeScroll();
		mCurrentPage = page;
	}

	@Override
	public void computeScroll() {
		// Called while the view draws. While the Scroller is running it moves the content and
		// posts another invalidate, producing the next animation frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the chapter reports its page count, every touch is consumed so gestures cannot
		// scroll a page that has not been paginated yet.
		if (!mLoadChapterCompleted)
		{
			return true;
		}

		// The detector consumes flings, handled taps and scrolls; anything it leaves, such as the
		// down event and link taps, falls through to the WebView.
		if (mGestureDetector.onTouchEvent(event))
		{
			return true;
		}

		// Long press down event are not detected properly, this ensure a movement event doesn't cause scrolling
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets ACTION_DOWN reach the WebView, which needs it to recognize link
		// clicks.
		return false;
	}

	private boolean eventIsInFlingArea(MotionEvent event) {
		// Any point outside the enabled brightness strips counts as fling area.
		return !eventIsInBrightnessAdjustmentArea(event);
	}

	private boolean eventIsInBrightnessAdjustmentArea(MotionEvent event) {
		return eventIsInHorizontalBrightnessAdjustmentArea(event) || eventIsInVerticalBrightnessAdjustmentArea(event);
	}

	private boolean eventIsInHorizontalBrightnessAdjustmentArea(MotionEvent event) {
		// The top and bottom strips, each 50 pixels deep, used for horizontal brightness drags.
		return mBrightnessControlTopEdge && event.getY() < BRIGTHNESS_ADJUSTMENT_AREA_WIDTH
				|| mBrightnessControlBottomEdge && event.getY() > (getHeight() - BRIGTHNESS_ADJUSTMENT_AREA_WIDTH);
	}

	private boolean eventIsInVerticalBrightnessAdjustmentArea(MotionEvent event) {
		// The left and right strips, each 50 pixels wide, used for vertical brightness drags.
		return mBrightnessControlLeftEdge && event.getX() < BRIGTHNESS_ADJUSTMENT_AREA_WIDTH
				|| mBrightnessControlRightEdge && event.getX() > (getWidth() - BRIGTHNESS_ADJUSTMENT_AREA_WIDTH);
	}

	private boolean eventIsInTapArea(MotionEvent event) {
		// The whole view is a tap area; onSingleTapUp then splits it by halves.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// A fling counts if either its start or its end lies outside the brightness strips. The
		// larger velocity component decides the axis, and that component must exceed 200 pixels
		// per second in magnitude; negative x is leftward and negative y is upward.
		if (eventIsInFlingArea(e1) || eventIsInFlingArea(e2)) {
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// An action other than the next and previous page constants leaves the fling
				// unhandled, and the method returns false.
				if (velocityX < -VELOCITY_TRESHHOLD) {
					if (mLeftFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mLeftFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				} else if (velocityX > VELOCITY_TRESHHOLD) {
					if (mRightFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mRightFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				}
			} else {
				if (velocityY < -VELOCITY_TRESHHOLD) {
					if (mUpwardFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mUpwardFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				} else if (velocityY > VELOCITY_TRESHHOLD) {
					if (mDownwardFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mDownwardFling.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		// Opens a long-pressed image in an external viewer, or passes a long-pressed link to the
		// navigator.
		HitTestResult hitTestResult = getHitTestResult();

		if (hitTestResult != null) {
			int type = hitTestResult.getType();

			if (type == HitTestResult.IMAGE_TYPE) {
				String extra = hitTestResult.getExtra();
				if (extra != null) {
					// Asset images cannot be handed to another app directly, so the book cache
					// directory is emptied and the image is copied into it under its last path
					// segment first.
					if (URLUtil.isAssetUrl(extra)) {
						try {
							LibraryIOUtilities.emptyBookCacheDir(mContext);
							Uri uri = Uri.parse(extra);
							File dir = LibraryIOUtilities.getBookCacheDir(mContext);
							File imageFile = new File(dir, uri.getLastPathSegment());
							OutputStream output = null;
							AssetManager assetManager = mContext.getResources().getAssets();
							InputStream input = assetManager
									.open(extra.replace("file:///android_asset/", ""));
							try {
								output = new FileOutputStream(imageFile);
								IOUtilities.copy(input, output);
							} finally {
								IOUtilities.closeStream(output);
								IOUtilities.closeStream(input);
							}

							// The viewer gets a URI made of FileSystem.CONTENT_URI, a slash and
							// the cached file's path. If copying throws IOException, the trace is
							// printed and no viewer starts.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
									Uri.parse(FileSystem.CONTENT_URI.toString() + "/" + imageFile.toString()),
									"image/*"));

						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} else if (URLUtil.isContentUrl(extra)) {
						// Content URLs are already readable by other apps and are opened as they
						// are.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(extra),
								"image/*"));
					}
				}
			} else if ((type == HitTestResult.ANCHOR_TYPE) || (type == HitTestResult.SRC_ANCHOR_TYPE)
					|| (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
				String extra = hitTestResult.getExtra();
				if (extra != null) {
					// Only URLs that URLUtil accepts as valid are forwarded to the navigator.
					if (URLUtil.isValidUrl(extra)) {
						if (mChapterNavigator != null)
							mChapterNavigator.onOpenLink(extra);
					}
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// A mostly vertical drag that starts and stays in the left or right strip changes
		// brightness. GestureDetector gives distance as previous minus current position, so moving
		// the finger up makes distanceY positive and brightens.
		if ((mBrightnessControlLeftEdge || mBrightnessControlRightEdge)
				&& Math.abs(distanceY) > Math.abs(distanceX)
				&& eventIsInVerticalBrightnessAdjustmentArea(e1) 
				&& eventIsInVerticalBrightnessAdjustmentArea(e2)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			float newDisplayBrightness = prefs.getFloat("display_brightness", BookViewPreferencesConstants.defaultDisplayBrightness);

			// Every 300 pixels of drag covers the full 0 to 1 range: starting at 0.5, a 60-pixel
			// upward drag gives 0.7. The value is clamped and stored in display_brightness, which
			// this class's listener deliberately ignores.
			newDisplayBrightness = newDisplayBrightness + (distanceY / 300);

			if (newDisplayBrightness > 1f)
				newDisplayBrightness = 1f;

			if (newDisplayBrightness < 0f)
				newDisplayBrightness = 0f;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("display_brightness", newDisplayBrightness);

			editor.commit();

		} else if ((mBrightnessControlTopEdge || mBrightnessControlBottomEdge)
				&& Math.abs(distanceX) > Math.abs(distanceY)
				&& eventIsInHorizontalBrightnessAdjustmentArea(e1) 
				&& eventIsInHorizontalBrightnessAdjustmentArea(e2)) {

			// A mostly horizontal drag in the top or bottom strip. distanceX is subtracted, so
			// moving right brightens at the same 300-pixel rate.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			float newDisplayBrightness = prefs.getFloat("display_brightness", BookViewPreferencesConstants.defaultDisplayBrightness);

			// Clamped to 0 to 1 before being committed, just like the vertical case.
			newDisplayBrightness = newDisplayBrightness - (distanceX / 300);

			if (newDisplayBrightness > 1f)
				newDisplayBrightness = 1f;

			if (newDisplayBrightness < 0f)
				newDisplayBrightness = 0f;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("display_brightness", newDisplayBrightness);

			editor.commit();
		}

		// Every scroll is reported handled, so a drag never scrolls the WebView's content.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// With links opening on tap, a tap on any link type returns false so the WebView gets the
		// up event and follows the link through shouldOverrideUrlLoading.
		if (mOpenLinksOnTap) {
			HitTestResult hitTestResult = getHitTestResult();
			if (hitTestResult != null) {
				int type = hitTestResult.getType();
				if (type == HitTestResult.ANCHOR_TYPE)
					return false;
				if (type == HitTestResult.IMAGE_ANCHOR_TYPE)
					return false;
				if (type == HitTestResult.SRC_ANCHOR_TYPE)
					return false;
				if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
					return false;
			}
		}

		if (eventIsInTapArea(e)) {
			if (!mTapSplitVertical) {
				// Compares the raw screen x with half the view width to pick the right or left tap
				// action.
				if (e.getRawX() > getWidth() / 2) {
					if (mRightTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mRightTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				} else {
					if (mLeftTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mLeftTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				}
			} else {
				// In vertical split mode, the raw screen y below half the view height uses the top
				// action, otherwise the bottom one.
				if (e.getRawY() < getHeight() / 2) {
					if (mTopTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mTopTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				} else {
					if (mBottomTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_NEXT_PAGE)) {
						scrollToNextPage();
						return true;
					} else if (mBottomTap.equals(BookViewPreferencesConstants.NAVIGATION_CONTROLS_PREVIOUS_PAGE)) {
						scrollToPreviousPage();
						return true;
					}
				}
			}
		}

		// The tap is consumed even when its zone action is neither next nor previous, so the
		// WebView does not see it; with mOpenLinksOnTap false this also keeps taps from opening
		// links.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on key down so the system volume does not change; the page turn
		// happens in onKeyUp.
		if (mEnableVolumeKeysControl) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
		}

		// getMatch returns 0 when the key produces none of the letters a to z; any letter key is
		// consumed and forwarded to the navigator.
		char match = event.getMatch(ALPHABETICAL_CHARS);
		if (match != 0) {
			mChapterNavigator.onCharacterDown(match);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Volume up turns back and volume down turns forward, but only when volume key control is
		// enabled; Page Up and Page Down always turn pages.
		if (mEnableVolumeKeysControl) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				scrollToPreviousPage();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				scrollToNextPage();
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			scrollToPreviousPage();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
			scrollToNextPage();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_PICTSYMBOLS) {
			// The picture-symbols key enlarges the font; held with Alt, it shrinks it. Both paths
			// end with a chapter reload.
			if (!event.isAltPressed())
				increaseFontSize();
			else
				decreaseFontSize();

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Allows the Javascript embedded into the HTML chapters to call methods into this object.
	 */
	final class JavaScriptCallbackInterface {

		/**
		 * Called by Javascript within chapter html contents to signal pagination is completed.
		 * 
		 * @param res
		 *            The total number of pages.
		 * @param pos
		 *            The start position within the chapter.
		 */
		public void loadCompleted(int res, float pos) {
			// The page is set to 1 before scrolling to match the layout's starting point;
			// scrollToPage then sets it to the real start page.
			mTotalPages = res;
			mStartScrollOffset = pos;
			mCurrentPage = 1;
			
			// Turns the reported fraction into a one-based page and starts the repeating jump that
			// holds the view there until the user navigates.
			scrollToInitialPage(getPageFromPosition(mStartScrollOffset));
 
			// Set last, so touches and getCurrentPosition switch to page-based behavior only after
			// the page count and start page are in place.
			mLoadChapterCompleted = true;
		}
	}
}
