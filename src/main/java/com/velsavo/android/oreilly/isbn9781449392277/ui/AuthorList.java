/*
 * Lists each distinct author in the books provider with a count of their books, and lets the user
 * open, rename or delete an author's books. onCreate restores the sort order and pending position,
 * then setView queries the books, groups the rows by author into maps bound through a
 * SimpleAdapter, and wires up item clicks and the context menu. A ContentObserver reruns setView
 * whenever the books URI changes, and onDestroy unregisters it. Rename and delete start in
 * onContextItemSelected, which stores the row in mAuthorPosition and shows a dialog whose OK
 * button calls onRenameAuthor or onDeleteAuthor.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.intent.IntentDefinitions;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.velsavo.android.oreilly.isbn9781449392277.view.ShelvesListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthorList extends Activity {
    private static final String TAG = "TestAuthorList";
    private final static boolean LOCAL_LOGV = false;

    /**
     * ORDER BY clause passed to the query, "author ASC" unless restored from the saved bundle.
     * Groups are appended in the order authors first appear in the cursor, so this decides the
     * order of the rows.
     */
    private String mSortOrder;
    private Cursor mCursor;
    private ContentObserver mContentsObserver;
    SimpleAdapter mAdapter;

    /**
     * Row of the author chosen from the context menu, or -1 when nothing is pending. The dialog
     * callbacks read it and reset it to -1, so a repeated confirm finds -1 and does nothing.
     */
    private int mAuthorPosition = -1;

    @Override    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // restore state if provided
        if (savedInstanceState != null) {
            // Restoring the pending position lets a managed dialog that is shown again after
            // recreation still target the same row.
            mAuthorPosition = savedInstanceState.getInt("authorPosition");            
            mSortOrder = savedInstanceState.getString("sortOrder");
        }
        else {
        	mSortOrder = "author ASC";
        }
        
     // Set the view
		setContentView(R.layout.shelves_list_view);

		// Set the shelf title
		setTitle(R.string.author_title);
		
		// Set the content of the view
		setView();

		// Watch the library for changes
		registerContentObservers();
    }

    // Builds the list of authors, counting the books of each one
    private void setView()
    {
        
    	ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    	Map<String,Object> item = null;
    	int itemCount;
    	boolean itemCountWasUpdated;
    	
    	// managedQuery ties the cursor to the activity lifecycle; setView runs again on every
    	// change, so the previous cursor is released first.
    	if (mCursor != null) {
    		stopManagingCursor(mCursor);
    		mCursor.close();
    	}
    	mCursor = managedQuery(Library.Books.CONTENT_URI,
    						   null, // All the columns
    						   null, // Return all records
    						   null, // No selection args
    						   mSortOrder);

    	// Create the list
        if (mCursor.moveToFirst()) {
        	do {
        		// getColumnIndexOrThrow throws IllegalArgumentException if the provider returns no
        		// author column.
        		final String author = mCursor.getString(mCursor.getColumnIndexOrThrow("author"));

        		itemCountWasUpdated = false;

        		// Scans the groups built so far. containsValue compares the author string against
        		// each map's values; COUNT holds an Integer, so only the AUTHOR entry can match.
        		// For example, rows Ann, Bob, Ann give [Ann→2, Bob→1]. The cost grows with rows
        		// times distinct authors.
        		for (Map<String, Object> listItem : list) {
        			if (!listItem.containsValue(author)) {
        				continue;
        			}

        			// Update the count
        			itemCount = (Integer) listItem.get("COUNT");
        			itemCount++;
        			listItem.remove("COUNT");
        			listItem.put("COUNT", itemCount);
        			itemCountWasUpdated = true;
        			break;
        		}

        		// No existing group matched, so this row's author starts a new group with a count
        		// of 1.
        		if (!itemCountWasUpdated) {
        			// Create a new entry
        			item = new HashMap<String,Object>();
        			item.put("AUTHOR", author);
        			item.put("COUNT", 1);
        			list.add(item);
        		}
        	} while (mCursor.moveToNext());
        }
        
        // Map the content of the list
        final String[] from = {"AUTHOR"};
        // Only AUTHOR is bound, to the row title; the COUNT value is not shown by this mapping.
        final int[] to = {R.id.shelves_list_menu_row_title};

        // SimpleAdapter only binds the title, so getView is overridden to make the expander image
        // visible on every row.
        mAdapter = new SimpleAdapter(this, list, R.layout.shelves_list_row, from, to) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View	view;
        		ImageView	expandableImageView;
        		
        		view = super.getView(position, convertView, parent);
        		if (view == null) {
        			view = View.inflate(AuthorList.this, R.layout.shelves_list_row, null);
        		}
				
    			expandableImageView = (ImageView) view.findViewById(R.id.shelves_list_menu_row_image);
				expandableImageView.setVisibility(View.VISIBLE);
				expandableImageView.setImageResource(R.drawable.expander_ic_minimized);
    			
    			return view;
        	}
        };
        
        final ShelvesListView listView = (ShelvesListView) findViewById(R.id.shelves_list_view);
        listView.setAdapter(mAdapter);
        // A tap opens BookList filtered to the author whose map sits at the tapped position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Go to the BookList
		        startActivity(new Intent(AuthorList.this, BookList.class)
						  .setAction(IntentDefinitions.ACTION_VIEW_BOOKS_BY_AUTHOR)
						  .setData(Library.Books.CONTENT_URI)
						  .putExtra(IntentDefinitions.EXTRA_AUTHOR_NAME, getAuthorNameFromPosition(position)));
			}
    	});
        // Long presses on the list are then served by onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(listView);
    }
    
	/**
	 * Writes the title into the layout's shelf_title view. That view exists only after
	 * setContentView, which is why onCreate sets the title afterwards; without the view, the
	 * window title is used instead.
	 */
	@Override
	public void setTitle(CharSequence title) {
		final TextView titleTextView;

    	titleTextView = (TextView) findViewById(R.id.shelf_title);
    	if (titleTextView != null) {
    		titleTextView.setText(title);
    	}
    	else {
    		// Set the default text
    		super.setTitle(title);
    	}
	}
	
	private void registerContentObservers() {
        final Handler	h;

        h = new Handler();
    	// The Handler is created on the UI thread, so onChange, and the setView it calls, run on
    	// the main thread, where touching views is allowed.
    	mContentsObserver = new ContentObserver(h) {
    		@Override
    		public void onChange(boolean selfChange) {
    			super.onChange(selfChange);
    			setView();
    		}
    	};
		//
		// Register the content observer for the books CONTENT_URI
		//
        final ContentResolver	resolver = getContentResolver();
        // Passing true for notifyForDescendents makes changes to any URI below the books URI
        // trigger a refresh as well.
        resolver.registerContentObserver(Library.Books.CONTENT_URI, true, mContentsObserver);
	}
	
	private void unregisterContentObservers() {
		final ContentResolver	resolver = getContentResolver();
		resolver.unregisterContentObserver(mContentsObserver);
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops the resolver from calling setView on a destroyed activity.
		unregisterContentObservers();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save state
        super.onSaveInstanceState(outState);
        outState.putInt("authorPosition", mAuthorPosition);     
        outState.putString("sortOrder", mSortOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean success = true;
    	// If the menu resource fails to inflate, returning false means no options menu is shown.
    	try {
    		getMenuInflater().inflate(R.menu.author_menu, menu);
    	}
    	catch (InflateException ie) {
    		success = false;
    	}
        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = true;
        switch (item.getItemId()) {
        case R.id.generic_menu_item_search:
            onSearchRequested();
            break;

        case R.id.generic_menu_item_home:
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeScreen and finishes the
            // activities above it in the task.
            startActivity(new Intent(this, HomeScreen.class)
    					  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;

        default:
        	success = super.onOptionsItemSelected(item);
            break;
        }
        return success;
    }
    /**
     * Builds each dialog once per id; the Activity then caches it, and onPrepareDialog refreshes
     * it before every showing. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
        AlertDialog.Builder builder;
        LayoutInflater factory;
        final View textEntryView;

        dialog = null;
        switch (id) {
        case R.id.author_context_menu_item_rename:
	        // Create a dialog asking the user for the author new name
            factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.author_dialog_rename_author, null);
            
	        builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.author_dialog_rename_author_title); 
            builder.setView(textEntryView);
            builder.setPositiveButton(
        		R.string.generic_dialog_ok,
        		new DialogInterface.OnClickListener() {
		            public void onClick(
                		final DialogInterface dialog, 
			            final int whichButton)
		            {
                		EditText textView;
                		String name;

			            // Reads the typed name and clears the field before renaming. The field is
			            // refilled from mAuthorPosition the next time the dialog is shown.
			            textView = (EditText) textEntryView.findViewById(R.id.author_dialog_rename_author_edit); 
                		name = textView.getText().toString();
                		textView.setText("");
                		onRenameAuthor(name);
		            }
        	    }
            );
            builder.setNegativeButton(
        		R.string.generic_dialog_cancel,
        		new DialogInterface.OnClickListener() {
		            public void onClick(
                		final DialogInterface dialog, 
			            final int whichButton)
		            {
			            // removeDialog discards the cached dialog, so the next showDialog builds a
			            // fresh one through onCreateDialog.
			            removeDialog(R.id.author_context_menu_item_rename);
		            }
        	    }
            );
            builder.setOnCancelListener(
        		new DialogInterface.OnCancelListener() {
	        		public void onCancel(
		        		final DialogInterface dialog) 
			        {
				        removeDialog(R.id.author_context_menu_item_rename);
			        }
		        }
            );
            
            dialog = builder.create();
        	break;

        case R.id.author_context_menu_item_delete:
	        // Create a dialog asking the user for a delete confirmation
	        builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.author_dialog_delete_author_dialog_title); 
            builder.setPositiveButton(
        		R.string.generic_dialog_ok,
        		new DialogInterface.OnClickListener() {
		            public void onClick(
                		final DialogInterface dialog, 
			            final int whichButton)
        		    {
	            		onDeleteAuthor();
		            }
        	    }
            );
            builder.setNegativeButton(
        		R.string.generic_dialog_cancel,
        		new DialogInterface.OnClickListener() {
        		    public void onClick(
                		final DialogInterface dialog, 
			            final int whichButton)
                    {
                    }
                }
            );
            
            dialog = builder.create();
            break;
        }
        
		return dialog;
    }
       
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	EditText editText;
        
        // Runs before every showing of a dialog, so the rename box always starts with the current
        // name of the selected author.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case R.id.author_context_menu_item_rename:
        	editText = (EditText) dialog.findViewById(R.id.author_dialog_rename_author_edit); 
        	editText.setText(getAuthorNameFromPosition(mAuthorPosition));
        	break;
        }
    }
    
    /**
     * Each adapter item is one of the HashMaps built in setView. The unchecked cast is used only
     * to read its AUTHOR string.
     */
    private String getAuthorNameFromPosition(int position)
    {
        Map<String,String>	map;

        map = (Map<String, String>) mAdapter.getItem(position);
        return map.get("AUTHOR");
    }
            
    private void onRenameAuthor(String name)
    {
        int position;
        String oldName;
        CharSequence text;
        
        // The position is copied and cleared before any work, so a stale or repeated callback sees
        // -1 and skips the rename.
        position = mAuthorPosition;
        mAuthorPosition = -1;
        if (position != -1) {
            oldName = getAuthorNameFromPosition(position);
            LibraryContentProviderUtilities.renameAuthor(getContentResolver(), oldName, name);
            text = new StringBuilder().append(getText(R.string.toast_rename_author_prefix))
            						  .append(oldName)
            						  .append(getText(R.string.toast_rename_author_mid))
            						  .append(name)
            						  .append(getText(R.string.toast_rename_author_suffix))
            						  .toString();
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            // Rebuilds the list right after the rename, without waiting for the observer.
            setView();
        }
    }
    
    private void onDeleteAuthor()
    {
        String authorName;
        int position;
        CharSequence text;
        
        position = mAuthorPosition;
        mAuthorPosition = -1;
        if (position != -1) {
            authorName = getAuthorNameFromPosition(position);
            
            // Deletes the author's books through the provider, then backs up the library database
            // file.
            LibraryContentProviderUtilities.deleteAuthor(getApplicationContext(), authorName);
			try {
				// A failed backup drops its IOException, and the toast and refresh still happen.
				LibraryIOUtilities.backupLibraryDb(getApplicationContext());
			}
			catch (IOException e) {
			}

			text = new StringBuilder().append(getText(R.string.toast_delete_all_from_author_prefix))
									  .append(authorName)
									  .append(getText(R.string.toast_delete_all_from_author_suffix))
									  .toString();
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

			//
			// Update this Activity
			setView();
        }
    }       
    
  @Override
  public void onCreateContextMenu(
          final ContextMenu menu,
          final View v,
          final ContextMenu.ContextMenuInfo menuInfo)
  {
      super.onCreateContextMenu(menu, v, menuInfo);

      final MenuInflater inflater = getMenuInflater();
      // The menu offers open, rename and delete, which are handled by onContextItemSelected.
      inflater.inflate(R.menu.author_context, menu);
  }

  @Override
  public boolean onContextItemSelected(
          final MenuItem item)
  {
      final AdapterView.AdapterContextMenuInfo menuInfo;
      final int position;
      boolean success = true;

      // For a ListView context menu the info is an AdapterContextMenuInfo, and its position is the
      // row index used by getAuthorNameFromPosition.
      menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      position = menuInfo.position;
      switch (item.getItemId()) {
	      case R.id.author_context_menu_item_open:
	    	  //Analytics record view called
	    	  GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_AUTHORCONTEXT_OPEN);
	    	  
	    	  // Go to the BookList
	    	  startActivity(new Intent(AuthorList.this, BookList.class)
	    	  					.setAction(IntentDefinitions.ACTION_VIEW_BOOKS_BY_AUTHOR)
	    	  					.setData(Library.Books.CONTENT_URI)
	    	  					.putExtra(IntentDefinitions.EXTRA_AUTHOR_NAME, getAuthorNameFromPosition(position)));
	    	  break;
	
	      case R.id.author_context_menu_item_rename:
	    	  //Analytics record view called
	    	  GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_AUTHORCONTEXT_RENAME);
	    	
	    	  // Rename
	    	  mAuthorPosition = position;
	    	  // showDialog triggers onPrepareDialog, which reads the position stored just above to
	    	  // fill in the current name.
	    	  showDialog(R.id.author_context_menu_item_rename); 
	    	  break;
	      
	      case R.id.author_context_menu_item_delete:
	    	  //Analytics record view called
	    	  GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_AUTHORCONTEXT_DELETE);
	    	  // The confirmation's OK handler, onDeleteAuthor, deletes the author at this stored
	    	  // position.
	    	  mAuthorPosition = position;
	    	  showDialog(R.id.author_context_menu_item_delete);
	    	  break;
	
	      default:
		      // Ids this menu does not define go to the superclass.
		      success = super.onContextItemSelected(item);
		      break;
      }
      
      return success;
  }
}
