/*
 * Shows one diary book as a swipeable ViewPager of PageView pages and saves what the user edits.
 * Pages are loaded on a background PageReadTask into the mPages list, which is the in-memory
 * model. The pager is built only once that load finishes, so mViewPager and mPageAdapter stay null
 * until then. Text and style spans are written back to DiaryStore when a page leaves the pager and
 * when the activity pauses or goes back. Menus, activity results, Handlers and dialogs add styles,
 * fonts, themes, attachments, drawings, speech, sharing, PDF export and the page index, always
 * working on the current pager item. Theme colours are kept in static fields that PageView code
 * also reads.
 */
package com.cyveno.notebooks.pro;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the bottom and top DiaryMenus, for every PageView it inflates, for page
 * title and bookmark clicks, and for TextToSpeech start-up.
 */
public class DiaryActivity extends BaseActivity implements DiaryMenu.DiaryMenuItemClickListener,
		PageView.DiaryPageEditListener, View.OnClickListener, TextToSpeech.OnInitListener {
	
	private static final String TAG = "DiaryActivity";
	
	/**
	 * Request code for the ACTION_CREATE_DOCUMENT picker. onActivityResult checks it before
	 * testing data for null, then copies the finished PDF into the chosen Uri.
	 */
	public static final int ACTIVITY_SAVE_PDF 		= 9;
	
	/**
	 * Local broadcast action; SearchResultReceiver turns its "id" extra into a pager position.
	 */
	public static final String SEARCH_RESULT_ACTION = "notebooks.search.action";
	
	private int MAX_PAGES = 36500 * 3;
	/**
	 * Keeps the pager position across a restore in onActivityResult, so the same page is shown
	 * again after the adapter is reset.
	 */
	private int mTodaysItem = -1;
	/**
	 * Scratch copy of the current pager item. Several methods overwrite it, so it is only valid
	 * right after it is set.
	 */
	private int mVisibleItem = -1;
	
	private PageAdapter mPageAdapter;
	private Calendar mCalendar;
	
	private static final int ACTIVITY_SMS_COMPOSER 	= 0;
	private static final int ACTIVITY_EMAIL_COMPOSER 	= 1;

	/**
	 * Request codes whose results onActivityResult reads. Theme and font results are applied only
	 * when the returned id differs from the one in use.
	 */
	public static final int FONT_CHANGE_REQCODE 		= 119;
	public static final int THEME_CHANGE_REQCODE 		= 118;
	public static final int SETTINGS_REQUEST 			= 115;
	public static final int DRAWING_REQUEST			= 116;
	public static final int ATTACHMENT_VIEW_REQUEST	= 120;
	
	/**
	 * Request codes for results started by this activity alone. Only GALLERY_REQUEST and the ones
	 * above have a branch in onActivityResult.
	 */
	private static final int CAMERA_REQUEST 			= 111;
	private static final int GALLERY_REQUEST 			= 112;
	private static final int VIDEO_RECORD_REQUEST 		= 113;
	private static final int AUDIO_RECORD_REQUEST 		= 114;
	private static final int TTS_CHECK_REQCODE 		= 117;
	
	/**
	 * Values for share(int, Page). They only decide what mIsCreatePDFAndEmail is set to before the
	 * PDF task runs.
	 */
	private static final int SAVE_AND_EMAIL = 1;
	private static final int SAVE_TO_FILE = 0;
	
	private DiaryMenu mMenu;
	/**
	 * Static, so the open book id is visible without an instance. init also copies it into
	 * DiaryStore.mCurrentBookID.
	 */
	public static long mBookID;

	private ArrayList<DiaryRecord> mRecords;
	private ViewPager mViewPager;
	private int mPageCount = 0;
	/**
	 * In-memory list of Page objects, looked up by mPageNumber through getPage. readPagesFromDB
	 * replaces it wholesale, instantiateItem adds blank pages, and mPageHandler adds or removes
	 * pages.
	 */
	private ArrayList<Page> mPages = new ArrayList<Page>();
	
	private ImageView mBookmarkIcon;
	
	private int mPageStyle;
	private int mLastOpenedPage;
	/**
	 * Held as the intent's font size divided by scaledDensity. For example, 44 with a
	 * scaledDensity of 2.0 becomes 22.
	 */
	private float mDefaultFontSize = 22; // Initial font size
	private FontSizeSlider mFontSizeSlider;
	private int mThemeID;
	private int mFontID;

	/**
	 * Read by instantiateItem, so pages created later open in the same read-only state as the
	 * visible ones.
	 */
	private boolean mIsReadOnly;

	/**
	 * Set by onInit only when the engine reports SUCCESS. read() shows an error dialog while it is
	 * false.
	 */
	private boolean mIsTTSExists = false;
	private TextToSpeech mTTS;

	/**
	 * Theme colours shared by every instance and read by other classes. setThemeColorValues
	 * overwrites them, and an unknown theme id leaves the previous values in place.
	 */
	public static int mPageBGColor = Color.WHITE;
	public static int mPageLineColor = Color.GRAY;
	public static int mPageSeparatorColor = Color.GRAY;
	public static int mPageTextColor = Color.BLACK;
	public static int mTextBackgroundSpanColor = Color.GRAY;
	public static int mTextForegroundSpanColor = Color.GRAY;
	
	private DrawerLayout mIndexDrawerLayout;

	/**
	 * Non-empty pages sorted for the index drawer. mFilteredRecords is the subset
	 * RecordListAdapter shows after the checkbox filters.
	 */
	ArrayList<Page> mIndexRecords = new ArrayList<Page>();
	private ArrayList<Page> mFilteredRecords = new ArrayList<Page>();

	/**
	 * Path of the last PDF that was created successfully. It is set in showPDFCreationResultDlg
	 * and read by PDFExporter and the "view file" action.
	 */
	String mInternalPdfFile = "";

	private boolean mIsCreatePDFAndEmail;
	public ProgressDialog mPDFCreationDlg;
	/**
	 * Private folder under getFilesDir that holds copied gallery images. init creates it if it is
	 * missing.
	 */
	File mAttachmentFolder;

	RelativeLayout header;
	RelativeLayout headerSep, headerSeparator;
	RelativeLayout mainBg;
	RelativeLayout colorIndicator, viewpagerParent;
	TextView pageNum, pageHeader;
	DiaryMenu topMenu;
	
	/**
	 * Message codes for mHandler: persist spans, re-apply colour spans, or reload spans into the
	 * view.
	 */
	int MSG_UPDATE_SPAN = 1, MSG_UPDATE_SPAN_EX = 2, MSG_SET_SPAN = 3;
	
	/**
	 * Started in init and cancelled in onDestroy if it has not finished. Its completion is what
	 * builds the pager.
	 */
	PageReadTask mPageReadTask;
	
	long startTime, endTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs the whole set-up, including setContentView and the background page load.
		init();
		startTime = Calendar.getInstance().getTimeInMillis();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTime = Calendar.getInstance().getTimeInMillis();
	}
	
	@Override
	public void onBackPressed() {
		// Saves the pages on a worker thread before the activity goes away. The save is not
		// awaited.
		savePages();
		endTime = Calendar.getInstance().getTimeInMillis();
		super.onBackPressed();
	}
	
	/**
	 * Saves the current page and its two neighbours on a new thread. The last opened page is
	 * stored first, then each collected page's text and spans are written through DiaryStore. The
	 * pager keeps only these positions alive in its view map, so other pages were already saved
	 * when they were destroyed.
	 */
	void savePages() {
		new Thread() {
			@Override
			public void run() {
				updateLastOpenedPage();
				
				ArrayList<Page> tobeSaved = new ArrayList<Page>();
				
				// Position i's neighbours are i+1 and i-1. findViewForPosition returns null for a
				// position with no live view, such as -1 or one past the last page.
				int i = mViewPager.getCurrentItem();
				PageView pv = (PageView) mPageAdapter.findViewForPosition(i);
				
				// Live editor text and spans are copied into the Page first, so the Page objects
				// in mPages match what is on screen.
				if(pv != null && pv.mPage != null) {
					Page page = pv.mPage;
					page.mContent = pv.mEditor.getText().toString();
					page.mStyles = pv.mEditor.getAllStyleSpans(page.mPageNumber);
					tobeSaved.add(page);
				}
				
				pv = (PageView) mPageAdapter.findViewForPosition(i + 1);
				if (pv != null) {
					Page page = pv.mPage;
					page.mContent = pv.mEditor.getText().toString();
					page.mStyles = pv.mEditor.getAllStyleSpans(page.mPageNumber);
					tobeSaved.add(page);
				}
				
				pv = (PageView) mPageAdapter.findViewForPosition(i - 1);
				if(pv != null && pv.mPage != null) {
					Page page = pv.mPage;
					page.mContent = pv.mEditor.getText().toString();
					page.mStyles = pv.mEditor.getAllStyleSpans(page.mPageNumber);
					tobeSaved.add(page);
				}
				
				DiaryStore diaryStore = new DiaryStore(DiaryActivity.this);
				Iterator<Page> iterator = tobeSaved.iterator();
				while (iterator.hasNext()) {
					Page page = iterator.next();
					
					diaryStore.savePageContent(page.mPageNumber, page.mBookID, page.mContent);
					diaryStore.updateStyleSpans(page.mStyles, page.mPageNumber, page.mBookID);
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// mViewPager is null until the page load completes, so the guard keeps an early pause from
		// touching it. Any exception in saving is dropped so the pause can complete.
		super.onPause();
		try {
			if (mViewPager != null && mViewPager.getCurrentItem() >= 0) {
				savePages();
			}
			endTime = Calendar.getInstance().getTimeInMillis();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		if(mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}
		
		// Cancelling with interruption stops a page load that is still running when the activity
		// is destroyed.
		if(mPageReadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mPageReadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void finish() {
		// After the base finish, the search receiver is unregistered, speech is stopped and a
		// backup is requested, because the book's data may have changed.
		super.finish();
		
		try {
			if(mSearchReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mSearchReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(mTTS != null) {
			if (mTTS.isSpeaking()) {
				mTTS.stop();
			}
		}

		// Notify the backup manager that data changed
		BackupManager.dataChanged(this.getPackageName());
	}
	
	/**
	 * Stores the current pager item in DiaryStore as this book's last opened page, which the next
	 * launch receives as "lastOpenedPage".
	 */
	private void updateLastOpenedPage() {
		if(mViewPager != null) {
			int page = mViewPager.getCurrentItem();
			new DiaryStore(this).putLastOpenedPage(mBookID, page);
		}
	}
	
	/**
	 * Opens a dialog to edit the current page's title, pre-filled when the page already has one.
	 * Confirming updates the PageView header, the Page object and the title stored in DiaryStore.
	 */
	private void showTitleEditor() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

		final EditText titleField = new EditText(this);
		titleField.setHint(R.string.hint_title);
		Page page;
		page = getPage(mViewPager.getCurrentItem());
		if(page != null) {
			if(!TextUtils.isEmpty(page.mTitle)) {
				titleField.setText(page.mTitle);
			}
		}

		LinearLayout container = new LinearLayout(this);
		container.addView(titleField);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 30 on each side, and are not converted from dp.
		lp.setMargins(30, 0, 30, 0);
		titleField.setLayoutParams(lp);
		
		builder.setView(container);

		builder.setTitle(R.string.set_title);
		builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String title = titleField.getEditableText().toString();
					// When the page has no Page object yet, a new one is built and given only to
					// the view through setPage; it is not added to mPages here. Any exception is
					// swallowed, so a failed save leaves the dialog closed with no message.
					int page = mViewPager.getCurrentItem();
					PageView diaryPage = (PageView) mPageAdapter.findViewForPosition(page);
					if(diaryPage != null) {
						diaryPage.setPageTitle(title);
						
						Page pg = getPage(page);
						if(pg == null) {
							pg = new Page();
							pg.mBookID = mBookID;
							pg.mPageNumber = page;
							pg.mTitle = title;
							diaryPage.setPage(pg);
						} else {
							pg.mTitle = title;
						}
						
						// save title in db
						new DiaryStore(DiaryActivity.this).savePageTitle(page, mBookID, title);
					}
				} catch (Exception e) {
					
				}
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), null);
		
		AlertDialog dlg = builder.create();
		// get window
		Window window = dlg.getWindow();
		
		// Asking for a visible soft keyboard before show() lets the title field take typing at
		// once, even though the window is otherwise set to keep the keyboard hidden.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.show();
		titleField.requestFocus();
	}
	
	/**
	 * Returns true when the Wi-Fi network, or failing that the mobile network, reports connected.
	 * It returns false when there is no ConnectivityManager or neither type is connected.
	 */
	public boolean isNetworkAvailable() {
	   ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

	   // test for connection
	   if (cm != null) {
	      NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	      
	      boolean status = netInfo != null ? netInfo.isConnected() : false;
	      if(!status) {
	    	  netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	  status = netInfo != null ? netInfo.isConnected() : false;
	      }
	      
	      return status;
	   }

	   return false;
	}

	/**
	 * Builds a DiaryRecord from the calendar's day, weekday, month, year and day of year. It
	 * appends the attachment to the one already stored, joined by "|": stored "a.jpg" plus "b.jpg"
	 * gives "a.jpg|b.jpg". It returns without saving when both content and attachment are null or
	 * blank.
	 */
	private void saveRecord(Calendar calendar, String content, String attachment) {
		// we should not save records where the content is empty!!
		if(content == null || TextUtils.isEmpty(content.trim())) {
			if(attachment == null || TextUtils.isEmpty(attachment.trim())) {
				return;
			}
		}
		
		DiaryRecord rec = new DiaryRecord(
				content,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.DAY_OF_WEEK),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.DAY_OF_YEAR), attachment);
		
		DiaryStore diary = new DiaryStore(this);
		String attachmentString = diary.getRecordAttachment(rec);
		attachmentString = attachmentString + "|" + attachment;
		rec.mAttachment = attachmentString;
		diary.persist(rec);
	}
	
	/**
	 * Replaces the current page's attachment list with the list returned by the attachment screen.
	 * It clears the Page and the drawing, deletes every stored attachment for the page, then
	 * re-adds each entry. An entry whose name equals the drawing file's name is saved back as the
	 * drawing, not as an attachment.
	 */
	private void updatePageAttachments(ArrayList<String> attachments) {
		int pageNumber = mViewPager.getCurrentItem();
		PageView diaryPage = (PageView) mPageAdapter.findViewForPosition(pageNumber);
		// The drawing path is read before it is cleared, so it can be matched against the returned
		// names below.
		diaryPage.mPage.updateAttachments("");
		String drawing = diaryPage.getDrawingFile();
		diaryPage.setDrawingFile("");
		
		DiaryStore diaryStore = new DiaryStore(this);
		
		// remove all attachments related to the page and then add the given attachments
		diaryStore.removeAllPageAttachments(pageNumber, mBookID);
		int size = attachments.size();
		for (int i = 0; i < size; i++) {
			// The page's drawing, listed last, stays the page's drawing.
			if(!TextUtils.isEmpty(drawing) && new File(drawing).getName().equals(attachments.get(i))) {
				savePageDrawing(pageNumber, drawing);
				diaryPage.setDrawingFile(drawing);
				continue;
			}
			diaryStore.savePageAttachment(pageNumber, mBookID, attachments.get(i));
			
			// Note: Update the diary page for any further updates to this page without
			// loading fresh from DB
			diaryPage.mPage.setAttachment(attachments.get(i));
		}
		
		// Refreshes the counter badge, which is now driven by the rebuilt Page attachment list.
		updateAttachmentIndicator();
	}
	
	private void savePageAttachment(int page, String attachment) {
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.savePageAttachment(page, mBookID, attachment);
	}
	
	private void removeAttachment(int page, String attachment) {
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.removePageAttachment(page, mBookID, attachment);
	}
	
	private void deletePage(int page) {
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.deletePage(page, mBookID);
	}
	
	/**
	 * One-time set-up, in this order: text-to-speech, the attachment folder, intent extras, theme
	 * colours, the layout, the keyboard watcher, the page load, menus and the drawer. Theme
	 * colours must be set before setContentView, because pages inflated later read them.
	 */
	private void init() {
		mTTS = new TextToSpeech(this, this);
		
		mAttachmentFolder = new File(getFilesDir(), "attachments");
		if(!mAttachmentFolder.exists()) 
			mAttachmentFolder.mkdirs();
		
		// Read all inputs from the intent
		Intent intent = getIntent();
		// A missing "bookId" gives -1. Page count defaults to 1, so the pager always has at least
		// one position when the extra is absent.
		mBookID = intent.getLongExtra("bookId", -1);
		mPageCount = intent.getIntExtra("pageCount", 1);
		mPageStyle = intent.getIntExtra("pageStyle", Constants.PAGE_STYLE_LINES);
		mLastOpenedPage = intent.getIntExtra("lastOpenedPage", 0);
		
		// theme related
		mThemeID = intent.getIntExtra("theme", 1);
		mFontID = intent.getIntExtra("font", 1);
		
		mDefaultFontSize = intent.getFloatExtra("fontSize", 22);
		mDefaultFontSize /= this.getResources().getDisplayMetrics().scaledDensity;
		
		// update the content store for the current operation
		DiaryStore.mCurrentBookID = mBookID;

		setThemeColorValues(mThemeID);
		
		setContentView(R.layout.index_drawerlayout);
		
		// Detect soft keyboard state
		final View activityRootView = findViewById(R.id.main_layout);

		// Compares the root view's height with the layout's height after each layout pass. If the
		// gap is above 200dp, the soft keyboard is taken as shown and the bottom menu is hidden.
		// With a density of 2.0 the threshold is 400 pixels.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > dpToPx(DiaryActivity.this, 200)) { // if more than 200 dp, it's probably a keyboard...
                	findViewById(R.id.new_menu_layout).setVisibility(View.GONE);
                	findViewById(R.id.dummy_menu).setVisibility(View.INVISIBLE);
                } else {
                	findViewById(R.id.new_menu_layout).setVisibility(View.VISIBLE);
                	findViewById(R.id.dummy_menu).setVisibility(View.VISIBLE);
                }
            }
        });
		
		// By default set the edit mode to false
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The "isEditmode" preference actually holds the read-only flag, because toggleEditMode
		// writes mIsReadOnly into it. It is reset to false on every open, so each book starts
		// writable.
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putBoolean("isEditmode", false);
		editor.commit();

		mFontSizeSlider = findViewById(R.id.font_size_slider);
		
		// read the data from the database
		mPageReadTask = new PageReadTask("Loading content");
		mPageReadTask.execute();
		
		mMenu = findViewById(R.id.diary_menu);
		mMenu.setDiaryMenuItemClickListener(this);
		
		DiaryMenu dm = findViewById(R.id.top_menu);
		dm.setDiaryMenuItemClickListener(this);
		
		mCalendar = Calendar.getInstance(Locale.getDefault());
		
		// No soft keyboard automatically
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		registerReceivers();

		mIndexDrawerLayout = findViewById(R.id.drawer_layout);
        // Each time the index drawer opens, the filter menu listener is wired and the index list
        // is rebuilt from current data.
        mIndexDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int arg0) {
				
			}
			
			@Override
			public void onDrawerSlide(View arg0, float arg1) {
				
			}
			
			@Override
			public void onDrawerOpened(View drawer) {
				DiaryMenu dm = drawer.findViewById(R.id.drawer_filter_layout);
				dm.setDiaryMenuItemClickListener(DiaryActivity.this);
				
				onShowIndex(drawer);
			}
			
			@Override
			public void onDrawerClosed(View arg0) {
				
			}
		});
        
        ImageView attachIcon = findViewById(R.id.attachment_indicator);
        // Opens AttachmentActivity with the current page's attachments. If no Page exists for the
        // position, nothing is started. The result comes back as ATTACHMENT_VIEW_REQUEST.
        attachIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent attachmentIntent = new Intent(DiaryActivity.this, AttachmentActivity.class);

				Page page = getPage(mViewPager.getCurrentItem());
				if(page != null) {
					attachmentIntent.putStringArrayListExtra("attachments", page.getAttachments());
					attachmentIntent.putExtra("bookid", mBookID);
					attachmentIntent.putExtra("pagenumber", page.mPageNumber);
					
					startActivityForResult(attachmentIntent, ATTACHMENT_VIEW_REQUEST);
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread after readPagesFromDB. It creates the adapter, registers the
	 * page-change listener, and only then moves to the last opened page, so that move is seen by
	 * the listener.
	 */
	void onPageReadComplete() {
		mViewPager = findViewById(R.id.diary_viewpager);
		mPageAdapter = new PageAdapter();
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				hideFontSizeSlider();
				if(mTTS != null) {
					if(mTTS.isSpeaking()) {
						mTTS.stop();
					}
				}
				updateTextSpanStates();
				
				Page page = getPage(position);
				if(page != null) {
					PageView view = (PageView) mPageAdapter.findViewForPosition(position);
					if(view != null) {
						view.updateBookmarkState();
						
						view.findViewById(R.id.bookmark_icon).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								toggleBookmark();
							}
						});
					}
				}
				
				updateAttachmentIndicator();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// If mLastOpenedPage equals the pager's current item, ViewPager does not report a
		// selection, so onPageSelected does not run for the first page shown.
		mViewPager.setCurrentItem(mLastOpenedPage);
	}


	/**
	 * Asks the PageViews at i, i-1 and i+1 to save themselves. For i = 5 the steps visit 5, then 4
	 * (i - 1), then 6 (i + 2 from 4). Positions outside 0..getCount()-1 are skipped.
	 */
	private void savePageContent(int i) {
		if(mPageAdapter != null) {
			PageView pv = (PageView) mPageAdapter.findViewForPosition(i);
			if (pv != null) {
				pv.savePageContent();
			}
			
			i = i - 1;
			if (i >= 0 && i < mPageAdapter.getCount()) {
				pv = (PageView) mPageAdapter.findViewForPosition(i);
				if (pv != null) {
					pv.savePageContent();
				}
			}
			
			i = i + 2;
			if (i >= 0 && i < mPageAdapter.getCount()) {
				pv = (PageView) mPageAdapter.findViewForPosition(i);
				if (pv != null) {
					pv.savePageContent();
				}
			}
		}
	}

	/**
	 * Shows the filled or empty bookmark drawable on the given page view. A null view is ignored.
	 */
	private void setBookmarkIconState(PageView page, boolean isBookmarked) {
		if(page != null) {
			ImageView imageView = page.findViewById(R.id.bookmark_icon);
			
			if(isBookmarked) {
				imageView.setImageResource(R.drawable.bookmark);
			} else {
				imageView.setImageResource(R.drawable.bookmark_none);
			}
		}
	}

	private int getFont() {
		DiaryStore diaryStore = new DiaryStore(this);
		return diaryStore.getFontId(mBookID);
	}
	
	private int getThemeId() {
		DiaryStore diaryStore = new DiaryStore(this);
		return diaryStore.getThemeId(mBookID);
	}
	
	/**
	 * Stores the new font id for the book and applies it to the current page and its live
	 * neighbours. Pages created later pick up mFontID in instantiateItem.
	 */
	private void applyFont(int fontId) {
		mFontID = fontId;

		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.putFontId(mBookID, mFontID);

		mVisibleItem = mViewPager.getCurrentItem();
		
		PageView visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem);
		if(visibleView != null) {
			visibleView.setFont(mFontID);
		}
		
		int prev = mVisibleItem - 1;
		if(prev >= 0 && prev < mPageAdapter.getCount()) {
			visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem - 1);
			if(visibleView != null) {
				visibleView.setFont(mFontID);
			}
		}

		int next = mVisibleItem + 1;
		if(next >= 0 && next < mPageAdapter.getCount()) {
			visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem + 1);
			if(visibleView != null) {
				visibleView.setFont(mFontID);
			}
		}
	}
	
	/**
	 * Stores the theme id, reloads the static colours and recolours the pager, the current page
	 * and each live neighbour. For each of those pages that has a Page object, it posts
	 * MSG_UPDATE_SPAN_EX with a 500 ms delay so the editor re-applies colour spans in the new
	 * theme.
	 */
	private void applyTheme(int themeId) {
		mThemeID = themeId;
		
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.putThemeId(mBookID, mThemeID);

		setThemeColorValues(mThemeID);
		
		mVisibleItem = mViewPager.getCurrentItem();
		
		mViewPager.setBackgroundColor(mPageBGColor);

		PageView visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem);
		if(visibleView != null) {
			visibleView.setBackgroundColor(mPageBGColor);
			visibleView.getEditor().setBackgroundColor(mPageBGColor);
			visibleView.getEditor().setLineColor(mPageLineColor);
			visibleView.getEditor().setFontColor(mPageTextColor);
			visibleView.mForegroundSpanColor = DiaryActivity.mTextForegroundSpanColor;
			visibleView.mBackgroundSpanColor = DiaryActivity.mTextBackgroundSpanColor;
			
			setPageHeaderTheme(visibleView);
			
			// The delay lets the recolour pass finish before the spans are rebuilt. arg1 carries
			// the position, so the handler can find the view again.
			if (getPage(mVisibleItem) != null) {
				Message msg = Message.obtain();
				msg.what = MSG_UPDATE_SPAN_EX;
				msg.arg1 = mVisibleItem;
				mHandler.sendMessageDelayed(msg, 500);
			}
		}
		
		int prev = mVisibleItem - 1;
		if(prev >= 0 && prev < mPageAdapter.getCount()) {
			visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem - 1);
			if(visibleView != null) {
				visibleView.setBackgroundColor(mPageBGColor);
				visibleView.getEditor().setBackgroundColor(mPageBGColor);
				visibleView.getEditor().setLineColor(mPageLineColor);
				visibleView.getEditor().setFontColor(mPageTextColor);
				visibleView.mForegroundSpanColor = DiaryActivity.mTextForegroundSpanColor;
				visibleView.mBackgroundSpanColor = DiaryActivity.mTextBackgroundSpanColor;
				setPageHeaderTheme(visibleView);
				
				if (getPage(mVisibleItem - 1) != null) {
					
					Message msg = Message.obtain();
					msg.what = MSG_UPDATE_SPAN_EX;
					msg.arg1 = mVisibleItem - 1;
					mHandler.sendMessageDelayed(msg, 500);
				}
			}
		}

		int next = mVisibleItem + 1;
		if(next >= 0 && next < mPageAdapter.getCount()) {
			visibleView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem + 1);
			if(visibleView != null) {
				visibleView.setBackgroundColor(mPageBGColor);
				visibleView.getEditor().setBackgroundColor(mPageBGColor);
				visibleView.getEditor().setLineColor(mPageLineColor);
				visibleView.getEditor().setFontColor(mPageTextColor);
				visibleView.mForegroundSpanColor = DiaryActivity.mTextForegroundSpanColor;
				visibleView.mBackgroundSpanColor = DiaryActivity.mTextBackgroundSpanColor;
				setPageHeaderTheme(visibleView);
				
				if (getPage(mVisibleItem + 1) != null) {
					
					Message msg = Message.obtain();
					msg.what = MSG_UPDATE_SPAN_EX;
					msg.arg1 = mVisibleItem + 1;
					mHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}

	/**
	 * Applies the current theme colours to the page header and to shared parts of the activity:
	 * pager parent, top menu, main layout and colour indicator. The page number always uses font
	 * id 1 in italic.
	 */
	private void setPageHeaderTheme(PageView visibleView) {
		viewpagerParent = findViewById(R.id.view_pager_parent);
		viewpagerParent.setBackgroundColor(mPageBGColor);
		header = visibleView.findViewById(R.id.diary_page_header); 
		header.setBackgroundColor(mPageBGColor);
		pageNum = header.findViewById(R.id.page_number);
		Typeface diaryFont = Constants.getFontTypeface(this, 1);
		pageNum.setTypeface(diaryFont, Typeface.ITALIC);
		pageNum.setTextColor(mPageTextColor);
		pageHeader = header.findViewById(R.id.page_title); 
		pageHeader.setTextColor(mPageTextColor);
		headerSeparator = header.findViewById(R.id.header_separator);
		headerSeparator.setBackgroundColor(mPageSeparatorColor);
		topMenu = findViewById(R.id.top_menu);
		topMenu.setBackgroundColor(mPageBGColor);
		mainBg = findViewById(R.id.main_layout);
		mainBg.setBackgroundColor(mPageBGColor);
		colorIndicator = findViewById(R.id.text_color_indicator);
		colorIndicator.setBackgroundColor(mTextForegroundSpanColor);
	}
	
	/**
	 * Maps theme ids 1 to 9 to colour resources for page background, text, ruled lines, header
	 * separator and the highlight and text-colour spans. Any other id changes nothing, so the
	 * previous colours, or the white, grey and black defaults, stay in use.
	 */
	private void setThemeColorValues(int themeId) {
		switch (themeId) {
		case 1:
			mPageBGColor = getResources().getColor(R.color.white);
			mPageTextColor = getResources().getColor(R.color.black);
			mPageLineColor = getResources().getColor(R.color.theme_default_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.title_element_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_default_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.text_span_color);
			break;
		case 2:
			mPageBGColor = getResources().getColor(R.color.theme_default_ex_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_default_ex_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_default_ex_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_default_ex_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_default_ex_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_default_ex_text_span_color);
			break;
		case 3:
			mPageBGColor = getResources().getColor(R.color.theme_aqua_blue_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_aqua_blue_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_aqua_blue_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_aqua_blue_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_aqua_blue_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_aqua_blue_text_span_color);
			break;
		case 4:
			mPageBGColor = getResources().getColor(R.color.theme_black_white_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_black_white_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_black_white_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_black_white_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_black_white_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_black_white_text_span_color);
			break;
		case 5:
			mPageBGColor = getResources().getColor(R.color.theme_black_green_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_black_green_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_black_green_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_black_green_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_black_green_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_black_green_text_span_color);
			break;
		case 6:
			mPageBGColor = getResources().getColor(R.color.theme_grey_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_grey_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_grey_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_grey_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_grey_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_grey_text_span_color);
			break;
		case 7:
			mPageBGColor = getResources().getColor(R.color.theme_mint_green_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_mint_green_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_mint_green_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_mint_green_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_mint_green_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_mint_green_text_span_color);
			break;
		case 8:
			mPageBGColor = getResources().getColor(R.color.theme_old_paper_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_old_paper_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_old_paper_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_old_paper_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_old_paper_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_old_paper_text_span_color);
			break;
		case 9:
			mPageBGColor = getResources().getColor(R.color.theme_pink_page_color);
			mPageTextColor = getResources().getColor(R.color.theme_pink_text_color);
			mPageLineColor = getResources().getColor(R.color.theme_pink_line_color);
			mPageSeparatorColor = getResources().getColor(R.color.theme_pink_sep_line_color);
			mTextBackgroundSpanColor = getResources().getColor(R.color.theme_pink_text_marker_color);
			mTextForegroundSpanColor = getResources().getColor(R.color.theme_pink_text_span_color);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns mLastOpenedPage if it is below mPageCount, otherwise 0. With 10 pages, a stored page
	 * of 12 gives 0.
	 */
	private int getItemToBeSelected() {
		return mLastOpenedPage < mPageCount ? mLastOpenedPage : 0;
	}
	
	/**
	 * Replaces mPages with every stored page of the book and loads each page's style spans. It
	 * runs on the PageReadTask worker thread and also on the UI thread after restores and photo
	 * deletions.
	 */
	private void readPagesFromDB() {
		DiaryStore diaryStore = new DiaryStore(this);
		mPages = diaryStore.getAllPages(mBookID);
		
		Iterator<Page> iterator = mPages.iterator();
		while (iterator.hasNext()) {
			Page page = iterator.next();
			page.mStyles = diaryStore.getStyles(mBookID, page.mPageNumber);
		}
	}
	
	/**
	 * Shows the number of attachments on the current page, or hides the badge when there are none.
	 * It does nothing when no Page exists for the current position, so the badge keeps its last
	 * state.
	 */
	private void updateAttachmentIndicator() {
		Page page = getPage(mViewPager.getCurrentItem());
		if(page != null) {
			ArrayList<String> attachments = page.getAttachments();
			TextView textView = findViewById(R.id.attachment_counter);
			int size = attachments.size();
			if(size > 0) {
				textView.setVisibility(View.VISIBLE);
				textView.setText("" + size);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flips the current page's bookmark in DiaryStore and in the Page object, then updates the
	 * icon and hands the Page to the view. A page with no Page yet gets a new one, which is given
	 * to the view but not added to mPages.
	 */
	private void toggleBookmark() {
		int pageNum = mViewPager.getCurrentItem();

		Page page = getPage(pageNum);
		if(page == null) {
			page = new Page();
			page.mBookID = mBookID;
			page.mPageNumber = pageNum;
		}

		PageView view = (PageView) mPageAdapter.findViewForPosition(pageNum);
		
		mBookmarkIcon = view.findViewById(R.id.bookmark_icon);
		
		if(page.mIsBookmarked) {
			mBookmarkIcon.setImageResource(R.drawable.bookmark_none);
			removeBookmark(pageNum);
			
			setBookmarkIconState(view, false);
			page.mIsBookmarked = false;
		} else {
			mBookmarkIcon.setImageResource(R.drawable.bookmark);
			addBookmark(pageNum);
			
			setBookmarkIconState(view, true);
			page.mIsBookmarked = true;
		}
		view.setPage(page);
	}

	private void addBookmark(int page) {
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.toggleBookmark(page, mBookID, true);
	}

	private void removeBookmark(int page) {
		DiaryStore diaryStore = new DiaryStore(this);
		diaryStore.toggleBookmark(page, mBookID, false);
	}

	@Override
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	@Override
	public void onMenuItemClick(int menuId, View popupAnchor) {
		switch (menuId) {
		case R.id.diary_menu_item_search:
			onSearchRequested();
			hideFontSizeSlider();
			onAttachmentMenuClick(true);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			break;
		case R.id.diary_menu_item_view_all:
			hideFontSizeSlider();
			mIndexDrawerLayout.openDrawer(Gravity.LEFT);
			onMoreMenuClick(true);
			onStyleMenuClick(true);
			onAttachmentMenuClick(true);
			break;

		case R.id.diary_menu_item_font_style:
			startActivityForResult(new Intent(this,
					FontStyleActivity.class), FONT_CHANGE_REQCODE);
			onStyleMenuClick(false);
			onAttachmentMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.diary_menu_item_font_size:
			onStyleMenuClick(false);
			onFontSizeMenuClick();
			onAttachmentMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.diary_menu_item_edit_mode:
			toggleEditMode(false);
			onAttachmentMenuClick(true);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.menu_text_to_speech:
			read();
			onAttachmentMenuClick(true);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.diary_menu_item_share_page:
			share();
			onAttachmentMenuClick(true);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.diary_menu_item_page_theme:
			Intent themeIntent = new Intent(
					this, ThemeSelectorActivity.class);
			themeIntent.putExtra("themeId", mThemeID);
			startActivityForResult(themeIntent, THEME_CHANGE_REQCODE);
			onStyleMenuClick(false);
			onAttachmentMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.diary_menu_item_style:
			hideFontSizeSlider();
			onStyleMenuClick(false);
			onAttachmentMenuClick(true);
			onMoreMenuClick(true);
			break;
			
		case R.id.menu_convert_to_pdf:
			convertToPDF();
			break;
			
		case R.id.diary_menu_item_attach:
			onAttachmentMenuClick(false);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			hideFontSizeSlider();
			break;
			
		case R.id.diary_menu_attach_image:
			attachPhoto();
			onAttachmentMenuClick(false);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			hideFontSizeSlider();
			break;

		case R.id.diary_menu_attach_drawing:
			showDrawingCanvas();
			hideFontSizeSlider();
			onAttachmentMenuClick(true);
			onStyleMenuClick(true);
			onMoreMenuClick(true);
			break;

		case R.id.diary_menu_more:
			onMoreMenuClick(false);
			onStyleMenuClick(true);
			onAttachmentMenuClick(true);
			break;

		// "All" clears the three filter checkboxes, so updateIndexFilters falls through to showing
		// every record.
		case R.id.index_filter_all:
			((CheckBox) findViewById(R.id.index_filter_bookmark)).setChecked(false);
			((CheckBox) findViewById(R.id.index_filter_attachments)).setChecked(false);
			((CheckBox) findViewById(R.id.index_filter_drawings)).setChecked(false);
			updateIndexFilters();
			break;
			
		default:
			break;
		}			
	}
	
	@Override
	public void onMenuItemChecked(int menuId, boolean isChecked) {
		if(menuId == R.id.diary_menu_item_edit_mode) {
			// Edit mode flips from the stored preference, not from isChecked, so the checked state
			// only triggers the toggle.
			toggleEditMode(isChecked);
			hideFontSizeSlider();
		} else if (menuId == R.id.top_menu_bold) {
			if (mViewPager != null && mPageAdapter != null) {
				PageView pv = getPageView();
				if (pv != null) {
					if (isChecked) {
						pv.style |= Typeface.BOLD;
					} else {
						pv.style &= Typeface.ITALIC;
					}
				}
			}
		} else if (menuId == R.id.top_menu_italics) {
			PageView pv = getPageView();
			if (pv != null) {
				if (isChecked) {
					pv.style |= Typeface.ITALIC;
				} else {
					pv.style &= Typeface.BOLD;
				}
			}
		}else if (menuId == R.id.top_menu_text_highlight) {
			PageView pv = getPageView();
			if (pv != null) {
				if (isChecked) {
					// Highlight and text colour take the theme's current span colours when
					// switched on. Switching off only clears the flag and leaves the colour as it
					// was.
					pv.mBackgroundSpanON = true;
					pv.mBackgroundSpanColor = DiaryActivity.mTextBackgroundSpanColor;
				} else {
					pv.mBackgroundSpanON = false;
				}
			}
		} else if (menuId == R.id.top_menu_text_color) {
			PageView pv = getPageView();
			if (pv != null) {
				if (isChecked) {
					pv.mForegroundSpanON = true;
					pv.mForegroundSpanColor = DiaryActivity.mTextForegroundSpanColor;
				} else {
					pv.mForegroundSpanON = false;
				}
			}
		} else if(menuId == R.id.index_filter_bookmark || menuId == R.id.index_filter_attachments
				|| menuId == R.id.index_filter_drawings) {
			updateIndexFilters();
		}
	}
	
	/**
	 * Returns the live view for the current item, or null while the pager is not built or the
	 * position has no view yet.
	 */
	PageView getPageView() {
		PageView pv = null;
		if (mPageAdapter != null && mViewPager != null) {
			View v = mPageAdapter.findViewForPosition(mViewPager.getCurrentItem());
			if (v != null) {
				pv = (PageView) v; 
			}
		}
		return pv;
	}
	
	/**
	 * Rebuilds mFilteredRecords as the union of the checked filters: bookmarked pages, pages with
	 * attachments and pages with a drawing, each added once. When no filter is checked, every
	 * index record is shown.
	 */
	void updateIndexFilters() {
		mFilteredRecords.clear();
		
		boolean appendAll = true;
		
		CheckBox bookMarkView = findViewById(R.id.index_filter_bookmark);
		if(bookMarkView.isChecked()) {
			Iterator<Page> iterator = mIndexRecords.iterator();
			while (iterator.hasNext()) {
				Page page = iterator.next();
				if(page.mIsBookmarked) {
					mFilteredRecords.add(page);
				}
			}
			
			appendAll = false;
		}
		
		CheckBox attachmentsView = findViewById(R.id.index_filter_attachments);
		
		if(attachmentsView.isChecked()) {
			Iterator<Page> iterator = mIndexRecords.iterator();
			while (iterator.hasNext()) {
				Page page = iterator.next();
				// The contains check keeps a page that matches several filters from being listed
				// twice.
				if(!TextUtils.isEmpty(page.mAttachment) && !mFilteredRecords.contains(page)) {
					mFilteredRecords.add(page);
				}
			}
			
			appendAll = false;
		}
		
		CheckBox drawingsView = findViewById(R.id.index_filter_drawings);
		
		if(drawingsView.isChecked()) {
			Iterator<Page> iterator = mIndexRecords.iterator();
			while (iterator.hasNext()) {
				Page page = iterator.next();
				if(!TextUtils.isEmpty(page.mDrawingFile) && !mFilteredRecords.contains(page)) {
					mFilteredRecords.add(page);
				}
			}
			
			appendAll = false;
		}
		
		if(appendAll) {
			mFilteredRecords.addAll(mIndexRecords);
		}
		
		mIndexAdapter.notifyDataSetChanged();
	}

	/**
	 * Open state of the three slide-up panels: style, attach and more.
	 */
	boolean moreFontMenuVisible = false;
	boolean moreAttachMenuVisible = false;
	boolean moreMoreMenuVisible = false;

	/**
	 * Animates one panel child per message: what 1 slides it up and makes it VISIBLE when the
	 * animation ends, what 2 slides it down and makes it INVISIBLE when the animation ends. arg1
	 * is the child index and picks one of three animations; index 3 or higher is ignored, so only
	 * the first three children animate.
	 */
	Handler mMenuItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Animation anim;
			switch(msg.what) {
			case 1:
				final int show[] = new int[]{R.anim.slide_up_300, R.anim.slide_up_200, R.anim.slide_up};
				final View up = (View) msg.obj;
				final int showIndex = msg.arg1;
				if(showIndex >= 3) return;
				anim = AnimationUtils.loadAnimation(DiaryActivity.this, show[showIndex]);
				up.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						up.setVisibility(View.VISIBLE);
					}
				});
				
				break;
				
			case 2:
				final View down = (View) msg.obj;
				final int hide[] = new int[]{R.anim.slide_down_300, R.anim.slide_down_200, R.anim.slide_down};
				final int hideIndex = msg.arg1;
				if(hideIndex >= 3) return;
				anim = AnimationUtils.loadAnimation(DiaryActivity.this, hide[hideIndex]);
				down.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						down.setVisibility(View.INVISIBLE);
					}
				});
				
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * With close set, returns unless the panel is open; otherwise toggles the "more" panel and its
	 * icon.
	 */
	private void onMoreMenuClick(boolean close) {
		
		if(close && !moreMoreMenuVisible) return;
			
		LinearLayout moreMenuLayout = findViewById(R.id.menu_more_items);

		if(moreMoreMenuVisible) {
			hideMoreMenus(moreMenuLayout);
			moreMoreMenuVisible = false;
			
			ImageView moreImageView = findViewById(R.id.diary_menu_more);
			moreImageView.setImageResource(R.drawable.more);
		} else {
			showMoreMenus(moreMenuLayout);
			moreMoreMenuVisible = true;
			
			ImageView moreImageView = findViewById(R.id.diary_menu_more);
			moreImageView.setImageResource(R.drawable.more_active);
		}
	}
	
	private void onAttachmentMenuClick(boolean close) {
		
		if(close && !moreAttachMenuVisible) return;
		
		LinearLayout moreMenuLayout = findViewById(R.id.menu_more_attach);

		if(moreAttachMenuVisible) {
			hideMoreMenus(moreMenuLayout);
			moreAttachMenuVisible = false;
			
			ImageView attachView = findViewById(R.id.diary_menu_item_attach);
			attachView.setImageResource(R.drawable.menu_attach);
		} else {
			showMoreMenus(moreMenuLayout);
			moreAttachMenuVisible = true;
			
			ImageView attachView = findViewById(R.id.diary_menu_item_attach);
			attachView.setImageResource(R.drawable.attach_active);
		}
	}

	private void onStyleMenuClick(boolean close) {
		
		if(close && !moreFontMenuVisible) return;
		
		LinearLayout moreMenuLayout = findViewById(R.id.menu_more_styles);

		if(moreFontMenuVisible) {
			hideMoreMenus(moreMenuLayout);
			moreFontMenuVisible = false;
			
			ImageView styleView = findViewById(R.id.diary_menu_item_style);
			styleView.setImageResource(R.drawable.style);
		} else {
			ImageView styleView = findViewById(R.id.diary_menu_item_style);
			styleView.setImageResource(R.drawable.style_active);
			
			showMoreMenus(moreMenuLayout);
			moreFontMenuVisible = true;
		}
	}
	
	/**
	 * Posts a hide message for each child, delayed 50 ms times its index: 0, 50 and 100 ms for
	 * three children. A child with a non-empty String tag is skipped but still counts toward the
	 * delay. A tag that is not a String would fail the cast.
	 */
	private void hideMoreMenus(LinearLayout moreMenuLayout) {
		int count = moreMenuLayout.getChildCount();
		int delayStep = 0;
		
		for(int i=0; i<count; i++) {
			View childView = moreMenuLayout.getChildAt(i);
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = childView;
			msg.arg1 = i;
			
			if(TextUtils.isEmpty((String) childView.getTag())) {
				mMenuItemHandler.sendMessageDelayed(msg, delayStep * 50);
			}
			delayStep++;
		}
	}
	
	/**
	 * Mirror of hideMoreMenus that posts show messages with the same 50 ms stagger and tag rule.
	 */
	private void showMoreMenus(LinearLayout moreMenuLayout) {
		int count = moreMenuLayout.getChildCount();
		int delayStep = 0;
		for(int i=0; i<count; i++) {
			View childView = moreMenuLayout.getChildAt(i);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = childView;
			msg.arg1 = i;
			
			if(TextUtils.isEmpty((String) childView.getTag())) {
				mMenuItemHandler.sendMessageDelayed(msg, delayStep * 50);
			}
			delayStep++;
		}
	}

	/**
	 * Sets the slider to the current page's size and shows or hides it. Each call replaces the
	 * change listener, which keeps the page and position captured at that moment.
	 */
	private void onFontSizeMenuClick() {
		final int pageNumber = mViewPager.getCurrentItem();
		
		final PageView page = (PageView) mPageAdapter.findViewForPosition(pageNumber);
		final float scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
		// set the current font size to slider
		mFontSizeSlider.setFontSize(page.getEditorFontSize());
		
		mFontSizeSlider.toggleVisibility();
		
		final DiaryStore diaryStore = new DiaryStore(this);
		
		// set the listener for on font size change
		mFontSizeSlider.setFontSizeChangeListener(
			new FontSizeSlider.FontSizeChangeListener() {
				
				@Override
				public void onFontSizeChange(int newSize) {
					// set the new font size for the current page font size
					mDefaultFontSize = newSize;
					mDefaultFontSize /= scaledDensity;
					page.setEditorFontSize(mDefaultFontSize);
					
					// save the new settings in DB
					diaryStore.putFontSize(mBookID, newSize);
					
					applyFontSize(pageNumber);
				}
			});
	}

	/**
	 * Applies mDefaultFontSize to the pages either side of the given one. The caller has already
	 * set the page itself, and positions outside the adapter are skipped.
	 */
	private void applyFontSize(int page) {
		
		// let's update the adjacent pages as well
		int prev = page - 1;
		if(prev >= 0 && prev < mPageAdapter.getCount()) {
			PageView pageView = (PageView) mPageAdapter.findViewForPosition(prev);
			if(pageView != null) {
				pageView.setEditorFontSize(mDefaultFontSize);
			}
		}
		
		int next = page + 1;
		if(next >= 0 && next < mPageAdapter.getCount()) {
			PageView pageView = (PageView) mPageAdapter.findViewForPosition(next);
			if(pageView != null) {
				pageView.setEditorFontSize(mDefaultFontSize);
			}
		}
	}
	
	private void hideFontSizeSlider() {
		if(mFontSizeSlider != null) {
			mFontSizeSlider.hide();
		}
	}
	
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				Locale locale = Locale.getDefault();

				if (locale != null) {
					mTTS.setLanguage(locale);
					mIsTTSExists = true;
				}
			} else {
				mIsTTSExists = false;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Converts the editor's styled text to HTML and back to a Spanned, so EXTRA_TEXT carries the
	 * formatting, and offers it through a chooser-less ACTION_SEND. A missing handler is only
	 * logged.
	 */
	public void share() {
		int page = mViewPager.getCurrentItem();
		PageView pageView = (PageView) mPageAdapter.findViewForPosition(page);
		EditText editor = pageView.getEditor();
		
		String html = Html.toHtml(editor.getText());
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
		shareIntent.setType("text/html");
		try {
			startActivity(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works as a toggle: stops speech if it is playing, otherwise speaks the current page's text,
	 * replacing anything queued. An empty page speaks nothing. When the engine did not start, it
	 * shows an error dialog.
	 */
	public void read() {
		if (mIsTTSExists) {
			if (mTTS != null) {
				if (mTTS.isSpeaking()) {
					mTTS.stop();
				} else {
					int page = mViewPager.getCurrentItem();
					PageView pageView = (PageView) mPageAdapter.findViewForPosition(page);
					EditText editor = pageView.getEditor();
					String text = editor.getText().toString();
					if (!TextUtils.isEmpty(text))
						mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		} else {
			Log.d(TAG, "TTS NULL");
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			builder.setTitle(getString(R.string.tts_error));
			builder.setMessage(getString(R.string.tts_error_info));
			builder.setNegativeButton(getString(R.string.ok), null);
			builder.show();
		}
	}


	/**
	 * Flips between read-only and writable based on the stored preference, then updates the icon,
	 * the menu state, the preference and the current page and its neighbours. The neighbour walk
	 * visits i, i-1, then i+1, the same way savePageContent does.
	 */
	private void toggleEditMode(boolean isChecked) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean isEditMode = preferences.getBoolean("isEditmode", false);
		
		if(!isEditMode) {
			// Makes the page to be Read-Only page
			ImageView imageView = findViewById(R.id.diary_menu_item_edit_mode);
			imageView.setImageResource(R.drawable.lock_text);
			
			mIsReadOnly = true;
			
			mMenu.setEditButtonState(true);
			
			Toast.makeText(this, "Changed to Read-Only mode", Toast.LENGTH_SHORT).show();
			
		} else {
			// Makes the page writable
			ImageView imageView = findViewById(R.id.diary_menu_item_edit_mode);
			imageView.setImageResource(R.drawable.edit_text);

			mMenu.setEditButtonState(false);

			Toast.makeText(this, "Changed to Read-Write mode", Toast.LENGTH_SHORT).show();

			mIsReadOnly =  false;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isEditmode", mIsReadOnly);
		editor.commit();
		
		if(mViewPager != null && mPageAdapter != null) {
			int i = mViewPager.getCurrentItem();
			PageView pv = (PageView) mPageAdapter.findViewForPosition(i);
			if(pv != null) {
				pv.setReadonly(mIsReadOnly);
			}
			
			i = i - 1;
			if(i >= 0 && i < mPageAdapter.getCount()) {
				pv = (PageView) mPageAdapter.findViewForPosition(i);
				if(pv != null) {
					pv.setReadonly(mIsReadOnly);
				}
			}
			
			i = i + 2;
			if(i >= 0 && i < mPageAdapter.getCount()) {
				pv = (PageView) mPageAdapter.findViewForPosition(i);
				if(pv != null) {
					pv.setReadonly(mIsReadOnly);
				}
			}
		}
	}

	/**
	 * Hides the keyboard and opens the drawing canvas with the page's stored drawing file name.
	 * The result comes back as DRAWING_REQUEST.
	 */
	private void showDrawingCanvas() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		// check for prvs drawing if any
		int page = mViewPager.getCurrentItem();
		DiaryStore diaryStore = new DiaryStore(this);
		String prvsDrawing = diaryStore.getPageDrawingFile(page, mBookID);

		Intent intent = new Intent(this, DiaryCanvasActivity.class);
		intent.putExtra("prvs_drawing_file", prvsDrawing);
		startActivityForResult(intent, DRAWING_REQUEST);
	}

	private void loadPrvsPage() {
		// Moves one page back with animation; ViewPager keeps the position at 0 when already on
		// the first page.
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
	}

	@Override
	public void onPageEdited(PageView page) {
	}

	/**
	 * Runnable that copies mPages at start and saves the text and spans of each page that has
	 * content or attachments.
	 */
	class PageSaveTask implements Runnable {

		Context mContext;

		public PageSaveTask(Context c) {
			mContext = c;
		}

		@Override
		public void run() {
			ArrayList<Page> tobeSaved = new ArrayList<Page>();
			tobeSaved.addAll(mPages);

			DiaryStore diaryStore = new DiaryStore(mContext);
			Iterator<Page> iterator = tobeSaved.iterator();

			while (iterator.hasNext()) {
				Page page = iterator.next();

				if(!TextUtils.isEmpty(page.mContent) 
						|| page.getAttachments().size() > 0) {
					
					diaryStore.savePageContent(page.mPageNumber, page.mBookID, page.mContent);
					diaryStore.updateStyleSpans(page.mStyles, page.mPageNumber, page.mBookID);
				}
			}
		}
	}

	/**
	 * Applies the style toggles as they are shown to the page now selected, so that what is typed
	 * there takes the style the top menu shows.
	 */
	void updateTextSpanStates() {
		int[] toggles = { R.id.top_menu_bold, R.id.top_menu_italics, R.id.top_menu_text_highlight, R.id.top_menu_text_color };
		for (int id : toggles) {
			onMenuItemChecked(id, ((CheckBox) findViewById(id)).isChecked());
		}
	}

	/**
	 * Supplies one PageView per position and records it in a position-to-view map. Other methods
	 * find live pages only through that map. The count is mPageCount, whether or not a page has
	 * stored data.
	 */
	private class PageAdapter extends PagerAdapter {

		Map<Integer,PageView> views = new HashMap<Integer, PageView>();
		 
		@Override
		public int getCount() {
			return mPageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Log.d(TAG, "=================================================" + " " + position);
			// Each page is freshly inflated and wired to this activity, themed and sized from the
			// current fields, then bound to its Page.
			PageView pageView = (PageView) getLayoutInflater().inflate(R.layout.page, null);
			pageView.setPageEditListener(DiaryActivity.this);

			mBookmarkIcon = pageView.findViewById(R.id.bookmark_icon);
			mBookmarkIcon.setOnClickListener(DiaryActivity.this);
			
			TextView pageTitle = pageView.findViewById(R.id.page_title);
			pageTitle.setOnClickListener(DiaryActivity.this);

			setThemeColorValues(mThemeID);
			setTheme(pageView);
			
			pageView.setEditorFontSize(mDefaultFontSize);
			pageView.setFont(mFontID);
			// set the page readonly mode
			pageView.setReadonly(mIsReadOnly);
			
			Page page = getPage(position);
			// A position with no stored page gets an empty Page, which is added to mPages so later
			// lookups and saves find it.
			if(page == null) {
				// page number 0 for 1 index
				page = new Page();
				page.mPageNumber = position;
				page.mBookID = mBookID;
				mPages.add(page);
			}
			
			pageView.updateUI(page, mPageHandler);
			
			// All pages share the top-menu toggle views, so the editor can reflect and change the
			// same controls.
			pageView.mEditor.setBoldToggleButton(findViewById(R.id.top_menu_bold));
			pageView.mEditor.setItalicsToggleButton(findViewById(R.id.top_menu_italics));
			pageView.mEditor.setBackgroundSpanToggleButton(findViewById(R.id.top_menu_text_highlight));
			pageView.mEditor.setForegroundSpanToggleButton(findViewById(R.id.top_menu_text_color));
			
			
			// Adding at index 0 stacks each new page under the earlier ones in the container.
			container.addView(pageView, 0);

			updateAttachmentIndicator();
			views.put(position, pageView);
			
			return pageView;
		}
		 
		/**
		 * The position leaves views at once, here on the UI thread, unless a new view already
		 * holds it. The removed view is then saved on a new thread.
		 */
		@Override
		public void destroyItem(ViewGroup container, final int position, final Object object) {
			Log.d(TAG, "=============Release @view pager: " + position);
			final PageView pageView = (PageView) object;
			if(views.get(position) == pageView) {
				views.remove(position);
			}

			// The save reads the view's editor after it has been detached. It writes only when
			// both the view's Page and an mPages entry for the position exist.
			new Thread() {
				
				public void run() {
					
					if(pageView != null) {
						if(pageView.mPage != null) {
							Page page = getPage(position);
							if(page != null) {
								page.mContent = pageView.mEditor.getText().toString();
								page.mStyles = pageView.mEditor.getAllStyleSpans(page.mPageNumber);
								
								DiaryStore diaryStore = new DiaryStore(DiaryActivity.this);
								diaryStore.savePageContent(page.mPageNumber, page.mBookID, page.mContent);
								diaryStore.updateStyleSpans(page.mStyles, page.mPageNumber, page.mBookID);
							}
						}
					}
				};
			}.start();
			container.removeView((View) object);
			
		}
		
		/**
		 * Returns null for any position with no live view, including positions outside the
		 * adapter.
		 */
		public View findViewForPosition(int position) {
			return views.get(position);
		}
	}

	/**
	 * Handles the span messages for a position in arg1, always looking the Page up again so a
	 * removed page is skipped.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Persists the Page's in-memory style spans, but only when there is at least one.
			if (msg.what == MSG_UPDATE_SPAN) {
				int position = msg.arg1;
				Page page = getPage(position);
				if(page != null) {
					ArrayList<TextStyle> styles = page.getAllStyleSpans();
					if(styles.size() > 0) {
						new DiaryStore(DiaryActivity.this).updateStyleSpans(styles, page.mPageNumber, mBookID);
					}
				}
			} else if (msg.what == MSG_UPDATE_SPAN_EX) {
				int position = msg.arg1;
				Page page = getPage(position);
				if(page != null) {
					final PageView view = (PageView) mPageAdapter.findViewForPosition(position);
					if (view != null) {
						if (view.mEditor != null)
						view.mEditor.updateBackgroundAndForegroundSpans();
					}
				}
			} else if (msg.what == MSG_SET_SPAN) {
				int position = msg.arg1;
				Page page = getPage(position);
				if(page != null) {
					page.getBackgroundAndForegroundSpans();
					final PageView view = (PageView) mPageAdapter.findViewForPosition(position);
					if (view != null) {
						view.updatePageSpans();
					}
				}
			}
		};
	};
	
	private void showAboutUs() {
		Intent abtIntent = new Intent(this, AboutActivity.class);
		startActivity(abtIntent);
	}
	
	/**
	 * Passes the password, hint and "don't ask" flag to DiaryStore.persistPassword.
	 */
	private void savePassword(String password, String hint, boolean dontAsk) {
		new DiaryStore(this).persistPassword(password, hint, dontAsk);
	}
	
	boolean isNewPassword = true;
	
	private void loadNextPage() {
	}

	private void onAttach() {
	}
	
	/**
	 * List item holding a label and an icon resource id. pos is set only by the three-argument
	 * constructor, otherwise it stays 0.
	 */
	public static class Item {
		
		public final String text;
		public final int icon;
		
		public int pos;
		
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		
		public Item(String text, Integer icon, int pos) {
			this.text = text;
			this.icon = icon;
			this.pos  = pos;
		}
		
		@Override
		public String toString() {
			// The label is returned so an adapter that uses toString shows the text.
			return text;
		}
	}
	
	/**
	 * Only the file name, without the directory, is stored as the page's drawing.
	 */
	private void savePageDrawing(int page, String drawFileName) {
		DiaryStore diaryStore = new DiaryStore(this);
		File file = new File(drawFileName);
		diaryStore.savePageDrawing(page, mBookID, file.getName());
	}
	
	/**
	 * Finds a MIME type from the file name, falling back to the part after the last dot. Either
	 * way the result is never null: an empty name or failed lookup gives "". A name without a dot
	 * makes lastIndexOf return -1, so the whole name is used as the extension.
	 */
	public static String getMimeType(String fileName) {
		String mimeType;
		if(!TextUtils.isEmpty(fileName)) {
			try {
				mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
				// An unknown name gives null, which the extension lookup below takes too.
				if(mimeType == null) throw new IllegalArgumentException("no type for " + fileName);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				} catch (Exception e1) {
					e.printStackTrace();
					mimeType = "";
				}
			}
		} else {
			mimeType = "";
		}
		
		return !TextUtils.isEmpty(mimeType) ? mimeType : "";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACTIVITY_SAVE_PDF) {
			if(resultCode == RESULT_OK) {
				new PDFExporter().execute(data.getData());
			}
		}
		
		if(data != null) {
			if(requestCode == THEME_CHANGE_REQCODE) {
				int themeId = data.getIntExtra("themeId", 1);
				if(mThemeID != themeId) {
					applyTheme(themeId);
				}
			}

			if(requestCode == FONT_CHANGE_REQCODE) {
				int fontId = data.getIntExtra("fontId", 1);
				// The id is read a second time with the same default, so the value applied is the
				// one just compared.
				if(mFontID != fontId) {
					fontId = data.getIntExtra("fontId", 1);
					applyFont(fontId);
				}
			}
			
			// The attachment screen reports whether anything changed; only then is the page's list
			// rebuilt from the returned names.
			if(requestCode == ATTACHMENT_VIEW_REQUEST) {
				boolean isChanged = data.getBooleanExtra("isChanged", false);
				if(isChanged) {
					ArrayList<String> attachments = data.getStringArrayListExtra("attachments");
					updatePageAttachments(attachments);
				}
			}
			
			if(requestCode == SETTINGS_REQUEST) {
				try {
					boolean isThemeChanged 	= data.getBooleanExtra("isThemeChanged", false);
					boolean isRestore 		= data.getBooleanExtra("isRestore", false);
					boolean isFontChanged 	= data.getBooleanExtra("isFontChanged", false);
					
					if(isThemeChanged) {
						int themeId = data.getIntExtra("themeId", 1);
						applyTheme(themeId);
					}
					
					if(isFontChanged) {
						int fontId = data.getIntExtra("fontId", 1);
						applyFont(fontId);
					} 
					
					// After a restore, pages are re-read and the same adapter is set again, which
					// makes ViewPager drop and recreate its pages from the new data. The saved
					// position is then restored.
					if(isRestore) {
						mTodaysItem = mViewPager.getCurrentItem();
						readPagesFromDB();
						mViewPager.setAdapter(mPageAdapter);
						mViewPager.setCurrentItem(mTodaysItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(requestCode == GALLERY_REQUEST) {
				// add the attachment to the page
				try {
					Uri uri = data.getData();
					// First tries to copy the picked file into the private attachment folder. If
					// that fails, it falls back to the MediaStore DATA column and accepts only
					// image MIME types.
					File file = saveFileFromUri(data.getData());
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = null;
					if(file == null) {
						Log.d("Diary", "gallery uri : " + uri.getPath());
						cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					}
					if (file != null) {
						addAttachment(file.getName());
					} else if(cursor != null) {  
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String fileName = cursor.getString(columnIndex);
						String mimeType = getMimeType(fileName);
						cursor.close();
						
						if(mimeType.contains("image")) {
							addAttachment(fileName);
						} else {
							Toast.makeText(this, "This type of file can not be attached", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, "Failed to attach the file!", Toast.LENGTH_LONG).show();
					}
				} catch (SecurityException e) {
					// A SecurityException here leads to the storage permission request. The user
					// must then pick the image again, as onRequestPermissionsResult says.
					requestPermission(PERMISSION_FILE_ACCESS);
				}
			} else if(requestCode == DRAWING_REQUEST) {
				try {
					String drawFileName = data.getStringExtra("drawing_file");
					boolean isDelete = data.getBooleanExtra("isDelete", false);
					// A non-empty name becomes the page's drawing. An empty name with isDelete
					// removes the stored drawing and copies that empty name into the Page.
					if(!TextUtils.isEmpty(drawFileName)) {
						// set the drawing of the page
						mVisibleItem = mViewPager.getCurrentItem();
						
						PageView pageView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem);
						savePageDrawing(mVisibleItem, drawFileName);
						pageView.setDrawingFile(drawFileName);
						updateAttachmentIndicator();
					} else {
						if(isDelete) {
							// delete drawing
							int pageNumber = mViewPager.getCurrentItem();
							DiaryStore store = new DiaryStore(this);
							store.removePageDrawing(pageNumber, mBookID);
							
							Page page = getPage(pageNumber);
							if(page != null) {
								page.mDrawingFile = drawFileName;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if(requestCode == GALLERY_REQUEST) {
				Toast.makeText(this, "File could not be attached!", Toast.LENGTH_LONG).show();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private static final int PERMISSION_FILE_ACCESS = 1;
	/**
	 * Requests both storage permissions when either is missing. Returns true if a request was made
	 * and false if both were already granted.
	 */
	private boolean requestPermission(int type) {
		// check for two permissions 
		int writePerms = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPerms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		
		if(readPerms != PackageManager.PERMISSION_GRANTED || writePerms != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
			
			ActivityCompat.requestPermissions(this, permissions, type);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_FILE_ACCESS:
			if(allGranted(permissions, grantResults)) {
				showError("Please attach the image again", null);
			} else {
				showError("Please provide permission before using the feature", null);
			}
			break;
		}
	}
	
	/**
	 * True only when every result is PERMISSION_GRANTED; empty arrays give true.
	 */
	private boolean allGranted(String[] permissions, int[] grantResults) {
		boolean isGranted = true;
		for(int i=0, size=permissions.length; i<size; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				isGranted = false;
			}
		}
		
		return isGranted;
	}
	
	/**
	 * Records the file name on the visible page's Page and in DiaryStore, then refreshes the
	 * counter. It shows a toast when the pager or page is not ready.
	 */
	void addAttachment(String fileName) {
		mVisibleItem = mViewPager.getCurrentItem();
		
		if(mPageAdapter != null) {
			PageView pageView = (PageView) mPageAdapter.findViewForPosition(mVisibleItem);
			if(pageView != null && pageView.mPage != null) {
				pageView.mPage.setAttachment(fileName);
				savePageAttachment(mVisibleItem, fileName);
				updateAttachmentIndicator();
			} else {
				Toast.makeText(this, "Unexpected error occurred!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Unexpected error occurred!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Copies the Uri's content into the attachment folder and shrinks it if resizeImage returns a
	 * file. Returns the saved file, or null on any I/O failure.
	 */
	File saveFileFromUri(Uri uri) {
		String fileName = queryName(getContentResolver(), uri);
		// getName drops any directory parts in the provider's display name. An existing file or a
		// path that resolves outside the folder switches to a generated unique name.
		File attachment = new File(mAttachmentFolder, new File(fileName).getName());
		if(attachment.exists() || !isInFolder(attachment, mAttachmentFolder)) attachment = getUniqueFileName(mAttachmentFolder);
		
		try {
			// read from the input stream; both streams are closed when the copy ends or fails.
			try (InputStream is = getContentResolver().openInputStream(uri);
					FileOutputStream os = new FileOutputStream(attachment)) {
				int SIZE = 500;
				byte[] buffer = new byte[SIZE];
				// Copies 500 bytes at a time until read returns -1 at end of stream.
				int count = is.read(buffer, 0, SIZE);
				if(count > 0) {
					do {
						os.write(buffer, 0, count);
						count = is.read(buffer, 0, SIZE);
					} while(count > 0);
				}
			}
			
			// When resizeImage returns a file, the original EXIF is copied to it and its bytes
			// replace the original, so the returned path stays the same. If resizing returns null,
			// the full copy is kept. If the replacing fails, nothing whole is left to attach.
			File filePath = Utils.resizeImage(attachment, this);
			if(filePath != null) {
				try {
					ExifInterface oldExif = new ExifInterface(attachment);
					ExifInterface newExif = new ExifInterface(filePath);
					Utils.copyExif(oldExif, newExif);
					
					attachment.delete();
					
					Utils.copyFile(filePath.getAbsolutePath(), attachment.getAbsolutePath());
					filePath.delete();
					
					Utils.Log("copying compressed file");
				} catch (IOException e) {
					e.printStackTrace();
					attachment.delete();
					return null;
				}
			}
			
			Utils.Log("save fileName success : " + attachment.getAbsolutePath() + " fileName size : " + attachment.length()/1000 + " Kb");

			return attachment;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Compares canonical paths, so ".." or links that lead elsewhere fail. An IOException counts
	 * as outside, which sends the caller to a generated name.
	 */
	private static boolean isInFolder(File file, File folder) {
		try {
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds IMG_<year>_<month>_<day>.jpeg with Calendar.MONTH, which is zero-based, so January
	 * shows as 0. If the name is taken, it tries _1, _2 and so on until a free name is found.
	 */
	public static File getUniqueFileName(File path) {
		// name the file after year, month and day; add a counter suffix if it exists
		Calendar c = Calendar.getInstance();
		String fileName = "IMG_" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.DAY_OF_MONTH);
		
		File file = new File(path, fileName + ".jpeg");
		if(file.exists()) {
			int i = 1;
			do {
				file = new File(path, fileName + "_" + (i++) + ".jpeg");
			} while(file.exists());
		}
		
		return file;
	}
	
	/**
	 * Reads the provider's display name from the first row. The cursor is null when the resolver
	 * has no provider, as with a file Uri, and then the last path segment is used: a path ending
	 * in pic.jpg gives "pic.jpg".
	 */
	private String queryName(ContentResolver resolver, Uri uri) {
		Cursor returnCursor =
				resolver.query(uri, null, null, null, null);
		if(returnCursor == null) return uri.getLastPathSegment(); // a file Uri has no provider to ask
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		returnCursor.moveToFirst();
		String name = returnCursor.getString(nameIndex);
		returnCursor.close();
		return name;
	}
	

	/**
	 * Returns the file path and MIME type of the Uri's first row, or null when the query gives no
	 * cursor. managedQuery leaves the cursor to the activity's lifecycle, so it is not closed
	 * here.
	 */
	public String[] getRealPathFromURI(Uri contentUri) {

	      String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
	      @SuppressWarnings("deprecation")
	      Cursor cursor = managedQuery( contentUri,
	                      proj, // Which columns to return
	                      null,       // WHERE clause; which rows to return (all rows)
	                      null,       // WHERE clause selection arguments (none)
	                      null); // Order-by clause (ascending by name)
	      
	      if(cursor == null)
	    	  return null;
	      
	      int fileColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	      int mimeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
	      
	      cursor.moveToFirst();

	      String[] info = new String[2];
	      info[0] = cursor.getString(fileColumnIndex);
	      info[1] = cursor.getString(mimeColumnIndex);

	      return info;

	  }
	
	/**
	 * Converts dp to pixels with the screen density: 200dp at density 2.0 is 400 pixels.
	 */
	public static float dpToPx(Context ctx, float dp) {
	    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	/**
	 * Applies the current colours to a newly inflated page and rules its lines only for the lines
	 * page style. It is skipped when the view or its editor is missing.
	 */
	private void setTheme(PageView pageView) {
		
		if(pageView == null || pageView.getEditor() == null) {
			return;
		}
		
		pageView.setBackgroundColor(mPageBGColor);
		pageView.getEditor().setBackgroundColor(mPageBGColor);
		pageView.getEditor().setLineColor(mPageLineColor);
		pageView.getEditor().setFontColor(mPageTextColor);
		pageView.getEditor().mIsRuled = (mPageStyle == Constants.PAGE_STYLE_LINES);
		setPageHeaderTheme(pageView);
	}

	@Override
	public void onPhotoView(PageView page, String photo) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			// A file:// Uri may not leave the app; the photo is shared through the FileProvider.
			intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), new File(photo)), "image/*");
			// The read grant lets the viewer open the provider Uri. Any failure, including a path
			// outside the provider's configured paths, ends in the toast.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "The photo could not be opened", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPhotoDelete(final PageView page) {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this, R.style.AppThemeEx);
		
		builder.setTitle("Delete Attachment");
		builder.setMessage("Are you sure you want to delete the Attachment?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mVisibleItem = mViewPager.getCurrentItem();
				
				ArrayList<PageView.Attachment> attachments = page.mAttachments;
				final int lastIndex = attachments.size() - 1;

				removeAttachment(mVisibleItem, attachments.get(lastIndex).mUrl);
				page.removeTopmostAttachment();
				
				// delete the page if the page is empty
				if(TextUtils.isEmpty(page.getPageContent()) && attachments.size() == 0 && TextUtils.isEmpty(page.getDrawingFile())) {
					deletePage(mViewPager.getCurrentItem());
					removePage(mViewPager.getCurrentItem());
					
					mPageAdapter.findViewForPosition(mVisibleItem).findViewById(R.id.bookmark_icon).setVisibility(View.GONE);
				}
				
				readPagesFromDB();
			}
		});
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.show();
	}
	
	@Override
	public void onPhotoDelete(PageView page, String photo) {
		mVisibleItem = mViewPager.getCurrentItem();
		
		removeAttachment(mVisibleItem, photo);
		if(TextUtils.isEmpty(page.getPageContent()) && page.mAttachments.size() == 0 && TextUtils.isEmpty(page.getDrawingFile())) {
			deletePage(mViewPager.getCurrentItem());
			removePage(mViewPager.getCurrentItem());
			
			mPageAdapter.findViewForPosition(mVisibleItem).findViewById(R.id.bookmark_icon).setVisibility(View.GONE);
		}
		
		readPagesFromDB();
	}

	@Override
	public void onPhotoReplace(PageView page) {
		attachPhoto();
	}
	
	/**
	 * Opens an image picker with ACTION_PICK; the result arrives as GALLERY_REQUEST. When no app
	 * handles the pick, nothing happens.
	 */
	private void attachPhoto() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_PICK);

		try {
			startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * Copies the internal PDF into the Uri chosen in the document picker on a worker thread, then
	 * offers to view it. Failure shows the "not saved" error.
	 */
	class PDFExporter extends AsyncTask<Uri, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Uri... params) {
			try {
				writeToFile(params[0]);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result) {
				showError(getString(R.string.pdf_not_saved), null);
				return;
			}
			showError(null, getString(R.string.pdf_saved), getString(R.string.view_file), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mShare false makes FileShareSetup open the file in a viewer instead of
					// sending it.
					FileShareSetup setup = new FileShareSetup();
					setup.mFile = mInternalPdfFile;
					setup.mShare = false;
					
					setup.execute();
				}
			}, getString(R.string.ok), null);
			
			super.onPostExecute(result);
		}
		
		/**
		 * Closing the file descriptor is what tells the document provider the write is complete;
		 * it and the streams are closed when the copy ends or fails.
		 */
		void writeToFile(Uri uri) throws IOException {
			try (ParcelFileDescriptor pfd = getContentResolver().
					openFileDescriptor(uri, "w");
					FileOutputStream fileOutputStream =
							new FileOutputStream(pfd.getFileDescriptor());
					FileInputStream isr = new FileInputStream(new File(mInternalPdfFile))) {
				
				int SIZE = 500;
				byte[] buffer = new byte[SIZE];
				int count = isr.read(buffer, 0, SIZE);
				if(count > 0) {
					do {
						fileOutputStream.write(buffer, 0, count);
						count = isr.read(buffer, 0, SIZE);
					} while(count > 0);
				}
			}
		}
	}
	
	/**
	 * Reads only the bounds first, then decodes with the largest power-of-two sample size that
	 * keeps both halved sides at or above maxSize. For 4000x3000 with maxSize 500: scale 2 passes
	 * (1000, 750), scale 4 fails on height (375), so scale is 4 and the bitmap is about 1000x750.
	 * Returns null on any error.
	 */
	public static Bitmap decodeFile(File file, int maxSize){
	    try {
	 
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        try (FileInputStream in = new FileInputStream(file)) {
	            BitmapFactory.decodeStream(in, null, o);
	        }
	        //Find the correct scale value. It should be the power of 2.
	        int scale=1;
	        while(o.outWidth/scale/2>=maxSize && o.outHeight/scale/2>=maxSize) 
	            scale*=2;
	        	
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        try (FileInputStream in = new FileInputStream(file)) {
	            return BitmapFactory.decodeStream(in, null, o2);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	/**
	 * Jumps to the page sent in a search result's "id" extra, defaulting to page 0.
	 */
	private class SearchResultReceiver  extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int page = intent.getIntExtra("id", 0);
			mViewPager.setCurrentItem(page, true);
		}
	}
	
	private SearchResultReceiver mSearchReceiver;
	
	/**
	 * Registered once in init and unregistered in finish, through the app-local
	 * LocalBroadcastManager.
	 */
	private void registerReceivers() {
		mSearchReceiver = new SearchResultReceiver();
		IntentFilter filter = new IntentFilter(SEARCH_RESULT_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mSearchReceiver, filter);
	}
	
	/**
	 * Encrypts the key with a Crypter built from the package name and a fixed suffix and writes it
	 * to the private file "hash". Returns the encrypted text, or "" if encryption throws.
	 */
	private String savePayKey(String paykey) {
		String nhash = "";
		
		try {
			Crypter crypter = new Crypter(this.getPackageName() + "diary");
			nhash = crypter.encrypt(paykey);
			
			FileOutputStream fos = openFileOutput("hash", Context.MODE_PRIVATE);
			fos.write(nhash.getBytes());
			fos.close();
			
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nhash;
	}
	
	@SuppressWarnings("deprecation")
	private boolean hasValidPaymentDetails(String paykey) {
		String deviceId = "";
		
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String query = String.format("http://www.diary-server.example/webserver/diary/server_diary.php?command=getdoninfo&deviceid=%s", deviceId);
		String response = "";
		try {
			URL url = new URL(query);
			URLConnection conn = url.openConnection();
		    
		    conn.setDoInput (true);
		    conn.setDoOutput (true);
		    conn.setUseCaches (false);

		    conn.setRequestProperty("Content-Type",
		      "application/x-www-form-urlencoded");

		    DataOutputStream printout = new DataOutputStream(conn.getOutputStream ());
		    printout.flush ();
		    printout.close ();
		    
		    DataInputStream input = new DataInputStream(conn.getInputStream());
		    
		    String str = "";
		    while(null != ((str = input.readLine()))) {
		    	response += str;
		    }
		    
		    input.close();
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return parseResponse(paykey, deviceId, response);
	}
	
	/**
	 * An empty reply is false. When the JSON has "deviceid", only its case-insensitive match with
	 * this device decides the result. Otherwise the result is whether "paymentkey" matches the
	 * given key, ignoring case. Malformed JSON gives false.
	 */
	private boolean parseResponse(String paykey, String deviceId, String response) {
		boolean isPaid = false;
		
		if(TextUtils.isEmpty(response))
			return false;
		
		try {
			// parse the response
			JSONObject object = new JSONObject(response);
			
			isPaid = object.has("paymentkey") && (object.getString("paymentkey").compareToIgnoreCase(paykey) == 0);
			
			if(object.has("deviceid")) {
				return object.getString("deviceid").compareToIgnoreCase(deviceId) == 0;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isPaid;
	}

	/**
	 * Opens the file through a FileProvider Uri whose authority is the package name. The MIME type
	 * comes from the provider, and read permission is granted to the viewer.
	 */
	void viewFile(String filePath) {
		
		Utils.Log("viewFile : " + filePath);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri photoUri = FileProvider.getUriForFile(this, getPackageName(), new File(filePath));

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setDataAndType(photoUri, getContentResolver().getType(photoUri));

		String fileType = getContentResolver().getType(photoUri);
		Utils.Log("File type : " + fileType);

		try {
			startActivity(intent);
			Utils.Log("view fileName intent");
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "PDF viewer app not found!", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.page_title) {
			showTitleEditor();
		} else if(v.getId() == R.id.bookmark_icon) {
			toggleBookmark();
		}
	}
	
	/**
	 * Drives the index drawer list from mFilteredRecords; item ids are all 0.
	 */
	private class RecordListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFilteredRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilteredRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A fresh row is inflated for every in-range position instead of reusing convertView.
			if(position < mFilteredRecords.size()) {
				view = getLayoutInflater().inflate(R.layout.index_list_item, null);
				view.setTag("listitem");
			}
			
			TextView indexCount = view.findViewById(R.id.index_count);
			// Page numbers are zero-based, so page 0 is listed as 1.
			indexCount.setText("" + (mFilteredRecords.get(position).mPageNumber + 1));
			
			String title 		= mFilteredRecords.get(position).mTitle;
			SpannableStringBuilder titleBuilder = null;
			if(!TextUtils.isEmpty(title)) {
				titleBuilder = new SpannableStringBuilder(title);
			}
				
			TextView indexContent = view.findViewById(R.id.index_content);
			String content  	= mFilteredRecords.get(position).mContent;
			
			// When there is a title, the row reads "title: content" with only the title in bold.
			// For "Trip" the bold span covers characters 0 to 4.
			if(titleBuilder != null) {
				String fullContent = title + ": " + content;
				SpannableStringBuilder builder = new SpannableStringBuilder(fullContent);
				StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
			    builder.setSpan(styleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    indexContent.setText(builder);
			} else {
				indexContent.setText(content);
			}
			
			ImageView attachmentImageView = view.findViewById(R.id.index_attachment_indicator);
			if(TextUtils.isEmpty(mFilteredRecords.get(position).mAttachment)) {
				attachmentImageView.setVisibility(View.GONE);
			} else {
				attachmentImageView.setVisibility(View.VISIBLE);
			}
			
			ImageView bookmarkImageView = view.findViewById(R.id.index_bookmark_indicator);
			if(mFilteredRecords.get(position).mIsBookmarked) {
				bookmarkImageView.setVisibility(View.VISIBLE);
			} else {
				bookmarkImageView.setVisibility(View.GONE);
			}
			
			ImageView drawingIndicator = view.findViewById(R.id.index_drawing_indicator);
			if(!TextUtils.isEmpty(mFilteredRecords.get(position).mDrawingFile)) {
				drawingIndicator.setVisibility(View.VISIBLE);
			} else {
				drawingIndicator.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
	
	/**
	 * Moves the pager to the page in arg1. It is posted 600 ms after the drawer starts closing, so
	 * the jump runs after the close.
	 */
	Handler mIndexItemSelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int pageNumber = msg.arg1;
			mViewPager.setCurrentItem(pageNumber, true);
		}
	};
	
	RecordListAdapter mIndexAdapter = new RecordListAdapter(); 

	/**
	 * Saves the current page so the index sees its latest text, rebuilds the records, and sets a
	 * new adapter with the entry count. Tapping a row closes the drawer and queues the jump.
	 */
	void onShowIndex(View drawerView) {
		PageView page = (PageView) mPageAdapter.findViewForPosition(mViewPager.getCurrentItem());
		if(page != null) {
			page.savePageContent();
		}
		
		readRecords();

		ListView lv = drawerView.findViewById(R.id.index_list_view);
		mIndexAdapter = new RecordListAdapter();
		lv.setAdapter(mIndexAdapter);

		TextView countView = drawerView.findViewById(R.id.index_count);
		countView.setText(mIndexRecords.size() + " Entries");

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mIndexDrawerLayout.closeDrawer(Gravity.LEFT);
				
				Message msg = Message.obtain();
				msg.arg1 = mFilteredRecords.get(position).mPageNumber;
				mIndexItemSelHandler.sendMessageDelayed(msg, 600);
			}
		});
	}

	/**
	 * Refills mIndexRecords with non-empty pages in Page's natural order and resets the filtered
	 * list to all of them. The local records list is not used.
	 */
	private ArrayList<Page> readRecords() {
		DiaryStore diaryStore = new DiaryStore(this);
		ArrayList<DiaryRecord> records = new ArrayList<DiaryRecord>();

		mIndexRecords.clear();
		mIndexRecords.addAll(getNonEmptyPages());
		
		Collections.sort(mIndexRecords);
		
		mFilteredRecords.clear();
		mFilteredRecords.addAll(mIndexRecords);

		return mIndexRecords;
	}

	/**
	 * A page counts as non-empty when it has text or at least one attachment; a page with only a
	 * drawing is left out.
	 */
	private ArrayList<Page> getNonEmptyPages() {
		ArrayList<Page> records = new ArrayList<Page>();
		
		Iterator<Page> iterator = mPages.iterator();
		while (iterator.hasNext()) {
			Page page = iterator.next();
			
			if(!TextUtils.isEmpty(page.mContent) || page.getAttachments().size() > 0) {
				records.add(page);
			}
		}
		return records;
	}
	
	/**
	 * Static accessors for the current theme's span colours, shared by all instances.
	 */
	public static int getThemeForegroundSpanColor() {
		return mTextForegroundSpanColor;
	}
	
	public static int getThemeBackgroundSpanColor() {
		return mTextBackgroundSpanColor;
	}
	
	/**
	 * Shows a non-cancelable progress dialog, reads all pages on a worker thread, then dismisses
	 * the dialog and builds the pager on the UI thread.
	 */
	private class PageReadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		
		String mMessage;
		
		public PageReadTask(String msg) {
			dialog = new ProgressDialog(DiaryActivity.this);
			dialog.setCancelable(false);
			mMessage = msg;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(mMessage);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			onPageReadComplete();
		}
		
		@Override
		protected Void doInBackground(Void... aVoid) {
			readPagesFromDB();
			return null;
		}
	}
	
	/**
	 * After confirmation, saves the current page, takes its live text and starts PDF creation.
	 * When mPages has no entry for the position, the view's own Page is used.
	 */
	private void convertToPDF() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

		builder.setTitle("Convert to PDF");
		
		builder.setMessage("Export the page contents/attachments to a PDF file.\n\nNote: Text styles such as bold, italics and highlight colors cannot be retained.");

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int pageNumber = mViewPager.getCurrentItem();
				
				PageView activePageView = (PageView) mPageAdapter
						.findViewForPosition(pageNumber);
				activePageView.savePageContent();
				
				Page page = getPage(pageNumber);
				if(page == null) {
					page = activePageView.getPage();
				}
				
				page.mContent = activePageView.getEditor().getText().toString();
				
				share(SAVE_AND_EMAIL, page);
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Records whether the PDF is meant for email and starts PDFCreationTask with the page.
	 */
	private void share(int shareType, Page page) {
		
		switch (shareType) {
			case SAVE_TO_FILE:
				mIsCreatePDFAndEmail = false;
				break;

			case SAVE_AND_EMAIL:
				mIsCreatePDFAndEmail = true;
				break;
		}
		
		new PDFCreationTask().execute(page);
		
	}
	
	public void email(String subject, String body, ArrayList<String> filePaths) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		for(String filePath : filePaths) {
			File file = new File(filePath);
			Uri u = Uri.fromFile(file);
			uris.add(u);
		}
		
		if(uris.size() > 0) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		
		try {
			startActivityForResult(emailIntent, ACTIVITY_EMAIL_COMPOSER);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Carries a file path and a share-or-view flag to onPostExecute. The background step only
	 * copies mFile to mShareFile and always reports true; execute() takes no arguments.
	 */
	class FileShareSetup extends AsyncTask<String, Void, Boolean> {

		String mFile;
		String mShareFile;
		boolean mShare;
		
		public FileShareSetup() {
			mShare = true;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			mShareFile = mFile;
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				if(mShare) {
					email(DiaryActivity.this.getString(R.string.app_name), "", mShareFile);
				} else {
					viewFile(mShareFile);
				}
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * On success, remembers fileName as mInternalPdfFile and offers Save, which opens the document
	 * picker with the same base name, and Share. On failure only Cancel is shown.
	 */
	private void showPDFCreationResultDlg(boolean pdfOK, String fileName) {
		
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

		if (pdfOK) {
			mInternalPdfFile = fileName;
			builder.setTitle(getString(R.string.pdf_ready));
			builder.setMessage(this.getString(R.string.select_option));
		} else {
			builder.setMessage("PDF Creation Failed!");
		}
		
		if(pdfOK) {
			builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File file = new File(fileName);
					
					createFilePicker(file.getName());
				}
			});
			
			builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FileShareSetup setup = new FileShareSetup();
					setup.mFile = fileName;
					setup.mShare = true;
					setup.execute();
				}
			});
		}
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Asks the user for a PDF destination. The chosen Uri returns under ACTIVITY_SAVE_PDF and is
	 * filled by PDFExporter.
	 */
	private void createFilePicker(String name) {
		// using Intent FilePicker to save the file
		Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("application/pdf");
		i.putExtra(Intent.EXTRA_TITLE, name);
		try {
			startActivityForResult(i, ACTIVITY_SAVE_PDF);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, "No activity found to handle the file type!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends one PDF through a FileProvider Uri with a read grant. The result code 1234 has no
	 * branch in onActivityResult.
	 */
	public void email(String subject, String body, String fileName) {

		Utils.Log("Email : " + fileName);
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("application/pdf");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		File file = new File(fileName);
		Uri photoUri = FileProvider.getUriForFile(this,
				getPackageName(), file);

		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		emailIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

		try {
			startActivityForResult(emailIntent, 1234);
			Utils.Log("email fileName intent");
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Success dialog that shows the path and offers share or view directly, without the save step.
	 */
	private void showPDFCreationResultOldAndroid(boolean pdfOK, String fileName) {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

		if (pdfOK) {
			builder.setMessage(getString(R.string.pdf_saved) + "\n\n" + fileName);
			
			builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String subject = getString(R.string.app_name);
					String message = "";
					email(subject, message, fileName);
				}
			});
			
			builder.setNegativeButton(R.string.view_file, new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					viewFile(fileName);
				}
			});
			
			builder.show();
			
		} else {
			
			builder.setMessage(R.string.pdf_failed);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Creates the PDF from the page's title, text and attachment names off the UI thread, with a
	 * progress dialog while it runs. outMessage is filled by PdfFactory and its text is passed on
	 * as the PDF's path.
	 */
	private class PDFCreationTask extends AsyncTask<Page, String, Boolean> {

		StringBuffer outMessage = new StringBuffer("");
		
		@Override
		protected void onPreExecute() {
			mPDFCreationDlg = new ProgressDialog(DiaryActivity.this);

			if (mPDFCreationDlg != null) {
				mPDFCreationDlg.setMessage("Converting to PDF...");
				mPDFCreationDlg.show();
			}

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Page... pages) {
			Page page = pages[0];
			PdfFactory creator = new PdfFactory();
			Boolean result = false;

			// A null page skips creation, and the false result leads to the failure dialog.
			if(page != null)
				result = creator.createPDF(DiaryActivity.this, page.mTitle, page.mContent, page.getAttachments(), outMessage);
				
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mPDFCreationDlg != null) {
				if (mPDFCreationDlg.isShowing()) {
					mPDFCreationDlg.dismiss();
				}
			}
			
			showPDFCreationResultDlg(result, outMessage.toString());

			super.onPostExecute(result);
		}
	}

	/**
	 * Linear search of mPages for the first Page with the given number, or null when none exists.
	 */
	private Page getPage(int pageNumber) {
		Iterator<Page> iterator = mPages.iterator();
		
		while (iterator.hasNext()) {
			Page page = iterator.next();
			if(page.mPageNumber == pageNumber) {
				return page;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the first Page with the given number from mPages. No match leaves the list
	 * unchanged.
	 */
	private Page removePage(int pageNumber) {
		Page removePage = null;
		Iterator<Page> iterator = mPages.iterator();
		
		while (iterator.hasNext()) {
			Page page = iterator.next();
			if(page.mPageNumber == pageNumber) {
				removePage = page;
				break;
			}
		}
		
		if(removePage != null) {
			mPages.remove(removePage);
		}
		
		return null;
	}
	
	// MSG_PAGE_UPDATED: add the page if it is not known yet, MSG_PAGE_DELETED: remove the page
	Handler mPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_PAGE_UPDATED:
				Page page = (Page) msg.obj;
				Page pg = getPage(page.mPageNumber);
				if(pg == null) {
					mPages.add(page);
				}
				
				break;
				
			case Constants.MSG_PAGE_DELETED:
				int pageNum = msg.arg1;
				removePage(pageNum);
				
				break;
			}
		}
	};
}
