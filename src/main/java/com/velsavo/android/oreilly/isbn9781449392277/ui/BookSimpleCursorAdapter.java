/*
 * Binds book cursor rows to list rows. The rating column is drawn as stars, the thumbnail-path
 * column as a bitmap, and other columns get SimpleCursorAdapter's default binding. Thumbnails go
 * through a cache of soft references keyed by path, which the garbage collector may clear under
 * memory pressure. With onlyCachedBitmap set, a thumbnail that is not cached gets a placeholder,
 * and the view's tag holds its path; a null tag means the real image is shown. addBitmap fills the
 * cache from outside, and clearBitmaps replaces it with an empty one.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BookSimpleCursorAdapter extends SimpleCursorAdapter
{				
	/**
	 * get returns null both for a missing key and for an entry whose bitmap was collected, so
	 * containsKey tests the referent, not just the key.
	 */
	private final class Cache<U,T> {
		private final HashMap<U,SoftReference<T>>	mCache;

		public Cache(){
			mCache = new HashMap<U,SoftReference<T>>();
		}
		
		public final void put(final U u, final T t){
			mCache.put(u, new SoftReference<T>(t));
		}
		
		public final T get(final U u){
			final SoftReference<T>	softReference;

			softReference = mCache.get(u);

			return softReference != null ? softReference.get() : null;
		}

		public final boolean containsKey(final U u){
			return get(u) != null;
		}
	}

	private final int ratingColumnIndex;
	private final int thumbCoverColumnIndex;
    private Cache<String, Bitmap>	mBitmapCache = new Cache<String, Bitmap>();
         
    public BookSimpleCursorAdapter(
            final Context context, 
            final int layout, 
            final Cursor c, 
            final String[] from, 
            final int[] to,
            final boolean onlyCachedBitmap) {

        super(context, layout, c, from, to);
        
        // Both indexes are resolved once, from the cursor given here, so any cursor bound later
        // must keep the same column order.
        ratingColumnIndex = c.getColumnIndex("rating");
        thumbCoverColumnIndex = c.getColumnIndex("_thumb_cover");
        setViewBinder(new SimpleCursorAdapter.ViewBinder(){
            public boolean setViewValue(View view, Cursor cursor, int columnIndex){

                
                if(columnIndex == ratingColumnIndex){
                    RatingBar ratingStars = (RatingBar) view;
                    ratingStars.setRating(cursor.getFloat(columnIndex));
                    // Returning true tells SimpleCursorAdapter the view is bound. The false at the
                    // end lets it apply its default text binding.
                    return true;
                }
                else if(columnIndex == thumbCoverColumnIndex){
                    try{
                        final String thumbnailPath = cursor.getString(thumbCoverColumnIndex);
                        
                        // check cache and/or populate it
                        if (mBitmapCache.containsKey(thumbnailPath)){
                            ((ImageView)view).setImageBitmap(mBitmapCache.get(thumbnailPath));
                            // A cache hit shows the stored bitmap, and the null tag marks the view
                            // as holding its real image.
                            view.setTag(null);
                        }
                        else {
                        	if (!onlyCachedBitmap) {
                        		// Decodes the file during binding, caches it and displays it.
                        		final Bitmap thumb = IOUtilities.getBitmapFromLocalUri(context, thumbnailPath);
                        		mBitmapCache.put(thumbnailPath, thumb);
                        		((ImageView)view).setImageBitmap(thumb);
                        		view.setTag(null);
                        	}
                        	else {
                        		((ImageView)view).setImageResource(R.drawable.unknown_cover_90x120);

                        		// The placeholder is shown, and the tag records which path is
                        		// missing for this view.
                        		view.setTag(thumbnailPath);
                        	}
                        }
                    }
                    catch (Exception e){
                        ((ImageView)view).setImageResource(R.drawable.unknown_cover_90x120);
                    }
                    // Any failure in this branch shows the placeholder and leaves the tag as it
                    // was.
                    return true;
                }
                return false;        			
            }
        });
    }

    public BookSimpleCursorAdapter(
            final Context context, 
            final int layout, 
            final Cursor c, 
            final String[] from, 
            final int[] to) {
    	// Passes false, so thumbnails are decoded on demand during binding.
    	this(context, layout, c, from, to, false);
    }
    
    /**
     * This will simply add the entry to the bitmap cache
     */
    public void addBitmap(final String thumbnailPath, Bitmap bitmap) {
    	// Rows with this path then show the bitmap instead of the placeholder the next time they
    	// are bound, as long as the soft reference survives.
    	mBitmapCache.put(thumbnailPath, bitmap);
    }
    
    /**
     * This method will clear the old bitmaps
     */
    public void clearBitmaps()
    {
    	// Swaps in a new empty cache rather than emptying the old one; bitmaps already set on
    	// views stay there.
    	mBitmapCache = new Cache<String, Bitmap>();
    }
}
