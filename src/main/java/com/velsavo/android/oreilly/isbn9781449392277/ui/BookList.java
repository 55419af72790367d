/*
 * Shows the library's books in a grid and handles taps according to the intent action: opening a
 * book, returning a picked book, linking a book to a label or collection, or building a
 * home-screen shortcut. onCreate reads the action, data and extras from the intent or the saved
 * bundle and derives the title, content URI and search selection from them. setAdapter then runs
 * the query and wires the grid. Thumbnails load one visible cell at a time: a handler runnable
 * finds a cell whose icon still has a URI tag, a background task decodes that image into the
 * adapter, and its completion refreshes the grid and schedules the next pass. Three content
 * observers requery the shared cursor when books or their label or collection links change, and
 * onDestroy stops pending loads and unregisters them; the chosen sort order is kept in default
 * shared preferences.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.intent.IntentDefinitions;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

/**
 * Activity listing the books of the library.
 *
 */
public class BookList extends AbsBookList {

    /** The tag used to identify logs. */
    private static final String TAG = "TestBookList";
    /** Local logs are set to true when debugging. */
    private static final boolean LOCAL_LOGV = false;

    /** Preference keys for book sort order. */
    private static final String PREFERENCE_BOOK_SORT_ORDER = "book_sort_order";

    /** The action passed by the calling intent. */
    private String mAction;
    /** The extras passed by the calling intent. */
    private Bundle mExtras;
    /** The data passed by the calling intent. */
    private Uri mData;
    /** The type passed by the calling intent. */
    private String mType;

    /** The content uri for the query. */
    private Uri mContentUri;
    /** The selection criteria for the query. */
    private String mSelection;
    /** The selection arguments for the query. */
    private String[] mSelectionArgs;
    /** The sort order for the query. */
    private String mSortOrder;

    /** The Book List cursor. */
    private Cursor mCursor;
    /** The asynchronous task used to load thumbnails. */
    private LoadThumbnailTask mLoadThumbnailTask;

    /** Observer on the books table. */
    private ContentObserver mContentsObserver;
    /** Observer on the collection/book association table. */
    private ContentObserver mCollectionsAssociationsObserver;
    /** Observer on the label/book association table. */
    private ContentObserver mLabelsAssociationsObserver;

    /** The book list view. */
    private AbsListView mListView;

    /** The handler used for thumbnail loading. **/
    private Handler mHandler = new Handler();

    /** The periodic time at which thumbnails should be tentatively loaded. */
    private static final int LOAD_THUMBNAIL_INTERVAL = 100;

