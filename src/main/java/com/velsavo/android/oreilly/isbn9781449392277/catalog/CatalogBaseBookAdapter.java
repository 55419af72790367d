/*
 * Turns catalog entries into grid cells showing title, author, description, cover, date, subjects
 * and price, and filters them by title or author text. getView either builds a single message cell
 * when there are no entries, or fills a recycled or newly inflated cell through a view holder. It
 * also caches on each entry whether its thumbnail was decoded and whether its source id is already
 * in the local library, so those checks run once per entry. The filter builds its list on the
 * Filter worker thread and hands it to the base class when results are published.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.TextUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CatalogBaseBookAdapter<E extends CatalogEntry> extends CatalogBaseAdapter<E> {
	private static final boolean LOCAL_LOGV = false;
	private static final String TAG = CatalogBaseBookAdapter.class.getSimpleName();	
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Cover used whenever an entry has no decoded thumbnail; it is decoded once per adapter.
     */
    private Bitmap mDefaultCover;
    /**
     * Title colour for entries found in the local library; the normal colour below is used for all
     * others.
     */
    private int mHighlightTitleColor;
    private int mNormalTitleColor;
    
	public CatalogBaseBookAdapter(Context context) {
		super(context);
		init(context);
	}
	
	public CatalogBaseBookAdapter(Context context, List<E> entries) {
		super(context, entries);
		init(context);
	}
	
	private void init(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		
		final Resources resources = context.getResources();
		mDefaultCover = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_cover_90x120);
		mHighlightTitleColor = resources.getColor(R.color.green);
		mNormalTitleColor = resources.getColor(android.R.color.white);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    CatalogEntryViewHolder holder = null;
	    
    	// Position 0 of an empty list is the extra row that getCount reports; it is inflated fresh
    	// on each call and never tagged.
    	if (position == 0 && getEntries().size() == 0) {
    		view = getEmptyView();
    	} else {
			if (convertView == null || convertView.getTag() == null) {
			    // If the view is null, or is the untagged empty row, we can't reuse it; inflate
			    // a new one from our XML layout.
	            view = mInflater.inflate(R.layout.shelves_grid_cell_catalog, parent, false);
	    
			    // Create a new view holder, which optimizes the performance of ListView etc.
			    holder = new CatalogEntryViewHolder();
			    holder.titleView = (TextView) view.findViewById(R.id.shelves_list_row_title);
			    holder.authorView = (TextView) view.findViewById(R.id.shelves_list_row_author);
			    holder.descriptionView = (TextView) view.findViewById(R.id.shelves_list_row_description);
			    holder.thumbnailView = (ImageView) view.findViewById(R.id.shelves_list_row_icon);
			    holder.dateView = (TextView) view.findViewById(R.id.shelves_list_row_date);
			    holder.dateTitleView = (TextView) view.findViewById(R.id.shelves_list_row_date_title);
			    holder.subjectsView = (TextView) view.findViewById(R.id.shelves_list_row_subjects);
			    holder.subjectsTitleView = (TextView) view.findViewById(R.id.shelves_list_row_subject_title);
			    holder.priceView = (TextView) view.findViewById(R.id.shelves_list_row_price);
			    holder.thumbnailView.setVisibility(View.VISIBLE);
			    
			    // The tag marks this as an entry cell, so later calls can recycle it.
			    view.setTag(holder);
			} else {
			    // View is being recycled, retrieve the view holder and thus save ourselves some
			    // findViewById calls.
			    view = convertView;
			    holder = (CatalogEntryViewHolder) view.getTag();
			}
			
		    // The holder's entry is replaced on every bind, so it always matches the position just
		    // drawn.
		    final CatalogEntry entry = getEntries().get(position);
		    holder.entry = entry;
		    
		    // Title
		    final String title = getTitleString(entry);
		    // Null when the entry has neither kind of title.
		    if (title != null) {
		    	holder.titleView.setText(title); 
		    } else {
		        // Set the unknown title string.
		    	holder.titleView.setText(R.string.book_list_unknown_title); 
		    }
		    
		    // Author
		    if (holder.authorView != null) {
		    	// Each optional view is null-checked, since findViewById returns null when the
		    	// layout lacks that id.
		    	final String author = getAuthorString(entry);
		    	if (author != null) {
			    	holder.authorView.setText(author); 
			    } else {
			        // Set the unknown author string.
			    	holder.authorView.setText(R.string.book_list_unknown_author);
			    }
		    }
	
		    // Description
		    if (holder.descriptionView != null) {
			    if (entry.hasContent()) {
			        holder.descriptionView.setText(entry.getContent().toString());
			        holder.descriptionView.setVisibility(View.VISIBLE);
			    } else {
			        holder.descriptionView.setVisibility(View.GONE);
			    }
		    }
			
		    // Thumbnail
	    	if (!entry.isCheckedThumbnail()) {
	    		// Only data URLs are decoded here; for any other href the entry stays unchecked
	    		// and shows the default cover, and the test repeats on each bind.
	    		final String url = entry.getThumbnailLinkHref();
	    		if (URLUtil.isDataUrl(url)) {
		    		try {
		    			// Marked checked before decoding, so a data URL that fails to decode is
		    			// not retried on later binds; the bitmap stays null and the default cover
		    			// is shown.
		    			entry.setCheckedThumbnail(true);
		    			entry.setThumbnailBitmap(IOUtilities.getBitmapFromDataUrl(url));
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		} catch (IllegalArgumentException e) {
		    			e.printStackTrace();
					}
	    		}
	    	}
			final Bitmap thumb = entry.getThumbnailBitmap();
	    	if (entry.isCheckedThumbnail() && thumb != null) {
	    		holder.thumbnailView.setImageBitmap(thumb);
	    	} else {
	    		// handle the absence of the thumbnail.
	    		holder.thumbnailView.setImageBitmap(mDefaultCover);
	    	}
	    	
	    	// The content resolver is queried at most once per entry; an entry without an id is
	    	// marked checked and never looked up.
	    	if (!entry.isCheckedDownloaded()) {
	    		if (!entry.hasId()) {
	    			entry.setCheckedDownloaded(true);
	    		} else {
			        entry.setCheckedDownloaded(true);
		    		entry.setIsDownloaded(LibraryContentProviderUtilities.isSourceIdDownloaded(
		    				mContext.getContentResolver(), entry.getId().toString()));
		    	}
	    	}
	    	// The colour is set on every bind, because a recycled cell may still carry the
	    	// previous entry's colour.
	    	if (entry.isDownloaded()) {
	    		holder.titleView.setTextColor(mHighlightTitleColor);
	    	} else {
	    		holder.titleView.setTextColor(mNormalTitleColor);
	    	}
	    	
	    	// date
	    	if (holder.dateView != null) {
	    		
		    	// The issued date wins over the other DC dates, and only the first value of either
		    	// is shown; when neither exists, the label is hidden together with the value.
		    	if (entry.hasDcIssued()) {
		    		holder.dateView.setText(entry.getDcIssued().getFirst().toUiString());

		    		holder.dateView.setVisibility(View.VISIBLE);
		    		holder.dateTitleView.setVisibility(View.VISIBLE);
			    } else if (entry.hasDcDates()){
		    		holder.dateView.setText(entry.getDcDates().getFirst().toUiString());
			    	
		    		holder.dateView.setVisibility(View.VISIBLE);
			    	holder.dateTitleView.setVisibility(View.VISIBLE);
			    } else {
			    	holder.dateView.setVisibility(View.GONE);
			    	holder.dateTitleView.setVisibility(View.GONE);
			    }
	    	}
	    	
	    	// subjects
	    	if (holder.subjectsView != null) {
	    		
		    	// Categories win over DC subjects; either list is joined with commas.
		    	if (entry.hasCategories()) {
		    		holder.subjectsView.setText(TextUtilities.listToCommaSeparatedStrings(entry.getCategories()));

		    		holder.subjectsView.setVisibility(View.VISIBLE);
		    		holder.subjectsTitleView.setVisibility(View.VISIBLE);
			    } else if (entry.hasDcSubjects()){
		    		holder.subjectsView.setText(TextUtilities.listToCommaSeparatedStrings(entry.getDcSubjects()));
			    	
		    		holder.subjectsView.setVisibility(View.VISIBLE);
			    	holder.subjectsTitleView.setVisibility(View.VISIBLE);
			    } else {
			    	holder.subjectsView.setVisibility(View.GONE);
			    	holder.subjectsTitleView.setVisibility(View.GONE);
			    }
	    	}
	    	
		    // price
		    if (holder.priceView != null) {
		    	// A null price hides the price view, and this class's getPrice always returns
		    	// null, so prices appear only through a subclass that overrides it.
		    	final String price = getPrice(entry);
	    		if (price == null) {
		    		holder.priceView.setVisibility(View.GONE);
			    } else {
			    	holder.priceView.setVisibility(View.VISIBLE);
		    		holder.priceView.setText(price);
			    }
		    }
    	}
	    return view;
	}
		
	/**
	 * Hook for subclasses that know an entry's price.
	 */
	protected String getPrice(CatalogEntry entry) {
		return null;
	}
	
	/**
	 * Builds the placeholder cell from the same layout with no parent, showing the empty-catalog
	 * title and hiding author, cover, date label and subject label. Because it is not tagged,
	 * getView never recycles it as an entry cell.
	 */
	private View getEmptyView() {
		final View emptyView = mInflater.inflate(R.layout.shelves_grid_cell_catalog, null);
	    TextView titleView;
	    View childView;
	    
	    titleView = (TextView) emptyView.findViewById(R.id.shelves_list_row_title);
	    if (titleView != null) {
	    	titleView.setText(R.string.catalog_empty_title);
	    }
	    
	    childView = emptyView.findViewById(R.id.shelves_list_row_author);
	    if (childView != null) {
	    	childView.setVisibility(View.GONE);
	    }
	    
	    childView = emptyView.findViewById(R.id.shelves_list_row_icon);
	    if (childView != null) {
	    	childView.setVisibility(View.GONE);
	    }
	    
	    childView = emptyView.findViewById(R.id.shelves_list_row_date_title);
	    if (childView != null) {
	    	childView.setVisibility(View.GONE);
	    }
	    
	    childView = emptyView.findViewById(R.id.shelves_list_row_subject_title);
	    if (childView != null) {
	    	childView.setVisibility(View.GONE);
	    }
	    
		return emptyView;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Filter getFilter() {
		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) { 
				// Gives a result the same title text the cell shows, and null when the entry has
				// no title.
				return getTitleString((CatalogEntry) resultValue);
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				final FilterResults filterResults = new FilterResults();
				final List<E> allEntries = getAllEntries();				
				
				// The match is a case-insensitive substring test on title or author; for example,
				// "DRO" becomes "dro" and keeps an entry titled "Learning Android". An empty but
				// non-null constraint keeps every entry that has a title or author, yet still
				// counts as filtering.
				if (constraint != null) {
					final String constraintString = constraint.toString().toLowerCase();
					List<E> filteredItems = new ArrayList<E> ();
					for (E entry : allEntries) {
						final String title = getTitleString(entry);
						final String author = getAuthorString(entry);
						if ((title != null && title.toLowerCase().contains(constraintString)) ||
								(author != null && author.toLowerCase().contains(constraintString))) {
							filteredItems.add(entry);
						}
					}
					
					// The adapter's shown list is swapped in publishResults, on the UI thread.
					filterResults.values = filteredItems;
					filterResults.count = filteredItems.size();
				} else {
					// A copy of the full list, so that mEntries and mAllEntries never become one
					// object and addEntries adds each entry once.
					filterResults.values = new ArrayList<E>(allEntries);
					filterResults.count = allEntries.size();										
				}
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A null constraint ends filtering, so addEntries goes back to adding to the shown
				// list.
				setIsFiltering(constraint != null);
				setEntries((List<E>) results.values);
				// With zero matches the adapter is invalidated instead, and getCount then reports
				// the single placeholder row.
				if (results.count > 0) {
					CatalogBaseBookAdapter.this.notifyDataSetChanged();
				} else { 
					CatalogBaseBookAdapter.this.notifyDataSetInvalidated();
				}
			} 
		};
		return nameFilter;
	}
	
	/**
	 * Prefers the entry's own title, otherwise joins the DC titles with commas; returns null when
	 * neither exists, which getView shows as an unknown title and the filter treats as no match.
	 */
	private String getTitleString(CatalogEntry entry) {
		String s = null;
		if (entry.hasTitle()) {
			s = entry.getTitle().getText();
    	} else if (entry.hasDcTitles()) {
    		s = TextUtilities.listToCommaSeparatedStrings(entry.getDcTitles());
    	}
		return s;
	}
	
	/**
	 * Same order for authors: the entry's authors first, then DC creators, joined with commas;
	 * null when neither exists.
	 */
	private String getAuthorString(CatalogEntry entry) {
		String s = null;
		if (entry.hasAuthors()) {
			s = TextUtilities.listToCommaSeparatedStrings(entry.getAuthors());
    	} else if (entry.hasDcCreators()) {
    		s = TextUtilities.listToCommaSeparatedStrings(entry.getDcCreators());
    	}
		return s;
	}
}
