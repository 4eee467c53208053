/*
 * Reads DiaryRecordsActivity.filteredRecords directly on every call, so the list shows whatever
 * that field holds when the view next asks. Rows use the platform two-line layout and reuse
 * convertView when one is given.
 */
package com.cyveno.notebooks.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Shows DiaryRecordsActivity's filtered records: the day, then the content.
 */
public class RecordsAdapter extends BaseAdapter {
	private final DiaryRecordsActivity mActivity;

	public RecordsAdapter(DiaryRecordsActivity activity) {
		mActivity = activity;
	}

	public int getCount() {
		return mActivity.filteredRecords.size();
	}

	public Object getItem(int position) {
		return mActivity.filteredRecords.get(position);
	}

	/**
	 * Positions double as ids, so an item's id changes whenever the filter changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_2, parent, false);
		// The date line uses the device locale's default date style.
		DiaryRecord record = mActivity.filteredRecords.get(position);
		// mMonth is Calendar's 0-based month.
		((TextView) view.findViewById(android.R.id.text1)).setText(DateFormat.getDateInstance()
				.format(new GregorianCalendar(record.mYear, record.mMonth, record.mDate).getTime()));
		((TextView) view.findViewById(android.R.id.text2)).setText(record.mContent);
		return view;
	}
}
