package com.cyveno.notebooks.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// PLACEHOLDER: to be written by its issue.
public class ColorDrawable extends View {
	public ColorDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShapeColor(int color) {
		setBackgroundColor(color);
	}
}
