/*
 * Builds a PDFBox document from cursor state shared by the methods: mStream is the current A4
 * page's content stream, and mY is the height, in points from the bottom, where the next line or
 * image goes. write loads the embedded font and its Unicode cmap, runs writePage for each Page,
 * closes the last stream and saves. writePage opens a fresh page and flows the title, wrapped text
 * and images through writeLine and writeImage, which call newPage whenever the next item would
 * cross the bottom margin. Any IOException or RuntimeException is logged and returns false. The
 * document is always closed at the end.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.tom_roush.fontbox.ttf.CmapLookup;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDCIDFontType2;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Writes a page, or the pages of a book, into a PDF under filesDir/share (the folder the
 * FileProvider shares): each page's title, its text wrapped over as many PDF pages as needed, then
 * its photos and drawing scaled to the page width. On success the PDF's path is appended to out.
 */
public class PdfFactory {
	/**
	 * Points kept free on every side of the A4 page, which is about 595 x 842 points.
	 */
	private static final float MARGIN = 50;
	private static final float TITLE_SIZE = 18;
	private static final float TEXT_SIZE = 12;
	/**
	 * Line spacing as a multiple of the font size, so 12-point text advances 16.8 points per line.
	 */
	private static final float LEADING = 1.4f;
	/** Longest side, in pixels, an image is decoded to before it goes into the PDF. */
	private static final int MAX_IMAGE_SIZE = 1600;

	public interface PDFCreationListener {
		void onProgress(String message);
	}

	private PDFCreationListener mListener;
	private Context mContext;
	private PDDocument mDocument;
	private PDType0Font mFont;
	/**
	 * Maps code points to glyph ids in the loaded font; printable treats id 0 as no glyph.
	 */
	private CmapLookup mGlyphs;
	private PDPage mPage;
	private PDPageContentStream mStream;
	/**
	 * Baseline of the last line written, in points up from the page bottom. It only decreases
	 * until newPage resets it.
	 */
	private float mY;

	public void setPDFCreationListener(PDFCreationListener listener) {
		mListener = listener;
	}

	/** One page: its title (may be null), text and attachments (bare names or full paths). */
	public boolean createPDF(Context context, String title, String content, ArrayList<String> attachments, StringBuffer out) {
		ArrayList<Page> pages = new ArrayList<Page>();
		Page page = new Page();
		page.mTitle = title;
		page.mContent = content;
		pages.add(page);
		// The same title heads the page and names the file. Passing the attachment list marks this
		// as a single page, so no progress is reported.
		return write(context, title, pages, attachments, out);
	}

	/** A book: every page in page order, each starting on a new PDF page. */
	public boolean createPDF(Context context, String title, ArrayList<Page> pages, StringBuffer out) {
		// Sorts the caller's list in place, in Page's own order, before writing.
		Collections.sort(pages);
		return write(context, title, pages, null, out);
	}

