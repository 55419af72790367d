/*
 * Feeds a single-choice list in which each row shows an entry label drawn in the font family named
 * by the matching entry value, with a check mark on at most one row. Labels and values are
 * parallel arrays indexed by list position. The checked row is the position given at construction;
 * the shorter constructor passes -1, which checks no row. getView reuses rows through a ViewHolder
 * kept in the row's tag, reloads the row's WebView with a styled span, and then sets the check
 * state.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;

public class FontFamilySingleChoiceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private CharSequence[] mEntries;
	/**
	 * Parallel to mEntries: the value at a position becomes the CSS font-family for the label at
	 * that same position. It must be at least as long as mEntries, since getCount() reads only
	 * mEntries.
	 */
	private CharSequence[] mEntryValues;
	/**
	 * Position of the checked row; -1 matches no position, so no row is checked.
	 */
	private int mCurrentValueIndex;
	
	public FontFamilySingleChoiceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues) {
		 this(context, entries, entryValues, -1);
	}
	
	public FontFamilySingleChoiceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, int currentValueIndex) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEntries = entries;
		mEntryValues = entryValues;
		mCurrentValueIndex = currentValueIndex;
	}
	
	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label text, not the entry value.
		return mEntries[position].toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and searched for its views; a reused row gets its holder back
		// from its tag, which skips the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_dialog_font_family_singlechoice, null);
			
			holder = new ViewHolder();
			holder.webview = (WebView) convertView.findViewById(R.id.select_dialog_font_family_singlechoice_webview);
			holder.text = (CheckedTextView) convertView.findViewById(R.id.select_dialog_font_family_singlechoice_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
    	// Render the entry name in its own font family.
		holder.webview.clearView();
    	// The value goes into the style attribute and the label into the span exactly as given.
    	// For example, value serif with label Serif produces a 20px span drawn in serif.
    	holder.webview.loadData("<span style='font-size:20px; font-family:" + mEntryValues[position].toString() + "'>" + mEntries[position].toString() + "</span>",
    			"application/xhtml+xml",
    			"UTF-8");
    	// transparent
    	holder.webview.setBackgroundColor(0x00000000);
    	// The WebView takes no focus or clicks for itself, which leaves them to the list row.
    	holder.webview.setFocusable(false);
    	holder.webview.setClickable(false);
    	holder.webview.setLongClickable(false);

		// Both branches set the state because a reused row may still carry the check from another
		// position.
		if (position == mCurrentValueIndex) {
			holder.text.setChecked(true);
		} else {
			holder.text.setChecked(false);
		}

		return convertView;
	}

	static class ViewHolder {
		WebView webview;
		CheckedTextView text;
	}

}
