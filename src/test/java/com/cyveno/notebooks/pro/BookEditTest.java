/*
 * Tests creating and editing notebooks through NewBookActivity and choosing covers in
 * CoverSelectionActivity, each reached the way the shelf or the book screen starts it. open builds
 * the book screen from the intent the shelf started for a result, with the shelf as caller, and
 * save returns the result and waits for the shelf to reload. pickCover does the same for the cover
 * grid and also collects every drawable the grid offers. stored reads the store directly, so the
 * assertions check what was saved rather than only what is on screen.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.returnResult;
import static com.cyveno.notebooks.pro.Screens.tap;
import static com.cyveno.notebooks.pro.Screens.tapPopupItem;
import static com.cyveno.notebooks.pro.Screens.titles;
import static com.cyveno.notebooks.pro.ShelfTest.awaitShelf;
import static com.cyveno.notebooks.pro.ShelfTest.launch;
import static com.cyveno.notebooks.pro.ShelfTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** New and edited notebooks (NewBookActivity) and the cover grid (CoverSelectionActivity). */
@RunWith(RobolectricTestRunner.class)
public class BookEditTest {

	/** Opens the screen the shelf started for a result. */
	private static NewBookActivity open(NotesGridActivity shelf, ShadowActivity.IntentForResult started) {
		assertEquals(NewBookActivity.class.getName(), started.intent.getComponent().getClassName());
		// Also takes the plain started intent off the shelf's queue, so later lookups on that
		// shelf start from an empty queue.
		shadowOf(shelf).getNextStartedActivity();
		ActivityController<NewBookActivity> c = Robolectric.buildActivity(NewBookActivity.class, started.intent);
		// The shelf must be the caller so returnResult can pass the saved result back to it.
		shadowOf(c.get()).setCallingActivity(shelf.getComponentName());
		return c.setup().get();
	}

	/** Saves and hands the result back to the shelf, which reloads. */
	private static void save(NotesGridActivity shelf, NewBookActivity screen) {
		// The adapter in use before saving is handed to awaitShelf, which waits for the shelf to
		// reload after the result.
		Object before = shelf.mBookAdapter;
		tap(screen, "Save");
		returnResult(shelf, screen);
		awaitShelf(shelf, before);
	}

	/** Runs the cover grid from the book screen, taps a cover and returns the grid's drawables. */
	private static List<Integer> pickCover(NewBookActivity screen, int position) {
		tap(screen, "Change cover");
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CoverSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<CoverSelectionActivity> c = Robolectric.buildActivity(CoverSelectionActivity.class, started.intent);
		shadowOf(c.get()).setCallingActivity(screen.getComponentName());
		CoverSelectionActivity grid = c.setup().get();
		// Idles the main looper so the grid's adapter is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView covers = grid.findViewById(R.id.cover_grid);
		List<Integer> shown = new ArrayList<>();
		// Views are made straight from the adapter for every position, so all covers are counted,
		// not only those laid out on screen.
		for (int i = 0; i < covers.getAdapter().getCount(); i++)
			shown.add(shadowOf(((ImageView) covers.getAdapter().getView(i, null, covers).findViewById(R.id.cover_item))
					.getDrawable()).getCreatedFromResId());
		// The click goes through the grid's item listener with a freshly made view; the position
		// decides which cover is picked.
		covers.performItemClick(covers.getAdapter().getView(position, null, covers), position, 0);
		returnResult(screen, grid);
		return shown;
	}

	private static int preview(NewBookActivity screen) {
		// The resource the cover preview's drawable was made from, compared against R.drawable
		// ids.
		return shadowOf(((ImageView) screen.findViewById(R.id.selected_book_cover)).getDrawable()).getCreatedFromResId();
	}

	private static Book stored(String title) {
		// A new store is opened on each call, so the lookup reads what was saved; it returns null
		// when no book has that title.
		for (Book b : new DiaryStore(RuntimeEnvironment.getApplication()).getAllBooks())
			if (b.mTitle.equals(title)) return b;
		return null;
	}

	@Test
	public void newBookFromTheShelfIsSavedAndShown() throws Exception {
		NotesGridActivity shelf = launch();
		tap(shelf, "New");
		ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
		NewBookActivity screen = open(shelf, started);
		// A new book starts on cover id 0, which shows as book1, as the later mCoverID check
		// confirms.
		assertEquals(R.drawable.book1, preview(screen));
		((EditText) screen.findViewById(R.id.title_edit_field)).setText("Travel");
		((EditText) screen.findViewById(R.id.pages_edit_field)).setText("50");
		// The Plain page style is saved as 2; a book saved with no style chosen gets 1, as
		// saveChecksTitleAndPageCountFirst shows.
		tap(screen, "Plain");
		save(shelf, screen);

		Book travel = stored("Travel");
		assertEquals(50, travel.mPageCount);
		assertEquals(2, travel.mPageStyle);
		assertEquals(0, travel.mCoverID);
		// The new book's id is only checked to be above 1234567.
		assertTrue(travel.mID > 1234567);
		// MyBook is the book the launched shelf already holds; the new book joins it instead of
		// replacing it.
		assertEquals(Arrays.asList("MyBook", "Travel"), titles(shelf));
	}

