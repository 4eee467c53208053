/*
 * Drives the diary's drawing canvas end to end under Robolectric with native graphics, so a saved
 * PNG holds real pixels that can be checked. openCanvas, stroke and save form one path: a test
 * opens the canvas from a diary page, feeds it synthetic touch strokes, taps Save and hands the
 * canvas's result back to the diary, which records the file for the current page. Pixel checks
 * decode the saved file and look at points the strokes passed through, so stroke coordinates and
 * checked coordinates must change together. The book, pager and counter helpers come from
 * AttachmentTest.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.AttachmentTest.counter;
import static com.cyveno.notebooks.pro.AttachmentTest.currentPage;
import static com.cyveno.notebooks.pro.AttachmentTest.openBook;
import static com.cyveno.notebooks.pro.AttachmentTest.pager;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static com.cyveno.notebooks.pro.Screens.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The drawing canvas: palette, stroke widths, pencil and eraser, clear, save, and drawing on again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

	/** Attach → Drawing: the canvas the diary starts, laid out. */
	static DiaryCanvasActivity openCanvas(DiaryActivity diary) {
		// The attach menu is opened first; its drawing entry is what makes the diary start the
		// canvas.
		diary.findViewById(R.id.diary_menu_item_attach).performClick();
		diary.findViewById(R.id.diary_menu_attach_drawing).performClick();
		// The diary's start is only recorded, not run, so the canvas is built from the recorded
		// intent, which carries the extras it reads, such as prvs_drawing_file.
		Intent start = AttachmentTest.started(DiaryCanvasActivity.class.getName());
		DiaryCanvasActivity canvas = Robolectric.buildActivity(DiaryCanvasActivity.class, start).setup().get();
		// Idling finishes layout; the width check makes sure strokes reaching x = 300 still land
		// on the paper.
		ShadowLooper.idleMainLooper();
		assertTrue(canvas.findViewById(R.id.diary_canvas_view).getWidth() > 300);
		return canvas;
	}

	/**
	 * One down event, ten evenly spaced moves and one up, a millisecond apart. For (20,100) to
	 * (300,100) the moves fall at x = 48, 76, … 300, so the path covers every point between the
	 * ends.
	 */
	static void stroke(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Taps Save on the canvas and gives the diary its result; returns the drawing's path. */
	static String save(DiaryActivity diary, DiaryCanvasActivity canvas) {
		// Save writes the file and puts its path under drawing_file in the canvas's own intent;
		// returnResult then lets the diary store it for the page.
		canvas.findViewById(R.id.paint_done).performClick();
		String path = canvas.getIntent().getStringExtra("drawing_file");
		returnResult(diary, canvas);
		return path;
	}

	/** One stroke in the default pencil, saved as the page's drawing. */
	static String drawAndSave(DiaryActivity diary) {
		DiaryCanvasActivity canvas = openCanvas(diary);
		stroke(canvas.findViewById(R.id.diary_canvas_view), 20, 100, 300, 100);
		return save(diary, canvas);
	}

	@Test
	public void drawWithPaletteWidthEraserClearThenSaveAndDrawOnIt() throws Exception {
		DiaryActivity diary = openBook().get();
		DiaryCanvasActivity canvas = openCanvas(diary);
		// A page with no drawing passes an empty previous-file name, not null.
		assertEquals("", canvas.getIntent().getStringExtra("prvs_drawing_file"));
		View paper = canvas.findViewById(R.id.diary_canvas_view);

		// This stroke at y = 200 is cleared below; the transparent pixel later checked at (50,200)
		// proves Clear removed it.
		stroke(paper, 20, 200, 300, 200);
		canvas.findViewById(R.id.clear).performClick();
		// The confirmation is declined once before being accepted, so both answers of the clear
		// dialog run.
		tapDialogButton("No");
		canvas.findViewById(R.id.clear).performClick();
		tapDialogButton("Yes");

		canvas.findViewById(R.id.brush_color_selector).performClick();
		assertEquals(View.VISIBLE, canvas.findViewById(R.id.brush_color_layout).getVisibility());
		GridView palette = canvas.findViewById(R.id.color_pallet_grid);
		// Choosing swatch 6 sets the pencil colour and hides the palette; saved pixels are later
		// compared with that colour.
		palette.performItemClick(palette.getChildAt(6), 6, 0);
		assertEquals(View.GONE, canvas.findViewById(R.id.brush_color_layout).getVisibility());
		((CheckBox) canvas.findViewById(R.id.brush_thickness_selector)).performClick();
		assertEquals(View.VISIBLE, canvas.findViewById(R.id.brush_stroke_layout).getVisibility());
		ListView widths = canvas.findViewById(R.id.stroke_palette_listview);
		// Width 4 is chosen thick enough that the check at 15 / density pixels below the line's
		// centre still finds the colour.
		widths.performItemClick(widths.getChildAt(4), 4, 0);
		assertEquals(View.GONE, canvas.findViewById(R.id.brush_stroke_layout).getVisibility());
		stroke(paper, 20, 100, 300, 100);

		// The eraser hides the width and colour controls; its vertical stroke at x = 150 crosses
		// the line, and (150,100) must end up fully transparent.
		canvas.findViewById(R.id.radio_erasor).performClick();
		assertEquals(View.GONE, canvas.findViewById(R.id.brush_thickness_color_layout).getVisibility());
		stroke(paper, 150, 40, 150, 160);
		canvas.findViewById(R.id.radio_pencil).performClick();
		String path = save(diary, canvas);

		Bitmap saved = BitmapFactory.decodeFile(path);
		float density = diary.getResources().getDisplayMetrics().density;
		assertEquals(Color.parseColor("#ef3125"), saved.getPixel(50, 100));
		// For density 2.0 this checks y = (int) 107.5 = 107.
		assertEquals(Color.parseColor("#ef3125"), saved.getPixel(50, (int) (100 + 15 / density)));
		assertEquals(0, Color.alpha(saved.getPixel(150, 100)));
		assertEquals(0, Color.alpha(saved.getPixel(50, 200)));
		// The store keeps only the file name per page and book, not the full path.
		String name = new File(path).getName();
		assertEquals(name, new DiaryStore(diary).getPageDrawingFile(pager(diary).getCurrentItem(), DiaryActivity.mBookID));
		assertEquals("1", counter(diary));

		DrawerLayout drawer = diary.findViewById(R.id.drawer_layout);
		// Opened without animation and idled so the index list and its filter are ready at once.
		drawer.openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		((CheckBox) diary.findViewById(R.id.index_filter_drawings)).performClick();
		ListView index = diary.findViewById(R.id.index_list_view);
		assertEquals(1, index.getAdapter().getCount());
		assertEquals(pager(diary).getCurrentItem(), ((Page) index.getAdapter().getItem(0)).mPageNumber);
		drawer.closeDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();

		// Reopening passes the stored name as prvs_drawing_file, so the new stroke is added to the
		// saved picture: same path, old pixels kept, counter still 1.
		canvas = openCanvas(diary);
		assertEquals(name, canvas.getIntent().getStringExtra("prvs_drawing_file"));
		stroke(canvas.findViewById(R.id.diary_canvas_view), 20, 250, 300, 250);
		assertEquals(path, save(diary, canvas));
		saved = BitmapFactory.decodeFile(path);
		assertEquals(Color.parseColor("#ef3125"), saved.getPixel(50, 100));
		// The fresh canvas draws in its default pencil colour, not the swatch picked earlier.
		assertEquals(Color.parseColor("#0065a5"), saved.getPixel(50, 250));
		assertEquals("1", counter(diary));
		assertEquals(name, new File(currentPage(diary).getDrawingFile()).getName());
	}

	@Test
	public void clearingADrawingThatCannotBeReadStartsAFreshOne() throws Exception {
		DiaryActivity diary = openBook().get();
		// A file of non-image bytes is registered as the page's drawing, so the canvas receives a
		// previous file it cannot decode.
		FileOutputStream out = new FileOutputStream(new File(diary.getFilesDir(), "attachments/broken.png"));
		out.write("not a picture".getBytes());
		out.close();
		new DiaryStore(diary).savePageDrawing(pager(diary).getCurrentItem(), DiaryActivity.mBookID, "broken.png");

		DiaryCanvasActivity canvas = openCanvas(diary);
		canvas.findViewById(R.id.clear).performClick();
		tapDialogButton("Yes");
		stroke(canvas.findViewById(R.id.diary_canvas_view), 20, 100, 300, 100);
		String path = save(diary, canvas);
		// Drawing and saving after clearing the unreadable file must still produce a decodable
		// picture with the new stroke.
		assertEquals(Color.parseColor("#0065a5"), BitmapFactory.decodeFile(path).getPixel(50, 100));
	}
}
