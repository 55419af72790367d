/*
 * Holds the string constants the app uses for analytics: page-view paths grouped by screen prefix,
 * event category and action names, an account id, and a build identifier. Every field is static
 * and read directly as Tracker.NAME. All fields except BUILDID are compile-time constants, so the
 * compiler copies their text into each caller, and callers must be recompiled after any edit here.
 * BUILDID is the only value computed at run time, once, when the class is first loaded.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import java.net.URLEncoder;

/**
 * UrlHandler passes CATEGORY_BROWSER and ACTION_BROWSER_LOAD from here to
 * GoogleAnalyticsTracker.trackEvent as its category and action.
 */
public final class Tracker {
	
    /*
     * Application Page Views
     */
    public static final String PAGE_HOME_TIPS = "/home/tips";
    /**
     * Home-screen paths all begin with "/home", so a report filtered on that prefix collects all
     * of them.
     */
    public static final String PAGE_HOME_IMPORT = "/home/import";
    public static final String PAGE_HOME_UPDATES = "/home/updates";
    public static final String PAGE_HOME_ABOUT = "/home/about";
    public static final String PAGE_HOME_FEEDBACK = "/home/feedback";
    public static final String PAGE_HOME_TERMS = "/home/terms";
    public static final String PAGE_HOME_SUPPORTUS = "/home/supportus";
    public static final String PAGE_HOME_SHARE = "/home/share";

    /**
     * Paths under "/bookcontext" name the actions on a single book; PAGE_BOOKCONTEXT below is the
     * bare parent path.
     */
    public static final String PAGE_BOOKCONTEXT_DELETE = "/bookcontext/delete";
    public static final String PAGE_BOOKCONTEXT_EDIT = "/bookcontext/edit";

    public static final String PAGE_BOOKCONTEXT = "/bookcontext";
    public static final String PAGE_BOOKCONTEXT_OPEN = "/bookcontext/open";
    public static final String PAGE_BOOKCONTEXT_REMOVECURRENT = "/bookcontext/removecurrent";
    
    public static final String PAGE_BOOKCONTEXT_CHANGETITLE = "/bookcontext/changetitle";
    public static final String PAGE_BOOKCONTEXT_CHANGETAG = "/bookcontext/changetag";
    public static final String PAGE_BOOKCONTEXT_CHANGECOLLECTION = "/bookcontext/changecollection";
    public static final String PAGE_BOOKCONTEXT_CHANGECOVER = "/bookcontext/changecover";
    /**
     * This path is separate from "/bookcontext/changecover", so the two are counted apart.
     */
    public static final String PAGE_BOOKCONTEXT_CHANGECOVER2 = "/bookcontext/changecover2";
    public static final String PAGE_BOOKCONTEXT_CHANGERATING = "/bookcontext/changerating";
    public static final String PAGE_BOOKCONTEXT_CHANGEAUTHOR = "/bookcontext/changeauthor";
    
    /**
     * Matching is on the exact text, so changing this string makes it a new path that does not
     * join the old one.
     */
    public static final String PAGE_ADD_SHORTCUT = "/addchortcut";    

    public static final String PAGE_BOOK_GETMORE = "/book/getmore";
    public static final String PAGE_BOOK_ABOUT = "/book/about";
    public static final String PAGE_BOOK_HELP = "/book/help";
    public static final String PAGE_BOOK_GOTO = "/book/goto";
    public static final String PAGE_BOOK_SEARCH = "/book/search";
    public static final String PAGE_BOOK_CLEARSEARCH = "/book/clearsearch";
    public static final String PAGE_BOOK_PROGRESS = "/book/progress";
    public static final String PAGE_BOOK_TOC = "/book/toc";
    /**
     * The bookmark paths nest two levels deep, as "/book/bookmark/..." under "/book".
     */
    public static final String PAGE_BOOK_BOOKMARK_LIST = "/book/bookmark/list";
    public static final String PAGE_BOOK_BOOKMARK = "/book/bookmark";
    public static final String PAGE_BOOK_BOOKMARK_DELETE = "/book/bookmark/delete";
    public static final String PAGE_BOOK_BOOKMARK_EDIT = "/book/bookmark/edit";
    public static final String PAGE_BOOK_BOOKMARK_ADD = "/book/bookmark/add";
    public static final String PAGE_BOOK_DICTIONARY = "/book/dictionary";
    public static final String PAGE_BOOK_SHARE = "/book/share";
    public static final String PAGE_BOOK_EXPORT = "/book/export";
    public static final String PAGE_BOOK_DAYNIGHT = "/book/daynight";
    public static final String PAGE_BOOK_BACK = "/book/back";
    public static final String PAGE_BOOK_FORWARD = "/book/forward";
    public static final String PAGE_BOOK_HOME = "/book/home";
    public static final String PAGE_BOOK_SETTINGS = "/book/settings";

