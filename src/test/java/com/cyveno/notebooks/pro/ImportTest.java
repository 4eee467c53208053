/*
 * Checks importing books from the free edition into this app through its content provider.
 * installFreeEdition registers that package with a chosen versionCode and creates its provider
 * under two authorities; opening the shelf then shows either an import offer (version 23) or an
 * upgrade warning (version 22). Tests answer dialogs through dialogShowing, which idles the main
 * looper and checks the top dialog's text first, and they poll the shelf's titles because the
 * import finishes after the tap. Imported text, bold spans and pictures are then checked in the
 * diary and its attachment screen.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.tap;
import static com.cyveno.notebooks.pro.Screens.titles;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyveno.notebooks.NotebooksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Importing the free edition's books (its provider is the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * dialogShowing fails unless a view in the top dialog shows exactly one of these texts.
	 */
	private static final String OFFER = "Notebooks from the free edition were found on this device. Import them now?";
	private static final String UPGRADE = "Please update the free edition to its latest version to import its notebooks.";

	@Test
	public void importFromDrawerOpensBooksWithTextStyleAndPicture() throws Exception {
		installFreeEdition(23);
		NotesGridActivity shelf = openShelf();
		// Declining the start offer leaves only the default book, so the import that follows comes
		// from the drawer entry.
		tap(dialogShowing(OFFER), "Not now");
		shelf.findViewById(R.id.show_drawer_menu).performClick();
		// The drawer's slide needs drawing passes Robolectric does not run, so its entry is clicked.
		shelf.findViewById(R.id.notebooks_import).performClick();
		tap(dialogShowing(OFFER), "Yes");
		// The list is polled until it holds the default book plus the two imported ones, in that
		// order.
		waitUntil(() -> titles(shelf).size() == 3);
		assertEquals(Arrays.asList("MyBook", "Travel journal", "Recipes"), titles(shelf));

		((View) find(shelf.findViewById(R.id.books_list), "Travel journal").getParent()).performClick();
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		// The page text appears after setup, so it is waited for before reading spans.
		waitUntil(() -> find(diary.getWindow().getDecorView(), "Lighthouse walk along the cliffs.") != null);
		TextView page = (TextView) find(diary.getWindow().getDecorView(), "Lighthouse walk along the cliffs.");
		StyleSpan[] bold = ((Spanned) page.getText()).getSpans(0, page.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		// Exactly one bold span survives the import, ending at character 10.
		assertEquals(10, ((Spanned) page.getText()).getSpanEnd(bold[0]));

		File picture = new File(shelf.getFilesDir(), "attachments/lighthouse.png");
		// The picture is copied byte for byte from the free edition's picture folder into this
		// app's attachments.
		assertArrayEquals(Files.readAllBytes(new File(shelf.getDir("free_edition_pictures", 0), "lighthouse.png").toPath()),
				Files.readAllBytes(picture.toPath()));
		diary.findViewById(R.id.attachment_indicator).performClick();
		// The attachment screen is started for a result, so it is built from that recorded intent.
		AttachmentActivity attachments = Robolectric.buildActivity(AttachmentActivity.class,
				shadowOf(diary).getNextStartedActivityForResult().intent).setup().get();
		GridView grid = (GridView) attachments.findViewById(R.id.attachment_gridview);
		waitUntil(() -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void importFromFirstStartOffer() throws Exception {
		installFreeEdition(23);
		NotesGridActivity shelf = openShelf();
		tap(dialogShowing(OFFER), "Yes");
		waitUntil(() -> titles(shelf).size() == 3);
		assertEquals(Arrays.asList("MyBook", "Travel journal", "Recipes"), titles(shelf));
		// Page 0 of the imported book keeps its text.
		assertEquals("Flour, milk and two eggs.", pageOf(shelf, "Recipes").mContent);
	}

	@Test
	public void backOnTheOfferStillLoadsTheShelfAndItsThemeCanChangeMeanwhile() throws Exception {
		installFreeEdition(23);
		NotesGridActivity shelf = openShelf();
		// Back dismisses the offer without an answer; the shelf must still load, and the theme
		// button must still respond while it does.
		dialogShowing(OFFER);
		ShadowDialog.getLatestDialog().onBackPressed();
		shelf.findViewById(R.id.notebooks_theme).performClick();
		waitUntil(() -> titles(shelf).size() > 0);
		// Nothing was imported, so only the default book is listed.
		assertEquals(Arrays.asList("MyBook"), titles(shelf));
	}

	@Test
	public void olderFreeEditionGetsTheUpgradeWarningInsteadOfTheImport() throws Exception {
		installFreeEdition(22);
		NotesGridActivity shelf = openShelf();
		// Version 22 gets the warning both at start and from the drawer, and no books are added.
		tap(dialogShowing(UPGRADE), "OK");
		shelf.findViewById(R.id.notebooks_import).performClick();
		tap(dialogShowing(UPGRADE), "OK");
		waitUntil(() -> titles(shelf).size() > 0);
		assertEquals(Arrays.asList("MyBook"), titles(shelf));
	}

	@Test
	public void theOfferComesOnceAndTheDrawerFindsNoFreeEditionOnceItIsGone() throws Exception {
		installFreeEdition(23);
		NotesGridActivity first = openShelf();
		tap(dialogShowing(OFFER), "Not now");
		Dialog offer = ShadowDialog.getLatestDialog();
		openShelf();
		// A second shelf shows no new dialog: the latest one is still the declined offer.
		assertEquals(offer, ShadowDialog.getLatestDialog());

		// With the package removed, the drawer entry shows a toast and no dialog.
		shadowOf(first.getPackageManager()).removePackage("com.cyveno.notebooks");
		first.findViewById(R.id.notebooks_import).performClick();
		assertEquals("Could not find Notebooks Free!", ShadowToast.getTextOfLatestToast());
		assertEquals(offer, ShadowDialog.getLatestDialog());
	}

	private static Page pageOf(NotesGridActivity shelf, String title) {
		for (Book book : new DiaryStore(shelf).getAllBooks())
			if (title.equals(book.mTitle)) return new DiaryStore(shelf).getPage(0, book.mID);
		return null;
	}

	/**
	 * The package must be in the package manager for the version check, and the provider is
	 * created under both authority names the app may query.
	 */
	static void installFreeEdition(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.cyveno.notebooks";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProviderNew");
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProvider");
	}

	/** The dialog on top, after checking it shows this message. */
	static View dialogShowing(String message) {
		// Idling first lets a dialog posted by the activity show before it is checked; the decor
		// view is returned so tap can find its buttons.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(message, find(dialog.getWindow().getDecorView(), message));
		return dialog.getWindow().getDecorView();
	}
}