    /**
     * Called when the activity is first created. Responsible for initializing
     * the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read intent parameters
        Intent intent = this.getIntent();
        Uri data = intent.getData();
        String action = intent.getAction();
        // A missing action is treated as a plain view request, both here and when mAction is set
        // below.
        if ( action == null ) {
            action = Intent.ACTION_VIEW;
        }
        // A single-book URI skips the list and opens the book directly. getType may return null
        // for an unknown URI, which then shows the list.
        if ( Intent.ACTION_VIEW.equals(action) && data != null && Library.Books.CONTENT_ITEM_TYPE.equals(this.getContentResolver().getType(data)) ) {
        	// The id is parsed from the last path segment of the item URI. Finishing before
        	// setContentView means this instance never sets up a grid, adapter or observers.
        	IntentUtilities.doOpenBook(this, ContentUris.parseId(data));
        	finish();
        	return;
        }
                
        // Set view layout
        setContentView(R.layout.shelves_grid_view);
        
        // Get initial state
        if (savedInstanceState != null) {
            // A saved bundle takes precedence over the intent, so a recreated activity keeps the
            // sort order last chosen in the dialog instead of reading the preference again.
            mAction = savedInstanceState.getString("action");
            if (savedInstanceState.containsKey("data")) {
                // The URI is saved in string form and only when it is non-null, so a missing key
                // means there was no data.
                mData = Uri.parse(savedInstanceState.getString("data"));
            } else {
                mData = null;
            }
            mType = savedInstanceState.getString("type");
            mExtras = savedInstanceState.getBundle("extras");
            mSelection = savedInstanceState.getString("selection");
            mSelectionArgs = savedInstanceState.getStringArray("selectionArgs");
            mSortOrder = savedInstanceState.getString("sortOrder");
        } else {
            final Intent i = getIntent();

            action = i.getAction();
            mAction = (action != null) ? action : Intent.ACTION_VIEW;

            mData = i.getData();
            mType = i.resolveType(getContentResolver());
            final Bundle extras = i.getExtras();
            mExtras = extras;
            
            // The stored preference is the starting sort order. When the intent has any extras, it
            // is replaced by their sortOrder value, or by title ASC if that key is absent.
            // Example: an intent whose extras hold only a query sorts by title whatever the
            // preference says.
            mSortOrder = getSortOrder();
            if (extras != null) {
                mSortOrder = (extras.containsKey("sortOrder")) ? extras.getString("sortOrder") : "title ASC";
            }
        }

        action = mAction;
        final Bundle extras = mExtras;
        
        // Add instructions for the user
        if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL) ) {
        	// Both add-to modes inflate the instruction stub and cast the result to a TextView.
        	// Inflating replaces the stub in the layout, so this happens once per creation.
        	View instructionView = ((ViewStub) findViewById(R.id.shelves_stub_instruction)).inflate();
        	((TextView) instructionView).setText(R.string.instructions_add_books_to_label);
        } else if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION) ) {
        	View instructionView = ((ViewStub) findViewById(R.id.shelves_stub_instruction)).inflate();
        	((TextView) instructionView).setText(R.string.instructions_add_books_to_collection);
        }

        // Manage title as it depends on the type
        final String title = getTitle(action, extras);
        this.setTitle(title);
        
        // Both values are derived again from the action and extras even after a restore, so the
        // mSelection read from the bundle above is overwritten here.
        mContentUri = getContentUri(action, extras);
        mSelection = getSelection(action, extras);
        
        // Populate the list
        setAdapter();
        
        // Register content observers
        registerContentObservers();
    }

    @Override
    public void setTitle(CharSequence title) {
    	// Uses the layout's shelf title view when it exists. Without that view, for example before
    	// setContentView, it falls back to the window title.
    	TextView titleTextView = (TextView) findViewById(R.id.shelf_title);
    	if ( titleTextView != null ) {
    		titleTextView.setText(title);
    	} else {
    		super.setTitle(title);
    	}
    }
    
    /**
     * Runs the list query with the current URI, selection, arguments and sort order, then binds a
     * fresh adapter to the grid. The sort dialog calls this again on each choice, so the listeners
     * and the context-menu registration are reattached each time. managedQuery ties the cursor's
     * lifecycle to the activity.
     */
    private void setAdapter() {
        
        // Do the queries.
        mCursor = managedQuery(mContentUri, null, mSelection, mSelectionArgs, mSortOrder);
        // An empty result only shows a toast; the empty adapter is still installed.
        if (mCursor.getCount() == 0) {
            showNoBook();
        }
        // Column names map position by position onto the view ids below. For example, the third
        // column, the thumbnail cover, binds to the row icon.
        String[] from = { "title", "author",
        		"_thumb_cover", "date", "rating" };

        final BookSimpleCursorAdapter adapter = new BookSimpleCursorAdapter(this, R.layout.shelves_grid_cell, mCursor, from,
                new int[] { R.id.shelves_list_row_title, R.id.shelves_list_row_author, R.id.shelves_list_row_icon, R.id.shelves_list_row_date, R.id.shelves_list_row_rating }, true);
        
        // Type-to-filter queries the same content URI. A non-null constraint becomes a book query
        // selection, while a null one returns every row; neither branch applies mSelection or
        // mSelectionArgs.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor;
				if ( constraint != null ) {
					String selection = LibraryContentProviderUtilities.getSelectionBookQuery(constraint.toString());
					cursor = managedQuery(mContentUri, null, selection, null, mSortOrder);
				} else {
					cursor = managedQuery(mContentUri, null, null, null, mSortOrder);
				}
				return cursor;
			}
		});
        
        // Add interactions to the GridView
        mListView = (AbsListView) findViewById(R.id.grid_list_view);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The outcome depends on mAction. Browsing modes open the book, pick returns its
                // URI, the add modes link the tapped book and stay open, and shortcut mode returns
                // a shortcut and finishes. The id is the row id from the cursor.
                final String action = mAction;
                if ( Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEARCH.equals(action) || IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL.equals(action) || 
                		IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION.equals(action) || IntentDefinitions.ACTION_VIEW_BOOKS_BY_AUTHOR.equals(action) ) {
                    IntentUtilities.doOpenBook(BookList.this, id);
                } else if ( Intent.ACTION_PICK.equals(action) ) {
                    // Example: tapping the row with id 42 returns the books content URI with /42
                    // appended.
                    setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Library.Books.CONTENT_URI, id)));
                    finish();
                } else if ( IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL.equals(action) ) {
                    // The target label id comes from the extras that opened this list. The requery
                    // afterwards refreshes the grid with the new association.
                    final long label_id = mExtras.getLong(IntentDefinitions.EXTRA_LABEL_ID);
                    LibraryContentProviderUtilities.getLabelAssociation(getContentResolver(), id, label_id);
                    showAddedLabelToBook(label_id, id);
                    mCursor.requery();
                } else if ( IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION.equals(action) ) {
                    final long collection_id = mExtras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID);
                    LibraryContentProviderUtilities.getCollectionAssociation(getContentResolver(), id, collection_id);
                    showAddedCollectionToBook(collection_id, id);
                    mCursor.requery();
                } else if ( Intent.ACTION_CREATE_SHORTCUT.equals(action) ) {
                	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_ADD_SHORTCUT);
                	Intent intent = new Intent();
                    // When no open-book intent is produced, the shortcut still carries its name
                    // and icon but no launch intent.
                    Intent shortcutIntent = IntentUtilities.getOpenBookIntent(BookList.this, id);
                    if (shortcutIntent != null) {
                    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    }
                    
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, LibraryContentProviderUtilities.getBookTitle(getContentResolver(), id));
                    try {
                    	// The icon is the book's thumbnail scaled to 60 by 72 pixels with
                    	// filtering. Any exception while resolving or decoding it falls back to
                    	// the launcher icon resource.
                    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(IOUtilities.getBitmapFromLocalUri(BookList.this, LibraryContentProviderUtilities.getBookThumbnailCoverUri(getContentResolver(), id).toString()), 60, 72, true));
                    } catch ( Exception e ) {
                    	Parcelable iconResource = Intent.ShortcutIconResource.fromContext(BookList.this, R.drawable.launcher_icon);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }

        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Each scroll callback reschedules the pass, so continuous scrolling keeps pushing
				// thumbnail loading back until scrolling has been quiet for the interval.
				scheduleLoadNextThumbnail();
			}			
		});
        // Start loading thumbnails now
        scheduleLoadNextThumbnail();
        
        // Add context menu and selection mode
        registerForContextMenu(mListView);
    }

    /**
     * Debounces thumbnail loading: removing any pending run before posting leaves at most one run
     * queued. Example: onScroll firing at 0, 30 and 60 ms yields a single run at about 160 ms.
     */
    private void scheduleLoadNextThumbnail() {
    	mHandler.removeCallbacks(loadThumbnailRunnable);
    	mHandler.postDelayed(loadThumbnailRunnable, LOAD_THUMBNAIL_INTERVAL);
    }
    
    /**
     * A single runnable instance is kept so that removeCallbacks can match and cancel the pending
     * post.
     */
    private final Runnable loadThumbnailRunnable = new Runnable() {
		public void run() {
	    	loadNextThumbnail();
		}
	};

    /**
     * Scans the visible child views in order and starts a task for the first one whose icon still
     * has a non-null URI tag; the break limits each pass to one task. When no such cell exists, no
     * task starts and nothing reschedules, so loading pauses until the next scroll or a new
     * adapter.
     */
    synchronized private void loadNextThumbnail() {
    	if ( mListView != null ) {
    		int count = mListView.getChildCount();
    		if ( count > 0 ) {
	    		for ( int i=0; i<count; i++ ) {
	    			View v = mListView.getChildAt(i);
	    			if ( v != null ) {
				    	ImageView imageView = (ImageView) v.findViewById(R.id.shelves_list_row_icon);
				    	if ( imageView != null ) {
				    		String imgUri = (String) imageView.getTag();
				    		if ( imgUri != null ) {
	    	    	    		// Load thumbnail
	    	    	    		mLoadThumbnailTask = (LoadThumbnailTask) new LoadThumbnailTask().execute(i);
	    	    	    		break;
				    		}
				    	}
	    			}
	    		}
    		}
    	}
    }
    
    /**
     * Cancels only a task that is still running, interrupting its thread. A pending or finished
     * task is left as it is, and the field keeps pointing at it.
     */
    private void onCancelThumbnailTask() {
        if (mLoadThumbnailTask != null && mLoadThumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadThumbnailTask.cancel(true);
            mLoadThumbnailTask = null;
        }
    }

	/**
	 * Asynchronous task used to load the thumbnails.
	 * 
	 * The task runs in background and returns null.
	 * The first parameter is the position of the element in the list of book items.
	 * The second parameter is not used.
	 * The third parameter is not used.
	 */
	private class LoadThumbnailTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// The parameter is an index among the visible child views, not an adapter position, so
			// the cell is looked up again with getChildAt. The decoded bitmap is stored in the
			// adapter under the tag URI, and a decode failure stores the default cover under the
			// same key.
			int position = params[0].intValue();
			AbsListView listView = mListView;
			if ( listView != null ) {
				BookSimpleCursorAdapter adapter = (BookSimpleCursorAdapter) listView.getAdapter();
				// Load the thumbnail
				View v = listView.getChildAt(position);
				if ( v != null ) {
					ImageView imageView = (ImageView) v.findViewById(R.id.shelves_list_row_icon);
					if ( imageView != null ) {
			    		String imgUri = (String) imageView.getTag();
			    		if ( imgUri != null ) {
			    			try {
								Bitmap bitmap = IOUtilities.getBitmapFromLocalUri(BookList.this, imgUri);
								adapter.addBitmap(imgUri, bitmap);
							} catch ( IllegalArgumentException e ) {
			    				if ( LOCAL_LOGV ) Log.e(TAG, "Bitmap could not be decoded", e);
								// Set default thumbnail, shown when onPostExecute rebinds the cell
								adapter.addBitmap(imgUri, BitmapFactory.decodeResource(getResources(), R.drawable.unknown_cover_90x120));
							} catch (IOException e) {
			    				if ( LOCAL_LOGV ) Log.e(TAG, "Bitmap could not be decoded", e);
								// Set default thumbnail, shown when onPostExecute rebinds the cell
								adapter.addBitmap(imgUri, BitmapFactory.decodeResource(getResources(), R.drawable.unknown_cover_90x120));
							}
			    		}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Back on the main thread, notifying the adapter rebinds the visible cells with the
			// stored bitmap. Rescheduling continues the chain with the next tagged cell.
			if ( mListView != null ) {
				// refresh adapter
				BookSimpleCursorAdapter adapter = (BookSimpleCursorAdapter) mListView.getAdapter();
				adapter.notifyDataSetChanged();

				// Reschedule thumbnail loading
				scheduleLoadNextThumbnail();
			}
		}
	}
    
    private Uri getContentUri(String action, Bundle extras) {
        // Defaults to all books. The label, collection and author actions narrow the URI with the
        // id or name from the extras, so those actions need their extra present.
        Uri contentUri = Library.Books.CONTENT_URI;
        if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL) ) {
            contentUri = Library.getUriBooksWithLabel(extras.getLong(IntentDefinitions.EXTRA_LABEL_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL) ) {
            contentUri = Library.getUriBooksWithoutLabel(extras.getLong(IntentDefinitions.EXTRA_LABEL_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION) ) {
            contentUri = Library.getUriBooksWithCollection(extras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION) ) {
            contentUri = Library.getUriBooksWithoutCollection(extras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_BY_AUTHOR) ) {
            contentUri = Library.getUriBooksFromAuthor(extras.getString(IntentDefinitions.EXTRA_AUTHOR_NAME));
        } 
        
        return contentUri;
    }

    private String getSelection(String action, Bundle extras) {
        // Only a search action yields a selection, built from the query extra. Every other action
        // leaves it null, so the query returns all rows of the content URI.
        String selection = null;
        if ( action.equals(Intent.ACTION_SEARCH) ) {
            GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_SEARCH);
            String query = extras.getString("query");
            selection = LibraryContentProviderUtilities.getSelectionBookQuery(query);
        } 
        return selection;
    }

    private String getTitle(String action, Bundle extras) {
        // Label and collection modes use the entity's name looked up by id, author mode uses the
        // author name extra, and search wraps the query in prefix and suffix strings. Any other
        // action keeps the generic book title.
        String title = getString(R.string.book_title);
        if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL) ) {
            title = LibraryContentProviderUtilities.getLabelName(this.getContentResolver(), extras.getLong(IntentDefinitions.EXTRA_LABEL_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL) ) {
            title = LibraryContentProviderUtilities.getLabelName(this.getContentResolver(), extras.getLong(IntentDefinitions.EXTRA_LABEL_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION) ) {
            title = LibraryContentProviderUtilities.getCollectionName(this.getContentResolver(), extras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION) ) {
            title = LibraryContentProviderUtilities.getCollectionName(this.getContentResolver(), extras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID));
        } else if ( action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_BY_AUTHOR) ) {
            title = mExtras.getString(IntentDefinitions.EXTRA_AUTHOR_NAME);
        } else if ( action.equals(Intent.ACTION_SEARCH) ) {
            String query = extras.getString("query");
            title = getString(R.string.book_title_search_prefix) + query + getString(R.string.book_title_search_suffix);
        }
        return title;
    }
    
    /**
     * Each observer requeries the shared cursor on any change. Registering with descendants
     * notified means changes to item URIs under each table URI trigger it too. The handlers are
     * created on the calling thread's looper, so onChange runs there.
     */
    private void registerContentObservers() {
        // Content observer on books table
        mContentsObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mCursor.requery();
            }
        };
        this.getContentResolver().registerContentObserver(Library.Books.CONTENT_URI, true, mContentsObserver);

        // Content observer on label/item association table
        mLabelsAssociationsObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mCursor.requery();
            }
        };
        this.getContentResolver().registerContentObserver(Library.LabelAssociations.CONTENT_URI, true, mLabelsAssociationsObserver);

        // Content observer on collection/item association table
        mCollectionsAssociationsObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                mCursor.requery();
            }
        };
        this.getContentResolver().registerContentObserver(Library.CollectionAssociations.CONTENT_URI, true, mCollectionsAssociationsObserver);
    }

    /**
     * Pairs with registerContentObservers and passes the same three observer instances back to the
     * resolver.
     */
    private void unregisterContentObservers() {
        this.getContentResolver().unregisterContentObserver(mContentsObserver);
        this.getContentResolver().unregisterContentObserver(mLabelsAssociationsObserver);
        this.getContentResolver().unregisterContentObserver(mCollectionsAssociationsObserver);
    }
    
    @Override
    protected void onDestroy() {
        // Removing the pending runnable first stops a new task from being started during teardown;
        // any task still running is then cancelled.
        super.onDestroy();
        // Cancel the scheduled thumbnail load and the thumbnail task
        mHandler.removeCallbacks(loadThumbnailRunnable);
        onCancelThumbnailTask();
        // Unregister content observers, unless onCreate opened a single book and returned first
        if (mContentsObserver != null) {
        	unregisterContentObservers();
        }
    }
    
    /**
     * Called on activity save to write initial values to the bundle.
     */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Writes the values onCreate reads back when the activity is recreated. The data key is
        // written only when there is data, which lets onCreate restore null.
        outState.putString("action", mAction);
        if (mData != null) {
            outState.putString("data", mData.toString());
        }
        outState.putString("type", mType);
        outState.putBundle("extras", mExtras);
        outState.putString("selection", mSelection);
        outState.putStringArray("selectionArgs", mSelectionArgs);
        outState.putString("sortOrder", mSortOrder);
	}

    /**
     * MENU
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shortcut mode shows no options menu. In the label or collection view modes, the shared
        // add-books item is made visible and retitled for that mode.
        boolean visible = false;

        final String action = mAction;
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            return visible;
        }

        try {
            getMenuInflater().inflate(R.menu.book_menu, menu);
            MenuItem item = null;
            if (action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL)) {
                item = menu.findItem(R.id.book_menu_view_labelcollection_item_add_books);
                if ( item != null ) {
                    item.setVisible(true).setTitle(getString(R.string.book_menu_view_label_item_add_books_title));
                }
            } else if (action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION)) {
                item = menu.findItem(R.id.book_menu_view_labelcollection_item_add_books);
                if ( item != null ) {
                    item.setVisible(true).setTitle(getString(R.string.book_menu_view_collection_item_add_books_title));
                }
            }
        } catch ( InflateException e ) {
            // A failed inflation returns false, so no menu is shown.
            return visible;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; any other id goes to the superclass.
        switch (item.getItemId()) {
            // Search
        case R.id.generic_menu_item_search:
            onSearchRequested();
            return true;

            // Home
        case R.id.generic_menu_item_home:
            // The clear-top flag brings an existing home screen forward and closes the activities
            // above it.
            startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;

            // Author list
        case R.id.book_menu_item_author_list:
            GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_AUTHORLIST);
            startActivity(new Intent(this, AuthorList.class).setAction(Intent.ACTION_VIEW).setDataAndType(Uri.EMPTY, Library.Authors.CONTENT_TYPE));
            return true;

            // Tag list
        case R.id.book_menu_item_label_list:
        	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_TAGLIST);
            startActivity(new Intent(this, LabelList.class).setAction(Intent.ACTION_VIEW).setData(Library.Labels.CONTENT_URI));
            return true;

            // Collection list
        case R.id.book_menu_item_collection_list:
        	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_COLLECTIONLIST);
            startActivity(new Intent(this, CollectionList.class).setAction(Intent.ACTION_VIEW).setData(Library.Collections.CONTENT_URI));
            return true;

            // Start book list activity to add books to a label/collection
        case R.id.book_menu_view_labelcollection_item_add_books:
            final String action = mAction;
            if (action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL)) {
                // Opens another instance of this list in add mode for the same label id. The
                // requery refreshes this list right away, and the observers refresh it again when
                // associations change.
                startActivity(new Intent(this, BookList.class).setAction(IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL).setData(Library.Books.CONTENT_URI).putExtra(IntentDefinitions.EXTRA_LABEL_ID, mExtras.getLong(IntentDefinitions.EXTRA_LABEL_ID)));
                mCursor.requery();
            } else if (action.equals(IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION)) {
                startActivity(new Intent(this, BookList.class).setAction(IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION).setData(Library.Books.CONTENT_URI).putExtra(IntentDefinitions.EXTRA_COLLECTION_ID, mExtras.getLong(IntentDefinitions.EXTRA_COLLECTION_ID)));
                mCursor.requery();
            }
            return true;

            // Sorting options
        case R.id.book_menu_item_sort:
        	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKLIST_SORT);
            // Uses the managed dialog id, so onCreateDialog builds the dialog on the first request
            // and later requests reuse it.
            showDialog(R.id.book_menu_item_sort);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * CONTEXT MENU
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items come from the book context menu resource; handling a selection is left to the
        // superclass.
        getMenuInflater().inflate(R.menu.book_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    /**
     * DIALOGS
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The preselected item matches the current sort order, and an order outside the five
        // listed gives -1, so nothing is checked. Picking an item sets the order, rebuilds the
        // adapter with a new query, saves the order and dismisses the dialog.
        Dialog dialog = null;
        switch (id) {
        case R.id.book_menu_item_sort:

                final CharSequence[] sortItems = { getText(R.string.book_dialog_sort_by_title),
                		getText(R.string.book_dialog_sort_by_author), getText(R.string.book_dialog_sort_by_download_date),
                		getText(R.string.book_dialog_sort_by_last_read_date), getText(R.string.book_dialog_sort_by_rating) };
                int selected = -1;
                if ("title ASC".equals(mSortOrder)) {
                    selected = 0;
                } else if ("author ASC".equals(mSortOrder)) {
                    selected = 1;
                } else if ("created_date DESC".equals(mSortOrder)) {
                    selected = 2;
                } else if ("last_date DESC".equals(mSortOrder)) {
                    selected = 3;
                } else if ("rating DESC".equals(mSortOrder)) {
                	selected = 4;
                }

                dialog = new AlertDialog.Builder(BookList.this).setTitle(R.string.book_dialog_sort_title).setSingleChoiceItems(sortItems, selected, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Example: choosing the third item sets created_date DESC, so the list
                        // sorts by created date with the latest first.
                        switch (which) {
                        case 0:
                            mSortOrder = "title ASC";
                            setAdapter();
                            break;
                        case 1:
                            mSortOrder = "author ASC";
                            setAdapter();
                            break;
                        case 2:
                            mSortOrder = "created_date DESC";
                            setAdapter();
                            break;
                        case 3:
                            mSortOrder = "last_date DESC";
                            setAdapter();
                            break;
                        case 4:
                            mSortOrder = "rating DESC";
                            setAdapter();
                            break;
                        }
                        persistSortOrder(mSortOrder);
                        dismissDialog(R.id.book_menu_item_sort);
                    }

                }).setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onSearchRequested() {
    	// Search is turned off while picking a shortcut, in line with the options menu being
    	// hidden in that mode.
    	if ( Intent.ACTION_CREATE_SHORTCUT.equals(mAction) ) {
    		return false;
    	} else {
    		return super.onSearchRequested();
    	}
    }

    /**
     * Requery the list items.
     */
    @Override
    protected void onRequeryCursor() {
        // Re-runs the current query on the existing cursor instead of building a new adapter.
        mCursor.requery();
    }
    
    /** 
     * Notification functions.
     */
    private void showNoBook() {
        Toast.makeText(getApplicationContext(), R.string.toast_no_book, Toast.LENGTH_LONG).show();
    }

    /**
     * The label toast reads prefix, label name, middle, book title, suffix. The collection toast
     * below puts the book title before the collection name.
     */
    private void showAddedLabelToBook(long label_id, long book_id) {
        String labelName = LibraryContentProviderUtilities.getLabelName(getContentResolver(), label_id);
        String bookName = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), book_id);
        CharSequence text = new StringBuilder().append(getText(R.string.toast_add_label_to_book_prefix)).append(labelName).append(getText(R.string.toast_add_label_to_book_mid)).append(bookName)
                .append(getText(R.string.toast_add_label_to_book_suffix));
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    private void showAddedCollectionToBook(long collection_id, long book_id) {
        String collectionName = LibraryContentProviderUtilities.getCollectionName(getContentResolver(), collection_id);
        String bookName = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), book_id);
        CharSequence text = new StringBuilder().append(getText(R.string.toast_add_book_to_collection_prefix)).append(bookName).append(getText(R.string.toast_add_book_to_collection_mid)).append(collectionName)
                .append(getText(R.string.toast_add_book_to_collection_suffix));
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

	@Override
	protected BookSimpleCursorAdapter getBookSimpleCursorAdapter() {
		// Returns null until setAdapter has found the grid view.
		BookSimpleCursorAdapter adapter = null;
		if ( mListView != null ) {
			adapter = (BookSimpleCursorAdapter) mListView.getAdapter();
		}
		return adapter;
	}

    private void persistSortOrder(String order) {
        // commit writes synchronously. getSortOrder reads this key when a later creation starts
        // without a saved bundle.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(PREFERENCE_BOOK_SORT_ORDER, order);
        prefEditor.commit();
    }

    private String getSortOrder() {
        // Falls back to title ASC when no order has been saved.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultOrder = "title ASC";
        return settings.getString(PREFERENCE_BOOK_SORT_ORDER, defaultOrder);
    }

}
