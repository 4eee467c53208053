/*
 * Models one page of a book: its text, a bookmark flag, a pipe-separated attachment string plus an
 * optional drawing file, and the page's spanned text. Pages sort by page number through compareTo.
 * The two span methods walk mSpannable and turn each span into a TextStyle record. Each record
 * holds the span's offsets, a style type, this page's number and the book ID read from
 * DiaryActivity's static field.
 */
package com.cyveno.notebooks.pro;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.ArrayList;

/*
 * This class represents a page inside a book.
 */
public class Page implements Comparable<Page> {
	public String mTitle;
	public String mContent = "";
	public boolean mIsBookmarked = false;
	public int mPageNumber;
	public long mBookID;
	public String mAttachment = "";
	public Spannable mSpannable;
	public ArrayList<TextStyle> mStyles = new ArrayList<TextStyle>();
	SpannableString mSpannableContent;
	public String mDrawingFile = "";

	/**
	 * Orders pages by ascending page number; pages with the same number compare equal.
	 */
	public int compareTo(Page other) {
		// Integer.compare returns the sign without subtracting, so page numbers at the extremes of
		// the int range cannot overflow the result.
		return Integer.compare(this.mPageNumber, other.mPageNumber);
	}

	public void updateAttachments(String attachments) {
		mAttachment = attachments;
	}

	public void setAttachment(String attachment) {
		// Each call prepends a separator, so the string starts with "|". For example, "" becomes
		// "|a.jpg" and then "|a.jpg|b.png". The empty leading piece this produces is dropped by
		// getAttachments.
		mAttachment += "|" + attachment;
	}

	public ArrayList<String> getAttachments() {
		String[] result = null;
		ArrayList<String> attachmentsList = new ArrayList<String>();

		if (!TextUtils.isEmpty(mAttachment)) {
			// The pipe is escaped because split takes a regex, where a bare | means alternation
			// and would split between every character.
			result = mAttachment.split("\\|");

			for (String attachment : result) {
				// This drops empty pieces and the literal text "null". That text appears if
				// mAttachment was null when setAttachment concatenated onto it, giving "null|x".
				if (attachment != null && !TextUtils.isEmpty(attachment)
						&& !attachment.equals("|")
						&& !attachment.equals("null"))
					attachmentsList.add(attachment);
			}
		}

		// When the drawing file is present, it is appended after the split attachments, so it is
		// always the last element.
		if (mDrawingFile != null && !TextUtils.isEmpty(mDrawingFile)
				&& !mDrawingFile.equals("null"))
			attachmentsList.add(mDrawingFile);

		return attachmentsList;
	}

	/**
	 * The returned list holds text-style spans first, then foreground-colour spans, then
	 * background-colour spans. An empty or null spannable yields an empty list.
	 */
	public ArrayList<TextStyle> getAllStyleSpans() {
		ArrayList<TextStyle> spanList = new ArrayList<TextStyle>();
		Spannable spannable = mSpannable;
		StyleSpan[] styleSpans;
		ForegroundColorSpan[] fgcolorSpans;
		BackgroundColorSpan[] bgcolorSpans;

		if (spannable != null && !TextUtils.isEmpty(spannable.toString())) {
			styleSpans = spannable.getSpans(0, spannable.length(),
					StyleSpan.class);

			for (int i = 0; i < styleSpans.length; i++) {
				StyleSpan span = styleSpans[i];

				TextStyle css = new TextStyle();
				css.mEnd = spannable.getSpanEnd(span);
				css.mStart = spannable.getSpanStart(span);
				css.mBookID = DiaryActivity.mBookID;
				css.mPageNumber = mPageNumber;
				css.mStyle = span.getStyle();
				Log.d("DiaryActivity", "Style: " + css.mStyle);
				css.mStyleType = Constants.STYLE_TYPE_TEXT;
				spanList.add(css);
			}

			fgcolorSpans = spannable.getSpans(0, spannable.length(),
					ForegroundColorSpan.class);

			for (int i = 0; i < fgcolorSpans.length; i++) {
				ForegroundColorSpan span = fgcolorSpans[i];

				TextStyle css = new TextStyle();
				css.mEnd = spannable.getSpanEnd(span);
				css.mStart = spannable.getSpanStart(span);
				css.mBookID = DiaryActivity.mBookID;
				css.mPageNumber = mPageNumber;
				// The colour stored is the current theme's foreground span colour from
				// DiaryActivity, not the colour held by the span itself.
				css.mColor = DiaryActivity.getThemeForegroundSpanColor();
				css.mStyleType = Constants.STYLE_TYPE_COLOR;
				spanList.add(css);
			}

			bgcolorSpans = spannable.getSpans(0, spannable.length(),
					BackgroundColorSpan.class);

			for (int i = 0; i < bgcolorSpans.length; i++) {
				BackgroundColorSpan span = bgcolorSpans[i];

				TextStyle css = new TextStyle();
				css.mEnd = spannable.getSpanEnd(span);
				css.mStart = spannable.getSpanStart(span);
				css.mBookID = DiaryActivity.mBookID;
				css.mPageNumber = mPageNumber;
				css.mColor = DiaryActivity.getThemeBackgroundSpanColor();
				css.mStyleType = Constants.STYLE_TYPE_BG_COLOR;
				spanList.add(css);
			}
		}

		return spanList;
	}

	/**
	 * This repeats the colour half of getAllStyleSpans and omits StyleSpan entries, so bold and
	 * italic ranges are not returned.
	 */
	public ArrayList<TextStyle> getBackgroundAndForegroundSpans() {
		ArrayList<TextStyle> spanList = new ArrayList<TextStyle>();
		Spannable spannable = mSpannable;
		ForegroundColorSpan[] fgcolorSpans;
		BackgroundColorSpan[] bgcolorSpans;

		if (spannable != null && !TextUtils.isEmpty(spannable.toString())) {
			if (spannable == null || TextUtils.isEmpty(spannable.toString()))
				return spanList;

			fgcolorSpans = spannable.getSpans(0, spannable.length(),
					ForegroundColorSpan.class);

			for (int i = 0; i < fgcolorSpans.length; i++) {
				ForegroundColorSpan span = fgcolorSpans[i];

				TextStyle css = new TextStyle();
				css.mEnd = spannable.getSpanEnd(span);
				css.mStart = spannable.getSpanStart(span);
				css.mBookID = DiaryActivity.mBookID;
				css.mPageNumber = mPageNumber;
				css.mColor = DiaryActivity.getThemeForegroundSpanColor();
				css.mStyleType = Constants.STYLE_TYPE_COLOR;
				spanList.add(css);
			}

			bgcolorSpans = spannable.getSpans(0, spannable.length(),
					BackgroundColorSpan.class);

			for (int i = 0; i < bgcolorSpans.length; i++) {
				BackgroundColorSpan span = bgcolorSpans[i];

				TextStyle css = new TextStyle();
				css.mEnd = spannable.getSpanEnd(span);
				css.mStart = spannable.getSpanStart(span);
				css.mBookID = DiaryActivity.mBookID;
				css.mPageNumber = mPageNumber;
				css.mColor = DiaryActivity.getThemeBackgroundSpanColor();
				css.mStyleType = Constants.STYLE_TYPE_BG_COLOR;
				spanList.add(css);
			}
		}

		return spanList;
	}

}
