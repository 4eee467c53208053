/*
 * A plain field holder with no logic: mStart and mEnd bound the styled range on page mPageNumber
 * of book mBookID.
 */
package com.cyveno.notebooks.pro;

/**
 * One styled range of a page's text, as stored in the TextStyle table. mStyleType is one of
 * Constants.STYLE_TYPE_*: 1 a StyleSpan (mStyle holds its Typeface style), 2 a text colour and
 * 3 a highlight (mColor holds the colour).
 */
public class TextStyle {
	public int mStyleType;
	public int mStart;
	public int mEnd;
	public int mStyle;
	public int mColor;
	public int mPageNumber;
	public long mBookID;

	public TextStyle() {
	}
}
