/*
 * Lists user-added catalogs from the catalog content provider, with an extra "add" row at the
 * bottom. Tapping a catalog row opens its stored URL on a background task. The options menu and
 * the "add" row open the add dialog, and the context menu opens edit or remove dialogs. Dialogs
 * are keyed by string resource ids and built in onCreateDialog. mDialogId carries the chosen
 * catalog's row id from the context menu to the edit or remove dialog. It is saved with the
 * instance state and reset to -1 when that dialog ends.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog;
import com.velsavo.android.oreilly.isbn9781449392277.provider.CatalogContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.UrlHandler;
import com.velsavo.android.oreilly.isbn9781449392277.view.ShelvesListView;

public class OpdsCustomCatalogActivity extends Activity {

	/**
	 * Tag on the footer row. Item clicks and context menus compare a row's tag against it to tell
	 * the footer from catalog rows.
	 */
	private static final String ADD_TAG = "add_tag";
	private static final String STATE_DIALOG_ID = "state_dialog_id";

	/**
	 * -1 means no target catalog. The context menu sets it just before showing the edit or remove
	 * dialog.
	 */
	private long mDialogId = -1;

	/**
	 * Writes into the layout's own title view when there is one, and falls back to the window
	 * title otherwise.
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView titleTextView = (TextView) findViewById(R.id.shelf_title);
		if (titleTextView !=null) {
			titleTextView.setText(title);
		} else {
			super.setTitle(title);
		}
	}

	/**
	 * Uses the layout's progress circle when present, otherwise the window's indeterminate
	 * progress indicator.
	 */
	protected void setProgressVisible(boolean visible) {
		View progressBar = findViewById(R.id.shelf_progress_circular);
		if (progressBar != null) {
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else {
			setProgressBarIndeterminateVisibility(visible);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelves_list_view);
		Context context = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.shelves_list_view);
		ShelvesListView listView = (ShelvesListView) findViewById(R.id.shelves_list_view);
		// Passing the list as parent with attach=false lets the row's layout params resolve
		// without adding it to the list directly.
		View v = inflater.inflate(R.layout.shelves_list_row, listView, false);
		TextView titleView = (TextView) v
				.findViewById(R.id.shelves_list_menu_row_title);
		if (titleView != null) {
			titleView.setText(R.string.catalog_add_title);
		}
		v.setTag(ADD_TAG);
		// The footer is selectable so that its clicks reach onItemClick, which recognises it by
		// ADD_TAG.
		listView.addFooterView(v, null, true);
		// The two columns map in order onto the row's title and subtitle views.
		String[] from = new String[] { "title", "description" };
		Cursor cursor = getContentResolver().query(
				Catalog.CatalogEntries.CONTENT_URI, null, null, null, null);
		startManagingCursor(cursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
				R.layout.shelves_list_row, cursor, from, new int[] {
						R.id.shelves_list_menu_row_title,
						R.id.shelves_list_menu_row_subtitle });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// For catalog rows, id is the cursor row id, which is used to look up that
				// catalog's URL.
				Object tag = v.getTag();
				if (tag != null && tag.equals(ADD_TAG)) {
					showDialog(R.string.catalog_dialog_add_title);
				} else {
					String url = CatalogContentProviderUtilities
							.getCatalogEntryUrl(getContentResolver(), id);
					if (url != null) {
						new OpenUrlTask().execute(new String[] { url });
					}
				}
			}
		});
		registerForContextMenu(listView);
		setTitle(getString(R.string.catalog_custom_catalogs_title));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The id is read before super restores managed dialogs. Restoring the edit dialog re-runs
		// onCreateDialog, which reads mDialogId.
		mDialogId = savedInstanceState.getLong(STATE_DIALOG_ID);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong(STATE_DIALOG_ID, mDialogId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns false if the menu fails to inflate, so no options menu is shown.
		boolean result = false;
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.catalog_custom_menu, menu);
			result = true;
		} catch (InflateException e) {
		}
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.catalog_menu_item_add:
			showDialog(R.string.catalog_dialog_add_title);
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View targetView = adapterMenuInfo.targetView;
		Object tag = targetView.getTag();
		// The "add" footer row has no context menu
		if (tag == null || !tag.equals(ADD_TAG)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.catalog_custom_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		long id = adapterMenuInfo.id;
		boolean result;
		switch (item.getItemId()) {
		case R.id.catalog_context_item_edit:
			// Set before showDialog because onCreateDialog for the edit dialog reads it.
			mDialogId = id;
			showDialog(R.string.catalog_dialog_edit_title);
			result = true;
			break;
		case R.id.catalog_context_item_remove:
			mDialogId = id;
			showDialog(R.string.catalog_dialog_remove_title);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case R.string.catalog_dialog_add_title: {
			final View view = LayoutInflater.from(this).inflate(
					R.layout.catalog_dialog_add, null);
			dialog = new AlertDialog.Builder(OpdsCustomCatalogActivity.this)
					.setTitle(R.string.catalog_dialog_add).setView(view)
					.setPositiveButton(R.string.generic_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String title = "";
									String description = "";
									String url = "";
									EditText titleView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_title);
									if (titleView != null) {
										title = titleView.getText().toString();
									}
									EditText descriptionView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_description);
									if (descriptionView != null) {
										description = descriptionView.getText().toString();
									}
									EditText urlView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_url);
									if (urlView != null) {
										url = urlView.getText().toString();
										url = completeUrl(url);
									}
									// If the check fails, this dialog is only dismissed, not
									// removed. When the missing-field dialog shows it again, the
									// typed text is still there.
									if (title != null && title.length() > 0
											&& url != null
											&& url.length() > 0) {
										CatalogContentProviderUtilities
												.createCatalogEntry(
														getContentResolver(),
														title, url, description);
										removeDialog(R.string.catalog_dialog_add_title);
									} else {
										showDialog(R.string.catalog_dialog_add_missing_field_title);
									}
								}
							})
					.setNegativeButton(R.string.generic_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(R.string.catalog_dialog_add_title);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(R.string.catalog_dialog_add_title);
						}
					}).create();
			break;
		}
		// Dismissing or cancelling this notice reopens the add dialog.
		case R.string.catalog_dialog_add_missing_field_title: {
			dialog = new AlertDialog.Builder(OpdsCustomCatalogActivity.this)
					.setTitle(R.string.catalog_dialog_add_missing_field_title)
					.setMessage(R.string.catalog_dialog_add_missing_field_message)
					.setNeutralButton(R.string.generic_dialog_dismiss,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showDialog(R.string.catalog_dialog_add_title);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showDialog(R.string.catalog_dialog_add_title);
						}
					}).create();
			break;
		}
		// This dialog is cached and reused. It reads mDialogId only when a button is pressed, so
		// it acts on whichever catalog was chosen last.
		case R.string.catalog_dialog_remove_title: {
			dialog = new AlertDialog.Builder(OpdsCustomCatalogActivity.this)
					.setTitle(R.string.catalog_dialog_remove_title)
					.setPositiveButton(R.string.generic_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Skips the delete when no target is set.
									if (mDialogId != -1) {
										CatalogContentProviderUtilities
												.deleteCatalogEntry(
														getContentResolver(),
														mDialogId);
										mDialogId = -1;
									}
								}
							})
					.setNegativeButton(R.string.generic_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDialogId = -1;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mDialogId = -1;
						}
					}).create();
			break;
		}
		case R.string.catalog_dialog_edit_title: {
			final View view = LayoutInflater.from(this).inflate(
					R.layout.catalog_dialog_add, null);
			// The id is fixed when the dialog is built. Every way out of the edit dialog except
			// the missing-field path removes it, so the next edit rebuilds it for the newly chosen
			// catalog.
			final long catalogId = mDialogId;
			final ContentResolver resolver = getContentResolver();
			// Each field is pre-filled from the provider. A null value leaves that field empty.
			String content = CatalogContentProviderUtilities
					.getCatalogEntryTitle(resolver, catalogId);
			if (content != null) {
				EditText titleView = (EditText) view
						.findViewById(R.id.catalog_dialog_add_title);
				if (titleView != null) {
					titleView.setText(content);
				}
			}
			content = CatalogContentProviderUtilities.getCatalogEntryUrl(
					resolver, catalogId);
			if (content != null) {
				EditText urlView = (EditText) view
						.findViewById(R.id.catalog_dialog_add_url);
				if (urlView != null) {
					urlView.setText(content);
				}
			}
			content = CatalogContentProviderUtilities
					.getCatalogEntryDescription(resolver, catalogId);
			if (content != null) {
				EditText descriptionView = (EditText) view
						.findViewById(R.id.catalog_dialog_add_description);
				if (descriptionView != null) {
					descriptionView.setText(content);
				}
			}
			dialog = new AlertDialog.Builder(OpdsCustomCatalogActivity.this)
					.setTitle(R.string.catalog_dialog_edit_title)
					.setView(view)
					.setPositiveButton(R.string.generic_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String title = "";
									String description = "";
									String url = "";
									EditText titleView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_title);
									if (titleView != null) {
										title = titleView.getText().toString();
									}
									EditText descriptionView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_description);
									if (descriptionView != null) {
										description = descriptionView.getText().toString();
									}
									EditText urlView = (EditText) view
											.findViewById(R.id.catalog_dialog_add_url);
									if (urlView != null) {
										// Unlike the add dialog, the edited URL is saved as typed,
										// without completeUrl.
										url = urlView.getText().toString();
									}
									if (title != null && title.length() > 0
											&& url != null && url.length() > 0) {
										CatalogContentProviderUtilities
												.editCatalogEntry(
														resolver,
														catalogId,
														title,
														url,
														description);
										removeDialog(R.string.catalog_dialog_edit_title);
										mDialogId = -1;
									} else {
										// The edit dialog stays cached here, so it reopens with
										// the same catalog and the user's text.
										showDialog(R.string.catalog_dialog_edit_missing_field_title);
									}
								}
							})
					.setNegativeButton(R.string.generic_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(R.string.catalog_dialog_edit_title);
									mDialogId = -1;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(R.string.catalog_dialog_edit_title);
							mDialogId = -1;
						}
					}).create();
			break;
		}
		// Dismissing or cancelling this notice reopens the edit dialog.
		case R.string.catalog_dialog_edit_missing_field_title: {
			dialog = new AlertDialog.Builder(OpdsCustomCatalogActivity.this)
					.setTitle(R.string.catalog_dialog_edit_missing_field_title)
					.setMessage(R.string.catalog_dialog_add_missing_field_message)
					.setNeutralButton(R.string.generic_dialog_dismiss,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showDialog(R.string.catalog_dialog_edit_title);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showDialog(R.string.catalog_dialog_edit_title);
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private String completeUrl(String url) {
		String result = url;
		if (!result.startsWith("http://") && !result.startsWith("https://")) {
			result = "http://" + result;
		}
		return result;
	}
	
	/**
	 * Shows progress on the UI thread, opens the URL through UrlHandler on a background thread
	 * with this activity as context, then hides progress.
	 */
	private class OpenUrlTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			// A missing or null URL makes the task do nothing beyond toggling progress.
			if (params != null && params.length > 0) {
				String url = params[0];
				if (url != null) {
					UrlHandler.openUrl(OpdsCustomCatalogActivity.this, url, null);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setProgressVisible(false);
		}
	}
}
