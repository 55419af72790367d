/*
 * Backs a list view of a book's links: it keeps its own list of links, reports its size and items
 * by position, and builds one row per position showing the link's title, with the Link attached to
 * the row as its tag. The inflater is fetched from the context at construction, so rows can be
 * built as soon as the adapter exists.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple ListView Adapter extension to present book detail link titles.
 */
public class OpdsBookDetailsAdapter extends BaseAdapter {
	
	/**
	 * Position indexes this list in getCount, getItem and getView.
	 */
	private List<Link> mLinks;
    private LayoutInflater mInflater;
    
	/**
	 * Starts with an empty list, so getCount is 0 and no rows are built.
	 */
	public OpdsBookDetailsAdapter(Context context) {
		mLinks = new ArrayList<Link>();
		init(context);
	}
    
	/**
	 * Each link is copied into a new list, so later changes to the caller's list do not alter what
	 * the adapter shows; the Link objects themselves are shared.
	 */
	public OpdsBookDetailsAdapter(Context context, List<Link> links) {
		List<Link> supportedLinks = new ArrayList<Link>();
		for (Link link : links) {
			supportedLinks.add(link);
		}
		mLinks = new ArrayList<Link>(supportedLinks);
		init(context);
	}
	
	/**
	 * getView needs this inflater, and both constructors set it.
	 */
	private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
        return mLinks.size();
    }

    @Override
    public Object getItem(int position) {
        return mLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same link only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused; passing parent with
        // attachToRoot false applies the parent's layout params without adding the row to it.
        final View view = mInflater.inflate(R.layout.detail_list_row, parent, false);

        final Link link = mLinks.get(position);

        final TextView name = (TextView) view.findViewById(R.id.catalog_detail_list_row_text);
        name.setText(link.getTitle());
                 
        // Tagging the row with its Link lets code holding only the view get the link back through
        // getTag.
        view.setTag(link);
        
        return view;
    }

}
