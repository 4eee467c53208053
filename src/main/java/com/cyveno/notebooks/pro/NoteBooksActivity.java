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
		book.mPageStyle = 1;
		// The book is saved before the diary starts, and its values go along as extras so
		// DiaryActivity opens this book at the stored page.
		DiaryStore store = new DiaryStore(this) ;
		store.saveBook(book);
		
		Intent i = new Intent(this, DiaryActivity.class);
		i.putExtra("pageCount", book.mPageCount);
		i.putExtra("bookId", book.mID);
		i.putExtra("lastOpenedPage", book.mLastOpenedPage);
		i.putExtra("pageStyle", book.mPageStyle);
		startActivity(i);
	}
}
