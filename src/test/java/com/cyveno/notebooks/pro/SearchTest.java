/*
 * Drives search in the open book under Robolectric. One test writes pages through the diary, opens
 * search from its menu and picks a hit, which turns the diary to that page. The other test fills
 * the store directly and checks which page numbers come back. Both use DiaryTest's helpers
 * (newBook, open, type, swipe, stored) and Screens. SearchActivity is built from an ACTION_SEARCH
 * intent, the way the platform delivers a query.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.DiaryTest.*;
import static com.cyveno.notebooks.pro.Screens.pageNumbers;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Search in the open book: the diary's Search entry, then SearchActivity as the platform starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The query travels in the SearchManager.QUERY extra. setup() runs the activity up to resumed,
	 * so its result list is already filled when this returns.
	 */
	static SearchActivity search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(ctx(), SearchActivity.class);
		intent.putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/**
	 * Returns the page numbers of the rows in the result list, in the order they are shown.
	 */
	static List<Integer> found(SearchActivity s) {
		return pageNumbers(s.findViewById(R.id.search_result_list));
	}

	@Test
	public void searchListsThePagesHoldingTheWordsAndTheDiaryShowsTheChosenOne() throws Exception {
		// Six pages. Page 0 gets "Picnic by the lake", two swipes reach page 2 for "Rain all day",
		// and one more reaches page 3 for "Another picnic".
		newBook(BOOK, 6);
		DiaryActivity a = open();
		type(a.getPageView(), "Picnic by the lake");
		swipe(a, 1);
		swipe(a, 1);
		type(a.getPageView(), "Rain all day");
		swipe(a, 1);
		type(a.getPageView(), "Another picnic");
		tap(a, R.id.diary_menu_item_search);
		// the search screen covers the diary, which saves its pages
		sOpened.pause();
		// The save need not be done when pause() returns, so the test polls the store until page 3
		// holds the last text.
		waitUntil(() -> "Another picnic".equals(stored(3)));
		ComponentName diary = new ComponentName(ctx(), DiaryActivity.class);
		// The diary's manifest metadata must name SearchActivity, so that a search started from
		// the diary goes to it.
		assertEquals(".SearchActivity", ctx().getPackageManager().getActivityInfo(diary, PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable"));

		SearchActivity s = search("picnic");
		// "picnic" matches "Picnic" on page 0 and "Another picnic" on page 3, so case is ignored;
		// page 2 has no match.
		assertEquals("[0, 3]", found(s).toString());
		((ListView) s.findViewById(R.id.search_result_list)).performItemClick(null, 0, 0);
		// Picking row 0 closes the search screen; idle(100) then gives the diary time to turn to
		// page 0.
		assertTrue(s.isFinishing());
		idle(100);
		assertEquals(0, currentPage(a));
	}

	@Test
	public void searchKeepsToTheOpenBookIgnoresCaseReadsTitlesAndSaysWhenNothingMatches() throws Exception {
		// The second book's "picnic elsewhere" must not show. Page 1 matches only through its
		// title "Picnic plans" and page 4 only in upper case, which gives [1, 4].
		newBook(BOOK, 6);
		newBook(BOOK + 1, 6);
		DiaryStore store = new DiaryStore(ctx());
		store.savePageContent(0, BOOK + 1, "picnic elsewhere");
		store.savePageContent(1, BOOK, "sandwiches");
		store.savePageTitle(1, BOOK, "Picnic plans");
		store.savePageContent(4, BOOK, "PICNIC!");
		store.savePageContent(2, BOOK, "lake");
		open();

		assertEquals("[1, 4]", found(search("picnic")).toString());
		// No page holds "zebra", so the list is empty and the no-results view is shown.
		SearchActivity none = search("zebra");
		assertEquals(0, found(none).size());
		assertEquals(View.VISIBLE, none.findViewById(R.id.search_no_results).getVisibility());
		// "Lake" matches page 2's "lake", so the no-results view stays hidden.
		assertEquals(View.GONE, search("Lake").findViewById(R.id.search_no_results).getVisibility());
	}
}