	private boolean write(Context context, String title, ArrayList<Page> pages, ArrayList<String> attachments, StringBuffer out) {
		mContext = context;
		// PDFBox on Android needs its resource loader initialised before any font is loaded.
		PDFBoxResourceLoader.init(context.getApplicationContext());
		mDocument = new PDDocument();
		try {
			InputStream font = context.getAssets().open("NotoSans-Regular.ttf");
			try {
				mFont = PDType0Font.load(mDocument, font);
				// The cmap comes from the descendant TrueType font. printable consults it before
				// any text is written, because showText rejects characters the font has no glyph
				// for.
				mGlyphs = ((PDCIDFontType2) mFont.getDescendantFont()).getTrueTypeFont().getUnicodeCmapLookup();
			} finally {
				font.close();
			}
			// A null attachment list marks a book: each page then reports progress, untitled pages
			// are headed "Page n", and attachments come from each Page.
			boolean isBook = attachments == null;
			for (int i = 0; i < pages.size(); i++) {
				Page page = pages.get(i);
				if (isBook)
					progress("Converting page " + (i + 1) + " of " + pages.size() + "...");
				String heading = page.mTitle;
				if (isBook && TextUtils.isEmpty(heading))
					heading = "Page " + (page.mPageNumber + 1);
				writePage(heading, page.mContent, isBook ? page.getAttachments() : attachments);
			}
			// Closes the last page's stream before saving so that its content is complete.
			closeStream();
			if (!TextUtils.isEmpty(title))
				mDocument.getDocumentInformation().setTitle(title);

			progress("Saving PDF...");
			// Saved under filesDir/share; an earlier PDF with the same title is overwritten.
			File folder = new File(context.getFilesDir(), "share");
			folder.mkdirs();
			File pdf = new File(folder, fileName(title) + ".pdf");
			mDocument.save(pdf);
			out.append(pdf.getAbsolutePath());
			return true;
		} catch (IOException e) {
			Utils.cLog("createPDF : " + e.getMessage());
		} catch (RuntimeException e) {
			Utils.cLog("createPDF : " + e);
		} finally {
			// Closing in finally releases the document on every path, and the fields are cleared
			// so no stale stream or document reaches the next call.
			try {
				mDocument.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mStream = null;
			mDocument = null;
		}
		return false;
	}

	private void progress(String message) {
		if (mListener != null)
			mListener.onProgress(message);
	}

	/** A file name made of the title's letters, digits, spaces, '-' and '_'. */
	private static String fileName(String title) {
		// For example, "Trip: day 1" becomes "Trip_ day 1", while a null or all-space title gives
		// "Notebook".
		String name = title == null ? "" : title.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim();
		return name.length() == 0 ? "Notebook" : name;
	}

	private void writePage(String title, String content, ArrayList<String> attachments) throws IOException {
		// Each Page starts on a fresh PDF page even when the previous one still has room.
		newPage();
		if (!TextUtils.isEmpty(title)) {
			for (String line : wrap(title, TITLE_SIZE))
				writeLine(line, TITLE_SIZE);
			// Leaves one text size of blank space between the title and the body.
			mY -= TEXT_SIZE;
		}
		if (!TextUtils.isEmpty(content)) {
			for (String line : wrap(content, TEXT_SIZE))
				writeLine(line, TEXT_SIZE);
		}
		if (attachments != null) {
			for (String attachment : attachments)
				writeImage(attachment);
		}
	}

	private float width() {
		// Usable line width: the A4 width less both margins, about 495 points.
		return PDRectangle.A4.getWidth() - 2 * MARGIN;
	}

	private void newPage() throws IOException {
		closeStream();
		mPage = new PDPage(PDRectangle.A4);
		mDocument.addPage(mPage);
		mStream = new PDPageContentStream(mDocument, mPage);
		// Starts one margin below the top edge, because PDF y grows upward.
		mY = PDRectangle.A4.getHeight() - MARGIN;
	}

	private void closeStream() throws IOException {
		if (mStream != null) {
			mStream.close();
			mStream = null;
		}
	}

	private void writeLine(String line, float size) throws IOException {
		// A line that would end below the bottom margin moves to a new page first. For example,
		// with mY at 60, a 12-point line needs 16.8, and 60 - 16.8 < 50, so it breaks to a new
		// page.
		if (mY - size * LEADING < MARGIN)
			newPage();
		mY -= size * LEADING;
		// Empty lines from blank paragraphs only advance mY and draw nothing.
		if (line.length() > 0) {
			mStream.beginText();
			mStream.setFont(mFont, size);
			mStream.newLineAtOffset(MARGIN, mY);
			mStream.showText(line);
			mStream.endText();
		}
	}

	private float textWidth(String text, float size) throws IOException {
		// Font widths are in thousandths of the font size, so a width sum of 500 at size 12 is 6
		// points.
		return mFont.getStringWidth(text) / 1000 * size;
	}

	/** Splits the text into lines that fit the page width, breaking at spaces where it can. */
	private ArrayList<String> wrap(String text, float size) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		// Splitting with -1 keeps trailing empty strings, so blank lines and a final newline each
		// become an empty line.
		for (String paragraph : printable(text).split("\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ", -1)) {
				// Words are joined while the line still fits. Consecutive spaces yield empty
				// words, so runs of spaces are kept.
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (textWidth(candidate, size) <= width()) {
					line = candidate;
					continue;
				}
				if (line.length() > 0)
					lines.add(line);
				// A word wider than the page is cut into pieces that fit.
				line = word;
				// Hard-breaks a word: the longest prefix that fits is emitted again and again, and
				// the rest carries on as the current line. Each piece keeps at least one
				// character, so the loop always progresses.
				while (line.length() > 1 && textWidth(line, size) > width()) {
					int end = line.length() - 1;
					while (end > 1 && textWidth(line.substring(0, end), size) > width())
						end--;
					lines.add(line.substring(0, end));
					line = line.substring(end);
				}
			}
			// The last line of every paragraph is kept, even when it is empty.
			lines.add(line);
		}
		return lines;
	}

	/** Replaces tabs, and characters the font has no glyph for with '?'. */
	private String printable(String text) {
		// Carriage returns are dropped so CRLF text splits like LF text, and each tab becomes four
		// spaces.
		text = text.replace("\r", "").replace("\t", "    ");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			// Walks the text by code point so characters outside the BMP are looked up whole
			// rather than as surrogate halves.
			int codePoint = text.codePointAt(i);
			i += Character.charCount(codePoint);
			// Glyph 0 is the font's missing-glyph slot, so anything without a real glyph becomes
			// '?'. Newlines are kept for wrap to split on.
			if (codePoint == '\n' || mGlyphs.getGlyphId(codePoint) != 0)
				builder.appendCodePoint(codePoint);
			else
				builder.append('?');
		}
		return builder.toString();
	}

	/** Adds one photo or drawing, scaled to fit the page, on a new PDF page if it does not fit. */
	private void writeImage(String attachment) throws IOException {
		File file = new File(attachment);
		// A bare name resolves into filesDir/attachments, and a path with a directory is used as
		// it is.
		if (TextUtils.isEmpty(file.getParent()))
			file = new File(new File(mContext.getFilesDir(), "attachments"), attachment);
		Bitmap bitmap = decode(file);
		if (bitmap == null) {
			// A missing or unreadable file is logged and skipped so the rest of the PDF is still
			// written.
			Utils.Log("createPDF : no image in " + file);
			return;
		}
		PDImageXObject image;
		// Images with an alpha channel are stored losslessly to keep their transparency; all
		// others are stored as JPEG at quality 0.85.
		if (bitmap.hasAlpha())
			image = LosslessFactory.createFromImage(mDocument, bitmap);
		else
			image = JPEGFactory.createFromImage(mDocument, bitmap, 0.85f);
		// PDFBox has encoded the pixels into the document by now, so the bitmap's memory is freed.
		bitmap.recycle();

		float height = PDRectangle.A4.getHeight() - 2 * MARGIN;
		// Only ever shrinks: one pixel maps to one point unless the image exceeds about 495 x 742
		// points. For example, 1600 x 1200 gives a scale of about 0.31 and is drawn at about 495 x
		// 371.
		float scale = Math.min(1, Math.min(width() / image.getWidth(), height / image.getHeight()));
		float w = image.getWidth() * scale;
		float h = image.getHeight() * scale;
		// Needs a gap of one text size above the image plus its height. If that would cross the
		// bottom margin, the image starts a new page at the top with no gap.
		if (mY - TEXT_SIZE - h < MARGIN)
			newPage();
		else
			mY -= TEXT_SIZE;
		// drawImage places the lower-left corner, so mY first moves down by the image height.
		mY -= h;
		mStream.drawImage(image, MARGIN, mY, w, h);
	}

	/** Decodes the image at most MAX_IMAGE_SIZE on its longer side, turned upright from its EXIF. */
	private Bitmap decode(File file) {
		if (!file.exists())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the dimensions and no pixels. They come back as non-positive
		// when the file is not a decodable image.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (longest <= 0)
			return null;
		Bitmap bitmap = Utils.decodeSampled(file.getAbsolutePath(), longest, MAX_IMAGE_SIZE);
		if (bitmap == null)
			return null;
		int degrees = 0;
		try {
			// Orientation is read from EXIF separately because BitmapFactory ignores it; an
			// unreadable tag leaves 0.
			degrees = new ExifInterface(file.getAbsolutePath()).getRotationDegrees();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// createBitmap can return the same bitmap, so the original is recycled only when a new
			// one was made.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap)
				bitmap.recycle();
			bitmap = rotated;
		}
		return bitmap;
	}
}
