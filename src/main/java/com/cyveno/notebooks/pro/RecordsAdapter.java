package com.cyveno.notebooks.pro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// PLACEHOLDER: to be written by its issue.
public class RecordsAdapter extends BaseAdapter {
	public RecordsAdapter(DiaryRecordsActivity activity) {
	}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
