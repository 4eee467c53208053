/*
 * Loads the stored password and hint from DiaryStore once in onCreate. It then unlocks either
 * through the typed password, checked with Utils.passwordMatches, or through a fingerprint that is
 * listened for between onResume and onPause. Both paths end in returnResult, which always reports
 * RESULT_OK and puts the outcome in the "password" extra, so the caller must read that extra
 * rather than the result code. onPause cancels the fingerprint request and onResume starts a new
 * one.
 */
package com.cyveno.notebooks.pro;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The lock at start: asks for the stored password, showing its hint, and returns "password" =
 * true when it matches. Back returns "password" = false. With the "enable_fingerprint" setting on
 * and a fingerprint enrolled, a recognised finger unlocks as well.
 */
public class PasswordEntryActivity extends BaseActivity {

	/**
	 * The password exactly as DiaryStore returns it; it is only compared through
	 * Utils.passwordMatches.
	 */
	private String mPassword;
	private EditText mPasswordField;
	private TextView mFingerprintStatus;
	private CancellationSignal mCancelFingerprint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_entry_layout);

		DiaryStore store = new DiaryStore(this);
		mPassword = store.getPassword();
		String hint = store.getPasswordHint();

		TextView hintView = findViewById(R.id.password_entry_hint);
		// With no hint, the label is removed from the layout rather than left blank.
		if (TextUtils.isEmpty(hint))
			hintView.setVisibility(View.GONE);
		else
			hintView.setText(getString(R.string.password_hint_label, hint));

		mPasswordField = findViewById(R.id.password_entry_field);
		// Any editor action, such as Done on the keyboard, tries the password and is consumed.
		mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				checkPassword();
				return true;
			}
		});
		findViewById(R.id.password_entry_unlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPassword();
			}
		});

		mFingerprintStatus = findViewById(R.id.password_entry_fingerprint);
		// The status text appears only when a finger could unlock; it later shows failure and
		// error messages.
		if (isFingerprintUsable())
			mFingerprintStatus.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new request is made on each resume because onPause cancels the previous one.
		if (isFingerprintUsable())
			listenForFingerprint();
	}

	@Override
	protected void onPause() {
		// Cancelling stops the request while the screen is hidden. The callback then receives
		// FINGERPRINT_ERROR_CANCELED, which it does not show.
		if (mCancelFingerprint != null) {
			mCancelFingerprint.cancel();
			mCancelFingerprint = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back does not bypass the lock: it finishes with a false outcome for the caller to act
		// on.
		returnResult(false);
	}

	private void checkPassword() {
		if (Utils.passwordMatches(mPasswordField.getText().toString(), mPassword)) {
			returnResult(true);
		} else {
			// A wrong entry clears the field for a fresh try.
			mPasswordField.setText("");
			Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
		}
	}

	private void returnResult(boolean unlocked) {
		Intent data = new Intent();
		data.putExtra("password", unlocked);
		setResult(RESULT_OK, data);
		finish();
	}

	private boolean isFingerprintUsable() {
		// FingerprintManager exists from API 23. The setting counts as on when it was never saved.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| !mSP.getBoolean(PasswordActivity.FINGER_PRINT_KEY, true))
			return false;
		FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		// Needs both a sensor and at least one enrolled finger; a missing service counts as
		// unusable.
		return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
	}

	private void listenForFingerprint() {
		FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		mCancelFingerprint = new CancellationSignal();
		// No CryptoObject is passed, so no key is tied to the match. With no handler given, the
		// callbacks run on the main thread.
		manager.authenticate(null, mCancelFingerprint, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				returnResult(true);
			}

			@Override
			public void onAuthenticationFailed() {
				// An unmatched finger leaves the request running, so the user can try again.
				mFingerprintStatus.setText(R.string.fingerprint_not_recognised);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				// The cancel sent from onPause arrives here as this error code and is not shown.
				if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
					mFingerprintStatus.setText(errString);
			}
		}, null);
	}
}
