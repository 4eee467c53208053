/*
 * Robolectric tests of choosing a page theme. openThemes taps the diary's style menu, takes the
 * intent the diary started for a result and builds ThemeSelectorActivity from it. choose clicks a
 * row of that screen's list, passes the screen's result back to the diary with returnResult and
 * calls idle(600) before any assertion runs. The tests then compare three things with colour
 * resources, or with the colours each adapter row is drawn in: the page view's background, the
 * editor's text colour and highlight spans, and the book's stored theme id.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.DiaryTest.*;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static org.junit.Assert.*;

import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Page themes: ThemeSelectorActivity started from the diary's Theme entry. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * Assumes the background is a ColorDrawable; any other background makes the cast throw
	 * ClassCastException and fails the test.
	 */
	static int color(View view) {
		return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
	}

	/**
	 * Expected colours come from the app's colour resources through the test context, so no colour
	 * numbers are written in the tests.
	 */
	static int color(int res) {
		return ctx().getResources().getColor(res);
	}

	/** Opens the theme screen from the diary's menu, with the intent the diary sends. */
	static ThemeSelectorActivity openThemes(DiaryActivity a) {
		tap(a, R.id.diary_menu_item_style, R.id.diary_menu_item_page_theme);
		// The intent is taken off the shadow's queue of activities started for a result; if the
		// menu tap started none, started is null and the next line throws NullPointerException.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		// setup() takes the activity through create, start, resume and visible, so its list exists
		// before rows are read.
		return Robolectric.buildActivity(ThemeSelectorActivity.class, started.intent).setup().get();
	}

	static void choose(DiaryActivity a, ThemeSelectorActivity themes, int row) {
		((ListView) themes.findViewById(R.id.theme_list_view)).performItemClick(null, row, row + 1);
		returnResult(a, themes);
		idle(600);
	}

	static View row(ThemeSelectorActivity themes, int position) {
		ListView list = themes.findViewById(R.id.theme_list_view);
		// A fresh row view is built by the adapter instead of reading the one on screen, so it
		// shows the adapter's state at the moment of the call; the second test takes each row
		// before choosing it.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void aChosenThemeRepaintsThePagesAndIsKeptForTheBook() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		// Focus and the highlight toggle come before typing, so "Note" carries a
		// BackgroundColorSpan over characters 0 to 4 that the chosen theme must recolour.
		a.getPageView().mEditor.requestFocus();
		((CheckBox) a.findViewById(R.id.top_menu_text_highlight)).performClick();
		type(a.getPageView(), "Note");
		ThemeSelectorActivity themes = openThemes(a);
		assertEquals(View.VISIBLE, row(themes, 0).findViewById(R.id.theme_current).getVisibility());
		assertEquals(View.INVISIBLE, row(themes, 7).findViewById(R.id.theme_current).getVisibility());
		assertEquals("Old paper", ((TextView) row(themes, 7).findViewById(R.id.theme_name)).getText().toString());

		choose(a, themes, 7);
		assertTrue(themes.isFinishing());
		int paper = color(R.color.theme_old_paper_page_color);
		assertEquals(paper, color(a.getPageView()));
		Editable text = a.getPageView().mEditor.getText();
		assertEquals(color(R.color.theme_old_paper_text_marker_color), text.getSpans(0, 4, BackgroundColorSpan.class)[0].getBackgroundColor());
		back(a, 0, "Note");

		// Opening the diary again makes the theme come from storage rather than from the activity
		// that chose it, so the colours and row 7's current marker are checked a second time.
		a = open();
		assertEquals(paper, color(a.getPageView()));
		assertEquals(color(R.color.theme_old_paper_text_color), a.getPageView().mEditor.getCurrentTextColor());
		assertEquals(View.VISIBLE, row(openThemes(a), 7).findViewById(R.id.theme_current).getVisibility());
	}

	@Test
	public void eachThemeRowShowsTheColoursTheDiaryThenApplies() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		ThemeSelectorActivity themes = openThemes(a);
		// Rows are walked from 8 down to 0, so every pass picks a theme different from the last
		// one, and the walk ends back on row 0.
		for (int i = 8; i >= 0; i--) {
			View row = row(themes, i);
			choose(a, themes, i);
			// A new DiaryStore reads what was stored; for example, row 8 must be stored as theme
			// id 9.
			assertEquals(i + 1, new DiaryStore(ctx()).getThemeId(BOOK));
			assertEquals(color(row), color(a.getPageView()));
			assertEquals(((TextView) row.findViewById(R.id.theme_name)).getCurrentTextColor(), a.getPageView().mEditor.getCurrentTextColor());
		}
	}
}
