/*
 * Shows the user's notebooks as shelves of book icons in a scrolling list and serves as the main
 * screen, with a side drawer for password, backup, import, theme, sorting, help and store pages.
 * onCreate reads the saved theme, builds the layout, stores a first book and may open the password
 * or terms screen. It then loads the books from DiaryStore on a worker thread and posts the sorted
 * list back to the UI thread. divideBooksIntoRows turns screen size and book count into
 * mBooksPerRow and mTotalRows, which BooksListAdapter reads to fill each row. Long-pressing a book
 * offers edit, delete and PDF export; the export tasks share the file path in mInternalPdfFile,
 * and results from launched screens come back through onActivityResult, keyed by the request-code
 * constants.
 */
package com.cyveno.notebooks.pro;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.droidveda.tos.TOSActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.StringTokenizer;

public class NotesGridActivity extends BaseActivity implements OnClickListener, OnLongClickListener {

    /**
     * Request codes for startActivityForResult, which onActivityResult switches on; each must
     * differ from the others used here, including REQ_BACK_UP, PASSWORD_ENTRY_REQUEST and the code
     * used by email.
     */
    public static final int ACTIVITY_NEW_BOOK = 1;
    public static final int REQUEST_VIEW_BOOK = 11;
    public static final int ACTIVITY_SET_PASSWORD = 2;
    public static final int ACTIVITY_TOS = 3;
    public static final int ACTIVITY_PASSWORD_RECOVERY = 4;
    public static final int ACTIVITY_SAVE_PDF = 5;

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult reacts only to
     * this value.
     */
    private static final int PERMISSION_BACKUP = 106;

    static final Object sDataLock = new Object();


    public static final int PASSWORD_ENTRY_REQUEST = 888;
    /**
     * Name of the private preferences file that holds theme, sort order, the import flag and the
     * rating and backup timestamps; the first-launch and help flags live in the default
     * preferences instead.
     */
    public static final String PREFERENCE_FILE = "notebooks";
    /**
     * Dialog ids handed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_LOADING_BOOK = 1;
    private static final int DIALOG_THEME = 2;
    private static final int DIALOG_SORT = 3;

    /**
     * Books in display order. loadBooks replaces the whole list on the UI thread, and the sort
     * dialog reorders it in place.
     */
    ArrayList<Book> mBooks = new ArrayList<Book>();
    BooksListAdapter mBookAdapter;
    DiaryStore mDiaryStore;
    ListView mBooksList;
    ProgressDialog mPDialog;
    /**
     * Both are written by divideBooksIntoRows and read by BooksListAdapter: how many books fit on
     * one shelf row, and how many rows the list reports.
     */
    int mBooksPerRow;
    int mTotalRows;
    /**
     * Created in PDFCreationTask.onPreExecute and dismissed in its onPostExecute; onProgressUpdate
     * rewrites its text in between.
     */
    public ProgressDialog mPDFCreationDlg;
    long startTime, endTime;
    private static final int REQ_BACK_UP = 123;

    private DrawerLayout mGridDrawerLayout;
    /**
     * mReviewInfo stays null until the review request started in loadRatingData succeeds;
     * askRatingPrompt checks it before using mReviewManager.
     */
    ReviewInfo mReviewInfo;
    ReviewManager mReviewManager;


    private LinearLayout mAdHolder;

    /**
     * Path of the last internal PDF. showPDFCreationResultDlg sets it, and PDFExporter and the
     * View button read it later, after the document picker has returned.
     */
    String mInternalPdfFile = "";

    /**
     * Either 0 or 1. It picks between the two sets of row and icon layouts and header colours, and
     * is also the checked index in the theme dialog.
     */
    int mTheme = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        mTheme = prefs.getInt("theme", 0);


