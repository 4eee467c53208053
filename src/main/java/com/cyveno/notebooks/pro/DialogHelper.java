/*
 * Posts an alert dialog to the UI thread and skips it when the activity is already finishing.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogHelper {
	/** Shows a plain alert with an OK button; callable from any thread. */
	public static void showAlert(final Activity activity, final String title, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the posted Runnable because the activity can start finishing
				// after the call but before this runs.
				if (activity.isFinishing())
					return;
				new MaterialAlertDialogBuilder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		});
	}
}
