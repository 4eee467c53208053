/*
 * Shows one diary page, with a title, a page number, a bookmark icon and a DiaryEditor whose text
 * mirrors a Page model. A text watcher records the range of each edit. While a style or colour
 * mode is on, it posts the editable to mSpanHandler, which sets style and colour spans over that
 * range 20 ms later. updateUI binds a Page and the handler that gets page updates. The save paths
 * copy the editor text and style spans back into the Page, then either persist them through
 * DiaryStore or delete the page when it is empty. They then notify that handler with
 * MSG_PAGE_UPDATED or MSG_PAGE_DELETED.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * Child views are looked up in onFinishInflate. The view must therefore come from a layout that
 * holds diary_editor, page_title, page_number, page_edit_time and bookmark_icon, and setters that
 * touch the title or number views need those children to exist.
 */
public class PageView extends RelativeLayout {

    private String mAttachmentData;
    private Uri mImageUri;
    private int mSelectionStart;
    private int mSelectionEnd;
    public DiaryEditor mEditor;
    /**
     * Attachment entries that AttachmentAdapter shows, in order. removeTopmostAttachment treats
     * the last entry as the topmost one.
     */
    ArrayList<Attachment> mAttachments = new ArrayList<>();
    /**
     * URLs of attached files. The private save path counts them when deciding whether a page is
     * empty, and removeTopmostAttachment keeps this list in step with mAttachments.
     */
    ArrayList<String> mAttachedFiles = new ArrayList<>();
    private Bitmap mImageBmp;
    private Calendar mCalendar;
    private DiaryPageEditListener mPageEditListener;
    public Page mPage;
    /**
     * Each colour is applied only while its matching ON flag below is true; setting a colour alone
     * changes nothing.
     */
    public int mForegroundSpanColor = Color.BLACK;
    public int mBackgroundSpanColor = Color.WHITE;
    public boolean mForegroundSpanON = false;
    public boolean mBackgroundSpanON = false;
    String mBeforeText = "";
    String mAfterText = "";
    /**
     * Set by onTextChanged. mCount holds the end offset of the inserted text, not a length: typing
     * 3 characters at offset 10 gives mStart 10 and mCount 13.
     */
    int mStart = 0;
    int mCount = 0;
    /**
     * A Typeface style constant. Only a value other than NORMAL makes mSpanHandler add a
     * StyleSpan.
     */
    public int style = Typeface.NORMAL;
    public long mPageEditTime;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the view. msg.obj is the edited Spannable. The range is read from mStart and mCount
     * when the message is handled, so it reflects the latest edit recorded by then.
     */
    Handler mSpanHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Spannable s = ((Spannable) msg.obj);
            if (style != Typeface.NORMAL) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed later at either edge out of this span, so
                // each new edit gets spans of its own.
                s.setSpan(new StyleSpan(style), mStart, mCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // apply the text style
            }
            if (mForegroundSpanON) {
                s.setSpan(new ForegroundColorSpan(mForegroundSpanColor), mStart, mCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // change the color
            }
            if (mBackgroundSpanON) {
                s.setSpan(new BackgroundColorSpan(mBackgroundSpanColor), mStart, mCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // change the color
            }
        }
    };