    public static final String PAGE_TAGLIST = "/taglist";
    /**
     * This is the prefix of every PAGE_BOOK_ path above, so a prefix match on it also takes in
     * those.
     */
    public static final String PAGE_BOOK = "/book";
    public static final String PAGE_BOOKLIST = "/booklist";
    /**
     * This path nests under PAGE_BOOKLIST in the same way.
     */
    public static final String PAGE_BOOKLIST_SORT = "/booklist/sort";
    public static final String PAGE_COLLECTIONLIST = "/collectionlist";
    public static final String PAGE_DOWNLOADHOME = "/downloadhome";
    public static final String PAGE_AUTHORLIST = "/authorlist";
    
    public static final String PAGE_AUTHORCONTEXT_OPEN = "/authorcontext/open";
    public static final String PAGE_AUTHORCONTEXT_RENAME = "/authorcontext/rename";
    public static final String PAGE_AUTHORCONTEXT_DELETE = "/authorcontext/delete";
    
    public static final String PAGE_LABEL_CREATE = "/label/create";
    
    public static final String PAGE_LABELCONTEXT_OPEN = "/labelcontext/open";
    public static final String PAGE_LABELCONTEXT_RENAME = "/labelcontext/rename";
    public static final String PAGE_LABELCONTEXT_DELETE = "/labelcontext/delete";
    public static final String PAGE_LABELCONTEXT_REMOVEFROMBOOK = "/labelcontext/removefrombook";
    
    public static final String PAGE_SEARCH = "/search";

    /*
     * Catalog Search
     */
	public static final String CATEGORY_CATALOG_OPDS = "catalog_opds";
	/**
	 * An action name with no category of its own; it can be paired with either catalog category.
	 */
	public static final String ACTION_OTHER = "other";
	
	public static final String CATEGORY_CATALOG_GBS = "catalog_gbs";
    
    /*
     * UA
     */
    public static final String UA_ID = "UA-00000000-0";
    /**
     * URL-encoded once when the class is initialised, so it can go into a request string without
     * further escaping. The parts are separated by ';' and the empty field between the version and
     * PRODUCT is kept. With PRODUCT "sdk", BRAND "generic" and SDK "8" the raw text is
     * "Velsavo/1.2.10-standard;;sdk;generic;sdk-8". This uses the one-argument encode, which relies
     * on the platform default charset.
     */
    public static final String BUILDID = URLEncoder.encode(
	"Velsavo" +
	"/" + AppConfiguration.APP_VERSION + AppConfiguration.VERSION_SUFFIX +
	";" + ";" +
	android.os.Build.PRODUCT +
	";" + android.os.Build.BRAND +
	";" + "sdk-" + android.os.Build.VERSION.SDK);
    
    /*
     * Device Downloading
     */
	public static final String CATEGORY_DEVICE = "device";
	/**
	 * Category and action here form one pair, like the browser pair below.
	 */
	public static final String ACTION_DEVICE_LOAD = "device_load";
	
	/*
	 * Browser
	 */
	public static final String CATEGORY_BROWSER = "browser";
	/**
	 * openBrowserUrl sends this pair with the URL as the label and 0 as the value.
	 */
	public static final String ACTION_BROWSER_LOAD = "browser_load";

	/*
	 * General debugging events
	 */
	public static final String CATEGORY_DEBUG = "debug";

	/**
	 * Book downloads
	 */
	public static final String CATEGORY_DOWNLOAD = "download";
	
}
