/*
 * Checks SettingsActivity when it is started for a result with fontId and themeId extras. The
 * summaries show the names for the ids passed in, and choosing from the font and theme dialogs
 * updates them. finish() returns the new ids with a changed flag for each. The backup row must
 * start BackupRestoreActivity and pass its isRestore answer back out. tapRow idles the main looper
 * after each click, so a dialog is up before the test looks for it.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** SettingsActivity, started the way DiaryActivity's result handling expects (fontId, themeId). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * setup() takes the activity through create, start and resume, so the preference summaries
	 * already reflect the two extras.
	 */
	private static ActivityController<SettingsActivity> start(int fontId, int themeId) {
		Intent intent = new Intent().setClassName("com.cyveno.notebooks.pro", SettingsActivity.class.getName())
				.putExtra("fontId", fontId).putExtra("themeId", themeId);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/** Taps the preference row with this title. */
	private static void tapRow(SettingsActivity settings, String title) {
		// Only rows that are laid out are children of the ListView. A row below the visible part
		// is not found, and the helper then throws.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), title) != null) {
				// The click passes the row view, its position and its id, as a real tap would.
				// Idling runs the posted work that shows the dialog.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row " + title);
	}

	private static String summary(SettingsActivity settings, String key) {
		// Throws if there is no preference with this key or its summary is null.
		return settings.findPreference(key).getSummary().toString();
	}

	@Test
	public void choosingFontAndThemeShowsThemAndReturnsThem() {
		ActivityController<SettingsActivity> controller = start(2, 3);
		SettingsActivity settings = controller.get();
		// As the assertions show, font id 2 reads "Belligerent" and theme id 3 reads "Black on
		// light yellow #1".
		assertEquals("Belligerent", summary(settings, "fonts"));
		assertEquals("Black on light yellow #1", summary(settings, "diary_page_theme"));

		tapRow(settings, "Font");
		Dialog fonts = ShadowDialog.getLatestDialog();
		// Picking an entry closes its dialog and sets the new summary at once.
		find(fonts.getWindow().getDecorView(), "Pacifico").performClick();
		assertFalse(fonts.isShowing());
		assertEquals("Pacifico", summary(settings, "fonts"));

		tapRow(settings, "Page theme");
		Dialog themes = ShadowDialog.getLatestDialog();
		find(themes.getWindow().getDecorView(), "Black on pink").performClick();
		assertFalse(themes.isShowing());
		// The dialog entry says "Black on pink" but the summary shows "Black on Pink", so the two
		// texts come from different strings.
		assertEquals("Black on Pink", summary(settings, "diary_page_theme"));

		// Back reaches finish() through the system, which Robolectric does not play: it is called.
		settings.finish();
		ShadowActivity shadow = shadowOf(settings);
		assertTrue(settings.isFinishing());
		// 1 is Activity.RESULT_FIRST_USER. Pacifico comes back as fontId 6 and "Black on pink" as
		// themeId 7.
		assertEquals(1, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertTrue(result.getBooleanExtra("isFontChanged", false));
		assertEquals(6, result.getIntExtra("fontId", 0));
		assertTrue(result.getBooleanExtra("isThemeChanged", false));
		assertEquals(7, result.getIntExtra("themeId", 0));
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertFalse(result.getBooleanExtra("isRestore", true));
	}

	@Test
	public void backupEntryOpensBackupAndARestoreIsReturned() {
		// Font and theme ids matter only for the summaries, which this test does not check.
		SettingsActivity settings = start(1, 1).get();
		tapRow(settings, "Backup & restore");
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BackupRestoreActivity.class.getName(), started.intent.getComponent().getClassName());
		// Plays BackupRestoreActivity returning RESULT_FIRST_USER with isRestore set. The flag
		// must carry through into the settings' own result.
		shadowOf(settings).receiveResult(started.intent, android.app.Activity.RESULT_FIRST_USER, new Intent().putExtra("isRestore", true));
		settings.finish();
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("isRestore", false));
	}

	@Test
	public void closingWithoutChoosingReturnsNoChangeAndAnUnknownThemeAsTheFirst() {
		// Font id 12 shows ComicRelief. Theme id 9 has no entry and is returned as 1, the first
		// theme.
		SettingsActivity settings = start(12, 9).get();
		assertEquals("ComicRelief", summary(settings, "fonts"));
		tapRow(settings, "Font");
		Dialog fonts = ShadowDialog.getLatestDialog();
		// Cancelling picks nothing, so both changed flags stay false and fontId comes back
		// unchanged as 12.
		fonts.cancel();
		settings.finish();
		Intent result = shadowOf(settings).getResultIntent();
		assertFalse(result.getBooleanExtra("isFontChanged", true));
		assertFalse(result.getBooleanExtra("isThemeChanged", true));
		assertEquals(12, result.getIntExtra("fontId", 0));
		assertEquals(1, result.getIntExtra("themeId", 0));
	}
}
