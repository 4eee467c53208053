/*
 * Calls back into DiaryRecordsActivity.applyFilter whenever the spinner reports a selection,
 * including the one a Spinner reports after its first layout.
 */
package com.cyveno.notebooks.pro;

import android.view.View;
import android.widget.AdapterView;

/**
 * Applies the filter spinner's choice to DiaryRecordsActivity's list.
 */
public class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
	private final DiaryRecordsActivity mActivity;

	public FilterSelectedListener(DiaryRecordsActivity activity) {
		mActivity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mActivity.applyFilter();
	}

	/**
	 * Keeps the current list as it is.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
