/*
 * Shows a swipeable series of help images with Previous and Next buttons, and closes when Next is
 * pressed on the last image. HELPER_DRAWABLES sets the page count for the pager adapter, the
 * button labels and the bounds checks in onClick, so adding an image there extends all of them at
 * once. The page-change listener keeps the buttons in step whether the user swipes or taps.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpActivity extends Activity implements View.OnClickListener {
	ViewPager mHelpViewPager;
	Button mNextBtn;
	Button mPrvsBtn;

	int[] HELPER_DRAWABLES = {
			 R.drawable.help_1
			,R.drawable.help_2, R.drawable.help_3,
			R.drawable.help_4, R.drawable.help_5, R.drawable.help_6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

	
		mHelpViewPager = 
				findViewById(R.id.help_viewpager);

		HelperAdapter adapter = new HelperAdapter();
		mHelpViewPager.setAdapter(adapter);
		
		mNextBtn = findViewById(R.id.next_help);
		mPrvsBtn = findViewById(R.id.prvs_help);

		mPrvsBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);

		// Hidden up front because the listener below only runs on page changes, and the pager
		// opens on page 0.
		mPrvsBtn.setVisibility(View.GONE);

		mHelpViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				if (pos == 0) {
					mPrvsBtn.setVisibility(View.GONE);
				} else {
					mPrvsBtn.setVisibility(View.VISIBLE);
				}

				// With six images the last index is 5, so Next reads Finish only there. Clicking
				// it then yields position 6 in onClick, which finishes the activity.
				if (pos == HELPER_DRAWABLES.length - 1)
					mNextBtn.setText("Finish");
				else
					mNextBtn.setText("Next");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prvs_help:
			int pos = mHelpViewPager.getCurrentItem() - 1;
			if (pos >= 0)
				mHelpViewPager.setCurrentItem(pos, true);
			break;
		case R.id.next_help:
			pos = mHelpViewPager.getCurrentItem() + 1;
			if (pos >= HELPER_DRAWABLES.length) {
				finish();
			} else {
				mHelpViewPager.setCurrentItem(pos, true);
			}
			break;

		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	class HelperAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return HELPER_DRAWABLES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			View view = getLayoutInflater().inflate(R.layout.help_item, null);
			ImageView img = view.findViewById(R.id.help_image);
			img.setImageResource(HELPER_DRAWABLES[position]);
			pager.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			pager.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
