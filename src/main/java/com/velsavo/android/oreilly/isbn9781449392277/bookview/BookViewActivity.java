/*
 * Displays one EPUB book in a custom web view and keeps the reading state in the library content
 * provider. A background parse task either unzips the book file into a cache directory, or in
 * stand-alone mode reads it straight from the app's assets. It then parses container.xml, the OPF
 * package and the NCX table of contents into parallel lists held by the activity. Every way of
 * moving through the book (TOC, bookmarks, go-to slider, links, search results, back and forward
 * history) ends in load or goToPosition, using a spine index and a fraction 0..1 within that
 * chapter. The inner manager classes share the activity's fields, so most of them need the parse
 * to have finished first.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.RegisterReceiver;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.BookViewPreferences;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.BookViewPreferencesConstants;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.opds.OpdsRootCatalogActivity;
import com.velsavo.android.oreilly.isbn9781449392277.download.DownloadBookActivity;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Ncx;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Opf;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.isbn9781449392277.epub.parser.EpubUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.provider.BookViewSearchSuggestionsProvider;
import com.velsavo.android.oreilly.isbn9781449392277.provider.FileSystem;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.UrlHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BookViewActivity extends Activity implements BookWebViewInterface,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final boolean LOCAL_LOGV = false;

    private static final String TAG = "BookViewActivity";

    /**
     * Chooses between two modes throughout the class: reading the book laid out in the app's own
     * assets, or unzipping a library book file into the cache directory and reading it from there.
     */
    private static final boolean IS_STAND_ALONE = AppConfiguration.IS_STAND_ALONE;

    /**
     * URI of the book's row in the library provider, taken from the launching intent's data; its
     * id is parsed out for every provider lookup about this book.
     */
    private Uri mBookUri;
    /**
     * URI of the bookmark row that holds the automatic reading position; onPause writes the
     * current spine index and position into it, and getLastPosition reads them back on the next
     * open.
     */
    private Uri mLastPositionUri;
    /**
     * Location of the EPUB itself, read from the book row's _data column; the parse task receives
     * it and reports book-not-found when it is null.
     */
    private Uri mDataUri;

    /**
     * Spine item hrefs relative to mOpfDir, in reading order; a spine index is a position in this
     * list and in mSpineSizeList alike.
     */
    private ArrayList<String> mSpineHrefList;
    /**
     * Every manifest href; only the stand-alone parse fills it, and only the export task reads it.
     */
    private ArrayList<String> mManifestHrefList;
    /**
     * Labels, targets (an href with an optional #fragment) and nesting depths of the NCX entries;
     * the three lists are parallel, so one index names one TOC entry in all of them.
     */
    private ArrayList<String> mTocLabelList;
    private ArrayList<String> mTocContentList;
    private ArrayList<Integer> mTocDepthList;
    /**
     * Size in bytes of each spine item, used to weight chapters when converting between a
     * whole-book fraction and a spine index plus in-chapter fraction.
     */
    private ArrayList<Integer> mSpineSizeList;
    /**
     * Lazily built cumulative fractions of mSpineSizeList, e.g. sizes 100, 300, 600 give 0.1, 0.4,
     * 1.0; reset drops it when another book is opened so it is rebuilt from the new sizes.
     */
    private ArrayList<Float> mSpinePositionList;

    /**
     * Fraction 0..1 inside the current chapter at which to open it; set from the last-position
     * bookmark, from saved state or by the history manager, and refreshed in onPause.
     */
    private float mSavedPosition = 0;
    private int mCurrentSpineIndex = 0;
    /**
     * Set only after a successful parse; it gates the options menu, position saving in onPause,
     * chapter re-layout on configuration change, and whether onSaveInstanceState stores the parsed
     * lists.
     */
    private boolean mParsingCompleted = false;
    /**
     * Set by the preference listener and consumed in onResume: a chapter reload re-renders the
     * current spine item, while a book reload parses the whole book again.
     */
    private boolean mShouldReloadChapter = false;
    private boolean mShouldReloadBook = false;

    /**
     * The OPF package file name.
     */
    private String mOpfFileName;

    /**
     * The directory containing the OPF file.
     */
    private String mOpfDir;

    /**
     * Screen density factor, passed on to the web view with a floor of 0.8 at each chapter load.
     */
    private float mScale;

    private BookWebView mWebView;
    /**
     * The single blocking progress dialog; it is shown and dismissed only through
     * onShowProgressDialog and onDismissProgressDialog.
     */
    private ProgressDialog pd;

    /**
     * Created anew by each acquireWakeLock call and released in onPause.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Helpers built in onCreate; as inner classes they read and write the activity's fields
     * directly, so their methods depend on the activity's current book state.
     */
    private ParseManager mParseManager;
    private DialogManager mDialogManager;
    private HistoryManager mHistoryManager;
    private FindManager mFindManager;
    private ExportManager mExportManager;

    /**
     * Manages the task that parses the book.
     */
    private class ParseManager {

        /**
         * The running or last started parse; starting a new one first cancels a running one, so a
         * superseded parse is asked to stop before the next one begins filling the shared lists.
         */
        private AsyncTask<?, ?, ?> mParseBookTask;
        private Context mContext;

        ParseManager(Context context) {
            mContext = context;
        }

        /**
         * Starts a parse of the given book location; a null URI still runs the task, which then
         * reports book-not-found.
         */
        void onStartParseBookTask(Uri bookUri) {
            if ((mParseBookTask != null) && (mParseBookTask.getStatus() == AsyncTask.Status.RUNNING)) {
                mParseBookTask.cancel(true);
            }
            mParseBookTask = new ParseBookTask().execute(bookUri);
        }

        /**
         * Cancels a running parse and forgets the task; called from onDestroy and from reset
         * before another book is opened.
         */
        void onCancelParseBookTask() {
            if ((mParseBookTask != null) && (mParseBookTask.getStatus() == AsyncTask.Status.RUNNING)) {
                mParseBookTask.cancel(true);
            }
            mParseBookTask = null;
        }

        /**
         * The book parse task implementation.
         */
        private class ParseBookTask extends AsyncTask<Uri, Void,
                                                      Integer> {

            /**
             * Outcome codes of doInBackground, mapped to dialogs in onPostExecute;
             * RESULT_CANCELLED has no case there, so it shows nothing.
             */
            private static final int RESULT_SUCCESS = 0;
            private static final int RESULT_FAILED = 1;
            private static final int RESULT_INVALID = 2;
            private static final int RESULT_BOOK_NOT_FOUND = 3;
            private static final int RESULT_CANCELLED = 4;

            /**
             * Cover placeholder shown while parsing and hidden again when the task finishes or is
             * cancelled.
             */
            private View coverView;

            /**
             * This is set from onCancelled and polled between steps of doInBackground, together
             * with isCancelled(), which holds as soon as cancel is called.
             */
            private boolean mIsCancelled = false;

            /**
             * Runs on the UI thread before parsing: clears the completed flag, inflates the cover
             * stub and shows the book's cover image. A ViewStub replaces itself once made visible,
             * so on later parses the stub lookup returns null and the cover view is found
             * directly. A cover that fails to load is silently left blank.
             */
            @Override
            public void onPreExecute() {
                mParsingCompleted = false;
                ViewStub stub = (ViewStub)findViewById(R.id.stub_book_view_cover);
                if (stub != null) {
                    stub.setVisibility(View.VISIBLE);
                }
                coverView = findViewById(R.id.book_view_cover);
                if (coverView != null) {
                    ImageView coverImageView = (ImageView)coverView.findViewById(R.id.book_view_cover_image);
                    if (coverImageView != null) {
                        Uri coverUri = LibraryContentProviderUtilities.getBookCoverUri(mContext.getContentResolver(),
                                        ContentUris.parseId(mBookUri));
                        if (coverUri != null) {
                            try {
                                coverImageView.setImageBitmap(IOUtilities
                                        .getBitmapFromLocalUri(mContext, coverUri.toString()));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Stand-alone mode shows only the cover, without the progress dialog.
                if (!IS_STAND_ALONE) {
                    onShowProgressDialog(getString(R.string.book_view_dialog_opening_book));
                }
            }

            /**
             * Runs off the UI thread and writes the activity's book fields directly. Exceptions
             * become result codes: FileNotFoundException gives RESULT_BOOK_NOT_FOUND, other I/O
             * and XML parser errors give RESULT_FAILED, and a missing OPF, NCX manifest item or
             * NCX gives RESULT_INVALID.
             */
            @Override
            public Integer doInBackground(Uri... params) {
                Opf opf;
                Ncx ncx;
                if (!IS_STAND_ALONE) {
                    try {
                        Context context = mContext;
                        // The cache holds one unzipped book at a time, so it is emptied before the
                        // new book is extracted into it.
                        LibraryIOUtilities.emptyBookCacheDir(context);
                        File parentDir = LibraryIOUtilities.getBookCacheDir(context);
                        if (params == null) {
                            return RESULT_FAILED;
                        }
                        Uri dataUri = params[0];
                        if (dataUri == null) {
                            return RESULT_BOOK_NOT_FOUND;
                        }
                        String path = dataUri.toString();
                        if (URLUtil.isAssetUrl(path)) {
                            IOUtilities.unzipAssetFile(parentDir,
                                    mContext.getAssets()
                                            .open(Uri.parse(path)
                                                    .getEncodedPath()
                                                    .replaceFirst("/android_asset/", "")));
                        } else {
                            File file = new File(URI.create(path));
                            // Whether CSS files are skipped is fixed at unzip time, which is why a
                            // change to the enable_css preference needs a full book reload rather
                            // than a chapter reload.
                            if (shouldSkipCssFiles()) {
                                IOUtilities.unzipFileSkipCss(parentDir, file);
                            } else {
                                IOUtilities.unzipFile(parentDir, file);
                            }
                        }
                        // Cancellation is polled after the slow unzip step and again once parsing
                        // is done.
                        if (mIsCancelled || isCancelled()) {
                            return RESULT_CANCELLED;
                        }
                        // container.xml names the OPF path relative to the unzip root; mOpfDir
                        // becomes the OPF file's parent directory, an absolute path inside the
                        // cache, and every spine, TOC and manifest href is resolved against it.
                        mOpfFileName = EpubUtilities.epubParseContainerXml(parentDir);
                        File opfFile = new File(parentDir, mOpfFileName);
                        mOpfDir = opfFile.getParentFile().getPath();
                        opf = EpubUtilities.epubParseOfp(opfFile);
                        if (opf == null) {
                            return RESULT_INVALID;
                        }
                        String ncxFileName = null;
                        List<OpfManifestItem> manifestList = opf.mManifest.mManifestItemList;
                        for (OpfManifestItem manifestItem : manifestList) {
                            // The NCX is the manifest item whose id equals the spine's toc
                            // attribute or is literally ncx; the first such item in manifest order
                            // wins.
                            if (manifestItem.id.equals(opf.mSpine.ncx) || manifestItem.id.equals("ncx")) {
                                // Found ncx, now parsing it
                                ncxFileName = manifestItem.href;
                                break;
                            }
                        }
                        if (ncxFileName == null) {
                            return RESULT_INVALID;
                        }
                        ncx = EpubUtilities.epubParseNcx(new File(mOpfDir, ncxFileName));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return RESULT_BOOK_NOT_FOUND;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    } catch (SAXException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    }
                } else {
                    // Stand-alone: the book is stored unzipped in the assets, so paths stay
                    // relative to the asset root and mOpfDir is null when the OPF sits at the
                    // root.
                    AssetManager am = mContext.getResources()
                                .getAssets();
                    try {
                        // Open and parse container.xml
                        mOpfFileName = EpubUtilities.epubParseContainerXml(am,
                                "META-INF/container.xml");
                        mOpfDir = new File(mOpfFileName).getParent();
                        // Open and parse .opf
                        opf = EpubUtilities.epubParseOfp(am, mOpfFileName);
                        if (opf == null) {
                            return RESULT_INVALID;
                        }
                        // Only this branch records the manifest hrefs, which the export task needs
                        // to list the files to zip.
                        mManifestHrefList = EpubUtilities.buildOpfManifestHrefList(opf);
                        String ncxFileName = null;
                        List<OpfManifestItem> manifestList = opf.mManifest.mManifestItemList;
                        for (OpfManifestItem manifestItem : manifestList) {
                            if (manifestItem.id.equals(opf.mSpine.ncx) || manifestItem.id.equals("ncx")) {
                                // Found ncx, now parsing it
                                ncxFileName = manifestItem.href;
                                break;
                            }
                        }
                        if (ncxFileName == null) {
                            return RESULT_INVALID;
                        }
                        ncx = EpubUtilities.epubParseNcx(am, new File(mOpfDir, ncxFileName)
                                .toString());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return RESULT_BOOK_NOT_FOUND;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    } catch (SAXException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        return RESULT_FAILED;
                    }
                }
                if (mIsCancelled || isCancelled()) {
                    return RESULT_CANCELLED;
                }
                if (ncx == null) {
                    return RESULT_INVALID;
                }
                // get values
                mTocLabelList = EpubUtilities.buildNcxTocLabelList(ncx);
                mTocContentList = EpubUtilities.buildNcxTocContentList(ncx);
                mTocDepthList = EpubUtilities.buildNcxTocDepthList(ncx);
                // The UI thread reads these lists only after onPostExecute sets mParsingCompleted,
                // or after they are restored from saved state.
                ArrayList<String> spineHrefList = EpubUtilities.buildOpfSpineHrefList(opf);
                mSpineHrefList = spineHrefList;
                // get spine sizes
                if (!IS_STAND_ALONE) {
                    // Chapter weights are the unzipped file lengths; a file that does not exist
                    // reports length 0.
                    mSpineSizeList = new ArrayList<Integer>();
                    for (String spineHref : spineHrefList) {
                        File file = new File(mOpfDir, spineHref);
                        mSpineSizeList.add((int)file.length());
                    }
                } else {
                    // Each spine asset is read to its end one byte at a time to count its size; an
                    // asset that cannot be opened counts as 0.
                    AssetManager am = getAssets();
                    mSpineSizeList = new ArrayList<Integer>();
                    for (String spineHref : spineHrefList) {
                        InputStream is;
                        try {
                            is = am.open(new File(mOpfDir, spineHref).toString());
                            int size = 0;
                            while (is.read() != -1) {
                                size++;
                            }
                            mSpineSizeList.add(size);
                        } catch (IOException e) {
                            mSpineSizeList.add(0);
                        }
                    }
                }
                // In stand-alone mode success is reported one second later, so the cover stays up
                // at least that much longer after parsing ends.
                if (IS_STAND_ALONE) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                return RESULT_SUCCESS;
            }

            /**
             * Called instead of onPostExecute after cancel; the flag also lets doInBackground
             * notice the cancel at its next check.
             */
            @Override
            protected void onCancelled() {
                super.onCancelled();
                mIsCancelled = true;
                onDismissProgressDialog();
                if (coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
            }

            /**
             * On success the saved chapter and position are opened and the help dialog appears
             * unless the user turned it off; failed or missing books show a dialog whose buttons
             * finish the activity.
             */
            @Override
            public void onPostExecute(Integer result) {
                onDismissProgressDialog();
                if (coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
                switch (result.intValue()) {
                    case RESULT_SUCCESS:
                        mParsingCompleted = true;
                        goToPosition(mCurrentSpineIndex, mSavedPosition);
                        if (PreferenceManager.getDefaultSharedPreferences(BookViewActivity.this)
                                .getBoolean("bookview_show_help_on_startup", true)) {
                            showDialog(R.id.generic_menu_item_help);
                        }
                        break;
                    case RESULT_FAILED:
                    case RESULT_INVALID:
                        showDialog(R.string.error_failed_open_book_message);
                        break;
                    case RESULT_BOOK_NOT_FOUND:
                        showDialog(R.string.error_book_not_found_message);
                        break;
                }
            }

        }
    }

    /**
     * Builds the activity's managed dialogs and keeps the selection state they share across
     * recreation. mDialogEditBookmarkId doubles as a mode switch for the add-bookmark dialog: -1
     * means add a new bookmark, any other value means rename that bookmark.
     */
    private class DialogManager {

        /**
         * Kept so onPrepareTocDialog can move the highlighted row of the TOC dialog that was
         * already built.
         */
        private TocListAdapter mDialogTocListAdapter;
        /**
         * Row ids and checked states of the delete dialog, by row index; null while no delete
         * dialog is pending.
         */
        private long[] mDialogDeleteBookmarkItemsIds = null;
        private boolean[] mDialogDeleteBookmarkItemsChecked = null;
        private long[] mDialogEditBookmarkItemsIds = null;
        private long mDialogEditBookmarkId = -1;
        /**
         * Text to prefill the next dictionary dialog with; it is consumed once when that dialog is
         * built.
         */
        private String mDictInput = null;

        DialogManager(Context context) {
        }

        /**
         * Writes the dialog selection state under fixed keys; initDialogDataFromSavedState reads
         * the same keys back after recreation.
         */
        void saveDialogDataState(Bundle outState) {
            outState.putBooleanArray("deleteBookmarkItemChecked", mDialogDeleteBookmarkItemsChecked);
            outState.putLongArray("deleteBookmarkItemIds", mDialogDeleteBookmarkItemsIds);
            outState.putLongArray("editBookmarkItemIds", mDialogEditBookmarkItemsIds);
            outState.putLong("editBookmarkId", mDialogEditBookmarkId);
            outState.putString("dictInput", mDictInput);
        }

        void initDialogDataFromSavedState(Bundle savedInstanceState) {
            mDialogDeleteBookmarkItemsChecked = savedInstanceState
                    .getBooleanArray("deleteBookmarkItemChecked");
            mDialogDeleteBookmarkItemsIds = savedInstanceState.getLongArray("deleteBookmarkItemIds");
            mDialogEditBookmarkItemsIds = savedInstanceState.getLongArray("editBookmarkItemIds");
            mDialogEditBookmarkId = savedInstanceState.getLong("editBookmarkId");
            mDictInput = savedInstanceState.getString("dictInput");
        }

        /**
         * Drops the cached managed dialogs listed here so that, when shown again, they are rebuilt
         * against the newly loaded book.
         */
        void removeDialogs() {
            removeDialog(R.id.bookview_menu_item_toc);
            removeDialog(R.id.bookview_menu_item_add_bookmark);
            removeDialog(R.id.bookview_menu_item_bookmark_list);
            removeDialog(R.id.bookview_menu_item_delete_bookmark);
            removeDialog(R.id.bookview_menu_item_edit_bookmark);
            removeDialog(R.string.alert_dialog_finish_book_dialog_title);
            removeDialog(R.id.generic_menu_item_help);
            removeDialog(R.string.error_book_not_found_message);
            removeDialog(R.string.error_failed_open_book_message);
            removeDialog(R.id.bookview_menu_item_export);
            removeDialog(R.string.error_failed_export_book_message);
            removeDialog(R.string.success_export_book_message);
            removeDialog(R.id.bookview_menu_item_dictionary);
        }

        /**
         * Lists the NCX labels via TocListAdapter, highlighting the entry for the current spine
         * item; picking one records history, then loads the target including its fragment.
         */
        Dialog onCreateTocDialog() {
            mDialogTocListAdapter = new TocListAdapter(BookViewActivity.this, mTocLabelList,
                    mTocDepthList, getTocIndex(mCurrentSpineIndex));
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.book_view_dialog_toc_title)
                    .setAdapter(mDialogTocListAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The spot being left is pushed before the jump so Back returns to it;
                            // any forward history is dropped.
                            mHistoryManager.pushCurrentPositionAndClearNext();
                            String content = mTocContentList.get(which);
                            load(mOpfDir, content);
                            // A TOC target such as "ch1.xhtml#s2" is reduced to "ch1.xhtml" to
                            // find its spine index. If it is not in the spine, the spine index is
                            // left unchanged.
                            String contentStripped = content.split("#")[0];
                            int spineIndex = mSpineHrefList.indexOf(contentStripped);
                            if (spineIndex != -1) {
                                mCurrentSpineIndex = spineIndex;
                            }
                        }
                    }).create();
        }

        /**
         * Serves both to add and, when mDialogEditBookmarkId is set, to rename a bookmark; in
         * rename mode the text field starts with the stored title and the title resource says
         * edit.
         */
        Dialog onCreateAddBookmarkDialog() {
            Dialog dialog = null;
            Uri bookUri = mBookUri;
            if (bookUri != null) {
                int titleResId = mDialogEditBookmarkId == -1 ? R.string.book_view_dialog_add_bookmark_dialog_title
                        : R.string.alert_dialog_edit_bookmark_dialog_title;
                final View textEntryView = LayoutInflater.from(BookViewActivity.this).inflate(
                        R.layout.book_view_dialog_add_bookmark, null);
                if (mDialogEditBookmarkId != -1) {
                    String currentTitle = LibraryContentProviderUtilities.getBookmarkTitle(getContentResolver(), mDialogEditBookmarkId);
                    ((EditText)textEntryView.findViewById(R.id.book_view_dialog_add_bookmark_title_edit)).setText(currentTitle);
                }
                dialog = new AlertDialog.Builder(BookViewActivity.this)
                        .setTitle(titleResId)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.generic_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        EditText titleEditText = (EditText)textEntryView
                                                .findViewById(R.id.book_view_dialog_add_bookmark_title_edit);
                                        String title = titleEditText.getText().toString();
                                        // An empty title becomes the whole-book percentage, e.g. a
                                        // global position of 0.425 gives the title 42.50%.
                                        if (title.length() == 0) {
                                            title = new StringBuilder(getGlobalPositionString())
                                                    .append("%").toString();
                                        }
                                        if (mDialogEditBookmarkId == -1) {
                                            // New bookmarks store the current spine index, the
                                            // in-chapter position and the chapter hierarchy name,
                                            // and pass true as the last argument, where the
                                            // automatic last-position row passes false.
                                            LibraryContentProviderUtilities
                                                    .addBookmark(getContentResolver(),
                                                            ContentUris.parseId(mBookUri),
                                                            mCurrentSpineIndex,
                                                            mWebView.getCurrentPosition(), title, null,
                                                            getChapterHierarchyName(mCurrentSpineIndex),
                                                            true);
                                        } else {
                                            LibraryContentProviderUtilities
                                                    .updateBookmark(getContentResolver(),
                                                            mDialogEditBookmarkId, title, null);
                                        }
                                        // The dialog is removed rather than dismissed, so its next
                                        // showing is rebuilt with the right title, text and mode.
                                        removeDialog(R.id.bookview_menu_item_add_bookmark);
                                        if (mDialogEditBookmarkId == -1) {
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.toast_bookmark_added,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.toast_bookmark_renamed,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        removeDialog(R.id.bookview_menu_item_add_bookmark);
                                        // Resetting to -1 returns the dialog to add mode for its
                                        // next use.
                                        mDialogEditBookmarkId = -1;
                                    }
                                })
                        .setNegativeButton(R.string.generic_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        removeDialog(R.id.bookview_menu_item_add_bookmark);
                                        mDialogEditBookmarkId = -1;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                removeDialog(R.id.bookview_menu_item_add_bookmark);
                                mDialogEditBookmarkId = -1;
                            }
                        }).create();
            }
            return dialog;
        }

        /**
         * Lists this book's rows with a nonzero ISBOOKMARK column in reading order, spine index
         * first and position second; tapping one records history and goes to it.
         */
        Dialog onCreateBookmarkListDialog() {
            Dialog dialog = null;
            Uri bookUri = mBookUri;
            if (bookUri != null) {
                long bookId = ContentUris.parseId(bookUri);
                String whereClause = new StringBuilder("book_id=").append(bookId)
                        .append(" AND ISBOOKMARK<>0")
                        .toString();
                // A managed cursor is left open here because the adapter and the click handler
                // read it for as long as the dialog exists.
                Cursor cursor = managedQuery(Library.Bookmarks.CONTENT_URI,
                        null,
                        whereClause,
                        null,
                        "spine_index ASC, position ASC");
                String[] from = new String[] {
                        "title", "chapter", "created_date"
                };
                int[] to = new int[] {
                        R.id.book_view_bookmark_list_row_title, R.id.book_view_bookmark_list_row_chapter,
                        R.id.book_view_bookmark_list_row_date
                };
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(BookViewActivity.this,
                        R.layout.book_view_bookmark_list_row, cursor, from, to);
                // Only created_date is bound by hand, as a short date and time from its
                // millisecond value; returning false lets the adapter bind the title and chapter
                // as plain text.
                adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        if (columnIndex == cursor.getColumnIndexOrThrow("created_date")) {
                            ((TextView)view).setText(
                                    DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT)
                                            .format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")))));
                            return true;
                        }
                        return false;
                    }
                });
                dialog = new AlertDialog.Builder(BookViewActivity.this)
                        .setTitle(R.string.alert_dialog_bookmark_list_title)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHistoryManager.pushCurrentPositionAndClearNext();
                                // The clicked row number equals the cursor position because the
                                // adapter shows the cursor rows in order.
                                cursor.moveToPosition(which);
                                int spineIndex = cursor.getInt(cursor
                                        .getColumnIndexOrThrow("spine_index"));
                                float position = cursor.getFloat(cursor
                                        .getColumnIndexOrThrow("position"));
                                // Scroll mode: a bookmark in the chapter already open is reached
                                // by moving within the page instead of reloading the chapter.
                                goToPosition(spineIndex, position, true);
                            }
                        }).create();
            }
            return dialog;
        }

        /**
         * Shows a multi-choice list of bookmark titles; ids and checked flags are kept in arrays
         * parallel to the rows so OK can delete each checked bookmark and report the count in a
         * toast.
         */
        Dialog onCreateDeleteBookmarkDialog() {
            Dialog dialog = null;
            Uri bookUri = mBookUri;
            if (bookUri != null) {
                long bookId = ContentUris.parseId(bookUri);
                String whereClause = new StringBuilder("book_id=").append(bookId)
                        .append(" AND ISBOOKMARK<>0")
                        .toString();
                Cursor cursor = managedQuery(Library.Bookmarks.CONTENT_URI,
                        null,
                        whereClause,
                        null,
                        "spine_index ASC, position ASC");
                int size = cursor.getCount();
                String[] items = new String[size];
                mDialogDeleteBookmarkItemsIds = new long[size];
                mDialogDeleteBookmarkItemsChecked = new boolean[size];
                int titleColumnIndex = cursor
                        .getColumnIndexOrThrow("title");
                int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                for (int i = 0; i < size; i++) {
                    if (cursor.moveToPosition(i)) {
                        items[i] = cursor.getString(titleColumnIndex);
                        mDialogDeleteBookmarkItemsIds[i] = cursor.getLong(idColumnIndex);
                        mDialogDeleteBookmarkItemsChecked[i] = false;
                    }
                }
                // The titles and ids are copied out, so the cursor is no longer needed after the
                // loop. The activity stops managing it first, so a restart does not requery it.
                stopManagingCursor(cursor);
                cursor.close();
                dialog = new AlertDialog.Builder(BookViewActivity.this)
                        .setTitle(R.string.alert_dialog_delete_bookmark_title)
                        .setMultiChoiceItems(items, mDialogDeleteBookmarkItemsChecked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                            boolean isChecked) {
                                        mDialogDeleteBookmarkItemsChecked[which] = isChecked;
                                    }
                                })
                        .setPositiveButton(R.string.generic_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(R.id.bookview_menu_item_delete_bookmark);
                                        // One provider delete per checked row; with nothing
                                        // checked the toast reports 0.
                                        int size = mDialogDeleteBookmarkItemsIds.length;
                                        int count = 0;
                                        for (int i = 0; i < size; i++) {
                                            if (mDialogDeleteBookmarkItemsChecked[i]) {
                                                LibraryContentProviderUtilities
                                                        .deleteBookmark(getContentResolver(),
                                                                mDialogDeleteBookmarkItemsIds[i]);
                                                count++;
                                            }
                                        }
                                        Toast.makeText(
                                                BookViewActivity.this,
                                                new StringBuilder()
                                                        .append(getText(R.string.toast_book_deleted_bookmark_prefix))
                                                        .append(count)
                                                        .append(getText(R.string.toast_book_deleted_bookmark_suffix))
                                                        .toString(),
                                                Toast.LENGTH_SHORT).show();
                                        // Clearing both arrays on every way out marks that no
                                        // delete dialog is pending any more.
                                        mDialogDeleteBookmarkItemsIds = null;
                                        mDialogDeleteBookmarkItemsChecked = null;
                                    }
                                })
                        .setNegativeButton(R.string.generic_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(R.id.bookview_menu_item_delete_bookmark);
                                        mDialogDeleteBookmarkItemsIds = null;
                                        mDialogDeleteBookmarkItemsChecked = null;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                removeDialog(R.id.bookview_menu_item_delete_bookmark);
                                mDialogDeleteBookmarkItemsIds = null;
                                mDialogDeleteBookmarkItemsChecked = null;
                            }
                        }).create();
            }
            return dialog;
        }

        /**
         * Picks a bookmark to rename: tapping a row stores its id and opens the add-bookmark
         * dialog, which sees the id and switches to rename mode.
         */
        Dialog onCreateEditBookmarkDialog() {
            Dialog dialog = null;
            Uri bookUri = mBookUri;
            if (bookUri != null) {
                long bookId = ContentUris.parseId(bookUri);
                String whereClause = new StringBuilder("book_id=").append(bookId)
                        .append(" AND ISBOOKMARK<>0")
                        .toString();
                Cursor cursor = managedQuery(Library.Bookmarks.CONTENT_URI,
                        null,
                        whereClause,
                        null,
                        "spine_index ASC, position ASC");
                int size = cursor.getCount();
                String[] items = new String[size];
                mDialogEditBookmarkItemsIds = new long[size];
                // Cleared first so a leftover id from an earlier dialog cannot put the add dialog
                // into rename mode.
                mDialogEditBookmarkId = -1;
                int titleColumnIndex = cursor
                        .getColumnIndexOrThrow("title");
                int idColumnIndex = cursor
                        .getColumnIndexOrThrow("_id");
                for (int i = 0; i < size; i++) {
                    if (cursor.moveToPosition(i)) {
                        items[i] = cursor.getString(titleColumnIndex);
                        mDialogEditBookmarkItemsIds[i] = cursor.getLong(idColumnIndex);
                    }
                }
                stopManagingCursor(cursor);
                cursor.close();
                dialog = new AlertDialog.Builder(BookViewActivity.this)
                        .setTitle(R.string.alert_dialog_edit_bookmark_dialog_title)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialogEditBookmarkId = mDialogEditBookmarkItemsIds[which];
                                // The id is copied out before the array is cleared, and the list
                                // dialog is removed before the rename dialog is shown.
                                removeDialog(R.id.bookview_menu_item_edit_bookmark);
                                showDialog(R.id.bookview_menu_item_add_bookmark);
                                mDialogEditBookmarkItemsIds = null;
                            }
                        })
                        .setNegativeButton(R.string.generic_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(R.id.bookview_menu_item_edit_bookmark);
                                        mDialogEditBookmarkItemsIds = null;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                removeDialog(R.id.bookview_menu_item_edit_bookmark);
                                mDialogEditBookmarkItemsIds = null;
                            }
                        }).create();
            }
            return dialog;
        }

        /**
         * Offered when paging past the last spine item; asks for a rating, starting from the
         * rating already stored for the book.
         */
        Dialog onCreateFinishBookDialog() {
            Dialog dialog = null;
            Uri bookUri = mBookUri;
            if (bookUri != null) {
                final View textEntryView = LayoutInflater.from(BookViewActivity.this)
                        .inflate(R.layout.book_dialog_rate_book, null);
                final float currentRating = LibraryContentProviderUtilities
                        .getBookRating(getContentResolver(), ContentUris.parseId(bookUri));
                ((RatingBar)textEntryView.findViewById(R.id.book_dialog_rate_book_ratingbar))
                        .setRating(currentRating);
                dialog = new AlertDialog.Builder(BookViewActivity.this)
                        .setTitle(R.string.alert_dialog_finish_book_dialog_title)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.generic_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        RatingBar ratingBar = (RatingBar)(textEntryView
                                                .findViewById(R.id.book_dialog_rate_book_ratingbar));
                                        float rating = ratingBar.getRating();
                                        // OK stores the rating, marks the book finished and no
                                        // longer current, stamps the finish time and closes the
                                        // reader.
                                        ContentValues values = new ContentValues();
                                        values.put("rating", rating);
                                        values.put("iscurrent", 0);
                                        values.put("isfinished", 1);
                                        values.put("finished_date",
                                                System.currentTimeMillis());
                                        getContentResolver().update(mBookUri, values, null, null);
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.generic_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel puts the bar back to the stored rating, since
                                        // this dialog is kept and reused rather than rebuilt.
                                        RatingBar ratingBar = (RatingBar)(textEntryView
                                                .findViewById(R.id.book_dialog_rate_book_ratingbar));
                                        if (ratingBar != null) {
                                            ratingBar.setRating(currentRating);
                                        }
                                    }
                                }).create();
            }
            return dialog;
        }

        /**
         * The checkbox writes the show-on-startup preference as soon as it is toggled;
         * onPostExecute reads that preference after each successful parse.
         */
        Dialog onCreateHelpDialog() {
            View view = View.inflate(BookViewActivity.this, R.layout.book_view_help, null);
            final CheckBox checkBox =
                    (CheckBox)view.findViewById(R.id.book_view_help_checkbox);
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(BookViewActivity.this);
            checkBox.setChecked(
                    preferences.getBoolean("bookview_show_help_on_startup",
                            true));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("bookview_show_help_on_startup",
                            checked);
                    editor.commit();
                }
            });
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.bookview_dialog_help_title).setView(view)
                    .setNeutralButton(R.string.generic_dialog_dismiss,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
        }

        /**
         * Both error dialogs end the activity whether the user presses OK or backs out, as there
         * is no book to show.
         */
        Dialog onCreateBookNotFoundDialog() {
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.error_book_not_found_title)
                    .setMessage(R.string.error_book_not_found_message)
                    .setNeutralButton(R.string.generic_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
        }

        Dialog onCreateFailedOpenBookDialog() {
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.error_failed_open_book_title)
                    .setMessage(R.string.error_failed_open_book_message)
                    .setNeutralButton(R.string.generic_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
        }

        /**
         * The positive button starts the export task; cancel does nothing beyond closing.
         */
        Dialog onCreateExportDialog() {
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.alert_dialog_export_title)
                    .setView(View.inflate(BookViewActivity.this, R.layout.book_view_export, null))
                    .setPositiveButton(R.string.book_view_dialog_import_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mExportManager.onStartExportBookTask();
                                }
                            })
                    .setNegativeButton(R.string.generic_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
        }

        Dialog onCreateFailedExportBookDialog() {
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.error_failed_export_book_title)
                    .setMessage(R.string.error_failed_export_book_message).setNeutralButton(
                            R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
        }

        Dialog onCreateSuccessExportBookDialog() {
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.success_export_book_title)
                    .setMessage(R.string.success_export_book_message).setNeutralButton(
                            R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
        }

        /**
         * Offers four fixed actions for the typed or prefilled word: three open a web lookup in
         * the browser and the fourth searches inside the book. Nothing happens while the text
         * field is empty.
         */
        Dialog onCreateDictionaryDialog() {
            View view = View.inflate(BookViewActivity.this, R.layout.book_view_dictionary,
                    null);
            final EditText editView = (EditText)view
                    .findViewById(R.id.book_view_dictionary_edit);
            ListView listView = (ListView)view.findViewById(R.id.book_view_dictionary_list_view);
            // The prefill is used once and cleared, so a later dictionary open starts blank unless
            // a typed character seeds it again.
            if (mDictInput != null) {
                editView.setText(mDictInput);
                mDictInput = null;
            }
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // The count matches the four cases in getView and in the click handler; the
                    // row order in those two places must stay the same.
                    return 4;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                // Each row is inflated fresh on every call; convertView is not reused.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    switch (position) {
                        case 0:
                            v = View.inflate(BookViewActivity.this,
                                    R.layout.book_view_dictionary_list_row, null);
                            ((TextView)v).setText(R.string.book_view_dictionary_lookup);
                            break;
                        case 1:
                            v = View.inflate(BookViewActivity.this,
                                    R.layout.book_view_dictionary_list_row, null);
                            ((TextView)v).setText(R.string.book_view_dictionary_google);
                            break;
                        case 2:
                            v = View.inflate(BookViewActivity.this,
                                    R.layout.book_view_dictionary_list_row, null);
                            ((TextView)v).setText(R.string.book_view_dictionary_wikipedia);
                            break;
                        case 3:
                            v = View.inflate(BookViewActivity.this,
                                    R.layout.book_view_dictionary_list_row, null);
                            ((TextView)v).setText(R.string.book_view_dictionary_book);
                            break;
                    }
                    return v;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String text = editView.getText().toString();
                    if (text.length() > 0) {
                        switch (position) {
                            case 0:
                                // Each action removes the dialog first, so the next open is
                                // rebuilt with an empty or newly seeded field.
                                removeDialog(R.id.bookview_menu_item_dictionary);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://www.google.com/dictionary?langpair=en|en&q="
                                                + URLEncoder.encode(text))));
                                break;
                            case 1:
                                removeDialog(R.id.bookview_menu_item_dictionary);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://www.google.com/m?q=" + URLEncoder.encode(text))));
                                break;
                            case 2:
                                removeDialog(R.id.bookview_menu_item_dictionary);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://mobile.wikipedia.org/transcode.php?go="
                                                + URLEncoder.encode(text))));
                                break;
                            case 3:
                                removeDialog(R.id.bookview_menu_item_dictionary);
                                // The in-book search goes through the same path as a system
                                // search, opening the search screen with this word.
                                mFindManager.doSearchQuery(text);
                                break;
                        }
                    }
                }
            });
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setView(view)
                    .setInverseBackgroundForced(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(R.id.bookview_menu_item_dictionary);
                        }
                    }).create();
        }

        /**
         * Shows a slider over the whole book with the chapter name and percentage for the thumb's
         * spot; OK records history and jumps to that whole-book fraction.
         */
        Dialog onCreateGoToDialog() {
            View view = View.inflate(BookViewActivity.this, R.layout.book_view_goto, null);
            final TextView text1 = (TextView)view
                    .findViewById(R.id.book_view_goto_text1);
            final TextView text2 = (TextView)view
                    .findViewById(R.id.book_view_goto_text2);
            final SeekBar seekBar = (SeekBar)view
                    .findViewById(R.id.book_view_goto_seekbar);
            // The slider's maximum sets the resolution, e.g. max 1000 and global position 0.253
            // give progress 253.
            final int scale = seekBar.getMax();
            seekBar.setProgress((int)(onGetGlobalPosition() * scale));
            final DecimalFormat decimalFormat = new DecimalFormat("0.00");
            final String bookTitle = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), ContentUris.parseId(mBookUri));
            String title = getChapterHierarchyName(mCurrentSpineIndex);
            text1.setText(title != null ? title : bookTitle);
            text2.setText(new StringBuilder(decimalFormat.format(onGetGlobalPosition() * 100))
                    .append("%").toString());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress back to a fraction, e.g. 250 of 1000 is 0.25, shown as 25.00%; the
                    // label names the spine item covering that fraction, or the book title when no
                    // TOC entry reaches it.
                    float position = progress / (float)scale;
                    String title = getChapterHierarchyName(getGlobalPositionSpineIndex(position));
                    text1.setText(title != null ? title : bookTitle);
                    text2.setText(new StringBuilder(decimalFormat.format(position * 100))
                            .append("%").toString());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.book_view_dialog_goto_title).setView(view)
                    .setPositiveButton(
                            R.string.generic_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mHistoryManager.pushCurrentPositionAndClearNext();
                                    int progress = seekBar.getProgress();
                                    float position = progress / (float)scale;
                                    removeDialog(R.id.bookview_menu_item_goto);
                                    goToGlobalPosition(position);
                                }
                            })
                    .setNegativeButton(R.string.generic_dialog_dismiss,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeDialog(R.id.bookview_menu_item_goto);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            removeDialog(R.id.bookview_menu_item_goto);
                        }
                    }).create();
        }

        /**
         * Loads the about page named by a string resource; any link followed inside it opens in an
         * external viewer instead, and the spinner hides when the page finishes.
         */
        Dialog onCreateAboutDialog() {
            final FrameLayout view = (FrameLayout)View.inflate(BookViewActivity.this, R.layout.book_view_dialog_about, null);
            final ProgressBar progress = (ProgressBar)view.findViewById(R.id.about_progress);
            WebView webView = (WebView)view.findViewById(R.id.about_webview);
            webView.loadUrl(getString(R.string.about_uri));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress.setVisibility(View.GONE);
                }
            });
            return new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.book_view_dialog_about_title)
                    .setView(view)
                    .setNeutralButton(
                            R.string.generic_dialog_dismiss,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
        }

        /**
         * Built and shown directly each time instead of through showDialog, so it is not restored
         * after the activity is recreated.
         */
        void onShowBookProgressDialog() {
            final String globalPosition = getGlobalPositionString();
            final int currentPage = mWebView.getCurrentPage();
            final int totalPages = mWebView.getTotalPages();
            // Chapter percentage from pages, e.g. page 3 of 12 gives 25.00.
            final String chapterPosition = new DecimalFormat("0.00").format(currentPage * 100 / (double)totalPages);
            View view = LayoutInflater.from(BookViewActivity.this).inflate(R.layout.book_view_dialog_progress, null);
            ProgressBar chapterProgressBar = (ProgressBar)view
                    .findViewById(R.id.book_view_dialog_progress_chapter_progressbar);
            chapterProgressBar.setSecondaryProgress((int)((currentPage / (float)totalPages) * chapterProgressBar.getMax()));
            ProgressBar overallProgressBar = (ProgressBar)view
                    .findViewById(R.id.book_view_dialog_progress_overall_progressbar);
            // The overall bar shows the start of the current chapter as primary progress and the
            // exact reading spot as secondary, e.g. 0.10 and 0.25 halfway through a 300-byte
            // chapter after a 100-byte one in a 1000-byte book.
            overallProgressBar.setSecondaryProgress((int)(onGetGlobalPosition() * overallProgressBar.getMax()));
            overallProgressBar.setProgress((int)(onGetChapterGlobalPosition() * overallProgressBar.getMax()));
            ImageView coverView = (ImageView)view.findViewById(R.id.book_view_dialog_progress_cover);
            if (coverView != null) {
                Uri coverUri = LibraryContentProviderUtilities.getBookThumbnailCoverUri(getContentResolver(), ContentUris.parseId(mBookUri));
                if (coverUri != null) {
                    try {
                        coverView.setImageBitmap(IOUtilities
                                .getBitmapFromLocalUri(BookViewActivity.this, coverUri.toString()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Falls back to the book title when no TOC entry maps to this spine item or any before
            // it.
            int tocIndex = getTocIndex(mCurrentSpineIndex);
            if (tocIndex != -1) {
                ((TextView)view.findViewById(R.id.book_view_dialog_progress_chapter))
                        .setText(mTocLabelList.get(tocIndex));
            } else {
                String title = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), ContentUris.parseId(mBookUri));
                ((TextView)view.findViewById(R.id.book_view_dialog_progress_chapter))
                        .setText(title);
            }
            ((TextView)view.findViewById(R.id.book_view_dialog_progress_chapter_progress))
                    .setText(new StringBuilder(getString(R.string.book_view_dialog_chapter_progress))
                            .append("")
                            .append(chapterPosition)
                            .append("% (").append(currentPage)
                            .append(" / ").append(totalPages)
                            .append(")")
                            .toString());
            ((TextView)view.findViewById(R.id.book_view_dialog_progress_overall_progress))
                    .setText(new StringBuilder(getString(R.string.book_view_dialog_overall_progress))
                            .append("")
                            .append(globalPosition)
                            .append("%")
                            .toString());
            new AlertDialog.Builder(BookViewActivity.this)
                    .setTitle(R.string.book_view_dialog_show_progress_title)
                    .setView(view)
                    .setNeutralButton(R.string.generic_dialog_dismiss,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
        }

        /**
         * The TOC dialog is built once and reused, so only its highlighted row is refreshed before
         * each showing.
         */
        void onPrepareTocDialog(Dialog dialog) {
            mDialogTocListAdapter.setCurrentPosition(getTocIndex(mCurrentSpineIndex));
            mDialogTocListAdapter.notifyDataSetChanged();
        }

        void setDictInput(String input) {
            mDictInput = input;
        }
    }

    /**
     * Browser-style back and forward over reading spots: each stack is a pair of parallel lists,
     * spine index and chapter fraction, with the newest spot at the front of both.
     */
    private class HistoryManager {

        private LinkedList<Integer> mPrevSpineIndexList = new LinkedList<Integer>();
        private LinkedList<Float> mPrevPositionList = new LinkedList<Float>();
        private LinkedList<Integer> mNextSpineIndexList = new LinkedList<Integer>();
        private LinkedList<Float> mNextPositionList = new LinkedList<Float>();

        HistoryManager(Context context) {
        }

        /**
         * Rebuilds the four lists from the arrays saveHistoryState wrote, keeping the newest spot
         * first.
         */
        void initHistoryFromSavedState(Bundle savedInstanceState) {
            int[] prevSpineIndexArray = savedInstanceState.getIntArray("prevSpineIndex");
            int prevSpineIndexSize = prevSpineIndexArray.length;
            mPrevSpineIndexList = new LinkedList<Integer>();
            for (int i = 0; i < prevSpineIndexSize; i++) {
                mPrevSpineIndexList.add(prevSpineIndexArray[i]);
            }
            float[] prevPositionArray = savedInstanceState.getFloatArray("prevPosition");
            int prevPositionSize = prevPositionArray.length;
            mPrevPositionList = new LinkedList<Float>();
            for (int i = 0; i < prevPositionSize; i++) {
                mPrevPositionList.add(prevPositionArray[i]);
            }

            int[] nextSpineIndexArray = savedInstanceState.getIntArray("nextSpineIndex");
            int nextSpineIndexSize = nextSpineIndexArray.length;
            mNextSpineIndexList = new LinkedList<Integer>();
            for (int i = 0; i < nextSpineIndexSize; i++) {
                mNextSpineIndexList.add(nextSpineIndexArray[i]);
            }
            float[] nextPositionArray = savedInstanceState.getFloatArray("nextPosition");
            int nextPositionSize = nextPositionArray.length;
            mNextPositionList = new LinkedList<Float>();
            for (int i = 0; i < nextPositionSize; i++) {
                mNextPositionList.add(nextPositionArray[i]);
            }
        }

        /**
         * The lists become primitive arrays because the bundle stores int and float arrays; index
         * 0 stays the newest spot.
         */
        void saveHistoryState(Bundle outState) {
            int prevSpineIndexSize = mPrevSpineIndexList.size();
            int[] prevSpineIndexArray = new int[prevSpineIndexSize];
            for (int i = 0; i < prevSpineIndexSize; i++) {
                prevSpineIndexArray[i] = mPrevSpineIndexList.get(i).intValue();
            }
            int prevPositionSize = mPrevPositionList.size();
            float[] prevPositionArray = new float[prevPositionSize];
            for (int i = 0; i < prevPositionSize; i++) {
                prevPositionArray[i] = mPrevPositionList.get(i).floatValue();
            }

            int nextSpineIndexSize = mNextSpineIndexList.size();
            int[] nextSpineIndexArray = new int[nextSpineIndexSize];
            for (int i = 0; i < nextSpineIndexSize; i++) {
                nextSpineIndexArray[i] = mNextSpineIndexList.get(i).intValue();
            }
            int nextPositionSize = mNextPositionList.size();
            float[] nextPositionArray = new float[nextPositionSize];
            for (int i = 0; i < nextPositionSize; i++) {
                nextPositionArray[i] = mNextPositionList.get(i).floatValue();
            }

            outState.putIntArray("prevSpineIndex", prevSpineIndexArray);
            outState.putFloatArray("prevPosition", prevPositionArray);
            outState.putIntArray("nextSpineIndex", nextSpineIndexArray);
            outState.putFloatArray("nextPosition", nextPositionArray);
        }

        /**
         * Called before any jump the user makes: the spot being left becomes the newest back entry
         * and the forward stack is cleared, as in a browser.
         */
        void pushCurrentPositionAndClearNext() {
            pushPrevItem(mCurrentSpineIndex, mWebView.getCurrentPosition());
            clearNextItems();
        }

        boolean hasPrevItem() {
            return ((mPrevSpineIndexList.size() > 0) && (mPrevPositionList.size() > 0));
        }

        void clearPrevItems() {
            mPrevSpineIndexList.clear();
            mPrevPositionList.clear();
        }

        void pushPrevItem(int spineIndex, float position) {
            mPrevSpineIndexList.addFirst(spineIndex);
            mPrevPositionList.addFirst(position);
        }

        /**
         * Moves to the newest back entry, sets it as the current spine index and saved position,
         * and loads it; on an empty stack NoSuchElementException is caught and nothing is loaded.
         */
        void popPrevItem() {
            try {
                int spineIndex = mPrevSpineIndexList.removeFirst().intValue();
                float position = mPrevPositionList.removeFirst().floatValue();
                mCurrentSpineIndex = spineIndex;
                mSavedPosition = position;
                goToPosition(spineIndex, position);
            } catch (NoSuchElementException e) {
            }
        }

        boolean hasNextItem() {
            return ((mNextSpineIndexList.size() > 0) && (mNextPositionList.size() > 0));
        }

        void clearNextItems() {
            mNextSpineIndexList.clear();
            mNextPositionList.clear();
        }

        void pushNextItem(int spineIndex, float position) {
            mNextSpineIndexList.addFirst(spineIndex);
            mNextPositionList.addFirst(position);
        }

        /**
         * Mirror of popPrevItem for the forward stack.
         */
        void popNextItem() {
            try {
                int spineIndex = mNextSpineIndexList.removeFirst().intValue();
                float position = mNextPositionList.removeFirst().floatValue();
                mCurrentSpineIndex = spineIndex;
                mSavedPosition = position;
                goToPosition(mCurrentSpineIndex, mSavedPosition);
            } catch (NoSuchElementException e) {
            }
        }

    }

    /**
     * Holds the active search term; while it is set, every chapter load highlights it and the
     * close button that clears it is shown.
     */
    private class FindManager {

        private Context mContext;
        private String mSearchString = null;

        FindManager(Context context) {
            mContext = context;
        }

        void initFindCloseButton() {
            ImageButton closeSearchButton = (ImageButton)findViewById(R.id.book_view_close_search_btn);
            if (closeSearchButton != null) {
                closeSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_CLEARSEARCH);
                        clearSearch();
                    }
                });
            }
        }

        private void setFindCloseButtonVisible(boolean visible) {
            ImageButton closeSearchButton = (ImageButton)findViewById(R.id.book_view_close_search_btn);
            if (closeSearchButton != null) {
                closeSearchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        void initSearchFromSavedState(Bundle savedInstanceState) {
            mSearchString = savedInstanceState.getString("searchString");
        }

        void saveSearchState(Bundle outState) {
            outState.putString("searchString", mSearchString);
        }

        /**
         * Handles an ACTION_SEARCH intent whose query extra holds the term; an intent without that
         * extra is ignored.
         */
        void doSearchQuery(Intent intent) {
            final String searchString = intent.getStringExtra("query");
            if (searchString != null) {
                doSearchQuery(searchString);
            }
        }

        /**
         * Records the term in recent search suggestions and opens FindActivity with the spine and
         * TOC lists; its answer returns through onActivityResult under the search menu id as
         * request code.
         */
        void doSearchQuery(String searchString) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mContext,
                    BookViewSearchSuggestionsProvider.AUTHORITY,
                    BookViewSearchSuggestionsProvider.MODE);
            suggestions.saveRecentQuery(searchString, null);
            Intent i = new Intent(mContext, FindActivity.class);
            i.putExtra("searchString", searchString);
            // The search screen gets both relative hrefs and absolute provider URLs for every
            // spine item.
            // A root-level OPF has no directory; it is sent as "".
            i.putExtra("opfDir", mOpfDir != null ? new File(mOpfDir).getPath() : "");
            i.putStringArrayListExtra("spineHrefList", mSpineHrefList);
            i.putStringArrayListExtra("tocContentList", mTocContentList);
            i.putStringArrayListExtra("tocLabelList", mTocLabelList);
            // Each absolute URL is the file-system provider's content URI, a slash, and the
            // chapter file resolved against mOpfDir.
            ArrayList<String> spineAbsoluteUrlList = new ArrayList<String>();
            for (String href : mSpineHrefList) {
                spineAbsoluteUrlList.add(
                        new StringBuilder(FileSystem.CONTENT_URI.toString())
                        .append("/")
                        .append(new File(mOpfDir, href))
                        .toString());
            }
            i.putStringArrayListExtra("spineAbsoluteUrlList", spineAbsoluteUrlList);
            startActivityForResult(i, R.id.generic_menu_item_search);
        }

        /**
         * The result names a spine item and a match number within it; the spine index defaults to
         * the current one and the match to 0, and that chapter is loaded scrolled to the match.
         */
        void onSearchActivityResult(Intent intent) {
            mHistoryManager.pushCurrentPositionAndClearNext();
            String searchString = intent.getStringExtra("searchString");
            setSearchString(searchString);
            int spineIndex = intent.getIntExtra("spineIndex", mCurrentSpineIndex);
            int itemIndex = intent.getIntExtra("itemIndex", 0);
            mCurrentSpineIndex = spineIndex;
            loadSearch(mOpfDir, mSpineHrefList.get(spineIndex), itemIndex, searchString);
        }

        void clearSearch() {
            setFindCloseButtonVisible(false);
            mWebView.clearSearchResults();
            mSearchString = null;
        }

        void setSearchString(String searchString) {
            mSearchString = searchString;
            setFindCloseButtonVisible(mSearchString != null);
        }

        /**
         * Reading the term also syncs the close button's visibility, so each chapter load leaves
         * the button consistent with the search state.
         */
        String getSearchString() {
            String searchString = mSearchString;
            setFindCloseButtonVisible(mSearchString != null);
            return searchString;
        }

    }

    /**
     * Writes the bundled book back out as a zip file on external storage; the menu offers it only
     * in stand-alone mode, the mode in which the manifest list it needs is filled.
     */
    private class ExportManager {

        private Context mContext;
        private AsyncTask<?, ?, ?> mExportBookTask;

        ExportManager(Context context) {
            mContext = context;
        }

        /**
         * Starts a new export task on each call; onCancelExportBookTask tracks only the latest
         * one.
         */
        void onStartExportBookTask() {
            mExportBookTask = new ExportBookTask().execute();
        }

        void onCancelExportBookTask() {
            if (mExportBookTask != null && mExportBookTask.getStatus() == AsyncTask.Status.RUNNING) {
                mExportBookTask.cancel(true);
            }
        }

        /**
         * Copies each listed asset into a zip entry of the same name through a 1 KB buffer. A file
         * that cannot be opened or copied is skipped without failing the export, while failure to
         * create the output file fails the whole task.
         */
        private void exportBook(AssetManager am) throws IOException {
            final byte[] buf = new byte[1024];
            String[] filenames = getBookFilenames(am);
            File outFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.export_filename));
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
            try {
                for (int i = 0, size = filenames.length; i < size; i++) {
                    InputStream in;
                    try {
                        in = am.open(filenames[i]);
                        out.putNextEntry(new ZipEntry(filenames[i]));
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                        in.close();
                    } catch (IOException e) {
                    }
                }
            } finally {
                IOUtilities.closeStream(out);
            }
        }

        /**
         * Collects entry names in insertion order without duplicates: mimetype first, then each
         * META-INF file, the OPF, and every manifest item resolved against the OPF directory, all
         * URL-decoded, e.g. manifest href ch%201.xhtml under OEBPS becomes OEBPS/ch 1.xhtml.
         */
        private String[] getBookFilenames(AssetManager am) {
            LinkedHashSet<String> list = new LinkedHashSet<String>();
            list.add("mimetype");
            try {
                for (String name : am.list("META-INF")) {
                    String filename = "META-INF/" + name;
                    list.add(URLDecoder.decode(filename));
                }
            } catch (IOException e) {
            }
            // The OPF name from container.xml is decoded the same way as the other entries so
            // duplicates collapse in the set.
            list.add(URLDecoder.decode(mOpfFileName));
            for (String href : mManifestHrefList) {
                String filename = new File(mOpfDir, href).getPath().replaceFirst("/android_asset/",
                        "");
                list.add(URLDecoder.decode(filename));
            }
            return list.toArray(new String[0]);
        }

        /**
         * Runs exportBook off the UI thread behind the progress dialog, then shows the success or
         * failure dialog.
         */
        private class ExportBookTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            public void onPreExecute() {
                onShowProgressDialog(getString(R.string.book_view_dialog_exporting));
            }

            @Override
            public Boolean doInBackground(Void... params) {
                try {
                    exportBook(mContext.getAssets());
                } catch (IOException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                onDismissProgressDialog();
            }

            @Override
            public void onPostExecute(Boolean result) {
                onDismissProgressDialog();
                showDialog(result.booleanValue() ? R.string.success_export_book_message
                        : R.string.error_failed_export_book_message);
            }

        }

    }

    /**
     * The managers are created before views and state because setupViews and both init paths call
     * into them; a restored bundle resumes the earlier session, otherwise the book named by the
     * intent is opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK);

        Context context = getApplicationContext();
        mDialogManager = new DialogManager(context);
        mHistoryManager = new HistoryManager(context);
        mFindManager = new FindManager(context);
        mParseManager = new ParseManager(context);
        mExportManager = new ExportManager(context);
        // Read once; every load raises values below 0.8 to 0.8.
        mScale = getResources().getDisplayMetrics().density;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initDisplayOrientation();
        setDisplayBrigthness();
        setupViews();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener only sets reload flags or applies brightness and orientation, so most
        // changes from the settings screen take effect when this activity resumes.
        preferences.registerOnSharedPreferenceChangeListener(this);
        if (savedInstanceState != null) {
            initFromSavedState(savedInstanceState);
        } else {
            init();
        }
        // Sending queued analytics is optional; any error is ignored.
        try {
            GoogleAnalyticsTracker.getInstance().dispatch();
        } catch (Exception e) {
        }
    }

    /**
     * A search intent runs a search in the open book; any other intent replaces the book: state is
     * reset, the intent stored so init reads its data, and the book is parsed again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if ((action != null) && action.equals(Intent.ACTION_SEARCH)) {
            mFindManager.doSearchQuery(intent);
        } else {
            reset();
            setIntent(intent);
            reloadBook();
        }
    }

    /**
     * Stops any chapter load and the parse task and drops the progress dialog so nothing outlives
     * the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        onDismissProgressDialog();
        if (mParseManager != null) {
            mParseManager.onCancelParseBookTask();
        }
        if (IS_STAND_ALONE && mExportManager != null) {
            mExportManager.onCancelExportBookTask();
        }
    }

    /**
     * Saves the reading spot to the last-position bookmark once a book is open; when the activity
     * is finishing it also empties the unzip cache and, outside stand-alone mode, backs up the
     * library database, ignoring I/O errors.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
        if (mParsingCompleted) {
            float currentPosition = mWebView.getCurrentPosition();
            mSavedPosition = currentPosition;
            LibraryContentProviderUtilities.updateBookmarkPosition(getContentResolver(),
                    mLastPositionUri, mCurrentSpineIndex, currentPosition);
        }
        if (isFinishing()) {
            try {
                final Context context = getApplicationContext();
                LibraryIOUtilities.emptyBookCacheDir(context);
                if (!IS_STAND_ALONE) {
                    LibraryIOUtilities.backupLibraryDb(context);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A pending book reload wins over a chapter reload; when both are set, the chapter flag stays
     * set until a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shouldAcquireWakeLock()) {
            acquireWakeLock();
        }
        if (mShouldReloadBook) {
            reloadBook();
            mShouldReloadBook = false;
        } else if (mShouldReloadChapter) {
            onReloadChapter();
            mShouldReloadChapter = false;
        }
    }

    @Override
    public void onReloadChapter() {
        goToPosition(mCurrentSpineIndex, mSavedPosition);
    }

    /**
     * Parsed lists go into the bundle only after a successful parse; otherwise the restored
     * activity starts the parse again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        boolean parsingCompleted = mParsingCompleted;
        outState.putBoolean("parsingCompleted", parsingCompleted);
        outState.putBoolean("shouldReloadBook", mShouldReloadBook);
        mDialogManager.saveDialogDataState(outState);
        // The book and position URIs must already be set here; toString is called on each of them.
        // The data URI is unset when the book row was not found, and is then left out.
        outState.putString("bookUriString", mBookUri.toString());
        outState.putString("lastPositionUriString", mLastPositionUri.toString());
        if (mDataUri != null) {
            outState.putString("dataUriString", mDataUri.toString());
        }
        if (parsingCompleted) {
            // The live position from the web view is saved, not mSavedPosition, which may be
            // older.
            float position = mWebView.getCurrentPosition();
            outState.putFloat("currentPosition", position);
            outState.putInt("currentChapter", mCurrentSpineIndex);
            outState.putStringArrayList("tocLabelList", mTocLabelList);
            outState.putStringArrayList("tocContentList", mTocContentList);
            outState.putIntegerArrayList("tocDepthList", mTocDepthList);
            outState.putStringArrayList("spineHrefList", mSpineHrefList);
            outState.putStringArrayList("manifestHrefList", mManifestHrefList);
            outState.putIntegerArrayList("spineSizeList", mSpineSizeList);
            outState.putString("opfFileName", mOpfFileName);
            outState.putString("opfDir", mOpfDir);
        }
        mHistoryManager.saveHistoryState(outState);
        mFindManager.saveSearchState(outState);
    }

    /**
     * The chapter is laid out again at the current position only when setDisplayOrientation
     * reports a change; the pending chapter-reload flag is then cleared because that work is done.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mParsingCompleted) {
            if (setDisplayOrientation()) {
                goToPosition(mCurrentSpineIndex, mWebView.getCurrentPosition());
                mShouldReloadChapter = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        try {
            getMenuInflater().inflate(R.menu.bookview_menu, menu);
            result = true;
        } catch (InflateException e) {
        }
        return result;
    }

    /**
     * Returning false until parsing completes keeps the menu from opening while the book lists are
     * still empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (mParsingCompleted) {
            MenuItem bookmarkItem;
            MenuItem item;
            if ((bookmarkItem = menu.findItem(R.id.bookview_menu_item_bookmark)) != null) {
                SubMenu subMenu = bookmarkItem.getSubMenu();
                if (subMenu != null) {
                    // The bookmark list and delete entries are enabled only when this book has at
                    // least one bookmark.
                    subMenu.setGroupEnabled(
                            R.id.bookview_menu_group_bookmark_list_delete,
                            LibraryContentProviderUtilities.bookHasBookmarks(getContentResolver(),
                                    ContentUris.parseId(mBookUri)));
                }
            }
            if ((item = menu.findItem(R.id.bookview_menu_item_back)) != null) {
                item.setEnabled(mHistoryManager.hasPrevItem());
            }
            if ((item = menu.findItem(R.id.bookview_menu_item_forward)) != null) {
                item.setEnabled(mHistoryManager.hasNextItem());
            }
            // The catalog entry shows only when the root catalog URI resource is non-empty.
            if ((item = menu.findItem(R.id.bookview_menu_item_getmore)) != null) {
                String uri = getResources().getString(R.string.root_catalog_uri);
                item.setVisible(uri != null && uri.length() > 0);
            }
            if (!IS_STAND_ALONE) {
                if ((item = menu.findItem(R.id.generic_menu_item_share)) != null) {
                    // Share shows only when some activity can handle a plain-text send intent;
                    // export and about are hidden in this mode.
                    item.setVisible(IntentUtilities.canResolveIntent(this, getShareIntent("", "")));
                }
                if ((item = menu.findItem(R.id.bookview_menu_item_export)) != null) {
                    item.setVisible(false);
                }
                if ((item = menu.findItem(R.id.bookview_menu_item_about)) != null) {
                    item.setVisible(false);
                }
            } else {
                if ((item = menu.findItem(R.id.generic_menu_item_share)) != null) {
                    item.setVisible(false);
                }
                if ((item = menu.findItem(R.id.bookview_menu_item_export)) != null) {
                    item.setVisible(true);
                }
                if ((item = menu.findItem(R.id.bookview_menu_item_about)) != null) {
                    item.setVisible(true);
                }
            }
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    /**
     * Each entry logs an analytics page view, then opens its dialog or screen or acts directly;
     * unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.generic_menu_item_search:
                onSearchRequested();
                result = true;
                break;
            case R.id.bookview_menu_item_toc:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_TOC);
                showDialog(R.id.bookview_menu_item_toc);
                result = true;
                break;
            case R.id.bookview_menu_item_add_bookmark:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_BOOKMARK_ADD);
                showDialog(R.id.bookview_menu_item_add_bookmark);
                result = true;
                break;
            case R.id.bookview_menu_item_bookmark_list:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_BOOKMARK_LIST);
                showDialog(R.id.bookview_menu_item_bookmark_list);
                result = true;
                break;
            case R.id.bookview_menu_item_delete_bookmark:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_BOOKMARK_DELETE);
                showDialog(R.id.bookview_menu_item_delete_bookmark);
                result = true;
                break;
            case R.id.bookview_menu_item_edit_bookmark:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_BOOKMARK_EDIT);
                showDialog(R.id.bookview_menu_item_edit_bookmark);
                result = true;
                break;
            case R.id.bookview_menu_item_settings:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_SETTINGS);
                startActivity(new Intent(this, BookViewPreferences.class));
                result = true;
                break;
            case R.id.bookview_menu_item_getmore:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_GETMORE);
                String uri = getResources().getString(R.string.root_catalog_uri);
                startActivity(new Intent(this, OpdsRootCatalogActivity.class).setData(Uri.parse(uri)));
                result = true;
                break;
            case R.id.bookview_menu_item_switch_day_night_theme:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_DAYNIGHT);
                mWebView.switchDayNightTheme();
                result = true;
                break;
            case R.id.bookview_menu_item_dictionary:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_DICTIONARY);
                showDialog(R.id.bookview_menu_item_dictionary);
                result = true;
                break;
            case R.id.bookview_menu_item_goto:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_GOTO);
                showDialog(R.id.bookview_menu_item_goto);
                result = true;
                break;
            case R.id.bookview_menu_item_back:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_BACK);
                // Back: the current spot becomes the newest forward entry, then the newest back
                // entry is loaded; forward mirrors this with the stacks swapped.
                mHistoryManager.pushNextItem(mCurrentSpineIndex, mWebView.getCurrentPosition());
                mHistoryManager.popPrevItem();
                result = true;
                break;
            case R.id.bookview_menu_item_forward:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_FORWARD);
                mHistoryManager.pushPrevItem(mCurrentSpineIndex, mWebView.getCurrentPosition());
                mHistoryManager.popNextItem();
                result = true;
                break;
            case R.id.bookview_menu_item_progress:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_PROGRESS);
                mDialogManager.onShowBookProgressDialog();
                result = true;
                break;
            case R.id.generic_menu_item_help:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_HELP);
                showDialog(R.id.generic_menu_item_help);
                result = true;
                break;
            case R.id.generic_menu_item_share:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_SHARE);
                if (!IS_STAND_ALONE) {
                    ContentResolver contentResolver = getContentResolver();
                    long id = ContentUris.parseId(mBookUri);
                    String text = new StringBuilder(LibraryContentProviderUtilities
                            .getBookTitle(contentResolver, id))
                            .append(" - ")
                            .append(LibraryContentProviderUtilities
                                    .getBookAuthor(contentResolver, id))
                            .append("." + "\n")
                            .append(getString(R.string.share_book_email_content))
                            .toString();
                    // Share first looks up a Browser sendString method by reflection and calls it;
                    // if the lookup or call throws, it falls back to a chooser over a plain-text
                    // send intent with title and author as subject.
                    try {
                        Method m = Browser.class.getMethod("sendString",
                                Context.class.getClass(), String.class.getClass());
                        m.invoke(this, text);
                    } catch (Exception e) {
                        String subject = new StringBuilder(
                                LibraryContentProviderUtilities.getBookTitle(contentResolver, id))
                                .append(" - ")
                                .append(LibraryContentProviderUtilities
                                        .getBookAuthor(contentResolver, id))
                                .toString();
                        startActivity(Intent.createChooser(getShareIntent(subject, text), null));
                    }
                }
                result = true;
                break;
            case R.id.bookview_menu_item_export:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_EXPORT);
                if (IS_STAND_ALONE) {
                    showDialog(R.id.bookview_menu_item_export);
                }
                result = true;
                break;
            case R.id.bookview_menu_item_about:
                GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_ABOUT);
                showDialog(R.id.bookview_menu_item_about);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private Intent getShareIntent(String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/plain");
        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the search screen's result is handled, and only when it returns RESULT_OK.
        switch (requestCode) {
            case R.id.generic_menu_item_search:
                if (resultCode == RESULT_OK) {
                    mFindManager.onSearchActivityResult(intent);
                }
                break;
        }
    }

    /**
     * Creates the managed dialogs by id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are resource ids, mixing R.id menu ids and R.string message ids; an id not
        // listed yields null.
        Dialog dialog = null;
        switch (id) {
            case R.string.alert_dialog_finish_book_dialog_title:
                dialog = mDialogManager.onCreateFinishBookDialog();
                break;
            case R.string.error_failed_export_book_message:
                dialog = mDialogManager.onCreateFailedExportBookDialog();
                break;
            case R.string.success_export_book_message:
                dialog = mDialogManager.onCreateSuccessExportBookDialog();
                break;
            case R.string.error_book_not_found_message:
                dialog = mDialogManager.onCreateBookNotFoundDialog();
                break;
            case R.string.error_failed_open_book_message:
                dialog = mDialogManager.onCreateFailedOpenBookDialog();
                break;
            case R.id.bookview_menu_item_toc:
                dialog = mDialogManager.onCreateTocDialog();
                break;
            case R.id.bookview_menu_item_add_bookmark:
                dialog = mDialogManager.onCreateAddBookmarkDialog();
                break;
            case R.id.bookview_menu_item_bookmark_list:
                dialog = mDialogManager.onCreateBookmarkListDialog();
                break;
            case R.id.bookview_menu_item_delete_bookmark:
                dialog = mDialogManager.onCreateDeleteBookmarkDialog();
                break;
            case R.id.bookview_menu_item_edit_bookmark:
                dialog = mDialogManager.onCreateEditBookmarkDialog();
                break;
            case R.id.bookview_menu_item_dictionary:
                dialog = mDialogManager.onCreateDictionaryDialog();
                break;
            case R.id.bookview_menu_item_goto:
                dialog = mDialogManager.onCreateGoToDialog();
                break;
            case R.id.generic_menu_item_help:
                dialog = mDialogManager.onCreateHelpDialog();
                break;
            case R.id.bookview_menu_item_export:
                dialog = mDialogManager.onCreateExportDialog();
                break;
            case R.id.bookview_menu_item_about:
                dialog = mDialogManager.onCreateAboutDialog();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the TOC dialog needs refreshing before each showing.
        switch (id) {
            case R.id.bookview_menu_item_toc:
                mDialogManager.onPrepareTocDialog(dialog);
                break;
        }
    }

    /**
     * Text layout settings mark the chapter for re-render, brightness is applied at once,
     * orientation settings mark a re-render only when the requested orientation changed, and
     * enable_css forces a full reparse.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Theme and scroll settings need no reload here.
        if (key.equals("day_theme_font_color")) {
        } else if (key.equals("day_theme_background_color")) {
        } else if (key.equals("day_theme_link_color")) {
        } else if (key.equals("night_theme_font_color")) {
        } else if (key.equals("night_theme_background_color")) {
        } else if (key.equals("night_theme_link_color")) {
        } else if (key.equals("use_night_theme")) {
        } else if (key.equals("font_size")) {
            mShouldReloadChapter = true;
        } else if (key.equals("font_family")) {
            mShouldReloadChapter = true;
        } else if (key.equals("line_height")) {
            mShouldReloadChapter = true;
        } else if (key.equals("vpadding_size")) {
            mShouldReloadChapter = true;
        } else if (key.equals("hpadding_size")) {
            mShouldReloadChapter = true;
        } else if (key.equals("font_weight")) {
            mShouldReloadChapter = true;
        } else if (key.equals("text_alignment")) {
            mShouldReloadChapter = true;
        } else if (key.equals("scroll_mode")) {
        } else if (key.equals("show_progress")) {
        } else if (key.equals("show_scroll_bar")) {
        } else if (key.equals("scroll_duration")) {
        } else if (key.equals("display_brightness")) {
            setDisplayBrigthness();
        } else if (key.equals("lock_display_orientation")) {
            // The |= keeps an earlier pending request; a later false result does not cancel it.
            mShouldReloadChapter |= setDisplayOrientation();
        } else if (key.equals("portrait_display_orientation")) {
            mShouldReloadChapter |= setDisplayOrientation();
        } else if (key.equals("enable_css")) {
            mShouldReloadBook = true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The home key finishes the activity, which makes onPause empty the cache and back up the
        // library.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Cached dialogs are dropped first because they refer to the old book; the content view is
     * then rebuilt, creating a new BookWebView, and the book is reopened from the current intent.
     */
    private void reloadBook() {
        mDialogManager.removeDialogs();
        setupViews();
        init();
    }

    /**
     * Resets the state of the book view activity.
     */
    private void reset() {
        mSavedPosition = 0;
        mCurrentSpineIndex = 0;
        // The cumulative position table belongs to the old book's spine sizes.
        mSpinePositionList = null;
        // A parse still running for the old book is cancelled before the new one is started.
        mParseManager.onCancelParseBookTask();
        mHistoryManager.clearPrevItems();
        mHistoryManager.clearNextItems();
    }

    /**
     * Prepare views for book loading
     */
    private void setupViews() {
        // setContentView replaces the whole layout, so the web view and the search close button
        // are looked up and wired again each time.
        setContentView(R.layout.book_view);
        mWebView = (BookWebView)findViewById(R.id.book_view);
        mWebView.setBookWebViewInterface(this);
        mFindManager.initFindCloseButton();
    }

    /**
     * Initialize book view activity using intent data.
     */
    private void init() {
        // The intent's data is the book's library row; getLastPosition resolves the file location
        // and start position before the parse is launched with that location.
        Uri bookUri = getIntent().getData();
        mBookUri = bookUri;
        getLastPosition(bookUri);
        mParseManager.onStartParseBookTask(mDataUri);
    }

    /**
     * Reads the book row for its file location, current flag and last-position bookmark id. The
     * spine index and fraction come from that bookmark only if the book was marked current, else
     * reading starts at 0, 0. A new last-position bookmark is created when there is none or its
     * row is gone, and the book is then marked started and current with the open time.
     */
    private void getLastPosition(Uri bookUri) {
        Cursor cursor = getContentResolver().query(bookUri, null, null, null, null);
        String lastPosition = null;
        boolean isCurrent = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mDataUri = Uri.parse(cursor.getString(cursor
                            .getColumnIndexOrThrow("_data")));
                    isCurrent = (cursor.getInt(cursor
                            .getColumnIndexOrThrow("iscurrent")) == 0) ? false
                            : true;
                    lastPosition = cursor.getString(
                            cursor.getColumnIndexOrThrow("last_position"));
                } else {
                    // A missing row shows the not-found dialog, which finishes the activity;
                    // mDataUri stays unset, so the parse reports not found as well.
                    showDialog(R.string.error_book_not_found_message);
                }
            } finally {
                cursor.close();
            }
        }
        if (lastPosition != null) {
            // last_position holds a bookmark row id stored as text, e.g. 17 gives the bookmarks
            // content URI with /17 appended.
            Uri bookmarkUri = ContentUris.withAppendedId(Library.Bookmarks.CONTENT_URI, Long.valueOf(lastPosition));
            mLastPositionUri = bookmarkUri;
            cursor = getContentResolver().query(bookmarkUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (isCurrent) {
                            mSavedPosition = cursor.getFloat(
                                    cursor.getColumnIndexOrThrow("position"));
                            mCurrentSpineIndex = cursor.getInt(cursor
                                    .getColumnIndexOrThrow("spine_index"));
                        } else {
                            mSavedPosition = 0;
                            mCurrentSpineIndex = 0;
                        }
                    } else {
                        // The bookmark row no longer exists, so a fresh one is created below.
                        lastPosition = null;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("last_date", System.currentTimeMillis());
        values.put("isstarted", 1);
        values.put("iscurrent", 1);
        if (lastPosition == null) {
            // Added at spine 0, position 0 with the flag argument false and no title beyond Last
            // Position; its id is written into the book row with the other values.
            Uri bookmarkUri = LibraryContentProviderUtilities.addBookmark(getContentResolver(),
                    ContentUris.parseId(bookUri), 0, 0, "Last Position", null, null, false);
            mLastPositionUri = bookmarkUri;
            values.put("last_position", ContentUris.parseId(bookmarkUri));
        }
        getContentResolver().update(bookUri, values, null, null);
        // Stand-alone mode also marks this package's entry as started and current in an external
        // library provider, using the URI passed in the intent when present, otherwise two fixed
        // provider authorities whose failures are ignored.
        if (IS_STAND_ALONE) {
            String bookUriStr = getIntent().getStringExtra(RegisterReceiver.EXTRA_BOOKS_CONTENT_URI);
            if (bookUriStr != null) {
                values.clear();
                values.put("last_date", System.currentTimeMillis());
                values.put("isstarted", 1);
                values.put("iscurrent", 1);
                String data = "package:com.velsavo.android.oreilly.isbn9781449392277";
                getContentResolver().update(Uri.parse(bookUriStr), values, "_data=?", new String[] {data});
            } else {
                try {
                    values.clear();
                    values.put("last_date", System.currentTimeMillis());
                    values.put("isstarted", 1);
                    values.put("iscurrent", 1);
                    String data = "package:com.velsavo.android.oreilly.isbn9781449392277";
                    Uri uri = Uri.parse("content://com.velsavo.android.provider.library/books");
                    getContentResolver().update(uri, values, "_data=?", new String[] {data});
                    uri = Uri.parse("content://com.android.velsavo.provider.library/books");
                    getContentResolver().update(uri, values, "_data=?", new String[] {data});
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Initialize book state from bundle saved state.
     *
     * @param savedInstanceState the saved instance state.
     */
    private void initFromSavedState(Bundle savedInstanceState) {
        // A pending book reload restarts from the intent; otherwise URIs, dialog, history and
        // search state are restored, and the book is either shown from the saved lists or parsed
        // again if parsing had not finished.
        if (savedInstanceState.getBoolean("shouldReloadBook")) {
            reloadBook();
        } else {
            boolean parsingCompleted = savedInstanceState.getBoolean("parsingCompleted");
            mParsingCompleted = parsingCompleted;
            Uri bookUri = Uri.parse(savedInstanceState.getString("bookUriString"));
            mBookUri = bookUri;
            if (savedInstanceState.containsKey("dataUriString")) {
                mDataUri = Uri.parse(savedInstanceState.getString("dataUriString"));
            }
            if (savedInstanceState.containsKey("lastPositionUriString")) {
                mLastPositionUri = Uri.parse(savedInstanceState.getString("lastPositionUriString"));
            }
            mDialogManager.initDialogDataFromSavedState(savedInstanceState);
            mHistoryManager.initHistoryFromSavedState(savedInstanceState);
            mFindManager.initSearchFromSavedState(savedInstanceState);
            if (parsingCompleted) {
                mCurrentSpineIndex = savedInstanceState.getInt("currentChapter");
                mSavedPosition = savedInstanceState.getFloat("currentPosition");
                mTocLabelList = savedInstanceState.getStringArrayList("tocLabelList");
                mTocContentList = savedInstanceState.getStringArrayList("tocContentList");
                mTocDepthList = savedInstanceState.getIntegerArrayList("tocDepthList");
                mSpineHrefList = savedInstanceState.getStringArrayList("spineHrefList");
                mManifestHrefList = savedInstanceState.getStringArrayList("manifestHrefList");
                mSpineSizeList = savedInstanceState.getIntegerArrayList("spineSizeList");
                mOpfFileName = savedInstanceState.getString("opfFileName");
                mOpfDir = savedInstanceState.getString("opfDir");
                goToPosition(mCurrentSpineIndex, mSavedPosition);
            } else {
                getLastPosition(bookUri);
                mParseManager.onStartParseBookTask(mDataUri);
            }
        }
    }

    /**
     * Sets the display brightness.
     */
    private void setDisplayBrigthness() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // clamp the brightness to a minimum of 0.035
        final float brightness = preferences.getFloat("display_brightness", BookViewPreferencesConstants.defaultDisplayBrightness);
        // E.g. a stored 0.01 becomes 0.035, while 0.5 passes unchanged.
        lp.screenBrightness = brightness > 0.035f ? brightness : 0.035f;
        getWindow().setAttributes(lp);
    }

    /**
     * Initialize the display orientation.
     */
    private void initDisplayOrientation() {
        // A locked orientation follows the portrait preference; when unlocked the user's rotation
        // setting decides.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BookViewActivity.this);
        boolean isLocked = preferences.getBoolean("lock_display_orientation", BookViewPreferencesConstants.defaultLockDisplayOrientation);
        if (isLocked) {
            if (preferences.getBoolean("portrait_display_orientation", BookViewPreferencesConstants.defaultPortraitDisplayOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Update the display orientation.
     *
     * @return true if the requested orientation has changed.
     */
    private boolean setDisplayOrientation() {
        // Unlike initDisplayOrientation it compares with the current request and reports whether
        // it changed; when unlocked it always reports a change, so toggling the portrait key while
        // unlocked still triggers a chapter re-render.
        int orientation = getRequestedOrientation();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BookViewActivity.this);
        boolean isLocked = preferences.getBoolean("lock_display_orientation", BookViewPreferencesConstants.defaultLockDisplayOrientation);
        if (isLocked) {
            if (preferences.getBoolean("portrait_display_orientation", BookViewPreferencesConstants.defaultPortraitDisplayOrientation)) {
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return true;
                }
            } else {
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return true;
                }
            }
            return false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return true;
        }
    }

    /**
     * Called by the web view at the end of a chapter: opens the next spine item at its start, or
     * at the last item offers the finish-book dialog outside stand-alone mode.
     */
    @Override
    public void onNextChapter() {
        if (mCurrentSpineIndex < mSpineHrefList.size() - 1) {
            goToPosition(mCurrentSpineIndex + 1, 0f);
        } else if ((mCurrentSpineIndex == mSpineHrefList.size() - 1) && !IS_STAND_ALONE) {
            showDialog(R.string.alert_dialog_finish_book_dialog_title);
        }
    }

    /**
     * Opens the previous spine item at fraction 1, its end, so paging backwards continues from
     * that chapter's last page; at the first item nothing happens.
     */
    @Override
    public void onPreviousChapter() {
        if (mCurrentSpineIndex > 0) {
            goToPosition(mCurrentSpineIndex - 1, 1f);
        }
    }

    @Override
    public void onPageFinished() {
        // Chapter loads show the blocking progress dialog from onPageStarted until the web view
        // reports the page finished.
        onDismissProgressDialog();
    }

    @Override
    public void onPageStarted() {
        onShowProgressDialog(getString(R.string.book_view_dialog_opening_chapter));
    }

    /**
     * Routes a tapped link: an EPUB on the network goes to the download screen outside stand-alone
     * mode, other network links to the browser, and links inside the book are loaded as chapters
     * with history recorded.
     */
    @Override
    public void onOpenLink(String url) {
        if(URLUtil.isNetworkUrl(url) && url.endsWith(".epub")) {
            if (!IS_STAND_ALONE) {
                startActivity(new Intent(this, DownloadBookActivity.class).setData(Uri.parse(url)));
            }
        } else if (URLUtil.isNetworkUrl(url)) {
            UrlHandler.openBrowserUrl(this, url);
        } else if (URLUtil.isAssetUrl(url)) {
            if (IS_STAND_ALONE) {
                mHistoryManager.pushCurrentPositionAndClearNext();
                Uri uri = Uri.parse(url);
                String fragment = uri.getFragment();
                String lastSegment = uri.getLastPathSegment();
                List<String> pathSegments = uri.getPathSegments();
                File file = null;
                for (String segment : pathSegments) {
                    if (!segment.contains("android_asset")) {
                        if (file == null) {
                            file = new File(segment);
                        } else {
                            file = new File(file, segment);
                        }
                    }
                }
                load(file.getParent(), fragment == null ? lastSegment : new StringBuilder(lastSegment).append("#").append(fragment).toString());
                // The spine index follows the link only if the target, taken relative to the OPF
                // directory, is a spine href; otherwise it keeps its value.
                URI relative = new File(mOpfDir).toURI().relativize(file.toURI());
                int spineIndex = mSpineHrefList.indexOf(relative.toString().trim());
                if (spineIndex != -1) {
                    mCurrentSpineIndex = spineIndex;
                }
            }
        } else if (URLUtil.isContentUrl(url) && !IS_STAND_ALONE) {
            mHistoryManager.pushCurrentPositionAndClearNext();
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Only links under the file-system provider's authority are followed; their path
                // segments are rejoined into the file path, and any exception drops the link
                // silently.
                if (scheme.equals("content")) {
                    String authority = uri.getAuthority();
                    if (authority.equals(FileSystem.AUTHORITY)) {
                        String lastSegment = uri.getLastPathSegment();
                        uri.getSchemeSpecificPart();
                        String fragment = uri.getFragment();
                        List<String> pathSegments = uri.getPathSegments();
                        File file = null;
                        for (String segment : pathSegments) {
                            if (file == null) {
                                file = new File(segment);
                            } else {
                                file = new File(file, segment);
                            }
                        }
                        load(file.getParentFile().getPath(), fragment == null ? lastSegment : new StringBuilder(lastSegment).append("#").append(fragment).toString());
                        URI relative = new File(mOpfDir).toURI().relativize(file.toURI());
                        int spineIndex = mSpineHrefList.indexOf(relative.toString().trim());
                        if (spineIndex != -1) {
                            mCurrentSpineIndex = spineIndex;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCharacterDown(char c) {
        // A typed character opens the dictionary with that character prefilled.
        mDialogManager.setDictInput(new String(new char[] {c}));
        showDialog(R.id.bookview_menu_item_dictionary);
    }

    /**
     * Splits a TOC or link target at #, e.g. ch1.xhtml#s2 loads ch1.xhtml from position 0 and
     * passes s2 as the fragment id.
     */
    private void load(String dir, String filename) {
        String[] segments = filename.split("#");
        load(dir, segments[0], segments.length > 1 ? segments[1] : null, 0);
    }

    /**
     * Any fragment is dropped here and the chapter opens at the given fraction.
     */
    private void load(String dir, String filename, float position) {
        load(dir, filename.split("#")[0], null, position);
    }

    /**
     * Fragments are dropped; the chapter opens at the index-th match of the search term.
     */
    private void loadSearch(String dir, String filename, int index, String searchString) {
        String[] segments = filename.split("#");
        loadSearch(dir, segments[0], null, 0, index, searchString);
    }

    /**
     * Resolves the chapter source the same way as the main load, but always hands over the given
     * term and match index.
     */
    private void loadSearch(String dir, String filename, String fragmentId, float position, int index, String searchString) {
        mWebView.clearView();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density below 0.8 is raised to 0.8, e.g. 0.75 becomes 0.8.
        float scale = mScale < 0.8f ? 0.8f : mScale;
        int height = dm.heightPixels - (0);
        int width = dm.widthPixels;
        String baseUrl;
        StringBuilder data;
        if (!IS_STAND_ALONE) {
            // Hrefs are URL-encoded, so they are decoded before use, e.g. ch%201.xhtml becomes ch
            // 1.xhtml.
            File file = new File(new File(dir), URLDecoder.decode(filename));
            // A file outside the unzip cache is not loaded; the call returns with the view already
            // cleared.
            if (!isInBookCacheDir(file)) {
                return;
            }
            // The base URL names the chapter's location through the file-system provider;
            // onOpenLink parses links of this form back into file paths.
            baseUrl = FileSystem.CONTENT_URI.toString() + "/" + file.getPath();
            data = IOUtilities.getStringBuilderFromFile(file);
        } else {
            // A null dir (root-level OPF) leaves the file name alone.
            baseUrl = "file:///android_asset/" + new File(dir, URLDecoder.decode(filename));
            data = IOUtilities.getStringBuilderFromFile(getResources().getAssets(),
                    new File(dir, URLDecoder.decode(filename)).getPath());
        }
        mWebView.loadChapterSearch(baseUrl, data, "application/xhtml+xml", "UTF-8", null,
                fragmentId, position,
                width, height, scale,
                index, searchString);
    }

    /**
     * Renders one chapter: reads the XHTML text from the cache file or the assets and hands it to
     * the web view with the screen size and scale, plus the fragment id and start fraction. With
     * an active search term it uses the search variant, passing -1 as the match index.
     */
    private void load(String dir, String filename, String fragmentId, float position) {
        mWebView.clearView();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = mScale < 0.8f ? 0.8f : mScale;
        int height = dm.heightPixels - (0);
        int width = dm.widthPixels;
        String searchString = mFindManager.getSearchString();
        String baseUrl;
        StringBuilder data;
        if (!IS_STAND_ALONE) {
            File file = new File(new File(dir), URLDecoder.decode(filename));
            if (!isInBookCacheDir(file)) {
                return;
            }
            baseUrl = FileSystem.CONTENT_URI.toString() + "/" + file.getPath();
            data = IOUtilities.getStringBuilderFromFile(file);
        } else if (dir != null) {
            baseUrl = "file:///android_asset/" + dir + "/" + URLDecoder.decode(filename);
            data = IOUtilities.getStringBuilderFromFile(getResources().getAssets(),
                    dir + "/" + URLDecoder.decode(filename));
        } else {
            baseUrl = "file:///android_asset/" + URLDecoder.decode(filename);
            data = IOUtilities.getStringBuilderFromFile(getResources().getAssets(),
                    URLDecoder.decode(filename));
        }
        if (searchString == null) {
            mWebView.loadChapter(baseUrl, data, "application/xhtml+xml", "UTF-8", null, fragmentId, position,
                    width, height, scale);
        } else {
            mWebView.loadChapterSearch(baseUrl, data, "application/xhtml+xml", "UTF-8", null, fragmentId, position,
                    width, height, scale, -1, searchString);
        }
    }

    /**
     * Compares canonical paths, so dot segments and links are resolved first; the appended
     * separator keeps siblings out, e.g. base /a/cache accepts /a/cache/OEBPS/ch1.xhtml but
     * rejects /a/cache2/x and /a/cache/../x. An I/O error counts as outside.
     */
    private boolean isInBookCacheDir(File file) {
        try {
            String base = LibraryIOUtilities.getBookCacheDir(getApplicationContext()).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void goToPosition(int spineIndex, float position) {
        goToPosition(spineIndex, position, false);
    }

    /**
     * With scroll set and the same spine item already open, only the position within the page
     * changes; in every other case the spine index is recorded and the chapter is loaded at that
     * fraction.
     */
    private void goToPosition(int spineIndex, float position, boolean scroll) {
        if ((mCurrentSpineIndex == spineIndex) && scroll) {
            mWebView.setCurrentPosition(position, true);
        } else {
            mCurrentSpineIndex = spineIndex;
            load(mOpfDir, mSpineHrefList.get(spineIndex), position);
        }
    }

    /**
     * Converts a whole-book fraction to a spine index and in-chapter fraction using size-weighted
     * cumulative bounds, e.g. sizes 100, 300, 600 give bounds 0.1, 0.4, 1.0, and 0.25 falls in
     * item 1 at (0.25 - 0.1) / (0.4 - 0.1) = 0.5.
     */
    private void goToGlobalPosition(float position) {
        // Exact 0 and 1 go straight to the book's start and end without using the table.
        if (position == 0) {
            goToPosition(0, 0);
            return;
        }
        if (position == 1) {
            goToPosition(mSpineHrefList.size() - 1, 1);
            return;
        }
        ArrayList<Float> positionList;
        int size;
        // The cumulative table is built once per book and cached until reset clears it.
        if (mSpinePositionList != null) {
            positionList = mSpinePositionList;
            size = positionList.size();
        } else {
            ArrayList<Integer> sizeList = mSpineSizeList;
            size = sizeList.size();
            positionList = new ArrayList<Float>(size);
            int totalSize = 0;
            for (Integer sizeItem : sizeList) {
                totalSize += sizeItem;
            }
            int curSize = 0;
            for (int i = 0; i < size; i++) {
                curSize += sizeList.get(i);
                positionList.add((float)curSize / totalSize);
            }
            mSpinePositionList = positionList;
        }
        int spineIndex = 0;
        float localPosition = 0;
        float lowerPosition = 0;
        // The first bound at or above the target picks the item; if none does, item 0 at position
        // 0 is used.
        for (int i = 0; i < size; i++) {
            float topPosition = positionList.get(i);
            if (position <= topPosition) {
                if (i > 0) {
                    lowerPosition = positionList.get(i - 1);
                }
                spineIndex = i;
                localPosition = (position - lowerPosition) / (topPosition - lowerPosition);
                break;
            }
        }
        goToPosition(spineIndex, localPosition);
    }

    /**
     * Same table and search as goToGlobalPosition, returning only the index, e.g. 0.25 with bounds
     * 0.1, 0.4, 1.0 gives 1.
     */
    private int getGlobalPositionSpineIndex(float position) {
        ArrayList<Float> positionList;
        int size;
        if (mSpinePositionList != null) {
            positionList = mSpinePositionList;
            size = positionList.size();
        } else {
            ArrayList<Integer> sizeList = mSpineSizeList;
            size = sizeList.size();
            positionList = new ArrayList<Float>(size);
            int totalSize = 0;
            for (Integer sizeItem : sizeList) {
                totalSize += sizeItem;
            }
            int curSize = 0;
            for (int i = 0; i < size; i++) {
                curSize += sizeList.get(i);
                positionList.add((float)curSize / totalSize);
            }
            mSpinePositionList = positionList;
        }
        int spineIndex = 0;
        for (int i = 0; i < size; i++) {
            float topPosition = positionList.get(i);
            if (position <= topPosition) {
                spineIndex = i;
                break;
            }
        }
        return spineIndex;
    }

    /**
     * Whole-book percentage with two decimals, e.g. 0.4256 gives 42.56.
     */
    private String getGlobalPositionString() {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(onGetGlobalPosition() * 100);
    }

    /**
     * Whole-book fraction: bytes of earlier spine items plus the chapter fraction times the
     * current item's size, over the total, e.g. sizes 100, 300, 600 at item 1, fraction 0.5 give
     * (100 + 150) / 1000 = 0.25.
     */
    private float onGetGlobalPosition() {
        int currentSpineIndex = mCurrentSpineIndex;
        ArrayList<Integer> spineSizeList = mSpineSizeList;
        int totalSpineSize = 0;
        int partialSpineSize = 0;
        int size = spineSizeList.size();
        for (int j = 0; j < size; j++) {
            final int tmp = spineSizeList.get(j);
            totalSpineSize += tmp;
            if (j < currentSpineIndex) {
                partialSpineSize += tmp;
            }
        }
        int currentSpineSize = spineSizeList.get(currentSpineIndex);
        float relativePosition = mWebView.getCurrentPosition();
        return (partialSpineSize + (relativePosition * currentSpineSize)) / totalSpineSize;
    }

    /**
     * Fraction at which the current spine item starts; the same example gives 100 / 1000 = 0.1.
     */
    private float onGetChapterGlobalPosition() {
        int currentSpineIndex = mCurrentSpineIndex;
        ArrayList<Integer> spineSizeList = mSpineSizeList;
        int totalSpineSize = 0;
        int partialSpineSize = 0;
        int size = spineSizeList.size();
        for (int j = 0; j < size; j++) {
            final int tmp = spineSizeList.get(j);
            totalSpineSize += tmp;
            if (j < currentSpineIndex) {
                partialSpineSize += tmp;
            }
        }
        return partialSpineSize / (float)totalSpineSize;
    }

    /**
     * Builds a name by walking back from the spine item's TOC entry, prepending each earlier entry
     * whose depth differs from the one just passed, until depth 0 or the first entry; e.g. labels
     * Part I, Ch 1, Sec 1.1 at depths 0, 1, 2 give Part I - Ch 1 - Sec 1.1. Null when no entry is
     * found.
     */
    private String getChapterHierarchyName(int spineIndex) {
        String hierarchyName = null;
        List<String> tocLabelList = mTocLabelList;
        List<Integer> tocDepthList = mTocDepthList;
        int index = getTocIndex(spineIndex);
        if (index == -1) {
            hierarchyName = null;
        } else {
            StringBuilder name = new StringBuilder(tocLabelList.get(index));
            while ((tocDepthList.get(index) != 0) && (index > 0)) {
                int depth = tocDepthList.get(index);
                index--;
                if (tocDepthList.get(index) != depth) {
                    name.insert(0, " - ");
                    name.insert(0, tocLabelList.get(index));
                }
            }
            hierarchyName = name.toString();
        }
        return hierarchyName;
    }

    /**
     * Finds a spine item's TOC entry: an exact href match, else the first target whose part before
     * # matches, else the previous spine item's entry, recursing down to item 0; -1 if none. E.g.
     * spine a, b, c with targets a, c#s1: b maps to 0, c to 1.
     */
    private int getTocIndex(int spineIndex) {
        int index = -1;
        int i;
        List<String> tocContentList = mTocContentList;
        String href = mSpineHrefList.get(spineIndex);
        index = tocContentList.indexOf(href);
        if (index == -1) {
            int size = tocContentList.size();
            for (i = 0; i < size; i++) {
                if (tocContentList.get(i).split("#")[0].equals(href)) {
                    index = i;
                    break;
                }
            }
        }
        if ((index == -1) && (spineIndex != 0)) {
            index = getTocIndex(spineIndex - 1);
        }
        return index;
    }

    /**
     * Books whose source id or publisher contains a fixed name, compared in lower case, always
     * keep their CSS; for others CSS is dropped at unzip unless enable_css is on, which defaults
     * to off.
     */
    private boolean shouldSkipCssFiles() {
        long id = ContentUris.parseId(mBookUri);
        ContentResolver contentResolver = getContentResolver();
        // never skip css files for feedbooks books
        String sourceId = LibraryContentProviderUtilities.getBookSourceId(contentResolver, id);
        if (sourceId != null && sourceId.toLowerCase().contains("feedbooks")) {
            return false;
        }
        String publisher = LibraryContentProviderUtilities.getBookPublisher(contentResolver, id);
        if (publisher != null && publisher.toLowerCase().contains("feedbooks")) {
            return false;
        }
        // skip css if not enabled in the settings
        return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_css", false);
    }

    /**
     * Read on each resume, so a changed power-lock preference applies the next time the reader
     * returns to the foreground.
     */
    private boolean shouldAcquireWakeLock() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "display_power_lock",
                BookViewPreferencesConstants.defaultDisplayPowerLock);

    }

    /**
     * A new bright-screen wake lock is made on each call and held until releaseWakeLock runs in
     * onPause.
     */
    private void acquireWakeLock() {
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BookViewActivity");
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * The dialog is indeterminate and cannot be cancelled by the user; it closes only through
     * onDismissProgressDialog.
     */
    private void onShowProgressDialog(String title) {
        // A dialog shown earlier is dismissed first, so its reference is not lost while it still
        // shows.
        onDismissProgressDialog();
        pd = ProgressDialog.show(this, null, title, false, false);
    }

    /**
     * Can be called when nothing is shown; it dismisses a visible dialog and always drops the
     * reference.
     */
    private void onDismissProgressDialog() {
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            pd = null;
        }
    }

}
