/*
 * Shelf tile showing a notebook's cover image and title. Its child views are bound by id once
 * inflation finishes, and update then fills them from a Book, picking the cover drawable from the
 * cover id and the shelf theme.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BookIconView  extends RelativeLayout {
    ImageView mBookCover;
    TextView mBookName;
    TextView mBookContent;
    Typeface tf;

    public BookIconView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    @Override
    protected void onFinishInflate() {
        mBookCover = findViewById(R.id.book_cover);
        mBookName = findViewById(R.id.book_name);
        mBookContent = findViewById(R.id.book_content);

        super.onFinishInflate();
    }


    /**
     * Must run after onFinishInflate, since the fields it writes to are null until then.
     */
    public void update(Book book, int shelfTheme){
        mBookName.setText(book.mTitle);
        mBookCover.setImageResource(CoverSelectionActivity.getCoverDrawable(book.mCoverID, shelfTheme));
    }

}
