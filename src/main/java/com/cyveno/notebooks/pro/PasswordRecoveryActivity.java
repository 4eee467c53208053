/*
 * Lets the user choose or type an email address, mails a random PIN to it through a server GET
 * request, and marks the address verified once the user types the same PIN back. Clicking
 * send_email checks the address, then calls proceedForVerification and sendEmail, which queue a
 * Volley request. A reply containing SUCCESS stores the email in DiaryStore as unverified and
 * saves the PIN in default SharedPreferences under "verifyKey". Clicking confirm calls verifyKey,
 * which compares the typed key with that saved PIN. mIsActivityActive, set in onResume and
 * onPause, stops alerts from being built while the activity is paused.
 */
package com.cyveno.notebooks.pro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PasswordRecoveryActivity extends BaseActivity
{
    private ProgressDialog mProgressDlg;
    /**
     * Format template with two %s slots, filled in order with the URL-encoded email and then the
     * URL-encoded key in sendEmail, so the argument order there must match.
     */
    private String SERVER_URL = "https://www.notebooks-server.example/webserver/nbookspswdreset.php?command=emailVerify&email=%s&key=%s";
    LinearLayout mAdHolder;
    DiaryStore mStore;
    EditText mEmail;
    EditText mKey;
    TextView mVerificationStatus;
    /**
     * Read from the "set_password" intent extra; after a successful verification it decides
     * whether PasswordActivity is opened or the activity simply closes.
     */
    boolean mSetPassword = false;
    /**
     * True from onResume until onPause; showAlert builds no dialog while it is false, so a network
     * callback that arrives while the activity is paused shows nothing.
     */
    boolean mIsActivityActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        init();
    }

    @Override
    protected void onResume()
    {
        mIsActivityActive = true;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        mIsActivityActive = false;
        super.onPause();
    }

    private void init()
    {
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setMessage(getString(R.string.sending_code));
        mEmail = findViewById(R.id.email);
        // The field starts read-only and is filled from the stored email or a picker; it becomes
        // editable only when no usable account address is found or the picked one is rejected.
        mEmail.setEnabled(false);
        mKey = findViewById(R.id.key);
        mSetPassword = getIntent().getBooleanExtra("set_password", false);
        mVerificationStatus = findViewById(R.id.verification_status);
        findViewById(R.id.send_email).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty field gets a short toast, while non-empty text that fails
                // Patterns.EMAIL_ADDRESS gets the error dialog instead.
                if(TextUtils.isEmpty(mEmail.getText())) {
                    Toast.makeText(PasswordRecoveryActivity.this, "Select email...", Toast.LENGTH_SHORT).show();
                    return;
                }
                String email = mEmail.getText().toString();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    proceedForVerification(mEmail.getText().toString());
                } else {
                    showError(getString(R.string.enter_valid_email), null);
                }
            }
        });
        findViewById(R.id.confirm).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                verifyKey();
            }
        });

        findViewById(R.id.select_email).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On Marshmallow and later the system account chooser is used and its answer
                // arrives in onActivityResult; earlier versions list device accounts directly,
                // falling back to manual entry when none look like email addresses.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    createAccountPicker();
                else {
                    mEmails = getAccountEmails();
                    if (mEmails.size() > 0) {
                        createEmailPicker(mEmails);
                    } else {
                        mEmail.setEnabled(true);
                        mEmail.requestFocus();
                        showError(getString(R.string.enter_valid_email), null);
                    }
                }
            }
        });

        mStore = new DiaryStore(this);
        // Runs last in init because it overwrites mEmail with the stored address, so a previously
        // saved email shows when the screen opens.
        updateVerificationStatus();
    }

    public static final int REQUEST_ACCOUNT_PICK = 2;
    public static final int PERMISSION_CONTACTS = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only REQUEST_ACCOUNT_PICK is handled here; every request code is still passed to super
        // afterwards.
        switch(requestCode) {
            case REQUEST_ACCOUNT_PICK:
                if(resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    Utils.Log("account type : " + accountType);
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    // Disabled first so that a valid picked address stays read-only; both failure
                    // branches below enable it again for manual typing.
                    mEmail.setEnabled(false);
                    if (emailPattern.matcher(accountName).matches()) {
                        mEmail.setText(accountName);
                    }
                    else {
                        mPaused = false;
                        mEmail.setEnabled(true);
                        showError(getString(R.string.select_valid_email), null);
                    }
                }
                else {
                    // A cancelled chooser or a missing extras bundle is treated the same as an
                    // invalid account name.
                    mPaused = false;
                    mEmail.setEnabled(true);
                    showError(getString(R.string.select_valid_email), null);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ArrayList<String> mEmails;
    /**
     * Shows the addresses as a single-tap list; the click handler reads the field mEmails, which
     * the caller has just set to the same list passed in.
     */
    void createEmailPicker(final ArrayList<String> emails)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                ( this, android.R.layout.select_dialog_multichoice);
        for(String email : emails)
            adapter.add(email);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.select_email));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                mEmail.setText(mEmails.get(item));
            }
        });
        builder.show();
    }

    private void verifyKey()
    {
        // Compares exactly, using TextUtils.equals, against the PIN saved by
        // saveEmailVerificationKey after the last successful send.
        String verifyKey = PreferenceManager.getDefaultSharedPreferences(this).getString("verifyKey", "");
        String key = mKey.getText().toString();
        if(TextUtils.equals(key, verifyKey)) {
            mStore.setEmailVerificationStatus(true);
            updateVerificationStatus();
            // When opened to set a password, confirming the dialog opens PasswordActivity and
            // closes this screen; otherwise the dialog only closes it.
            if(mSetPassword) {
                showError(getString(R.string.email_verified), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(PasswordRecoveryActivity.this, PasswordActivity.class);
                        startActivityForResult(intent, 2);
                        finish();
                    }
                });
            }
            else {
                showError(getString(R.string.email_verified), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                });
            }
        }
        else
            Toast.makeText(this, getString(R.string.invalid_key), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the stored email and its state: header_dark colour when verified, red when not, and
     * INVISIBLE when no email is stored, which keeps the label's layout space.
     */
    private void updateVerificationStatus()
    {
        String currentEmail = mStore.getPasswordEmail();
        mEmail.setText(currentEmail);
        Log.d("DiaryStore", "email : "+currentEmail);
        if(!TextUtils.isEmpty(currentEmail)) {
            mVerificationStatus.setVisibility(View.VISIBLE);
            boolean verified = mStore.getEmailVerificationStatus();
            if(verified) {
                mVerificationStatus.setText(R.string.email_verified);
                mVerificationStatus.setTextColor(getResources().getColor(R.color.header_dark));
            }
            else {
                mVerificationStatus.setText(R.string.email_not_verified);
                mVerificationStatus.setTextColor(Color.RED);
            }
        }
        else {
            mVerificationStatus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks Wi-Fi first and asks about mobile data only if Wi-Fi is not connected; any other
     * connection type counts as unavailable, and a missing ConnectivityManager returns false.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        boolean connected = false;
        NetworkInfo net = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (net != null){
            connected = net.isConnected();
        }
        if (!connected) {
            net = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (net != null){
                connected = net.isConnected();
            }
        }
        return connected;
    }

    private void proceedForVerification(String email)
    {
        if(isNetworkAvailable()) {
            Utils.getRandomPIN();
            // The PIN passed here is both sent in the URL and, only on a SUCCESS reply, saved
            // locally for verifyKey to compare.
            sendEmail(email, Utils.getRandomPIN());
        }
        else
            showAlert("No Internet", "Please check your internet settings.\nInternet connection is required to send the key to your e-mail address.", false, android.R.drawable.ic_dialog_alert);
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK; with doFinish true, pressing OK
     * also closes the activity.
     */
    private void showAlert(String title, String msg, final boolean doFinish, int iconRes)
    {
        if(mIsActivityActive) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (doFinish)
                        finish();
                }
            });
            if (!TextUtils.isEmpty(title))
                builder.setTitle(title);
            builder.setIcon(iconRes);
            builder.create().show();
        }
    }

    private void saveEmailVerificationKey(String verifyKey)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("verifyKey", verifyKey);
        // commit writes synchronously, so the key is stored before the success alert and status
        // refresh that follow.
        editor.commit();
    }

    private void sendEmail(final String email, final String verifyKey)
    {
        // Shown before the request is queued; both the response and error listeners dismiss it.
        mProgressDlg.show();
        String url = String.format(SERVER_URL, URLEncoder.encode(email), URLEncoder.encode(verifyKey));
        SingletonRequestQueue volleyQueue = SingletonRequestQueue.getInstance(getApplication());
        StringRequest  request = new StringRequest (Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String result)
            {
                if(mProgressDlg != null)
                    mProgressDlg.dismiss();
                // Any body containing the substring SUCCESS counts as success; a null or empty
                // body, or any other text, counts as failure.
                boolean failed = TextUtils.isEmpty(result) || !result.contains("SUCCESS");
                boolean successful = !failed;
                if (successful) {
                    // The new address replaces the stored one and starts unverified, so even a
                    // previously verified user must confirm the new PIN.
                    mStore.persistEmail(email);
                    mStore.setEmailVerificationStatus(false);
                    saveEmailVerificationKey(verifyKey);
                   showAlert("Success", "Verification key has been sent to your e-mail address. Please check your e-mail.", false, android.R.drawable.ic_dialog_email);
                   // Refreshes the label to show the new address as not verified, then moves focus
                   // to the key field for the next step.
                   updateVerificationStatus();
                   mKey.requestFocus();
                } else {
                    showAlert("Failure", "Could not send verification key to your e-mail address!", false, android.R.drawable.ic_dialog_alert);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if(mProgressDlg != null)
                    mProgressDlg.dismiss();
                // A transport or HTTP error closes the activity once the user presses OK, unlike
                // the failure reply above.
                showAlert("Sorry", "Could not send new password to your e-mail! Please try again later", true, android.R.drawable.ic_dialog_alert);
            }
        });
        // One attempt with a 180000 ms, that is three-minute, timeout; with 0 retries the 1.0
        // backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(180000, 0, 1.0f));
        volleyQueue.addToRequestQueue(request);
    }

    void createAccountPicker()
    {
        // Restricts the chooser to the listed account types; the picked name and type come back to
        // onActivityResult under REQUEST_ACCOUNT_PICK.
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String []{"com.google", "com.dropbox.android.account", "com.evernote", "com.dropbox.android.account"},
                null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT_PICK);
    }

    /**
     * Keeps only account names that match Patterns.EMAIL_ADDRESS, so the returned list may be
     * empty even when accounts exist.
     */
    ArrayList<String> getAccountEmails()
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        ArrayList<String> emails = new ArrayList<>();
        Account[] accounts = AccountManager.get(this).getAccounts();
        Utils.Log("Account size : "+accounts.length);
        for (Account account : accounts) {
            Utils.Log("email : "+account.name);
            if (emailPattern.matcher(account.name).matches())
                emails.add(account.name);
        }
        return emails;
    }
}
