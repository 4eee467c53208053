/*
 * Backs up and restores the notebook SQLite database, and optionally the page attachments and
 * drawings, to external storage, to Google Drive's hidden app data folder, or to a Dropbox app
 * folder. A local backup copies the live database file and then encrypts titles, page text and the
 * password inside the copy. A local restore checks the copy, empties the live store and writes
 * decrypted rows back through DiaryStore. Cloud work runs in this order: a picker, an
 * include-attachments prompt, authorization, then a background AsyncTask. The flags mIsBackup,
 * mIsDropboxBR and mIsIncludeAttachment carry the user's choices across those asynchronous steps.
 * finish() tells the caller whether any restore succeeded.
 */
package com.cyveno.notebooks.pro;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class BackupRestoreOld extends BaseActivity {

    /**
     * Log tag for the Drive, media and dialog logging. The Dropbox tasks log under their own short
     * tag instead.
     */
    private static final String TAG = "BackupRestoreActivity";

    public static final String BACKUP_REMIND = "backup_remind_time";

    /**
     * Key in the "notebooks" preferences. Every successful backup, whether local, Drive or
     * Dropbox, stores System.currentTimeMillis() under it.
     */
    public static final String BACKUP_DATE = "backup_date";

    /**
     * Folder under the external storage root that holds the local backup. backupLocally,
     * startRestore and checkForBackedData all build the same path from it, so renaming it leaves
     * any existing backups unfound.
     */
    public static final String BACKUP_ROOT_FOLDER = "Notebooks-Backup";

    private Button mBackup, mRestore;

    /**
     * Last-modified time of the local backup, formatted for display. It is set only by
     * checkForBackedData when the backup passes verifyDB.
     */
    private String mBackUpDataDate;

    /**
     * Set by setRestored after a successful local, Drive or Dropbox restore. finish() returns it
     * as the "isRestore" extra, and RestoreFromSDCardTask reads it to choose between its success
     * and failure alerts.
     */
    private boolean mIsRestored = false;

    /**
     * Static Drive client shared by both Drive tasks. It is built only when the account picker
     * returns an account, so it stays null until then, and a task started before it exists would
     * have no service to call.
     */
    private static Drive service;

    // GOOGLE DRIVE
    private GoogleAccountCredential credential;

    /**
     * Request code for the account chooser launched from credential.newChooseAccountIntent(). Its
     * result selects the account and builds the Drive service.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;

    /**
     * Request code for the recovery intent carried by a UserRecoverableAuthIOException. A positive
     * result re-runs the same Drive task.
     */
    static final int REQUEST_AUTHORIZATION = 2;

    // DROPBOX REQUIREMENT
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Paired with APP_KEY only in buildSession, for the older key-pair Dropbox session.
     */
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * App-folder access type for the session that buildSession creates.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    /**
     * Preferences file for Dropbox credentials. clearKeys empties this entire file, so the OAuth2
     * token and the key pair go together.
     */
    private static final String ACCOUNT_PREFS_NAME = "prefs";

    /**
     * Key and secret (the next constant) are read back together by getKeys, and both must be
     * present for buildSession to use them.
     */
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";

    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * Preference key for the OAuth2 token. getKey returns "" when the key is absent, and that
     * empty value is how callers tell that no authorization has happened yet.
     */
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Static Dropbox client, built once by initDropBoxClient. Because it is only created while
     * null, a later token does not replace the first client.
     */
    private static DbxClientV2 sDbxClient;

    /**
     * True while a Dropbox backup or restore is pending. onResume uses it to carry on after
     * returning from the OAuth screen. The Dropbox tasks clear it in onPostExecute so that a later
     * resume does not repeat the transfer.
     */
    private boolean mIsDropboxBR = false;

    /**
     * Managed-dialog ids passed to showDialog. The four error ids share one builder in
     * onCreateDialog and get their real text in onPrepareDialog.
     */
    private static final int DIALOG_SUCCESSFUL_BACKUP = 1;

    private static final int DIALOG_CONFIRM_RESTORE = 2;

    private static final int DIALOG_INSERT_SDCARD = 3;

    private static final int DIALOG_SDCARD_NOT_WRITABLE = 4;

    private static final int DIALOG_BACKUP_NOTFOUND = 5;

    private static final int DIALOG_UNKNOWN_ERROR = 6;

    private static final int DIALOG_RESTORE_SUCCESS = 7;

    /**
     * Created and registered in onCreate, unregistered in onDestroy. There is one registration per
     * activity instance, so the single unregister call matches it.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Direction of the pending cloud operation: true for backup, false for restore. It is read
     * again after the account picker, the authorization screen and the Dropbox OAuth return, so it
     * must keep its value across those round trips.
     */
    private boolean mIsBackup = false;

    private String mBackupImageFolder;

    /**
     * Set by either button of the include-attachments prompt, then read on background threads by
     * all four cloud tasks to decide whether attachment files are transferred.
     */
    private boolean mIsIncludeAttachment = false;

    /**
     * Handled in onRequestPermissionsResult exactly like PERMISSION_GENERAL: a full grant only
     * shows a toast, and any denial closes the activity.
     */
    private static final int PERMISSION_GDRIVE_BACKUP = 106;

    private static final int PERMISSION_GENERAL = 108;

    AlertDialog alert = null;

    /**
     * The layout and button listeners are set up before registerReceiver, because the receiver's
     * callback runs checkForBackedData, which uses mRestore and mBackup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.backuprestore);
        setUpViews();
        super.onCreate(savedInstanceState);
        registerReceiver();
    }

    /**
     * Unregisters the receiver before the activity goes away, matching the single registration
     * made in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Every exit passes through here, including a permission denial. The caller always receives
     * RESULT_FIRST_USER plus the launching intent with an "isRestore" flag, so it can reload its
     * data after a restore.
     */
    @Override
    public void finish() {
        Intent data = getIntent();
        data.putExtra("isRestore", mIsRestored);
        setResult(RESULT_FIRST_USER, data);
        super.finish();
    }

    /**
     * Continues the Google Drive flow. After the chooser, it stores the account, builds the shared
     * service and starts the backup or restore task that mIsBackup selects. After authorization,
     * it re-runs that task on success, or reopens the account chooser so a different account can
     * be picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled chooser, or one with no extras, leaves service as it was and starts
                // nothing.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        service = getDriveService(credential);
                        if (mIsBackup)
                            new GDriveBackupTask().execute();
                        else
                            new GDriveRestoreTask().execute();
                    }
                }
                break;

            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    if (mIsBackup)
                        new GDriveBackupTask().execute();
                    else
                        new GDriveRestoreTask().execute();
                } else {
                    try {
                        startActivityForResult(credential.newChooseAccountIntent(),
                                REQUEST_ACCOUNT_PICKER);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens DiaryStore only to learn the live database file's path, then closes it. Every backup,
     * restore and download in this class reads or overwrites the file at this path.
     */
    public String getDBPath() {
        SQLiteDatabase db = new DiaryStore(this).getReadableDatabase();
        String path = db.getPath();
        db.close();
        return path;
    }

    /**
     * Shows the backup destinations with icons. Item order 0 local, 1 Google Drive, 2 Dropbox must
     * stay in step with the index branches in the click handler below.
     */
    private void showBackupPicker() {
        DiaryActivity.Item[] items = {
                new DiaryActivity.Item(getString(R.string.local_storage), R.drawable.localdrive),
                new DiaryActivity.Item(getString(R.string.google_drive), R.drawable.drive),
                new DiaryActivity.Item(getString(R.string.dropbox), R.drawable.dropbox),
        };
        ListAdapter adapter = new ArrayAdapter<DiaryActivity.Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 5 dp to pixels, rounding to the nearest value. At density 2.0 this is 5
                // × 2.0 + 0.5 = 10.5, which the cast truncates to 10 px. At density 1.5 it is 8.0,
                // giving 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Where to Backup?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // A local backup runs immediately on the UI thread and never includes attachments.
                // The two cloud choices set the direction and provider flags, then go on to the
                // attachment prompt, which starts authorization.
                if (item == 0) {
                    mIsDropboxBR = false;
                    backupLocally();
                    dialog.dismiss();
                } else if (item == 1) {
                    mIsDropboxBR = false;
                    mIsBackup = true;
                    dialog.dismiss();
                    showIncludeAttachmentAlert(true);
                } else if (item == 2) {
                    mIsBackup = true;
                    mIsDropboxBR = true;
                    dialog.dismiss();
                    showIncludeAttachmentAlert(true);
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a fresh credential limited to the DRIVE_APPDATA scope, so only the hidden app data
     * folder is reachable, and any earlier account selection is dropped. The chosen account
     * arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void reqAuthToGoogleDrive() {
        credential = GoogleAccountCredential.usingOAuth2(
                this, new ArrayList<String>() {{
                    add(DriveScopes.DRIVE_APPDATA);
                }});

        try {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the credential in a Drive client that uses the Android HTTP transport and Gson JSON
     * parsing. Requests are authorized through the selected account.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }

    /**
     * Uploads the live database under the name "database". GDriveRestoreTask searches for exactly
     * that name, so the two strings must stay equal. This makes network calls and must run off the
     * UI thread.
     */
    private File backupFileToGoogleDrive() throws UserRecoverableAuthIOException, IOException {
        return insertFileInApplicationDataFolder(
                service, "database", "Notebooks database",
                "application/x-sqlite3", getDBPath());
    }

    /**
     * Fetches the metadata of the "appdata" alias and logs its id. An IOException is printed
     * rather than thrown.
     */
    private static void printApplicationDataFolderMetadata(Drive service) {
        try {
            File file = service.files().get("appdata").execute();
            Log.d(TAG, "Id: " + file.getId());
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
        }
    }

    /**
     * Pages through the appDataFolder space 100 files per request, following nextPageToken until
     * it is empty. An empty or null name returns every file; otherwise it returns exact,
     * case-sensitive name matches in listing order. For example, 250 files take three requests of
     * 100, 100 and 50, and only the last response has no token.
     */
    private ArrayList<File> listFilesInGoogleDrive(Drive service, String name) throws UserRecoverableAuthIOException, IOException {
        ArrayList<File> result = new ArrayList<>();
        FileList files = service.files().list().setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name)")
                .setPageSize(100).execute();
        // This value is overwritten from the first page before the loop test reads it.
        String pageToken = "";
        do {
            if (TextUtils.isEmpty(name)) {
                result.addAll(files.getFiles());
            } else {
                for (File file : files.getFiles()) {
                    if (TextUtils.equals(file.getName(), name)) {
                        result.add(file);
                    }
                }
            }
            // A null or empty token ends the loop once the current page has been processed. Only a
            // non-empty token triggers another request.
            pageToken = files.getNextPageToken();
            // Fetch the next page of results, if any
            if (!TextUtils.isEmpty(pageToken))
                files = service.files().list().setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageSize(100).setPageToken(pageToken).execute();
        } while (!TextUtils.isEmpty(pageToken));
        return result;
    }

    /**
     * Upserts by name inside appDataFolder. If any file already has this title, the first match
     * gets its content and metadata replaced through update; otherwise a new file is created
     * there. Remote names are base names only, so two local files with the same base name map to
     * one remote file.
     */
    private File insertFileInApplicationDataFolder(Drive service, String title,
                                                   String description, String mimeType, String filePath)
            throws UserRecoverableAuthIOException, IOException {

        List<String> parents = Collections.singletonList("appDataFolder");

        File body = new File();
        body.setName(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        java.io.File fileContent = new java.io.File(filePath);
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        File outputFile;
        ArrayList<File> sameNameFiles = new ArrayList<>();

        if (title.equalsIgnoreCase(title)) {
            sameNameFiles = listFilesInGoogleDrive(service, title);
        }
        // Overwrite an existing file with the same name, otherwise create a new one
        if (sameNameFiles.size() > 0) {
            outputFile = service.files().update(sameNameFiles.get(0).getId(), body, mediaContent).execute();
        } else {
            // Parents are set only on create. The update path leaves the existing file where it
            // already is.
            body.setParents(parents);
            outputFile = service.files().create(body, mediaContent).execute();
        }
        return outputFile;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from a background task.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requires writable media (MEDIA_MOUNTED). It copies the live database into the backup folder,
     * then encrypts that copy in place; the live database itself is only read. The backup date and
     * the success alert with the folder path follow only if both steps return. Any exception
     * instead shows the failure alert.
     */
    private void backupLocally() {
        boolean isMediaAccessible = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isMediaAccessible) {
            showDialog(DIALOG_INSERT_SDCARD);
            return;
        }

        try {
            java.io.File src = new java.io.File(getDBPath());
            java.io.File destFolder = new java.io.File(Environment
                    .getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
            // mkdir creates only the last path level, which is enough because its parent is the
            // external storage root.
            if (!destFolder.exists())
                destFolder.mkdir();
            // copyFile opens the destination with append set to false, so an older backup with the
            // same file name is overwritten rather than extended.
            copyFile(getDBPath(), destFolder.getAbsolutePath() + "/" + src.getName());
            encryptDBData(destFolder.getAbsolutePath() + "/" + src.getName());
            // Save the backup date
            getSharedPreferences("notebooks", Activity.MODE_PRIVATE).edit().
                    putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
            DialogHelper.showAlert(this, getString(R.string.success),
                    getString(R.string.backup_local_success) + "\n\nPath: " + destFolder.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.backup_local_failure));
        }
    }

    /**
     * Starts the Drive restore task directly. The shared service must already have been built from
     * a chosen account.
     */
    private void restoreFilesFromGoogleDrive() {

        new GDriveRestoreTask().execute();
    }

    /**
     * Copies the stream into dest in 1 KB chunks. A null stream does nothing. Failures are printed
     * and not thrown, so the caller cannot tell whether the copy finished.
     */
    private void convertStreamToFile(InputStream in, String dest) {
        if (in != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(new java.io.File(dest));
                int read;
                byte[] bytes = new byte[1024];

                while ((read = in.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies through a 512-byte buffer, truncating any existing destination. Try-with-resources
     * closes both streams even when a read or write throws, and the IOException still reaches the
     * caller. A 1300-byte file is read as 512, 512, 276, and then -1 ends the loop.
     */
    public static void copyFile(String src, String dest) throws IOException {
        byte[] b = new byte[512];
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dest, false)) {
            int read = -1;
            while ((read = fis.read(b, 0, b.length)) > 0) {
                fos.write(b, 0, read);
            }
        }
    }

    /**
     * Recursively mirrors a directory tree. Each directory is created one level at a time as the
     * recursion reaches it, and every plain file goes through copyFile, which overwrites existing
     * targets.
     */
    public static void copyDirectory(final java.io.File sourceLocation, final java.io.File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            final String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new java.io.File(sourceLocation, children[i]),
                        new java.io.File(targetLocation, children[i]));
            }
        } else {
            copyFile(sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath());
        }
    }

    /**
     * Both buttons check permissions first. When any are missing, an explanation dialog leads to
     * the permission request. After a grant, the user has to tap the button again, because
     * onRequestPermissionsResult only shows a toast.
     */
    private void setUpViews() {
        mBackup = findViewById(R.id.backup_to_sdcard);
        mBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermissions()) {
                    showBackupPicker();
                } else {
                    showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(PERMISSION_GENERAL);
                        }
                    });
                }
            }
        });

        mRestore = findViewById(R.id.restore_from_sdcard);
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermissions()) {
                    showRestorePicker();
                } else {
                    showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(PERMISSION_GENERAL);
                        }
                    });
                }
            }
        });
    }

    //check permission
    private boolean hasPermissions() {
        // All three permissions must be granted even for a purely local backup, because
        // GET_ACCOUNTS is part of the same check.
        int writeStorageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accountsResult = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int readStorageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeStorageResult == PackageManager.PERMISSION_GRANTED
                && accountsResult == PackageManager.PERMISSION_GRANTED
                && readStorageResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the system prompt was shown. All three permissions are requested
     * together, even if some were already granted.
     */
    private boolean requestPermission(int permissionRequestCode) {
        boolean isRequested = false;
        int writeStorageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accountsResult = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int readStorageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writeStorageResult == PackageManager.PERMISSION_GRANTED
                && accountsResult == PackageManager.PERMISSION_GRANTED
                && readStorageResult == PackageManager.PERMISSION_GRANTED) {
            isRequested = false;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            isRequested = true;
        }
        return isRequested;
    }

    /**
     * A single denied entry finishes the activity. An empty grantResults array, which happens when
     * the request is interrupted, leaves allGranted true and shows the continue toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean allGranted = true;
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }

        if (requestCode == PERMISSION_GENERAL) {
            if (allGranted) {
                Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == PERMISSION_GDRIVE_BACKUP) {
            if (allGranted) {
                Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Same three sources in the same order as the backup picker. A local restore goes through a
     * confirmation dialog first; the cloud choices go through the attachment prompt and then
     * authorization.
     */
    private void showRestorePicker() {
        DiaryActivity.Item[] items = {
                new DiaryActivity.Item(getString(R.string.local_storage), R.drawable.localdrive),
                new DiaryActivity.Item(getString(R.string.google_drive), R.drawable.drive),
                new DiaryActivity.Item(getString(R.string.dropbox), R.drawable.dropbox),
        };
        ListAdapter adapter = new ArrayAdapter<DiaryActivity.Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Restore From...");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    mIsDropboxBR = false;
                    restoreFromLocalDisk();
                    dialog.dismiss();
                } else if (item == 1) {
                    mIsDropboxBR = false;
                    dialog.dismiss();
                    showIncludeAttachmentAlert(false);
                } else if (item == 2) {
                    mIsBackup = false;
                    mIsDropboxBR = true;
                    dialog.dismiss();
                    showIncludeAttachmentAlert(false);
                }
            }
        });
        builder.show();
    }

    /**
     * Needs writable media, matching backupLocally. The DIALOG_CONFIRM_RESTORE positive button is
     * what actually starts RestoreFromSDCardTask.
     */
    private void restoreFromLocalDisk() {
        boolean isMediaAccessible = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        //check SD card
        if (!isMediaAccessible) {
            showDialog(DIALOG_INSERT_SDCARD);
            return;
        } else {
            showDialog(DIALOG_CONFIRM_RESTORE);
        }
    }

    /**
     * Rewrites the database file at path in place, so it must only be given the backup copy. Each
     * book title and each page's content is encrypted with Crypter and written back, and then the
     * password and hint. startRestore decrypts with the same key string, so changing it on either
     * side makes existing backups unreadable.
     */
    private void encryptDBData(final String path) {
        boolean passwordProtected = true;

        SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        try {
            Crypter crypt = new Crypter("dv_backup_restore_diary");
            ArrayList<Book> allBooks = getAllBooks(srcDB);

            for (Book book : allBooks) {
                // The encrypted title is kept in memory here and written to the file by saveBook
                // only after that book's pages are done.
                String encryptedBookTitle = crypt.encrypt(book.mTitle);
                book.mTitle = encryptedBookTitle;

                ArrayList<Page> allPages = getAllPages(srcDB, book.mID);

                for (Page page : allPages) {
                    String encryptedMessage = crypt.encrypt(page.mContent);
                    // Pages are matched by the pair of page number and book id, so each encrypted
                    // body goes back onto the row it came from.
                    savePageContent(srcDB, page.mPageNumber, book.mID, encryptedMessage);
                }
                saveBook(srcDB, book);
            }

            // Both values come from the last PasswordStore row, or "" when the table is empty.
            String password = getPassword(srcDB);
            String hint = getPasswordHint(srcDB);
            // passwordProtected is always true here, so dontAskEveryTime is always stored as 0 in
            // the backup copy.
            persistPassword(srcDB, crypt.encrypt(password), crypt.encrypt(hint), !passwordProtected);
            closeDB(srcDB);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Book per row of the Book table, or an empty list when the table has no rows. The
     * column names must match the schema that DiaryStore writes.
     */
    public ArrayList<Book> getAllBooks(SQLiteDatabase db) {
        ArrayList<Book> list = new ArrayList<Book>();

        Cursor cursor = db.query("Book", null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Book book = new Book();
                book.mID = cursor.getLong(cursor.getColumnIndex("Id"));
                book.mTitle = cursor.getString(cursor.getColumnIndex("bookTitle"));
                book.mCoverID = cursor.getInt(cursor.getColumnIndex("bookCoverId"));
                book.mPageStyle = cursor.getInt(cursor.getColumnIndex("pageStyle"));
                book.mPageCount = cursor.getInt(cursor.getColumnIndex("pageCount"));
                book.mLastOpenedPage = cursor.getInt(cursor.getColumnIndex("lastOpenedPage"));
                book.mFontID = cursor.getInt(cursor.getColumnIndex("fontId"));
                book.mThemeID = cursor.getInt(cursor.getColumnIndex("themeId"));
                book.mFontSize = cursor.getInt(cursor.getColumnIndex("fontSize"));
                list.add(book);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Returns every page whose bookId matches, in table order, with all page fields filled in,
     * including the attachment and drawing strings.
     */
    public ArrayList<Page> getAllPages(SQLiteDatabase db, long bookId) {

        ArrayList<Page> list = new ArrayList<Page>();
        Cursor cursor = db.query("Page", null,
                "bookId=\"" + bookId + "\"", null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Page page = new Page();
                page.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
                page.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
                page.mContent = cursor.getString(cursor.getColumnIndex("pageContent"));
                page.mAttachment = cursor.getString(cursor.getColumnIndex("pageAttachment"));
                page.mTitle = cursor.getString(cursor.getColumnIndex("pageTitle"));
                page.mIsBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked")) != 0;
                page.mDrawingFile = cursor.getString(cursor.getColumnIndex("pageDrawing"));
                list.add(page);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Reads every TextStyle row. When the table is missing, it creates an empty TextStyle table,
     * closes the database and returns an empty list. closeDB checks isOpen, so the caller's later
     * close of the same handle does nothing.
     */
    public ArrayList<TextStyle> getAllStyles(SQLiteDatabase db) {
        ArrayList<TextStyle> list = new ArrayList<TextStyle>();
        try {
            Cursor cursor = db.query("TextStyle", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    TextStyle ts = new TextStyle();
                    ts.mStyleType = cursor.getInt(cursor.getColumnIndex("type"));
                    ts.mStart = cursor.getInt(cursor.getColumnIndex("start"));
                    ts.mEnd = cursor.getInt(cursor.getColumnIndex("end"));
                    ts.mStyle = cursor.getInt(cursor.getColumnIndex("style"));
                    ts.mColor = cursor.getInt(cursor.getColumnIndex("color"));
                    ts.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
                    ts.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
                    list.add(ts);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            if (e.getMessage().contains("no such table: TextStyle")) {
                String CREATE_TABLE_TEXTSTYLE = "CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, "
                        + "start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);";
                db.execSQL(CREATE_TABLE_TEXTSTYLE);
                closeDB(db);
            }
        }
        return list;
    }

    /**
     * Changes only bookTitle, and only when a Book row with this Id exists. A missing book is
     * never inserted.
     */
    public void saveBook(SQLiteDatabase db, Book book) {
        ContentValues values = new ContentValues();
        values.put("bookTitle", book.mTitle);

        String where = "Id=\"" + book.mID + "\"";

        Cursor cursor = db.rawQuery("SELECT * FROM Book WHERE " + where, null);
        if (cursor != null && cursor.moveToFirst()) {
            db.update("Book", values, where, null);
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Updates pageContent on the matching page and rewrites pageNumber with its own value. No row
     * is added when the page is missing.
     */
    public void savePageContent(SQLiteDatabase db, int pageNumber, long bookId, String content) {
        ContentValues values = new ContentValues();
        values.put("pageContent", content);

        String where = "pageNumber=\"" + pageNumber + "\""
                + " AND bookId=\"" + bookId + "\"";

        Cursor cursor = db.rawQuery("SELECT * FROM Page WHERE " + where, null);
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("pageContent", content);
            cv.put("pageNumber", pageNumber);
            db.update("Page", cv, where, null);
            cursor.close();
        }
    }

    /**
     * Re-checks the local backup whenever storage is ejected, mounted, removed or unmounted. Media
     * broadcasts carry a file: data URI, so the filter needs that scheme to match them.
     */
    private void registerReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "------media state change: " + intent.getAction());
                checkForBackedData();
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Read-only media counts as readable, so a backup on it can still be detected and restored.
     */
    private boolean isMediaReadable() {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "media: " + state);
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a fully mounted state counts as writable. Read-only media returns false here.
     */
    private boolean isMediaWritable() {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "media: " + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the status text and enables or disables both buttons. Restore is enabled only when
     * a file with the live database's name sits in the backup folder and verifyDB can open it and
     * query Book. The backup button ends up reflecting writability alone.
     */
    private void checkForBackedData() {
        SQLiteDatabase db = new DiaryStore(BackupRestoreOld.this).getReadableDatabase();
        java.io.File sdDir = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);

        java.io.File src = new java.io.File(db.getPath());
        java.io.File backedDB = new java.io.File(sdDir, src.getName());

        boolean isMediaAccessible = isMediaReadable();
        if (isMediaAccessible) {
            if (backedDB.exists()) {
                boolean verify = verifyDB(backedDB.getAbsolutePath());
                if (verify) {
                    Date date = new Date(backedDB.lastModified());
                    // 12-hour clock with an AM/PM marker, formatted in the device's default
                    // locale.
                    mBackUpDataDate = new SimpleDateFormat("MMM dd yyyy hh:mm a").format(date);
                    String message = getString(R.string.backed_on) + " " + mBackUpDataDate;
                    // The folder path is wrapped in bold tags, which setMessageText renders as
                    // HTML.
                    setMessageText(getString(R.string.backup_found) + " <b>" + sdDir + "</b>", message);
                    mRestore.setEnabled(true);
                } else {
                    mRestore.setEnabled(false);
                    setMessageText(getString(R.string.backup_corrupt), "");
                }
            } else {
                mRestore.setEnabled(false);
                setMessageText(getString(R.string.backup_not_found), "");
            }
        } else {
            mRestore.setEnabled(false);
            mBackup.setEnabled(false);
            setMessageText(getString(R.string.sdcard_not_accessible), "");
        }

        // This runs after the readability branches and overrides their effect on mBackup: writable
        // media always re-enables backup. Read-only media disables backup and shows the status
        // note.
        TextView statusText = findViewById(R.id.external_media_status);
        if (isMediaWritable()) {
            statusText.setVisibility(View.GONE);
            mBackup.setEnabled(true);
        } else {
            mBackup.setEnabled(false);
            if (isMediaAccessible) {
                statusText.setVisibility(View.VISIBLE);
            }
        }
        // Errors while closing are ignored, so a closing failure does not break the refresh.
        try {
            closeDB(db);
        } catch (Exception e) {
        }
    }

    /**
     * The message is parsed as HTML, so markup such as the bold folder path displays as formatted
     * text. The date line is set as plain text.
     */
    private void setMessageText(String message, String date) {
        TextView messageText = findViewById(R.id.backup_status);
        messageText.setText(Html.fromHtml(message));

        TextView textView = findViewById(R.id.backup_date);
        textView.setText(date);
    }

    /**
     * Looks the buttons up by id instead of using the fields, setting restore and backup
     * enablement in one call.
     */
    private void setButtonStates(boolean backup, boolean restore) {
        findViewById(R.id.restore_from_sdcard).setEnabled(restore);
        findViewById(R.id.backup_to_sdcard).setEnabled(backup);
    }

    /**
     * Managed dialogs are built once per id and then cached by the activity. The four error ids
     * share a builder with placeholder text, which onPrepareDialog replaces before every showing.
     * Confirming a restore starts RestoreFromSDCardTask with its own progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_SUCCESSFUL_BACKUP:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(R.string.about);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_INSERT_SDCARD:
            case DIALOG_SDCARD_NOT_WRITABLE:
            case DIALOG_BACKUP_NOTFOUND:
            case DIALOG_UNKNOWN_ERROR:
                MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(this);
                errorBuilder.setMessage(R.string.about);
                errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = errorBuilder.create();
                break;

            case DIALOG_CONFIRM_RESTORE:
                MaterialAlertDialogBuilder confirmRestoreBuilder = new MaterialAlertDialogBuilder(this);
                confirmRestoreBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                confirmRestoreBuilder.setTitle(R.string.confirm_restore_title);
                confirmRestoreBuilder.setMessage(R.string.confirm_restore);
                confirmRestoreBuilder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new RestoreFromSDCardTask(BackupRestoreOld.this, "Restoring, please wait...").execute();
                    }
                });
                confirmRestoreBuilder.setNegativeButton(R.string.password_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = confirmRestoreBuilder.create();
                break;

            case DIALOG_RESTORE_SUCCESS:
                MaterialAlertDialogBuilder restoreSuccessBuilder = new MaterialAlertDialogBuilder(this);
                restoreSuccessBuilder.setMessage(R.string.restore_success);
                restoreSuccessBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = restoreSuccessBuilder.create();
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, so cached dialogs get the message that
     * belongs to their id each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Log.d(TAG, "onPrepareDialog: id: " + id);
        switch (id) {
            case DIALOG_SUCCESSFUL_BACKUP:
                ((AlertDialog) dialog).setMessage(getString(R.string.backup_local_success));
                break;

            case DIALOG_INSERT_SDCARD:
            case DIALOG_SDCARD_NOT_WRITABLE:
                ((AlertDialog) dialog).setMessage(getString(R.string.sdcard_not_accessible));
                break;

            case DIALOG_BACKUP_NOTFOUND:
                ((AlertDialog) dialog).setMessage(getString(R.string.backup_not_found));
                break;

            case DIALOG_UNKNOWN_ERROR:
                ((AlertDialog) dialog).setMessage(getString(R.string.backup_error));
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * A backup counts as valid only if it opens read-write and its Book table can be queried. Any
     * exception, for example a missing file, a missing Book table or a file that is not a
     * database, gives false.
     */
    private boolean verifyDB(String backupPath) {
        boolean valid = false;

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(backupPath, null, SQLiteDatabase.OPEN_READWRITE);
            if (db.isOpen()) {
                db.query("Book", null, null, null, null, null, null).close();
                db.close();
                valid = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Runs on RestoreFromSDCardTask's background thread. The backup is verified before anything is
     * deleted, so a bad file leaves the live data untouched. After that, all books, pages and
     * style spans are wiped, and each book and page is decrypted and saved through DiaryStore.
     * Styles are copied as read.
     */
    private void startRestore() {
        DiaryStore store = new DiaryStore(this);
        SQLiteDatabase db = store.getWritableDatabase();

        String dbPath = db.getPath();
        java.io.File src = new java.io.File(dbPath);

        java.io.File sdcard = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
        java.io.File backedDb = new java.io.File(sdcard.getAbsolutePath() + "/" + src.getName());
        // Make sure what we are to restore is not corrupted database.
        if (verifyDB(backedDb.getAbsolutePath())) {
            store.deleteAllBooks();
            store.deleteAllPages();
            store.deleteAllStyleSpans();
            db = store.getWritableDatabase();
            SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(backedDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                Crypter crypt = new Crypter("dv_backup_restore_diary");

                ArrayList<Book> allBooks = getAllBooks(srcDB);
                for (Book book : allBooks) {
                    // Titles and page contents are decrypted with the same Crypter key that
                    // encryptDBData used when the backup was written.
                    String decryptedBookTitle = crypt.decrypt(book.mTitle);
                    book.mTitle = decryptedBookTitle;

                    ArrayList<Page> allPages = getAllPages(srcDB, book.mID);

                    for (Page page : allPages) {
                        page.mContent = crypt.decrypt(page.mContent);
                        // Pages are saved before their book. Each page is tied to book.mID from
                        // the backup, so book ids carry over unchanged.
                        store.savePage(db, page, book.mID);
                    }
                    store.saveBook(db, book);
                }
                // encryptDBData never touches TextStyle, so style rows go through without
                // decryption. For older backups without the table this list is empty.
                ArrayList<TextStyle> allStyles = getAllStyles(srcDB);

                for (TextStyle style : allStyles) {
                    store.saveStyle(style);
                }

                // The restored flag is set only after the books, pages and styles are all written
                // and both handles are closed. An InvalidKeyException skips it, so the task then
                // reports failure.
                closeDB(srcDB);
                closeDB(db);
                setRestored();
                DialogHelper.showAlert(this, getString(R.string.success), getString(R.string.restore_local_success));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        } else {
            DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.restore_local_failure));
        }
    }

    /**
     * Marks that a restore succeeded. finish() and RestoreFromSDCardTask both read this flag.
     */
    void setRestored() {
        mIsRestored = true;
    }

    /**
     * Walks every PasswordStore row and keeps the last row's password, or "" when the table has no
     * rows.
     */
    public String getPassword(SQLiteDatabase db) {
        String password = "";
        Cursor cursor = db.query("PasswordStore", null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                password = cursor.getString(cursor.getColumnIndex("password"));
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return password;
    }

    /**
     * Same scan as getPassword but for the hint column: the last row wins, and an empty table
     * gives "".
     */
    public String getPasswordHint(SQLiteDatabase db) {
        String hint = "";
        Cursor cursor = db.query("PasswordStore", null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                hint = cursor.getString(cursor.getColumnIndex("hint"));
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        return hint;
    }

    /**
     * Keeps PasswordStore to a single logical row: if any row exists, every row is updated with no
     * where clause; otherwise one row is inserted. The boolean is stored as 1 or 0.
     */
    public void persistPassword(SQLiteDatabase db, String password, String hint, boolean dontAskEveryTime) {
        ContentValues cv = new ContentValues();

        cv.put("password", password);
        cv.put("hint", hint);
        cv.put("dontAskEveryTime", dontAskEveryTime ? 1 : 0);

        Cursor cursor = db.rawQuery("SELECT * FROM PasswordStore", null);
        if (cursor != null && cursor.moveToFirst()) {
            db.update("PasswordStore", cv, null, null);
        } else {
            db.insert("PasswordStore", null, cv);
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Safe to call with null or an already-closed handle, which lets several paths close the same
     * database without checking first.
     */
    private void closeDB(SQLiteDatabase db) {
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * If a non-empty OAuth2 token is stored, the transfer starts at once. Otherwise the Dropbox
     * auth screen opens, and onResume picks up the token and continues, because mIsDropboxBR is
     * left true.
     */
    private void reqAuthToDropbox() {
        mIsDropboxBR = true;

        if (!TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
            if (mIsBackup)
                backupToDropbox();
            else
                restoreFromDropbox();
            return;
        }

        Auth.startOAuth2Authentication(this, APP_KEY);
    }

    /**
     * getClient throws IllegalStateException when no client exists. onResume builds one whenever a
     * token is available, which is the same condition reqAuthToDropbox checks before getting here.
     */
    private void backupToDropbox() {
        // The empty path argument is only stored by the task. The upload itself goes to "/"
        // followed by the database file's name.
        new DropboxUploadTask(getClient(), "", new java.io.File(getDBPath())).execute();
    }

    private void restoreFromDropbox() {
        // The download looks for a root entry named exactly "notebooks". Since the upload uses the
        // database file's own name, a backup is found only when those two names agree.
        new DropboxDownloadTask(getClient(), "notebooks", getDBPath()).execute();
    }

    /**
     * Auth.getOAuth2Token holds a token only right after returning from the Dropbox auth screen.
     * It is saved and used to build the client; otherwise the stored token is used. While
     * mIsDropboxBR stays true, each resume starts the pending transfer again, until onPostExecute
     * clears the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String accessToken = Auth.getOAuth2Token();
        if (!TextUtils.isEmpty(accessToken)) {
            saveKey(ACCESS_TOKEN, accessToken);
            initDropBoxClient(accessToken);
        } else {
            accessToken = getKey(ACCESS_TOKEN);
            if (!TextUtils.isEmpty(accessToken))
                initDropBoxClient(accessToken);
        }
        if (!TextUtils.isEmpty(accessToken) && mIsDropboxBR) {
            if (mIsBackup)
                backupToDropbox();
            else
                restoreFromDropbox();
        }
    }

    /**
     * Builds the older key-pair Dropbox session, seeded with the stored access pair when getKeys
     * returns both parts, or unauthenticated otherwise.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }

    /**
     * Returns {key, secret} only when both are stored. If either is missing the result is null,
     * and buildSession then creates an unauthenticated session.
     */
    private String[] getKeys() {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        }
        return null;
    }

    /**
     * Clears the entire Dropbox preferences file, including the OAuth2 token under ACCESS_TOKEN,
     * not only the key pair.
     */
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Flattens every page's attachment field, split on "|", and appends every page drawing path.
     * "a.jpg|b.png" gives two entries. An empty field has no tokens: nextToken throws, the catch
     * swallows it, and the do-while ends after one pass without adding anything.
     */
    private ArrayList<String> getAllAttachments() {
        DiaryStore db = new DiaryStore(this);
        ArrayList<String> allList = new ArrayList<>();
        ArrayList<String> list = db.getAllAttachments();
        for (String str : list) {
            StringTokenizer tokenizer = new StringTokenizer(str, "|");
            do {
                try {
                    allList.add(tokenizer.nextToken());
                } catch (Exception e) {
                }
            } while (tokenizer.hasMoreTokens());
        }

        ArrayList<String> drawingList = db.getAllPageDrawings();
        allList.addAll(drawingList);
        return allList;
    }

    /**
     * Both buttons differ only in the attachment flag they set. Each then dismisses the prompt and
     * hands over to Dropbox or Google Drive authorization, depending on mIsDropboxBR.
     */
    private void showIncludeAttachmentAlert(final boolean isBackup) {
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            String operation = isBackup ? getString(R.string.backup) : getString(R.string.restore);
            String transferVerb = isBackup ? getString(R.string.uploading) : getString(R.string.downloading);
            builder.setTitle(getString(R.string.include_attachments));
            builder.setMessage(getString(R.string.include_attachments_msg_part1) +
                    " " + operation + ".\n\n" + transferVerb + " " + getString(R.string.include_attachments_msg_part2));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsIncludeAttachment = true;
                    dialog.dismiss();
                    if (mIsDropboxBR)
                        reqAuthToDropbox();
                    else
                        reqAuthToGoogleDrive();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsIncludeAttachment = false;
                    dialog.dismiss();
                    if (mIsDropboxBR)
                        reqAuthToDropbox();
                    else
                        reqAuthToGoogleDrive();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the token is on disk before the next getKey call reads it.
     */
    private void saveKey(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * A missing key reads as "", which is why callers test with TextUtils.isEmpty rather than
     * against null.
     */
    private String getKey(String key) {
        return getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE).getString(key, "");
    }

    /**
     * Builds the shared client once, using OkHttp for transport. Later calls with a different
     * token leave the existing client in place.
     */
    private void initDropBoxClient(String accessToken) {
        if (sDbxClient == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    /**
     * Throws instead of returning null, so a Dropbox task can never be started without a built
     * client.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    private InputStream downloadFile(Drive service, File file) {
        return null;
    }

    /**
     * The progress dialog is shown in the constructor, so the task must be created on the UI
     * thread. The database is replaced before attachments are fetched, so getAllAttachments reads
     * its paths from the restored data, not the old data.
     */
    public class DropboxDownloadTask extends AsyncTask<Void, String, Boolean> {
        private final DbxClientV2 mDbxClient;
        private ProgressDialog mDialog;
        private String mDbxPath;
        private String mDestPath;
        private DropboxAPI.UploadRequest mRequest;
        private String mErrorMsg;

        public DropboxDownloadTask(DbxClientV2 dbxClient, String dbxPath, String destPath) {
            mDbxClient = dbxClient;
            mDbxPath = dbxPath;
            mDestPath = destPath;
            mDialog = new ProgressDialog(BackupRestoreOld.this);
            mDialog.setMessage(getString(R.string.restore_progress_dropbox));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ListFolderResult result = mDbxClient.files().listFolder("");
                List<Metadata> entries = result.getEntries();
                Metadata foundMetaData = null;
                Log.d("nb", "db : " + mDbxPath);
                for (Metadata metadata : entries) {
                    // Matching is exact and case-sensitive on the entry name, and the first match
                    // wins.
                    if (mDbxPath.equals(metadata.getName())) {
                        Log.d("nb", "found backup");
                        foundMetaData = metadata;
                        break;
                    }
                }
                if (foundMetaData != null) {
                    java.io.File downloadedFile = new java.io.File(mDestPath);
                    Log.d("nb", "download to : " + downloadedFile.getAbsolutePath());
                    // Downloads into a side file and renames it over the live database only when
                    // complete, so an interrupted transfer leaves the current database unchanged.
                    java.io.File part = new java.io.File(mDestPath + ".part");
                    FileOutputStream outputStream = new FileOutputStream(part);
                    mDbxClient.files().download(foundMetaData.getPathLower()).download(outputStream);
                    outputStream.close();
                    // renameTo reports failure by returning false. Turning that into an
                    // IOException makes the task end with an error message instead of reporting
                    // success.
                    if (!part.renameTo(downloadedFile))
                        throw new IOException("Could not replace " + mDestPath);
                    Log.d("nb", "size: " + downloadedFile.length());
                    if (mIsIncludeAttachment) {
                        ArrayList<String> allAttachments = getAllAttachments();
                        Log.d("nb", "attachment count: " + allAttachments.size());
                        for (String path : allAttachments) {
                            java.io.File f = new java.io.File(path);
                            String fileToDownload = "/attachments/" + f.getName();
                            // Recreates the folders of any attachment that is missing locally, so
                            // the output stream below can be opened.
                            if (!f.exists())
                                f.getParentFile().mkdirs();
                            publishProgress("Restoring attachment: " + f.getName());
                            FileOutputStream os = new FileOutputStream(f);
                            // Failures for individual attachments are recorded in mErrorMsg, but
                            // the result still depends only on whether the database backup was
                            // found.
                            try {
                                mDbxClient.files().download(fileToDownload).download(os);
                            } catch (DbxException e) {
                                mErrorMsg = e.getMessage();
                                Log.d("nb", "file 1");
                            } catch (IOException e) {
                                mErrorMsg = e.getMessage();
                                Log.d("nb", "file 2");
                            }
                            os.close();
                        }
                    }
                } else {
                    Log.d("nb", "backup not found");
                    mErrorMsg = getString(R.string.backup_not_found);
                }
                return foundMetaData != null;
            } catch (DbxException e) {
                mErrorMsg = e.getMessage();
                return false;
            } catch (IOException e) {
                mErrorMsg = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String msg = values[0];
            if (mDialog != null && mDialog.isShowing())
                mDialog.setMessage(msg);
        }

        /**
         * Clearing mIsDropboxBR stops onResume from repeating the download. On success the restore
         * is flagged for finish() and the system backup service is told that app data changed.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            mIsDropboxBR = false;
            if (success) {
                BackupManager.dataChanged(getPackageName());
                setRestored();
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.success), getString(R.string.restore_success_dropbox));
            } else {
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.error), mErrorMsg);
            }
        }
    }

    /**
     * Uploads the live database to the app folder root under its own file name in overwrite mode,
     * then optionally each attachment to /attachments/ under its base name. The dialog cannot be
     * cancelled, and the result reflects only the database upload.
     */
    public class DropboxUploadTask extends AsyncTask<Void, String, Boolean> {
        private final DbxClientV2 mDbxClient;
        private final ProgressDialog mDialog;
        private String mPath;
        private long mFileLen;
        private DropboxAPI.UploadRequest mRequest;
        private java.io.File mFile;
        private String mErrorMsg;

        public DropboxUploadTask(DbxClientV2 dbxClient, String path, java.io.File file) {
            mFileLen = file.length();
            mDbxClient = dbxClient;
            mPath = path;
            mFile = file;
            mDialog = new ProgressDialog(BackupRestoreOld.this);
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.backup_progress_dropbox));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            if (mFile != null) {
                try {
                    FileInputStream inputStream = new FileInputStream(mFile);
                    mDbxClient.files().uploadBuilder("/" + mFile.getName())
                            .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                    inputStream.close();
                    success = true;
                } catch (DbxException e) {
                    mErrorMsg = e.getMessage();
                    success = false;
                } catch (IOException e) {
                    mErrorMsg = e.getMessage();
                    success = false;
                }

                // Attachments are tried even when the database upload failed. The result stays
                // false in that case, and later attachment errors overwrite mErrorMsg.
                if (mIsIncludeAttachment) {
                    ArrayList<String> allAttachments = getAllAttachments();
                    Log.d("nb", "attachments : " + allAttachments.size());
                    for (String str : allAttachments) {
                        java.io.File f = new java.io.File(str);
                        // Attachments whose files no longer exist on the device are skipped
                        // silently.
                        if (f.exists()) {
                            try {
                                String fileToUpload = "/attachments/" + f.getName();
                                FileInputStream inputStream = new FileInputStream(f);
                                Log.d("nb", "uploading file : " + f.getAbsolutePath());
                                publishProgress(f.getName());
                                mDbxClient.files().uploadBuilder(fileToUpload)
                                        .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                                inputStream.close();
                            } catch (DbxException e) {
                                mErrorMsg = e.getMessage();
                                Log.d("nb", "attachments : " + mErrorMsg);
                            } catch (IOException e) {
                                mErrorMsg = e.getMessage();
                                Log.d("nb", "attachments 1 : " + mErrorMsg);
                            }
                        }
                    }
                }
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String msg = values[0];
            // Progress values carry only the attachment's file name, and the label is added here
            // on the UI thread.
            if (mDialog != null && mDialog.isShowing())
                mDialog.setMessage("Uploading attachments: " + msg);
        }

        /**
         * Clears mIsDropboxBR so onResume does not upload again. Only a successful database upload
         * records the backup date and notifies the system backup service.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            mIsDropboxBR = false;
            if (success) {
                // Save the backup date
                getSharedPreferences("notebooks", Activity.MODE_PRIVATE).edit().
                        putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
                BackupManager.dataChanged(getPackageName());
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.success), getString(R.string.backup_success_dropbox));
            } else {
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.error), mErrorMsg);
            }
        }

        private void deleteFile(String remoteFilePath) {
            try {
                mDbxClient.files().delete(remoteFilePath);
            } catch (DeleteErrorException e) {
                e.printStackTrace();
            } catch (DbxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The dialog is not cancellable while startRestore runs in the background. The closing alert
     * is chosen from mIsRestored, which startRestore sets through setRestored.
     */
    private class RestoreFromSDCardTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        String mMessage;

        public RestoreFromSDCardTask(BackupRestoreOld activity, String message) {
            this.dialog = new ProgressDialog(activity);
            this.dialog.setCancelable(false);
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mMessage);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing())
                dialog.dismiss();

            if (mIsRestored)
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.success), getString(R.string.restore_local_success));
            else
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.error), getString(R.string.restore_local_failure));
        }

        @Override
        protected Void doInBackground(final Void... args) {
            startRestore();
            return null;
        }
    }

    /**
     * Needs the shared Drive service. It uploads the database, then each existing attachment under
     * its base name; a failed attachment is logged and skipped. A recoverable auth error becomes
     * STATE_AUTH_REQ with its intent, which onPostExecute launches.
     */
    private class GDriveBackupTask extends AsyncTask<Void, String, DriveResponse> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(BackupRestoreOld.this);
            progress.setMessage(getString(R.string.checking_google_drive_access));
            progress.show();
            progress.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String progressMsg = values[0];
            if (progress != null && progress.isShowing())
                progress.setMessage(progressMsg);
            super.onProgressUpdate(values);
        }

        @Override
        protected DriveResponse doInBackground(Void... params) {
            File file = null;
            DriveResponse response = new DriveResponse();
            try {
                publishProgress(getString(R.string.backup_progress));

                file = backupFileToGoogleDrive();

                // A null result marks failure, but attachments are still uploaded afterwards.
                if (file != null)
                    response.mState = DriveResponse.STATE_SUCCESS;
                else
                    response.mState = DriveResponse.STATE_FAILURE;

                if (mIsIncludeAttachment) {
                    ArrayList<String> attachments = getAllAttachments();
                    for (String attachmentPath : attachments) {
                        java.io.File sourceFile = new java.io.File(attachmentPath);
                        if (sourceFile.exists()) {
                            String originalFilename = sourceFile.getName();
                            String mimeType = DiaryActivity.getMimeType(sourceFile.getAbsolutePath());
                            try {
                                publishProgress("Uploading attachments: " + originalFilename);
                                Log.d(TAG, "Uploading attch: mimeType: " + mimeType);
                                // Each attachment becomes an appDataFolder file named by its base
                                // name. An existing file with that name is updated rather than
                                // duplicated.
                                insertFileInApplicationDataFolder(service, originalFilename,
                                        "Norebooks attachment file", mimeType, attachmentPath);
                            } catch (IOException e) {
                                Log.d(TAG, "upload exception : " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }

            } catch (UserRecoverableAuthIOException e) {

                // Caught before the general IOException because it is a subclass of IOException.
                // The second handler would otherwise absorb it and lose the recovery intent.
                e.printStackTrace();
                Log.d(TAG, "exception : " + e.getMessage());
                response.mState = DriveResponse.STATE_AUTH_REQ;
                response.mIntent = e.getIntent();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "exception : " + e.getMessage());
                response.mState = DriveResponse.STATE_FAILURE;
            }
            return response;
        }

        @Override
        protected void onPostExecute(DriveResponse response) {
            super.onPostExecute(response);
            if (progress != null && progress.isShowing())
                progress.dismiss();

            // mIsBackup is reset on success and on failure but kept on STATE_AUTH_REQ, so the
            // retry from onActivityResult runs the backup again.
            if (response.mState == DriveResponse.STATE_SUCCESS) {
                BackupManager.dataChanged(getPackageName());
                // Save the backup date
                getSharedPreferences("notebooks", Activity.MODE_PRIVATE).edit().
                        putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
                mIsBackup = false;
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.success), getString(R.string.backup_success));
            } else if (response.mState == DriveResponse.STATE_FAILURE) {
                mIsBackup = false;
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.error), getString(R.string.backup_failure));
            } else if (response.mState == DriveResponse.STATE_AUTH_REQ) {
                startActivityForResult(response.mIntent, REQUEST_AUTHORIZATION);
            }
        }
    }

    /**
     * Finds the file named "database" in appDataFolder and downloads the first match over the live
     * database path. Attachments are then looked up one by one, by base name, using the paths
     * listed by the restored database.
     */
    private class GDriveRestoreTask extends AsyncTask<Void, String, DriveResponse> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(BackupRestoreOld.this);
            progress.setMessage(getString(R.string.checking_google_drive_access));
            progress.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String progressMsg = values[0];
            if (progress != null && progress.isShowing())
                progress.setMessage(progressMsg);
            super.onProgressUpdate(values);
        }

        @Override
        protected DriveResponse doInBackground(Void... arg0) {
            DriveResponse response = new DriveResponse();
            try {
                ArrayList<File> driveFiles;
                publishProgress(getString(R.string.restore_progress));
                driveFiles = listFilesInGoogleDrive(service, "database");

                // With no remote backup the state is failure, but attachment downloads are still
                // attempted.
                if (driveFiles != null && driveFiles.size() > 0) {
                    newDownloadFile(service, driveFiles.get(0).getId(), getDBPath());
                    response.mState = DriveResponse.STATE_SUCCESS;
                } else
                    response.mState = DriveResponse.STATE_FAILURE;

                if (mIsIncludeAttachment) {
                    ArrayList<String> attachments = getAllAttachments();
                    for (String attachmentPath : attachments) {
                        java.io.File file = new java.io.File(attachmentPath);
                        String destPath = file.getAbsolutePath();
                        String originalFilename = file.getName();
                        try {
                            // Each attachment costs a full paged listing of appDataFolder filtered
                            // by its base name. The first match is downloaded to the attachment's
                            // original path.
                            ArrayList<File> matchingFiles = listFilesInGoogleDrive(service, originalFilename);
                            if (matchingFiles != null && matchingFiles.size() > 0) {
                                publishProgress("Restoring attachment: " + originalFilename);
                                if (!file.exists())
                                    file.getParentFile().mkdirs();
                                newDownloadFile(service, matchingFiles.get(0).getId(), destPath);
                                Log.d(TAG, "Google Drive download attachment success");
                            }
                        } catch (Exception e) {
                            // Any failure for one attachment is printed and the loop continues
                            // with the next. The overall state does not change.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                response.mState = DriveResponse.STATE_AUTH_REQ;
                response.mIntent = e.getIntent();
            } catch (IOException e) {
                e.printStackTrace();
                response.mState = DriveResponse.STATE_FAILURE;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final DriveResponse response) {
            super.onPostExecute(response);

            if (progress != null && progress.isShowing())
                progress.dismiss();

            // On success, the system backup service is told that data changed and the restore is
            // flagged, so finish() reports it to the caller.
            if (response.mState == DriveResponse.STATE_SUCCESS) {
                BackupManager.dataChanged(getPackageName());
                setRestored();
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.success), getString(R.string.restore_success));
            } else if (response.mState == DriveResponse.STATE_FAILURE) {
                DialogHelper.showAlert(BackupRestoreOld.this, getString(R.string.error), getString(R.string.restore_failure));
            } else if (response.mState == DriveResponse.STATE_AUTH_REQ) {
                // Launches Google's recovery screen. onActivityResult then re-runs this restore
                // task or falls back to the account chooser.
                startActivityForResult(response.mIntent, REQUEST_AUTHORIZATION);
            }
        }

        /**
         * The stream is closed in finally, even when the download throws. A failed rename is
         * raised as an IOException, so the caller sees failure.
         */
        void newDownloadFile(Drive service, String fileId, String destPath) throws IOException {

            // The download goes beside the file first, so a failed one leaves the file as it was.
            java.io.File part = new java.io.File(destPath + ".part");
            FileOutputStream fos;
            fos = new FileOutputStream(part);
            try {
                service.files().get(fileId).executeMediaAndDownloadTo(fos);
            } finally {
                fos.close();
            }
            if (!part.renameTo(new java.io.File(destPath)))
                throw new IOException("Could not replace " + destPath);
        }
    }

    /**
     * Carries a Drive task's outcome from doInBackground to onPostExecute. mState defaults to
     * success, so each failure path must set it explicitly. mIntent is filled only together with
     * STATE_AUTH_REQ.
     */
    private class DriveResponse {
        public static final int STATE_SUCCESS = 0;

        public static final int STATE_FAILURE = 1;

        public static final int STATE_AUTH_REQ = 2;

        public int mState = STATE_SUCCESS;

        public Intent mIntent;

    }
}
