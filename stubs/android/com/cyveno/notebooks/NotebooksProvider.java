package com.cyveno.notebooks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the free edition's content providers (package com.cyveno.notebooks, another program,
 * not here). One class serves both of its authorities, com.cyveno.notebooks.NotebooksProviderNew
 * and com.cyveno.notebooks.NotebooksProvider: the tables Book, Page and TextStyle come from its own
 * small SQLite database, and Image (selection = a picture's file name) returns a column "uri" that
 * openFile serves from its own picture folder. It starts out holding two books with pages, a bold
 * style and one picture. It is read-only. The host installs it (see the tests and Start).
 */
public class NotebooksProvider extends ContentProvider {
	static final String PICTURE = "lighthouse.png";
	// A 4x4 PNG.
	private static final String PICTURE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNQSDgARwzEcQD+QxQB7BidQwAAAABJRU5ErkJggg==";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new FreeDatabase(getContext());
		File picture = new File(pictures(), PICTURE);
		if (!picture.exists()) {
			try (FileOutputStream out = new FileOutputStream(picture)) {
				out.write(Base64.decode(PICTURE_PNG, Base64.DEFAULT));
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	private File pictures() {
		return getContext().getDir("free_edition_pictures", Context.MODE_PRIVATE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getLastPathSegment();
		if ("Image".equals(table)) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"uri"});
			if (selection != null && new File(pictures(), selection).isFile()
					&& new File(pictures(), selection).getParentFile().equals(pictures()))
				cursor.addRow(new Object[] {uri.buildUpon().appendPath(selection).build().toString()});
			return cursor;
		}
		if ("Book".equals(table) || "Page".equals(table) || "TextStyle".equals(table))
			return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File picture = new File(pictures(), uri.getLastPathSegment());
		if (!picture.getParentFile().equals(pictures()))
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().contains("Image") ? "image/png" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	/** The free edition's own database, with the columns the pro app reads, filled once. */
	private static class FreeDatabase extends SQLiteOpenHelper {
		FreeDatabase(Context context) {
			super(context, "free_edition_notebooks", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Book (Id LONG PRIMARY KEY, bookTitle TEXT, bookCoverId INTEGER, pageStyle INTEGER, pageCount INTEGER, lastOpenedPage INTEGER, fontId INTEGER, fontSize REAL, themeId INTEGER)");
			db.execSQL("CREATE TABLE Page (pageNumber INTEGER, bookId LONG, pageTitle TEXT, pageContent TEXT, isBookmarked INTEGER, pageAttachment TEXT, pageDrawing TEXT, PRIMARY KEY(pageNumber, bookId))");
			db.execSQL("CREATE TABLE TextStyle (pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER)");
			// 1234567 is the id of the free edition's own first book.
			book(db, 1234567L, "Travel journal", 3, 20, 2);
			book(db, 1500000000000L, "Recipes", 5, 10, 4);
			page(db, 0, 1234567L, "Day one", "Lighthouse walk along the cliffs.", 1, "|" + PICTURE);
			page(db, 1, 1234567L, null, "Rain all day.", 0, null);
			page(db, 0, 1500000000000L, "Pancakes", "Flour, milk and two eggs.", 0, null);
			ContentValues style = new ContentValues();
			style.put("pageNumber", 0);
			style.put("bookId", 1234567L);
			style.put("start", 0);
			style.put("end", 10);
			style.put("style", Typeface.BOLD);
			style.put("color", 0);
			style.put("type", 1);
			db.insert("TextStyle", null, style);
		}

		private static void book(SQLiteDatabase db, long id, String title, int cover, int pages, int theme) {
			ContentValues values = new ContentValues();
			values.put("Id", id);
			values.put("bookTitle", title);
			values.put("bookCoverId", cover);
			values.put("pageStyle", 1);
			values.put("pageCount", pages);
			values.put("lastOpenedPage", 0);
			values.put("fontId", 1);
			values.put("fontSize", 22f);
			values.put("themeId", theme);
			db.insert("Book", null, values);
		}

		private static void page(SQLiteDatabase db, int number, long bookId, String title, String content,
				int bookmarked, String attachment) {
			ContentValues values = new ContentValues();
			values.put("pageNumber", number);
			values.put("bookId", bookId);
			values.put("pageTitle", title);
			values.put("pageContent", content);
			values.put("isBookmarked", bookmarked);
			values.put("pageAttachment", attachment);
			db.insert("Page", null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
