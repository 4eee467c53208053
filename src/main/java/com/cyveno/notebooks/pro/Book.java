/*
 * Data holder for one notebook: title, preview text, cover, page style and count, id, last page,
 * font, theme and font size, each with a default.
 */
package com.cyveno.notebooks.pro;

public class Book{

    public String mTitle = "";
    public String mDisplayContent = "";
    public int mCoverID = 0;
    public int mPageStyle = Constants.PAGE_STYLE_LINES;
    public int mPageCount = 0;
    public long mID = 0;

    public int mLastOpenedPage = 0;
    public int mFontID = 1;
    public int mThemeID = 1;
    public float mFontSize = 22f;



}
