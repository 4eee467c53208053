package com.cyveno.notebooks.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NoteBooksActivity, the direct diary start: it keeps its sample book and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DiaryStartTest {

	@Test
	public void savesItsSampleBookAndOpensItInTheDiary() throws Exception {
		NoteBooksActivity start = Robolectric.buildActivity(NoteBooksActivity.class).setup().get();
		Book saved = null;
		for (Book book : new DiaryStore(start).getAllBooks())
			if (book.mID == 123456) saved = book;
		assertNotNull(saved);
		assertEquals("MyBook", saved.mTitle);
		assertEquals(10, saved.mPageCount);

		Intent open = shadowOf(start).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(123456, open.getLongExtra("bookId", 0));
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, open).setup().get();
		for (int i = 0; i < 100 && ImportTest.find(diary.getWindow().getDecorView(), "Page 1") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(ImportTest.find(diary.getWindow().getDecorView(), "Page 1"));
	}
}
