/*
 * Gives a TextView a rounded translucent backdrop with a thin white edge. init prepares the fill
 * and border paints and a corner radius scaled by density. onDraw paints both shapes first and
 * only then lets TextView draw its text, so the text shows on top of the panel.
 */
package com.velsavo.android.oreilly.isbn9781449392277.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;

public class TransparentTextView extends TextView {

	/**
	 * Expressed in dp; it becomes pixels after init scales it.
	 */
	private static final float CORNER_RADIUS = 14.0f;
	private Paint mInnerPaint;
	private Paint mBorderPaint;
	private float mCornerRadius;

	public TransparentTextView(Context context) {
		super(context);
		init();
	}

	public TransparentTextView(Context context, AttributeSet attrs) {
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
		// A low alpha of 66 makes the edge only lightly visible.
		mBorderPaint.setARGB(66, 255, 255, 255);
		mBorderPaint.setAntiAlias(true);

		float scale = getContext().getResources().getDisplayMetrics().density;
		mCornerRadius = CORNER_RADIUS * scale;
	}

	

	@Override
	protected void onDraw(Canvas canvas) {
		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mInnerPaint);
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBorderPaint);
		// Runs after the panel is painted, so the text lies over it.
		super.onDraw(canvas);
	}



}
