package com.cyveno.notebooks.pro;

import android.view.View;
import android.widget.AdapterView;

// PLACEHOLDER: to be written by its issue.
public class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
	public FilterSelectedListener(DiaryRecordsActivity activity) {
	}
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
	public void onNothingSelected(AdapterView<?> parent) { }
}
