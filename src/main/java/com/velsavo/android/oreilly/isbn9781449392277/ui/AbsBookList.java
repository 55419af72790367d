package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

/**
 * Base activity for book lists. This includes the book context menu and
 * the book-related dialogs (book details, change title, change author,
 * change rating, edit labels, edit collections, delete book).
 */
abstract class AbsBookList extends Activity {
	private static final String TAG = "AbsBookList";
	private static final boolean LOCAL_LOGV = false;
    
    private BookDetailAdapter mDetailAdapter;

    /** Book whose cover is being picked. Set in onPickCover and used once the pick cover
     * activity returns. -1 when no book is pending.
     */
    private long mBookId = -1L;    
    
    // Dialog codes
    private static final int EDIT_TITLE = 423453; 
    private static final int EDIT_AUTHOR = 423454;
    private static final int EDIT_RATING = 423455;
    private static final int EDIT_LABELS = 423456;
    private static final int EDIT_COLLECTIONS = 423457;
    
    // Handles orientation change
    private static final String STATE_DIALOG_BOOK_ID = "book_id";
    private static final String STATE_DIALOG_ITEMS_ID = "dialog_items_id";
    private static final String STATE_DIALOG_ITEMS_CHECKED = "dialog_items_checked";
    
    /** Book the dialogs currently work on. Set before showing the book detail or delete dialog
     * and used by the change title, change author, change rating, labels and collections dialogs.
     * Reset to -1 when the detail dialog is cancelled or the book is deleted.
     */
    private long mDialogBookId;
    
