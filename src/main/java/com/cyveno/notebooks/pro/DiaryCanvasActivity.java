/*
 * Runs a drawing screen around a DiaryCanvas view. It reads an earlier drawing's path from the
 * launch intent, builds pencil/eraser, colour and stroke-width controls, and passes each choice to
 * the canvas. Choosing done saves through the canvas first. finish() then returns the saved path
 * and a delete flag to the caller. The colour grid and stroke list are filled by two inner
 * adapters whose item positions index the COLORS and STROKES arrays.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class DiaryCanvasActivity extends Activity implements
		View.OnClickListener {

	DiaryCanvas mCanvas;
	View mBrushColorPicker;
	Dialog mDialog;
	private String mCurrentDrawingFile = null;
	/**
	 * Static, so one value is shared by every instance of this activity. init() sets it from the
	 * intent extra and may rewrite it to an absolute path.
	 */
	public static String mPrvsDrawingFile;
	private boolean mIsDelete = false;
	private RelativeLayout mBrushColorLayout;

	/**
	 * List position p shows STROKES[p], and setStroke turns the same p into a width, so order here
	 * must match thinnest to thickest.
	 */
	int[] STROKES = new int[] { R.drawable.thick_1, R.drawable.thick_2,
			R.drawable.thick_3, R.drawable.thick_4, R.drawable.thick_5, };

	/**
	 * Grid position indexes this array directly. Entry 0 is the brush colour set in init().
	 */
	String[] COLORS = new String[] { "#0065a5", "#7eb0cb", "#f08c1d",
			"#f7aec2", "#ffdd00", "#018752", "#ef3125", "#ef2b75", "#636466",
			"#c3c4e0", "#8dc73f", "#c1d82e", "#6a2c91", "#000000", "#949599" };

	private RelativeLayout mBrushStrokeLayout;
	private CheckBox mBrushStrokeSelector;
	private LinearLayout mBrushStrokeColorLayout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init() must come first because it calls setContentView; the findViewById calls below
		// would find nothing before the layout is set.
		init();
		GridView colorPalletGrid = findViewById(R.id.color_pallet_grid);
		colorPalletGrid.setAdapter(new ColorPaletteAdapter());
		colorPalletGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, // The
																	// AdapterView
																	// where
																	// the
																	// click
																	// happened.
							View view, // The view within the AdapterView that
										// was clicked.
							int position, // The position of the view in the
											// adapter.
							long id
					// The row id of the item that was clicked.
					) {
						// The adapter reports COLORS.length items, so position is always a valid
						// index here. The panel closes once a colour is picked.
						setBrushColor(COLORS[position]);
						mBrushColorLayout.setVisibility(View.GONE);
					}
				});

		ListView strokePaletteList = findViewById(R.id.stroke_palette_listview);
		strokePaletteList.setAdapter(new StrokePaletteAdapter());
		strokePaletteList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, // The
																	// AdapterView
																	// where
																	// the
																	// click
																	// happened.
							View view, // The view within the AdapterView that
										// was clicked.
							int position, // The position of the view in the
											// adapter.
							long id
					// The row id of the item that was clicked.
					) {
						// Unchecking matters because the selector's listener only reacts to
						// becoming checked. If it stayed checked, the next tap would uncheck it
						// and the panel would not reappear.
						mBrushStrokeLayout.setVisibility(View.GONE);
						mBrushStrokeSelector.setChecked(false);
						setStroke(position);
					}
				});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private void init() {
		mPrvsDrawingFile = getIntent().getStringExtra("prvs_drawing_file");
		Utils.Log("Drawing file 1 : " + mPrvsDrawingFile);
		// A null or empty extra is left as is, so no earlier drawing is resolved.
		if (!TextUtils.isEmpty(mPrvsDrawingFile)) {
			File file = new File(mPrvsDrawingFile);
			// A bare file name refers to the app's attachments folder
			if (TextUtils.isEmpty(file.getParent())) {
				// For example "sketch.png" becomes <filesDir>/attachments/sketch.png. A path that
				// already has a folder is kept unchanged.
				file = new File(new File(getFilesDir(), "attachments"), file.getName());
				mPrvsDrawingFile = file.getAbsolutePath();
			}
		}
		Utils.Log("Drawing file 2 : " + mPrvsDrawingFile);
		// Every view lookup below depends on this layout being set.
		setContentView(R.layout.diary_canvas_layout);

		mBrushStrokeColorLayout = findViewById(R.id.brush_thickness_color_layout);

		mCanvas = findViewById(R.id.diary_canvas_view);
		RadioGroup radioGroup = findViewById(R.id.paint_edit_ctrl_group);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						// Pencil shows the thickness and colour controls; eraser hides them, since
						// they only apply to drawing.
						switch (checkedId) {
						case R.id.radio_pencil:
							mCanvas.onPencilSelected();
							mBrushStrokeColorLayout.setVisibility(View.VISIBLE);
							break;
						case R.id.radio_erasor:
							mCanvas.onEraserSelected();
							mBrushStrokeColorLayout.setVisibility(View.GONE);
							break;

						default:
							break;

						}
					}
				});
		ImageView imageView = findViewById(R.id.paint_done);
		imageView.setOnClickListener(this);

		imageView = findViewById(R.id.paint_cancel);
		imageView.setOnClickListener(this);

		imageView = findViewById(R.id.clear);
		imageView.setOnClickListener(this);

		mBrushStrokeLayout = findViewById(R.id.brush_stroke_layout);
		mBrushStrokeLayout.setOnClickListener(this);

		mBrushColorLayout = findViewById(R.id.brush_color_layout);
		mBrushColorLayout.setOnClickListener(this);

		mBrushColorPicker = findViewById(R.id.brush_color_selector);
		mBrushColorPicker.setOnClickListener(this);

		// This needs both mCanvas and mBrushColorPicker assigned, so it must stay after those
		// lookups.
		setBrushColor(COLORS[0]);

		mBrushStrokeSelector = findViewById(R.id.brush_thickness_selector);
		mBrushStrokeSelector
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking does nothing here; the panel is hidden by the list and panel
						// click handlers, which also uncheck the box.
						if (isChecked) {
							mBrushStrokeLayout.setVisibility(View.VISIBLE);
						}

					}
				});

	}

	void setBrushColor(String colorHex) {
		// Color.parseColor throws IllegalArgumentException on a string it cannot read; callers
		// here pass only COLORS entries. SRC_ATOP tints the picker's background while keeping its
		// shape's transparency.
		int rgb = Color.parseColor(colorHex);
		mBrushColorPicker.getBackground().setColorFilter(rgb,
				PorterDuff.Mode.SRC_ATOP);
		mCanvas.onColorChanged(rgb);
	}

	/**
	 * The width is strokeIndex * 8 + 3, so positions 0 to 4 give 3, 11, 19, 27 and 35.
	 */
	void setStroke(int strokeIndex) {
		mCanvas.onStrokeWidthChanged((strokeIndex * 8) + 3);
	}

	/**
	 * Unlike setBrushColor, this takes a ready int and leaves the picker's tint unchanged.
	 */
	public void colorChanged(int color) {
		mCanvas.onColorChanged(color);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.paint_done:
			// Saving must come before finish(), which copies mCurrentDrawingFile into the result.
			saveDrawing();
			finish();
			break;
		case R.id.clear:
			clearDrawing();
			break;
		case R.id.paint_cancel:
			finish();
			break;
		// A tap on the colour panel itself, not on a grid cell, closes it.
		case R.id.brush_color_layout:
			mBrushColorLayout.setVisibility(View.GONE);
			break;
		case R.id.brush_color_selector:
			mBrushColorLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.brush_stroke_layout:
			mBrushStrokeLayout.setVisibility(View.GONE);
			mBrushStrokeSelector.setChecked(false);
			break;
		}
	}

	private void deleteDrawing() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Delete");
		builder.setMessage("This will remove your drawing permanantly!");

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsDelete = true;
				if (!TextUtils.isEmpty(mPrvsDrawingFile)) {
					File file = new File(mPrvsDrawingFile);
					if (file.exists()) {
						file.delete();
					}
					mPrvsDrawingFile = null;
				}
				finish();
			}
		});

		builder.show();
	}

	/**
	 * Asks before wiping the canvas. "No" only dismisses the dialog, and nothing is written to
	 * disk here.
	 */
	private void clearDrawing() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Clear");
		builder.setMessage("Are you sure you want clear the drawing?");

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				mCanvas.clear();

			}
		});
		builder.show();
	}

	private void saveDrawing() {
		// The returned path is kept for finish(). It stays null if done is never pressed, so
		// cancel returns a null drawing_file.
		mCurrentDrawingFile = mCanvas.saveDrawing();

	}

	/**
	 * Every close path through this method puts the extras on the launching intent and returns
	 * result code 1. isDelete stays false unless set elsewhere.
	 */
	public void finish() {
		Intent i = getIntent();
		i.putExtra("drawing_file", mCurrentDrawingFile);
		i.putExtra("isDelete", mIsDelete);
		setResult(1, i);
		super.finish();
	}

	/**
	 * Fills the colour grid. getItem and getItemId carry no data, so click handling relies on
	 * position alone.
	 */
	class ColorPaletteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return COLORS.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on each call.
			View v = getLayoutInflater().inflate(
					R.layout.color_palette_grid_item, null);
			ColorDrawable colorDrawable = v.findViewById(R.id.color_drawable);
			// Each cell's shape is coloured with the parsed COLORS entry at its position.
			colorDrawable.setShapeColor(Color.parseColor(COLORS[position]));
			return v;
		}

	}

	/**
	 * Fills the stroke list with the STROKES images. The clicked position goes to setStroke, which
	 * maps it to a width.
	 */
	class StrokePaletteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return STROKES.length;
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
			View v = getLayoutInflater().inflate(R.layout.stroke_list_item,
					null);
			ImageView strokeImageView = v.findViewById(R.id.stroke_item);
			strokeImageView.setImageResource(STROKES[position]);
			return v;
		}

	}

}
