/*
 * Holds one diary entry's text, attachment and date parts, and defines the order in which entries
 * sort.
 */
package com.cyveno.notebooks.pro;

public class DiaryRecord implements Comparable<DiaryRecord>{
	int mDate;
	int mDayOfWeek;
	int mYear;
	int mMonth;
	int mDayOfYear;
	String mContent;
	String mMonthStr;
	String mDayOfWeekStr;
	String mAttachment;
	boolean marked;
	String primaryAttachment;
	String secondaryAttachment;

	public DiaryRecord(String content, int date, int dayOfWeek, int month,
			int year, int dayOfYear, String attachment) {
		mContent = content;
		mDate = date;
		mDayOfWeek = dayOfWeek;
		mMonth = month;
		mYear = year;
		mDayOfYear = dayOfYear;
		mAttachment = attachment;
	}

	/**
	 * Sorts newest first: the later year comes ahead, and within one year the higher day of year
	 * wins, e.g. day 40 before day 10. Month and date are not consulted.
	 */
	@Override
	public int compareTo(DiaryRecord another) {
		if (mYear != another.mYear)
			return Integer.compare(another.mYear, mYear);
		else
			return Integer.compare(another.mDayOfYear, mDayOfYear);
	}
}
