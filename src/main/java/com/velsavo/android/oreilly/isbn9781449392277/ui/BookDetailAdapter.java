/*
 * Backs a fixed ten-row details list for one book, with every row view inflated once in the
 * constructor and returned unchanged by getView. The title, author and rating rows are read from
 * the library provider each time they are drawn. The cover bitmap is loaded on first draw and kept
 * until invalidateCoverImage clears it and notifies the list. The public index constants give each
 * row's position, and isEnabled marks the cover and the three separator rows as not clickable.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;

public class BookDetailAdapter extends BaseAdapter {

	/**
	 * Positions of the rows. getView and isEnabled switch on these, and COUNT must stay equal to
	 * the number of positions.
	 */
	public static final int COVER_INDEX = 0;
	public static final int INFO_SEPARATOR_INDEX = 1;
	public static final int TITLE_INDEX = 2;
	public static final int AUTHOR_INDEX = 3;
	public static final int RATING_INDEX = 4;
	public static final int COVER_SEPARATOR_INDEX = 5;
	public static final int CHANGE_COVER_INDEX = 6;
	public static final int LABELS_SEPARATOR_INDEX = 7;
	public static final int LABELS_INDEX = 8;
	public static final int COLLECTIONS_INDEX = 9;
	
	private static final int COUNT = 10;
	
	private long mBookId;
	private Context mContext;
	private ImageView mCoverView;
	/**
	 * Scaled cover for COVER_INDEX. Null means it is not loaded yet or the load failed, so the
	 * next getView tries again.
	 */
	private Bitmap mCoverBitmap;
	private TextView mInfoSeparatorView;
	private View mTitleView;
	private View mAuthorView;
	private View mRatingView;
	private TextView mLabelsSeparatorView;
	private TextView mLabelsView;
	private TextView mCollectionsView;
	private TextView mCoverSeparatorView;
	private TextView mChangeCoverView;
	
	/**
	 * Each row view is built once here, with its label text (text1) set. getView never uses
	 * convertView for these rows, so each position always returns the same instance, and only the
	 * values (text2 and the rating) change later.
	 */
	public BookDetailAdapter(Context context, long bookId) {
		LayoutInflater	inflater;
		TextView textView;

		mBookId = bookId;
		mContext = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCoverView = (ImageView) inflater.inflate(R.layout.detail_list_row_cover, null);
		mInfoSeparatorView = (TextView) inflater.inflate(R.layout.detail_list_separator, null);
		mTitleView = inflater.inflate(R.layout.detail_list_row_text, null);
		mAuthorView = inflater.inflate(R.layout.detail_list_row_text, null);
		mRatingView = inflater.inflate(R.layout.detail_list_row_rating, null);
		mLabelsSeparatorView = (TextView) inflater.inflate(R.layout.detail_list_separator, null);
		mLabelsView = (TextView) inflater.inflate(R.layout.detail_list_row, null);
		mCollectionsView = (TextView) inflater.inflate(R.layout.detail_list_row, null);
		mCoverSeparatorView = (TextView) inflater.inflate(R.layout.detail_list_separator, null);
		mChangeCoverView = (TextView) inflater.inflate(R.layout.detail_list_row, null);

		textView = (TextView) mTitleView.findViewById(R.id.text1);
		textView.setText(R.string.book_details_title);
		textView = (TextView) mAuthorView.findViewById(R.id.text1);
		textView.setText(R.string.book_details_author);
		textView = (TextView) mRatingView.findViewById(R.id.text1);
		textView.setText(R.string.book_details_rating);
		mInfoSeparatorView.setText(R.string.book_details_info_separator);
		mLabelsSeparatorView.setText(R.string.book_details_labels_separator);
		mLabelsView.setText(R.string.book_details_labels);
		mCollectionsView.setText(R.string.book_details_collections);
		mCoverSeparatorView.setText(R.string.book_details_cover_separator);
		mChangeCoverView.setText(R.string.book_details_change_cover);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView call isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The cover and the info, cover and labels separators are not clickable.
		return position != COVER_INDEX && position != INFO_SEPARATOR_INDEX && position != COVER_SEPARATOR_INDEX
				&& position != LABELS_SEPARATOR_INDEX;
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; callers identify them by position, which is also their id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		View v;

		switch (position) {
		case COVER_INDEX:
			// Loads the cover only when nothing is cached: it looks up the book's cover URI,
			// decodes the local file and scales it with createDetailsBookCover. Any exception
			// leaves mCoverBitmap null, so the view keeps its previous image and the next draw
			// retries.
			if (mCoverBitmap == null) {
				Uri coverUri = LibraryContentProviderUtilities.getBookCoverUri(mContext.getContentResolver(), mBookId);

				try {
					if (coverUri != null) {
						mCoverBitmap = ImageUtilities.createDetailsBookCover(IOUtilities.getBitmapFromLocalUri(mContext, coverUri.toString()));
					}
				}
				catch (Exception e) {
					mCoverBitmap = null;
				}
			}

			if (mCoverBitmap != null) {
				mCoverView.setImageBitmap(mCoverBitmap);
			}

			v = mCoverView;
			break;

		case INFO_SEPARATOR_INDEX:
			v = mInfoSeparatorView;
			break;
			
		case TITLE_INDEX:
			textView = (TextView) mTitleView.findViewById(R.id.text2);
			// Queried on every draw, so a changed title appears after the list is redrawn.
			textView.setText(LibraryContentProviderUtilities.getBookTitle(mContext.getContentResolver(), mBookId));
			v = mTitleView;
			break;

		case AUTHOR_INDEX:
			textView = (TextView) mAuthorView.findViewById(R.id.text2);
			textView.setText(LibraryContentProviderUtilities.getBookAuthor(mContext.getContentResolver(), mBookId));
			v = mAuthorView;
			break;

		case RATING_INDEX:
			RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.rating);
			ratingBar.setRating(LibraryContentProviderUtilities.getBookRating(mContext.getContentResolver(), mBookId));
			v = mRatingView;
			break;

		case COVER_SEPARATOR_INDEX:
			v = mCoverSeparatorView;
			break;

		case CHANGE_COVER_INDEX:
			v = mChangeCoverView;
			break;

		case LABELS_SEPARATOR_INDEX:
			v = mLabelsSeparatorView;
			break;

		case LABELS_INDEX:
			v = mLabelsView;
			break;

		case COLLECTIONS_INDEX:
			v = mCollectionsView;
			break;
			
		// Not reached while positions stay below COUNT, because every index from 0 to 9 has its
		// own case.
		default:
			v = convertView;
			break;
		}

		return v;
	}
	
	/**
	 * Clearing the bitmap and notifying the list makes the next getView for COVER_INDEX reload the
	 * cover from the provider.
	 */
	public void invalidateCoverImage() {
		mCoverBitmap = null;
		notifyDataSetChanged();
	}

}
