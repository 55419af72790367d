/*
 * Holds a grid cell's child views and its bound entry; it is stored as the cell's tag, so a
 * recycled cell skips repeated view lookups.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.widget.ImageView;
import android.widget.TextView;

public class CatalogEntryViewHolder {
	public CatalogEntry entry;
	public TextView titleView;
	public TextView authorView;
	public TextView descriptionView;
	public TextView subtitleView;
	public ImageView thumbnailView;
	public TextView dateView;
	public TextView dateTitleView;
	public TextView subjectsView;
	public TextView subjectsTitleView;
	public TextView priceView;
}