    Random mRandom = new Random();
    private TextView mTitleView;
    TextView mPageEditTimeView;
    private TextView mPageNumberView;
    private Handler mPageHandler;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mEditor is looked up again in onFinishInflate, once the children have been inflated.
        mEditor = findViewById(R.id.diary_editor);
    }

    public void setPageEditListener(DiaryPageEditListener listener) {
        mPageEditListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEditor = findViewById(R.id.diary_editor);
        mTitleView = findViewById(R.id.page_title);
        mPageNumberView = findViewById(R.id.page_number);
        mPageEditTimeView = findViewById(R.id.page_edit_time);
        // The watcher attaches only to a non-null editor, so it must run after the lookups above.
        setTextWatcher();
    }


    private void setTextWatcher() {
        if (mEditor != null) {
            mEditor.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        mStart = start;
                        // Worked example: pasting 5 characters at offset 4 gives the range 4 to 9.
                        mCount = start + count;
                    } catch (Exception e) {

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Messages are posted only when at least one style or colour mode is active,
                    // so plain typing posts nothing.
                    if (style != Typeface.NORMAL || mForegroundSpanON || mBackgroundSpanON) {
                        Message m = Message.obtain();
                        m.obj = s;
                        // The spans are set 20 ms later on the handler, outside the watcher
                        // callback, instead of while the editor is still dispatching the change.
                        mSpanHandler.sendMessageDelayed(m, 20);
                    }
                }
            });
        }
    }

    public DiaryEditor getEditor() {
        return mEditor;
    }

    public void updatePageSpans(ArrayList<TextStyle> styleSpans) {
    }

    public void setPageTitle(String title) {
        mTitleView.setText(title);
    }

    public void setPageTitleColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setPageNumber(int pageNumber) {
        // pageNumber is zero-based: page 0 is shown as "Page 1".
        mPageNumberView.setText("Page " + (pageNumber + 1));
    }

    public void setPageNumberColor(int color) {
        mPageNumberView.setTextColor(color);
    }

    /**
     * Needs mPage to be set already, which updateUI does by calling setPage first. The editor's
     * current text object is stored as the page's spannable, then the given plain text and the
     * page's saved styles are pushed into the editor.
     */
    public void setPageContent(String text) {
        if (mEditor != null) {
            mPage.mSpannable = mEditor.getText();
            updateTextStyles(text, mPage.mStyles);
            // Keeps the current font family but resets its style to NORMAL.
            mEditor.setTypeface(mEditor.getTypeface(), Typeface.NORMAL);
        }
    }

    public void updatePageSpans() {
        // Loads the style spans of the current book and page number from DiaryStore and only logs
        // how many there are.
        ArrayList<TextStyle> list = new DiaryStore(getContext()).getStyles(DiaryActivity.mBookID, mPage.mPageNumber);
        Log.d("DiaryActivity", "UpdateSpans: " + list.size());
    }

    public String getPageContent() {
        String content = "";
        if (mEditor != null) {
            // Returns the trimmed editor text, or an empty string when there is no editor.
            content = mEditor.getEditableText().toString();
            if (!TextUtils.isEmpty(content)) {
                content = content.trim();
            }
        }
        return content;
    }

    public void setCalendar(Calendar calendar) {
        // A clone is stored, so later changes to the caller's Calendar do not reach this page.
        this.mCalendar = (Calendar) calendar.clone();
    }

    public float getEditorFontSize() {
        if (mEditor != null)
            return mEditor.getTextSize();
        // Returns 0 when no editor is attached.
        return 0;
    }

    public void setEditorFontSize(float size) {
        if (mEditor != null) {
            mEditor.setTextSize(size);
            mEditor.invalidate();
        }
    }

    public void setFont(int fontId) {
        Typeface tf = Typeface.DEFAULT;
        Log.d("DiaryActivity", "setFont: " + fontId);
        // Ids 1 to 12 load a font bundled in the assets. Any other id, 0 included, keeps
        // Typeface.DEFAULT.
        switch (fontId) {
            case (1):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Roboto-Light.ttf");
                break;
            case (2):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "times.ttf");
                break;
            case (3):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "ComicRelief.ttf");
                break;
            case (4):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Blokletters-Balpen.ttf");
                break;
            case (5):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Architects Daughter.ttf");
                break;
            case (6):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Pacifico.ttf");
                break;
            case (7):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "ShortStack-Regular.otf");
                break;
            case (8):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Lintel-Regular.otf");
                break;
            case (9):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "NotoSans-Regular.ttf");
                break;
            case (10):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "NotoSerif-Regular.ttf");
                break;
            case (11):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "Belligerent.ttf");
                break;
            case (12):
                tf = Typeface.createFromAsset(getResources().getAssets(),
                        "AlexBrush-Regular.ttf");
                break;


        }

        if (mEditor != null) {
            mEditor.setTypeface(tf);
        }
        // The title always uses the same family in bold. Unlike the editor, it is not
        // null-checked, so it must have been inflated.
        mTitleView.setTypeface(tf, Typeface.BOLD);

    }

    public void hideSoftKeyboard() {
    }

    public Calendar getCalendar() {
        return mCalendar;

    }


    private Handler mAttachmentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    private final int MSG_SET_ATTACHMENT = 123;

    /**
     * Callbacks for page edits, photo view, replace and delete, and keyboard hiding. The code here
     * only stores the listener given to setPageEditListener.
     */
    public interface DiaryPageEditListener {
        void onPageEdited(PageView pageView);

        void onPhotoView(PageView pageView, String url);

        void onPhotoReplace(PageView pageView);

        void onPhotoDelete(PageView pageView, String url);

        void onPhotoDelete(PageView pageView);

        void hideKeyboard();
    }

    public void setAttachmentData(String attachmentData) {
        this.mAttachmentData = attachmentData;
    }

    public String getAttachment() {
        return mAttachmentData;
    }

    public Uri getPhoto() {
        return mImageUri;
    }

    public void setDate(String formattedDate) {
    }

    public void setDay(String formattedDate) {
    }

    public void setMonth(String formattedDate) {
    }

    public void setYear(String string) {
    }

    /**
     * One attachment: an optional thumbnail bitmap, its URL and its MIME type.
     */
    public class Attachment {
        public Bitmap mThumbnail;
        public String mUrl;
        String mMimeType;
    }

    /**
     * Adapter over mAttachments. getView inflates a new photo_item for every call instead of
     * reusing the recycled view, and every item id is 0.
     */
    private class AttachmentAdapter extends BaseAdapter {

        private final int mGalleryItemBackground;
        private final float mDensity;
        private static final int ITEM_WIDTH = 130;
        private static final int ITEM_HEIGHT = 110;

        public AttachmentAdapter() {
            TypedArray attr = getContext().obtainStyledAttributes(
                    R.styleable.Gallery1);
            // Index 0 is the first attribute of the Gallery1 styleable, used as the item
            // background resource. The TypedArray must be recycled after reading.
            mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
            mDensity = getContext().getResources().getDisplayMetrics().density;
        }

        @Override
        public int getCount() {
            return mAttachments.size();
        }

        @Override
        public Object getItem(int position) {
            return mAttachments.get(position);
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup vg) {
            final Attachment attachment = mAttachments.get(pos);
            View attachmentView = View
                    .inflate(getContext(), R.layout.photo_item, null);
            ImageView thumb = (ImageView) attachmentView
                    .findViewById(R.id.diary_photo_thumb);
            if (attachment.mThumbnail != null) {
                thumb.setImageBitmap(attachment.mThumbnail);
                // Converts dp to pixels, rounding to the nearest. At density 2.0, 130 becomes
                // 260.5 and is cast to 260 px, and 110 becomes 220 px. Items without a thumbnail
                // keep the layout's default size.
                thumb.setLayoutParams(new LayoutParams(
                        (int) (mDensity * ITEM_WIDTH + 0.5f), (int) (mDensity
                        * ITEM_HEIGHT + 0.5f)));
            }

            thumb.setBackgroundResource(mGalleryItemBackground);
            return attachmentView;
        }
    }

    public void setAttachment(String url) {
    }

    public String getDrawingFile() {
        if (mPage != null) {
            return mPage.mDrawingFile;
        }
        // Returns null when no page is bound.
        return null;
    }

    public void setDrawingFile(String drawingFile) {
        if (mPage != null)
            mPage.mDrawingFile = drawingFile;
    }

    /**
     * Does nothing when the list is empty. Otherwise it drops the last attachment and every entry
     * in mAttachedFiles equal to its URL.
     */
    public void removeTopmostAttachment() {
        if (mAttachments != null && mAttachments.size() > 0) {
            removeAttachedFile(mAttachments.get(mAttachments.size() - 1).mUrl);
            mAttachments.remove(mAttachments.size() - 1);
        }

    }

    private void removeAttachedFile(String url) {
        // Iterator.remove lets entries be removed during the loop without a
        // ConcurrentModificationException. All equal entries go, so duplicates are removed
        // together.
        for (Iterator<String> it = mAttachedFiles.iterator(); it.hasNext(); ) {
            String file = it.next();
            if (file.equals(url)) {
                it.remove();
            }
        }
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * The order matters: setPage must come before setPageContent, which reads mPage. An empty
     * title is shown as "Header".
     */
    public void updateUI(Page page, Handler handler) {
        mPageHandler = handler;
        setPage(page);
        setPageNumber(page.mPageNumber);
        setPageTitle(TextUtils.isEmpty(page.mTitle) ? "Header" : page.mTitle);
        updateBookmarkState();
        setPageContent(page.mContent);
    }


    public void updateBookmarkState() {
        // With no page bound the icon image is left unchanged, but the icon is still made visible.
        if (mPage != null) {
            if (mPage.mIsBookmarked) {
                ((ImageView) findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.bookmark);
            } else {
                ((ImageView) findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.bookmark_none);
            }
        }
        findViewById(R.id.bookmark_icon).setVisibility(View.VISIBLE);
    }

    private void onPageEdited(String content) {
    }

    /**
     * Updates only the in-memory Page and notifies the handler, with the page number in arg1 and
     * the Page in obj. Nothing is written to DiaryStore here.
     */
    public void savePageContent() {
        mPage.mContent = mEditor.getText().toString();
        mPage.mStyles = mPage.getAllStyleSpans();
        if (mPageHandler != null) {
            Message message = Message.obtain();
            message.what = Constants.MSG_PAGE_UPDATED;
            message.arg1 = mPage.mPageNumber;
            message.obj = mPage;
            mPageHandler.sendMessage(message);
        }
    }

    /**
     * msg.obj must be the PageView to save. It goes to the private savePageContent, which persists
     * or deletes the page.
     */
    Handler mPageSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PageView pageView = (PageView) msg.obj;
            if (pageView != null) {
                savePageContent(pageView);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Queries DiaryStore for the style spans of the page held by the PageView in msg.obj.
     */
    Handler mPageSpanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PageView pageView = (PageView) msg.obj;
            if (pageView != null) {
                new DiaryStore(getContext()).getStyles(DiaryActivity.mBookID, pageView.mPage.mPageNumber);
            }
        }
    };

    private void savePageContent(PageView pageView) {
        String content = pageView.mEditor.getText().toString();
        // The page counts as empty only when the text, attached files, drawing file and title are
        // all empty. The text is not trimmed, so a page holding only spaces is saved, not deleted.
        if (TextUtils.isEmpty(content) && pageView.mAttachedFiles.size() == 0 &&
                TextUtils.isEmpty(pageView.mPage.mDrawingFile) && TextUtils.isEmpty(pageView.mPage.mTitle)) {
            deletePage(pageView.mPage.mPageNumber);
        } else {
            //Save page
            pageView.mPage.mContent = content;
            ArrayList<TextStyle> styleSpans = pageView.mPage.getAllStyleSpans();
            DiaryStore store = new DiaryStore(getContext());
            // The content and all its style spans are persisted in one store call, then the page's
            // own handler is told the page changed.
            store.savePageContentAndStyles(pageView.mPage.mPageNumber, pageView.mPage.mBookID, pageView.mPage.mContent, styleSpans);
            if (pageView.mPageHandler != null) {
                Message message = Message.obtain();
                message.what = Constants.MSG_PAGE_UPDATED;
                message.arg1 = pageView.mPage.mPageNumber;
                message.obj = pageView.mPage;
                pageView.mPageHandler.sendMessage(message);
            }
        }
    }

    private String getDate(long time) {
        Log.d("DiaryActivity", "Time: " + time);
        // A time of 0 means the current time.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        // Formats the time as day-month-year, followed by a 12-hour time with an AM/PM marker.
        String date = DateFormat.format("dd-MM-yyyy hh:mm a", cal).toString();
        Log.d("DiaryActivity", date);
        return date;
    }

    private void deletePage(int pageNum) {
        DiaryStore store = new DiaryStore(getContext());
        // The page row and its style spans are both removed for this book. Then the handler gets
        // MSG_PAGE_DELETED with the page number in arg1.
        store.deletePage(pageNum, mPage.mBookID);
		store.deleteAllStyleSpans(pageNum, mPage.mBookID);
        if (mPageHandler != null) {
            Message m = Message.obtain();
            m.what = Constants.MSG_PAGE_DELETED;
            m.arg1 = pageNum;
            mPageHandler.sendMessage(m);
        }
    }

    public void setReadonly(boolean readonly) {
        if (mEditor != null) {
            mEditor.setReadOnly(readonly);
        }
    }

    /**
     * Only delegates to the editor, and is ignored when no editor is attached.
     */
    public void updateTextStyles(String plainText, ArrayList<TextStyle> styleSpans) {
        if (mEditor != null) {
            mEditor.updateTextStyle(plainText, styleSpans);
        }
    }

    //Copies the editor's text and styles into the current page
    class Task implements Runnable {
        Page mThisPage;

        public Task(Page page) {
            mThisPage = page;
        }

        @Override
        public void run() {
            mPage.mContent = mEditor.getText().toString();
            mPage.mStyles = mPage.getAllStyleSpans();
        }
    }

}
