/*
 * Builds the list the diary records screen shows. Records come from DiaryStore without the book
 * id; only the pages are limited to bookId. Each record gets its first two attachment names and
 * the bookmark flag of its day's page.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;

import java.util.ArrayList;

/**
 * Reads the diary records (DailyRecord) for DiaryRecordsActivity. A record's attachments are its
 * '|'-joined names: the first is its primary attachment, the second its secondary one. A record is
 * marked when the book's page of its day (page number = day of the year - 1) is bookmarked.
 */
public class RecordsLoader {
	private final Context mContext;

	public RecordsLoader(Context context) {
		mContext = context;
	}

	public ArrayList<DiaryRecord> getRecords(long bookId) {
		DiaryStore store = new DiaryStore(mContext);
		ArrayList<DiaryRecord> records = store.getRecords();
		ArrayList<Page> pages = store.getAllPages(bookId);
		for (DiaryRecord record : records) {
			ArrayList<String> attachments = new ArrayList<String>(Utils.getAttachments(record.mAttachment));
			if (attachments.size() > 0)
				record.primaryAttachment = attachments.get(0);
			if (attachments.size() > 1)
				record.secondaryAttachment = attachments.get(1);
			// Day 1 matches page 0 and day 32 matches page 31. With no matching page, marked keeps
			// its prior value; with duplicate page numbers, the last one wins.
			for (Page page : pages)
				if (page.mPageNumber == record.mDayOfYear - 1)
					record.marked = page.mIsBookmarked;
		}
		return records;
	}
}
