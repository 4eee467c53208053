package com.cyveno.notebooks.pro;

import android.view.View;
import android.widget.AdapterView;

// PLACEHOLDER: to be written by its issue.
public class RecordClickListener implements AdapterView.OnItemClickListener {
	public RecordClickListener(DiaryRecordsActivity activity) {
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
}
