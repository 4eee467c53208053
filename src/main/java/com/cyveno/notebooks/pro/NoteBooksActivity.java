package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NoteBooksActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Book book = new Book();
		book.mID = 123456;
		book.mTitle = "MyBook";
		book.mPageCount = 10;
		book.mLastOpenedPage = 0;
		book.mPageStyle = Constants.PAGE_STYLE_LINES;
		// The book is saved on the first start only; later starts take its stored values. They go
		// along as extras so DiaryActivity opens this book at the stored page.
		DiaryStore store = new DiaryStore(this) ;
		boolean isStored = false;
		for (Book stored : store.getAllBooks())
			if (stored.mID == book.mID) { book = stored; isStored = true; }
		if (!isStored)
			store.saveBook(book);
		
		Intent i = new Intent(this, DiaryActivity.class);
		i.putExtra("pageCount", book.mPageCount);
		i.putExtra("bookId", book.mID);
		i.putExtra("lastOpenedPage", book.mLastOpenedPage);
		i.putExtra("pageStyle", book.mPageStyle);
		startActivity(i);
	}
}
