package com.cyveno.notebooks.pro;

import android.content.Context;

import java.util.ArrayList;

// PLACEHOLDER: to be written by its issue.
public class RecordsLoader {
	public RecordsLoader(Context context) {
	}

	public ArrayList<DiaryRecord> getRecords(long bookId) {
		return new ArrayList<DiaryRecord>();
	}
}
