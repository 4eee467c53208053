/*
 * Keeps a notebook app's local SQLite data: books, their pages, per-page text style spans, page
 * edit times, dated diary records and one password and settings row. It can also import the same
 * kinds of data from external content providers. Almost every method opens the helper's database,
 * runs a select to choose between update and insert, then closes the handle through closeDB. Rows
 * are keyed on page number plus book id, on the book Id, or on a composed diary record id. Most
 * methods hold the lock on the SYNCHRONIZE object, and several nest calls such as getAttachment,
 * getPage and deletePage that take the same lock again. readFreeNotebooksData writes imported rows
 * first and only then scans the local tables to find which picture and drawing files to copy.
 */
package com.cyveno.notebooks.pro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * As a SQLiteOpenHelper, it hands out one cached database object from getReadableDatabase and
 * getWritableDatabase while that object is open, so closing it in one method closes it for every
 * caller holding it; methods therefore reopen through the helper instead of keeping a handle.
 */
public class DiaryStore extends SQLiteOpenHelper {

    /**
     * Passed to the helper; when an installed database has a lower stored version, onUpgrade runs
     * once and the stored version becomes 8, so raising this number is what makes new steps in
     * onUpgrade run.
     */
    private static int DATABASE_VERSION = 8;
    private static String DATABASE_NAME = "notebooks";
    /**
     * Shared by onCreate and onUpgrade so new and upgraded databases get the same DailyRecord
     * layout; recordId is the text key composed by persist, update, delete and
     * getRecordAttachment.
     */
    private static final String CREATE_DAILY_RECORD = "CREATE TABLE DailyRecord(recordId TEXT PRIMARY KEY, pageContent TEXT, pageDate INTEGER, pageDay INTEGER, pageMonth INTEGER, pageDayOfYear INTEGER, pageYear INTEGER, pageAttachment TEXT);";

    private final static int TRIES = 8;
    private final static int WAIT = 250;

    public static long mCurrentBookID;

    private static final String TAG = null;
    /**
     * Every lock in this class is taken on the object this field holds, so reassigning it would
     * let calls made before and after the change run at the same time.
     */
    public static String SYNCHRONIZE = "sync";

