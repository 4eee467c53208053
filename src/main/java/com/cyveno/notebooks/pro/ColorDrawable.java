/*
 * Draws one filled, anti-aliased circle centred in the view's content area. setShapeColor changes
 * the shared paint and invalidates, so the next onDraw repaints in the new colour.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch of the drawing canvas's palette: a filled circle in the colour set with
 * setShapeColor. (A View, not android.graphics.drawable.ColorDrawable.)
 */
public class ColorDrawable extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		// Black until setShapeColor is called.
		mPaint.setColor(Color.BLACK);
	}

	public void setShapeColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The radius uses the shorter content side so the circle fits. For example, 100 x 60
		// content with 10 left padding gives centre x 60 and radius 30.
		canvas.drawCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2, Math.min(width, height) / 2, mPaint);
	}
}
