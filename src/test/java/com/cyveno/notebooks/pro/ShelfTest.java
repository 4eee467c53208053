/*
 * Tests the book shelf (NotesGridActivity) as started from the launcher: the terms prompt, the
 * default book, the help tour, tile rows, the five sort orders, the drawer entries, the shelf
 * theme, the long-press popup, the diary round trip, and the backup and rating reminders. Books
 * load on a worker thread and reach the screen through the main looper. launch and awaitShelf
 * therefore wait for a new adapter before any tile is read. Within one test a second launch sees
 * the preferences and store left by the first, and several tests depend on that: the hidden tour,
 * the stored sort order, the backup dates.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.answerTerms;
import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.pick;
import static com.cyveno.notebooks.pro.Screens.shown;
import static com.cyveno.notebooks.pro.Screens.tap;
import static com.cyveno.notebooks.pro.Screens.tapPopupItem;
import static com.cyveno.notebooks.pro.Screens.tiles;
import static com.cyveno.notebooks.pro.Screens.titles;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.droidveda.tos.TOSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The shelf (NotesGridActivity) from the launcher: first start, rows, sorting, drawer, popup. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * One day in milliseconds, 86,400,000, used to backdate the reminder timestamps.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	// ---- helpers (shared with BookEditTest) ----

	/** The shelf, its terms accepted on first use, once its books are loaded. */
	static NotesGridActivity launch() {
		NotesGridActivity shelf = openShelf();
		// With null as the old adapter, any non-null adapter counts as loaded.
		awaitShelf(shelf, null);
		return shelf;
	}

	/** Waits for loadBooks (a worker thread, then the main looper) to put up a new adapter. */
	static void awaitShelf(NotesGridActivity shelf, Object before) {
		// The comparison is by identity. A test keeps the current adapter before an action that
		// reloads the books, then waits until a different object replaces it.
		waitUntil(() -> shelf.mBookAdapter != null && shelf.mBookAdapter != before);
	}

	static BookIconView tile(NotesGridActivity shelf, String title) {
		titles(shelf);
		for (BookIconView tile : tiles(shelf))
			if (title.equals(((TextView) tile.findViewById(R.id.book_name)).getText().toString())) return tile;
		throw new AssertionError("no tile " + title);
	}

	/**
	 * Every book gets 20 pages. The cover id is what the cover sort order goes by.
	 */
	static Book book(long id, String title, int cover) {
		Book b = new Book();
		b.mID = id;
		b.mTitle = title;
		b.mCoverID = cover;
		b.mPageCount = 20;
		return b;
	}

	static SharedPreferences prefs() {
		// The "notebooks" file, opened with mode 0 (MODE_PRIVATE). It holds the sort, theme,
		// backup_date, backup_remind_time and rating_reminder values the tests read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("notebooks", 0);
	}

	// ---- jobs ----

	@Test
	public void declinedTermsCloseTheShelf() throws Exception {
		// Built without answering the terms, the shelf's first start starts TOSActivity for a
		// result, and the test consumes that intent here.
		NotesGridActivity shelf = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		answerTerms(shelf, shadowOf(shelf).getNextStartedActivityForResult().intent, "Decline");
		// Declining finishes the shelf and leaves the terms unaccepted.
		assertTrue(shelf.isFinishing());
		assertFalse(TOSActivity.isTOSAccepted(shelf));
	}

	@Test
	public void firstStartAddsMyBookAndNoThanksHidesTheTourForGood() throws Exception {
		NotesGridActivity shelf = launch();
		// A first start puts only the default book on the shelf and shows the tour.
		assertEquals(Arrays.asList("MyBook"), titles(shelf));
		View tour = shelf.findViewById(R.id.show_help_layout);
		assertEquals(View.VISIBLE, tour.getVisibility());
		tap(shelf, "No thanks");
		assertEquals(View.GONE, tour.getVisibility());

		// The second launch starts nothing (the terms are not asked again), keeps the tour hidden
		// and does not add MyBook a second time.
		NotesGridActivity again = launch();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(View.GONE, again.findViewById(R.id.show_help_layout).getVisibility());
		assertEquals(Arrays.asList("MyBook"), titles(again));
	}

	@Test
	public void beginOpensTheHelp() throws Exception {
		NotesGridActivity shelf = launch();
		tap(shelf, "Begin");
		assertEquals(View.GONE, shelf.findViewById(R.id.show_help_layout).getVisibility());
		assertEquals(HelpActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// Begin writes isHelpShown to the default preferences, not to the "notebooks" file.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(shelf).getBoolean("isHelpShown", false));
	}

	@Test
	public void helpWalksSixPagesWithPreviousNextAndFinish() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		androidx.viewpager.widget.ViewPager pager = help.findViewById(R.id.help_viewpager);
		// Six pages are indexed 0 to 5. Previous is hidden on page 0, and five Next taps reach
		// page 5.
		assertEquals(6, pager.getAdapter().getCount());
		assertNull(shown(help.getWindow().getDecorView(), "Previous"));
		for (int page = 1; page < 6; page++) {
			tap(help, "Next");
			assertEquals(page, pager.getCurrentItem());
		}
		tap(help, "Previous");
		assertEquals(4, pager.getCurrentItem());
		tap(help, "Next");
		// Back on the last page, Next is gone and only Finish closes the screen.
		assertNull(shown(help.getWindow().getDecorView(), "Next"));
		assertFalse(help.isFinishing());
		tap(help, "Finish");
		assertTrue(help.isFinishing());
	}

	@Test
	public void shelfShowsBooksInRowsByTheStoredOrder() throws Exception {
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		// Covers 5, 2 and 7. MyBook's cover sorts ahead of all three.
		store.saveBook(book(10, "Banana", 5));
		store.saveBook(book(11, "apple", 2));
		store.saveBook(book(12, "Cherry", 7));
		NotesGridActivity shelf = launch();
		// no stored choice: by cover; two tiles a row at this width
		assertEquals(Arrays.asList("MyBook", "apple", "Banana", "Cherry"), titles(shelf));
		ListView list = shelf.findViewById(R.id.books_list);
		// Four tiles at two per row fill rows 0 and 1. Row 2 exists but its holder has no tiles.
		assertEquals(2, ((ViewGroup) list.getChildAt(0).findViewById(R.id.book_holder)).getChildCount());
		assertEquals(2, ((ViewGroup) list.getChildAt(1).findViewById(R.id.book_holder)).getChildCount());
		assertEquals(0, ((ViewGroup) list.getChildAt(2).findViewById(R.id.book_holder)).getChildCount());
	}

	@Test
	public void sortDialogReordersTheShelfInEachOfItsFiveOrders() throws Exception {
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		store.saveBook(book(10, "Banana", 5));
		store.saveBook(book(11, "apple", 2));
		store.saveBook(book(12, "Cherry", 7));
		NotesGridActivity shelf = launch();
		// Indexed by the position in the sort dialog. Newest first puts MyBook first, because it
		// is created at launch after the three saved books. Then come Cherry, apple and Banana,
		// against their save order Banana, apple, Cherry.
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("apple", "Banana", "Cherry", "MyBook"),   // name A-Z, ignoring case
				Arrays.asList("MyBook", "Cherry", "Banana", "apple"),   // name Z-A
				Arrays.asList("MyBook", "apple", "Banana", "Cherry"),   // cover
				Arrays.asList("MyBook", "Cherry", "apple", "Banana"),   // newest first
				Arrays.asList("Banana", "apple", "Cherry", "MyBook"));  // oldest first
		// Each pick differs from the one before. The loop ends on cover order (2), which the final
		// launch expects as the stored order. Only orders 3 and 4 are awaited as a reload. Orders
		// 0 to 2 are checked at once, with no wait.
		for (int which : new int[]{3, 0, 4, 1, 2}) {
			shelf.findViewById(R.id.sort_books).performClick();
			Object before = shelf.mBookAdapter;
			pick(which);
			if (which >= 3) awaitShelf(shelf, before);
			assertEquals("order " + which, expected.get(which), titles(shelf));
			// The choice is stored under "sort" as its dialog index.
			assertEquals(which, prefs().getInt("sort", -1));
		}
		// the stored choice is the order of the next start
		assertEquals(expected.get(2), titles(launch()));
	}

	@Test
	public void drawerOpensFromTheMenuButtonAndBackClosesIt() throws Exception {
		NotesGridActivity shelf = launch();
		DrawerLayout drawer = shelf.findViewById(R.id.grid_drawer_layout);
		shelf.findViewById(R.id.show_drawer_menu).performClick();
		// The drawer moves only through computeScroll, so its frames are run by hand before the
		// state is read.
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// With the drawer open, Back closes the drawer and leaves the shelf running.
		shelf.onBackPressed();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertFalse(shelf.isFinishing());
	}

	/** Runs the drawer's slide frame by frame, as drawing would. */
	private static void slide(DrawerLayout drawer) {
		// 60 frames of 16 ms each move the main looper's clock about 960 ms in all. computeScroll
		// after each frame lets the drawer's slide advance as it would between draws.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void shelfThemeTogglesBetweenMetallicAndWood() throws Exception {
		NotesGridActivity shelf = launch();
		ListView list = shelf.findViewById(R.id.books_list);
		titles(shelf);
		assertEquals(0xFFE0E3E6, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		// Kept so the status bar colour can be compared after toggling back.
		int metallicBar = shelf.getWindow().getStatusBarColor();

		shelf.findViewById(R.id.notebooks_theme).performClick();
		titles(shelf);
		// One tap stores theme 1. It changes the row background, the status bar, the menu icon and
		// the book covers to the *_old drawables.
		assertEquals(1, prefs().getInt("theme", -1));
		assertEquals(0xFF8B5A2B, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(shelf.getResources().getColor(R.color.header_brown), shelf.getWindow().getStatusBarColor());
		assertEquals(R.drawable.options_icon_old, shadowOf(((android.widget.ImageView) shelf
				.findViewById(R.id.show_drawer_menu)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.book_old_1, shadowOf(((android.widget.ImageView) tile(shelf, "MyBook")
				.findViewById(R.id.book_cover)).getDrawable()).getCreatedFromResId());

		shelf.findViewById(R.id.notebooks_theme).performClick();
		titles(shelf);
		// A second tap stores theme 0 and puts back the first status bar colour and cover
		// drawable.
		assertEquals(0, prefs().getInt("theme", -1));
		assertEquals(metallicBar, shelf.getWindow().getStatusBarColor());
		assertEquals(R.drawable.book1, shadowOf(((android.widget.ImageView) tile(shelf, "MyBook")
				.findViewById(R.id.book_cover)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		NotesGridActivity shelf = launch();
		shelf.findViewById(R.id.notebooks_about_us).performClick();
		Intent started = shadowOf(shelf).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		// The About screen is built from the intent the shelf actually started, so the extras the
		// shelf sends reach it.
		Activity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		assertNotNull(shown(about.getWindow().getDecorView(), "Notebooks Pro"));
		assertNotNull(shown(about.getWindow().getDecorView(), "Version 1.0"));
		tap(about, "Back");
		assertTrue(about.isFinishing());
	}

	@Test
	public void rateUsAndMoreAppsFallBackToTheWebWithNoStore() throws Exception {
		NotesGridActivity shelf = launch();
		// a browser but no store app
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With this set, startActivity throws ActivityNotFoundException for any intent no activity
		// resolves. The store intent therefore fails and only the registered browser can take the
		// web link.
		app.checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(shelf.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		// The filter takes ACTION_VIEW with the default category for both http and https, and the
		// two links use different schemes.
		shadowOf(shelf.getPackageManager()).addIntentFilterForActivity(browser, web);

		shelf.findViewById(R.id.notebooks_ratesus).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.cyveno.notebooks.pro",
				shadowOf(shelf).getNextStartedActivity().getDataString());
		shelf.findViewById(R.id.notebooks_more_apps).performClick();
		assertEquals("http://play.google.com/store/apps/developer?id=exampledeveloper",
				shadowOf(shelf).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherDrawerEntriesStartTheirScreens() throws Exception {
		NotesGridActivity shelf = launch();
		shelf.findViewById(R.id.notebooks_privacy_policy).performClick();
		// The policy is started without a result: requestCode -1 is what a plain startActivity
		// records. peek leaves the intent for getNextStartedActivity to take and build the viewer
		// from.
		ShadowActivity.IntentForResult policy = shadowOf(shelf).peekNextStartedActivityForResult();
		assertEquals(TOSActivity.class.getName(), policy.intent.getComponent().getClassName());
		assertEquals(-1, policy.requestCode);
		Activity viewer = Robolectric.buildActivity(TOSActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		tap(viewer, "Close");
		assertTrue(viewer.isFinishing());

		shelf.findViewById(R.id.notebooks_help).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		shelf.findViewById(R.id.notebooks_setPassword).performClick();
		// no recovery e-mail yet: the e-mail screen first, in set-password mode
		Intent password = shadowOf(shelf).getNextStartedActivity();
		assertEquals(PasswordRecoveryActivity.class.getName(), password.getComponent().getClassName());
		assertTrue(password.getBooleanExtra("set_password", false));
		shelf.findViewById(R.id.notebooks_pwd_recovery).performClick();
		assertEquals(PasswordRecoveryActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		shelf.findViewById(R.id.notebooks_backup_restore).performClick();
		assertEquals(BackupRestoreActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		shelf.findViewById(R.id.notebooks_import).performClick();
		// The free edition is not installed here, so import shows only this toast.
		assertEquals("Could not find Notebooks Free!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOpensThePopupAloneAndDeleteAsksFirst() throws Exception {
		new DiaryStore(RuntimeEnvironment.getApplication()).saveBook(book(10, "Travel", 3));
		NotesGridActivity shelf = launch();
		// performLongClick returns true only when a listener consumed the press. No activity start
		// proves the tile's open action did not run as well.
		assertTrue("the long press is consumed", tile(shelf, "Travel").performLongClick());
		assertNull(shadowOf(shelf).getNextStartedActivity());
		tapPopupItem("Delete");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// The negative button keeps the book. After the positive one the main looper must idle
		// before the shelf and the store show the deletion.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("MyBook", "Travel"), titles(shelf));

		tile(shelf, "Travel").performLongClick();
		tapPopupItem("Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("MyBook"), titles(shelf));
		assertEquals(1, new DiaryStore(shelf).getAllBooks().size());
	}

	@Test
	public void popupEditAndPdfStartTheirTasks() throws Exception {
		NotesGridActivity shelf = launch();
		tile(shelf, "MyBook").performLongClick();
		tapPopupItem("Edit");
		ShadowActivity.IntentForResult edit = shadowOf(shelf).getNextStartedActivityForResult();
		assertEquals(NewBookActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertTrue(edit.intent.getBooleanExtra("isEditMode", false));
		// 1234567 is the id the assertions expect for MyBook, the book created on first start.
		assertEquals(1234567L, edit.intent.getLongExtra("bookId", 0));

		tile(shelf, "MyBook").performLongClick();
		tapPopupItem("Convert to PDF");
		boolean converting = false;
		// All shown dialogs are scanned, not just the latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			converting |= d instanceof ProgressDialog && shown(d.getWindow().getDecorView(), "Converting to PDF...") != null;
		assertTrue(converting);
	}

	@Test
	public void openingABookStartsTheDiaryAndComingBackReloads() throws Exception {
		NotesGridActivity shelf = launch();
		tile(shelf, "MyBook").performClick();
		ShadowActivity.IntentForResult open = shadowOf(shelf).getNextStartedActivityForResult();
		Intent i = open.intent;
		assertEquals(DiaryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1234567L, i.getLongExtra("bookId", 0));
		// The -1 default for lastOpenedPage and the 0 defaults elsewhere make a missing extra fail
		// its check. MyBook opens with 100 pages and style, theme and font 1.
		assertEquals(100, i.getIntExtra("pageCount", 0));
		assertEquals(1, i.getIntExtra("pageStyle", 0));
		assertEquals(1, i.getIntExtra("theme", 0));
		assertEquals(1, i.getIntExtra("font", 0));
		assertEquals(0, i.getIntExtra("lastOpenedPage", -1));
		assertTrue(i.getFloatExtra("fontSize", 0) > 0);

		// the diary renamed it meanwhile
		Book renamed = book(1234567, "Journal", 0);
		// Saved under MyBook's id, so it replaces MyBook's title in the store.
		new DiaryStore(shelf).saveBook(renamed);
		Object before = shelf.mBookAdapter;
		// Even a cancelled result reloads the books, which shows as a new adapter with the new
		// title.
		shadowOf(shelf).receiveResult(i, Activity.RESULT_CANCELED, null);
		awaitShelf(shelf, before);
		assertEquals(Arrays.asList("Journal"), titles(shelf));
	}

	@Test
	public void backupReminderAfterFifteenDaysOpensBackup() throws Exception {
		launch();
		// The first launch stamps backup_date. Moving it 16 days back passes the 15-day limit, so
		// the next launch shows the reminder.
		prefs().edit().putLong("backup_date", System.currentTimeMillis() - 16 * DAY).commit();
		NotesGridActivity shelf = launch();
		AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(shown(reminder.getWindow().getDecorView(), shelf.getString(R.string.backup_alert)));
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's action is posted, so the looper must idle before the started
		// activity appears.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BackupRestoreActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupReminderWaitsFifteenDaysThenAWeekBetweenReminders() throws Exception {
		launch();
		// 14 days back shows no dialog. 30 days back with a reminder 6 days ago shows none, and
		// with the reminder 8 days ago exactly one appears.
		assertTrue(prefs().getLong("backup_date", -1) > 0);
		prefs().edit().putLong("backup_date", System.currentTimeMillis() - 14 * DAY).commit();
		launch();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		prefs().edit().putLong("backup_date", System.currentTimeMillis() - 30 * DAY)
				.putLong("backup_remind_time", System.currentTimeMillis() - 6 * DAY).commit();
		launch();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		prefs().edit().putLong("backup_remind_time", System.currentTimeMillis() - 8 * DAY).commit();
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void ratingRequestWithNoStoreAsksNothing() throws Exception {
		NotesGridActivity shelf = launch();
		// the review info was asked for once through the Play review library
		assertTrue(prefs().getLong("rating_reminder", -1) > 0);
		assertNotNull(shelf.mReviewManager);
		// Fifty rounds of 10 ms sleep and an idle give the review request's callbacks time to
		// reach the main looper. With no store app the review info stays null.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shelf.mReviewInfo);
		// back from backup and restore, where the prompt would come
		shelf.findViewById(R.id.notebooks_backup_restore).performClick();
		Intent backup = shadowOf(shelf).getNextStartedActivity();
		// Coming back from backup is where a rating prompt would follow. Here it starts nothing
		// and shows no dialog.
		shadowOf(shelf).receiveResult(backup, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(shelf).getNextStartedActivity());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
