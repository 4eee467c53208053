/*
 * Helpers shared by the tests. find walks a view tree depth first, matching by text or type, and
 * tap, tapDialogButton, tapPopupItem and awaitDialog are built on it. Each tap idles the main
 * looper so that posted work runs before the caller's asserts. waitUntil polls while the app's
 * worker threads go on. openShelf gets past the terms screen through answerTerms, which runs
 * TOSActivity and passes its result back through returnResult.
 */
package com.cyveno.notebooks.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.droidveda.tos.TOSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helpers the test classes share: finding and tapping views, waiting, the shelf behind its terms. */
class Screens {

	/** The first view under v (v too) that matches; with shownOnly, none inside a view that is not VISIBLE. */
	static View find(View v, boolean shownOnly, Predicate<View> match) {
		// Prunes a whole subtree when its root is not VISIBLE, so views inside a hidden parent are
		// never found.
		if (shownOnly && v.getVisibility() != View.VISIBLE) return null;
		// A parent is tested before its children, and the first child that matches wins.
		if (match.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), shownOnly, match);
				if (found != null) return found;
			}
		return null;
	}

	static View find(View v, String text) {
		return find(v, false, showing(text));
	}

	/** Like find, but only among shown views. */
	static View shown(View v, String text) {
		return find(v, true, showing(text));
	}

	private static Predicate<View> showing(String text) {
		// contentEquals compares against any CharSequence, so styled text still matches.
		return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
	}

	static <T extends View> T find(View v, Class<T> type) {
		// type.cast passes a null through, so a missing view gives null and not an exception.
		return type.cast(find(v, false, type::isInstance));
	}

	/** Taps the shown view with this text and lets the main looper run. */
	static void tap(View root, String text) {
		View v = shown(root, text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(Activity screen, String text) {
		tap(screen.getWindow().getDecorView(), text);
	}

	static void tapDialogButton(String text) {
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** Picks the row at position in the latest dialog's list. */
	static void pick(int position) {
		// Clicks by position through the shadow of the dialog's list, then lets the click's work
		// run.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the item with this title in the popup menu on screen. */
	static void tapPopupItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = find(popup.getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no popup item " + title);
	}

	/** Runs the main looper until done holds (at most 20 s), while the app's worker threads go on. */
	static void waitUntil(BooleanSupplier done) {
		// Allows 20 000 ms; each round idles the main looper and then parks for 20 ms so worker
		// threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			LockSupport.parkNanos(20_000_000);
		}
		// One last idle delivers a result posted just before the deadline, before the final check.
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits until the latest dialog is showing this text. */
	static void awaitDialog(String text) {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Checks for null first, because no dialog may have been shown yet.
			return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
		});
	}

	/** Gives the caller the finished screen's result, as the system does. */
	static void returnResult(Activity caller, Activity child) {
		assertTrue(child.isFinishing());
		// Uses the child's own intent as the request, with the result code and data the child set.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Starts the shelf; on first use the terms screen it asks for is accepted through its own Accept button. */
	static NotesGridActivity openShelf() {
		NotesGridActivity shelf = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		if (!TOSActivity.isTOSAccepted(shelf)) {
			// On first use the shelf starts the terms screen for a result and is answered with
			// Accept. The following start request is then consumed, so later calls to
			// getNextStartedActivity see only new starts.
			answerTerms(shelf, shadowOf(shelf).getNextStartedActivityForResult().intent, "Accept");
			shadowOf(shelf).getNextStartedActivity();
			assertFalse(shelf.isFinishing());
		}
		return shelf;
	}

	/** Runs the terms screen the caller started for a result, taps Accept or Decline and hands back the answer. */
	static void answerTerms(Activity caller, Intent terms, String button) {
		assertEquals(TOSActivity.class.getName(), terms.getComponent().getClassName());
		ActivityController<TOSActivity> tos = Robolectric.buildActivity(TOSActivity.class, terms);
		// Sets the calling activity so the terms screen has a caller to return its result to.
		shadowOf(tos.get()).setCallingActivity(caller.getComponentName());
		tap(tos.setup().get(), button);
		returnResult(caller, tos.get());
	}

	/** The titles on the shelf's tiles, row by row. */
	/** The page numbers a list of pages (the index, the search results) shows. */
	static List<Integer> pageNumbers(ListView list) {
		List<Integer> pages = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			pages.add(((Page) list.getAdapter().getItem(i)).mPageNumber);
		return pages;
	}

	static List<String> titles(NotesGridActivity shelf) {
		ListView list = shelf.findViewById(R.id.books_list);
		// Measures and lays out the list at its current size so that it creates its child rows
		// before the tiles are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		List<String> titles = new ArrayList<>();
		for (BookIconView tile : tiles(shelf))
			titles.add(((TextView) tile.findViewById(R.id.book_name)).getText().toString());
		return titles;
	}

	static List<BookIconView> tiles(NotesGridActivity shelf) {
		List<BookIconView> tiles = new ArrayList<>();
		collect(shelf.findViewById(R.id.books_list), tiles);
		return tiles;
	}

	private static void collect(View v, List<BookIconView> out) {
		// Stops at a BookIconView and does not look inside it, so tiles nested within tiles are
		// never collected.
		if (v instanceof BookIconView) out.add((BookIconView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
