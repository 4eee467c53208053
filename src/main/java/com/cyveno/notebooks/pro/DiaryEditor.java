/*
 * An EditText subclass that holds one page's rich text. updateTextStyle loads plain text and
 * rebuilds StyleSpan and colour spans from TextStyle rows, while getAllStyleSpans hands the live
 * Editable to a Page to list them back. onTextChanged records where an edit ends and
 * onSelectionChanged compares the cursor with it, so the registered style toggles follow only
 * cursor moves that are not typing; gaining focus also refreshes them. onDraw paints ruled lines
 * under the text while mIsRuled is set.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * The page's text field: draws the ruled lines, rebuilds stored styles as spans, lists its spans
 * for saving and shows the style at the cursor on the style toggles.
 */
public class DiaryEditor extends AppCompatEditText {
	/**
	 * Public and read on every onDraw, so a change shows at the next redraw.
	 */
	public boolean mIsRuled = true;
	private final Paint mLinePaint = new Paint();
	private CheckBox mBoldToggle, mItalicsToggle, mBackgroundSpanToggle, mForegroundSpanToggle;
	/**
	 * End offset of the latest text change, or -1 when none is pending. onSelectionChanged uses it
	 * once and then clears it.
	 */
	private int mEditEnd = -1;

	public DiaryEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(getResources().getColor(R.color.theme_default_line_color));
	}

	public void setLineColor(int color) {
		mLinePaint.setColor(color);
		invalidate();
	}

	public void setFontColor(int color) {
		setTextColor(color);
	}

	public void setReadOnly(boolean readOnly) {
		setFocusable(!readOnly);
		setFocusableInTouchMode(!readOnly);
		setCursorVisible(!readOnly);
		setInputType(readOnly ? InputType.TYPE_NULL
				: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// setInputType(TYPE_NULL) switches a TextView to a single line, so this restores wrapping
		// over several lines in both modes.
		setSingleLine(false);
	}

	/**
	 * The toggles stay null until set. showStyleAt does nothing while the bold toggle is missing,
	 * and setToggle skips any other missing one.
	 */
	public void setBoldToggleButton(CheckBox checkBox) {
		mBoldToggle = checkBox;
	}

	public void setItalicsToggleButton(CheckBox checkBox) {
		mItalicsToggle = checkBox;
	}

	public void setBackgroundSpanToggleButton(CheckBox checkBox) {
		mBackgroundSpanToggle = checkBox;
	}

	public void setForegroundSpanToggleButton(CheckBox checkBox) {
		mForegroundSpanToggle = checkBox;
	}

	/** Replaces the text in the current Editable and applies the stored styles to it. */
	public void updateTextStyle(String plainText, ArrayList<TextStyle> styles) {
		Editable text = getText();
		// Spans can outlive the replace, so the style and colour spans are removed in the loop
		// below. Spans of other types are kept.
		text.replace(0, text.length(), plainText == null ? "" : plainText);
		for (Object span : text.getSpans(0, text.length(), Object.class)) {
			if (span instanceof StyleSpan || span instanceof ForegroundColorSpan || span instanceof BackgroundColorSpan)
				text.removeSpan(span);
		}
		if (styles == null)
			return;
		for (TextStyle style : styles) {
			// Offsets are clamped to the new text so stale rows cannot throw. On 20 characters, a
			// row 5..40 becomes 5..20, and a row 30..40 becomes 20..20 and is skipped.
			int start = Math.max(0, Math.min(style.mStart, text.length()));
			int end = Math.max(start, Math.min(style.mEnd, text.length()));
			if (start == end)
				continue;
			Object span = null;
			if (style.mStyleType == Constants.STYLE_TYPE_TEXT)
				span = new StyleSpan(style.mStyle);
			else if (style.mStyleType == Constants.STYLE_TYPE_COLOR)
				span = new ForegroundColorSpan(style.mColor);
			else if (style.mStyleType == Constants.STYLE_TYPE_BG_COLOR)
				span = new BackgroundColorSpan(style.mColor);
			// Rows of any other type get no span. EXCLUSIVE_EXCLUSIVE means text typed at either
			// edge is not covered by the span.
			if (span != null)
				text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/** The editor's spans as TextStyle rows of the given page, as Page.getAllStyleSpans lists them. */
	public ArrayList<TextStyle> getAllStyleSpans(int pageNumber) {
		// A temporary Page wraps the live Editable, so the editor and the saving code list spans
		// the same way.
		Page page = new Page();
		page.mPageNumber = pageNumber;
		page.mSpannable = getText();
		return page.getAllStyleSpans();
	}

	/** Recolours the colour spans with the current theme's colours. */
	public void updateBackgroundAndForegroundSpans() {
		// Each span is swapped for a new one over the same range with the same flags, because a
		// colour span's colour cannot be changed once it is made.
		Editable text = getText();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
			replaceSpan(text, span, new ForegroundColorSpan(DiaryActivity.getThemeForegroundSpanColor()));
		for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
			replaceSpan(text, span, new BackgroundColorSpan(DiaryActivity.getThemeBackgroundSpanColor()));
	}

	private static void replaceSpan(Spannable text, Object oldSpan, Object newSpan) {
		int start = text.getSpanStart(oldSpan), end = text.getSpanEnd(oldSpan), flags = text.getSpanFlags(oldSpan);
		text.removeSpan(oldSpan);
		text.setSpan(newSpan, start, end, flags);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// For example, typing one character at offset 7 sets 8, which is where the cursor then
		// lands.
		mEditEnd = start + lengthAfter;
	}

	/**
	 * Typing moves the cursor to the end of the new text before PageView styles it, so that move
	 * leaves the toggles as they are; any other cursor move sets them from the text before it.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Only a collapsed cursor sitting exactly at that end counts as typing. A selection or a
		// move anywhere else refreshes the toggles.
		boolean typed = selStart == selEnd && selStart == mEditEnd;
		// Cleared every time so that a later tap at the same offset is not taken for typing.
		mEditEnd = -1;
		if (!typed)
			showStyleAt(selStart);
	}

	/** Tapping into a page shows the style at its cursor, even where the cursor does not move. */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused)
			showStyleAt(getSelectionStart());
	}

	private void showStyleAt(int position) {
		Editable text = getText();
		if (text == null || mBoldToggle == null)
			return;
		int style = Typeface.NORMAL;
		// Bold and italic can come from separate spans, so their styles are OR-ed together; a
		// BOLD_ITALIC span sets both bits.
		for (StyleSpan span : spansAt(text, position, StyleSpan.class))
			style |= span.getStyle();
		setToggle(mBoldToggle, (style & Typeface.BOLD) != 0);
		setToggle(mItalicsToggle, (style & Typeface.ITALIC) != 0);
		setToggle(mBackgroundSpanToggle, spansAt(text, position, BackgroundColorSpan.class).length > 0);
		setToggle(mForegroundSpanToggle, spansAt(text, position, ForegroundColorSpan.class).length > 0);
	}

	/** The spans covering the character just before the cursor. */
	private static <T> T[] spansAt(Spanned text, int position, Class<T> type) {
		// For example, cursor 5 queries 4..5, the character before it; at 0 the range shrinks to
		// 0..0.
		int start = Math.max(0, position - 1);
		return text.getSpans(start, Math.max(start, position), type);
	}

	private static void setToggle(CheckBox checkBox, boolean checked) {
		// Missing toggles are skipped, and a toggle already in the wanted state is not set again.
		if (checkBox != null && checkBox.isChecked() != checked)
			checkBox.setChecked(checked);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsRuled) {
			int lineHeight = getLineHeight();
			// Draws enough lines to fill the view even when the text is short. For example, a
			// 600-pixel view at line height 40 gets 15 lines.
			int count = Math.max(getLineCount(), getHeight() / Math.max(1, lineHeight));
			int baseline = getLineCount() > 0 ? getLineBounds(0, null) : getPaddingTop() + lineHeight;
			for (int i = 0; i < count; i++) {
				int y = baseline + i * lineHeight + 1;
				canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mLinePaint);
			}
		}
		// The lines are drawn first so that the text is painted over them.
		super.onDraw(canvas);
	}
}
