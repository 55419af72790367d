package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.velsavo.android.oreilly.isbn9781449392277.R;

/**
 * A GridView that displays its rows on shelves, tiling an image as the background.
 */
public class ShelvesGridView extends GridView {

	/**
	 * Set only by load(), which the one-argument constructor skips. That constructor leaves these
	 * fields empty, and the grid is then drawn without a shelf background.
	 */
	private Bitmap mShelfBackground;
	private float mShelfWidth;
	private float mShelfHeight;

	public ShelvesGridView(Context context) {
		super(context);
		init(context);
	}

	public ShelvesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context, attrs, 0);
		init(context);
	}

	public ShelvesGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context, attrs, defStyle);
		init(context);
	}

	private void load(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is the default style attribute, so a theme can also supply shelfBackground.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelvesGridView, defStyle,
				0);

		Resources resources = getResources();

		// With no shelfBackground attribute this is 0, decodeResource returns null, and the shelf
		// fields keep their defaults.
		int backgroundResId = a.getResourceId(R.styleable.ShelvesGridView_shelfBackground, 0);

		Bitmap bitmap = BitmapFactory.decodeResource(resources, backgroundResId);

		if (bitmap != null) {
			mShelfWidth = bitmap.getWidth();
			mShelfHeight = bitmap.getHeight();
			mShelfBackground = bitmap;
		}

		// recycle hands the array back to a shared pool, so it must not be read after this.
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

		// Tiling starts at the top of the first visible row, so the shelves follow the scroll.
		int top = 0;
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			top = child.getTop();
		}
		// top is negative once the first row scrolls partly off, so the first shelf starts above
		// the view. For example, top -40 with a 120 px tile draws at -40, 80 and 200.
		for (int x = 0; x < width; x += bitmapWidth) {
			for (float y = top; y < height; y += bitmapHeight) {
				canvas.drawBitmap(background, x, y, null);
			}
		}
		// Children are drawn over the tiled background.
		super.dispatchDraw(canvas);
	}
}
