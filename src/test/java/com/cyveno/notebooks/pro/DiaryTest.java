/*
 * Tests writing in a notebook by opening DiaryActivity with the same extras the shelf sends and
 * driving it as a user would. newBook saves the book with id BOOK and open builds the screen,
 * keeping its controller in sOpened so that back can take it through pause, stop and destroy; open
 * must therefore run before back. type inserts text into the page editor, swipe fake-drags the
 * pager, settle steps pager and drawer animations, and tap clicks menu items with a pause after
 * each. Saves finish later than the action that starts them, so results are read from the store
 * through stored and book and polled with waitUntil.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.pageNumbers;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Writing in a notebook: DiaryActivity with its pages, menus and index, opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
	/**
	 * Every test writes to this one book id, and book and stored look it up by it.
	 */
	static final long BOOK = 4242;
	/**
	 * Set by each open; back works on the activity opened last.
	 */
	static ActivityController<DiaryActivity> sOpened;

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static void newBook(long id, int pages) {
		Book book = new Book();
		book.mID = id;
		book.mTitle = "Trip";
		book.mPageCount = pages;
		// Font size in pixels for 22 scaled units; at a scaledDensity of 1.5 that is 33.
		book.mFontSize = 22 * ctx().getResources().getDisplayMetrics().scaledDensity;
		new DiaryStore(ctx()).saveBook(book);
	}

	static Book book() {
		for (Book b : new DiaryStore(ctx()).getAllBooks())
			if (b.mID == BOOK) return b;
		return null;
	}

	/** Opens the book with the extras NotesGridActivity sends, once its pages are read. */
	static DiaryActivity open() throws Exception {
		// book() returns null when newBook has not run for BOOK, so open needs newBook first.
		Book book = book();
		Intent intent = new Intent(ctx(), DiaryActivity.class);
		intent.putExtra("bookId", book.mID);
		intent.putExtra("pageCount", book.mPageCount);
		intent.putExtra("pageStyle", book.mPageStyle);
		intent.putExtra("theme", book.mThemeID);
		intent.putExtra("font", book.mFontID);
		intent.putExtra("lastOpenedPage", book.mLastOpenedPage);
		intent.putExtra("fontSize", book.mFontSize);
		sOpened = Robolectric.buildActivity(DiaryActivity.class, intent).setup();
		DiaryActivity a = sOpened.get();
		// Pages load after setup, so open waits until the current page view exists.
		waitUntil(() -> a.getPageView() != null);
		return a;
	}

	/** The text the store holds for a page of the book. */
	static String stored(int page) {
		for (Page p : new DiaryStore(ctx()).getAllPages(BOOK))
			if (p.mPageNumber == page) return p.mContent;
		return null;
	}

	/** Leaves the book with Back and waits until the pages it holds are in the store. */
	static void back(DiaryActivity a, int page, String content) throws Exception {
		a.onBackPressed();
		// After Back the test ends the lifecycle itself, then waits for both the page content and
		// the last opened page to be in the store.
		sOpened.pause().stop().destroy();
		waitUntil(() -> content.equals(stored(page)) && book().mLastOpenedPage == page);
	}

	static void idle(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Types at the cursor of the page's editor, as the keyboard commits text. */
	static void type(PageView pv, String text) {
		pv.mEditor.requestFocus();
		// Inserting at the selection end with an empty replaced range adds text without deleting
		// any, like a keyboard commit at the cursor; typing "er" at 8 in "plain bold" gives "plain
		// boerld".
		int at = pv.mEditor.getSelectionEnd();
		pv.mEditor.getText().replace(at, at, text);
		// The short idle lets work the edit posted run before the next step.
		idle(50);
	}

	static void swipe(DiaryActivity a, int direction) {
		ViewPager pager = a.findViewById(R.id.diary_viewpager);
		pager.beginFakeDrag();
		// A direction of 1 drags 200 pixels left, to the next page; -1 drags right, to the
		// previous one.
		pager.fakeDragBy(-200 * direction);
		pager.endFakeDrag();
		settle(pager);
	}

	static int currentPage(DiaryActivity a) {
		return ((ViewPager) a.findViewById(R.id.diary_viewpager)).getCurrentItem();
	}

	static void tap(DiaryActivity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
			// The 600 ms after each click lets a menu open before the next id in the list is
			// clicked, such as a style item and then its sub-item.
			idle(600);
		}
	}

	/** Runs the animation of the pager or drawer, which else steps only when the window is drawn. */
	static void settle(View view) {
		// Fifty 16 ms steps advance 800 ms of looper time, calling computeScroll after each step
		// to move the scroll along.
		for (int i = 0; i < 50; i++) {
			idle(16);
			view.computeScroll();
		}
	}

	@Test
	public void pagesAreSavedOnSwipePauseAndBackAndTheBookReopensAtTheLastPage() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		type(a.getPageView(), "Day one");
		swipe(a, 1);
		type(a.getPageView(), "Day two");
		swipe(a, 1);
		assertEquals(2, currentPage(a));
		// page 0 left the pager on that swipe and was saved then
		waitUntil(() -> "Day one".equals(stored(0)));
		type(a.getPageView(), "Day three");
		// Pausing alone saves the page on screen; the activity stays open.
		sOpened.pause().resume();
		waitUntil(() -> "Day three".equals(stored(2)));
		type(a.getPageView(), ", late");
		// Back saves the page, and the book records page 2 as the one last opened.
		back(a, 2, "Day three, late");

		DiaryActivity again = open();
		// The book reopens on page 2, and the earlier pages still hold what was typed.
		assertEquals(2, currentPage(again));
		assertEquals("Day three, late", again.getPageView().mEditor.getText().toString());
		swipe(again, -1);
		assertEquals("Day two", again.getPageView().mEditor.getText().toString());
		swipe(again, -1);
		assertEquals("Day one", again.getPageView().mEditor.getText().toString());
	}

	@Test
	public void swipingBackToAPageBeforeItsSaveEndsKeepsItsView() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		PageView first = a.getPageView();
		type(first, "Day one");
		swipe(a, 1);
		// page 0 leaves the pager and comes back while its save waits for the store
		synchronized (DiaryStore.SYNCHRONIZE) {
			swipe(a, 1);
			// The page object already holds the text before the store has it.
			waitUntil(() -> "Day one".equals(first.getPage().mContent));
			swipe(a, -1);
		}
		// Once the lock is released the delayed save reaches the store.
		waitUntil(() -> "Day one".equals(stored(0)));
		swipe(a, -1);
		type(a.getPageView(), ", more");
		// Typing on the returned page and leaving must save both texts together, which shows the
		// page view that came back kept its text.
		back(a, 0, "Day one, more");
	}

	static int resId(View view) {
		// The resource the image view's drawable was made from.
		return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void afterASwipeWhatIsTypedTakesTheStyleTheTogglesShow() throws Exception {
		newBook(BOOK, 3);
		DiaryActivity a = open();
		CheckBox bold = a.findViewById(R.id.top_menu_bold);
		// Bold is turned on for page 0, then off on page 1; after swiping back, the text typed on
		// page 0 follows the toggle as it now shows, off.
		bold.performClick();
		swipe(a, 1);
		bold.performClick();
		swipe(a, -1);
		type(a.getPageView(), "Plain");
		assertEquals(0, a.getPageView().mEditor.getText().getSpans(0, 5, StyleSpan.class).length);
	}

	static void setTitle(DiaryActivity a, String title) {
		// Tapping the page title opens a dialog, and its positive button sets the title.
		a.getPageView().findViewById(R.id.page_title).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void pageTitleAndBookmarkAreKeptPerPage() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		setTitle(a, "Monday");
		a.getPageView().findViewById(R.id.bookmark_icon).performClick();
		assertEquals(R.drawable.bookmark, resId(a.getPageView().findViewById(R.id.bookmark_icon)));
		swipe(a, 1);
		setTitle(a, "Tuesday");
		// a second tap takes the bookmark off again
		a.getPageView().findViewById(R.id.bookmark_icon).performClick();
		a.getPageView().findViewById(R.id.bookmark_icon).performClick();
		type(a.getPageView(), "Rain");
		back(a, 1, "Rain");

		DiaryActivity again = open();
		assertEquals("Tuesday", ((TextView) again.getPageView().findViewById(R.id.page_title)).getText().toString());
		// Page 1 was bookmarked and then unbookmarked, so it reopens without the bookmark.
		assertEquals(R.drawable.bookmark_none, resId(again.getPageView().findViewById(R.id.bookmark_icon)));
		swipe(again, -1);
		assertEquals("Monday", ((TextView) again.getPageView().findViewById(R.id.page_title)).getText().toString());
		// Page 0 kept its own title and bookmark.
		assertEquals(R.drawable.bookmark, resId(again.getPageView().findViewById(R.id.bookmark_icon)));
	}

	@Test
	public void stylesFromTheTopMenuApplyWhileTypingAreSavedAndRestoredAndFollowTheCursor() throws Exception {
		newBook(BOOK, 3);
		DiaryActivity a = open();
		PageView pv = a.getPageView();
		CheckBox bold = a.findViewById(R.id.top_menu_bold), italic = a.findViewById(R.id.top_menu_italics);
		CheckBox highlight = a.findViewById(R.id.top_menu_text_highlight), colour = a.findViewById(R.id.top_menu_text_color);
		// Each style is toggled on for one word and off again, giving "plain bold marked red it"
		// with one styled run per word.
		type(pv, "plain ");
		bold.performClick();
		type(pv, "bold");
		bold.performClick();
		highlight.performClick();
		type(pv, " marked");
		highlight.performClick();
		colour.performClick();
		type(pv, " red");
		colour.performClick();
		italic.performClick();
		type(pv, " it");
		italic.performClick();
		back(a, 0, "plain bold marked red it");

		ArrayList<TextStyle> rows = new DiaryStore(ctx()).getStyles(BOOK, 0);
		// One stored row per styled run: bold, highlight, colour and italic.
		assertEquals(4, rows.size());
		a = open();
		pv = a.getPageView();
		bold = a.findViewById(R.id.top_menu_bold);
		italic = a.findViewById(R.id.top_menu_italics);
		highlight = a.findViewById(R.id.top_menu_text_highlight);
		Editable text = pv.mEditor.getText();
		StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
		// Bold and italic both come back as StyleSpans, and each must cover its own word.
		assertEquals(2, styles.length);
		for (StyleSpan span : styles) {
			String styled = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
			assertEquals(span.getStyle() == Typeface.BOLD ? "bold" : " it", styled);
		}
		BackgroundColorSpan marker = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
		assertEquals(" marked", text.subSequence(text.getSpanStart(marker), text.getSpanEnd(marker)).toString());
		// The restored highlight uses the theme's default marker colour.
		assertEquals(ctx().getResources().getColor(R.color.theme_default_text_marker_color), marker.getBackgroundColor());
		ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		assertEquals(" red", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString());

		// the toggles follow the cursor, and what is typed there takes their style
		pv.mEditor.requestFocus();
		// After focus the cursor sits at the end, inside " it", so italic shows as on.
		assertTrue(italic.isChecked());
		// Offset 8 lies inside "bold" (offsets 6 to 9), so bold shows and highlight does not.
		pv.mEditor.setSelection(8);
		assertTrue(bold.isChecked());
		assertFalse(highlight.isChecked());
		type(pv, "er");
		// The "er" typed there takes the bold run, so offset 9 carries bold.
		assertEquals(Typeface.BOLD, text.getSpans(9, 10, StyleSpan.class)[0].getStyle());
		// After typing, " marked" runs from offset 12 to 18, so 14 lies in the highlight and
		// outside bold.
		pv.mEditor.setSelection(14);
		assertFalse(bold.isChecked());
		assertTrue(highlight.isChecked());
		// Offset 2 lies in unstyled "plain".
		pv.mEditor.setSelection(2);
		assertFalse(highlight.isChecked());
	}

	@Test
	public void readOnlyModeLocksThePagesUntilToggledAndABookOpensWritable() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		tap(a, R.id.diary_menu_item_edit_mode);
		assertEquals("Changed to Read-Only mode", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.lock_text, resId(a.findViewById(R.id.diary_menu_item_edit_mode)));
		// Read-only mode takes focus away from the page on screen.
		assertFalse(a.getPageView().mEditor.isFocusable());
		swipe(a, 1);
		swipe(a, 1);
		// page 2 was made after the switch
		assertEquals(InputType.TYPE_NULL, a.getPageView().mEditor.getInputType());
		tap(a, R.id.diary_menu_item_edit_mode);
		assertEquals("Changed to Read-Write mode", ShadowToast.getTextOfLatestToast());
		assertTrue(a.getPageView().mEditor.isFocusable());
		// The book is left in read-only mode, and it still reopens writable.
		tap(a, R.id.diary_menu_item_edit_mode);
		back(a, 2, "");

		assertTrue(open().getPageView().mEditor.isFocusable());
	}

	static String fontFile(PageView pv) {
		// The font family name the editor's typeface was made with, which is the font file's name.
		return ((ShadowLegacyTypeface) Shadow.extract(pv.mEditor.getTypeface())).getFontDescription().getFamilyName();
	}

	@Test
	public void fontSizeFromTheSliderAndFontFromItsScreenAreKeptForTheBook() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		float before = a.getPageView().mEditor.getTextSize();
		tap(a, R.id.diary_menu_item_style, R.id.diary_menu_item_font_size);
		assertEquals(View.VISIBLE, a.findViewById(R.id.font_size_slider).getVisibility());
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Four presses of the right arrow move the slider up, and the editor's text size grows at
		// once.
		for (int i = 0; i < 4; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		float size = a.getPageView().mEditor.getTextSize();
		assertTrue(size > before);

		tap(a, R.id.diary_menu_item_style, R.id.diary_menu_item_font_style);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		FontStyleActivity fonts = Robolectric.buildActivity(FontStyleActivity.class, started.intent).setup().get();
		ListView list = fonts.findViewById(R.id.font_style_list_view);
		// List position 2 is the Blokletters-Balpen.ttf font.
		list.performItemClick(null, 2, 0);
		returnResult(a, fonts);
		assertEquals("Blokletters-Balpen.ttf", fontFile(a.getPageView()));
		back(a, 0, "");

		PageView pv = open().getPageView();
		// Both the size and the font come back after reopening, the size within 0.01 pixels.
		assertEquals(size, pv.mEditor.getTextSize(), 0.01);
		assertEquals("Blokletters-Balpen.ttf", fontFile(pv));
	}

	@Test
	public void readAloudSpeaksThePageAndShareSendsItsText() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The speech engine's init is reported by hand; reading aloud is tested only on a
		// successful init.
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		type(a.getPageView(), "Dear diary");
		tap(a, R.id.diary_menu_more, R.id.menu_text_to_speech);
		assertEquals("Dear diary", Shadows.shadowOf(tts).getLastSpokenText());

		tap(a, R.id.diary_menu_more, R.id.diary_menu_item_share_page);
		Intent sent = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/html", sent.getType());
		// The shared text is sent as text/html, and trim drops the whitespace around the page
		// text.
		assertEquals("Dear diary", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
	}

	@Test
	public void readAloudWithoutASpeechEngineSaysSo() throws Exception {
		newBook(BOOK, 5);
		DiaryActivity a = open();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// With an engine that failed to init nothing is spoken, and a dialog shows tts_error_info
		// instead.
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		type(a.getPageView(), "Dear diary");
		tap(a, R.id.diary_menu_more, R.id.menu_text_to_speech);
		assertNull(Shadows.shadowOf(tts).getLastSpokenText());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.tts_error_info), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void indexListsTheWrittenPagesFiltersThemAndJumpsToOne() throws Exception {
		newBook(BOOK, 6);
		DiaryStore store = new DiaryStore(ctx());
		// Page 0 has a bookmark and an attachment, page 3 an attachment and page 4 a drawing; page
		// 1 is typed on screen below, and pages 2 and 5 stay empty.
		store.savePageContent(0, BOOK, "Alpha");
		store.toggleBookmark(0, BOOK, true);
		store.savePageAttachment(0, BOOK, "a.jpg");
		store.savePageContent(3, BOOK, "Delta");
		store.savePageAttachment(3, BOOK, "b.jpg");
		store.savePageContent(4, BOOK, "Echo");
		store.savePageDrawing(4, BOOK, "d.png");
		DiaryActivity a = open();
		swipe(a, 1);
		type(a.getPageView(), "Beta");
		tap(a, R.id.diary_menu_item_view_all);
		settle(a.findViewById(R.id.drawer_layout));
		// Only the four written pages are listed, including page 1, whose text is still only in
		// the editor.
		assertEquals("4 Entries", ((TextView) a.findViewById(R.id.index_count)).getText().toString());
		assertEquals("[0, 1, 3, 4]", pageNumbers(a.findViewById(R.id.index_list_view)).toString());
		ListView list = a.findViewById(R.id.index_list_view);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Beta", ((TextView) row.findViewById(R.id.index_content)).getText().toString());

		CheckBox bookmarks = a.findViewById(R.id.index_filter_bookmark);
		CheckBox attachments = a.findViewById(R.id.index_filter_attachments);
		CheckBox drawings = a.findViewById(R.id.index_filter_drawings);
		bookmarks.performClick();
		// Each filter adds pages: bookmarks alone give page 0, adding attachments gives 0 and 3,
		// and with drawings on and bookmarks off page 0 still shows through its attachment.
		assertEquals("[0]", pageNumbers(a.findViewById(R.id.index_list_view)).toString());
		attachments.performClick();
		assertEquals("[0, 3]", pageNumbers(a.findViewById(R.id.index_list_view)).toString());
		drawings.performClick();
		bookmarks.performClick();
		assertEquals("[0, 3, 4]", pageNumbers(a.findViewById(R.id.index_list_view)).toString());
		// All lists every written page again and clears the other filters.
		a.findViewById(R.id.index_filter_all).performClick();
		assertEquals("[0, 1, 3, 4]", pageNumbers(a.findViewById(R.id.index_list_view)).toString());
		assertFalse(attachments.isChecked() || drawings.isChecked());

		// List row 2 is page 3; tapping it closes the drawer and the pager shows that page.
		list.performItemClick(null, 2, 0);
		settle(a.findViewById(R.id.drawer_layout));
		assertEquals(3, currentPage(a));
		assertEquals("Delta", a.getPageView().mEditor.getText().toString());
	}
}
