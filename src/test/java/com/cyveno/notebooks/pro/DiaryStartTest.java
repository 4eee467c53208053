/*
 * Starting NoteBooksActivity saves its sample book, id 123456 with ten pages, and at once starts
 * DiaryActivity on it, which is read here from the started intent. After two forward swipes and
 * Back, the book's last opened page is stored as 2, and a second start passes that page in its
 * lastOpenedPage extra.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
		// Looks the sample book up by its fixed id, so other books in the store do not matter.
		for (Book book : new DiaryStore(start).getAllBooks())
			if (book.mID == 123456) saved = book;
		assertNotNull(saved);
		assertEquals("MyBook", saved.mTitle);
		assertEquals(10, saved.mPageCount);

		Intent open = shadowOf(start).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(123456, open.getLongExtra("bookId", 0));
		// The diary is built from the very intent the start screen sent, so its extras are the
		// ones under test.
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, open).setup().get();
		waitUntil(() -> find(diary.getWindow().getDecorView(), "Page 1") != null);

		// Two forward swipes from page 0 end on page 2, the value checked after Back.
		DiaryTest.swipe(diary, 1);
		DiaryTest.swipe(diary, 1);
		diary.onBackPressed();
		// The save after Back finishes later than the call, so the store is polled.
		waitUntil(() -> new DiaryStore(diary).getAllBooks().get(0).mLastOpenedPage == 2);
		NoteBooksActivity again = Robolectric.buildActivity(NoteBooksActivity.class).setup().get();
		// A second start reads page 2 from the store and passes it on to the diary.
		assertEquals(2, shadowOf(again).getNextStartedActivity().getIntExtra("lastOpenedPage", 0));
		assertEquals(2, new DiaryStore(again).getAllBooks().get(0).mLastOpenedPage);
	}
}