        // A stored value outside 0..1 is written back as 0, so updateTheme, the adapter and the
        // theme dialog always see a valid index.
        if (mTheme != 0 && mTheme != 1) {
            mTheme = 0;
            getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE).edit().putInt("theme", mTheme).commit();
        }

        Calendar calendar = Calendar.getInstance();
        startTime = calendar.getTimeInMillis();

        // Must run before initDrawerItems, because it calls setContentView and the drawer items
        // are looked up in that layout.
        startNotebook();

        initDrawerItems();


        //show the TOS for first time use
        boolean TOSAccepted = TOSActivity.isTOSAccepted(this);
        // startTOSActivity(true) uses startActivityForResult, so refusing the terms finishes this
        // screen through the ACTIVITY_TOS case of onActivityResult.
        if (TOSAccepted == false) {
            startTOSActivity(true);
        }

        //check if it is required to prompt the user for back up
        checkForBackup();
    }

    @Override
    public void onBackPressed() {
        //if drawer is opened, and back is clicked, then close the drawer
        if (mGridDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mGridDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        Calendar calendar = Calendar.getInstance();
        startTime = calendar.getTimeInMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Calendar calendar = Calendar.getInstance();
        endTime = calendar.getTimeInMillis();
        super.onPause();
    }

    @Override
    public void finish() {
        Calendar calendar = Calendar.getInstance();
        endTime = calendar.getTimeInMillis();
        //update the preference to indicate that interstitial ad can be shown
        Constants.SHOW_INTERSTITIAL_AD = true;
        super.finish();

    }

    /**
     * Routes each returning screen by request code. Codes with no case here, such as
     * ACTIVITY_SET_PASSWORD, ACTIVITY_PASSWORD_RECOVERY and the email code, only reach the
     * superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case ACTIVITY_NEW_BOOK:
                // A new or edited book reloads the grid only when the result is RESULT_OK and the
                // intent carries "added" as true; a cancelled edit leaves the list as it is.
                if (resultCode == RESULT_OK && intent != null) {
                    if (intent.getBooleanExtra("added", false)) {
                        loadBooks(false);
                    }
                }

                break;
            case PASSWORD_ENTRY_REQUEST:
                // The screen closes only when a result intent comes back without "password" set to
                // true. A null intent leaves it open.
                if (null != intent) {
                    if (!intent.getBooleanExtra("password", false)) {
                        finish();
                    }
                }
                break;

            case ACTIVITY_TOS:
                // Same rule for the terms screen: an intent lacking a true "accepted" extra closes
                // the grid, and a null intent keeps it.
                if (intent != null) {
                    if (!intent.getBooleanExtra("accepted", false)) {
                        finish();
                    }
                }
                break;
            case REQUEST_VIEW_BOOK:
                // The list is reloaded after every return from a book, whatever the result code.
                loadBooks(false);
                break;

            case REQ_BACK_UP:
                // Only a restore replaces the stored data, so only then is the list reloaded. A
                // review prompt is tried after every return from the backup screen.
                if (intent != null && intent.getBooleanExtra("isRestore", false)) {
                    loadBooks(false);
                }
                askRatingPrompt();
                break;
            case ACTIVITY_SAVE_PDF:
                // The returned intent carries the Uri of the document the user created in the
                // picker opened by createFilePicker; PDFExporter copies mInternalPdfFile into it
                // off the UI thread.
                if (resultCode == RESULT_OK) {
                    //start background task to write the file contents
                    PDFExporter exporter = new PDFExporter();
                    exporter.execute(intent.getData());
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Makes this activity the click handler for the drawer and header controls, and onClick
     * dispatches on the view id. It needs the layout set by startNotebook, since findViewById
     * returns null before that.
     */
    void initDrawerItems() {

        //set the listeners, which will be registered for some of the items in navigation drawer
        findViewById(R.id.notebooks_help).setOnClickListener(this);
        findViewById(R.id.notebooks_setPassword).setOnClickListener(this);
        findViewById(R.id.notebooks_backup_restore).setOnClickListener(this);
        findViewById(R.id.notebooks_ratesus).setOnClickListener(this);
        findViewById(R.id.notebooks_about_us).setOnClickListener(this);
        findViewById(R.id.notebooks_more_apps).setOnClickListener(this);
        findViewById(R.id.notebooks_privacy_policy).setOnClickListener(this);

        findViewById(R.id.grid_drawer).setOnClickListener(this);
        findViewById(R.id.show_drawer_menu).setOnClickListener(this);
        findViewById(R.id.sort_books).setOnClickListener(this);

        findViewById(R.id.notebooks_import).setOnClickListener(this);

        findViewById(R.id.notebooks_theme).setOnClickListener(this);
        findViewById(R.id.notebooks_pwd_recovery).setOnClickListener(this);
        findViewById(R.id.sort_books).setOnClickListener(this);
    }

    /**
     * Three days is 3 × 86,400,000 = 259,200,000 ms. The timestamp is saved before the request is
     * made, so a failed request still waits the full interval. The ReviewInfo arrives later
     * through the listener; until then askRatingPrompt does nothing.
     */
    public void loadRatingData() {
        //request the rating info at most once in 3 days, and only when connected
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = NotesGridActivity.this.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        long lastRatingReminder = prefs.getLong("rating_reminder", -1);
        if ((lastRatingReminder == -1 || (currentTime - lastRatingReminder) > 259200000)
                && Utils.isConnectedToNetwork(this)) {
            //make the request
            prefs.edit().putLong("rating_reminder", System.currentTimeMillis()).commit();
            mReviewManager = ReviewManagerFactory.create(NotesGridActivity.this);
            Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        mReviewInfo = request.getResult();
                    }
                }
            });
        } else {
            Utils.Log("not requesting review info object");
        }
    }

    /**
     * Starts the in-app review with the cached ReviewInfo. When no request was made, it failed or
     * it hasn't completed yet, nothing happens, and the flow's completion result is ignored.
     */
    void askRatingPrompt() {
        //launch the review flow if the review info has been received
        if (mReviewInfo != null) {
            Task<Void> flow = mReviewManager.launchReviewFlow(this, mReviewInfo);
            flow.addOnCompleteListener(task -> {
            });
        }
    }

    /**
     * With finishOnReject true the answer returns under ACTIVITY_TOS, so a refusal closes this
     * screen. Otherwise, as from the drawer's privacy item, the terms are only shown.
     */
    private void startTOSActivity(boolean finishOnReject) {
        Intent i = new Intent(this, TOSActivity.class);
        if (finishOnReject == true) {
            startActivityForResult(i, ACTIVITY_TOS);
        } else {
            startActivity(i);
        }
    }

    /**
     * Order matters here: the layout must exist before the drawer and list are looked up, the
     * first-launch book is stored before setupViews so loadBooks picks it up, and the password
     * screen is launched before the grid is filled.
     */
    private void startNotebook() {
        setContentView(R.layout.notes_grid_drawer_layout);
        mGridDrawerLayout = findViewById(R.id.grid_drawer_layout);
        addDefaultBook();
        showPasswordScreen();

        setupViews();

        loadRatingData();
    }

    /**
     * setStatusBarColor only takes effect with FLAG_TRANSLUCENT_STATUS cleared and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so both flags are changed first. Rows are inflated
     * per theme, so the adapter is notified to rebuild them.
     */
    void updateTheme() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ImageView sortIcon = findViewById(R.id.show_drawer_menu);
        RelativeLayout headerHolder = findViewById(R.id.header_holder);

        if (mTheme == 0) {
            headerHolder.setBackgroundResource(R.drawable.action_bar_color);
            sortIcon.setImageResource(R.drawable.options_icon);

            window.setStatusBarColor(getResources().getColor(R.color.header_dark));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            headerHolder.setBackgroundResource(R.drawable.top_bar);
            sortIcon.setImageResource(R.drawable.options_icon_old);

            window.setStatusBarColor(getResources().getColor(R.color.header_brown));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        if (mBookAdapter != null) {
            mBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the database file into a folder on external storage and then encrypts the copy in
     * place, so the app's own database is left as it was. The helper database is opened only to
     * learn its file path and is closed again before the raw copy. mkdir creates only the last
     * folder level, and an IOException is printed and otherwise ignored.
     */
    private void backupDB() {
        DiaryStore diaryStore = new DiaryStore(NotesGridActivity.this);
        SQLiteDatabase tempDb = diaryStore.getWritableDatabase();
        String sourcePath = tempDb.getPath();
        tempDb.close();

        File selectedFile = new File(sourcePath);
        File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Notebooks-Backup");

        if (!backupDir.exists()) {
            backupDir.mkdir();
        }

        try {
            String destPath = backupDir.getAbsolutePath() + "/" + selectedFile.getName();
            copyFile(sourcePath, destPath);
            encryptDBData(destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 512-byte chunks and overwrites any existing file, since append is false. read
     * returns -1 at end of file, which ends the loop.
     */
    private void copyFile(String sourcePath, String destPath) throws IOException {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        int bytesRead = 0;
        byte[] buffer = new byte[512];
        fin = new FileInputStream(sourcePath);
        fout = new FileOutputStream(destPath, false);
        while ((bytesRead = fin.read(buffer, 0, 512)) > 0) {
            fout.write(buffer, 0, bytesRead);
        }
        fin.close();
        fout.close();
    }

    /**
     * Works only on the backup copy. Each book title and every page's content are encrypted with a
     * Crypter built from a fixed key string and written back with the update helpers below,
     * followed by the stored password and hint. An InvalidKeyException is printed and ends the
     * pass.
     */
    private void encryptDBData(String destPath) {
        SQLiteDatabase tempDb = SQLiteDatabase.openDatabase(destPath, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            Crypter crypter = new Crypter("dv_backup_restore_diary");
            ArrayList<Book> books = getAllBooks(tempDb);

            // Pages are rewritten by page number and book id before the book's own title row is
            // updated. Both are plain updates keyed on book.mID, so the set of rows never changes.
            for (Book book : books) {
                book.mTitle = crypter.encrypt(book.mTitle);
                ArrayList<Page> pages = getAllPages(tempDb, book.mID);
                for (Page page : pages) {
                    String content = crypter.encrypt(page.mContent);
                    savePageContent(tempDb, page.mPageNumber, book.mID, content);
                }
                saveBook(tempDb, book);
            }
            String passString = getPassword(tempDb);
            String encPassString = crypter.encrypt(passString);

            String passHintString = getPasswordHint(tempDb);
            String encPassHintString = crypter.encrypt(passHintString);

            persistPassword(tempDb, encPassString, encPassHintString);
            tempDb.close();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the Id and bookTitle columns; other Book fields keep their defaults. An empty
     * table gives an empty list.
     */
    public ArrayList<Book> getAllBooks(SQLiteDatabase db) {
        ArrayList<Book> books = new ArrayList<Book>();
        Cursor cursor = db.query("Book", null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Book b = new Book();
                    b.mID = cursor.getLong(cursor.getColumnIndex("Id"));
                    b.mTitle = cursor.getString(cursor.getColumnIndex("bookTitle"));
                    books.add(b);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return books;
    }

    /**
     * The selection is built by concatenating the numeric id, so no user text enters the SQL. Only
     * pageContent and pageNumber are filled in each Page.
     */
    public ArrayList<Page> getAllPages(SQLiteDatabase db, long bookId) {
        ArrayList<Page> pages = new ArrayList<Page>();
        Cursor cursor = db.query("Page", null, "bookId" + "=" + "\"" + bookId + "\"", null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Page p = new Page();
                    p.mContent = cursor.getString(cursor.getColumnIndex("pageContent"));
                    p.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
                    pages.add(p);
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return pages;
    }

    /**
     * Updates the title of an existing row only; the SELECT is just an existence check, and when
     * no row has that Id nothing is inserted.
     */
    public void saveBook(SQLiteDatabase db, Book book) {
        ContentValues cv = new ContentValues();
        cv.put("bookTitle", book.mTitle);
        String where = "Id" + "=" + "\"" + book.mID + "\"";
        Cursor cursor = db.rawQuery("SELECT * FROM " + "Book" + " WHERE " + where, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("Book", cv, where, null);
            }
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * The same update-only rule for one page, matched on pageNumber and bookId. pageNumber is
     * written back with its current value, so only the content changes.
     */
    public void savePageContent(SQLiteDatabase db, int pageNumber, long bookId, String content) {
        ContentValues cv = new ContentValues();
        cv.put("pageContent", content);
        String where = "pageNumber" + "=" + "\"" + pageNumber + "\"" + " AND " + "bookId" + "=" + "\"" + bookId + "\"";
        Cursor cursor = db.rawQuery("SELECT * FROM " + "Page" + " WHERE " + where, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues vals = new ContentValues();
                vals.put("pageContent", content);
                vals.put("pageNumber", pageNumber);
                db.update("Page", vals, where, null);
                cursor.close();
                cursor = null;
            }
        }

    }

    /**
     * Scans every row and keeps the last one's password; when the table has no rows the initial
     * value is returned.
     */
    public String getPassword(SQLiteDatabase db) {
        String pass = "";
        Cursor cursor = db.query("PasswordStore", null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    pass = cursor.getString(cursor.getColumnIndex("password"));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return pass;
    }

    /**
     * The same scan as getPassword, for the hint column.
     */
    public String getPasswordHint(SQLiteDatabase db) {
        String hint = "";
        Cursor cursor = db.query("PasswordStore", null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    hint = cursor.getString(cursor.getColumnIndex("hint"));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return hint;
    }

    /**
     * update with a null where clause rewrites every row of PasswordStore. When the table has no
     * rows nothing is inserted.
     */
    public void persistPassword(SQLiteDatabase db, String pass, String hint) {
        ContentValues vals = new ContentValues();
        vals.put("password", pass);
        vals.put("hint", hint);
        Cursor cursor = db.rawQuery("SELECT * FROM PasswordStore", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("PasswordStore", vals, null, null);
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Rotation changes the screen width and so the number of books per row; rows are recomputed
     * and the list redrawn. mBooksList is already set here, because onCreate runs setupViews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        divideBooksIntoRows();
        BooksListAdapter ba = (BooksListAdapter) mBooksList.getAdapter();
        if (ba != null) {
            ba.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first-launch flag lives in the default preferences, so the sample book is stored only
     * once. The help overlay keeps appearing on each launch until one of its buttons sets
     * isHelpShown.
     */
    private void addDefaultBook() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunch", true);

        if (isFirstLaunch) {
            DiaryStore diaryStore = new DiaryStore(this);
            diaryStore.saveBook(getDummyBook());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirstLaunch", false);
            editor.commit();
        }

        boolean isHelpShown = prefs.getBoolean("isHelpShown", false);

        if (!isHelpShown) {
            showHowToUse();
        }
    }

    private Book getDummyBook() {
        Book book = new Book();
        book.mID = 1234567;
        book.mTitle = "MyBook";
        book.mPageCount = 100;
        book.mLastOpenedPage = 0;
        book.mPageStyle = Constants.PAGE_STYLE_LINES;
        book.mThemeID = 1;
        book.mCoverID = 0;
        book.mFontID = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The size is 22 scaled by scaledDensity and stored in pixels; for example, a
        // scaledDensity of 2.0 gives 44.0.
        book.mFontSize = 22 * metrics.scaledDensity;
        return book;
    }

    /**
     * Giving the overlay a click listener makes it clickable, so taps on it are consumed and never
     * reach the list underneath; onClick has no case for its id. Both buttons save isHelpShown:
     * "no thanks" also refreshes the grid, and "begin" opens the help screen.
     */
    private void showHowToUse() {
        final RelativeLayout howToUse = findViewById(R.id.show_help_layout);
        howToUse.setOnClickListener(this);
        howToUse.setVisibility(View.VISIBLE);
        final View noThanks = howToUse.findViewById(R.id.help_no_thanks);
        View begin = howToUse.findViewById(R.id.help_begin);

        noThanks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noThanks.setVisibility(View.GONE);
                howToUse.setVisibility(View.GONE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotesGridActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isHelpShown", true);
                editor.commit();
                if (mBookAdapter != null) {
                    mBookAdapter.notifyDataSetChanged();
                }
            }
        });
        begin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                howToUse.setVisibility(View.GONE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotesGridActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isHelpShown", true);
                editor.commit();

                startHelpActivity();
            }
        });
    }

    private void startHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    private void showAboutUs() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }


    /**
     * mDiaryStore and mBooksList must be set before any loadBooks call, because its worker thread
     * and posted runnable use them.
     */
    private void setupViews() {
        mDiaryStore = new DiaryStore(getApplicationContext());
        mBooksList = findViewById(R.id.books_list);
        findViewById(R.id.new_book).setOnClickListener(this);

        //check whether the free version is installed and its books can be imported
        try {
            SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
            boolean isImportMsgShown = prefs.getBoolean("isImportMsgShown", false);

            // If the installed version code is 22 or lower, the warning appears once and books
            // load at once. A higher version gets the import question once, and its buttons start
            // loading; later launches load directly. If the package is not installed, books load
            // straight away.
            PackageInfo info = getPackageManager().getPackageInfo("com.cyveno.notebooks", PackageManager.GET_META_DATA);
            if (info.versionCode <= 22) {
                if (!isImportMsgShown) {
                    showImportWarning();
                }
                loadBooks(false);
            } else {
                if (!isImportMsgShown) {
                    showImportMessage();
                } else {
                    loadBooks(false);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            loadBooks(false);
        }


    }

    private void loadBooks(final boolean showProgress) {
        // The Handler is created on the calling UI thread, so the posted runnable runs there;
        // mBooks, the adapter and the ListView are only touched on that thread.
        final Handler h = new Handler();
        Thread t = new Thread() {
            @Override
            public void run() {
                final ArrayList<Book> books = mDiaryStore.getAllBooks();

                SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                int sortOrderId = sharedPrefs.getInt("sort", 2);

                // The ids match the sort dialog's positions. 0 sorts by name A–Z, 1 by name Z–A, 2
                // by cover (the default), 3 reverses the order getAllBooks returned, and 4 or any
                // other value keeps that order.
                if (sortOrderId == 0) {
                    Collections.sort(books, new NameComparator());
                } else if (sortOrderId == 1) {
                    Collections.sort(books, new NameComparatorZA());
                } else if (sortOrderId == 2) {
                    Collections.sort(books, new CoverComparator());
                } else if (sortOrderId == 3) {
                    Collections.reverse(books);
                }

                // Debug-only check: every attachment entry is split on "|" into names. Their
                // number plus the page drawings is logged beside the number of files in the
                // attachments folder.
                if (Utils.LOG_ENABLED) {
                    ArrayList<String> attachmentNames = new ArrayList<String>();
                    ArrayList<String> attachments = mDiaryStore.getAllAttachments();
                    for (String attachment : attachments) {

                        StringTokenizer st = new StringTokenizer(attachment, "|");
                        // The do-while calls nextToken before hasMoreTokens, so an empty entry
                        // throws NoSuchElementException; the catch swallows it and adds nothing.
                        do {
                            try {
                                attachmentNames.add(st.nextToken());
                            } catch (Exception e) {

                            }
                        } while (st.hasMoreTokens());

                    }

                    int count = attachmentNames.size() + mDiaryStore.getAllPageDrawings().size();
                    Utils.Log("Db Attachment count : " + count);

                    File attachmentsDir = new File(getFilesDir(), "attachments");
                    Utils.Log("File attachment count : " + (attachmentsDir.listFiles() == null ? "0" : attachmentsDir.listFiles().length));

                }

                // The adapter is replaced, not just notified, so it picks up the new mBooks and
                // the row count just computed.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        mBooks = books;
                        divideBooksIntoRows();
                        mBookAdapter = new BooksListAdapter(NotesGridActivity.this);
                        mBooksList.setAdapter(mBookAdapter);

                        updateTheme();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Each book slot is 160 × 170 dp, turned into pixels with rounding. Screen rows are rounded
     * up, and mTotalRows is books / perRow plus books % perRow, raised to at least the screen rows
     * and then increased by one. For example, 1080 × 1920 px at density 3.0 gives 480 × 510 px
     * slots, 2 per row and 4 screen rows; 5 books give 2 + 1 = 3, raised to 4, then 5.
     */
    private void divideBooksIntoRows() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final float scale = getResources().getDisplayMetrics().density;

        int colWidth = (int) (160 * scale + 0.5f);
        int colHeight = (int) (170 * scale + 0.5f);

        int rows = height / colHeight;
        if ((height % colHeight) != 0) rows++;

        mBooksPerRow = width / colWidth;
        mTotalRows = (mBooks.size() / mBooksPerRow) + (mBooks.size() % mBooksPerRow);

        if (mTotalRows < rows) {
            mTotalRows = rows;
        }
        mTotalRows++;

        Log.d("DiaryActivity", "BooksPwerRow: " + mBooksPerRow);
    }

    /**
     * showDialog creates each id once through this method and reuses that dialog afterwards, so
     * the checked items reflect the preferences at first display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING_BOOK:
                ProgressDialog dialog = new ProgressDialog(getApplicationContext());
                dialog.setMessage(getString(R.string.loading_books));
                return dialog;

            case DIALOG_THEME:
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                String themeNames[] = new String[2];
                themeNames[0] = getString(R.string.theme_metallic);
                themeNames[1] = getString(R.string.theme_wood);

                SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                int checkedItem = prefs.getInt("theme", 0);

                builder.setTitle(R.string.menu_theme).setSingleChoiceItems(themeNames, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                        int savedTheme = prefs.getInt("theme", 0);

                        // With only two themes, any choice that differs from the saved one is the
                        // other theme, so the toggle in changeTheme lands on it.
                        if (savedTheme != which) {
                            changeTheme();
                        }
                    }
                });

                return builder.create();
            case DIALOG_SORT:
                AlertDialog.Builder sortBuilder = new MaterialAlertDialogBuilder(this);
                String sortOptions[] = new String[5];
                sortOptions[0] = getString(R.string.sort_by_name_az);
                sortOptions[1] = getString(R.string.sort_by_name_za);
                sortOptions[2] = getString(R.string.sort_by_cover);
                sortOptions[3] = getString(R.string.sort_by_date_newest);
                sortOptions[4] = getString(R.string.sort_by_date_oldest);

                SharedPreferences sortPrefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                int checkedSortOrder = sortPrefs.getInt("sort", 2);
                sortBuilder.setTitle(R.string.sort_by).setSingleChoiceItems(sortOptions, checkedSortOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences sortPref = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = sortPref.edit();

                        // Choices 0–2 sort the list in memory and refresh it. Choices 3 and 4
                        // depend on the order the store returns, which earlier in-place sorts have
                        // lost, so the list is cleared and reloaded and loadBooks applies the
                        // saved id.
                        switch (which) {
                            case 0:
                                prefEditor.putInt("sort", 0);
                                prefEditor.commit();
                                Collections.sort(mBooks, new NameComparator());
                                if (mBookAdapter != null) {
                                    mBookAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 1:
                                prefEditor.putInt("sort", 1);
                                prefEditor.commit();
                                Collections.sort(mBooks, new NameComparatorZA());
                                if (mBookAdapter != null) {
                                    mBookAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 2:
                                prefEditor.putInt("sort", 2);
                                prefEditor.commit();
                                Collections.sort(mBooks, new CoverComparator());
                                if (mBookAdapter != null) {
                                    mBookAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 3:
                                prefEditor.putInt("sort", 3);
                                prefEditor.commit();
                                mBooks.clear();
                                loadBooks(false);
                                break;
                            case 4:
                                prefEditor.putInt("sort", 4);
                                prefEditor.commit();
                                mBooks.clear();
                                loadBooks(false);
                                break;

                        }
                    }
                });
                return sortBuilder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Toggles from the saved value rather than from mTheme, saves the result, then reapplies the
     * header colours and rebuilds the rows.
     */
    private void changeTheme() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        int savedTheme = prefs.getInt("theme", 0);
        if (savedTheme == 0) {
            mTheme = 1;
        } else {
            mTheme = 0;
        }

        prefs.edit().putInt("theme", mTheme).commit();
        updateTheme();
        if (mBookAdapter != null)
            mBookAdapter.notifyDataSetChanged();
    }

    /**
     * Most drawer actions close the drawer after starting their screen; import and the menu button
     * leave it as it is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_book:
            case R.id.right:
                Intent i = new Intent(this, NewBookActivity.class);
                startActivityForResult(i, ACTIVITY_NEW_BOOK);
                break;
            // The tag is the Book that BooksListAdapter.getView attached to the icon; its settings
            // travel as extras, and the return under REQUEST_VIEW_BOOK reloads the grid.
            case R.id.bookicon:
                Book book = (Book) v.getTag();
                Intent intent = new Intent(this, DiaryActivity.class);
                intent.putExtra("bookId", book.mID);
                intent.putExtra("pageCount", book.mPageCount);
                intent.putExtra("pageStyle", book.mPageStyle);
                intent.putExtra("theme", book.mThemeID);
                intent.putExtra("font", book.mFontID);
                intent.putExtra("lastOpenedPage", book.mLastOpenedPage);
                intent.putExtra("fontSize", book.mFontSize);
                startActivityForResult(intent, REQUEST_VIEW_BOOK);
                break;

            case R.id.notebooks_setPassword:
                showPasswordManageActivity();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;

            case R.id.notebooks_help:
                startHelpActivity();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.notebooks_import:
                onImportMenuClick();
                break;

            case R.id.notebooks_pwd_recovery:
                showPasswordRecoveryActivity();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;

            case R.id.show_drawer_menu:
                mGridDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.sort_books:
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                showDialog(DIALOG_SORT);
                break;

            case R.id.notebooks_backup_restore:
                showBackupRestore();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.notebooks_ratesus:
                showRateUs();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;

            case R.id.notebooks_more_apps:
                showMoreApps();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;


            case R.id.notebooks_privacy_policy:
                startTOSActivity(false);
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;


            case R.id.notebooks_about_us:
                showAboutUs();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;


            case R.id.notebooks_theme:
                changeTheme();
                mGridDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            default:
                break;
        }
    }

    private void showPasswordRecoveryActivity() {
        Intent i = new Intent(this, PasswordRecoveryActivity.class);
        startActivityForResult(i, ACTIVITY_PASSWORD_RECOVERY);
    }

    void showBackupRestore() {
        Intent i = new Intent(this, BackupRestoreActivity.class);
        startActivityForResult(i, REQ_BACK_UP);
    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException switches to
     * the store's web page for the same package name.
     */
    void showRateUs() {
        String pkgname = getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname));
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname));
            startActivity(i);
        }

    }

    /**
     * Same fallback, from a market search to the store's developer page.
     */
    void showMoreApps() {
        String devId = "exampledeveloper";
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + devId));
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + devId));
            startActivity(i);
        }
    }

    /**
     * Same fallback for this package name with ".pro" appended.
     */
    void showProApp() {
        String pkgname = getPackageName() + ".pro";
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname));
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname));
            startActivity(i);
        }

    }


    /**
     * Reuses NewBookActivity in edit mode, filled with the book's current values. The result comes
     * back under ACTIVITY_NEW_BOOK, so the grid reloads only when "added" is true.
     */
    private void editBook(Book book) {
        Intent intent = new Intent(NotesGridActivity.this, NewBookActivity.class);
        intent.putExtra("bookId", book.mID);
        intent.putExtra("pageCount", book.mPageCount);
        intent.putExtra("pageCover", book.mCoverID);
        intent.putExtra("title", book.mTitle);
        intent.putExtra("pageStyle", book.mPageStyle);
        intent.putExtra("theme", book.mThemeID);
        intent.putExtra("font", book.mFontID);
        intent.putExtra("lastOpenedPage", book.mLastOpenedPage);
        intent.putExtra("fontSize", book.mFontSize);
        intent.putExtra("isEditMode", true);
        startActivityForResult(intent, ACTIVITY_NEW_BOOK);
    }

    /**
     * "No" closes the dialog without acting. "Yes" deletes through DiaryStore, and only a positive
     * result removes the book from mBooks and refreshes the list.
     */
    private void deleteBook(final Book book) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(NotesGridActivity.this);
        builder.setTitle("Delete");
        builder.setMessage("Are you sure you want to delete the Book?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DiaryStore diaryStore = new DiaryStore(NotesGridActivity.this);
                long res = diaryStore.deleteBook(book.mID);
                if (res > 0) {
                    mBooks.remove(book);
                    ((BooksListAdapter) mBooksList.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onDestroy() {

        clearTempFiles();

        super.onDestroy();
    }

    /**
     * Runs on its own thread so onDestroy returns at once. The cutoff is now minus 12 × 3,600,000
     * = 43,200,000 ms, and a file modified exactly at the cutoff is deleted too. listFiles returns
     * null when the folder is missing, and then nothing happens.
     */
    void clearTempFiles() {
        //This should be called in background
        //remove the files from share folder which are created before 12 hrs
        Thread t = new Thread() {
            @Override
            public void run() {
                File shareDir = new File(NotesGridActivity.this.getFilesDir().getAbsolutePath(), "share");

                long delTime = System.currentTimeMillis() - (12 * DateUtils.HOUR_IN_MILLIS);
                long tFileTime;

                File[] files = shareDir.listFiles();

                if (files != null) {
                    for (File fs : files) {
                        tFileTime = fs.lastModified();
                        if (tFileTime <= delTime) {
                            fs.delete();
                        }
                    }
                }
                super.run();
            }
        };

        t.start();
    }


    /**
     * True only when write access to external storage is granted; read access is not checked.
     */
    boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true when either permission is missing and the prompt has been shown; the answer
     * arrives later in onRequestPermissionsResult under type. Returns false when both are already
     * granted, so the caller can go on.
     */
    private boolean requestPermission(int type) {
        boolean returnVal = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, type);

        } else {
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * grantResults is not inspected; for PERMISSION_BACKUP a toast just asks the user to continue
     * now that the prompt is done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_BACKUP:
                Toast.makeText(NotesGridActivity.this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
                break;

        }
    }

    /**
     * Only book icons get a menu; any other view returns false, leaving the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.bookicon:
                final Book book = (Book) v.getTag();

                PopupMenu popupMenu = new PopupMenu(this, v, Gravity.TOP);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_edit:
                                editBook(book);
                                return true;
                            case R.id.popup_delete:
                                deleteBook(book);
                                return true;
                            case R.id.popup_to_pdf:
                                convertToPDF(book);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.inflate(R.menu.book_popup_menu);

                // force the popup to show the menu icons
                Object menuHelper = null;
                Class[] argTypes;
                // Uses reflection to find PopupMenu's private mPopup field and call
                // setForceShowIcon(true) on it. Any failure is swallowed, and the menu then shows
                // without icons.
                try {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            menuHelper = field.get(popupMenu);
                            argTypes = new Class[]{boolean.class};
                            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes)
                                    .invoke(menuHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {

                }

                popupMenu.show();

                // move the shown popup up and make it narrower
                try {
                    // Goes one level deeper, to the helper's own mPopup, then sets its vertical
                    // offset to its height minus 100 px and its width to 75 % of the current
                    // width.
                    Class cls = null;
                    Method m = null;

                    Field[] fields = menuHelper.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            menuHelper = field.get(menuHelper);
                            break;
                        }
                    }

                    argTypes = new Class[]{int.class};

                    cls = menuHelper.getClass();

                    m = cls.getDeclaredMethod("getHeight");
                    Object h = m.invoke(menuHelper);

                    m = cls.getDeclaredMethod("setVerticalOffset", argTypes);
                    m.invoke(menuHelper, ((Integer) h) - 100);


                    m = cls.getDeclaredMethod("getWidth");
                    Object w = m.invoke(menuHelper);

                    // For example, a width of 400 becomes (int) 300.0 = 300.
                    w = (int) (((int) w) * 0.75f);
                    m = cls.getDeclaredMethod("setWidth", argTypes);
                    m.invoke(menuHelper, w);

                    // Calls show again so the new offset and width take effect. If the first
                    // lookup failed, menuHelper is null, the exception lands in the catch, and the
                    // popup stays as first shown.
                    m = cls.getDeclaredMethod("show");
                    m.invoke(menuHelper);

                } catch (Exception e) {
                }

                // consumed, so releasing the long press does not also open the book
                return true;
        }
        return false;
    }

    /**
     * Maps a radio-button id to a page style: only ruled_pages gives PAGE_STYLE_LINES, and
     * anything else gives 0.
     */
    private int getPageStyle(int pageStyle) {
        if (pageStyle == R.id.ruled_pages) {
            return Constants.PAGE_STYLE_LINES;
        } else {
            return 0;
        }
    }

    /**
     * Rewrites each book's stored mPageStyle from a view id to a style constant and saves it.
     * Values that match neither id become PAGE_STYLE_LINES.
     */
    private void updatePageStyle() {
        for (Book book : mBooks) {
            if (book.mPageStyle == R.id.ruled_pages) {
                book.mPageStyle = Constants.PAGE_STYLE_LINES;
            } else if (book.mPageStyle == R.id.un_ruled_pages) {
                book.mPageStyle = Constants.PAGE_STYLE_NO_LINES;
            } else {
                book.mPageStyle = Constants.PAGE_STYLE_LINES;
            }
            mDiaryStore.saveBook(book);
        }
    }

    /**
     * Without a recovery email, the recovery screen opens in set_password mode; otherwise the
     * password screen opens. Neither request code has a case in onActivityResult, so nothing
     * reloads on return.
     */
    private void showPasswordManageActivity() {

        String email = mDiaryStore.getPasswordEmail();
        if (TextUtils.isEmpty(email)) {
            Intent i = new Intent(this, PasswordRecoveryActivity.class);
            i.putExtra("set_password", true);
            startActivityForResult(i, ACTIVITY_PASSWORD_RECOVERY);
        } else {
            Intent intent = new Intent(this, PasswordActivity.class);
            startActivityForResult(intent, ACTIVITY_SET_PASSWORD);
        }
    }

    /**
     * The entry screen opens only when a password is stored, and onActivityResult closes the grid
     * unless it reports success.
     */
    private void showPasswordScreen() {
        DiaryStore diaryStore = new DiaryStore(this);
        String pass = diaryStore.getPassword();
        diaryStore.getPasswordHint();
        if (!TextUtils.isEmpty(pass)) {
            Intent i = new Intent(this, PasswordEntryActivity.class);
            startActivityForResult(i, PASSWORD_ENTRY_REQUEST);
        }
    }

    /**
     * The PDF is built on an AsyncTask, so the UI stays responsive while a progress dialog shows.
     */
    private void convertToPDF(Book book) {
        PDFCreationTask pdfTask = new PDFCreationTask();
        pdfTask.execute(book);
    }

    /**
     * On success, message is the internal PDF path, also kept in mInternalPdfFile for PDFExporter.
     * On failure it is not shown, and only Cancel is offered.
     */
    private void showPDFCreationResultDlg(boolean success, String message) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

        if (success) {
            mInternalPdfFile = message;
            builder.setTitle(getString(R.string.pdf_ready));
            builder.setMessage(getString(R.string.select_option));
        } else {
            builder.setMessage("PDF Creation Failed!");
        }

        if (success) {
            // Save opens the document picker, using the file's name as the suggested title; Share
            // sends the file through FileShareSetup in share mode.
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File shareFile = new File(message);
                    createFilePicker(shareFile.getName());
                }
            });

            builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileShareSetup fss = new FileShareSetup();
                    fss.mFile = message;
                    fss.mShare = true;
                    fss.execute();
                }
            });
        }
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }


    /**
     * ACTION_CREATE_DOCUMENT with the openable category lets the user pick where the PDF goes; the
     * chosen Uri returns under ACTIVITY_SAVE_PDF. If no app handles the intent, only a toast
     * appears.
     */
    private void createFilePicker(String outputFile) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, outputFile);

        try {
            startActivityForResult(intent, ACTIVITY_SAVE_PDF);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "No activity found to handle the file type!", Toast.LENGTH_SHORT).show();
        }
    }

    public void email(String subject, String emailText, String fileName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        File f = new File(fileName);
        // The authority passed is the package name, so a FileProvider must be declared with that
        // authority and cover the file's folder, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName(), f);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        try {
            // The read grant lets the receiving app open the content Uri. Result code 1234 has no
            // case in onActivityResult.
            startActivityForResult(shareIntent, 1234);
            Utils.Log("email fileName intent");
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(NotesGridActivity.this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }

    }

    void viewFile(String fileName) {

        Utils.Log("viewFile : " + fileName);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_VIEW);

        File f = new File(fileName);
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName(), f);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The MIME type comes from the provider for that file, so the chosen viewer matches the
        // file type.
        shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
        Utils.Log("File type : " + getContentResolver().getType(contentUri));

        try {
            startActivity(shareIntent);

            Utils.Log("view fileName intent");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "PDF viewer app not found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each list item is a whole shelf row, not a book: getCount returns mTotalRows, and getItem
     * and getItemId are not used for lookups.
     */
    class BooksListAdapter extends BaseAdapter {

        DiaryStore store;

        BooksListAdapter(Context context) {
            store = new DiaryStore(context);
        }

        @Override
        public int getCount() {
            return mTotalRows;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every call inflates a fresh row and ignores convertView, so after notifyDataSetChanged
         * the rows follow the current mTheme.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (mTheme == 0) {
                v = getLayoutInflater().inflate(R.layout.list_item, null);
            } else {
                v = getLayoutInflater().inflate(R.layout.list_item_old, null);
            }
            LinearLayout llLayout = v.findViewById(R.id.book_holder);
            llLayout.removeAllViews();

            Log.d("DiaryActivity", "");

            // With 5 books and 2 per row, row 0 holds books 0–1, row 1 holds 2–3, and row 2 holds
            // book 4 before the loop breaks. Rows 3 and 4 start at index 6, break at once and show
            // empty shelves, as do rows whose position is at least the book count.
            if (position < mBooks.size()) {
                int i = position * mBooksPerRow;
                for (int col = 0; col < mBooksPerRow; col++) {
                    if ((i + col) < mBooks.size()) {
                        BookIconView icon;
                        if (mTheme == 0) {
                            icon = (BookIconView) getLayoutInflater().inflate(R.layout.griditem, null);
                        } else {
                            icon = (BookIconView) getLayoutInflater().inflate(R.layout.griditem_old, null);
                        }
                        Book b = mBooks.get(i + col);
                        // The tag carries the Book so onClick and onLongClick can get it back from
                        // the icon.
                        icon.setTag(b);

                        icon.setOnClickListener(NotesGridActivity.this);
                        icon.setOnLongClickListener(NotesGridActivity.this);
                        llLayout.addView(icon, col);

                        icon.update(b, mTheme);
                    } else {
                        break;
                    }
                }
                llLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
            return v;
        }
    }

    /**
     * Does no real background work. doInBackground only copies mFile into mShareFile, and
     * onPostExecute on the UI thread either emails the file (mShare true) or opens a viewer. The
     * execute arguments are ignored.
     */
    class FileShareSetup extends AsyncTask<String, Void, Boolean> {
        String mFile;
        String mShareFile;
        boolean mShare = true;

        @Override
        protected Boolean doInBackground(String... params) {
            mShareFile = mFile;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done) {
                if (mShare == true)
                    email(getString(R.string.app_name), "", mShareFile);
                else {
                    viewFile(mShareFile);
                }
            }
            super.onPostExecute(done);
        }

    }

    private class PDFCreationTask extends AsyncTask<Book, String, Boolean> {
        /**
         * Passed to PdfFactory.createPDF; on success its text is treated as the file path by
         * showPDFCreationResultDlg.
         */
        StringBuffer outMessage = new StringBuffer("");

        @Override
        protected void onPreExecute() {
            mPDFCreationDlg = new ProgressDialog(NotesGridActivity.this);
            if (mPDFCreationDlg != null) {
                mPDFCreationDlg.setMessage("Converting to PDF...");
                mPDFCreationDlg.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (mPDFCreationDlg != null) {
                mPDFCreationDlg.setMessage(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Book... books) {
            Book b = books[0];
            DiaryStore diaryStore = new DiaryStore(NotesGridActivity.this);
            ArrayList<Page> pagesAll = diaryStore.getAllPages(b.mID);
            ArrayList<Page> pages = new ArrayList<Page>();
            for (Page page : pagesAll) {
                // Keeps pages that have text, attachments or a drawing. A book with none returns
                // false without calling the factory, which leads to the failure dialog.
                if (TextUtils.isEmpty(page.mContent) == false || page.getAttachments().size() != 0 || TextUtils.isEmpty(page.mDrawingFile) == false) {
                    pages.add(page);
                }
            }
            String title = b.mTitle;

            PdfFactory pdfFactory = new PdfFactory();
            // publishProgress hands each message to onProgressUpdate on the UI thread, which
            // replaces the dialog's text.
            pdfFactory.setPDFCreationListener(new PdfFactory.PDFCreationListener() {
                @Override
                public void onProgress(String message) {
                    publishProgress(message);
                }
            });
            return pages.size() > 0 ? pdfFactory.createPDF(NotesGridActivity.this, title, pages, outMessage) : false;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (mPDFCreationDlg != null && mPDFCreationDlg.isShowing()) {
                mPDFCreationDlg.dismiss();
            }
            showPDFCreationResultDlg(done, outMessage.toString());
            super.onPostExecute(done);
        }

    }

    /**
     * The OK button only closes the dialog.
     */
    private void showImportWarning() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(NotesGridActivity.this);
        builder.setTitle(getResources().getString(R.string.menu_import));
        builder.setMessage(getResources().getString(R.string.import_message_need_upgrade));
        builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

        // show does not block, so the flag is saved at once; setupViews then shows this only once,
        // but the drawer's import item always shows it again.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isImportMsgShown", true);
        editor.commit();
    }


    /**
     * Same version split as setupViews, but the shown flag is ignored. If the package is missing,
     * only a toast appears.
     */
    private void onImportMenuClick() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.cyveno.notebooks", PackageManager.GET_META_DATA);
            if (info.versionCode <= 22) {
                showImportWarning();
            } else {
                showImportMessage();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(NotesGridActivity.this, "Could not find Notebooks Free!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void showImportMessage() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(NotesGridActivity.this);
        builder.setTitle(getResources().getString(R.string.menu_import));
        builder.setMessage(getResources().getString(R.string.import_message));
        // "Yes" sits on the negative button and starts the import; "Not now" and cancelling both
        // load the current books instead.
        builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new BookImportTask(NotesGridActivity.this).execute();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadBooks(false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadBooks(false);
            }
        });
        builder.show();

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isImportMsgShown", true);
        editor.commit();
    }

    /**
     * Called from BookImportTask.doInBackground, so DiaryStore's import runs off the UI thread.
     * Files go into the same attachments folder that loadBooks counts.
     */
    private void readFreeNotebooksData() {

        File attachmentDir = new File(NotesGridActivity.this.getFilesDir(), "attachments");

        DiaryStore diaryStore = new DiaryStore(NotesGridActivity.this);
        diaryStore.readFreeNotebooksData(getContentResolver(), attachmentDir);
    }

    /**
     * Copies the internal PDF into the document the user created in the picker.
     */
    class PDFExporter extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                writeToFile(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed copy shows an error. A successful one offers a View button that opens
            // mInternalPdfFile through FileShareSetup in view mode.
            if (!result) {
                showError(getString(R.string.pdf_not_saved), null);
                return;
            }
            showError(null, getString(R.string.pdf_saved), getString(R.string.view_file), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileShareSetup fss = new FileShareSetup();
                    fss.mFile = mInternalPdfFile;
                    fss.mShare = false;
                    fss.execute();
                }
            }, getString(R.string.ok), null);
            super.onPostExecute(result);
        }

        /**
         * Runs on the task's worker thread. Any IOException, including failure to open the chosen
         * Uri, reaches doInBackground, which turns it into a false result.
         */
        void writeToFile(Uri fileUri) throws IOException {
            // Open the selected document using ParcelFileDescriptor.
            ContentResolver resolver = getContentResolver();

            // "w" for write. The descriptor and both streams are closed when the copy ends or fails.
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "w");
                 // Copy the internal pdf file into the document.
                 FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream fi = new FileInputStream(new File(mInternalPdfFile))) {
                // 500-byte chunks. The first read happens before the loop, so an empty source
                // writes nothing.
                int bytesRead = 0;
                byte[] buffer = new byte[500];
                bytesRead = fi.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    do {
                        fos.write(buffer, 0, bytesRead);
                        bytesRead = fi.read(buffer, 0, buffer.length);
                    } while (bytesRead > 0);
                }
            }
        }
    }


    /**
     * The first call only stores a baseline time. Fifteen days is 15 × 86,400,000 = 1,296,000,000
     * ms; after that a reminder appears at most once per DateUtils.WEEK_IN_MILLIS, and its time is
     * saved when shown. Its button opens the backup screen.
     */
    void checkForBackup() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        long lastBackup = prefs.getLong("backup_date", -1);

        if (lastBackup == -1) {
            prefs.edit().putLong("backup_date", System.currentTimeMillis()).commit();
        } else {
            if (System.currentTimeMillis() - lastBackup > 1296000000L) {
                //it is more than 15 days and user has not shown any interest in backing up the data
                //check when was last reminder and remind after 7days
                long lastReminderTime = prefs.getLong("backup_remind_time", -1);
                if (lastReminderTime == -1 || System.currentTimeMillis() - lastReminderTime > DateUtils.WEEK_IN_MILLIS) {
                    showError(getString(R.string.backup_alert), getString(R.string.backup_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showBackupRestore();
                        }
                    });
                    prefs.edit().putLong("backup_remind_time", System.currentTimeMillis()).commit();
                }
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the import runs. The Context must be
     * an activity, since ProgressDialog needs a window.
     */
    private class BookImportTask extends AsyncTask<Book, String, Boolean> {
        Context mContext;
        private ProgressDialog dialog;

        public BookImportTask(Context appContext) {
            mContext = appContext;
            dialog = new ProgressDialog(mContext);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            Log.d("nb", "book import on preexecute");
            dialog.setMessage("Importing books, please wait...");
            dialog.show();
        }

        /**
         * The result is not used. The dialog is closed and the books reloaded, so the imported
         * ones appear.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Log.d("nb", "book import on onPostExecute");

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            loadBooks(false);
        }

        /**
         * Returns null once readFreeNotebooksData finishes; any failure inside the import is left
         * to DiaryStore.
         */
        @Override
        protected Boolean doInBackground(Book... params) {

            readFreeNotebooksData();

            Log.d("nb", "book import on doInBackground");
            return null;
        }
    }
}
