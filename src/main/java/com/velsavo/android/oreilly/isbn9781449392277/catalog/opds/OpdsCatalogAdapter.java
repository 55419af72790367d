/*
 * Renders OPDS catalog entries as list rows and filters them by title. getView binds each row from
 * the list returned by getEntries(). Each row shows a title, an optional content subtitle and an
 * optional thumbnail. The filter builds its matches from getAllEntries() off the UI thread, then
 * hands them back through setEntries() in publishResults before notifying the list. A thumbnail
 * decoded from a data URL is stored on the entry, so later binds of that entry reuse the bitmap.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Content;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Title;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogBaseAdapter;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogEntryViewHolder;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpdsCatalogAdapter extends CatalogBaseAdapter<OpdsEntry> {
	
	private static final boolean LOCAL_LOGV = false;
	private static final String TAG = OpdsCatalogAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;

	public OpdsCatalogAdapter(Context context) {
		super(context);
		init(context);
	}

	public OpdsCatalogAdapter(Context context, List<OpdsEntry> entries) {
		super(context, entries);
		init(context);
	}

	private void init(final Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// When the list is empty, position 0 gets a placeholder row instead of an entry row. The
		// placeholder is inflated without a view-holder tag.
		if (position == 0 && getEntries().size() == 0) {
			v = getEmptyView();
		}
		else {
			CatalogEntryViewHolder holder;
			// A recycled view without a tag, such as the empty-catalog placeholder, cannot be
			// rebound. A fresh row is inflated, and its child views are looked up once and cached
			// in the holder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.shelves_list_row,
						null);
				holder = new CatalogEntryViewHolder();
				holder.thumbnailView = (ImageView) convertView
						.findViewById(R.id.shelves_list_menu_row_image);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.shelves_list_menu_row_title);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.shelves_list_menu_row_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (CatalogEntryViewHolder) convertView.getTag();
			}
			final OpdsEntry entry = getEntries().get(position);
			holder.entry = entry;

			Title title = entry.getTitle();
			if (title != null && title.isEmpty() == false) {
				holder.titleView.setText(title.getText());
			} else {
				holder.titleView.setText(R.string.book_list_unknown_title);
			}

			Content content = entry.getContent();
			if (content != null && content.isEmpty() == false) {
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(content.getText());
			} else {
				// GONE rather than INVISIBLE, so a row without content takes no space for the
				// subtitle.
				holder.subtitleView.setVisibility(View.GONE);
			}
			
			// Only data: URLs are decoded here. The checked flag is set before decoding, so a URL
			// that throws is not retried on every bind. Other URLs leave the flag unset and are
			// never decoded by this adapter.
			if (entry.isCheckedThumbnail() == false && entry.hasThumbnailLink()) {
				final String url = entry.getThumbnailLinkHref();
				if (URLUtil.isDataUrl(url)) {
					try {
						entry.setCheckedThumbnail(true);
						entry.setThumbnailBitmap(IOUtilities.getBitmapFromDataUrl(url));
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			// Rows are recycled, so visibility is set in both branches. Otherwise a previous
			// entry's thumbnail could remain on this row.
			Bitmap thumb = entry.getThumbnailBitmap();
			if (thumb == null) {
				holder.thumbnailView.setVisibility(View.GONE);
			} else {
				holder.thumbnailView.setVisibility(View.VISIBLE);
				holder.thumbnailView.setImageBitmap(thumb);
			}
			v = convertView;
		}
		return v;
	}

	private View getEmptyView() {
		return mInflater.inflate(R.layout.shelves_list_row_empty_catalog, null);
	}
	
	@Override
	public Filter getFilter() {
		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
				// Returns null for an entry without a title.
				return ((OpdsEntry) resultValue).hasTitle() ? ((OpdsEntry) resultValue)
						.getTitle().getText() : null;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<OpdsEntry> all = getAllEntries();
				// Matching is a case-insensitive substring test on the title. For example, "py"
				// matches "Python Cookbook" and "Happy". An empty constraint keeps every titled
				// entry but drops untitled ones, while a null constraint keeps a copy of all
				// entries.
				if (constraint != null) {
					List<OpdsEntry> filteredItems = new ArrayList<OpdsEntry>();
					for (OpdsEntry entry : all) {
						if (entry.hasTitle()
								&& entry.getTitle()
										.getText()
										.toLowerCase()
										.contains(
												constraint.toString()
														.toLowerCase())) {
							filteredItems.add(entry);
						}
					}
					filterResults.values = filteredItems;
					filterResults.count = filteredItems.size();
				} else {
					filterResults.values = new ArrayList<OpdsEntry>(all);
					filterResults.count = all.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The shown list is swapped here, on the UI thread that reads it.
				setIsFiltering(constraint != null);
				setEntries((List<OpdsEntry>) results.values);
				// An empty result invalidates the data set rather than reporting a change.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return nameFilter;
	}
}
