/*
 * Shows a paged catalog feed as a list. onCreate picks a start URL (saved state, a search query or
 * the intent's data) and runs LoadCatalogTask, which calls the subclass's parseCatalog off the UI
 * thread and then either builds the adapter or appends entries to it. ScrollManager records the
 * first visible row, asks for the next page when the last row appears, and starts thumbnail
 * loading when scrolling stops. LoadThumbnailTask fetches one bitmap at a time and chains to the
 * next unchecked entry near the visible row, now and then dropping bitmaps far from it. Running
 * tasks are cancelled when state is saved, their URL or position is stored in the Bundle, and they
 * are restarted on restore or resume. Loaded entries and the current feed survive configuration
 * changes through the retained CatalogData.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.CredentialsManager;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.HttpManager;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.HttpManager.UnauthorizedException;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.UrlHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

/*
 * An activity to open an OPDS catalog.  Will dynamically load more catalog pages when it needs to.
 */
public abstract class CatalogBaseActivity<E extends CatalogEntry> extends Activity {

	private static final String TAG = "OpdsCatalogActivity";
	private static final boolean LOCAL_LOGV = false;

	/**
	 * Paging cap: once mPagesLoaded reaches 20 successful loads, counting the first page,
	 * ScrollManager stops requesting next pages.
	 */
	private static final int MAXPAGES = 20;
	/**
	 * Window size on each side of mFirstVisibleItem. With first visible row 50 and 200 entries,
	 * loadNextThumbnail scans 50..79 and then 49 down to 20, and recycleThumbnails keeps bitmaps
	 * only for 20..79.
	 */
	private static final int THUMBNAIL_RANGE = 30;
	/**
	 * When a successful fetch takes mThumbnailsLoaded above 30 (the 31st since the last reset),
	 * the counter returns to 0 and recycleThumbnails runs.
	 */
	private static final int RECYCLE_THUMBNAIL_THRESHHOLD = 30;

    /**
     * Bundle keys written in onSaveInstanceState and its save helpers, and read back in onCreate
     * and the restore helpers.
     */
    private static final String STATE_URL = "url";
    private static final String STATE_PAGES_LOADED = "pages_loaded";
    private static final String STATE_FIRST_VISIBLE_ITEM = "first_visible_item";
    private static final String STATE_REGISTER_URL = "register_url";
    private static final String STATE_LOAD_CATALOG_IN_PROGRESS = "load_catalog_in_progress";
    private static final String STATE_LOAD_CATALOG_URL = "load_catalog_url";
    private static final String STATE_LOAD_THUMBNAIL_IN_PROGRESS = "load_thumbnail_in_progress";
    private static final String STATE_LOAD_THUMBNAIL_VIEW_POSITION = "load_thumbnail_view_position";

	/**
	 * onPostExecute tests this for null to choose between setAdapter for the first page and
	 * addEntries for later pages.
	 */
	protected CatalogBaseAdapter<E> mAdapter = null;
	/**
	 * Counts successful page loads only; it is saved in the Bundle and compared with MAXPAGES.
	 */
	private int mPagesLoaded = 0;
	/**
	 * Set by every onScroll; it is the center of the thumbnail load and keep windows.
	 */
	private int mFirstVisibleItem = 0;
	/**
	 * Successful thumbnail fetches since the last recycleThumbnails run.
	 */
	private int mThumbnailsLoaded = 0;
	/**
	 * Only the most recently started task of each kind is tracked, and the check methods start a
	 * new thumbnail task only when the tracked one is not running.
	 */
	private LoadCatalogTask mLoadCatalogTask;
	private LoadThumbnailTask mLoadThumbnailTask;
	/**
	 * Most recently finished page. Every finished load replaces it, a failed one with null, and
	 * its next href drives paging.
	 */
	protected CatalogFeed<E> mCurrentFeed;
	/**
	 * Starting URL. It is saved in the Bundle, and the credentials dialog falls back to it when no
	 * load task has a URL.
	 */
	protected String mOriginalUrl = null;
	/**
	 * Registration link from the last unauthorized response, set on the background thread. It is
	 * kept only if it is a network URL, shown as a link in the credentials dialog, and carried
	 * through saved state.
	 */
	private String mRegisterUrl;

