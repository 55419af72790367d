/*
 * Draws the same rounded translucent panel and outline as the LinearLayout variant, behind a
 * RelativeLayout's children. The paints and the density-scaled radius are set once in init. Each
 * dispatchDraw paints the panel across the measured size before handing off to the superclass.
 */
package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velsavo.android.oreilly.isbn9781449392277.R;

public class TransparentRelativeLayout extends RelativeLayout {

	/**
	 * Given in dp and converted to pixels in init.
	 */
	private static final float CORNER_RADIUS = 14.0f;
	private Paint mInnerPaint;
	private Paint mBorderPaint;
	private float mCornerRadius;

	public TransparentRelativeLayout(Context context) {
		super(context);
		init();
	}

	public TransparentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mInnerPaint = new Paint ();
		mInnerPaint.setColor(getContext().getResources().getColor(R.color.translucent_light));
		mInnerPaint.setAntiAlias(true);

		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
		mBorderPaint.setARGB(66, 255, 255, 255);
		mBorderPaint.setAntiAlias(true);

		// For example, density 2.0 turns the 14 dp radius into 28 pixels.
		float scale = getContext().getResources().getDisplayMetrics().density;
		mCornerRadius = CORNER_RADIUS * scale;
	}

	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		// Uses the measured size, so the panel covers the whole view.
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mInnerPaint);
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBorderPaint);
		// Kept after the panel so the children are not hidden beneath it.
		super.dispatchDraw(canvas);
	}



}