    /** Stores the labels and collections in their original order when calling multiple list. */
    private long[] mDialogItemsIds;
    /** Stores the labels and collections checkable state when calling multiple list. */
    private boolean[] mDialogItemsChecked;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
         	// Restores information for dialogs
            onRestoreDialogState(savedInstanceState);
            onRestorePickCoverState(savedInstanceState);
        }        
    }
    
    
	protected abstract BookSimpleCursorAdapter getBookSimpleCursorAdapter(); 
    protected abstract void onRequeryCursor();
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	onSaveDialogState(outState);
    	onSavePickCoverState(outState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The context menu id is the list row id, which is used as the book id by every action
        // below.
        Long bookId = info.id;
        switch (item.getItemId()) {
            case R.id.book_context_menu_item_open:
	    		GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_OPEN);
            	IntentUtilities.doOpenBook(this, bookId);                   
                return true;
                
            case R.id.book_context_menu_item_edit:
	    		GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_EDIT);
            	// Update dialog book ID to present the detail dialog for current book
            	// Then show dialog
            	mDialogBookId = bookId;
                showDialog(R.id.book_context_menu_item_edit);
                return true;
                
            case R.id.book_context_menu_item_pick_cover:
	    		GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGECOVER);	            	
                onPickCover(bookId);
                return true;
                
            case R.id.book_context_menu_item_delete:            	
            	// Trigger the create dialog callback with passing the dialog ID
            	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_DELETE);
            	mDialogBookId = bookId;
                showDialog(R.id.book_context_menu_item_delete);
                return true;
                
            case R.id.book_context_menu_item_remove_current:
            	GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_REMOVECURRENT);            	
            	String bookTitle = LibraryContentProviderUtilities.getBookTitle(this.getContentResolver(), 
            			bookId);
            	// The toast appears only when the book was actually removed from the current
            	// books.
            	if (LibraryContentProviderUtilities.removeFromCurrentBooks(this.getContentResolver(), bookId)) {
            		Toast.makeText(this, getText(R.string.toast_remove_book_from_current_prefix) + bookTitle 
            				+ getText(R.string.toast_remove_book_from_current_suffix), Toast.LENGTH_SHORT).show();
            	}            	
                return true;
                
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    
 	/********************************/
	/* Pick Cover Activity Result support
	/********************************/	
    private void onRestorePickCoverState(Bundle savedInstanceState) {
    	// A missing key yields 0 rather than -1, so a bundle without it leaves a book id of 0
    	// pending.
    	mBookId = savedInstanceState.getLong("bookId");
    }
    
    private void onSavePickCoverState(Bundle outState) {
    	outState.putLong("bookId", mBookId);
    }
    
    /** Starts activity to select the cover picture. */
    private void onPickCover(long bookId) {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*"); 
        intent.putExtra("crop", "true");
        // Crop to the aspect ratio of the cover
        int width = ImageUtilities.getCoverWidth();
        int height = ImageUtilities.getCoverHeight();
        intent.putExtra("aspectX", 1000);
        // Aspect ratio is given as 1000 by a scaled height so integer division keeps three digits
        // of precision; for example a 300x400 cover gives aspectX 1000 and aspectY 1333.
        intent.putExtra("aspectY", 1000 * height / width);
        // Request an output slightly smaller than the cover size
        intent.putExtra("outputX", (int) (width * 0.99));
        intent.putExtra("outputY", (int) (height * 0.99));
        intent.putExtra("return-data", true);
        mBookId = bookId;
        
        try {
            // With no activity able to pick an image, the request is dropped silently and the book
            // stays pending until the next pick.
            startActivityForResult(intent, R.id.book_context_menu_item_pick_cover);
        } catch (ActivityNotFoundException e) {
            // No component to complete the activity
        }        	
    }
    
    /** Stores the picked cover image for the book and refreshes the list and detail views. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any cancelled or failed result is ignored and keeps the pending book id unchanged.
    	if (resultCode != RESULT_OK) {
    		return;
    	}
    	
    	switch (requestCode) {
	    	case R.id.book_context_menu_item_pick_cover:
	    		// The pending book is read and reset to -1 before anything else, so a second
	    		// result or an early return can never reuse a stale book id.
	    		long bookId = mBookId;
	    		mBookId = -1L;
	        	// The crop activity returns the picture inline because "return-data" was
	        	// requested; a missing extra yields null and the result is ignored below.
	        	Bitmap bitmap = data.getParcelableExtra("data");
	        	
        		// Make sure book exists
        		if (bookId == -1L || bitmap == null) {
        			return;
        		}
        		
        		// Update cover and thumbnail
	        	try {
	        		// Any failure while storing the cover is swallowed, so the list and detail
	        		// views are refreshed only after a successful save.
	        		LibraryIOUtilities.setCoverAndThumbnail(this.getContentResolver(), bookId, bitmap);
	        		// Need to notify catalog to update the cover
	        		onRequeryCursor();
	        		// Invalidate the detail page's cover
	        		if (mDetailAdapter != null)
	        			mDetailAdapter.invalidateCoverImage();
	        		// Clear the cached bitmaps so that the catalog reloads the covers
	        		BookSimpleCursorAdapter adapter = getBookSimpleCursorAdapter();
	        		if (adapter != null) {
	        			adapter.clearBitmaps();
		        		adapter.notifyDataSetChanged();
	        		}
	        	} catch (Exception e) {
	        		// Error while saving the cover, do not save the book's cover.
	        	}
                return;
	    		
	    	
	    	default:
	    		break;
    	}
    }    
	
    /********************************/
	/* Dialog support
	/********************************/		
    private void onRestoreDialogState(Bundle savedInstanceState) {
    	// Restores the information concerning the current book that change collections,
    	// change labels and other book-related dialogs might need
    	mDialogBookId = savedInstanceState.getLong(STATE_DIALOG_BOOK_ID);
    	// These arrays are null when no labels or collections dialog was open, because every exit
    	// path of those dialogs clears them before the state is saved.
    	mDialogItemsIds = savedInstanceState.getLongArray(STATE_DIALOG_ITEMS_ID);
    	mDialogItemsChecked = savedInstanceState.getBooleanArray(STATE_DIALOG_ITEMS_CHECKED);
    }
    
    private void onSaveDialogState(Bundle outState) {
    	outState.putLong(STATE_DIALOG_BOOK_ID, mDialogBookId);
    	outState.putLongArray(STATE_DIALOG_ITEMS_ID, mDialogItemsIds);
    	outState.putBooleanArray(STATE_DIALOG_ITEMS_CHECKED, mDialogItemsChecked);    	
    }
    
    /** Android callback for creating dialogs that are managed (save and restore their state) by the
     * activity. The ID is either one of the dialog codes or the R.id of the context menu item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch (id) {
            case EDIT_TITLE: {
                LayoutInflater inflater = LayoutInflater.from(this);
                final View textEntryView = inflater.inflate(R.layout.book_dialog_rename_book, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.book_dialog_rename_book_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            /* User clicked OK so do some stuff */
                            EditText titleEdit = (EditText) textEntryView.findViewById(R.id.book_dialog_rename_book_edit);
                            String title = titleEdit.getText().toString();
                            ContentValues cv = new ContentValues();
                            cv.put("title", title);
                            AbsBookList.this.getContentResolver().update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mDialogBookId), 
                                    cv, null, null);
                            
                            // Update the book detail 
                            mDetailAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Don't do anything
                        }
                    })
                    .create();
                break;
            }

            case EDIT_AUTHOR: {
                LayoutInflater inflater = LayoutInflater.from(this);
                final View textEntryView = inflater.inflate(R.layout.author_dialog_rename_author, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.author_dialog_rename_author_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            /* User clicked OK so do some stuff */
                            EditText authorEdit = (EditText) textEntryView.findViewById(R.id.author_dialog_rename_author_edit);
                            String author = authorEdit.getText().toString();
                            ContentValues cv = new ContentValues();
                            cv.put("author", author);
                            AbsBookList.this.getContentResolver().update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mDialogBookId), 
                                    cv, null, null);
                            
                            // Update the book detail 
                            mDetailAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Don't do anything
                        }
                    })
                    .create();
                break;
            }
            	        	
	        case EDIT_RATING: {
	            // Inflate view for rating bar
	            LayoutInflater inflater = LayoutInflater.from(this);
	            final View textEntryView = inflater.inflate(R.layout.book_dialog_rate_book, null);
	            dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.book_dialog_rate_book_title)
	                .setView(textEntryView)
	                .setPositiveButton(R.string.generic_dialog_ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            // User clicked OK so do some stuff 
	                            RatingBar ratingBar = (RatingBar) textEntryView.findViewById(R.id.book_dialog_rate_book_ratingbar);
	                            float rating = ratingBar.getRating();
	                            ContentValues cv = new ContentValues();
	                            cv.put("rating", Float.valueOf(rating));
	                            AbsBookList.this.getContentResolver().update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mDialogBookId),
	                                cv, null, null);
	                            
	                            // Update the book detail 
	                            mDetailAdapter.notifyDataSetChanged();
	                        }
	                    })
	                .setNegativeButton(R.string.generic_dialog_cancel,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                // Don't do anything
	                            }
	                        })
	                .create();
	            break;
	        }        
	        	        
	        case EDIT_LABELS: {
	        	// The book id is captured here so the OK handler keeps working on this book even
	        	// if mDialogBookId changes while the dialog is open.
	        	final long bookId = mDialogBookId;
	        	// The cursor is not managed by the activity, which would requery it on restart; it
	        	// is closed as soon as the names, ids and checked states are copied into arrays.
	        	final Cursor cursor = getContentResolver().query(Library.Labels.CONTENT_URI, null, null, null, null);
	        	final int numberOfItems = cursor.getCount();             
	            final String[] items = new String[numberOfItems];
	            // The id and checked arrays are fields rather than locals so they survive an
	            // orientation change through onSaveDialogState and onRestoreDialogState.
	            mDialogItemsIds = new long[numberOfItems];
	            mDialogItemsChecked = new boolean[numberOfItems];
	        	final int nameColumn = cursor.getColumnIndexOrThrow("name");
	        	final int idColumn = cursor.getColumnIndexOrThrow("_id");
	        	
	        	// Collect every label and their current checked state
	            for (int index = 0; index < numberOfItems; index++) {
	            	// If a position cannot be reached, that slot keeps a null name, a zero id and
	            	// an unchecked state.
	            	if (cursor.moveToPosition(index)) {
	            		// Add label to current list of labels
	            		items[index] = cursor.getString(nameColumn);
	            		// Remember the ID of this label
	            		long itemId = cursor.getLong(idColumn);
	            		mDialogItemsIds[index] = itemId;
	            		// Check if there is an association between this book and this label
	            		if (LibraryContentProviderUtilities.labelAssociationExists(this.getContentResolver(),
	            				itemId, bookId)) {
	            			mDialogItemsChecked[index] = true;
	            		} else {
	            			mDialogItemsChecked[index] = false;
	            		}
	            	}
				}
	            cursor.close();           
	            
	            // The checked array passed here is the same array the click listener updates, so
	            // the list and the saved state stay in step.
	            dialog = new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_edit_labels_title)
	            .setMultiChoiceItems(
	            	items, 
	            	mDialogItemsChecked,	            	
	                new DialogInterface.OnMultiChoiceClickListener() {
	                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                    	// Update checked state
	                    	mDialogItemsChecked[which] = isChecked;
	                    }
	                }
	            ).setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked OK so do some stuff 
                    	removeDialog(EDIT_LABELS);

                    	// Update the associations between the book and the labels                    	
                    	int numberOfItems = mDialogItemsIds.length;
                    	ContentResolver resolver = AbsBookList.this.getContentResolver();
                        for (int index = 0; index < numberOfItems; index++) {
                        	if (mDialogItemsChecked[index]) {
                        		// Make sure there is an association
                				LibraryContentProviderUtilities.getLabelAssociation(resolver, bookId, mDialogItemsIds[index]);
                        	} else {
                        		// Remove any association
                        		LibraryContentProviderUtilities.removeLabelAssociation(resolver, bookId, mDialogItemsIds[index]);
                        	}
                        }                        	
                        // Both arrays are cleared on OK, cancel and back so no stale selection is
                        // saved with the instance state.
                        mDialogItemsIds = null; 
                        mDialogItemsChecked = null;
                    }
                }
            ).setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancel and back follow the same cleanup as OK so the dialog is rebuilt next
                	// time and the arrays do not outlive it.
                	removeDialog(EDIT_LABELS);
                	mDialogItemsIds = null;
                	mDialogItemsChecked = null;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(EDIT_LABELS);
					mDialogItemsIds = null;
                	mDialogItemsChecked = null;
				}
            })
            .create();
	            
	            break;
	        }
	        
	        case EDIT_COLLECTIONS: {
	        	// Collections follow the same pattern as labels: ids and checked states are
	        	// captured in cursor order and written back on OK.
	        	final long bookId = mDialogBookId;
	        	final Cursor cursor = getContentResolver().query(Library.Collections.CONTENT_URI, null, null, null, null);
	        	final int numberOfItems = cursor.getCount();             
	            final String[] items = new String[numberOfItems];
	            mDialogItemsIds = new long[numberOfItems];
	            mDialogItemsChecked = new boolean[numberOfItems];
	        	final int nameColumn = cursor.getColumnIndexOrThrow("name");
	        	final int idColumn = cursor.getColumnIndexOrThrow("_id");
	        	
	        	// Collect every collection and their current checked state
	            for (int index = 0; index < numberOfItems; index++) {
	            	if (cursor.moveToPosition(index)) {
	            		// Add collection to current list of collections
	            		items[index] = cursor.getString(nameColumn);
	            		// Remember the ID of this collection
	            		long itemId = cursor.getLong(idColumn);
	            		mDialogItemsIds[index] = itemId;
	            		// Check if there is an association between this book and this collection
	            		if (LibraryContentProviderUtilities.collectionAssociationExists(this.getContentResolver(),
	            				itemId, bookId)) {
	            			mDialogItemsChecked[index] = true;
	            		} else {
	            			mDialogItemsChecked[index] = false;
	            		}
	            	}
				}
	            cursor.close();              
	            
	            dialog = new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_edit_collections_title)
	            .setMultiChoiceItems(
	            	items, 
	            	mDialogItemsChecked,	            	
	                new DialogInterface.OnMultiChoiceClickListener() {
	                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                    	// Update checked state
	                    	mDialogItemsChecked[which] = isChecked;
	                    }
	                }
	            ).setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked OK so do some stuff 
                    	removeDialog(EDIT_COLLECTIONS);

                    	// Update the associations between the book and the collections                    	
                    	int numberOfItems = mDialogItemsIds.length;
                    	ContentResolver resolver = AbsBookList.this.getContentResolver();
                        for (int index = 0; index < numberOfItems; index++) {
                        	if (mDialogItemsChecked[index]) {
                        		// Make sure there is an association
                				LibraryContentProviderUtilities.getCollectionAssociation(resolver, bookId, mDialogItemsIds[index]);
                        	} else {
                        		// Remove any association
                        		LibraryContentProviderUtilities.removeCollectionAssociation(resolver, bookId, mDialogItemsIds[index]);
                        	}
                        }                        
                        mDialogItemsIds = null; 
                        mDialogItemsChecked = null;
                        // Update the book detail adapter
                        mDetailAdapter.notifyDataSetChanged();
                    }
                }
            ).setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	removeDialog(EDIT_COLLECTIONS);
                	mDialogItemsIds = null;
                	mDialogItemsChecked = null;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(EDIT_COLLECTIONS);
					mDialogItemsIds = null;
                	mDialogItemsChecked = null;
				}
            })
            .create();
	            
	            break;
	        }	        	        

        
	        case R.id.book_context_menu_item_edit: {
	        	// The detail dialog is built for the book chosen in the context menu;
	        	// mDialogBookId must be set before showDialog is called.
	        	final long bookId = mDialogBookId;
                ListView detail_list_view = (ListView) View.inflate(this, R.layout.detail_list_view, null);
                // The adapter is kept in a field so the edit dialogs and the cover result can
                // refresh the detail view.
                mDetailAdapter = new BookDetailAdapter(this, bookId);
                detail_list_view.setAdapter(mDetailAdapter);
                detail_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    	// Positions are fixed rows of the detail list: 0, 1, 5, 7 and 10 are
                    	// headers or read-only fields, and the others open an editor.
                    	switch (position) {
                    		// Do not do anything when selecting a header or other non editable field
                    	case BookDetailAdapter.COVER_INDEX:
                    	case BookDetailAdapter.INFO_SEPARATOR_INDEX:
                    	case BookDetailAdapter.COVER_SEPARATOR_INDEX:
                    	case BookDetailAdapter.LABELS_SEPARATOR_INDEX:
                    	case 10:
                    		return;
                    		
                    		// Launch change cover intent
                    	case BookDetailAdapter.CHANGE_COVER_INDEX: 
    	                    GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGECOVER2);                    		
                        	// The cover picker records this book as pending, so the result is
                        	// applied to it even if the detail dialog closes meanwhile.
                        	onPickCover(bookId);
                        	break;
                    		
                    	// Launch show change title dialog 	
                    	case BookDetailAdapter.TITLE_INDEX: 
	                        // Remove previous dialog instance before recreating it
	                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGETITLE);	                        
                            // The old instance is removed first so onCreateDialog runs again and
                            // binds to the current mDialogBookId.
                            removeDialog(EDIT_TITLE);
                            showDialog(EDIT_TITLE);
                            // Do not dismiss the dialog we would like to return to the detail dialog
                            break;
                    	
                        // Launch show change author dialog     
                       	case BookDetailAdapter.AUTHOR_INDEX:
	                        // Remove previous dialog instance before recreating it
	                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGEAUTHOR);	                        
                            removeDialog(EDIT_AUTHOR);
                            showDialog(EDIT_AUTHOR);
                            // Do not dismiss the dialog we would like to return to the detail dialog                        	
                            break;
                    	
                        // Launch show change rating dialog	
                        case BookDetailAdapter.RATING_INDEX:
	                        // Remove previous dialog instance before recreating it	                        
	                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGERATING);
                            removeDialog(EDIT_RATING);
                            showDialog(EDIT_RATING);
                            // Do not dismiss the dialog we would like to return to the detail dialog                             
                    		break;
                    	
                        // Launch show multiple list of labels dialog   
                    	case BookDetailAdapter.LABELS_INDEX: 
	                        // Remove previous dialog instance before recreating it
	                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGETAG);
                            removeDialog(EDIT_LABELS);
                            showDialog(EDIT_LABELS);
                            // Do not dismiss the dialog we would like to return to the detail dialog                             
                     	    break;
                     	    
                        // Launch show multiple list of collections dialog   
                    	case BookDetailAdapter.COLLECTIONS_INDEX: 
	                        // Remove previous dialog instance before recreating it	                        
	                        GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKCONTEXT_CHANGECOLLECTION);
                            removeDialog(EDIT_COLLECTIONS);
                            showDialog(EDIT_COLLECTIONS);
                            // Do not dismiss the dialog we would like to return to the detail dialog                        	
                     	    break;
                	
                    	}
                	}
	                
	            });
                
                // The title is read once when the dialog is built, so a rename is not reflected in
                // it until the dialog is rebuilt.
                dialog = new AlertDialog.Builder(this)
	            .setTitle(LibraryContentProviderUtilities.getBookTitle(
	                    this.getContentResolver(), bookId))
	            .setView(detail_list_view)
	            .setInverseBackgroundForced(true)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes the detail dialog and clears the book id, so edit
						// dialogs opened afterwards have no book to work on.
						removeDialog(R.id.book_context_menu_item_edit);
						mDialogBookId = -1L;
					}
				})
				.create();
                break;
	    	}

	
            case R.id.book_context_menu_item_delete:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_dialog_delete_book_dialog_title)
                    .setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The delete dialog works on mDialogBookId, which the context menu
                            // sets just before showing it.
                            onDeleteBook();
                        }
                    })
                    .setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Don't do anything
                        }
                    })
                    .create();
                break;
        }
        return dialog;
    }
    
    /** Fills the title, author and rating dialogs with the current values of the book. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Title, author and rating are reloaded every time the dialog is shown, so the editors
    	// always start from the stored values.
    	super.onPrepareDialog(id, dialog);
        switch (id) {
            case EDIT_TITLE: {
                String currentTitle = LibraryContentProviderUtilities.getBookTitle(this.getContentResolver(), mDialogBookId);
                EditText edit = (EditText) dialog.findViewById(R.id.book_dialog_rename_book_edit);
                edit.setText(currentTitle);
            	break;
            }
            
            case EDIT_AUTHOR: {
                String currentAuthor = LibraryContentProviderUtilities.getBookAuthor(this.getContentResolver(), 
                		ContentUris.parseId(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mDialogBookId)));
                EditText edit = (EditText) dialog.findViewById(R.id.author_dialog_rename_author_edit);
                edit.setText(currentAuthor);
            	break;
            }              
            
            case EDIT_RATING: {
	        	float currentRating = LibraryContentProviderUtilities.getBookRating(this.getContentResolver(), 
	        			mDialogBookId);
	        	RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.book_dialog_rate_book_ratingbar);
	        	ratingBar.setRating(currentRating);
	        	break;
	        }
        }
    }
    
    /** Deletes the current dialog book, backs up the library database and
     * displays a toast message to the user afterwards.
     */ 
    private void onDeleteBook() {
    	// The id is cleared before deleting so a repeated OK click cannot delete the same book
    	// twice.
    	long bookId = mDialogBookId;
    	mDialogBookId = -1L;
    	if (bookId != -1L) {
    		String title = LibraryContentProviderUtilities.getBookTitle(this.getContentResolver(), bookId);
    		LibraryContentProviderUtilities.deleteBook(this.getApplicationContext(), bookId);
    		// Back up the library database
    		try {
				LibraryIOUtilities.backupLibraryDb(this.getApplicationContext());
			} catch (IOException e) {
			}
            Toast.makeText(getApplicationContext(), 
                    getText(R.string.toast_deleted_book) + " \""+ title + "\"", Toast.LENGTH_SHORT).show();    		
            // Notify catalog that the book has been removed
            onRequeryCursor();
    	}
    }            
}