	/**
	 * Bundle from the last onSaveInstanceState, kept so onResume can restart the cancelled tasks
	 * when the activity resumes without being recreated.
	 */
	private Bundle mSavedState;
	
	/**
	 * Created on the UI thread, so the delayed thumbnail retries run there. onDestroy clears it.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Holder returned by onRetainNonConfigurationInstance and unpacked by
	 * onRestoreFromNonConfigurationData.
	 */
	private class CatalogData {
		List<E> entries;
		CatalogFeed<E> currentFeed;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView. It backs setProgressVisible when the layout has
		// no progress view.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.shelves_list_view);
		
		// Saved state takes precedence over the intent, so a recreated search screen reloads the
		// saved URL instead of rebuilding it from the query.
		if(savedInstanceState != null) {
		    mOriginalUrl = savedInstanceState.getString(STATE_URL);
	        mPagesLoaded = savedInstanceState.getInt(STATE_PAGES_LOADED);
	        mFirstVisibleItem = savedInstanceState.getInt(STATE_FIRST_VISIBLE_ITEM);
		} else {
	        Intent intent = getIntent();
            String action = intent.getAction();
            // A null data string reaches LoadCatalogTask, which skips parsing and ends in the
            // generic load-failed dialog.
            if (Intent.ACTION_SEARCH.equals(action)) {
                mOriginalUrl = getSearchUrl(intent.getStringExtra(SearchManager.QUERY));
            } else {
                mOriginalUrl = intent.getDataString();
            }
		}

		// Reuse data retained across a configuration change, if any
		Object data = getLastNonConfigurationInstance();
		// No retained data means a fresh start, so the first page is fetched. Otherwise the
		// retained entries are reused and nothing is fetched here.
		if (data == null) {
		    mLoadCatalogTask = (LoadCatalogTask) new LoadCatalogTask().execute(mOriginalUrl);
		} else {
			onRestoreFromNonConfigurationData(data);
		}
		
		// Registered on every create and unregistered in onDestroy.
		registerContentObservers();
	}

    @Override
    public void setTitle(CharSequence title) {
	    // Uses the layout's own title view when it has one, otherwise the window title.
	    TextView titleView = (TextView) findViewById(R.id.shelf_title);
	    if (titleView != null) {
	        titleView.setText(title);
	    } else {
	        super.setTitle(title);
	    }
	}

	protected void setProgressVisible(boolean visibility) {
	    // Shows or hides the layout's spinner when it exists, otherwise the window's indeterminate
	    // progress feature.
	    View progressBar = findViewById(R.id.shelf_progress_circular);
	    if (progressBar != null) {
	        progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
	    } else {
	        setProgressBarIndeterminateVisibility(visibility);
	    }
	}

	private ContentObserver mDownloadedBooksObserver;

