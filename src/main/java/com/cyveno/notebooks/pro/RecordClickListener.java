/*
 * On a tap, takes the record at that list position from DiaryRecordsActivity.filteredRecords,
 * sends SEARCH_RESULT_ACTION as a local broadcast carrying its page id, then finishes the
 * activity.
 */
package com.cyveno.notebooks.pro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Opens a tapped record's day in the diary beneath, the way a search hit does (the page number is
 * the day of the year - 1), and closes the list.
 */
public class RecordClickListener implements AdapterView.OnItemClickListener {
	private final DiaryRecordsActivity mActivity;

	public RecordClickListener(DiaryRecordsActivity activity) {
		mActivity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes filteredRecords, the same list RecordsAdapter shows.
		DiaryRecord record = mActivity.filteredRecords.get(position);
		Intent intent = new Intent(DiaryActivity.SEARCH_RESULT_ACTION);
		// For example, mDayOfYear 32 sends id 31.
		intent.putExtra("id", record.mDayOfYear - 1);
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
		mActivity.finish();
	}
}
