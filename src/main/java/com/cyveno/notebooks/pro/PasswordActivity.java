/*
 * Lets the user set, change or remove the app password and its hint, turn fingerprint unlock on or
 * off, and open password recovery. setupViews reads the stored password from DiaryStore. When none
 * is stored, the old-password row is hidden and the done button sets a new password. Otherwise,
 * the entered old password is checked with Utils.passwordMatches first, and then the new value is
 * hashed and persisted. An empty new value removes the password. The recovery link text shows
 * whether a recovery email is set and verified, and it is refreshed when the recovery screen
 * returns.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordActivity extends Activity {

	private LinearLayout mAdHolder;
	/**
	 * Request code that onActivityResult matches to know the recovery screen has returned.
	 */
	private static final int ACTIVITY_PASSWORD_RECOVERY = 1;
	/**
	 * Decided once in setupViews from whether a password is stored. It selects the branch the done
	 * button takes.
	 */
	boolean mIsNewPassword = false;
    TextView mRecoveryIndicator;
    /**
     * Key in the "notebooks" preferences. A missing value counts as enabled.
     */
    public static final String FINGER_PRINT_KEY = "enable_fingerprint";
    CheckBox mEnableFingerprint;
    SharedPreferences mPreference;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.password_layout);
		// setupViews looks up views, so it must run after setContentView.
		setupViews();

		super.onCreate(savedInstanceState);
        mRecoveryIndicator = findViewById(R.id.recovery_indicator);
        mRecoveryIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PasswordActivity.this, PasswordRecoveryActivity.class);
                startActivityForResult(intent, ACTIVITY_PASSWORD_RECOVERY);
            }
        });

		updateEmailStatus();
	}

	/**
	 * There are three states. A verified email shows email_verified in the header_dark colour. No
	 * email shows recovery_not_set in red. An email that is set but not verified shows
	 * verify_email in red.
	 */
	private void updateEmailStatus() {
		DiaryStore store = new DiaryStore(this);
		boolean isEmailVerified = store.getEmailVerificationStatus();
		if (isEmailVerified) {
			setText(R.string.email_verified);
			mRecoveryIndicator.setTextColor(getResources().getColor(R.color.header_dark));
		} else {
			String recoveryEmail = store.getPasswordEmail();
			//If Recovery email is not set
			if (TextUtils.isEmpty(recoveryEmail)) {
				setText(R.string.recovery_not_set);
			}
			//If email is not verified
			else {
				setText(R.string.verify_email);
			}
			mRecoveryIndicator.setTextColor(Color.RED);
		}
	}

	private void setText(int resId) {
		// The string is wrapped in an underline tag so it reads as a link. Html.fromHtml turns it
		// into styled text.
		mRecoveryIndicator.setText(Html.fromHtml("<u>" + getString(resId) + "</u>"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_PASSWORD_RECOVERY) {
			// Re-read whatever the result code is, so a cancelled recovery also refreshes the
			// status.
			updateEmailStatus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setupViews() {
			TextView passwordTitle = findViewById(R.id.password_title);
			TextView oldPasswordTitle = findViewById(R.id.diary_enter_old_password_title);
			final EditText oldPasswordField = findViewById(R.id.diary_enter_old_password_field);
			TextView newPasswordTitle = findViewById(R.id.diary_enter_password_title);
			final EditText newPasswordField = findViewById(R.id.diary_enter_password_field);
			TextView passwordHintTitle = findViewById(R.id.diary_password_hint_title);
			final EditText passwordHintField = findViewById(R.id.diary_password_hint_field);
			CheckBox passwordCheckBox = findViewById(R.id.diary_password_check_box);

			passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows the new password as plain text, and unchecked masks it again.
					if (isChecked) {
						newPasswordField.setTransformationMethod(null);
					} else {
						newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			});

            mPreference = getSharedPreferences("notebooks", MODE_PRIVATE);
            mEnableFingerprint = findViewById(R.id.enable_fingerprint);
            mEnableFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes the preference at once, so every toggle is stored immediately.
                    mPreference.edit().putBoolean(FINGER_PRINT_KEY, isChecked).commit();
                }
            });
            // Only an explicitly stored false unchecks the box. Unchecking it here also fires the
            // listener above, which writes false back.
            if (!mPreference.getBoolean(FINGER_PRINT_KEY, true)) {
                mEnableFingerprint.setChecked(false);
            }
            // Fingerprint unlock is hidden below API 23 (M).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mEnableFingerprint.setVisibility(View.GONE);
            }

			DiaryStore store = new DiaryStore(this);
			// The value saved by savePassword, which is hashed. It is final so the click listener
			// can capture it.
			final String oldPasswordStr = store.getPassword();

			if (TextUtils.isEmpty(oldPasswordStr)) {
				oldPasswordTitle.setVisibility(View.GONE);
				oldPasswordField.setVisibility(View.GONE);
				newPasswordTitle.setText(getString(R.string.password));
				mIsNewPassword = true;
			} else {
				passwordTitle.setText(getString(R.string.change_password));
				newPasswordTitle.setText(getString(R.string.new_password));
				newPasswordField.setHint(getString(R.string.tip_to_clear_password));
				String hint = store.getPasswordHint();
				passwordHintField.setText(hint);
				mIsNewPassword = false;
			}

			final ImageView doneBtn = findViewById(R.id.diary_password_done_button);

			doneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String hint = passwordHintField.getText().toString();
					// Only the new password is trimmed. The hint and the entered old password are
					// used exactly as typed.
					String passwordStr = newPasswordField.getText().toString().trim();
					String oldPasswordEnteredStr = oldPasswordField.getText().toString();

					if (mIsNewPassword) {
						if (!TextUtils.isEmpty(passwordStr)) {
							savePassword(passwordStr, hint, false);
							Toast.makeText(PasswordActivity.this, "Password set successfully!", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(PasswordActivity.this, "Password is empty!", Toast.LENGTH_SHORT).show();
						}
					} else {
						// Both the stored password and the entered old password must be non-empty
						// before any match is tried.
						if (!TextUtils.isEmpty(oldPasswordStr) && !TextUtils.isEmpty(oldPasswordEnteredStr)) {
							if (Utils.passwordMatches(oldPasswordEnteredStr, oldPasswordStr)) {
                                passwordStr = passwordStr.trim();
                                // An empty new password clears both the password and the hint.
                                if (TextUtils.isEmpty(passwordStr)) {
                                    savePassword("", "", false);
                                    Toast.makeText(PasswordActivity.this, "Password removed successfully!", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    savePassword(passwordStr, hint, false);
                                    Toast.makeText(PasswordActivity.this, "Password changed successfully!", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
							} else {
								Toast.makeText(PasswordActivity.this, "Password mismatch!", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(PasswordActivity.this, "Old Password is empty!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
        }

	/**
	 * dontAsk is passed as false on every call shown here.
	 */
	private void savePassword(String password, String hint, boolean dontAsk) {

		DiaryStore store = new DiaryStore(this);
		// The password is hashed before it is stored, while the hint is stored as entered.
		store.persistPassword(Utils.hashPassword(password), hint, dontAsk);
	}
}