	/**
	 * Watches Library.Books.CONTENT_URI and its descendants. The handler is created on the UI
	 * thread, so each change runs forceCheckIsDownloaded there.
	 */
	private void registerContentObservers() {
	    final Handler handler = new Handler();
	    mDownloadedBooksObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                forceCheckIsDownloaded();
            }
        };
	    final ContentResolver cr = getContentResolver();
	    cr.registerContentObserver(Library.Books.CONTENT_URI, true, mDownloadedBooksObserver);
	}

	private void unregisterContentObservers() {
	    final ContentResolver cr = getContentResolver();
	    cr.unregisterContentObserver(mDownloadedBooksObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An inflation failure returns false, so no menu is shown. The home item is hidden in
		// stand-alone builds.
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.catalog_menu, menu);

			MenuItem homeMenuItem = menu.findItem(R.id.generic_menu_item_home);
			if (homeMenuItem != null) {
			    homeMenuItem.setVisible(!AppConfiguration.IS_STAND_ALONE);
			}

		} catch (InflateException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
    		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing home screen below this one and finishes
    		// the activities above it.
    		case R.id.generic_menu_item_home:
            	// Return to the home screen, clearing the activities above it
                Intent homeIntent = new Intent(this, HomeScreen.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
    			return true;
			case R.id.generic_menu_item_search:
				onSearchRequested();
				return true;
		}

		return super.onMenuItemSelected(featureId, menuItem);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The search item's enabled state is refreshed here and again in onMenuOpened, because
		// isSearchEnabled can change.
		MenuItem searchMenuItem = menu.findItem(R.id.generic_menu_item_search);
		if (searchMenuItem != null) {
			searchMenuItem.setEnabled(isSearchEnabled());
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	if (menu != null) {
    		MenuItem searchMenuItem = menu.findItem(R.id.generic_menu_item_search);
    		if (searchMenuItem != null) {
    			searchMenuItem.setEnabled(isSearchEnabled());
    		}
    	}

        return super.onMenuOpened(featureId, menu);
    }

	private void checkLoadNextCatalog() {
	    // ScrollManager calls this only after checking that a next page exists and that the page
	    // cap is not reached. The new task replaces mLoadCatalogTask.
	    if (mCurrentFeed != null && mCurrentFeed.hasNext()
	            && mLoadCatalogTask == null || mLoadCatalogTask.getStatus() != Status.RUNNING) {
	        mLoadCatalogTask = (LoadCatalogTask) new LoadCatalogTask().execute(mCurrentFeed.getNextHref());
        }
	}

	private void checkLoadNextThumbnail() {
        // Keeps at most one thumbnail fetch running. Called after each page load and when
        // scrolling stops.
        if (mLoadThumbnailTask == null ||
                mLoadThumbnailTask.getStatus() != Status.RUNNING) {
            loadNextThumbnail();
        }
    }

    private void loadNextThumbnail() {
        // Starts at most one fetch: the first unchecked entry forward from the first visible row,
        // otherwise the nearest unchecked entry before it. With 10 entries and row 0, it scans
        // 0..9 and the backward range is empty. If every entry in both windows is checked, nothing
        // starts and the chain stops until the next trigger.
        final int curPos = mFirstVisibleItem;

        int maxRange;
        int minRange;

        // First load all in forward direction
        maxRange = Math.min(curPos + THUMBNAIL_RANGE, mAdapter.getEntries().size());
        minRange = curPos;

        for (int i = minRange; i < maxRange; i++) {
            if (!mAdapter.getItem(i).isCheckedThumbnail()) {
        		mLoadThumbnailTask = (LoadThumbnailTask) new LoadThumbnailTask().execute(i);
                return;
            }
        }

        // Then load backwards from the current position
        maxRange = curPos;
        minRange = Math.max(curPos - THUMBNAIL_RANGE, 0);

        for (int i = maxRange - 1; i >= minRange; i--) {
            if (!mAdapter.getItem(i).isCheckedThumbnail()) {
        		mLoadThumbnailTask = (LoadThumbnailTask) new LoadThumbnailTask().execute(i);
                return;
            }
        }
    }

    private void recycleThumbnails() {
        // Every entry outside the kept window loses its bitmap and its checked flag, so
        // loadNextThumbnail will fetch it again if the list scrolls back to it.
        final int maxIndex = mAdapter.getEntries().size();
        final int mid = mFirstVisibleItem;
        final int keptStart = Math.max(mid - THUMBNAIL_RANGE, 0);
        final int keptEnd = Math.min(mid + THUMBNAIL_RANGE, maxIndex);
        E entry;
        for (int i = 0; i < keptStart; i++) {
            entry = mAdapter.getItem(i);
    		entry.setCheckedThumbnail(false);
    		entry.setThumbnailBitmap(null);
        }
        for (int i = keptEnd; i < maxIndex; i++) {
            entry = mAdapter.getItem(i);
    		entry.setCheckedThumbnail(false);
    		entry.setThumbnailBitmap(null);
        }
    }

    private void forceCheckIsDownloaded() {
        // Clears the downloaded-check flag on every entry, then refreshes the list. Runs for each
        // change to the observed books URI.
        if (mAdapter != null) {
            final List<E> entries = mAdapter.getEntries();
            if (entries != null) {
                final int size = entries.size();
                for (int i = 0; i < size; i++) {
                    CatalogEntry shelfEntry = mAdapter.getItem(i); 
                    shelfEntry.setCheckedDownloaded(false);
                }
                mAdapter.notifyDataSetChanged();
            }
         }
    }

    private void onRestoreFromNonConfigurationData(Object data) {
        // The cast matches what onRetainNonConfigurationInstance returns. The title is taken from
        // the retained feed because no page is reloaded.
        final CatalogData catalogData = (CatalogData) data;
        mCurrentFeed = catalogData.currentFeed;
        setAdapter(catalogData.entries);

        final CatalogFeed<E> feed = catalogData.currentFeed;
        if (feed != null && feed.hasTitle()) {
            setTitle(feed.getTitle().getText());
        }
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
	    CatalogData data = null;

	    // Returns null when nothing has loaded yet, so the recreated activity starts its own first
	    // load.
	    if (mAdapter != null || mCurrentFeed != null) {
	        data = new CatalogData();

	        if (mAdapter != null) {
	            data.entries = mAdapter.getAllEntries();
	        }
	        data.currentFeed = mCurrentFeed;
	    }

	    return data;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    
		outState.putString(STATE_URL, mOriginalUrl);
		outState.putInt(STATE_PAGES_LOADED, mPagesLoaded);
        outState.putInt(STATE_FIRST_VISIBLE_ITEM, mFirstVisibleItem);
        // The helpers cancel unfinished tasks and record what to restart. The Bundle is also kept
        // in mSavedState for onResume.
        saveLoadCatalogTask(outState);
		saveLoadThumbnailTask(outState);
        saveRegisterUrl(outState);
        
        mSavedState = outState;
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restarts the tasks cancelled at save time, then clears mSavedState so onResume does not
        // start them again.
        restoreLocalState(savedInstanceState);
        restoreRegisterUrl(savedInstanceState);
        
        mSavedState = null;
    }

    private void saveLoadCatalogTask(Bundle outState) {
        final LoadCatalogTask task = mLoadCatalogTask;
        // A task that is pending or running is cancelled. Its URL is stored only if doInBackground
        // has already recorded it, so a task that never started is not resumed.
        if (task != null && task.getStatus() != Status.FINISHED) {
            final String url = task.getUrl();
            task.cancel(true);
            if (url != null) {
                outState.putBoolean(STATE_LOAD_CATALOG_IN_PROGRESS, true);
                outState.putString(STATE_LOAD_CATALOG_URL, url);
            }
            
            mLoadCatalogTask = null;
        }
    }
    
    private void saveLoadThumbnailTask(Bundle outState) {
        final LoadThumbnailTask task = mLoadThumbnailTask;
        // Same rule as for the catalog task: the position is stored only once doInBackground has
        // recorded it.
        if (task != null && task.getStatus() != Status.FINISHED) {
            final Integer viewPosition = task.getViewPosition();
            task.cancel(true);
            if (viewPosition != null) {
                outState.putBoolean(STATE_LOAD_THUMBNAIL_IN_PROGRESS, true);
                outState.putInt(STATE_LOAD_THUMBNAIL_VIEW_POSITION, viewPosition);
            }
            
            mLoadThumbnailTask = null;
        }
    }

    private void saveRegisterUrl(Bundle outState) {
        outState.putString(STATE_REGISTER_URL, mRegisterUrl);
    }

    private void restoreRegisterUrl(Bundle savedInstanceState) {
        mRegisterUrl = savedInstanceState.getString(STATE_REGISTER_URL);
    }

    private void restoreLoadCatalogTask(Bundle savedInstanceState) {
        // Restarts the interrupted page load with the URL it was fetching.
        final boolean inProgress = savedInstanceState.getBoolean(STATE_LOAD_CATALOG_IN_PROGRESS);
        if (inProgress) {
            final String url = savedInstanceState.getString(STATE_LOAD_CATALOG_URL);
            mLoadCatalogTask = (LoadCatalogTask) new LoadCatalogTask().execute(url);
        }
    }

    private void restoreLoadThumbnailTask(Bundle savedInstanceState) {
        // Restarts the interrupted fetch for the saved list position.
        final boolean inProgress = savedInstanceState.getBoolean(STATE_LOAD_THUMBNAIL_IN_PROGRESS);
        if (inProgress) {
            final Integer viewPosition = savedInstanceState.getInt(STATE_LOAD_THUMBNAIL_VIEW_POSITION);
            if (viewPosition != null) {
	            mLoadThumbnailTask = (LoadThumbnailTask) new LoadThumbnailTask().execute(viewPosition);
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Covers a save without recreation: the tasks were cancelled in onSaveInstanceState and
		// are restarted here.
		if (mSavedState != null) {
		    restoreLocalState(mSavedState);
		    mSavedState = null;
		}

	}

    private void restoreLocalState(Bundle savedInstanceState) {
        restoreLoadCatalogTask(savedInstanceState);
        restoreLoadThumbnailTask(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only running tasks are cancelled. Pending delayed thumbnail retries are also dropped so
		// they never run after destroy.
		onCancelLoadCatalogTask();
		onCancelLoadThumbnailTask();
		mHandler.removeCallbacksAndMessages(null);

		unregisterContentObservers();
	}

	private void onCancelLoadCatalogTask() {
		if (mLoadCatalogTask != null && mLoadCatalogTask.getStatus() == Status.RUNNING) {
			mLoadCatalogTask.cancel(true);
			mLoadCatalogTask = null;
		}
	}

	private void onCancelLoadThumbnailTask() {
		if (mLoadThumbnailTask != null && mLoadThumbnailTask.getStatus() == Status.RUNNING) {
			mLoadThumbnailTask.cancel(true);
			mLoadThumbnailTask = null;
		}
	}

	/**
	 * Fetches the thumbnail for one list index and reports success or failure as a code handled on
	 * the UI thread.
	 */
	private class LoadThumbnailTask extends AsyncTask<Integer, Void, Integer> {
		private final static int RESULT_SUCCESS = 0;
		private final static int RESULT_FAILED = 1;

		/**
		 * Guards mViewPosition, which is written on the background thread and read from the UI
		 * thread by saveLoadThumbnailTask.
		 */
		private final Object mLock = new Object();
		private Integer mViewPosition;

		Integer getViewPosition() {
            synchronized (mLock) {
                return mViewPosition;
            }
		}

		@Override
		protected Integer doInBackground(Integer... position) {
            synchronized (mLock) {
                mViewPosition = position[0];
            }

			try {
				CatalogEntry entry = mAdapter.getEntries().get(position[0]);
    
				final String href = entry.getThumbnailLinkHref();
				// An entry without a thumbnail link is marked checked and counted as failed, so
				// later scans skip it.
				if (href != null) {
					// Marked checked before the fetch, so an entry whose thumbnail fails is not
					// chosen again until recycleThumbnails resets it.
					entry.setCheckedThumbnail(true);
	                Bitmap bitmap = IOUtilities.getBitmapFromUrl(href);
	                // The subclass decides whether the raw bitmap is turned into a book-cover
	                // image.
	                if (shouldCreateThumbnailCover()) {
	                    bitmap = ImageUtilities.createThumbnailBookCover(bitmap);
	                }
	                entry.setThumbnailBitmap(bitmap);
					entry.setCheckedThumbnail(true);
					return RESULT_SUCCESS;
				} else {
					entry.setCheckedThumbnail(true);
	                return RESULT_FAILED;
				}
            } catch (IllegalArgumentException e) {
                return RESULT_FAILED;
            } catch (NullPointerException e) {
                return RESULT_FAILED;
            } catch (IOException e) {
                return RESULT_FAILED;
            }
		}

		@Override
		protected void onPostExecute(Integer result) {
            switch (result) {
                case RESULT_SUCCESS:
                    // Redraws the list with the new bitmap, then chains straight into the next
                    // fetch.
                    mAdapter.notifyDataSetChanged();

                    // Now load next bitmap
                    loadNextThumbnail();
                    
                    // Counted after the next fetch has started. Recycling clears only entries
                    // outside the window around the visible row.
                    mThumbnailsLoaded++;
                    if (mThumbnailsLoaded > RECYCLE_THUMBNAIL_THRESHHOLD) {
                        mThumbnailsLoaded = 0;
                        recycleThumbnails();
                    }
                    break;
                // A failed fetch retries the scan after 5 seconds instead of at once; the failed
                // entry was already marked checked, so it is skipped next time.
                case RESULT_FAILED:
                    // Go on with the next thumbnail after a delay
                    mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadNextThumbnail();
						}
					}, 5000);
                    break;
            }
		}
	}

	/**
	 * Loads and parses one catalog page. errorCode is set on the background thread and read in
	 * onPostExecute; -1 means no specific error.
	 */
	private class LoadCatalogTask extends AsyncTask<String, Void, CatalogFeed<E>> {
		private static final int ERROR_INVALIDURL = 0;
		private static final int ERROR_PROCESSOR = 1;
		private static final int ERROR_PARSING = 2;
		private static final int ERROR_UNAUTHORIZED = 3;
		/**
		 * Guards mUrlString, which saveLoadCatalogTask and onCreateDialog read from the UI thread.
		 */
		private final Object mLock = new Object();
		private int errorCode = -1;
		private String mUrlString;
		
		String getUrl() {
			synchronized (mLock) {
				return mUrlString;
			}
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}
		
		@Override
		protected CatalogFeed<E> doInBackground(String... urlStringArray) {
			CatalogFeed<E> feed = null;
			// With no URL the parse is skipped, and the null feed with errorCode -1 leads to the
			// generic load-failed dialog.
			if (urlStringArray != null && urlStringArray[0] != null) {
				synchronized (mLock) {
					mUrlString = urlStringArray[0];
				}
                try {
                	feed = parseCatalog(urlStringArray[0]);
                } catch (IllegalArgumentException e) {
                    errorCode = ERROR_INVALIDURL;
                } catch (IOException e) {
                    errorCode = ERROR_PROCESSOR;
                } catch (ParseException e) {
                    errorCode = ERROR_PARSING;
                } catch (UnauthorizedException e) {
                    // The register link is kept only when URLUtil accepts it as an http or https
                    // URL, otherwise it is cleared.
                    errorCode = ERROR_UNAUTHORIZED;
                    final String registerUrl = e.getRegisterUrl();
                    if (registerUrl != null && URLUtil.isNetworkUrl(registerUrl)) {
                        mRegisterUrl = registerUrl;
                    } else {
                        mRegisterUrl = null;
                    }
                }
			}
			
			return feed;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            
            // Hides the spinner that onPreExecute showed, because onPostExecute does not run for a
            // cancelled task.
            setProgressVisible(false);
        }

        @Override
        protected void onPostExecute(CatalogFeed<E> feed) {
        	setProgressVisible(false);

            // Replaced even with null on failure, which stops paging until a later load succeeds.
            mCurrentFeed = feed;
            if (feed != null) {
                if (feed.hasSearch()) {
                    // The feed's search link is stored in default SharedPreferences under
                    // catalog_search.
                    saveSearchUrl(feed.getSearchHref());
                }

                if (mAdapter == null) {
                    setAdapter(feed.getEntries());
                } else {
                    mAdapter.addEntries(feed.getEntries());
                    mAdapter.notifyDataSetChanged();
                }

                if (feed.hasTitle()) {
                    setTitle(feed.getTitle().getText());
                }
                
                // Only successful pages count toward MAXPAGES. Thumbnails start once entries
                // exist.
                mPagesLoaded++;
    			checkLoadNextThumbnail();
            } else {
                // Process error
                switch (errorCode) {
                    case ERROR_INVALIDURL:
                        showDialog(R.string.error_catalog_invalid_url_title);
                        break;
                    case ERROR_PROCESSOR:
                        showDialog(R.string.error_failed_load_catalog_title);
                        break;
                    case ERROR_PARSING:
                    	showDialog(R.string.error_catalog_parse_title);
                        break;
                    case ERROR_UNAUTHORIZED:
                    	showDialog(R.string.credential_dialog_title);
                        break;
                    default:
                        showDialog(R.string.error_failed_load_catalog_title);
                        break;
                }
            }
        }
	}

	/**
	 * Scroll callbacks that drive paging and thumbnail loading from the list's position.
	 */
	public class ScrollManager implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;

			// Reached when the last visible row is the last item. For example, first 40, 10
			// visible and total 50.
			if (mFirstVisibleItem + visibleItemCount == totalItemCount) {
				// Scroll to the end of the list
				if (mCurrentFeed != null && mCurrentFeed.hasNext() && mPagesLoaded < MAXPAGES) {
					// There is a next page
					checkLoadNextCatalog();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails load only when scrolling stops, not during a fling.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            	checkLoadNextThumbnail();
            }
		}
	}

	/**
	 * Return if an url is a relative URL or an absolute URL.
	 */
	protected boolean isRelativeUrl(String url) {
		// Uri.parse does not validate, and a string without a scheme counts as relative.
		Uri uri = Uri.parse(url);
		return uri.isRelative();
	}

	/**
	 * Callback to build a search url.
	 */
    protected abstract String getSearchUrl(String query);

	/**
	 * Callback to know if the search option is enabled.
	 */
	protected abstract boolean isSearchEnabled();

	/**
	 * Callback to define the adapter.
	 */
	protected abstract void setAdapter(List<E> entries);

	/**
     * Callback to know if a book cover should be created from the thumbnail.
     */
    protected abstract boolean shouldCreateThumbnailCover();

    /**
     * Callback to parse the catalog feed.
     */
	protected abstract CatalogFeed<E> parseCatalog(String url) throws MalformedURLException, SocketTimeoutException, IOException, ParseException, IllegalArgumentException, UnauthorizedException;

    private void saveSearchUrl(String href) {
        // commit writes synchronously, here on the UI thread from onPostExecute.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("catalog_search", href);
        editor.commit();
    }

	/**
	 * Start search mode in the activity, if search is enabled.
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false when search is disabled keeps the search UI from opening.
		if (isSearchEnabled()) {
			return super.onSearchRequested();
		} else {
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // The activity caches each dialog by id. The credentials dialog is removed after every
	    // choice so it is rebuilt next time with fresh fields and the current register link.
	    Dialog dialog = null;
	    switch (id) {
	    	case R.string.credential_dialog_title:
	    		// Credentials are tied to the page that failed: the last page load's URL, or else
	    		// the starting URL.
	    		String currentUrl = mOriginalUrl;
	    		// After a failed load, mLoadCatalogTask still refers to the finished task, so its
	    		// URL names the page that was refused.
	    		if (mLoadCatalogTask != null && mLoadCatalogTask.getUrl() != null) {
	    			currentUrl = mLoadCatalogTask.getUrl();
    			}

	            final String url = currentUrl;
	            final View view = View.inflate(this, R.layout.catalog_credentials, null);
	            final EditText usernameView = (EditText) view.findViewById(R.id.credentials_username);
	            final EditText passwordView = (EditText) view.findViewById(R.id.credentials_password);
	            final CheckBox checkboxView = (CheckBox) view.findViewById(R.id.checkbox);

	            try {
	                // Prefills fields and the remember checkbox from stored credentials for this
	                // URL.
	                final CredentialsManager.Credentials credentials = CredentialsManager.getInstance().getCredentials(getApplicationContext(), url);

	                if (credentials != null) {
	                    if (usernameView != null) {
	                        usernameView.setText(credentials.username);
	                    }
	                    if (passwordView != null) {
	                        passwordView.setText(credentials.password);
	                    }
	                }
	                if (checkboxView != null) {
	                    checkboxView.setChecked(CredentialsManager.getInstance().getRememberCredentials(this, url));
	                }
                } catch (IllegalArgumentException e) {
                    // Store will not be usable
                }

                // Show register link if applicable
                final TextView registerView = (TextView) view.findViewById(R.id.credentials_register);
                // The register link appears only when the last unauthorized response supplied a
                // network URL.
                if (registerView != null && mRegisterUrl != null) {
                    final CharSequence register1 = getText(R.string.credentials_register1);
                    final CharSequence register2 = getText(R.string.credentials_register2);
                    registerView.setText(TextUtils.concat(register1, " ", register2), BufferType.SPANNABLE);
					final Spannable registerText = (Spannable) registerView.getText();

					final ClickableSpan clickableSpan = new ClickableSpan() {
						/** {@inheritDoc} */
						@Override
						public void onClick(View widget) {
						}
					};
					// The span covers only register2, which starts after register1 and the
					// separating space. A 10-character register1 gives start 11. Clicks on the
					// view open the link and finish the activity.
					int start = register1.length() + 1;
					int end = start + register2.length();
					registerText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					registerView.setVisibility(View.VISIBLE);
					registerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UrlHandler.openBrowserUrl(CatalogBaseActivity.this, mRegisterUrl);
                            mRegisterUrl = null;
                            // Stop loading catalog
                            finish();
                        }
                    });
    			}

                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.credential_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                    // Sends the entered credentials to HttpManager for this URL, then stores them
                    // or blanks the stored copy according to the checkbox.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Use the username and password and retry downloading
                        try {
                            final boolean isChecked;
                            String username = null;
                            String password = null;

                            if (usernameView != null) {
                                username = usernameView.getText().toString();
                            }
                            if (passwordView != null) {
                                password = passwordView.getText().toString();
                            }
                            if (checkboxView != null) {
                                isChecked = checkboxView.isChecked();
                            } else {
                                isChecked = false;
                            }

                            // Save them in the HttpManager
                            if (password != null && username != null) {
                                HttpManager.getInstance().setCredentials(url, username, password);

                                if (isChecked) {
                                    // Save the credentials
                                    CredentialsManager.getInstance().setCredentials(CatalogBaseActivity.this, url, username, password);
                                } else {
                                    // Clear credentials in storage
                                    CredentialsManager.getInstance().setCredentials(CatalogBaseActivity.this, url, "", "");
                                }

                                // Whatever happens, remember this choice
                                CredentialsManager.getInstance().setRememberCredentials(CatalogBaseActivity.this, url, isChecked);
                            }
                        } catch (IllegalArgumentException e) {
                            // Store will not be usable
                        }

                        // Cleared before the retry starts, so the register link that its own 401
                        // sets is kept.
                        mRegisterUrl = null;
                        // Try again to load catalog
                        mLoadCatalogTask = (LoadCatalogTask) new LoadCatalogTask().execute(url);

                        // Removed rather than dismissed so the next unauthorized load builds a new
                        // dialog.
                        removeDialog(R.string.credential_dialog_title);
                    }
                })
                .setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel gives up on the catalog and finishes the activity.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel */
                        removeDialog(R.string.credential_dialog_title);
                        mRegisterUrl = null;
                        // Stop loading catalog
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back behaves like Cancel: the dialog is removed, the register link cleared
                    // and the activity finished.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        /* User pressed Back */
                        removeDialog(R.string.credential_dialog_title);
                        mRegisterUrl = null;
                        // Stop loading catalog
                        finish();
                    }
                })
                .create();
	    		break;
	        // Error dialogs are cached after first use, because only the credentials dialog is
	        // removed.
	        case R.string.error_failed_load_catalog_title:
	        	dialog = createErrorDialog(R.string.error_failed_load_catalog_title, R.string.error_failed_load_catalog_message);
	            break;
	        case R.string.error_catalog_invalid_url_title:
	        	dialog = createErrorDialog(R.string.error_catalog_invalid_url_title, R.string.error_catalog_invalid_url_message);
	            break;
	        case R.string.error_catalog_parse_title:
	        	dialog = createErrorDialog(R.string.error_catalog_parse_title, R.string.error_catalog_parse_message);
        		break;
	        default:
	        	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

    protected Dialog createErrorDialog(int titleId, int messageId) {
        // Error dialog with a title and message; its OK button only dismisses it.
        return new AlertDialog.Builder(CatalogBaseActivity.this)
        .setTitle(titleId)
        .setMessage(messageId)
        .setNeutralButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create();
    }
}