    public DiaryStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Runs once, when the database file does not exist yet; holding the lock keeps table
        // creation from interleaving with other locked methods of this class.
        synchronized (SYNCHRONIZE) {
            Log.d("DBManager", "oncreate called");
            String createBookTable = "CREATE TABLE Book (Id LONG PRIMARY KEY, bookTitle TEXT, bookCoverId INTEGER, pageStyle INTEGER, pageCount INTEGER, lastOpenedPage INTEGER, fontId INTEGER, fontSize REAL, themeId INTEGER);";
            // The (pageNumber, bookId) primary key makes a second plain insert for the same pair
            // fail, which is why the page writers select before choosing update or insert.
            String createPageTable = "CREATE TABLE Page (pageNumber INTEGER, bookId LONG, pageTitle TEXT, pageContent TEXT, isBookmarked INTEGER, pageAttachment TEXT, pageDrawing TEXT, PRIMARY KEY(pageNumber, bookId));";
            // The writers below update every row when any row exists and insert only into an empty
            // table, so in practice this table holds a single row.
            String createPasswordStoreTable = "CREATE TABLE PasswordStore (password VARCHAR ( 50 ) PRIMARY KEY, hint TEXT, dontAskEveryTime INTEGER, email TEXT, emailVerificationStatus INTEGER, fp_unlocked INTEGER)";
            // TextStyle has no key, so the same span can be stored many times; the replace methods
            // delete a page's spans before inserting new ones.
            String createTextStyleTable = "CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);";
            // PageTimer has no key either; savePageEditTime keeps one row per page by checking
            // first.
            String createPageTimerTable = "CREATE TABLE PageTimer(bookId LONG, pageNumber INTEGER, time LONG);";
            database.execSQL(createBookTable);
            database.execSQL(createPageTable);
            database.execSQL(createPasswordStoreTable);
            database.execSQL(createTextStyleTable);
            database.execSQL(createPageTimerTable);
            database.execSQL(CREATE_DAILY_RECORD);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every migration is replayed whatever oldVersion is. Each step has its own try because
        // SQLite rejects adding a column that already exists or creating a table that exists, and
        // catching that lets the next step run. A database from any older version thus ends with
        // the full schema: one that already has fontSize and TextStyle fails the first two steps
        // and applies the rest.
        synchronized (SYNCHRONIZE) {
            try{
                String fontSize = "ALTER TABLE Book ADD COLUMN fontSize REAL;";
                database.execSQL(fontSize);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                String textStyle = "CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);";
                database.execSQL(textStyle);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                String createPageTimerTable = "CREATE TABLE PageTimer(bookId LONG, pageNumber INTEGER, time LONG);";
                database.execSQL(createPageTimerTable);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                String email = "ALTER TABLE PasswordStore ADD COLUMN email TEXT;";
                database.execSQL(email);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                String addEmailVerificationColumn = "ALTER TABLE PasswordStore ADD COLUMN emailVerificationStatus INTEGER;";
                database.execSQL(addEmailVerificationColumn);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                String addFingerprintColumn = "ALTER TABLE PasswordStore ADD COLUMN fp_unlocked INTEGER;";
                database.execSQL(addFingerprintColumn);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                database.execSQL(CREATE_DAILY_RECORD);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Imports books, pages and styles from content providers into this database, then copies into
     * destDir any referenced picture or drawing file that is not already there. Each reader
     * returns an empty list on failure, so an unavailable provider just imports nothing. destDir
     * must be the folder against which page attachment names are resolved.
     */
    public void readFreeNotebooksData(ContentResolver resolver, File destDir){
        ArrayList<Book> freeBooks = readBookData(resolver);
        ArrayList<Page> freePages = readPagesData(resolver);
        ArrayList<TextStyle> freeStyles = readStylesData(resolver);

        //Insert free books into pro db
        long currentTimeMillis = System.currentTimeMillis();
        for(Book book : freeBooks){
            // Only this exact id is replaced; any other imported id is kept, so one that matches a
            // local book updates that book through saveBook.
            if(book.mID == 1234567){
                book.mID = currentTimeMillis;
            }
            // saveBook updates an existing book with the same Id, so importing twice overwrites
            // book fields rather than adding a second book.
            saveBook(book);
        }

        //insert pages
        for(Page page : freePages){
            if(page.mBookID == 1234567){
                page.mBookID = currentTimeMillis;
            }
            // savePage only inserts, so a page whose (pageNumber, bookId) already exists here is
            // left unchanged: SQLiteDatabase.insert reports the key conflict by returning -1 and
            // the loop goes on.
            savePage(getWritableDatabase(), page, page.mBookID);
        }
        //Insert styles
        for(TextStyle style : freeStyles){
            if(style.mBookID == 1234567){
                style.mBookID = currentTimeMillis;
            }
            // saveStyle appends without checking, so running the import twice stores each imported
            // span twice.
            saveStyle(style);
        }

        //pictures
        ArrayList<String> pictureNames = new ArrayList<String>();
        // Attachments are read from the local Page table after the inserts above, so pages that
        // were already here contribute names too. Each value is a "|"-separated list such as
        // "|a.jpg|b.jpg", which the tokenizer splits into a.jpg and b.jpg, skipping empty tokens.
        ArrayList<String> attachments = getAllAttachments();
        for(String attachment: attachments){
            StringTokenizer tokens = new StringTokenizer(attachment, "|");
            // The do-while calls nextToken once before testing hasMoreTokens; for a value holding
            // only separators, such as "|", that call throws NoSuchElementException and the empty
            // catch swallows it.
            do {
                try{
                    pictureNames.add(tokens.nextToken());
                }catch(Exception e){
                }
            }while(tokens.hasMoreTokens());
        }
        // A page holds one drawing name, so drawings are added without splitting.
        ArrayList<String> drawingNames = getAllPageDrawings();
        pictureNames.addAll(drawingNames);

        // Creates destDir and any missing parent folders before files are written into it.
        if(!destDir.exists())
            destDir.mkdirs();

        for(String fileName : pictureNames){
            File imageFile = new File(destDir, fileName);
            // Names come from stored page data, so each is resolved against destDir and skipped
            // when its canonical path leaves that folder, as "../x.png" would.
            if(!isInsideDir(destDir, imageFile)){
                Utils.cLog("Skipping image outside folder : "+fileName);
                continue;
            }
            // Files already present are kept as they are; only missing ones are fetched.
            if(!imageFile.exists()){
                // The file name is passed as the selection of the Image query, and the reply is
                // read for a "uri" column that points at the image content.
                Cursor pictureCur = resolver.query(Uri.parse("content://com.cyveno.notebooks.NotebooksProviderNew/Image"), null, fileName, null, null);
                Utils.Log("Import image : "+imageFile.getName());
                if (pictureCur != null) {
                    if (pictureCur.moveToFirst()) {
                        int index = pictureCur.getColumnIndex("uri");
                        // getColumnIndex gives -1 when the reply has no "uri" column, and then
                        // nothing is copied for this name.
                        if(index != -1) {
                            String uriString = pictureCur.getString(index);
                            Uri imageUri = Uri.parse(uriString);
                            // Try-with-resources closes both streams even when copying fails; an
                            // IOException is logged and the loop moves on to the next file.
                            try(InputStream in = resolver.openInputStream(imageUri)) {
                                try(FileOutputStream out = new FileOutputStream(imageFile.getAbsolutePath())) {
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    // Each read takes at most 500 bytes into the 1024-byte buffer,
                                    // and a read returning 0 or -1 ends the copy, so an empty
                                    // source produces an empty file.
                                    if ((read = in.read(buffer, 0, 500)) > 0) {
                                        while (read > 0) {
                                            out.write(buffer, 0, read);
                                            read = in.read(buffer, 0, 500);
                                        }
                                    }
                                }
                            }catch(IOException io){
                                Utils.cLog("Problm reading : "+io.getMessage());
                            }
                        }
                    }
                    // The cursor is closed whether or not a row or a "uri" column was found.
                    pictureCur.close();

                }
            }
        }

    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, so a name can't leave
     * dir through them. The separator is appended to the base so a sibling folder sharing the
     * prefix is rejected: with dir /a/img, the path /a/img2/x starts with "/a/img" but not with
     * "/a/img/". An IOException while resolving either path counts as outside.
     */
    private static boolean isInsideDir(File dir, File file){
        try {
            String base = dir.getCanonicalPath();
            if(!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }catch(IOException e){
            return false;
        }
    }

    /**
     * Reads every row of the external Book table; a null cursor or any exception from the provider
     * or the row mapping gives an empty list, so the import proceeds with nothing to add.
     */
    private ArrayList<Book> readBookData(ContentResolver resolver){
        ArrayList<Book> freeData = new ArrayList<Book>();
        try {
            Cursor bookCur = resolver.query(Uri.parse("content://com.cyveno.notebooks.NotebooksProviderNew/Book"), null, null, null, null);

            if(bookCur != null){
                freeData = readAllBooks(bookCur);
            }
        }catch(Exception e){
            Log.d("nb", "error reading book data : "+e.getMessage());
        }
        return freeData;
    }

    /**
     * Same pattern as readBookData for the external Page table.
     */
    private ArrayList<Page> readPagesData(ContentResolver resolver){
        ArrayList<Page> freeData = new ArrayList<Page>();
        try {
            Cursor pagesCur = resolver.query(Uri.parse("content://com.cyveno.notebooks.NotebooksProviderNew/Page"), null, null, null, null);

            if(pagesCur != null){
                freeData = readAllPages(pagesCur);
            }
        }catch(Exception e){
            Log.d("nb", "error readPagesData : "+e.getMessage());
        }
        return freeData;
    }

    /**
     * Same pattern for the external TextStyle table, with the rows mapped by getAllStyles.
     */
    private ArrayList<TextStyle> readStylesData(ContentResolver resolver){
        ArrayList<TextStyle> freeStyles = new ArrayList<>();
        try {
            Cursor styleCur = resolver.query(Uri.parse("content://com.cyveno.notebooks.NotebooksProvider/TextStyle"), null, null, null, null);

            if(styleCur != null){
                freeStyles = getAllStyles(styleCur);
            }
        }catch(Exception e){
            Log.d("nb", "error readStylesData : "+e.getMessage());
        }
        return freeStyles;
    }

    /**
     * Maps each row to a Book using the same column names as the local Book table and closes the
     * cursor even when it has no rows. A column missing from the provider makes the read fail, and
     * readBookData's catch then returns an empty list.
     */
    private ArrayList<Book> readAllBooks(Cursor allData){
        ArrayList<Book> ret = new ArrayList<Book>();
        if ((allData != null) && (allData.moveToFirst())) {
            Book book;
            do {
                book = new Book();
                book.mID = allData.getLong(allData.getColumnIndex("Id"));
                book.mTitle = allData.getString(allData.getColumnIndex("bookTitle"));
                book.mCoverID = allData.getInt(allData.getColumnIndex("bookCoverId"));
                book.mPageStyle = allData.getInt(allData.getColumnIndex("pageStyle"));
                book.mPageCount = allData.getInt(allData.getColumnIndex("pageCount"));
                book.mLastOpenedPage = allData.getInt(allData.getColumnIndex("lastOpenedPage"));
                book.mFontID = allData.getInt(allData.getColumnIndex("fontId"));
                book.mThemeID = allData.getInt(allData.getColumnIndex("themeId"));
                book.mFontSize = allData.getInt(allData.getColumnIndex("fontSize"));
                ret.add(book);

            } while (allData.moveToNext());
        }
        if(allData != null)
            allData.close();

        return ret;
    }

    /**
     * Same mapping for pages; isBookmarked is stored as an integer and any nonzero value reads as
     * true.
     */
    private ArrayList<Page> readAllPages(Cursor allData){
        ArrayList<Page> ret = new ArrayList<Page>();
        if ((allData != null) && (allData.moveToFirst())) {
            Page page;
            do {
                page = new Page();
                page.mPageNumber = allData.getInt(allData.getColumnIndex("pageNumber"));
                page.mBookID = allData.getLong(allData.getColumnIndex("bookId"));
                page.mContent = allData.getString(allData.getColumnIndex("pageContent"));
                page.mAttachment = allData.getString(allData.getColumnIndex("pageAttachment"));
                page.mTitle = allData.getString(allData.getColumnIndex("pageTitle"));
                page.mIsBookmarked = allData.getInt(allData.getColumnIndex("isBookmarked")) == 0 ? false : true;
                page.mDrawingFile = allData.getString(allData.getColumnIndex("pageDrawing"));
                ret.add(page);

            } while (allData.moveToNext());
        }
        if(allData != null)
            allData.close();

        return ret;
    }

    /**
     * Reads spans from a cursor supplied by the caller, such as the provider cursor from
     * readStylesData. The readable database is opened only so closeDB can close it after the rows
     * are read. If reading throws with SQLite's "no such table: TextStyle" message, the table is
     * created in the local database and the list collected so far is returned.
     */
    public ArrayList<TextStyle> getAllStyles(Cursor cur){
        ArrayList<TextStyle> spans = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (cur != null && cur.moveToFirst()) {
                do {
                    TextStyle style = new TextStyle();
                    style.mStyleType = cur.getInt(cur.getColumnIndex("type"));
                    style.mStart = cur.getInt(cur.getColumnIndex("start"));
                    style.mEnd = cur.getInt(cur.getColumnIndex("end"));
                    style.mStyle = cur.getInt(cur.getColumnIndex("style"));
                    style.mColor = cur.getInt(cur.getColumnIndex("color"));
                    style.mPageNumber = cur.getInt(cur.getColumnIndex("pageNumber"));
                    style.mBookID = cur.getLong(cur.getColumnIndex("bookId"));

                    spans.add(style);

                } while (cur.moveToNext());
                cur.close();
                closeDB(db);
            }
        }catch(Exception e){
            if(e.getMessage().contains("no such table: TextStyle")){
                SQLiteDatabase db = getWritableDatabase();
                String createTextStyleTable = "CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);";
                db.execSQL(createTextStyleTable);
                closeDB(db);
            }
        }
        return spans;
    }

    /**
     * Upserts a whole Book row keyed on Id: the select chooses between update and insert, so
     * saving the same book twice leaves one row.
     */
    public void saveBook(Book book){
        ContentValues values = new ContentValues();
        values.put("Id", book.mID);
        values.put("bookTitle", book.mTitle);
        values.put("bookCoverId", book.mCoverID);
        values.put("pageStyle", book.mPageStyle);
        values.put("pageCount", book.mPageCount);
        values.put("lastOpenedPage", book.mLastOpenedPage);
        values.put("fontId", book.mFontID);
        values.put("themeId", book.mThemeID);
        values.put("fontSize", book.mFontSize);

        SQLiteDatabase db = this.getWritableDatabase();

        // The value sits in double quotes; since no column has that name, SQLite takes "123" as a
        // string literal, and the Id column's numeric affinity makes it compare equal to the
        // number 123. Every where clause in this class uses the same form.
        String query = "SELECT * FROM Book WHERE Id=\""+book.mID+"\"";
        Cursor cur = db.rawQuery(query, null);

        if(cur != null && cur.moveToFirst()){

            db.update("Book", values, "Id=\""+book.mID+"\"", null);
        }else {
            // insert returns the new row id, or -1 when SQLite rejects the row.
            long id = db.insert("Book", null, values);
            Log.d(TAG, "inserting book: "+id);
        }
        if(cur != null)
            cur.close();
        closeDB(db);
    }

    /**
     * Insert-only variant on a database the caller opened and keeps ownership of: it neither
     * checks for an existing row nor closes db, and a book whose Id already exists is not stored,
     * since Id is the primary key.
     */
    public void saveBook(SQLiteDatabase db, Book book){
        ContentValues values = new ContentValues();
        values.put("Id", book.mID);
        values.put("bookTitle", book.mTitle);
        values.put("bookCoverId", book.mCoverID);
        values.put("pageStyle", book.mPageStyle);
        values.put("pageCount", book.mPageCount);
        values.put("lastOpenedPage", book.mLastOpenedPage);
        values.put("fontId", book.mFontID);
        values.put("themeId", book.mThemeID);
        values.put("fontSize", book.mFontSize);

        db.insert("Book", null, values);
    }

    /**
     * Returns the number of Book rows removed, 0 or 1 because Id is the primary key; pages, styles
     * and page times filed under that id stay in their tables.
     */
    public int deleteBook(long id){

        SQLiteDatabase db = this.getWritableDatabase();
        int i = db.delete("Book", "Id=\""+id+"\"", null);

        closeDB(db);
        return i;
    }

    /**
     * Clears the Book table only.
     */
    public void deleteAllBooks(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Book", null, null);
        closeDB(db);
    }

    /**
     * Clears the Page table only; text styles and page times stay.
     */
    public void deleteAllPages(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Page", null, null);
        closeDB(db);
    }

    /**
     * Records when one page was last edited. Because PageTimer has no key, the select keeps a
     * single row per (pageNumber, bookId): an existing row gets only its time replaced, otherwise
     * a full row is inserted.
     */
    public void savePageEditTime(int pageNumber, long bookID, long editTime){
        ContentValues values = new ContentValues();
        values.put("pageNumber", pageNumber);
        values.put("bookId", bookID);
        values.put("time", editTime);

        SQLiteDatabase db = this.getWritableDatabase();

        // The same where text serves both the select and the update, so both touch exactly the
        // same row.
        String where = "pageNumber=\""+pageNumber+"\" AND bookId=\""+bookID+"\"";
        Cursor cur = db.rawQuery("SELECT * FROM PageTimer WHERE " + where, null);

        if(cur != null && cur.moveToFirst()){
            ContentValues values2 = new ContentValues();
            values2.put("time", editTime);
            db.update("PageTimer", values2, where, null);
        }else {
            db.insert("PageTimer", null, values);
        }
        if(cur != null)
            cur.close();
        closeDB(db);
    }

    /**
     * Returns the content of some page of the book whose content is not empty, or "" when no such
     * page exists.
     */
    public String getANonEmptyPageContent(long bookId){
        String content = "";
        String[] select = {"pageContent"};
        // "LIMIT 1" rides at the end of the where text; since no grouping, order or limit is
        // passed to query, it lands at the end of the built statement. The != '' test also drops
        // NULL content, because a comparison with NULL is never true, and with no ordering which
        // matching page comes back is not fixed.
        String where = "pageContent !='' AND bookId=\""+bookId+"\" LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("Page", select, where, null, null, null, null);
        if(cur != null && cur.moveToFirst()){
            do{
                content = cur.getString(cur.getColumnIndex("pageContent"));
            }while (cur.moveToNext());
        }
        if(cur != null)
            cur.close();

        closeDB(db);

        return content;
    }

    /**
     * Returns the stored edit time of the page, or 0 when none was saved; if several rows matched,
     * the last one read would win.
     */
    public long getPageEditTime(int pageNumber, long bookID){
        long time = 0;
        String[] select = {"time"};
        String where = "pageNumber=\""+pageNumber+"\" AND bookId=\""+bookID+"\"";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("PageTimer", select, where, null, null, null, null);
        if(cur != null && cur.moveToFirst()){
            do{
                 time = cur.getLong(cur.getColumnIndex("time"));
            }while (cur.moveToNext());
        }
        if(cur != null)
            cur.close();

        closeDB(db);

        return time;
    }

    /**
     * Inserts a full page row under bookID, not page.mBookID, on a database the caller supplies
     * and keeps open. SQLite ignores case in table names, so "page" is the Page table. When the
     * (pageNumber, bookId) pair already exists, the insert returns -1 without throwing.
     */
    public void savePage(SQLiteDatabase db, Page page, long bookID){

        ContentValues values = new ContentValues();
        values.put("pageNumber", page.mPageNumber);
        values.put("bookId", bookID);
        values.put("pageContent", page.mContent);
        values.put("pageTitle", page.mTitle);
        values.put("isBookmarked", page.mIsBookmarked?1:0);
        values.put("pageAttachment", page.mAttachment);
        values.put("pageDrawing", page.mDrawingFile);

        db.insert("page", null, values);

    }

    /**
     * Saves a page's text and replaces all of its style spans in one locked call: the page row is
     * upserted, every TextStyle row of the page is deleted and the given spans are inserted.
     */
    public void savePageContentAndStyles(int pageNumber, long bookId, String content,
                                         ArrayList<TextStyle> spans){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("pageNumber", pageNumber);
            values.put("bookId", bookId);
            values.put("pageContent", content);

            SQLiteDatabase db = this.getWritableDatabase();

            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);

            // On update only content and the unchanged page number are written, so title,
            // bookmark, attachments and drawing are kept.
            if (cur != null && cur.moveToFirst()) {

                ContentValues values2 = new ContentValues();
                values2.put("pageContent", content);
                values2.put("pageNumber", pageNumber);
                db.update("Page", values2, query, null);
                cur.close();
            } else {
                db.insert("Page", null, values);
            }
            if(cur!=null)
                cur.close();

            // Old spans are found by the method's page and book, but the new rows take page and
            // book from each span; callers must fill mPageNumber and mBookID with the same pair,
            // or the next save won't find those rows to delete.
            db.delete("TextStyle", query, null);
            // An empty span list leaves the page with no styles at all.
            for (TextStyle style : spans) {
                ContentValues vals = new ContentValues();
                vals.put("pageNumber", style.mPageNumber);
                vals.put("bookId", style.mBookID);
                vals.put("start", style.mStart);
                vals.put("end", style.mEnd);
                vals.put("style", style.mStyle);
                vals.put("color", style.mColor);
                vals.put("type", style.mStyleType);
                db.insert("TextStyle", null, vals);
            }

            closeDB(db);
        }
    }

    /**
     * Same content upsert as savePageContentAndStyles but leaves the page's styles untouched; a
     * new row gets only number, book and content.
     */
    public void savePageContent(int pageNumber, long bookId, String content){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("pageNumber", pageNumber);
            values.put("bookId", bookId);
            values.put("pageContent", content);

            SQLiteDatabase db = this.getWritableDatabase();

            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);

            if (cur != null && cur.moveToFirst()) {

                ContentValues values2 = new ContentValues();
                values2.put("pageContent", content);
                values2.put("pageNumber", pageNumber);
                db.update("Page", values2, query, null);
            } else {
                db.insert("Page", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Upserts the title; a newly inserted row holds only number, book and title, so its content is
     * null.
     */
    public void savePageTitle(int pageNumber, long bookId, String title){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("pageNumber", pageNumber);
            values.put("bookId", bookId);
            values.put("pageTitle", title);

            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Page", values, query, null);
            } else {
                db.insert("Page", null, values);
            }

            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Blanks both the attachment list and the drawing of an existing page; when the page has no
     * row nothing is inserted, and the row stays even if it is now empty.
     */
    public void removeAllPageAttachments(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
            ContentValues values = new ContentValues();
            values.put("pageAttachment", "");
            values.put("pageDrawing", "");

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Page", values, query, null);
            }

            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Appends a file name to the page's "|"-separated list. getAttachment turns a missing or null
     * value into "", so the first file gives "|a.jpg" and a second gives "|a.jpg|b.jpg";
     * removePageAttachment relies on this leading separator. The same name added twice appears
     * twice.
     */
    public void savePageAttachment(int pageNumber, long bookId, String filename){

        ContentValues values = new ContentValues();
        values.put("pageNumber", pageNumber);
        values.put("bookId", bookId);

        // getAttachment opens and closes the database on its own before this method opens it again
        // below.
        String previous = getAttachment(pageNumber, bookId);

        String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

        values.put("pageAttachment", previous + "|" + filename);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
        if (cur != null && cur.moveToFirst()) {
            db.update("Page", values, query, null);
        } else {
            db.insert("Page", null, values);
        }
        if(cur != null)
            cur.close();

        closeDB(db);

    }

    /**
     * A page holds a single drawing name, so saving replaces the previous one rather than
     * appending.
     */
    public void savePageDrawing(int pageNumber, long bookId, String filename){

        ContentValues values = new ContentValues();
        values.put("pageNumber", pageNumber);
        values.put("bookId", bookId);

        String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

        values.put("pageDrawing", filename);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
        if (cur != null && cur.moveToFirst()) {
            db.update("Page", values, query, null);
        } else {
            db.insert("Page", null, values);
        }
        if(cur != null)
            cur.close();

        closeDB(db);

    }

    /**
     * Sets the flag to the given value, 1 for true and 0 for false, rather than flipping it, and
     * inserts a page row when none exists.
     */
    public void toggleBookmark(int pageNumber, long bookId, boolean bookmarked){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("pageNumber", pageNumber);
            values.put("bookId", bookId);
            values.put("isBookmarked", bookmarked ? 1 : 0);

            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Page", values, query, null);
            } else {
                db.insert("Page", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Removes only the Page row; its TextStyle and PageTimer rows remain. Methods below call it
     * while already holding the lock, which works because Java monitors are reentrant.
     */
    public void deletePage(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("Page", query, null);

            closeDB(db);
        }
    }

    /**
     * Sets the page title to NULL, then removes the whole row when both content and the attachment
     * list are empty.
     */
    public void deletePageTitle(int pageNumber, long bookId, String title){
        SQLiteDatabase db = this.getWritableDatabase();
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
            ContentValues values = new ContentValues();
            values.putNull("pageTitle");
            db.update("Page", values, query, null);

            // getPage returns a blank Page for a missing row; that passes the emptiness test and
            // deletePage then deletes nothing.
            Page page = getPage(pageNumber, bookId);
            if(TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment))
                deletePage(pageNumber, bookId);

    }

    /**
     * Removes one file from the list by deleting the text "|" + filename: removing b.jpg from
     * "|a.jpg|b.jpg" leaves "|a.jpg". Afterwards the page row is removed if content and
     * attachments are both empty. The nested getAttachment, getPage and deletePage take the same
     * lock again, which the thread already holding it is allowed to do.
     */
    public void removePageAttachment(int pageNumber, long bookId, String filename){
    synchronized (SYNCHRONIZE) {

        ContentValues values = new ContentValues();
        String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
        values.put("pageAttachment", getAttachment(pageNumber, bookId).replace("|" + filename, ""));

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
        if (cur != null && cur.moveToFirst()) {
            db.update("Page", values, query, null);
        } else {
            db.insert("Page", null, values);
        }
        if(cur != null)
            cur.close();

        // getPage and deletePage reopen and close the helper's shared database themselves, so db
        // may already be closed when closeDB runs, which is why closeDB checks isOpen.
        Page page = getPage(pageNumber, bookId);
        if(TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment))
            deletePage(pageNumber, bookId);
        closeDB(db);
    }
    }

    /**
     * Returns the page's "|"-separated attachment list, with "" for a missing row or a null value,
     * so callers can append or replace without null checks.
     */
    public String getAttachment(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            String attachment = "";
            String[]select = {"pageAttachment"};
            String where = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("Page", select, where, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
                do{
                    attachment = cur.getString(cur.getColumnIndex("pageAttachment"));

                }while(cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return TextUtils.isEmpty(attachment)?"":attachment;
        }
    }

    /**
     * Returns the page's drawing file name, or "" when the page or the name is absent.
     */
    public String getPageDrawingFile(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            String drawingFile = "";
            String[]select = {"pageDrawing"};
            String where = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("Page", select, where, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
                do{
                    drawingFile = cur.getString(cur.getColumnIndex("pageDrawing"));

                }while(cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return TextUtils.isEmpty(drawingFile)?"":drawingFile;
        }
    }

    /**
     * Clears the drawing name, inserting a row with an empty drawing when the page has none, then
     * removes the row when content and attachments are empty, as removePageAttachment does.
     */
    public void removePageDrawing(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {

            ContentValues values = new ContentValues();
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";
            values.put("pageDrawing", "");

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Page", values, query, null);
            } else {
                db.insert("Page", null, values);
            }
            if(cur != null)
                cur.close();

            Page page = getPage(pageNumber, bookId);
            if(TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment))
                deletePage(pageNumber, bookId);
            closeDB(db);
        }
    }

    /**
     * Reads every Book row in table order; an empty table gives an empty list.
     */
    public ArrayList<Book> getAllBooks(){
        ArrayList<Book> list = new ArrayList<Book>();
        synchronized (SYNCHRONIZE) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("Book", null, null, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    Book book = new Book();
                    book.mID = cur.getLong(cur.getColumnIndex("Id"));
                    book.mTitle = cur.getString(cur.getColumnIndex("bookTitle"));
                    book.mCoverID = cur.getInt(cur.getColumnIndex("bookCoverId"));
                    book.mPageStyle = cur.getInt(cur.getColumnIndex("pageStyle"));
                    book.mPageCount = cur.getInt(cur.getColumnIndex("pageCount"));
                    book.mLastOpenedPage = cur.getInt(cur.getColumnIndex("lastOpenedPage"));
                    book.mFontID = cur.getInt(cur.getColumnIndex("fontId"));
                    book.mThemeID = cur.getInt(cur.getColumnIndex("themeId"));
                    book.mFontSize = cur.getInt(cur.getColumnIndex("fontSize"));
                    list.add(book);

                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }

        return list;
    }

    /**
     * Returns every page of one book, in no fixed order since none is requested; an unknown book
     * gives an empty list.
     */
    public ArrayList<Page> getAllPages(long bookId){
        ArrayList<Page> list = new ArrayList<>();
        synchronized (SYNCHRONIZE) {

            String query = "bookId=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("Page", null, query, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                Page page;
                do {
                    page = new Page();
                    page.mPageNumber = cur.getInt(cur.getColumnIndex("pageNumber"));
                    page.mBookID = cur.getLong(cur.getColumnIndex("bookId"));
                    page.mContent = cur.getString(cur.getColumnIndex("pageContent"));
                    page.mAttachment = cur.getString(cur.getColumnIndex("pageAttachment"));
                    page.mTitle = cur.getString(cur.getColumnIndex("pageTitle"));
                    page.mIsBookmarked = cur.getInt(cur.getColumnIndex("isBookmarked")) == 0 ? false : true;
                    page.mDrawingFile = cur.getString(cur.getColumnIndex("pageDrawing"));
                    list.add(page);

                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }

        return list;
    }

    /**
     * Upserts lastOpenedPage alone for the book with this Id; the other book fields are not
     * written.
     */
    public void putLastOpenedPage(long bookId, int opened){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("lastOpenedPage", opened);

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Book WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Book", values, query, null);
            } else {
                db.insert("Book", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Returns the book's fontId, or 1 when the book has no row; Id is the primary key, so at most
     * one row matches.
     */
    public int getFontId(long bookId){
        synchronized (SYNCHRONIZE) {
            int fontId = 1;

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("Book", null, query, null, null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        fontId = cur.getInt(cur.getColumnIndex("fontId"));
                    } while (cur.moveToNext());
                }
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return fontId;
        }
    }

    /**
     * Upserts fontId alone for the book.
     */
    public void putFontId(long bookId, int fontId){
        synchronized (SYNCHRONIZE) {

            ContentValues values = new ContentValues();
            values.put("fontId", fontId);

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Book WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Book", values, query, null);
            } else {
                db.insert("Book", null, values);
            }

            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Returns the stored font size as a float, or 22 when the book has no row.
     */
    public float getFontSize(long bookId){
        synchronized (SYNCHRONIZE) {
            float fontSize = 22;

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("Book", null, query, null, null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        fontSize = cur.getFloat(cur.getColumnIndex("fontSize"));
                    } while (cur.moveToNext());
                }
            }

            if(cur != null)
                cur.close();

            closeDB(db);

            return fontSize;
        }
    }

    /**
     * Upserts fontSize alone; the column is REAL, so a fractional size such as 22.5 is stored as
     * given.
     */
    public void putFontSize(long bookId, float fontSize){

        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("fontSize", fontSize);

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Book WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Book", values, query, null);
            } else {
                db.insert("Book", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Upserts themeId alone for the book.
     */
    public void putThemeId(long bookId, int themeId){
        synchronized (SYNCHRONIZE) {

            ContentValues values = new ContentValues();
            values.put("themeId", themeId);

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM Book WHERE " + query, null);
            if (cur != null && cur.moveToFirst()) {
                db.update("Book", values, query, null);
            } else {
                db.insert("Book", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Returns the book's themeId, or 1 when the book has no row.
     */
    public int getThemeId(long bookId){
        synchronized (SYNCHRONIZE) {
            int themeId = 1;

            String query = "Id=\"" + bookId + "\"";

            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("Book", null, query, null, null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        themeId = cur.getInt(cur.getColumnIndex("themeId"));
                    } while (cur.moveToNext());
                }
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return themeId;
        }
    }

    /**
     * Returns the matching page, or a new Page with default fields when no row exists, and never
     * null; deletePageTitle and the remove methods rely on that.
     */
    public Page getPage(int pageNumber, long bookId){

        synchronized (SYNCHRONIZE) {
                String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

            Page page = new Page();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("Page", null, query, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    page.mPageNumber = cur.getInt(cur.getColumnIndex("pageNumber"));
                    page.mBookID = cur.getLong(cur.getColumnIndex("bookId"));
                    page.mContent = cur.getString(cur.getColumnIndex("pageContent"));
                    page.mAttachment = cur.getString(cur.getColumnIndex("pageAttachment"));
                    page.mTitle = cur.getString(cur.getColumnIndex("pageTitle"));
                    // Any nonzero stored value counts as bookmarked.
                    page.mIsBookmarked = cur.getInt(cur.getColumnIndex("isBookmarked")) == 0?false:true;
                    page.mDrawingFile = cur.getString(cur.getColumnIndex("pageDrawing"));
                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);
            return page;
        }
    }

    /**
     * Upserts a diary record in DailyRecord under a text id composed from its fields.
     */
    public void persist(DiaryRecord record){
        synchronized (SYNCHRONIZE) {
            // The id joins date, day of week, month and year with "#", so values 14, 3, 5 and Y
            // give "14#3#5#Y"; day of year is stored but is not part of the id. update, delete and
            // getRecordAttachment compose the same string and must keep this format to reach the
            // same row.
            String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;
            ContentValues values = new ContentValues();
            values.put("recordId", recordId);
            values.put("pageContent", record.mContent);
            values.put("pageDate", record.mDate);
            values.put("pageDay", record.mDayOfWeek);
            values.put("pageMonth", record.mMonth);
            values.put("pageDayOfYear", record.mDayOfYear);
            values.put("pageYear", record.mYear);
            values.put("pageAttachment", record.mAttachment);

            SQLiteDatabase db = this.getWritableDatabase();

            String query = "recordId=\"" + recordId + "\"";
            Cursor cur = db.rawQuery("SELECT * FROM DailyRecord WHERE " + query, null);

            if (cur != null && cur.moveToFirst()) {

                db.update("DailyRecord", values, query, null);
            } else {
                db.insert("DailyRecord", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Same upsert as persist except that pageAttachment is not written, so an existing record
     * keeps its attachment and a newly inserted one has none.
     */
    public void update(DiaryRecord record){
        synchronized (SYNCHRONIZE) {
            String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;
            ContentValues values = new ContentValues();
            values.put("recordId", recordId);
            values.put("pageContent", record.mContent);
            values.put("pageDate", record.mDate);
            values.put("pageDay", record.mDayOfWeek);
            values.put("pageMonth", record.mMonth);
            values.put("pageDayOfYear", record.mDayOfYear);
            values.put("pageYear", record.mYear);

            SQLiteDatabase db = this.getWritableDatabase();

            String query = "recordId=\"" + recordId + "\"";
            Cursor cur = db.rawQuery("SELECT * FROM DailyRecord WHERE " + query, null);

            if (cur != null && cur.moveToFirst()) {

                db.update("DailyRecord", values, query, null);
            } else {
                db.insert("DailyRecord", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Stores password, hint and the ask flag in the single PasswordStore row; email, verification
     * and fingerprint values are left as they were.
     */
    public void persistPassword(String password, String hint, boolean dontAsk){
        synchronized (SYNCHRONIZE) {

            ContentValues values = new ContentValues();
            values.put("password", password);
            values.put("hint", hint);
            values.put("dontAskEveryTime", dontAsk ? 1 : 0);

            SQLiteDatabase db = this.getWritableDatabase();

            // Any row counts as the stored record, since the table is treated as holding one row.
            Cursor cur = db.rawQuery("SELECT * FROM PasswordStore", null);
            if (cur != null && cur.moveToFirst()) {

                // With no where clause the update rewrites every row of the table.
                db.update("PasswordStore", values, null, null);
            } else {
                db.insert("PasswordStore", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Same single-row upsert for the ask flag alone.
     */
    public void persistPasswordAskState(boolean dontAsk){
        synchronized (SYNCHRONIZE) {

            ContentValues values = new ContentValues();
            values.put("dontAskEveryTime", dontAsk ? 1 : 0);

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT * FROM PasswordStore", null);
            if (cur != null && cur.moveToFirst()) {

                db.update("PasswordStore", values, null, null);
            } else {
                db.insert("PasswordStore", null, values);
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
    }

    /**
     * Returns the password of the last row read, or "" when the table is empty.
     */
    public String getPassword(){
        synchronized (SYNCHRONIZE) {
            String password = "";
            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    password = cur.getString(cur.getColumnIndex("password"));
                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return password;
        }
    }

    /**
     * Returns the stored hint, or "" when the table is empty or has no hint column.
     */
    public String getPasswordHint(){
        synchronized (SYNCHRONIZE) {
            String hint = "";
            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    int colIndex = cur.getColumnIndex("hint");
                    // Index 0 is password, the first column, so the > 0 test accepts hint's real
                    // index and rejects the -1 returned for a missing column.
                    if (colIndex > 0) {
                        hint = cur.getString(colIndex);
                    }
                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return hint;
        }
    }

    /**
     * Writes the fingerprint flag as 1 or 0 into the single row, inserting one when the table is
     * empty; unlike most writers it runs without the lock.
     */
    public void setFingerprintStatus(boolean unlocked){
        ContentValues values = new ContentValues();
        values.put("fp_unlocked", unlocked ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM PasswordStore", null);
        if (cur != null && cur.moveToFirst()) {

            db.update("PasswordStore", values, null, null);
        } else {
            db.insert("PasswordStore", null, values);
        }
        if(cur != null)
            cur.close();

        closeDB(db);

    }

    /**
     * Returns the stored email, or "" when the table is empty or the column is missing; it closes
     * the database with db.close rather than closeDB.
     */
    public String getPasswordEmail(){
        String email = "";
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

        if (cur != null && cur.moveToFirst()) {
            do {
                int colIndex = cur.getColumnIndex("email");
                if (colIndex > 0) {
                    email = cur.getString(colIndex);
                }
            } while (cur.moveToNext());
        }
        if(cur != null)
            cur.close();

        db.close();
        return email;
    }

    /**
     * Overwrites the page's whole attachment list with the given string, inserting the page row if
     * needed; callers must keep the leading-"|" format that savePageAttachment and
     * removePageAttachment work with.
     */
    public void replaceAttachment(int pageNumber, long bookId, String attachments){

        ContentValues values = new ContentValues();
        values.put("pageNumber", pageNumber);
        values.put("bookId", bookId);

        String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";

        values.put("pageAttachment", attachments);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM Page WHERE " + query, null);
        if (cur != null && cur.moveToFirst()) {
            db.update("Page", values, query, null);
        } else {
            db.insert("Page", null, values);
        }
        if(cur != null)
            cur.close();

        closeDB(db);

    }

    /**
     * True only when the stored status is exactly 1; an empty table gives false.
     */
    public boolean getEmailVerificationStatus() {
        int status = 0;
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

        if (cur != null && cur.moveToFirst()) {
            do {
                int colIndex = cur.getColumnIndex("emailVerificationStatus");
                status = cur.getInt(colIndex);
            } while (cur.moveToNext());
        }
        if(cur != null)
            cur.close();

        db.close();

        return status == 1;
    }

    /**
     * Writes the verification flag as 1 or 0 into the single row, inserting one when the table is
     * empty.
     */
    public void setEmailVerificationStatus(boolean verified) {
        ContentValues values = new ContentValues();
        values.put("emailVerificationStatus", verified ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM PasswordStore", null);
        if (cur != null && cur.moveToFirst()) {

            db.update("PasswordStore", values, null, null);
        } else {
            db.insert("PasswordStore", null, values);
        }
        if(cur != null)
            cur.close();

        db.close();
    }

    /**
     * Writes the email into the single row, inserting one when the table is empty.
     */
    public void persistEmail(String email) {

        ContentValues values = new ContentValues();
        values.put("email", email);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM PasswordStore", null);
        if (cur != null && cur.moveToFirst()) {

            db.update("PasswordStore", values, null, null);
        } else {
            db.insert("PasswordStore", null, values);
        }
        if(cur != null)
            cur.close();

        db.close();

    }

    /**
     * True only when the stored flag is exactly 1; an empty table gives false.
     */
    public boolean getPasswordAskState(){
        synchronized (SYNCHRONIZE) {
            int dontAskEveryTime = 0;
            SQLiteDatabase db = getReadableDatabase();

            Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    dontAskEveryTime = cur.getInt(cur.getColumnIndex("dontAskEveryTime"));
                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return dontAskEveryTime == 1;
        }
    }

    /**
     * Returns the attachment of the record with the same composed id, or "" when no row matches; a
     * row holding no attachment gives its stored value as read, which unlike getAttachment is not
     * turned into "".
     */
    public String getRecordAttachment(DiaryRecord record){
        synchronized (SYNCHRONIZE) {
            String attachment = "";
            String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;
            String[]select = {"pageAttachment"};
            String where = "recordId=\"" + recordId + "\"";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("DailyRecord", select, where, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
                do{
                    attachment = cur.getString(cur.getColumnIndex("pageAttachment"));

                }while(cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);

            return attachment;
        }
    }

    /**
     * Builds a DiaryRecord from every DailyRecord row; the constructor takes content, date, day of
     * week, month, year, day of year and attachment in that order.
     */
    public ArrayList<DiaryRecord> getRecords(){
        ArrayList<DiaryRecord> records = new ArrayList<DiaryRecord>();
        synchronized (SYNCHRONIZE) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("DailyRecord", null, null, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    String content = cur.getString(cur.getColumnIndex("pageContent"));
                    String attachment = cur.getString(cur.getColumnIndex("pageAttachment"));
                    int date = cur.getInt(cur.getColumnIndex("pageDate"));
                    int day = cur.getInt(cur.getColumnIndex("pageDay"));
                    int month = cur.getInt(cur.getColumnIndex("pageMonth"));
                    int year = cur.getInt(cur.getColumnIndex("pageYear"));
                    int dayOfYear = cur.getInt(cur.getColumnIndex("pageDayOfYear"));
                    DiaryRecord rec = new DiaryRecord(content, date, day, month, year, dayOfYear, attachment);
                    records.add(rec);

                } while (cur.moveToNext());
            }
            if(cur != null)
                cur.close();

            closeDB(db);
        }
        return records;
    }

    /**
     * Deletes the record whose composed id matches; fields other than date, day of week, month and
     * year play no part.
     */
    public void delete(DiaryRecord record){
        synchronized (SYNCHRONIZE) {


            String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;


            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("DailyRecord", "recordId=\"" + recordId + "\"", null);

            closeDB(db);
        }
    }

    /**
     * Appends one span to TextStyle without removing any earlier span for the same page.
     */
    public void saveStyle(TextStyle style){
        synchronized (SYNCHRONIZE) {
            ContentValues values = new ContentValues();
            values.put("pageNumber", style.mPageNumber);
            values.put("bookId", style.mBookID);
            values.put("start", style.mStart);
            values.put("end", style.mEnd);
            values.put("style", style.mStyle);
            values.put("color", style.mColor);
            values.put("type", style.mStyleType);

            SQLiteDatabase db = this.getWritableDatabase();

            db.insert("TextStyle", null, values);

            closeDB(db);
        }
    }

    /**
     * Returns the spans of one page, or an empty list when it has none.
     */
    public ArrayList<TextStyle> getStyles(long bookId, int pageNumber){
        synchronized (SYNCHRONIZE) {
            ArrayList<TextStyle> spans = new ArrayList<>();
            try {

                SQLiteDatabase db = getReadableDatabase();

                Cursor cur = db.query("TextStyle", null, "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"", null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        TextStyle style = new TextStyle();
                        style.mStyleType = cur.getInt(cur.getColumnIndex("type"));
                        style.mStart = cur.getInt(cur.getColumnIndex("start"));
                        style.mEnd = cur.getInt(cur.getColumnIndex("end"));
                        style.mStyle = cur.getInt(cur.getColumnIndex("style"));
                        style.mColor = cur.getInt(cur.getColumnIndex("color"));
                        style.mPageNumber = cur.getInt(cur.getColumnIndex("pageNumber"));
                        style.mBookID = cur.getLong(cur.getColumnIndex("bookId"));

                        spans.add(style);

                    } while (cur.moveToNext());
                }
                if (cur != null)
                    cur.close();

                closeDB(db);
            } catch (Exception e) {
                // A missing TextStyle table is created here and the call returns an empty list, so
                // the next call finds the table.
                if (e.getMessage().contains("no such table: TextStyle")) {
                    SQLiteDatabase db = getWritableDatabase();
                    String createTextStyleTable = "CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);";
                    db.execSQL(createTextStyleTable);
                    closeDB(db);
                }
            }
            return spans;
        }
    }

    /**
     * Replaces a page's spans: all rows for the given page and book are deleted, then each span is
     * inserted with its own page and book fields, which must equal the arguments for the next
     * replace to remove them.
     */
    public void updateStyleSpans(ArrayList<TextStyle> spans, int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";


            db.delete("TextStyle", query, null);

            for (TextStyle style : spans) {
                ContentValues values = new ContentValues();
                values.put("pageNumber", style.mPageNumber);
                values.put("bookId", style.mBookID);
                values.put("start", style.mStart);
                values.put("end", style.mEnd);
                values.put("style", style.mStyle);
                values.put("color", style.mColor);
                values.put("type", style.mStyleType);


                db.insert("TextStyle", null, values);
            }

            closeDB(db);
        }
    }

    /**
     * Removes every span of one page.
     */
    public void deleteAllStyleSpans(int pageNumber, long bookId){
        synchronized (SYNCHRONIZE) {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "pageNumber=\"" + pageNumber + "\" AND bookId=\"" + bookId + "\"";


            db.delete("TextStyle", query, null);
            closeDB(db);
        }
    }

    /**
     * Removes every span of every page.
     */
    public void deleteAllStyleSpans(){
        synchronized (SYNCHRONIZE) {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("TextStyle", null, null);
            closeDB(db);
        }
    }

    /**
     * Closes a handle only when it is non-null and still open, because a nested call may already
     * have closed the helper's shared database object; the lock keeps this close from running
     * while another locked method is using the database.
     */
    private void closeDB(SQLiteDatabase db){

        synchronized (SYNCHRONIZE) {

            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Collects the non-empty raw attachment strings of every page, book by book, so pages whose
     * bookId has no Book row are never visited. Each entry is still a "|"-separated list that the
     * caller must split, as readFreeNotebooksData does. getAllBooks runs before the lock is taken
     * here, and each book's query then reopens and closes the database.
     */
    public ArrayList<String> getAllAttachments(){
        ArrayList<Book> books = getAllBooks();

        ArrayList<String> attachments = new ArrayList<String>();
        synchronized (SYNCHRONIZE) {
            String query = "";
            String[] select = {"pageAttachment"};
            for(Book book: books){
                query = "bookId=\"" + book.mID + "\"";
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.query("Page", select, query, null, null, null, null);
                if(cur != null && cur.moveToFirst()){
                    do{

                        String attachment = cur.getString(cur.getColumnIndex("pageAttachment"));
                        if(!TextUtils.isEmpty(attachment)) {
                            attachments.add(attachment);
                        }

                    }while(cur.moveToNext());
                }
                if(cur != null)
                    cur.close();
                closeDB(db);
            }
            return attachments;
        }

    }

    /**
     * Same walk over books as getAllAttachments, collecting each page's non-empty drawing file
     * name.
     */
    public ArrayList<String> getAllPageDrawings(){
        ArrayList<Book> books = getAllBooks();

        ArrayList<String> drawings = new ArrayList<String>();
        synchronized (SYNCHRONIZE) {
            String query = "";
            String[] select = {"pageDrawing"};
            for(Book book: books){
                query = "bookId=\"" + book.mID + "\"";
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.query("Page", select, query, null, null, null, null);
                if(cur != null && cur.moveToFirst()){
                    do{

                        String attachment = cur.getString(cur.getColumnIndex("pageDrawing"));
                        if(!TextUtils.isEmpty(attachment))
                            drawings.add(attachment);

                    }while(cur.moveToNext());
                }
                if(cur != null)
                    cur.close();
                closeDB(db);
            }
            return drawings;
        }

    }

    /**
     * True only when the stored flag is exactly 1; an empty table or a missing fp_unlocked column
     * gives false.
     */
    public boolean getFingerprintStatus() {
        int status = 0;
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("PasswordStore", null, null, null, null, null, null);

        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
            do {
                int colIndex = cur.getColumnIndex("fp_unlocked");
                Log.d(TAG, "colIndex : "+colIndex);
                // The -1 check lets a database without the fp_unlocked column be read without
                // failing.
                if(colIndex != -1) {
                    status = cur.getInt(colIndex);
                }
            } while (cur.moveToNext());
        }
        if(cur != null)
            cur.close();

        db.close();

        return status == 1;
    }
}
