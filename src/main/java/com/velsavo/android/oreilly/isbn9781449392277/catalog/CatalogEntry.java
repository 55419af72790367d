/*
 * Adds to Dublin Core entries the thumbnail link accessors a subclass must supply, plus per-entry
 * display caches that the book adapter fills lazily. These caches hold a decoded cover bitmap,
 * whether decoding was tried, and whether the entry was looked up in, and found in, the local
 * library.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;

public abstract class CatalogEntry extends DcEntry {
	/**
	 * Each checked flag records only that the matching lookup was done, whatever its outcome.
	 */
	private boolean checkedThumbnail;
	private boolean checkedDownloaded;
	private boolean isDownloaded;

	private Bitmap thumbnail;

	public CatalogEntry() {
	}

	/**
	 * The display caches are not parceled; they start unset after unparceling.
	 */
	public CatalogEntry(Parcel in) {
		super(in);
	}

	public abstract boolean hasThumbnailLink();
	public abstract String getThumbnailLinkHref();
	public abstract Link getThumbnailLink();

	public boolean isCheckedThumbnail() {
		return checkedThumbnail;
	}
	
	public void setCheckedThumbnail(boolean checked) {
		checkedThumbnail = checked;
	}
	
	public Bitmap getThumbnailBitmap() {
		return thumbnail;
	}
	
	public void setThumbnailBitmap(Bitmap thumb) {
		thumbnail = thumb;
	}
	
	public boolean isCheckedDownloaded() {
		return checkedDownloaded;
	}
	
	public void setCheckedDownloaded(boolean checked) {
		checkedDownloaded = checked;
	}
	
	public boolean isDownloaded() {
		return isDownloaded;
	}
	
	public void setIsDownloaded(boolean downloaded) {
		isDownloaded = downloaded;
	}
	
}
