/*
 * Shows every page theme as a preview row painted in that theme's own colours, and returns the one
 * the user taps. The theme id is one-based throughout. Row position p stands for theme p + 1 in
 * the returned extra and in getItemId, and THEME_COLORS row p holds its colours. The caller passes
 * the current id in, the adapter marks that row, and a tap ends the activity with RESULT_OK.
 */
package com.cyveno.notebooks.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the nine page themes DiaryActivity.setThemeColorValues knows, each drawn in its own
 * colours, marks the one given as "themeId" and returns the chosen id as "themeId".
 */
public class ThemeSelectorActivity extends BaseActivity {
	// page, text, line, separator, marker and span colours of themes 1..9, as DiaryActivity applies them
	static final int[][] THEME_COLORS = {
			{ R.color.white, R.color.black, R.color.theme_default_line_color, R.color.title_element_color,
					R.color.theme_default_text_marker_color, R.color.text_span_color },
			{ R.color.theme_default_ex_page_color, R.color.theme_default_ex_text_color, R.color.theme_default_ex_line_color,
					R.color.theme_default_ex_sep_line_color, R.color.theme_default_ex_text_marker_color, R.color.theme_default_ex_text_span_color },
			{ R.color.theme_aqua_blue_page_color, R.color.theme_aqua_blue_text_color, R.color.theme_aqua_blue_line_color,
					R.color.theme_aqua_blue_sep_line_color, R.color.theme_aqua_blue_text_marker_color, R.color.theme_aqua_blue_text_span_color },
			{ R.color.theme_black_white_page_color, R.color.theme_black_white_text_color, R.color.theme_black_white_line_color,
					R.color.theme_black_white_sep_line_color, R.color.theme_black_white_text_marker_color, R.color.theme_black_white_text_span_color },
			{ R.color.theme_black_green_page_color, R.color.theme_black_green_text_color, R.color.theme_black_green_line_color,
					R.color.theme_black_green_sep_line_color, R.color.theme_black_green_text_marker_color, R.color.theme_black_green_text_span_color },
			{ R.color.theme_grey_page_color, R.color.theme_grey_text_color, R.color.theme_grey_line_color,
					R.color.theme_grey_sep_line_color, R.color.theme_grey_text_marker_color, R.color.theme_grey_text_span_color },
			{ R.color.theme_mint_green_page_color, R.color.theme_mint_green_text_color, R.color.theme_mint_green_line_color,
					R.color.theme_mint_green_sep_line_color, R.color.theme_mint_green_text_marker_color, R.color.theme_mint_green_text_span_color },
			{ R.color.theme_old_paper_page_color, R.color.theme_old_paper_text_color, R.color.theme_old_paper_line_color,
					R.color.theme_old_paper_sep_line_color, R.color.theme_old_paper_text_marker_color, R.color.theme_old_paper_text_span_color },
			{ R.color.theme_pink_page_color, R.color.theme_pink_text_color, R.color.theme_pink_line_color,
					R.color.theme_pink_sep_line_color, R.color.theme_pink_text_marker_color, R.color.theme_pink_text_span_color } };

	/**
	 * The caller's current theme, or 1 when the extra is missing. It is only compared with
	 * position + 1 to decide which row shows the mark.
	 */
	int mThemeID;
	/**
	 * Theme names by row. They are read with the same index as THEME_COLORS, so the array needs at
	 * least as many entries as there are rows.
	 */
	String[] mNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.theme_selector_layout);

		mThemeID = getIntent().getIntExtra("themeId", 1);
		mNames = getResources().getStringArray(R.array.page_theme_names);

		ListView list = findViewById(R.id.theme_list_view);
		list.setAdapter(new ThemeAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// Row 0 returns 1 and row 8 returns 9, the same numbering the caller used for the
				// id it passed in.
				result.putExtra("themeId", position + 1);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	class ThemeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// There is one row per colour set, so a new theme needs both a new colour row and a
			// name in the names array.
			return THEME_COLORS.length;
		}

		@Override
		public Object getItem(int position) {
			// There is no item object; the click handler works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.theme_selector_item, null);
			// Index 0 paints the row background and 1 the name, marker and check text. Index 2
			// paints the line view, 3 the separator, 4 the marker background and 5 the span text.
			int[] colors = THEME_COLORS[position];
			convertView.setBackgroundColor(getResources().getColor(colors[0]));

			TextView name = convertView.findViewById(R.id.theme_name);
			name.setText(mNames[position]);
			name.setTextColor(getResources().getColor(colors[1]));
			convertView.findViewById(R.id.theme_line).setBackgroundColor(getResources().getColor(colors[2]));
			convertView.findViewById(R.id.theme_separator).setBackgroundColor(getResources().getColor(colors[3]));
			TextView marker = convertView.findViewById(R.id.theme_marker);
			marker.setTextColor(getResources().getColor(colors[1]));
			marker.setBackgroundColor(getResources().getColor(colors[4]));
			TextView span = convertView.findViewById(R.id.theme_span);
			span.setTextColor(getResources().getColor(colors[5]));

			TextView check = convertView.findViewById(R.id.theme_current);
			check.setTextColor(getResources().getColor(colors[1]));
			// INVISIBLE rather than GONE keeps the check's space in the layout, so marked and
			// unmarked rows line up. With themeId 3, only row 2 shows it.
			check.setVisibility(position + 1 == mThemeID ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
