package com.droidveda.tos;

import android.app.Activity;
import android.content.Context;

// PLACEHOLDER: to be written by its issue.
public class TOSActivity extends Activity {
	public static boolean isTOSAccepted(Context context) {
		return false;
	}
}
