/*
 * Robolectric tests of attaching images to a diary page, driven through the real screens. A fake
 * gallery content provider serves generated photos. Helpers open the shelf's first book, follow
 * the intents the app starts by pulling them from the shadow application, and deliver picker
 * results back to DiaryActivity. Other tests seed DiaryStore directly for book BOOK and open
 * AttachmentActivity on page 0, checking how stored paths end up in the attachments folder under
 * the app's files directory. Native graphics mode lets bitmaps really be encoded and decoded, so
 * sizes, pixels and EXIF tags can be asserted.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static com.cyveno.notebooks.pro.Screens.tap;
import static com.cyveno.notebooks.pro.Screens.tapPopupItem;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Photos on a page: the gallery picker's result, the attachments screen and its viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest {

	/** The gallery app the picker answers from: content://media.gallery/<name> names a file in its folder. */
	public static class Gallery extends ContentProvider {
		/**
		 * The folder is created on every call, so it exists before any photo is written into it.
		 */
		static File folder() {
			File folder = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
			folder.mkdirs();
			return folder;
		}

		public boolean onCreate() { return true; }

		/**
		 * Answers any query with one row naming the file of the URI's last segment and its current
		 * length. Projection, selection and sort order are ignored.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			File file = new File(folder(), uri.getLastPathSegment());
			cursor.addRow(new Object[] {file.getName(), file.length()});
			return cursor;
		}

		/**
		 * Every URI reports image/jpeg, a PNG's too.
		 */
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes change nothing and report nothing changed.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A photo in the gallery, w x h in one colour: a JPEG with an EXIF orientation of 6 (turn 90°), or a PNG. */
	static Uri galleryPhoto(String name, int w, int h, int color) throws Exception {
		// Registers the provider for the media.gallery authority that the URI built below uses.
		Robolectric.setupContentProvider(Gallery.class, "media.gallery");
		File file = new File(Gallery.folder(), name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		boolean png = name.endsWith(".png");
		// Quality 90 applies to the JPEG; PNG is lossless and ignores it.
		bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Only the JPEG gets EXIF tags, added in place after the file is written. The orientation
		// and make are what the attached copy is later checked for.
		if (!png) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
			exif.setAttribute(ExifInterface.TAG_MAKE, "GalleryCam");
			exif.saveAttributes();
		}
		Uri uri = Uri.parse("content://media.gallery/" + name);
		// The shadow resolver hands out this stream when the app opens the URI. The stream is
		// opened once, here.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		return uri;
	}

	/** The first book on the shelf, once the shelf shows it. */
	static View firstBook(NotesGridActivity shelf) {
		Predicate<View> book = v -> v.getId() == R.id.bookicon && v.getTag() instanceof Book;
		// The shelf fills in asynchronously, so this waits for a book view tagged with its Book
		// and then looks it up again to return it.
		waitUntil(() -> find(shelf.getWindow().getDecorView(), false, book) != null);
		return find(shelf.getWindow().getDecorView(), false, book);
	}

	/** The next intent the app starts for this activity class or action (earlier ones are skipped); waits for worker threads. */
	static Intent started(String classOrAction) {
		Intent intent;
		// Consumes started intents in order, discarding those whose action and component class
		// both differ. Earlier starts therefore cannot satisfy a later call.
		do {
			waitUntil(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!classOrAction.equals(intent.getAction())
				&& (intent.getComponent() == null || !classOrAction.equals(intent.getComponent().getClassName())));
		return intent;
	}

	/** The shelf's first book, opened with a tap, its pages loaded. */
	static ActivityController<DiaryActivity> openBook() throws Exception {
		firstBook(openShelf()).performClick();
		// The tap only records the intent; the DiaryActivity is built from it here and its
		// lifecycle is run with setup.
		Intent open = started(DiaryActivity.class.getName());
		ActivityController<DiaryActivity> diary = Robolectric.buildActivity(DiaryActivity.class, open).setup();
		// Pages load in the background, so the book is ready once the pager holds the view for its
		// current item.
		waitUntil(() -> currentPage(diary.get()) != null);
		return diary;
	}

	static ViewPager pager(DiaryActivity diary) {
		return diary.findViewById(R.id.diary_viewpager);
	}

	static PageView currentPage(DiaryActivity diary) {
		ViewPager pager = pager(diary);
		for (int i = 0; i < pager.getChildCount(); i++) {
			PageView page = (PageView) pager.getChildAt(i);
			// Neighbouring pages are also children of the pager, so the page number must match the
			// pager position.
			if (page.getPage() != null && page.getPage().mPageNumber == pager.getCurrentItem()) return page;
		}
		return null;
	}

	/** Attach → Image, and the gallery answers with this photo. */
	static void attachFromGallery(DiaryActivity diary, Uri photo) {
		diary.findViewById(R.id.diary_menu_item_attach).performClick();
		diary.findViewById(R.id.diary_menu_attach_image).performClick();
		Intent pick = started(Intent.ACTION_PICK);
		// The picker must be asked for any image type.
		assertEquals("image/*", pick.getType());
		// Delivers the photo as if the gallery had returned it. Idling the main looper then runs
		// whatever the result posted.
		shadowOf(diary).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		ShadowLooper.idleMainLooper();
	}

	static String counter(DiaryActivity diary) {
		TextView counter = diary.findViewById(R.id.attachment_counter);
		// A hidden counter reads as the empty string, so an empty result means no count is shown.
		return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
	}

	@Test
	public void galleryPhotoIsCopiedResizedWithItsExifAndCounted() throws Exception {
		DiaryActivity diary = openBook().get();
		// At 3200 x 1600, the photo is over MAX_IMAGE_SIZE, so the copy should be halved once by
		// sampling to 1600 x 800.
		attachFromGallery(diary, galleryPhoto("beach.jpg", 3200, 1600, Color.BLUE));

		File copy = new File(diary.getFilesDir(), "attachments/beach.jpg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getAbsolutePath(), size);
		assertEquals(1600, size.outWidth);
		assertEquals(800, size.outHeight);
		ExifInterface exif = new ExifInterface(copy.getAbsolutePath());
		// The EXIF from the gallery file must be on the copy: the rotation and the make.
		assertEquals(90, exif.getRotationDegrees());
		assertEquals("GalleryCam", exif.getAttribute(ExifInterface.TAG_MAKE));
		// The gallery original stays in place, because attaching copies rather than moves.
		assertTrue(new File(Gallery.folder(), "beach.jpg").exists());

		assertEquals("1", counter(diary));
		// Comparing through getAttachments ignores empty pieces, so the stored field's leading
		// separator makes no difference.
		assertEquals(Utils.getAttachments("|beach.jpg"),
				Utils.getAttachments(new DiaryStore(diary).getAttachment(pager(diary).getCurrentItem(), DiaryActivity.mBookID)));
	}

	@Test
	public void attachmentsScreenShowsDeletesAndOpensTheViewer() throws Exception {
		ActivityController<DiaryActivity> book = openBook();
		final DiaryActivity diary = book.get();
		attachFromGallery(diary, galleryPhoto("beach.jpg", 400, 300, Color.BLUE));
		attachFromGallery(diary, galleryPhoto("tree.jpg", 400, 300, Color.GREEN));
		// The drawing counts together with the two photos, making three.
		String drawing = new File(DrawingTest.drawAndSave(diary)).getName();
		assertEquals("3", counter(diary));

		diary.findViewById(R.id.attachment_indicator).performClick();
		Intent list = started(AttachmentActivity.class.getName());
		AttachmentActivity screen = Robolectric.buildActivity(AttachmentActivity.class, list).setup().get();
		// The list loads in the background; the progress view disappearing marks it as ready.
		waitUntil(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
		GridView grid = screen.findViewById(R.id.attachment_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Waits until all three cells exist and the last one's image has been decoded.
		waitUntil(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2).findViewById(R.id.attachment_item)).getDrawable() != null);

		// Opening the second cell starts the viewer at index 1, shown one-based as 2 / 3.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent show = started(AttachmentpagerActivity.class.getName());
		ActivityController<AttachmentpagerActivity> viewerScreen = Robolectric.buildActivity(AttachmentpagerActivity.class, show).setup();
		AttachmentpagerActivity viewer = viewerScreen.get();
		ViewPager pages = viewer.findViewById(R.id.attachment_pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		assertEquals("2 / 3", ((TextView) viewer.findViewById(R.id.attachment_pager_count)).getText().toString());
		pages.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals("3 / 3", ((TextView) viewer.findViewById(R.id.attachment_pager_count)).getText().toString());
		// Waits until a viewer page whose content description ends in .png, the drawing, has its
		// image loaded.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (int i = 0; i < pages.getChildCount(); i++)
					if (drawingName(pages.getChildAt(i)) && ((ImageView) pages.getChildAt(i)).getDrawable() != null) return true;
				return false;
			}

			boolean drawingName(View v) {
				return v.getContentDescription() != null && v.getContentDescription().toString().endsWith(".png");
			}
		});
		viewerScreen.pause().stop().destroy(); // Back to the attachments screen

		// Long-pressing the first cell offers Delete, and the grid shrinks to two at once. The
		// stored result below shows that beach.jpg was the photo removed.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		tapPopupItem("Delete");
		assertEquals(2, grid.getAdapter().getCount());
		tap(screen, "Back");
		// Passes the attachments screen's result back to the diary before the store and counter
		// are checked.
		returnResult(diary, screen);

		DiaryStore store = new DiaryStore(diary);
		int page = pager(diary).getCurrentItem();
		// Only tree.jpg is left among the photos. The drawing stays in its own drawing field and
		// is still counted.
		assertEquals(Utils.getAttachments("tree.jpg"), Utils.getAttachments(store.getAttachment(page, DiaryActivity.mBookID)));
		assertEquals(drawing, store.getPageDrawingFile(page, DiaryActivity.mBookID));
		assertEquals("2", counter(diary));
		assertEquals(drawing, new File(currentPage(diary).getDrawingFile()).getName());
	}

	@Test
	public void aLargePngFromTheGalleryIsKeptAsItIsWithItsTransparency() throws Exception {
		DiaryActivity diary = openBook().get();
		// At 2000 pixels the image is over the limit, yet the bytes must match exactly. Only JPEGs
		// are shrunk, so the transparent PNG is never re-encoded.
		attachFromGallery(diary, galleryPhoto("sticker.png", 2000, 1000, Color.TRANSPARENT));
		assertArrayEquals(Files.readAllBytes(new File(Gallery.folder(), "sticker.png").toPath()),
				Files.readAllBytes(new File(diary.getFilesDir(), "attachments/sticker.png").toPath()));
	}

	@Test
	public void aFileUriFromThePickerIsAttachedToo() throws Exception {
		DiaryActivity diary = openBook().get();
		galleryPhoto("lake.jpg", 200, 100, Color.RED);
		// The picker returns a file URI into the same gallery folder instead of a content URI.
		attachFromGallery(diary, Uri.fromFile(new File(Gallery.folder(), "lake.jpg")));
		assertTrue(new File(diary.getFilesDir(), "attachments/lake.jpg").exists());
		assertEquals("1", counter(diary));
	}

	/**
	 * Book id for the tests that seed DiaryStore directly instead of going through the shelf.
	 */
	static final long BOOK = 77;

	/** A PNG of one colour at this path. */
	static File png(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100; PNG is lossless, so the colour reads back exactly.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The attachments screen of page 0 of BOOK, as the diary starts it. */
	static ActivityController<AttachmentActivity> attachmentsOfPage0() {
		// Returned before setup, so a test can choose when the screen's lifecycle runs. The extras
		// select page 0 of BOOK.
		return Robolectric.buildActivity(AttachmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class)
				.putExtra("bookid", BOOK).putExtra("pagenumber", 0));
	}

	/** The attachments screen of page 0 of BOOK once its list is shown. */
	static AttachmentActivity attachmentsScreen() {
		AttachmentActivity screen = attachmentsOfPage0().setup().get();
		waitUntil(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
		return screen;
	}

	static File attachments() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "attachments");
	}

	@Test
	public void aDrawingFromAnotherFolderWhoseNameIsTakenIsCopiedUnderAFreeName() throws Exception {
		// Granted so the screen may copy the outside drawing into the attachments folder.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File drawing = png(new File(Gallery.folder(), "sketch.png"), Color.RED);
		// A different drawing already sits under the same name in the attachments folder.
		File other = png(new File(attachments(), "sketch.png"), Color.GREEN);
		byte[] otherBytes = Files.readAllBytes(other.toPath());
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		store.savePageDrawing(0, BOOK, drawing.getAbsolutePath());

		AttachmentActivity screen = attachmentsScreen();
		// The store now holds a new free name, and its file is the red copy. The green file under
		// the old name is untouched.
		String name = store.getPageDrawingFile(0, BOOK);
		assertNotEquals("sketch.png", name);
		assertEquals(Color.RED, BitmapFactory.decodeFile(new File(attachments(), name).getAbsolutePath()).getPixel(5, 5));
		assertArrayEquals(otherBytes, Files.readAllBytes(other.toPath()));
		assertEquals("[" + name + "]", screen.mAttachments.toString());
	}

	@Test
	public void filesThatCannotBeCopiedKeepTheirSourceAndStoredPath() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// folders stand in for files that cannot be read
		File photo = new File(Gallery.folder(), "trip.jpg");
		File drawing = new File(Gallery.folder(), "sketch.png");
		photo.mkdirs();
		drawing.mkdirs();
		attachments().mkdirs();
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		store.savePageAttachment(0, BOOK, photo.getAbsolutePath());
		store.savePageDrawing(0, BOOK, drawing.getAbsolutePath());

		AttachmentActivity screen = attachmentsScreen();
		// Both stored values stay as they were, the sources still exist and nothing is listed.
		assertEquals(Utils.getAttachments(photo.getAbsolutePath()), Utils.getAttachments(store.getAttachment(0, BOOK)));
		assertEquals(drawing.getAbsolutePath(), store.getPageDrawingFile(0, BOOK));
		assertTrue(drawing.exists());
		assertEquals(0, screen.mAttachments.size());
	}

	@Test
	public void withoutWritePermissionADrawingCopiedEarlierIsShownByItsName() throws Exception {
		// No permission is granted here; a file named like the drawing already lies in the
		// attachments folder.
		png(new File(attachments(), "sketch.png"), Color.RED);
		new DiaryStore(RuntimeEnvironment.getApplication()).savePageDrawing(0, BOOK, new File(Gallery.folder(), "sketch.png").getAbsolutePath());

		AttachmentActivity screen = attachmentsScreen();
		// The drawing is listed by its bare name, matching the earlier copy.
		assertEquals("[sketch.png]", screen.mAttachments.toString());
	}

	@Test
	public void leavingBeforeTheListIsShownChangesNothing() throws Exception {
		png(new File(attachments(), "a.png"), Color.RED);
		png(new File(attachments(), "sketch.png"), Color.BLUE);
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		// Both files are stored by bare name and already lie inside the attachments folder.
		store.savePageAttachment(0, BOOK, "a.png");
		store.savePageDrawing(0, BOOK, "sketch.png");
		AttachmentActivity screen;
		// the list is read only once the screen is up
		synchronized (DiaryStore.SYNCHRONIZE) {
			// The store lock is held during setup, so the background read cannot start until setup
			// returns.
			screen = attachmentsOfPage0().setup().get();
		}
		// Polls for at most 20 seconds until both names have been read.
		long end = System.currentTimeMillis() + 20000;
		while (screen.mAttachments.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
		screen.findViewById(R.id.back).performClick(); // before the grid shows the list
		assertTrue(screen.isFinishing());
		// The default here is true, so a false must come from the screen's own result.
		assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("isChanged", true));
		// the list's task ends (and shows its toast) inside this test, not in the next one
		waitUntil(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void tappingAPhotoOpensItThroughTheFileProvider() throws Exception {
		// Called before the test and again in finally, so it also runs when an assertion fails.
		new PdfTest().forgetFileProviderRoots();
		try {
			DiaryActivity diary = openBook().get();
			attachFromGallery(diary, galleryPhoto("beach.jpg", 400, 300, Color.BLUE));
			// Calls the diary's photo handler directly with the copied file's path, as a tap on
			// the page would.
			diary.onPhotoView(currentPage(diary), new File(attachments(), "beach.jpg").getAbsolutePath());
			Intent view = started(Intent.ACTION_VIEW);
			// The view intent must carry a content URI for the copied file under an attachments
			// path, with read permission granted to the receiving app.
			assertEquals(Uri.parse("content://com.cyveno.notebooks.pro/attachments/beach.jpg"), view.getData());
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		} finally {
			new PdfTest().forgetFileProviderRoots();
		}
	}
}
