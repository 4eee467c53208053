/*
 * Exercises PDF export with native graphics, so bitmaps and JPEG encoding really run. A page is
 * exported through the diary's more menu and an OK confirmation, and a book through the long-press
 * popup on its shelf tile. Both end at a "PDF is ready" dialog: its Save button starts
 * ACTION_CREATE_DOCUMENT, which saveThroughPicker answers with a cache file. The output is read
 * back with PDFBox through load and images and checked for text, order, image size and page count.
 * View file and Share are checked through the content URIs they hand out.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.AttachmentTest.attachFromGallery;
import static com.cyveno.notebooks.pro.AttachmentTest.currentPage;
import static com.cyveno.notebooks.pro.AttachmentTest.firstBook;
import static com.cyveno.notebooks.pro.AttachmentTest.galleryPhoto;
import static com.cyveno.notebooks.pro.AttachmentTest.openBook;
import static com.cyveno.notebooks.pro.AttachmentTest.started;
import static com.cyveno.notebooks.pro.Screens.awaitDialog;
import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.tapDialogButton;
import static com.cyveno.notebooks.pro.Screens.tapPopupItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** PDF export of a page (diary menu) and of a book (shelf popup): Save, View file and Share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {

	/** FileProvider keeps each authority's roots in a static cache, which would keep an earlier test's data folder. */
	@Before
	@After
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a private static field, so it is reached by reflection; it is cleared both
		// before and after each test.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/** Save on the "PDF is ready" dialog, the document picker answering with a file; returns it. */
	static File saveThroughPicker(Activity activity, String expectedName) throws Exception {
		// Tapping Save must start the document picker; started returns the intent that was started
		// with that action.
		tapDialogButton("Save");
		Intent pick = started(Intent.ACTION_CREATE_DOCUMENT);
		assertEquals("application/pdf", pick.getType());
		assertEquals(expectedName, pick.getStringExtra(Intent.EXTRA_TITLE));
		// Creates the file first, so the app writes into an existing document, as a real picker
		// would hand back.
		File chosen = new File(activity.getCacheDir(), "Documents-" + expectedName);
		chosen.createNewFile();
		// Delivers RESULT_OK with the file URI to the activity, just as if the picker had returned
		// it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		// The View file button appears only after the write, so the caller can read the file
		// safely once this returns.
		awaitDialog("View file");
		return chosen;
	}

	static PDDocument load(InputStream in) throws Exception {
		// Initialised before every load, so callers need no setup of their own before reading a
		// PDF.
		PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
		return PDDocument.load(in);
	}

	/**
	 * Gathers the image XObjects of every page in page order and skips XObjects that are not
	 * images.
	 */
	static java.util.List<PDImageXObject> images(PDDocument pdf) throws Exception {
		java.util.List<PDImageXObject> images = new java.util.ArrayList<>();
		for (PDPage page : pdf.getPages())
			for (COSName name : page.getResources().getXObjectNames())
				if (page.getResources().getXObject(name) instanceof PDImageXObject) images.add((PDImageXObject) page.getResources().getXObject(name));
		return images;
	}

	@Test
	public void pageToPdfThenSaveAndViewFile() throws Exception {
		DiaryActivity diary = openBook().get();
		// Tapping the page title opens a dialog whose focused field takes the new title; Set
		// stores it, and the exported file is named after it.
		diary.findViewById(R.id.page_title).performClick();
		((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText("Holiday");
		tapDialogButton("Set");
		// Mixes Polish letters and one CJK character; the assertion below expects the Polish
		// letters to survive and the CJK character to come out as "?".
		currentPage(diary).getEditor().setText("We walked along the beach. Zażółć gęślą jaźń \u65E5 end");
		attachFromGallery(diary, galleryPhoto("beach.jpg", 400, 300, Color.BLUE));

		diary.findViewById(R.id.diary_menu_more).performClick();
		diary.findViewById(R.id.menu_convert_to_pdf).performClick();
		tapDialogButton("OK");
		awaitDialog("PDF is ready");
		File saved = saveThroughPicker(diary, "Holiday.pdf");

		PDDocument pdf = load(new java.io.FileInputStream(saved));
		String text = new PDFTextStripper().getText(pdf);
		assertTrue(text, text.contains("Holiday"));
		assertTrue(text, text.contains("We walked along the beach. Zażółć gęślą jaźń ? end"));
		assertEquals(1, images(pdf).size());
		// The photo was 400 by 300, but the embedded image is 300 wide and 400 high, with its
		// sides swapped.
		assertEquals(300, images(pdf).get(0).getWidth());
		assertEquals(400, images(pdf).get(0).getHeight());
		pdf.close();

		tapDialogButton("View file");
		Intent view = started(Intent.ACTION_VIEW);
		// View file hands out a content URI under the share path, named after the page title, with
		// a read grant.
		assertEquals(Uri.parse("content://com.cyveno.notebooks.pro/share/Holiday.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void bookToPdfFromTheShelfThenShareAndSave() throws Exception {
		NotesGridActivity shelf = openShelf();
		android.view.View icon = firstBook(shelf);
		Book book = (Book) icon.getTag();
		DiaryStore store = new DiaryStore(shelf);
		StringBuilder longText = new StringBuilder();
		// Sixty lines make page 1 long enough to take two PDF pages, which is why three stored
		// pages give four PDF pages below.
		for (int i = 0; i < 60; i++) longText.append("Line ").append(i).append(" of a long page\n");
		// saved last page first, so the store returns them out of page order
		store.savePageContent(4, book.mID, "Third page with a photo");
		store.savePageContent(1, book.mID, longText + "last line");
		store.savePageContent(0, book.mID, "First page text");
		store.savePageTitle(0, book.mID, "Monday");
		File photo = new File(shelf.getFilesDir(), "attachments/tree.jpg");
		photo.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Page 4 gets one photo that exists and one that is never written, and only one image is
		// expected in the output.
		store.savePageAttachment(4, book.mID, "tree.jpg");
		store.savePageAttachment(4, book.mID, "gone.jpg");

		icon.performLongClick();
		tapPopupItem("Convert to PDF");
		awaitDialog("PDF is ready");
		ProgressDialog progress = null;
		// The latest dialog is the ready dialog, so the progress dialog is found by scanning every
		// dialog shown and keeping the last ProgressDialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
		assertEquals("Saving PDF...", shadowOf(progress).getMessage().toString());
		tapDialogButton("Share");
		Intent send = started(Intent.ACTION_SEND);
		assertEquals("application/pdf", send.getType());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.cyveno.notebooks.pro/share/" + book.mTitle + ".pdf", shared.toString());
		// Reads the shared PDF through the content resolver, which goes through the FileProvider
		// roots cleared in forgetFileProviderRoots.
		PDDocument pdf = load(shelf.getContentResolver().openInputStream(shared));
		String text = new PDFTextStripper().getText(pdf);
		pdf.close();

		icon.performLongClick();
		tapPopupItem("Convert to PDF");
		awaitDialog("PDF is ready");
		// A second export saved through the picker must give the same text as the shared one.
		pdf = load(new java.io.FileInputStream(saveThroughPicker(shelf, book.mTitle + ".pdf")));
		assertEquals(text, new PDFTextStripper().getText(pdf));
		// Expects the pages in page-number order, whatever order they were saved in. A titled page
		// shows its title; untitled pages show "Page N", counting from one, so page 1 becomes
		// "Page 2" and page 4 becomes "Page 5".
		assertTrue(text, text.matches("(?s)Monday\\s+First page text\\s+Page 2\\s+Line 0 of a long page.*Line 59 of a long page\\s+last line\\s+"
				+ "Page 5\\s+Third page with a photo\\s*"));
		assertEquals(4, pdf.getNumberOfPages());
		assertEquals(1, images(pdf).size());
		pdf.close();

		// the picked document's folder is gone, so it cannot be written
		icon.performLongClick();
		tapPopupItem("Convert to PDF");
		awaitDialog("PDF is ready");
		tapDialogButton("Save");
		// Answers the picker with a file inside a folder that was never created, so the save fails
		// and reports it.
		shadowOf(shelf).receiveResult(started(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(shelf.getCacheDir(), "gone/" + book.mTitle + ".pdf"))));
		awaitDialog("PDF could not be saved");
	}

	@Test
	public void aPdfThatCannotBeWrittenIsReportedAsFailed() throws Exception {
		DiaryActivity diary = openBook().get();
		// Puts a plain file named share in the files dir, the same segment the content URIs above
		// use. The export then fails, and its failure dialog must not offer Save.
		new File(diary.getFilesDir(), "share").createNewFile();
		currentPage(diary).getEditor().setText("Some text");
		diary.findViewById(R.id.diary_menu_more).performClick();
		diary.findViewById(R.id.menu_convert_to_pdf).performClick();
		tapDialogButton("OK");
		awaitDialog("PDF Creation Failed!");
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save") == null);
	}
}
