/*
 * Wires the menu's buttons and check boxes to one callback interface once the layout is inflated,
 * so a single owner receives every tap and toggle by view id. Children are looked up by id in
 * onFinishInflate, and each one that exists gets this view as its listener. onClick and
 * onCheckedChanged then pass the id to the registered DiaryMenuItemClickListener, and do nothing
 * while none is set. setEditButtonState lets the owner show the edit-mode item as selected.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class DiaryMenu extends RelativeLayout implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Both callbacks receive the child's view id, so receivers tell items apart by comparing it
	 * with R.id values. onMenuItemChecked also fires when a box is toggled from code, because
	 * Android reports setChecked calls that change the state.
	 */
	public interface DiaryMenuItemClickListener {
		public void onMenuItemClick(int id, View view);

		public void onMenuItemChecked(int id, boolean isChecked);
	}

	private DiaryMenuItemClickListener mItemClickListener;

	public void setDiaryMenuItemClickListener(DiaryMenuItemClickListener listener) {
		mItemClickListener = listener;
	}

	public DiaryMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Each lookup returns null when the inflated layout lacks that item, and setClickListener
		// skips those, so one class serves layouts that hold only some of the items.
		setClickListener(findViewById(R.id.diary_menu_item_edit_mode));
		setClickListener(findViewById(R.id.diary_menu_item_attach));
		setClickListener(findViewById(R.id.diary_menu_item_view_all));
		setClickListener(findViewById(R.id.diary_menu_item_search));
		setClickListener(findViewById(R.id.diary_menu_item_font_size));
		setClickListener(findViewById(R.id.menu_text_to_speech));
		setClickListener(findViewById(R.id.diary_menu_item_share_page));
		setClickListener(findViewById(R.id.diary_menu_more));
		setClickListener(findViewById(R.id.index_filter_all));
		setClickListener(findViewById(R.id.diary_menu_item_style));
		setClickListener(findViewById(R.id.diary_menu_item_page_theme));
		setClickListener(findViewById(R.id.diary_menu_item_font_style));
		setClickListener(findViewById(R.id.menu_convert_to_pdf));
		setClickListener(findViewById(R.id.diary_menu_attach_drawing));
		setClickListener(findViewById(R.id.diary_menu_attach_image));

		setCheckListeners();
		// setOnClickListener in the constructor marks the layout itself clickable. Clearing that
		// here means taps on the menu's own background no longer reach onClick; only taps on the
		// child items do.
		setClickable(false);
	}

	void setCheckListeners() {
		Log.d("DiaryActivity", "setchecklisters");
		CheckBox bold = findViewById(R.id.top_menu_bold);
		if (bold != null)
			bold.setOnCheckedChangeListener(this);

		CheckBox italics = findViewById(R.id.top_menu_italics);
		if (italics != null)
			italics.setOnCheckedChangeListener(this);

		CheckBox highlight = findViewById(R.id.top_menu_text_highlight);
		if (highlight != null)
			highlight.setOnCheckedChangeListener(this);

		CheckBox bookmarks = findViewById(R.id.index_filter_bookmark);
		if (bookmarks != null)
			bookmarks.setOnCheckedChangeListener(this);

		CheckBox attachments = findViewById(R.id.index_filter_attachments);
		if (attachments != null)
			attachments.setOnCheckedChangeListener(this);

		CheckBox drawings = findViewById(R.id.index_filter_drawings);
		if (drawings != null)
			drawings.setOnCheckedChangeListener(this);

		CheckBox colors = findViewById(R.id.top_menu_text_color);
		if (colors != null)
			colors.setOnCheckedChangeListener(this);
	}

	void setClickListener(View view) {
		if (view != null)
			view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (mItemClickListener != null)
			mItemClickListener.onMenuItemClick(view.getId(), view);
	}

	public void setEditButtonState(boolean isEditMode) {
		// Unlike the listener setup, this lookup is not null-checked, so the layout must contain
		// the edit-mode item before this is called.
		View view = findViewById(R.id.diary_menu_item_edit_mode);
		view.setSelected(isEditMode);
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		Log.d("test", "onCheckedChanged");
		if (mItemClickListener != null)
			mItemClickListener
					.onMenuItemChecked(view.getId(), isChecked);
	}
}
