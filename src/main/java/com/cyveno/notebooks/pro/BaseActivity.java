/*
 * Base screen for the app's activities: on create it loads the "notebooks" preferences and the
 * logging flag, any view with id back finishes the screen, and it shows error and progress
 * dialogs. A pause flag gates every showError variant. onPause and the persistable
 * onSaveInstanceState set it, and onResume clears it, so no fragment transaction starts while the
 * state may already be saved. An error raised in that window is dropped, not queued. ErrorDialog
 * gets its text and listeners through fields that showError sets before show, and builds its alert
 * from them.
 */
package com.cyveno.notebooks.pro;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created lazily by showProgress and reused by every later call, so the activity has only one
     * progress dialog.
     */
    ProgressDialog mProgressDialog;
    boolean mCancelable = true;

    /**
     * True from onPause (or state saving) until the next onResume; while true, showError builds a
     * dialog but never shows it.
     */
    boolean mPaused = false;

    SharedPreferences mSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field so subclasses can read the same preference file without opening it
        // again.
        mSP = getSharedPreferences("notebooks", MODE_PRIVATE);
        Utils.LOG_ENABLED= mSP.getBoolean("log_enabled", false);
    }

    @Override
    public void setContentView(int layout){
        super.setContentView(layout);
        // Layouts with no view of id back are left as they are; the lookup runs after
        // super.setContentView so the inflated views exist.
        View back = findViewById(R.id.back);
        if(back != null){
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * No positive text is set here, so onCreateDialog labels the single button with the platform
     * OK string.
     */
    public void showError(String message, DialogInterface.OnClickListener clickListener){
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = clickListener;
        if(!mPaused)
            errorDialog.show(getFragmentManager(), "");
    }

    public void showError(String message, String positiveText, DialogInterface.OnClickListener clickListener){
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mPosText = positiveText;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = clickListener;
        if(!mPaused)
            errorDialog.show(getFragmentManager(), "");
    }

    /**
     * The title appears only when non-empty, and the negative button only when negativeText is
     * non-empty.
     */
    public void showError(String title, String message, String positiveText, DialogInterface.OnClickListener clickListener, String negativeText, DialogInterface.OnClickListener negativeClickListener){
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mTitle = title;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = clickListener;
        errorDialog.mPosText = positiveText;
        errorDialog.mNegText = negativeText;
        errorDialog.mNegClickListener = negativeClickListener;
        if(!mPaused)
            errorDialog.show(getFragmentManager(), "");
    }

    /**
     * Settings live in plain fields, not arguments. On an instance the system recreates they are
     * null, so such an instance is removed at once instead of being shown.
     */
    public static class ErrorDialog extends DialogFragment {

        /**
         * Weak, so the fragment does not keep a finished activity alive; once it is cleared,
         * onCreateDialog falls back to the default dialog.
         */
        WeakReference<BaseActivity> mActivity;
        String mMessage;
        String mTitle;
        DialogInterface.OnClickListener mClickListener = null;
        DialogInterface.OnClickListener mNegClickListener = null;
        String mPosText;
        String mNegText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mActivity == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if(mActivity != null) {
                BaseActivity baseActivity = mActivity.get();
                if (baseActivity != null) {
                    // An empty or null positive label becomes the platform OK string, so the
                    // confirm button always has a label.
                    if(TextUtils.isEmpty(mPosText))
                        mPosText = getString(android.R.string.ok);
                    AlertDialog.Builder builder;

                    builder = new MaterialAlertDialogBuilder(baseActivity);
                    builder.setMessage(mMessage)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(mPosText, mClickListener);
                    if(!TextUtils.isEmpty(mTitle))
                        builder.setTitle(mTitle);
                    if(!TextUtils.isEmpty(mNegText)){
                        builder.setNegativeButton(mNegText, mNegClickListener);
                    }

                    return builder.create();
                }
            }
            // Reached when the fragment was recreated without its fields or the activity is gone.
            return super.onCreateDialog(savedInstanceState);
        }
    }


    @Override
    protected void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mPaused = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        mPaused = false;
        super.onResume();
    }

    public void showProgress(String message){
        showProgress(message, false);
    }

    public void showProgress(String message, boolean cancelable){

        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
        }
        // Set on every call, so a reused dialog does not keep an earlier call's setting; the
        // one-argument overload passes false.
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Does nothing if showProgress never ran; after dismiss the dialog is kept for reuse.
     */
    public void hideProgress(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

}
