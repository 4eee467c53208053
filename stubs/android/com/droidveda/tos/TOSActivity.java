package com.droidveda.tos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for the maker's terms-of-service library (not served): shows the terms. Started for a
 * result it asks to accept them: Accept stores the acceptance and returns "accepted" = true,
 * Decline or Back return "accepted" = false. Started plainly it is a viewer with a Close button.
 */
public class TOSActivity extends Activity {
	private static final String PREFS = "tos";
	private static final String KEY_ACCEPTED = "accepted";
	static final String TERMS = "Terms of use and privacy policy\n\n"
			+ "Your notebooks, pages, photos and drawings are kept on this device. They leave it only "
			+ "when you back them up to a cloud service you choose, export a page or book as a PDF, "
			+ "or share it. A recovery e-mail address you enter is used only to send you a "
			+ "verification key. The app is provided as is, without warranty.";

	public static boolean isTOSAccepted(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		ScrollView scroll = new ScrollView(this);
		TextView terms = new TextView(this);
		terms.setText(TERMS);
		scroll.addView(terms);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		if (getCallingActivity() != null) {
			buttons.addView(button("Decline", false));
			buttons.addView(button("Accept", true));
		} else {
			Button close = new Button(this);
			close.setText("Close");
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			buttons.addView(close);
		}
		root.addView(buttons);
		setContentView(root);
	}

	private Button button(String text, final boolean accept) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(accept);
			}
		});
		return b;
	}

	private void answer(boolean accepted) {
		if (accepted)
			getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply();
		setResult(accepted ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(KEY_ACCEPTED, accepted));
		finish();
	}

	@Override
	public void onBackPressed() {
		if (getCallingActivity() != null)
			answer(false);
		else
			super.onBackPressed();
	}
}
