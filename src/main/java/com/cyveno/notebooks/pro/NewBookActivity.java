/*
 * Form for creating a notebook or editing one, chosen by the isEditMode extra. setupViews reads
 * that flag, prefills the fields from intent extras when editing, and shows the cover from
 * CoverSelectionActivity for the current theme. A cover chosen in that activity comes back through
 * onActivityResult. The save button runs onClick, which validates the title and page count, builds
 * a Book, writes it through DiaryStore and returns RESULT_OK with an added flag, after which
 * finish asks the backup service to pick up the changed data.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Vector;

public class NewBookActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	EditText mTitle;
	EditText mPages;
	RadioGroup mPageStyleRadioGrp;
	ImageView mSelectedCoverImage;
	int mSelectedCover;
	DiaryStore mDiaryStore;
	int mCurrentCoverId_1 = -1;
	int mCurrentCoverId_2 = -1;
	int mCurrentPage = 0;
	CheckBox mCurrentCover;
	Vector<CheckBox> mBookCovers = new Vector<CheckBox>();
	private boolean mIsEditMode;
	private long mBookID;

	protected LinearLayout mAdHolder;

	private static final int ACTIVITY_COVER_SELECTION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.newbook_layout);
		setupViews();

		super.onCreate(savedInstanceState);
	}
	


	@Override
	public void finish() {
		super.finish();
		// Called on every finish, whether or not a book was saved, so the backup service is told
		// the app's data may have changed each time this screen closes.
		BackupManager.dataChanged(getPackageName());
	}

	private void setupViews() {
		mSelectedCoverImage = findViewById(R.id.selected_book_cover);

		mIsEditMode = getIntent().getBooleanExtra("isEditMode", false);

		mDiaryStore = new DiaryStore(getApplicationContext());
		mPageStyleRadioGrp = findViewById(R.id.book_page_style_radio_grp);
		mTitle = findViewById(R.id.title_edit_field);
		mPages = findViewById(R.id.pages_edit_field);
		mSelectedCover = 0;
		mSelectedPageStyle = 1;

		findViewById(R.id.save).setOnClickListener(this);

		mPageStyleRadioGrp
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						mSelectedPageStyle = checkedId;
					}
				});

		for (CheckBox checkbox : mBookCovers) {
			checkbox.setOnCheckedChangeListener(this);
		}

		if (mIsEditMode)
			setupViewsForEditingBook();
		else
			setupViewsForNewBook();

		findViewById(R.id.more_covers).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewBookActivity.this,
								CoverSelectionActivity.class);
						startActivityForResult(intent,
								ACTIVITY_COVER_SELECTION);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				// A result without a position extra yields -1, which becomes the selected cover
				// id. requestCode is not checked, so any OK result that carries an intent is taken
				// as a cover choice.
				int position = intent.getIntExtra("position", -1);
				mSelectedCover = position;
				int theme = getSharedPreferences("notebooks", MODE_PRIVATE)
						.getInt("theme", 0);
				mSelectedCoverImage.setImageResource(CoverSelectionActivity
						.getCoverDrawable(position, theme));
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void setupViewsForNewBook() {
		int theme = getSharedPreferences("notebooks", MODE_PRIVATE).getInt(
				"theme", 0);
		mSelectedCoverImage.setImageResource(CoverSelectionActivity
				.getCoverDrawable(0, theme));

	}

	private void setupViewsForEditingBook() {
		TextView tv = findViewById(R.id.new_book_title);
		tv.setText(R.string.edit_notebook);

		Intent intent = getIntent();
		// Missing extras fall back to id 0, 100 pages, cover 0 and ruled pages. The id is kept so
		// that the Book built on save carries the same id as the one being edited.
		mBookID = intent.getLongExtra("bookId", 0);
		int pageCount = intent.getIntExtra("pageCount", 100);
		String title = intent.getStringExtra("title");
		int coverId = intent.getIntExtra("pageCover", 0);
		int pageType = intent.getIntExtra("pageStyle", Constants.PAGE_STYLE_LINES);

		mTitle.setText(title);
		mPages.setText("" + pageCount);
		int theme = getSharedPreferences("notebooks", MODE_PRIVATE).getInt(
				"theme", 0);
		mSelectedCoverImage.setImageResource(CoverSelectionActivity
				.getCoverDrawable(coverId, theme));
		mSelectedCover = coverId;
		setPageStyle(pageType);
	}

	private void setPageStyle(int pageType) {
		if (pageType == Constants.PAGE_STYLE_LINES) {
			mPageStyleRadioGrp.check(R.id.ruled_pages);
		} else {
			mPageStyleRadioGrp.check(R.id.un_ruled_pages);
		}
	}

	int mSelectedPageStyle;

	@Override
	public void onClick(View v) {
		// An empty title or page field shows the error message in red on that field and stops the
		// save before any Book is built.
		if (TextUtils.isEmpty(mTitle.getText())) {
			String errorMessage = getString(R.string.empty_title);

			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
					errorMessage);
			ssbuilder.setSpan(fgcspan, 0, errorMessage.length(), 0);
			mTitle.setError(ssbuilder);
			return;
		}
		if (TextUtils.isEmpty(mPages.getText())) {
			String errorMessage = getString(R.string.empty_page_no);

			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
					errorMessage);
			ssbuilder.setSpan(fgcspan, 0, errorMessage.length(), 0);
			mPages.setError(ssbuilder);
			return;
		}
		// A value that does not parse, such as 99999999999, which is too large for an int, leaves
		// pageCount at 0 and is reported with the zero-pages error. The check below rejects only
		// 0.
		int pageCount = 0;
		try {
			pageCount = Integer.parseInt(mPages.getText().toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (pageCount == 0) {
			mPages.setError(getString(R.string.page_count_zero));
			return;
		}
		Book book = new Book();
		book.mTitle = mTitle.getText().toString();
		book.mPageCount = pageCount;
		book.mCoverID = mSelectedCover;
		int selectedPageStyle = mPageStyleRadioGrp.getCheckedRadioButtonId();
		// 1 = ruled pages, 2 = unruled pages
		if (selectedPageStyle == R.id.ruled_pages)
			book.mPageStyle = Constants.PAGE_STYLE_LINES;
		else
			book.mPageStyle = Constants.PAGE_STYLE_NO_LINES;

		// copy the following values from intent.
		Intent intent = getIntent();
		// Theme, font and last opened page are not edited on this screen, so they pass through
		// from the launching intent, defaulting to 1, 1 and 0.
		book.mThemeID = intent.getIntExtra("theme", 1);
		book.mFontID = intent.getIntExtra("font", 1);
		book.mLastOpenedPage = intent.getIntExtra("lastOpenedPage", 0);

		if (mIsEditMode) {
			book.mID = mBookID;
			book.mFontSize = intent.getFloatExtra("fontSize", 22);
		} else {
			// New books use the current time in milliseconds as their id. Their font size is 22
			// scaled by the screen's text density, e.g. 44 at a scaledDensity of 2.0, while edited
			// books keep the size passed in, which defaults to 22.
			book.mID = System.currentTimeMillis();
			book.mFontSize = 22 * getResources().getDisplayMetrics().scaledDensity;
		}
		mDiaryStore.saveBook(book);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("added", true);
		setResult(RESULT_OK, resultIntent);
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps the cover check boxes single-choice: the box being checked becomes mCurrentCover and
	 * every other box in mBookCovers is unchecked. Each of those unchecks calls this method again
	 * with isChecked false, which does nothing, so there is no recursion.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			for (CheckBox checkbox : mBookCovers) {
				if (checkbox.getId() == button.getId() && isChecked) {
					mCurrentCover = checkbox;
				} else {
					checkbox.setChecked(false);
				}
			}
		}
	}
}
