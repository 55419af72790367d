/*
 * Shows an OPDS (Atom) catalog either as a list of sub-catalogs or as a grid of books, and opens a
 * details dialog for a chosen book. parseCatalog reads the feed from an app asset or over the
 * network into an OpdsFeed. setAdapter then looks at the first entry to pick the list or grid
 * layout, and each layout has its own click handling. Tapping a book stores it in
 * mDialogDetailEntry and shows the BOOK_DETAIL dialog, whose header rows, link rows and positive
 * button depend on the fields and links the entry has. Relative links are resolved against
 * mOriginalUrl and opened off the UI thread by OpenUrlTask. The search URL template is kept in
 * default shared preferences under "catalog_search": it is written when a search starts and read
 * when the search URL is built.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Id;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.AtomNamespaces;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.XmlParser;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogBaseActivity;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogBaseBookAdapter;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogEntryViewHolder;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogFeed;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.HttpManager;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.TextUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.UrlHandler;
import com.velsavo.android.oreilly.isbn9781449392277.view.ShelvesGridView;
import com.velsavo.android.oreilly.isbn9781449392277.view.ShelvesListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * An opds catalog activity.
 * 
 */
public class OpdsCatalogActivity extends CatalogBaseActivity<OpdsEntry> {

	private static final String TAG = "OpdsCatalogActivity";
	private static final boolean LOCAL_LOGV = false;

	/**
	 * Dialog id for book details. onCreateDialog switches on it, and the cancel and button
	 * handlers pass it to removeDialog, so the next showDialog builds a fresh dialog for the newly
	 * chosen entry.
	 */
	private static final int BOOK_DETAIL = 3425;

