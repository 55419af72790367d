package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

import com.velsavo.android.oreilly.isbn9781449392277.R;

/**
 * An adapter view that moves through a collection of items via a Touch gesture.
 * <p>
 * This view adds a shelf background to the default {@link android.widget.Gallery}.
 */
public class ShelvesGallery extends Gallery {

    /**
     * Stays null if the resource fails to decode. dispatchDraw does not check for that.
     */
    private Bitmap mShelfBackground;
    private float mShelfWidth;

    public ShelvesGallery(Context context) {
        super(context);
        init();
    }

    public ShelvesGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShelvesGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Loaded once per view in every constructor, with no styled attribute.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shelf_160x194);

        if (bitmap != null) {
            mShelfWidth = bitmap.getWidth();
            mShelfBackground = bitmap;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap background = mShelfBackground;

            // The shelf is lined up with the first visible child, so it scrolls with the items.
            int top = 0;
            int childCount = getChildCount();
            if (childCount > 0) {
                View child = getChildAt(0);
                top = child.getTop();
            }
            
            int left = 0;
            if (childCount > 0) {
                View child = getChildAt(0);
                left = child.getLeft();
            }
            
            // The view width is the horizontal limit for tiling.
            final int width = getWidth();
            final float bitmapWidth = mShelfWidth;
            int scrollX = left;
            
            // Find the scroll point that is starts near the left, possibly off the screen.
            while (scrollX > 0) {
                scrollX -= bitmapWidth;
            } 
            
            // The int x is widened to add the float width, then cast back. A zero width (missing
            // bitmap) would never advance the loop.
            for (int x = scrollX; x < width; x += bitmapWidth) {
                canvas.drawBitmap(background, x, top, null);
            }
        // The background is drawn first, so the children paint over it.
        super.dispatchDraw(canvas);
    }
}
