/*
 * Keeps two lists of catalog entries for a list or grid adapter: the full set, and the set
 * currently shown. New entries always go into the full set, and go into the shown set only while
 * no filter is active. A subclass supplies the row views and the filter, and swaps the shown set
 * when the filter publishes.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class CatalogBaseAdapter<E extends DcEntry> extends BaseAdapter implements Filterable {
	private static final boolean LOCAL_LOGV = false;
	private static final String TAG = CatalogBaseAdapter.class.getSimpleName();	
	
	/**
	 * The list the adapter counts and shows; once a filter publishes, it is the filter's result
	 * list.
	 */
	private List<E> mEntries;
	private List<E>mAllEntries;
	private boolean mIsFiltering = false;
		
	public CatalogBaseAdapter(Context context) {
		mEntries = new ArrayList<E>();
		mAllEntries = new ArrayList<E>();
	}
		
	public CatalogBaseAdapter(Context context, List<E> entries) {
		mEntries = new ArrayList<E>(entries);
		mAllEntries = new ArrayList<E>(entries);
	}

	/**
	 * While a filter is active, new entries join only the full list, so they show up once the
	 * filter is cleared or run again.
	 */
	public void addEntries(List<E> entries) {
		if (!mIsFiltering)
			mEntries.addAll(entries);
		mAllEntries.addAll(entries);
	}

	protected void setEntries(List<E> entries) {
		// Stores the list itself, not a copy, so callers pass a list of their own and never
		// mAllEntries.
		mEntries = entries;
	}
	
	public List<E> getEntries() {
		return mEntries;
	}
	
	public List<E> getAllEntries() {
		return mAllEntries;
	}

	protected void setIsFiltering(boolean isFiltering) {
		mIsFiltering = isFiltering;
	}
	
	protected boolean isFiltering() {
		return mIsFiltering;
	}
	
	@Override
	public int getCount() {
		final int size = mEntries.size();
		// if catalog is empty return 1 for the empty state message
		return size != 0 ? size : 1;
	}

	@Override
	public E getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	@Override
	public abstract Filter getFilter();
}
