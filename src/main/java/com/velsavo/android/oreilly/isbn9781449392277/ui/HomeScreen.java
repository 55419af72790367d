/*
 * Runs the library's home screen. On start it imports packaged books once and fills in preference
 * defaults. In stand-alone mode it hands off straight to the book viewer; otherwise it builds a
 * list whose headers show a gallery of current books and whose rows open the bookshelf or the
 * download catalog. DialogManager picks the startup dialogs (terms, updates, download prompt,
 * tips) from flags in the default shared preferences, and onCreateDialog builds them from ids that
 * mix private constants, string ids and menu ids. Imports run in ImportTask subclasses that scan a
 * directory tree off the UI thread, post a notification per new book and report through a progress
 * dialog; running imports are cancelled in onSaveInstanceState and restarted from the saved bundle
 * in onRestoreInstanceState or onResume.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.RegisterReceiver;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.opds.OpdsCatalogActivity;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.opds.OpdsRootCatalogActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImportBookResult;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HomeScreen extends AbsBookList {

	/**
	 * Adapter for the recent-reads gallery; the base class reaches it through
	 * getBookSimpleCursorAdapter.
	 */
	private BookSimpleCursorAdapter mAdapter;

	// TODO restore cursor state
	private Cursor mCursor;

	/**
	 * Import over the whole external storage root, or null when none was started or it was
	 * cancelled for a state save or by onCancelImportTask.
	 */
	private ImportTask mImportFullTask;
	/**
	 * Same as mImportFullTask, for the import folder.
	 */
	private ImportTask mImportFolderTask;

	/**
	 * Bundle last written in onSaveInstanceState, kept until one of the restore paths consumes it
	 * and sets it back to null.
	 */
	private Bundle mSavedState;
	/**
	 * Progress dialog shown while an import runs; both import tasks share this one field.
	 */
	private ProgressDialog pd;
	private DialogManager mDialogManager;

	private static final String TAG = "HomeScreen";
	private static final boolean LOCAL_LOGV = false;

	/**
	 * Click positions in the home list. The two header views take positions 0 (title) and 1
	 * (gallery), so the option rows land at 2 and 3: BOOKS is the bookshelf row and ATOM_CATALOG
	 * the download row.
	 */
	private static final int BOOKS = 2;
	private static final int ATOM_CATALOG = 3;

	private static final int AUTHORS = 999;
	private static final int TAGS = 998;

	/**
	 * Bundle keys: the in-progress flags tell restoreImportTask which imports to restart, and the
	 * found-book flags carry each task's foundBook value into the restarted task.
	 */
	private static final String STATE_IMPORT_FULL_IN_PROGRESS = "state_import_full_in_progress";
	private static final String STATE_IMPORT_FOLDER_IN_PROGRESS = "state_import_folder_in_progress";
	private static final String STATE_IMPORT_FULL_FOUND_BOOK = "state_import_full_found_book";
	private static final String STATE_IMPORT_FOLDER_FOUND_BOOK = "state_import_folder_found_book";

	/**
	 * Dialog ids for the two import confirmations. They share onCreateDialog's switch with string
	 * and menu resource ids, so a value equal to one of those would make two cases collide.
	 */
	private static final int IMPORT_FULL = 4234335;
	private static final int IMPORT_FOLDER = 4234336;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context serves preferences, adapters and DialogManager; the activity
		// itself is still used to start activities and show dialogs.
		Context	context = getApplicationContext();

		// Get shared preferences and import packaged books if any
		PackagedBooksImporter pkgImporter = new PackagedBooksImporter(context);
		// Runs before the stand-alone check, so packaged books are already imported when the
		// viewer below is asked for the book with row id 1.
		if (pkgImporter.shouldImportPackagedBooks()) {
			pkgImporter.importPackagedBooks();
		}

		// Initialize, import or update shared preferences
		initializePreferences(context);

		// In stand-alone mode the activity forwards to BookViewActivity for row id 1, passes on
		// the books content URI extra it was started with, and finishes. The return skips the
		// collection creation, the list setup and the broadcast below.
		if (AppConfiguration.IS_STAND_ALONE) {
			// Only display the book
			Intent intent = new Intent(this, BookViewActivity.class)
				.setAction(Intent.ACTION_VIEW)
				// TODO handle multiple books for a stand-alone app using a new extra
				.setData(ContentUris.withAppendedId(Library.Books.CONTENT_URI, 1))
				.putExtra(RegisterReceiver.EXTRA_BOOKS_CONTENT_URI, getIntent().getStringExtra(RegisterReceiver.EXTRA_BOOKS_CONTENT_URI));
			startActivity(intent);
			finish();
			return;
		}
		
		// Create the main collection if needed
		LibraryContentProviderUtilities.createCollection(getContentResolver(), 
				getString(com.velsavo.android.oreilly.isbn9781449392277.R.string.collection_myfavorites));

		// Initialize dialog manager
		mDialogManager = new DialogManager(context);
		// The else-if chain shows at most one dialog, first match wins: terms on a first run, then
		// the updates notice, then the download prompt, then tips. shouldDisplayUpdates marks the
		// notice as seen whenever it is evaluated.
		if (savedInstanceState == null) {
			// Display different dialogs only once for the activity life time (i.e. do not display on orientation changes)
			if (mDialogManager.shouldDisplayTerms() && mDialogManager.isFirstRun()) {
				mDialogManager.displayTerms();
			} else if (mDialogManager.shouldDisplayUpdates()) {
				mDialogManager.displayUpdates();
			} else if (mDialogManager.shouldDisplayDownloadPrompt()) {
				mDialogManager.displayDownloadPrompt();
			} else if (mDialogManager.shouldDisplayTips()) {
				mDialogManager.displayTips();
			}
		}

		// Parallel arrays with one entry per option row; the loop below indexes all three with the
		// length of titleStrings, so they must stay the same length.
		String titleStrings[] = {getString(R.string.home_bookshelf_title), getString(R.string.home_download_title)};
		String descriptionStrings[] = {getString(R.string.home_bookshelf_description), getString(R.string.home_download_description)};
		int iconIds[] = {R.drawable.bookstack_bookshelf, R.drawable.bookstack_download};

		// Display screen
		setContentView(R.layout.shelves_list_home_view);
		ListView list = (ListView) findViewById(R.id.shelves_list_view);

		LayoutInflater inflateur = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// 1st row: recent reads
		View title_view = inflateur.inflate(R.layout.shelf_title, list, false);
		((TextView)title_view.findViewById(R.id.shelf_title)).setText(R.string.home_recent_reads);
		// Added as not selectable, so the title takes position 0 but its clicks are not reported
		// as row clicks.
		list.addHeaderView(title_view, null, false);
		Gallery recent = (Gallery) inflateur.inflate(R.layout.shelves_gallery, list, false);
		// Only rows with iscurrent=1, newest last_date first. managedQuery ties the cursor's
		// lifecycle to the activity.
		mCursor = managedQuery(Library.Books.CONTENT_URI, null, "iscurrent=1", null, "last_date DESC");
		mAdapter = new BookSimpleCursorAdapter(context, R.layout.shelves_gallery_item, mCursor, 
		        new String[] {"title", "_thumb_cover"},
		        new int[] {R.id.book_gallery_item_title, R.id.book_gallery_item_cover});
		recent.setAdapter(mAdapter);
		recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Open the book only if we're on the selected item
				if (position == parent.getSelectedItemPosition()) {
					IntentUtilities.doOpenBook(HomeScreen.this, id);
				}
			}
		});
		// The gallery's long-press menu is built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(recent);
		// Added as selectable, so the gallery is position 1 and the option rows follow at 2 and 3.
		list.addHeaderView(recent, null, true);

		// After that: options
		ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		// One map per option row; its keys must match the from array below for SimpleAdapter to
		// bind them to the row views.
		for(int i=0, count=titleStrings.length ; i<count ; i++)
		{
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("title", titleStrings[i]);
			map.put("description", descriptionStrings[i]);
			map.put("thumbnail", iconIds[i]);
			data.add(map);
		}
		String[] from = {"title", "description", "thumbnail"};	// Un mapping
		int[] to = {R.id.shelves_list_row_title, R.id.shelves_list_row_description, R.id.shelves_list_row_icon};	// Le XML défini précédement
		SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.shelves_list_home_row, from, to);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position counts the two header views, so the first option row arrives as 2 and
				// the second as 3.
				if (position == BOOKS) {
					GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOKLIST);
					startActivity(new Intent(HomeScreen.this, BookList.class).setAction(Intent.ACTION_VIEW).setData(Library.Books.CONTENT_URI));
				} else if (position == TAGS) {
					GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_TAGLIST);
					startActivity(new Intent(HomeScreen.this, LabelList.class).setAction(Intent.ACTION_VIEW).setData(Library.Labels.CONTENT_URI));
				} else if (position == AUTHORS) {
					GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_AUTHORLIST);
					startActivity(new Intent(HomeScreen.this, AuthorList.class)
						.setAction(Intent.ACTION_VIEW)
						.setDataAndType(Uri.EMPTY, Library.Authors.CONTENT_TYPE));
				} else if (position == ATOM_CATALOG) {
					GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_DOWNLOADHOME);
					// Display dialog
					if (mDialogManager.shouldDisplayTerms()) {
						mDialogManager.displayTerms();
					} else if (AppConfiguration.HOME_DOWNLOAD_PROMPT) {
						showDialog(R.string.home_dialog_get_more_books_text);
					} else {
						String uri = getResources().getString(R.string.root_catalog_uri);
						startActivity(new Intent(context, OpdsRootCatalogActivity.class).setData(Uri.parse(uri)));
					}
				}
			}
		});

		// Send a broadcast message to register the app to the Velsavo app
		if (!AppConfiguration.IS_STAND_ALONE) {
			// Ordered broadcast sent with no receiver permission; it carries this library's books
			// content URI as a string for a receiver of ACTION_REGISTER.
			sendOrderedBroadcast(new Intent(RegisterReceiver.ACTION_REGISTER)
				.putExtra(RegisterReceiver.EXTRA_BOOKS_CONTENT_URI, Library.Books.CONTENT_URI.toString()), null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the import flags into outState and cancels the tasks before the bundle is kept,
		// so the restore paths find the flags.
		saveImportTask(outState);
		// The bundle is kept so onResume can restart cancelled imports when the activity resumes
		// without being recreated. onRestoreInstanceState and onResume clear it once they have
		// restored from it, so imports are not started twice.
		mSavedState = outState;
	}

	/**
	 * Records and cancels each task that has not finished, whether pending or running. Example: a
	 * folder import still scanning with foundBook true stores in-progress true and found-book
	 * true, is cancelled with interruption allowed, and mImportFolderTask becomes null.
	 */
	private void saveImportTask(Bundle outState) {
		ImportTask task = mImportFullTask;
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			outState.putBoolean(STATE_IMPORT_FULL_IN_PROGRESS, true);
			outState.putBoolean(STATE_IMPORT_FULL_FOUND_BOOK, task.getFoundBook());
			task.cancel(true);
			mImportFullTask = null;
		}
		task = mImportFolderTask;
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			outState.putBoolean(STATE_IMPORT_FOLDER_IN_PROGRESS, true);
			outState.putBoolean(STATE_IMPORT_FOLDER_FOUND_BOOK, task.getFoundBook());
			task.cancel(true);
			mImportFolderTask = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restarts the saved imports; clearing mSavedState afterwards keeps onResume from
		// restarting them a second time.
		restoreLocalState(savedInstanceState);
		mSavedState = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed before the tasks are cancelled; onCancelImportTask only
		// acts on tasks whose status is RUNNING.
		onDismissProgressDialog();
		onCancelImportTask();
	}

	private void restoreLocalState(Bundle savedInstanceState) {
		restoreImportTask(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mSavedState != null) {
			restoreLocalState(mSavedState);
			mSavedState = null;
		}
	}

	// TODO maybe move those methods to a subclass
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.book_context, menu);

		// Forces the remove-from-current entry of the shared book_context menu to be visible for
		// this gallery.
		menu.findItem(R.id.book_context_menu_item_remove_current).setVisible(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// For a view backed by a cursor adapter, menuInfo.id is the row id of the long-pressed
		// item, used here as the book id.
		long bookId = menuInfo.id;

		switch (item.getItemId()) {
		case R.id.book_context_menu_item_remove_current:
			// The title is read before the removal; the toast places it between a prefix and a
			// suffix string and appears only when the removal reports success.
			String bookTitle = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), bookId);
			boolean success = LibraryContentProviderUtilities.removeFromCurrentBooks(getContentResolver(), bookId);
			if(success) Toast.makeText(this, getText(R.string.toast_remove_book_from_current_prefix) + bookTitle + getText(R.string.toast_remove_book_from_current_suffix), Toast.LENGTH_SHORT).show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Confirmation before scanning all of external storage; OK starts ImportFullTask and
			// Cancel only closes the dialog.
			case IMPORT_FULL:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_import_confirm_title)
				.setMessage(R.string.home_dialog_import_confirm_message)
				.setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onStartImportFull();
								}
							})
				.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// Reached from the import instructions dialog; OK starts ImportFolderTask.
			case IMPORT_FOLDER:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_import_confirm_title)
				.setMessage(R.string.home_dialog_import_confirm_message)
				.setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onStartImportFolder();
								}
							})
				.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// ImportTask.onPostExecute shows one of these two result dialogs, depending on whether
			// any new book was imported.
			case R.string.home_dialog_import_finished_title:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_import_finished_title)
				.setMessage(R.string.home_dialog_import_finished_message)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			case R.string.home_dialog_import_finished_no_book_found_title:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_import_finished_no_book_found_title)
				.setMessage(R.string.home_dialog_import_finished_no_book_found_message)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// Offered on a first run after the terms are accepted, when a backup database exists.
			// The check box starts unchecked, and OK restores only while it stays unchecked, so
			// ticking it and pressing OK skips the restore.
			case R.string.home_dialog_restore_title:
				View checkTextView = View.inflate(this, R.layout.home_checktext, null);
				TextView restoreMessage = ((TextView) checkTextView.findViewById(R.id.main_text));
				if (restoreMessage != null) {
					restoreMessage.setText(R.string.home_dialog_restore_message);
				}
				TextView restoreCheckText = ((TextView) checkTextView.findViewById(R.id.check_text));
				if (restoreCheckText != null) {
					restoreCheckText.setText(R.string.home_dialog_restore_checktext);
				}
				final CheckBox checkBox = ((CheckBox) checkTextView.findViewById(R.id.checkbox));
				if (checkBox != null) {
					checkBox.setChecked(false);
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_restore_title)
				.setView(checkTextView)
				.setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (!checkBox.isChecked()) {
										try {
											LibraryIOUtilities.restoreLibraryDb(HomeScreen.this);
											showDialog(R.string.home_dialog_restore_success_title);
										} catch (IOException e) {
											showDialog(R.string.home_dialog_restore_failed_title);
										} finally {
											// Runs after a successful restore and after a thrown
											// exception alike, so the gallery cursor is requeried
											// after every attempt.
											onRequeryCursor();
										}
									}
								}
							})
				.create();
				break;
			case R.string.home_dialog_restore_success_title:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_restore_success_title)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			case R.string.home_dialog_restore_failed_title:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_restore_failed_title)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// Shown from the download row when HOME_DOWNLOAD_PROMPT is set. The first button opens
			// the download intent from AppConfiguration; the second opens the catalog bundled in
			// the app's assets.
			case R.string.home_dialog_get_more_books_text:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_get_more_books_title)
				.setMessage(R.string.home_dialog_get_more_books_text)
				.setPositiveButton(R.string.home_dialog_get_more_books_button1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(AppConfiguration.downloadVelsavoIntent());
								}
							})
				.setNeutralButton(R.string.home_dialog_get_more_books_button2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Start the builtin catalog
									startActivity(new Intent(HomeScreen.this, OpdsCatalogActivity.class)
										.setData(Uri.parse("file:///android_asset/catalog.atom")));
								}
							})
				.create();
				break;
			// Startup download prompt. When no activity can handle the download intent, the
			// exception is caught and the button only closes the dialog.
			case R.string.home_dialog_download_velsavo_title:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_download_velsavo_title)
				.setMessage(R.string.home_dialog_download_velsavo_message)
				.setPositiveButton(R.string.home_dialog_download_velsavo_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
									startActivity(AppConfiguration.downloadVelsavoIntent());
									} catch (ActivityNotFoundException e) {
									}
								}
							})
				.setNeutralButton(R.string.generic_dialog_later, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// Shown both at startup through DialogManager.displayUpdates and from the updates menu
			// item.
			case R.string.home_updates_title:
				View updates_view = View.inflate(this, R.layout.home_updates, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_updates_title)
				.setView(updates_view)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							})
				.create();
				break;
			// Back cannot dismiss the terms, so the user must accept or refuse. Accepting clears
			// the terms flag and, on a first run, chains to at most one of restore, updates or
			// tips, in that order. Refusing ends the activity only on a first run; otherwise the
			// dialog closes, the flag stays set, and the next tap on the download row shows the
			// terms again.
			case R.string.terms_title:
				View terms_view = View.inflate(this, R.layout.home_terms, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.terms_title)
				.setView(terms_view)
				.setCancelable(false)
				.setPositiveButton(R.string.terms_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDialogManager.setShouldDisplayTerms(false);
							if (mDialogManager.isFirstRun()) {
								if (mDialogManager.shouldDisplayRestoreLibraryDb()) {
									mDialogManager.displayRestoreLibraryDb();
								} else if (mDialogManager.shouldDisplayUpdates()) {
									mDialogManager.displayUpdates();
								} else if (mDialogManager.shouldDisplayTips()) {
									mDialogManager.displayTips();
								}
							}
						}
					})
				.setNegativeButton(R.string.terms_refuse, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// If this is the first run we need to quit
							if (mDialogManager.isFirstRun()) {
								finish();
							}
						}
					})
				.create();
				break;
			// Help and tips dialog. firstRun is captured when the dialog is built: on a first run
			// it shows the welcome text, otherwise a random entry from the tips array. The check
			// box shows the show-tips-on-startup preference and writes every change straight back
			// to it.
			case R.id.generic_menu_item_help:
			final boolean firstRun = mDialogManager.isFirstRun();
			View tips_view = View.inflate(this, R.layout.home_checktext, null);
			String title;
			TextView tipsMessage = ((TextView) tips_view.findViewById(R.id.main_text));
			if (firstRun) {
				title = getString(R.string.welcome_title);
				if (tipsMessage != null) {
					tipsMessage.setText(R.string.welcome_message);
				}
			} else {
				title = getString(R.string.home_dialog_tips_title);
				String[] tips = getResources().getStringArray(R.array.tips);
				int tips_length = tips.length;
				Random generator = new Random();
				if (tipsMessage != null) {
					tipsMessage.setText(tips[generator.nextInt(tips_length)]);
				}
			}
			TextView tipsCheckText = ((TextView) tips_view.findViewById(R.id.check_text));
			if (tipsCheckText != null) {
				tipsCheckText.setText(R.string.home_dialog_tips_checktext);
			}
			final CheckBox tipsCheckbox = ((CheckBox) tips_view.findViewById(R.id.checkbox));
			if (tipsCheckbox != null) {
				tipsCheckbox.setChecked(mDialogManager.shouldDisplayTips());
				tipsCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						mDialogManager.setShouldDisplayTips(isChecked);
					}
				});
			}
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setView(tips_view)
			.setPositiveButton(R.string.home_dialog_tips_next_tip, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (firstRun) {
							mDialogManager.setIsFirstRun(false);
						}
						removeDialog(R.id.generic_menu_item_help);
						showDialog(R.id.generic_menu_item_help);
					}
				})
			.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (firstRun) {
							mDialogManager.setIsFirstRun(false);
						}
						removeDialog(R.id.generic_menu_item_help);
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									if (firstRun) {
										mDialogManager.setIsFirstRun(false);
									}
									removeDialog(R.id.generic_menu_item_help);
								}
							})
			.create();
			break;
		// Import instructions; its button opens the IMPORT_FOLDER confirmation instead of starting
		// the import.
		case R.id.home_menu_item_import:
				View import_folder_view = View.inflate(this, R.layout.home_import, null);
				TextView importMessage = (TextView) import_folder_view.findViewById(R.id.home_import_instructions_text);
				if (importMessage != null) {
					importMessage.setText(R.string.home_import_folder_instructions_text);
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_import_title)
				.setView(import_folder_view)
				.setPositiveButton(R.string.home_dialog_import_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showDialog(IMPORT_FOLDER);
									}
								})
				.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
				.create();
				break;
			case R.id.home_menu_item_updates:
				View updates_view2 = View.inflate(this, R.layout.home_updates, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_updates_title)
				.setView(updates_view2)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// Terms opened from the menu are read-only: one dismiss button, with no accept or
			// refuse handling.
			case R.id.home_menu_item_terms:
				View terms_view2 = View.inflate(this, R.layout.home_terms, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.terms_title)
				.setView(terms_view2)
				.setNeutralButton(R.string.generic_dialog_dismiss, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
				.create();
				break;
			// When no activity can handle the support intent, the exception is caught and the
			// click does nothing.
			case R.id.home_menu_item_support_us:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_dialog_support_us_title)
				.setMessage(R.string.home_dialog_support_us_text)
				.setNeutralButton(R.string.home_dialog_support_us_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										startActivity(getSupportUsIntent());
									} catch (ActivityNotFoundException e) {
									}
								}
							})
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onRequeryCursor() {
		// Refreshes the managed cursor so the gallery adapter sees library changes, such as a
		// database restore.
		mCursor.requery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.home_menu, menu);

			MenuItem updates = menu.findItem(R.id.home_menu_item_updates);
			if (updates != null) {
				updates.setVisible(AppConfiguration.SHOW_UPDATES);
			}

			MenuItem importFolder = menu.findItem(R.id.home_menu_item_import);
			if (importFolder != null) {
				importFolder.setVisible(AppConfiguration.ENABLE_IMPORT);
			}

			MenuItem supportUs = menu.findItem(R.id.home_menu_item_support_us);
			if (supportUs != null) {
				supportUs.setVisible(AppConfiguration.ENABLE_SUPPORT_US && IntentUtilities.canResolveIntent(this, getSupportUsIntent()));
			}

			MenuItem feedbacks = menu.findItem(R.id.home_menu_item_feedbacks);
			if (feedbacks != null) {
				feedbacks.setVisible(IntentUtilities.canResolveIntent(this, getFeedbackIntent()));
			}

			MenuItem share = menu.findItem(R.id.generic_menu_item_share);
			if(share != null) {
				share.setVisible(IntentUtilities.canResolveIntent(this, getShareIntent()));
			}
		} catch (InflateException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.generic_menu_item_search:
				onSearchRequested();
				return true;
			case R.id.generic_menu_item_help:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_TIPS);
				showDialog(R.id.generic_menu_item_help);
			return true;
			case R.id.generic_menu_item_share:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_SHARE);
				// Try Browser.sendString through reflection, otherwise fall back to a share chooser
				try {
					// Browser.sendString is looked up by reflection. Any exception from the lookup
					// or the call falls back to a share chooser, and a chooser that cannot start
					// is ignored.
					Method m = Browser.class.getMethod( "sendString", Context.class, String.class );
					m.invoke(null, HomeScreen.this, getString(R.string.share_email_content));
				} catch (Exception e) {
					try {
						startActivity(Intent.createChooser(getShareIntent(), null));
					} catch (ActivityNotFoundException e2) {
					}
				}
				return true;
			case R.id.home_menu_item_import:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_IMPORT);
				// Checked here as well as in onCreateOptionsMenu, where the item is hidden when
				// import is disabled.
				if (AppConfiguration.ENABLE_IMPORT) {
					showDialog(R.id.home_menu_item_import);
				}
				return true;
			case R.id.home_menu_item_feedbacks:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_FEEDBACK);
				startActivity(Intent.createChooser(getFeedbackIntent(),null));
				return true;
			case R.id.home_menu_item_updates:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_UPDATES);
				showDialog(R.string.home_updates_title);
				return true;
			case R.id.home_menu_item_terms:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_TERMS);
				showDialog(R.id.home_menu_item_terms);
				return true;
			case R.id.home_menu_item_support_us:
				GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_HOME_SUPPORTUS);
				if (AppConfiguration.ENABLE_SUPPORT_US) {
					showDialog(R.id.home_menu_item_support_us);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * With readAgain false, setDefaultValues applies the XML defaults only if they have not been
	 * applied before; the checks below then add values for keys that are still absent.
	 */
	private void initializePreferences(Context context) {
		// Load the default values and override them if needed
		PreferenceManager.setDefaultValues(context, R.xml.bookview_preferences, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Update highlight colors
		if (!preferences.contains("night_theme_highlight_color") ||
				!preferences.contains("day_theme_highlight_color")) {
			editor.putString("night_theme_highlight_color", "#006400");
			editor.putString("day_theme_highlight_color", "#ADFF2F");
			editor.commit();
		}
		
		// Update text alignment
		if (!preferences.contains("text_alignment")) {
			editor.putString("text_alignment", "DEFAULT");
			editor.commit();
		}
	}
	
	private Intent getSupportUsIntent() {
		return AppConfiguration.downloadVelsavoPremiumIntent();
	}

	/**
	 * The message/rfc822 type aims the chooser at e-mail apps, and EXTRA_EMAIL takes an array of
	 * recipients.
	 */
	private Intent getFeedbackIntent() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbacks_email_subject));
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedbacks_email_address)});
		i.setType("message/rfc822");
		return i;
	}

	private Intent getShareIntent() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_email_content));
		i.setType("text/plain");
		return i;
	}

	private void onStartImportFull() {
		// Passing false resets foundBook, so the final dialog reports that no book was found
		// unless this run imports one.
		mImportFullTask = (ImportTask) new ImportFullTask().execute(false);
	}

	private void onStartImportFolder() {
		mImportFolderTask = (ImportTask) new ImportFolderTask().execute(false);
	}

	private void restoreImportTask(Bundle savedInstanceState) {
		// getBoolean returns false for absent keys, so a bundle without import flags restarts
		// nothing. A restarted task receives the saved foundBook, so a book found before the
		// interruption still counts in the final dialog.
		if (savedInstanceState.getBoolean(STATE_IMPORT_FULL_IN_PROGRESS)) {
			mImportFullTask = (ImportTask) new ImportFullTask().execute(
					savedInstanceState.getBoolean(STATE_IMPORT_FULL_FOUND_BOOK));
		}
		if (savedInstanceState.getBoolean(STATE_IMPORT_FOLDER_IN_PROGRESS)) {
			mImportFolderTask = (ImportTask) new ImportFolderTask().execute(
					savedInstanceState.getBoolean(STATE_IMPORT_FOLDER_FOUND_BOOK));
		}
	}

	private void onCancelImportTask() {
		// Only RUNNING tasks are cancelled and cleared; a pending or finished task and its field
		// are left as they are.
		if (mImportFullTask != null && mImportFullTask.getStatus() == AsyncTask.Status.RUNNING) {
			mImportFullTask.cancel(true);
			mImportFullTask = null;
		}
		if (mImportFolderTask != null && mImportFolderTask.getStatus() == AsyncTask.Status.RUNNING) {
			mImportFolderTask.cancel(true);
			mImportFolderTask = null;
		}
	}

	private void onShowProgressDialog(String title) {
		// Not indeterminate and cancelable: Back cancels the dialog, and its cancel listener then
		// stops both import tasks. The argument appears as the message, and the title is null.
		pd = ProgressDialog.show(HomeScreen.this, null, title, false, true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				onCancelImportTask();
			}
		});
	}

	private void onDismissProgressDialog() {
		// Hides the dialog only while it is showing and drops the reference, so later calls from
		// onCancelled, onPostExecute or onDestroy do nothing.
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			pd = null;
		}
	}

	@Override
	protected BookSimpleCursorAdapter getBookSimpleCursorAdapter() {
		return mAdapter;
	}

    /**
     * Directory import run off the UI thread: the Boolean argument seeds foundBook, each published
     * ImportBookResult describes one imported file, and there is no result value. Subclasses
     * supply only the root directory.
     */
    private abstract class ImportTask extends AsyncTask<Boolean, ImportBookResult, Void> {
    	/**
    	 * Whether the run has imported at least one new book; doInBackground overwrites it from
    	 * the execute argument and onProgressUpdate sets it true.
    	 */
    	private boolean foundBook = true;
    	private static final int NOTIFICATION_ID_PREFIX = 1243146;
    	private final int tickerIcon = R.drawable.stat_sys_download_anim0;
		NotificationManager mNotificationManager;
		/**
		 * Set by onCancelled on the UI thread; the scan checks it together with isCancelled().
		 */
		private boolean mIsCancelled = false;
		
		public boolean getFoundBook() {
			return foundBook;
		}

		@Override
        public void onPreExecute() {
			onShowProgressDialog(getString(R.string.home_dialog_progress_import));
			// onPreExecute runs on the UI thread before the scan, so the dialog and the
			// notification manager exist before any progress arrives.
			mNotificationManager = (NotificationManager) HomeScreen.this.getSystemService(NOTIFICATION_SERVICE);
		}

		@Override
		public Void doInBackground(Boolean... params){
			// Callers here pass exactly one Boolean; without an argument array the flag starts
			// false.
			if (params != null) {
				foundBook = params[0];
			} else {
				foundBook = false;
			}
			importBooksFromDir(HomeScreen.this, getImportDir());
            return null;
        }

		/**
		 * Show a notification for each newly imported book
		 */
		@Override
		protected void onProgressUpdate(ImportBookResult... values) {
			super.onProgressUpdate(values);

			// Books that were already imported raise no notification and do not set foundBook.
			if (values[0].alreadyImported == false) {
				foundBook = true;

				// Set notification id
				int notificationId = (int) (NOTIFICATION_ID_PREFIX + System.currentTimeMillis());

				// Importation finished with no problems
				// Set notification text
				String tickerText = new StringBuilder(getString(R.string.home_import_notification_import_succeeded_ticker)).append(" \"").append(values[0].title).append("\"").toString();
				String expandedTitle = getString(R.string.home_import_notification_import_succeeded_title);

				String expandedText;
				// Title and author are joined only when both are present; otherwise a generic text
				// from resources is used.
				if ((values[0].title != null) && (values[0].author != null)) {
					expandedText = new StringBuilder(values[0].title).append(" - ").append(values[0].author).toString();
				} else {
					expandedText = getString(R.string.home_import_notification_import_succeeded_text);
				}

				// Set notification "when"
				long when = System.currentTimeMillis();

				Notification notification = new Notification(tickerIcon, tickerText, when);
				PendingIntent contentIntent = PendingIntent.getActivity(HomeScreen.this, 0, null, 0);

				// Adds FLAG_AUTO_CANCEL so tapping the notification clears it, and sets the
				// default sound.
				notification.flags = notification.flags + Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.setLatestEventInfo(HomeScreen.this,expandedTitle, expandedText, contentIntent);

				// Show notification
				mNotificationManager.notify(notificationId, notification);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// onCancelled runs on the UI thread only once doInBackground has returned, so the
			// background loop in importBooksFromDir also checks isCancelled(), which cancel sets.
			mIsCancelled = true;
			onDismissProgressDialog();
		}

		@Override
		public void onPostExecute(Void result) {
			// Hide progress bar
			onDismissProgressDialog();

			if (!foundBook) {
				showDialog(R.string.home_dialog_import_finished_no_book_found_title);
			} else {
				showDialog(R.string.home_dialog_import_finished_title);
			}
		}

		/**
		 * Depth-first scan: each subfolder is entered as it is met, and files ending in .epub or
		 * .epb in any letter case are imported unless their file URI is already recorded as
		 * downloaded. If dir is not a directory, nothing is imported.
		 */
		private void importBooksFromDir(Context context, File dir){
			ContentResolver contentResolver = context.getContentResolver();

			if(dir.isDirectory()){
				String[] children = dir.list();
				// list() gives null for a directory that cannot be read
			    int size = (children != null) ? children.length : 0;
				for(int i=0; i<size; i++){
					// Quit importing if the importation was cancelled
					if (mIsCancelled || isCancelled()) {
						return;
					}
					File child = new File(dir + "/" + children[i]);
					if(child.isDirectory()){
			        	importBooksFromDir(context, child);
			        } else {
			        	String childLowerCase = children[i].toLowerCase();
			        	if((childLowerCase.endsWith(".epub") || childLowerCase.endsWith(".epb"))
			        			&& !LibraryContentProviderUtilities.isBookDataDownloaded(contentResolver, Uri.fromFile(child).toString())) {
							// A failure on one file is printed and skipped, and the scan continues
							// with the next entry.
							try {
								ImportBookResult result = LibraryIOUtilities.importBook(context, child, null, null);
								// publishProgress hands each result to onProgressUpdate on the UI
								// thread.
								publishProgress(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
			        }
			    }
			}
		}

		protected abstract File getImportDir();
    }

    private class ImportFullTask extends ImportTask {
		protected File getImportDir() {
			// Scans the whole tree under the external storage root.
			return Environment.getExternalStorageDirectory();
		}
     }

    private class ImportFolderTask extends ImportTask {
		protected File getImportDir() {
			return LibraryIOUtilities.getImportDir();
		}
    }

    /**
     * Imports the books shipped with the app while its preference flag, which defaults to true,
     * stays set.
     */
    private class PackagedBooksImporter {
    	private Context mContext;

    	private static final String PREFERENCE_IMPORT_BOOKS = "import_books";

    	PackagedBooksImporter(Context context) {
    		mContext = context;
    	}

		boolean shouldImportPackagedBooks() {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREFERENCE_IMPORT_BOOKS, true);
		}

		void importPackagedBooks() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = preferences.edit();
			AppConfiguration.importPackagedBooks(getApplicationContext());
			// Cleared only after importPackagedBooks returns, so an exception there leaves the
			// flag set and the import is tried again on the next start.
			editor.putBoolean(PREFERENCE_IMPORT_BOOKS, false);
			editor.commit();
		}
    }

    /**
     * Wraps the default shared preferences that decide which startup dialogs appear. Each setter
     * commits at once through one shared editor, and each display method calls showDialog with an
     * id handled in onCreateDialog.
     */
    private class DialogManager {
    	private static final String PREFERENCE_DISPLAY_TERMS = "home_display_terms";
    	private static final String PREFERENCE_HOME_FIRST_STARTUP = "home_first_startup";
    	private static final String PREFERENCE_HOME_LAST_DOWNLOAD_PROMPT = "home_last_download_prompt";
    	private static final String PREFERENCE_SHOW_TIPS_ON_STARTUP = "home_show_tips_on_startup";
    	/**
    	 * 86,400,000 ms is 24 hours, the minimum gap between download prompts.
    	 */
    	private static final long PROMPT_INTERVAL = 86400000;

    	private SharedPreferences mPreferences;
    	private SharedPreferences.Editor mEditor;

    	DialogManager(Context context) {
    		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		mEditor = mPreferences.edit();
    	}

    	boolean shouldDisplayTerms() {
    		return mPreferences.getBoolean(PREFERENCE_DISPLAY_TERMS, true);
    	}

    	void displayTerms() {
    		showDialog(R.string.terms_title);
    	}

    	void setShouldDisplayTerms(boolean shouldDisplayTerms) {
    		mEditor.putBoolean(PREFERENCE_DISPLAY_TERMS, shouldDisplayTerms);
			mEditor.commit();
    	}

    	/**
    	 * Has a side effect: the first call marks the literal key as seen, so the method can
    	 * return true at most once, and only if the first-startup flag is already false. Example:
    	 * on a fresh install the key is absent and first startup is true, so the key is set and
    	 * the method returns false.
    	 */
    	boolean shouldDisplayUpdates() {
    		if (!AppConfiguration.SHOW_UPDATES) {
    			return false;
    		}

			// Use the application version
			if (!mPreferences.getBoolean("1.2.10", false)) {
				// Set the preference and return
				setShouldDisplayUpdates(false);
				// Display Updates dialog only if this is not the first startup
				return !mPreferences.getBoolean(PREFERENCE_HOME_FIRST_STARTUP, true);
			}

    		return false;
    	}

    	void displayUpdates() {
    		showDialog(R.string.home_updates_title);
    	}

    	void setShouldDisplayUpdates(boolean shouldDisplayUpdates) {
    		// Stored inverted: true means the updates have been seen.
    		mEditor.putBoolean("1.2.10", !shouldDisplayUpdates);
    		mEditor.commit();
    	}

    	boolean shouldDisplayTips() {
    		return mPreferences.getBoolean(PREFERENCE_SHOW_TIPS_ON_STARTUP, true);
    	}

    	void displayTips() {
    		showDialog(R.id.generic_menu_item_help);
    	}

    	void setShouldDisplayTips(boolean shouldDisplayTips) {
    		mEditor.putBoolean(PREFERENCE_SHOW_TIPS_ON_STARTUP, shouldDisplayTips);
			mEditor.commit();
    	}

    	boolean isFirstRun() {
    		// Defaults to true; closing the help dialog in any way clears it.
    		return mPreferences.getBoolean(PREFERENCE_HOME_FIRST_STARTUP, true);
    	}

    	void setIsFirstRun(boolean isFirstRun) {
    		mEditor.putBoolean(PREFERENCE_HOME_FIRST_STARTUP, isFirstRun);
			mEditor.commit();
    	}

    	boolean shouldDisplayDownloadPrompt() {
    		if (!AppConfiguration.HOME_DOWNLOAD_PROMPT) {
    			return false;
    		}
    		long current = System.currentTimeMillis();
        	long last = mPreferences.getLong(PREFERENCE_HOME_LAST_DOWNLOAD_PROMPT, 0);
        	// With no stored time, last is 0, so the prompt is due at once. Example: with last
        	// 1,000 the prompt is due once current passes 86,401,000.
        	return (last + PROMPT_INTERVAL) < current;
    	}

    	void displayDownloadPrompt() {
    		// The time is saved before the dialog is shown, so the next due check counts from this
    		// prompt even if it is dismissed at once.
    		mEditor.putLong(PREFERENCE_HOME_LAST_DOWNLOAD_PROMPT, System.currentTimeMillis());
			mEditor.commit();
			showDialog(R.string.home_dialog_download_velsavo_title);
    	}

    	void displayRestoreLibraryDb() {
    		showDialog(R.string.home_dialog_restore_title);
    	}

    	boolean shouldDisplayRestoreLibraryDb() {
    		return LibraryIOUtilities.hasBackupLibraryDb();
    	}
    }
}
