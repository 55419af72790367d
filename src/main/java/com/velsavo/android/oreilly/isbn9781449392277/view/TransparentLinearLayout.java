/*
 * Paints a translucent rounded panel with a faint white outline behind the LinearLayout's
 * children. init builds both paints once and scales the corner radius by screen density.
 * dispatchDraw fills and then strokes the full measured bounds before the children draw, so the
 * children sit on top.
 */
package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velsavo.android.oreilly.isbn9781449392277.R;

public class TransparentLinearLayout extends LinearLayout {

	/**
	 * In density-independent units; init multiplies it by display density.
	 */
	private static final float CORNER_RADIUS = 14.0f;
	private Paint mInnerPaint;
	private Paint mBorderPaint;
	private float mCornerRadius;

	public TransparentLinearLayout(Context context) {
		super(context);
		init();
	}

	public TransparentLinearLayout(Context context, AttributeSet attrs) {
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
		// Alpha 66 out of 255 keeps the white outline faint.
		mBorderPaint.setARGB(66, 255, 255, 255);
		mBorderPaint.setAntiAlias(true);

		// For example, with density 1.5 the radius becomes 14 × 1.5 = 21 pixels.
		float scale = getContext().getResources().getDisplayMetrics().density;
		mCornerRadius = CORNER_RADIUS * scale;
	}

	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mInnerPaint);
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBorderPaint);
		// Called last, so the children draw over the panel.
		super.dispatchDraw(canvas);
	}



}
