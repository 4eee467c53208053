/*
 * Lets the user pick a notebook font from a list where each row is drawn in its own typeface, and
 * returns the choice to the caller. Picking a row, or pressing the default button, puts a fontId
 * extra on the launching intent, sets that intent as the result with code 119 and finishes. The
 * adapter maps each row to a typeface loaded from a bundled asset file.
 */
package com.cyveno.notebooks.pro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FontStyleActivity extends BaseActivity {
	int NUM_FONTS = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.font_style_layout);

		ListView list = findViewById(R.id.font_style_list_view);
		list.setAdapter(new FontStyleAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Row positions and font ids are offset by two: row 0, drawn with getTypeface(1),
				// reports fontId 2. fontId 1 is returned only by the default-font button.
				getIntent().putExtra("fontId", position + 2);
				setResult(119, getIntent());
				finish();
			}
		});
		findViewById(R.id.set_to_default_font).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						getIntent().putExtra("fontId", 1);
						setResult(119, getIntent());
						finish();
					}
				});
	}

	class FontStyleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One row more than NUM_FONTS: with 11 fonts there are 12 rows. The last row asks
			// getTypeface for id 12, which matches no case and shows Typeface.DEFAULT.
			return NUM_FONTS + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(
					R.layout.font_style_list_item, null);
			TextView text = (TextView) convertView
					.findViewById(R.id.font_style_content);
			text.setTypeface(getTypeface(position+1));
			return convertView;
		}

		/**
		 * Ids 1 to 11 each load one asset font file with Typeface.createFromAsset. Any other id,
		 * including 0 and 12, falls through to Typeface.DEFAULT.
		 */
		public Typeface getTypeface(int id) {
			Typeface font = Typeface.DEFAULT;

			switch (id) {
			case 1:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"times.ttf");
				break;
			case 2:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"ComicRelief.ttf");
				break;
			case 3:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"Blokletters-Balpen.ttf");
				break;
			case 4:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"Architects Daughter.ttf");
				break;
			case 5:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"Pacifico.ttf");
				break;
			case 6:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"ShortStack-Regular.otf");
				break;
			case 7:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"Lintel-Regular.otf");
				break;
			case 8:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"NotoSans-Regular.ttf");
				break;
			case 9:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"NotoSerif-Regular.ttf");
				break;
			case 10:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"Belligerent.ttf");
				break;
			case 11:
				font = Typeface.createFromAsset(getResources().getAssets(),
						"AlexBrush-Regular.ttf");
				break;
			}
			return font;
		}
	}
}