	@Test
	public void saveChecksTitleAndPageCountFirst() throws Exception {
		// Built without an intent, so the screen is in new-book mode.
		NewBookActivity screen = Robolectric.buildActivity(NewBookActivity.class).setup().get();
		EditText title = screen.findViewById(R.id.title_edit_field);
		EditText pages = screen.findViewById(R.id.pages_edit_field);

		// Save checks the title first, then whether a page count is entered, then whether it is
		// zero; each failure puts its message on the field at fault.
		tap(screen, "Save");
		assertEquals(screen.getString(R.string.empty_title), title.getError().toString());
		title.setText("Travel");
		tap(screen, "Save");
		assertEquals(screen.getString(R.string.empty_page_no), pages.getError().toString());
		pages.setText("0");
		tap(screen, "Save");
		assertEquals(screen.getString(R.string.page_count_zero), pages.getError().toString());

		// None of the three failed saves finished the screen or wrote a book.
		assertFalse(screen.isFinishing());
		assertTrue(new DiaryStore(screen).getAllBooks().isEmpty());
		pages.setText("1");
		tap(screen, "Save");
		assertTrue(screen.isFinishing());
		// With no page style tapped, the book is saved with style 1.
		assertEquals(1, stored("Travel").mPageStyle);
	}

	@Test
	public void editFillsTheFieldsAndKeepsTheBooksId() throws Exception {
		// Made through ShelfTest.book with cover id 4, which the edit screen must show as book5
		// along with 20 pages.
		Book plain = ShelfTest.book(10, "Travel", 4);
		plain.mPageStyle = 2;
		new DiaryStore(RuntimeEnvironment.getApplication()).saveBook(plain);
		NotesGridActivity shelf = launch();
		tile(shelf, "Travel").performLongClick();
		tapPopupItem("Edit");
		ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
		NewBookActivity screen = open(shelf, started);

		assertEquals(screen.getString(R.string.edit_notebook), ((TextView) screen.findViewById(R.id.new_book_title)).getText().toString());
		EditText title = screen.findViewById(R.id.title_edit_field);
		assertEquals("Travel", title.getText().toString());
		assertEquals("20", ((EditText) screen.findViewById(R.id.pages_edit_field)).getText().toString());
		assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.un_ruled_pages)).isChecked());
		assertEquals(R.drawable.book5, preview(screen));

		title.setText("Holidays");
		save(shelf, screen);
		// The rename changes the existing book: the old title is gone, the id, cover and style are
		// kept, and there are two books in total, MyBook and the renamed one, rather than a new
		// copy.
		assertNull(stored("Travel"));
		Book edited = stored("Holidays");
		assertEquals(10, edited.mID);
		assertEquals(4, edited.mCoverID);
		assertEquals(2, edited.mPageStyle);
		assertEquals(2, new DiaryStore(shelf).getAllBooks().size());
		assertEquals(Arrays.asList("MyBook", "Holidays"), titles(shelf));
	}

	@Test
	public void coverGridShowsTheShelfThemesCoversAndTheTapSetsTheCover() throws Exception {
		NotesGridActivity shelf = launch();
		// The shelf's theme button switches to the wood theme, which decides which covers the grid
		// offers.
		shelf.findViewById(R.id.notebooks_theme).performClick();   // wood
		tap(shelf, "New");
		ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
		NewBookActivity screen = open(shelf, started);

		// Tapping position 6 in the wood set gives book_old_7 in the preview and cover id 6 in the
		// store.
		List<Integer> shown = pickCover(screen, 6);
		List<Integer> wood = new ArrayList<>();
		for (int id : CoverSelectionActivity.COVER_IMAGES_OLD) wood.add(id);
		assertEquals(wood, shown);
		assertEquals(R.drawable.book_old_7, preview(screen));

		((EditText) screen.findViewById(R.id.title_edit_field)).setText("Recipes");
		((EditText) screen.findViewById(R.id.pages_edit_field)).setText("30");
		save(shelf, screen);
		assertEquals(6, stored("Recipes").mCoverID);
		// The shelf draws the saved cover id from the same wood set.
		assertEquals(R.drawable.book_old_7, shadowOf(((ImageView) tile(shelf, "Recipes")
				.findViewById(R.id.book_cover)).getDrawable()).getCreatedFromResId());
	}
}
