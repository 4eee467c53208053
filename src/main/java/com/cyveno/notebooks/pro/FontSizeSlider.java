/*
 * A self-hiding font size bar that maps a seek bar's 0–100 progress onto sizes 15 to 100 and
 * reports each user change to a FontSizeChangeListener. Showing it through toggleVisibility seeds
 * the bar from the size given to setFontSize and schedules a hide through mVisibilityHandler. A
 * touch on the bar cancels that hide, and releasing the bar schedules it again.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeSlider extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener {
	public interface FontSizeChangeListener {
		public void onFontSizeChange(int textSize);
	}

	private TextView mIndicatorText;
	private FontSizeChangeListener mChangeListener;
	double mStart;
	double mValue;
	double mMin;
	double mMax;
	int mProgress;
	
	final float mScaledDensity;
	float mDefaultFontSize;

	public void setFontSizeChangeListener(FontSizeChangeListener listener) {
		mChangeListener = listener;
	}

	public FontSizeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScaledDensity = getResources().getDisplayMetrics().scaledDensity;
	}

	public void setFontSize(float fontSize) {
		mDefaultFontSize = fontSize;
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void toggleVisibility() {
		try {
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);

				SeekBar bar = findViewById(R.id.seekbar);

				mMin = 15;
				mMax = 100;
				mStart = mDefaultFontSize;
				mValue = mStart;

				bar.setMax(100);

				// Maps the current size onto 0–100: a size of 57.5 gives (57.5-15)/85*100 = 50.
				// Sizes below 15 give negative progress, which SeekBar clamps to 0.
				mProgress = (int) ((mStart - mMin) / (mMax - mMin) * 100);
				bar.setProgress(mProgress);

				bar.setOnSeekBarChangeListener(FontSizeSlider.this);
				// hide the slider automatically after a while, counted from this showing
				mVisibilityHandler.removeMessages(1);
				mVisibilityHandler.sendEmptyMessageDelayed(1, 5000);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			// Inverse of the mapping used when showing: progress 50 gives 50*85/100+15 = 57.5,
			// passed on truncated to 57. Only user drags are reported, so the setProgress call
			// made while showing does not fire the listener.
			mValue = (progress * (mMax - mMin) / 100) + mMin;
			if (null != mChangeListener)
				mChangeListener.onFontSizeChange((int) mValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mVisibilityHandler.removeMessages(1);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Schedules the hide again after the finger lifts; the removal at touch start keeps the
		// bar up for the whole drag.
		mVisibilityHandler.sendEmptyMessageDelayed(1, 3000);
	}

	/**
	 * Any message hides the slider whatever its what value. Callers use what 1 so that
	 * removeMessages(1) can cancel a pending hide.
	 */
	Handler mVisibilityHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setVisibility(View.GONE);
		}
	};
}