	// Dialog state persistence
	private static final String STATE_DIALOG_DETAIL_ENTRY_POSITION = "dialog_detail_entry_position";
	/**
	 * Entry for the details dialog. viewBookDetails sets it before showDialog, and onCreateDialog
	 * reads it and dereferences it directly, so it must be non-null whenever BOOK_DETAIL is
	 * created. It is saved and restored with instance state so the dialog can be rebuilt after the
	 * activity is recreated.
	 */
	private OpdsEntry mDialogDetailEntry;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(STATE_DIALOG_DETAIL_ENTRY_POSITION)) {
			mDialogDetailEntry = savedInstanceState.getParcelable(STATE_DIALOG_DETAIL_ENTRY_POSITION);
		}

		// The field is restored before calling super because the platform's restore can recreate
		// managed dialogs, and onCreateDialog needs the entry at that moment.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written even when no dialog has been opened; the value is then null, and a later restore
		// sets the field back to null.
		outState.putParcelable(STATE_DIALOG_DETAIL_ENTRY_POSITION, mDialogDetailEntry);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getSearchUrl(String terms) {
		// Substitutes the URL-encoded terms for the OpdsEntry.SEARCH_TERMS placeholder in the
		// stored template. For example, "war and peace" becomes "war+and+peace" before the
		// replacement. Returns null when no template has been persisted yet.
		String url = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String searchHref = sharedPrefs.getString("catalog_search", null);
		if (searchHref != null) {
			url = searchHref.replace(OpdsEntry.SEARCH_TERMS, URLEncoder.encode(terms));
		}
		return url;
	}

	@Override
	public boolean onSearchRequested() {
		// The current feed's template is stored first so that getSearchUrl can read it when the
		// query comes back through the search flow.
		persistSearchContext();
		return super.onSearchRequested();
	}

	/**
	 * Persists the current catalog's search url.
	 */
	private void persistSearchContext() {
		// Nothing is written when there is no feed or the feed has no search href, so a template
		// stored from an earlier catalog stays in place.
		if (mCurrentFeed != null) {
			String searchString = mCurrentFeed.getSearchHref();
			if (searchString != null) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor e = sharedPrefs.edit();
				e.putString("catalog_search", searchString);
				e.commit();
			}
		}
	}

	@Override
	protected CatalogFeed<OpdsEntry> parseCatalog(String urlString)
			throws MalformedURLException, SocketTimeoutException, IOException, ParseException,
			IllegalArgumentException, HttpManager.UnauthorizedException {
		// The returned object is the same OpdsFeed whose handler the parser fills, so it is
		// populated only after parse returns. If no stream is obtained, it is returned with
		// nothing parsed into it.
		CatalogFeed<OpdsEntry> resultFeed;
		InputStream is = null;
		OpdsFeed<OpdsEntry> atomFeed = null;
		XmlParser parser = null;
		Uri uri;

		// Assume OPDS feed for now.
		atomFeed = new OpdsFeed<OpdsEntry>(OpdsEntry.class);
		resultFeed = atomFeed;

		// Asset feeds skip both the analytics event and the network fetch below.
		if (URLUtil.isAssetUrl(urlString) == true) {
			// Examples of asset URLs
			// file:///android_asset/webkit/myfeed.xml
			// /android_asset/webkit/myfeed.xml
			//
			// The Android AssetManager expects this kind of path:
			// webkit/myfeed.xml
			//
			is = getAssets().open(
					Uri.parse(urlString).getEncodedPath().replaceFirst("/android_asset/", ""),
					AssetManager.ACCESS_STREAMING);
		} else {
			// Send tracker info.
			uri = Uri.parse(urlString);
			if (uri != null) {
				// Any failure while tracking is swallowed, so analytics can never stop the catalog
				// from loading. The event records the host, or the "other" action when the URL has
				// no authority, as its action and the full URL as its label; both are URL-encoded
				// and the value is 0.
				try {
					// Try to get host name, but use "other" if not available
					String trackerNamespace = uri.getAuthority();
					if (trackerNamespace == null) {
						trackerNamespace = Tracker.ACTION_OTHER;
					}
					GoogleAnalyticsTracker.getInstance().trackEvent(
							Tracker.CATEGORY_CATALOG_OPDS,
							URLEncoder.encode(trackerNamespace),
							URLEncoder.encode(urlString),
							0);
				} catch (Exception e) {}
			}

			is = IOUtilities.getInputStreamFromUrl(urlString);
		}

		if (is != null) {
			parser = new XmlParser();
			// Parsing expects the root element "feed" in the Atom namespace. Parser and I/O
			// exceptions propagate to the caller as declared.
			parser.parse(is, atomFeed.getHandler(), AtomNamespaces.ATOM, "feed");
		}

		return resultFeed;
	}

	@Override
	protected boolean shouldCreateThumbnailCover() {
		// Thumbnail covers for a catalog of catalogs makes no sense since there are no covers.
		return (mAdapter != null && (mAdapter instanceof CatalogBaseBookAdapter));
	}

	@Override
	protected boolean isSearchEnabled() {
		// Search is offered only for feeds that advertise a search href, which is the same value
		// persistSearchContext stores.
		return (mCurrentFeed != null && mCurrentFeed.getSearchHref() != null);
	}

	@Override
	protected void setAdapter(List<OpdsEntry> entries) {
		// The layout is decided by the first entry alone. If it has an EPUB or cover link, the
		// whole feed is shown as a book grid; otherwise, and for an empty feed, it is shown as a
		// catalog list. Mixed feeds follow whatever the first entry is.
		if (entries.size() == 0) {
			setAdapterCatalogList(entries);
		} else if (entries.get(0).hasEpubLink() || entries.get(0).hasCoverLink()) {
			setAdapterBookList(entries);
		} else {
			setAdapterCatalogList(entries);
		}
	}

	private void setAdapterCatalogList(List<OpdsEntry> entries) {
		// Each call replaces both the adapter and the content view, so loading another feed
		// rebuilds the screen. The ads variant of the layout is used when
		// AppConfiguration.ENABLE_ADS is set, and both variants must contain a ShelvesListView
		// with id shelves_list_view.
		mAdapter = new OpdsCatalogAdapter(getApplicationContext(), entries);
		if (AppConfiguration.ENABLE_ADS) {
			setContentView(R.layout.shelves_list_view_with_ads);
		} else {
			setContentView(R.layout.shelves_list_view);
		}
		ShelvesListView listView = (ShelvesListView) this.findViewById(R.id.shelves_list_view);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a tag are ignored; the tag is cast to CatalogEntryViewHolder. Only
				// the first link that is an Atom catalog or HTML page is opened, and an entry with
				// no such link does nothing.
				Object tag = view.getTag();
				if (tag != null) {
					List<Link> links = ((CatalogEntryViewHolder) tag).entry.getLinks();
					if (links != null) {
						for (Link link : links) {
							if (isLinkOpenable(link)) {
								openLink(link);
								break;
							}
						}
					}
				}
			}
		});
		listView.setOnScrollListener(new ScrollManager());
	}

	private void setAdapterBookList(List<OpdsEntry> entries) {
		// Same replacement of adapter and content view as the list variant, but the layouts must
		// contain a ShelvesGridView with id grid_list_view.
		mAdapter = new OpdsCatalogBookAdapter<OpdsEntry>(getApplicationContext(), entries);
		if (AppConfiguration.ENABLE_ADS) {
			setContentView(R.layout.shelves_grid_view_with_ads);
		} else {
			setContentView(R.layout.shelves_grid_view);
		}
		ShelvesGridView listView = (ShelvesGridView) this.findViewById(R.id.grid_list_view);
		View emptyView = View.inflate(this, R.layout.shelves_empty_catalog, null);
		listView.setEmptyView(emptyView);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is used to look up the entry in the adapter, and the entry
				// goes straight to the details dialog.
				viewBookDetails(mAdapter.getItem(position));
			}
		});
		listView.setOnScrollListener(new ScrollManager());
	}

	private void viewBookDetails(OpdsEntry entry) {
		// The entry must be stored before showDialog because onCreateDialog takes only the id and
		// reads the entry from this field.
		mDialogDetailEntry = entry;
		showDialog(BOOK_DETAIL);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case BOOK_DETAIL:
				// Kept in a final local so the button listeners keep the entry this dialog was
				// built for, even if mDialogDetailEntry changes later.
				final OpdsEntry currentEntry = mDialogDetailEntry;
				// The adapter rows are the entry's supported links, as filtered by
				// isLinkSupported. Everything else in the dialog is added as non-selectable header
				// views above those rows, in the order they are added below.
				OpdsBookDetailsAdapter adapter = new OpdsBookDetailsAdapter(this,
						getExtraLinks(currentEntry));
				ListView view = (ListView) View.inflate(this, R.layout.detail_list_view, null);
				view.setSmoothScrollbarEnabled(false);

				final Link coverLink = currentEntry.getCoverLink();
				if (coverLink != null) {
					final ImageView coverImageView = (ImageView) View.inflate(this,
							R.layout.detail_list_row_cover, null);

					// The cover is downloaded and scaled on a plain thread so the UI thread is not
					// blocked. The bitmap is posted back through mHandler because views may only
					// be touched on the UI thread. If loading throws or yields null, the cover
					// header stays empty.
					new Thread(new Runnable() {
						public void run() {
							try {
								final Bitmap bitmap = ImageUtilities.createDetailsBookCover(IOUtilities
										.getBitmapFromUrl(coverLink.getHref()));
								if (bitmap != null) {
									mHandler.post(new Runnable() {
										public void run() {
											coverImageView.setImageBitmap(bitmap);
										}
									});
								}
							} catch (Exception e) {
								// Just eat it and not show a book cover.
								e.printStackTrace();
							}
						}
					}).start();
					// The image view is added right away, before its bitmap arrives, so it holds
					// the top header position.
					view.addHeaderView(coverImageView, null, false);
				}

				// A summary takes precedence over content, which is shown only when there is no
				// summary. The description separator is added even when the summary text is null.
				if (currentEntry.hasSummary()) {
					TextView descriptionSeparator = (TextView) View.inflate(this,
							R.layout.detail_list_separator, null);
					descriptionSeparator.setText(R.string.catalog_dialog_separator_description);
					view.addHeaderView(descriptionSeparator, null, false);

					String summary = currentEntry.getSummary().getText();
					if (summary != null) {
						TextView summaryView = (TextView) View.inflate(this,
								R.layout.detail_list_row_summary, null);
						summaryView.setText(summary);
						view.addHeaderView(summaryView, null, false);
					}
				} else if (currentEntry.hasContent()) {
					TextView descriptionSeparator = (TextView) View.inflate(this,
							R.layout.detail_list_separator, null);
					descriptionSeparator.setText(R.string.catalog_dialog_separator_description);
					view.addHeaderView(descriptionSeparator, null, false);

					// Returning true from shouldOverrideUrlLoading sends every clicked link in the
					// HTML content through openUrlLink instead of navigating inside the WebView.
					WebView webView = new WebView(this);
					webView.setWebViewClient(new WebViewClient() {

						/*
						 * (non-Javadoc)
						 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
						 * .WebView, java.lang.String)
						 */
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							openUrlLink(url);
							return true;
						}

					});
					webView.loadDataWithBaseURL("http://fake.com",
							currentEntry.getContent().getText(),
							"text/html",
							"UTF-8",
							null);
					view.addHeaderView(webView, null, false);
				}

				// The info section appears only if the entry has an issued date, publishers,
				// languages or categories. Dc dates and dc subjects are used only as fallbacks
				// inside this section, so an entry that has only those gets no info rows.
				if (currentEntry.hasDcIssued()
						|| currentEntry.hasDcPublishers()
						|| currentEntry.hasDcLanguages()
						|| currentEntry.hasCategories()) {
					TextView linkSeparator = (TextView) View.inflate(this,
							R.layout.detail_list_separator, null);
					linkSeparator.setText(R.string.book_details_info_separator);
					view.addHeaderView(linkSeparator, null, false);

					if (currentEntry.hasDcPublishers()) {
						View v = inflateInfoRow(R.string.book_details_publisher, currentEntry
								.getDcPublishers().getFirst());
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					}

					// The issued date is preferred over the dc date. In every info row, only the
					// first value of each list is shown.
					if (currentEntry.hasDcIssued()) {
						View v = inflateInfoRow(R.string.book_details_publication, currentEntry
								.getDcIssued().getFirst().toUiString());
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					} else if (currentEntry.hasDcDates()) {
						View v = inflateInfoRow(R.string.book_details_publication, currentEntry
								.getDcDates().getFirst().toUiString());
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					}

					if (currentEntry.hasDcLanguages()) {
						View v = inflateInfoRow(R.string.book_details_language, currentEntry
								.getDcLanguages().getFirst().toUiString());
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					}

					// Atom categories take precedence over dc subjects; the whole list is joined
					// into one comma-separated string.
					if (currentEntry.hasCategories()) {
						View v = inflateInfoRow(R.string.book_details_subjects, TextUtilities
								.listToCommaSeparatedStrings(currentEntry.getCategories()));
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					} else if (currentEntry.hasDcSubjects()) {
						View v = inflateInfoRow(R.string.book_details_subjects, TextUtilities
								.listToCommaSeparatedStrings(currentEntry.getDcSubjects()));
						if (v != null) {
							view.addHeaderView(v, null, false);
						}
					}
				}

				if (currentEntry.hasRights()) {
					TextView linkSeparator = (TextView) View.inflate(this,
							R.layout.detail_list_separator, null);
					linkSeparator.setText(R.string.catalog_dialog_separator_rights);
					view.addHeaderView(linkSeparator, null, false);

					TextView v = (TextView) View.inflate(this,
							R.layout.detail_list_row_summary, null);
					if (v != null) {
						v.setText(currentEntry.getRights().getText());
						view.addHeaderView(v, null, false);
					}
				}

				if (hasExtraLinks(currentEntry)) {
					TextView linkSeparator = (TextView) View.inflate(this,
							R.layout.detail_list_separator, null);
					linkSeparator.setText(R.string.catalog_dialog_separator_links);
					view.addHeaderView(linkSeparator, null, false);
				}

				View endView = new View(this);
				view.addHeaderView(endView, null, false);

				// The adapter is set only after every addHeaderView call, because older ListView
				// versions throw if headers are added after setAdapter.
				view.setAdapter(adapter);

				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Headers were added as not selectable, so only adapter rows reach this
						// handler. It relies on each row's tag being that row's Link.
						Link link = (Link) view.getTag();
						openLink(link);
					}
				});

				// Cancelling removes the dialog rather than only dismissing it, so the cached
				// dialog is discarded and the next book's details are built anew.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(currentEntry.getTitle().getText())
						.setView(view)
						.setInverseBackgroundForced(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								removeDialog(BOOK_DETAIL);
							}
						});

				// A buy link takes precedence over an EPUB link. The buy button shows the price
				// when there is one, for example the buy_for text, a space, then "4.99". The EPUB
				// button reads Open once the book is downloaded and Download otherwise. An APK
				// link gets a Download button only when neither is present, and an entry with none
				// of these links gets no positive button.
				if ((currentEntry.hasEpubLink() || currentEntry.hasAcquisitionBuyLink()) == true) {
					final Link targetLink;
					CharSequence buttonText;

					if (currentEntry.hasAcquisitionBuyLink()) {
						String price = getBuyPrice(currentEntry);
						if (price == null) {
							buttonText = getText(R.string.catalog_dialog_button_buy);
						} else {
							buttonText = new StringBuilder(getText(
									R.string.catalog_dialog_button_buy_for).toString()).append(" ")
									.append(price).toString();
						}
						targetLink = currentEntry.getAcquisitionBuyLink();
					} else {
						buttonText = getText(R.string.catalog_dialog_button_download);
						if (currentEntry.isDownloaded()) {
							buttonText = getText(R.string.catalog_dialog_button_open);
						}
						targetLink = currentEntry.getEpubLink();
					}

					builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (!currentEntry.isDownloaded()) {
								if (targetLink != null) {
									String url = targetLink.getHref();
									if (url != null) {
										Bundle params = new Bundle();
										Link coverLink = currentEntry.getCoverLink();
										if (coverLink != null) {
											String coverHref = coverLink.getHref();
											if (coverHref != null) {
												params.putString("cover",
														coverHref);
											}
										}

										Id id = currentEntry.getId();
										if (id != null) {
											String sourceId = id.getRef();
											if (sourceId != null) {
												params.putString("source_id",
														sourceId);
											}
										}

										// Resolve a relative URL against the catalog URL
										try {
											if (isRelativeUrl(url)) {
												url = new URL(
														new URL(mOriginalUrl),
														url).toString();
											}
											UrlHandler.openUrl(OpdsCatalogActivity.this,
													url,
													params);
										} catch (MalformedURLException e) {
											e.printStackTrace();
										}
									}
								}
							} else {
								// Once the book is downloaded, the local book is found through the
								// library content provider by the entry's id ref and opened
								// directly; no URL is fetched.
								Id id = currentEntry.getId();
								if (id != null) {

									final ContentResolver contentResolver = getContentResolver();
									final long bookId = LibraryContentProviderUtilities
											.getBookIdFromSourceId(contentResolver, id.getRef());

									IntentUtilities.doOpenBook(OpdsCatalogActivity.this,
											bookId);
								}
							}

							// Removing the dialog after a click discards the cached one, so a
							// later showDialog rebuilds it for the entry current at that time.
							removeDialog(BOOK_DETAIL);
						}
					});
				} else if (currentEntry.hasApkLink()) {
					builder.setPositiveButton(R.string.catalog_dialog_button_download,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									Link apkLink = currentEntry.getApkLink();
									if (apkLink != null) {
										try {
											String url = apkLink.getHref();
											// The APK href is handed unresolved to whatever
											// activity handles ACTION_VIEW. If no such activity
											// exists, the market-not-found error dialog is shown.
											Intent i = new Intent(Intent.ACTION_VIEW, Uri
													.parse(url));
											startActivity(i);
										} catch (ActivityNotFoundException e) {
											showDialog(R.string.error_market_not_found_title);
										}
									}
									removeDialog(BOOK_DETAIL);
								}
							});
				}

				result = builder.create();
				break;
			// A string resource id doubles as the id for this error dialog, so it must not clash
			// with BOOK_DETAIL or with ids the superclass handles.
			case R.string.error_market_not_found_title:
				result = createErrorDialog(
						R.string.error_market_not_found_title,
						R.string.error_market_not_found_message);
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	private View inflateInfoRow(int title, String value) {
		// The inflated row is returned even if either text view is missing; such a row is shown
		// without its title and value.
		View v = View.inflate(this, R.layout.detail_list_row_text, null);
		if (v != null) {
			TextView titleView = (TextView) v.findViewById(R.id.text1);
			TextView valueView = (TextView) v.findViewById(R.id.text2);
			if (titleView != null && valueView != null) {
				titleView.setText(title);
				valueView.setText(value);
			}
		}
		return v;
	}

	/**
	 * Returns null unless the buy link is an OpdsLink that carries a price; the caller then falls
	 * back to the plain Buy label.
	 */
	private String getBuyPrice(OpdsEntry entry) {
		String result = null;
		if (entry.hasAcquisitionBuyLink()) {
			Link buyLink = entry.getAcquisitionBuyLink();
			if (buyLink instanceof OpdsLink) {
				if (((OpdsLink) buyLink).hasPrice()) {
					result = ((OpdsLink) buyLink).getPrice();
				}
			}
		}
		return result;
	}

	/**
	 * Opens the specified link.
	 */
	protected void openLink(Link link) {
		// A null link is ignored.
		if (link != null) {
			openUrlLink(link.getHref());
		}
	}

	protected void openUrlLink(String url) {
		// Relative URLs are resolved against mOriginalUrl. If either URL is malformed, the error
		// is printed and nothing opens. The open itself runs in OpenUrlTask, off the UI thread.
		String newUrl = url;
		try {
			if (isRelativeUrl(url)) {
				newUrl = new URL(new URL(mOriginalUrl), url).toString();
			}
			new OpenUrlTask().execute(newUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isRelativeUrl(String url) {
		return Uri.parse(url).isRelative();
	}

	protected boolean isLinkOpenable(Link link) {
		// Only Atom catalog links and HTML pages can be opened from a catalog list row.
		return isCatalogLink(link) || isHtmlLink(link);
	}

	/**
	 * Asynchronously opens a url.
	 * 
	 */
	private class OpenUrlTask extends AsyncTask<String, Void, Void> {

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work. onPostExecute hides the indicator
			// again after UrlHandler.openUrl returns.
			setProgressVisible(true);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(String... params) {
			// Only the first parameter is used; null, empty or null-valued parameters open
			// nothing.
			if (params != null && params.length > 0) {
				String url = params[0];
				if (url != null) {
					UrlHandler.openUrl(OpdsCatalogActivity.this, url, null);
				}
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			setProgressVisible(false);
		}
	}

	private static boolean isCatalogLink(Link link) {
		if (link != null) {
			String type = link.getType();
			if (type != null) {
				// The type must match exactly, so a type with parameters such as
				// "application/atom+xml;profile=opds-catalog" is not treated as a catalog link.
				return type.equals("application/atom+xml");
			}
		}
		return false;
	}

	private static boolean isHtmlLink(Link link) {
		if (link != null) {
			String type = link.getType();
			if (type != null) {
				// Both HTML and XHTML media types count; as with catalog links, the comparison is
				// exact and case-sensitive.
				return type.equals("text/html") || type.equals("application/xhtml+xml");
			}
		}
		return false;
	}

	private static boolean hasExtraLinks(OpdsEntry entry) {
		// Becomes true as soon as one link passes isLinkSupported. It decides whether the Links
		// separator appears above the rows that getExtraLinks supplies. The entry's link list must
		// be non-null.
		boolean result = false;
		List<Link> links = entry.getLinks();
		for (Link link : links) {
			if (isLinkSupported(link)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean isRepliesLink(Link link) {
		if (link != null) {
			String rel = link.getRel();
			if (rel != null) {
				// Matched exactly against the rel value; a null rel never matches.
				return rel.equals("replies");
			}
		}
		return false;
	}

	private static boolean isBuyNowLink(Link link) {
		if (link != null) {
			String rel = link.getRel();
			if (rel != null) {
				return rel.equals("buynow");
			}
		}
		return false;
	}

	static boolean isLinkSupported(Link link) {
		// A link is supported when it is a catalog or HTML link and its rel is neither "replies"
		// nor "buynow". The method is package-private, so other classes in this package can apply
		// the same filter.
		if (((isCatalogLink(link) || isHtmlLink(link)) == true)
				&& ((isRepliesLink(link) || isBuyNowLink(link)) == false)) {
			return true;
		}

		return false;
	}

	private static List<Link> getExtraLinks(OpdsEntry entry) {
		// Returns a new list, empty for a null entry or one without links, and keeps the entry's
		// link order.
		LinkedList<Link> list = new LinkedList<Link>();
		if (entry != null && entry.hasLinks()) {
			LinkedList<Link> links = entry.getLinks();
			for (Link link : links) {
				if (isLinkSupported(link)) {
					list.add(link);
				}
			}
		}

		return list;
	}

}
