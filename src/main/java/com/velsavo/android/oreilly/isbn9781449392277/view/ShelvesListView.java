package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.velsavo.android.oreilly.isbn9781449392277.R;

/**
 * An ListView that displays various shelves using a image as background as a background.
 */
public class ShelvesListView extends ListView {

    /**
     * Set only by load(), which the one-argument constructor skips. That constructor leaves these
     * fields empty, and the list is then drawn without a shelf background.
     */
    private Bitmap mShelfBackground;
    private float mShelfWidth;
    private float mShelfHeight;

    public ShelvesListView(Context context) {
        super(context);
        init(context);
    }

    public ShelvesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context, attrs, 0);
        init(context);
    }

    public ShelvesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load(context, attrs, defStyle);
        init(context);
    }

    private void load(Context context, AttributeSet attrs, int defStyle) {
        // The attributes are read with the ShelvesGridView styleable. Index 0 is the background
        // resource, and 0 is the default when it is not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelvesGridView, defStyle,
                0);

        Resources resources = getResources();

        int backgroundResId = a.getResourceId(R.styleable.ShelvesGridView_shelfBackground, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(resources, backgroundResId);

        if (bitmap != null) {
            mShelfWidth = bitmap.getWidth();
            mShelfHeight = bitmap.getHeight();
            mShelfBackground = bitmap;
        }

        // The TypedArray must be recycled after use. The bitmap fields are already filled by this
        // point.
        a.recycle();
    }

    private void init(Context context) {
    }

    /** {@inheritDoc} */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap background = mShelfBackground;
        // Without a shelf bitmap (and so a zero tile size) there is nothing to tile
        if (background == null) {
            super.dispatchDraw(canvas);
            return;
        }

        int width = getWidth();
        int height = getHeight();

        float bitmapWidth = mShelfWidth;
        float bitmapHeight = mShelfHeight;

        int headerCount = getHeaderViewsCount();
        int childCount = getChildCount(); // This will also include header views if present.
        // With no headers, tiling starts at the first child's top, so the rows follow the scroll.
        if (headerCount == 0) {
            int top = 0;
            if (childCount > 0) {
                View child = getChildAt(0);
                top = child.getTop();
            }
            for (int x = 0; x < width; x += bitmapWidth) {
                for (float y = top; y < height; y += bitmapHeight) {
                    canvas.drawBitmap(background, x, y, null);
                }
            }
        } else {
            int top = 0;
            // With headers, the shelf is lined up with the first non-header child. Tiling starts
            // one bitmap height above it so the area over that child is covered too.
            if (childCount > headerCount) {
                View child = getChildAt(headerCount);
                top = child.getTop();
            }
            for (int x = 0; x < width; x += bitmapWidth) {
                for (float y = top - bitmapHeight; y < height; y += bitmapHeight) {
                    canvas.drawBitmap(background, x, y, null);
                }
            }
        }
        // Children are drawn over the tiled background.
        super.dispatchDraw(canvas);
    }
}
