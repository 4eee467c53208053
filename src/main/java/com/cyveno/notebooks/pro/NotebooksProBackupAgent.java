/*
 * Registers two backup helpers with the Android backup framework: one for the app's shared
 * preferences file and one for the notebooks file in the databases directory. BackupAgentHelper
 * then drives both helpers. Backup and restore each run inside a synchronized block on
 * NotesGridActivity.sDataLock, so they cannot overlap with any other code that synchronizes on
 * that same object.
 */
package com.cyveno.notebooks.pro;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class NotebooksProBackupAgent extends BackupAgentHelper {
	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";

	static final String DB_FILE = "notebooks";
	static final String DB_BACKUP_KEY = "databases";
	static final String TAG = "NotebooksProBackupAgent";
	static final String PREFS = "com.cyveno.notebooks.pro_preferences";

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferencesBackupHelper preferencesHelper = new SharedPreferencesBackupHelper(
				this, PREFS);
		addHelper(PREFS_BACKUP_KEY, preferencesHelper);

		// FileBackupHelper resolves names against the app's files directory, so the leading
		// ../databases/ steps up into the sibling databases directory to reach the notebooks file.
		FileBackupHelper databaseHelper = new FileBackupHelper(this,
				"../databases/" + DB_FILE);
		addHelper(DB_BACKUP_KEY, databaseHelper);

		Log.d(TAG, "onCreate");
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		// Hold the lock while the FileBackupHelper performs backup
		synchronized (NotesGridActivity.sDataLock) {
			super.onBackup(oldState, data, newState);
		}
		Log.d(TAG, "onBackup");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// Hold the lock while the FileBackupHelper restores the file
		synchronized (NotesGridActivity.sDataLock) {
			// appVersionCode is passed straight to the helpers; no version check happens here.
			super.onRestore(data, appVersionCode, newState);
		}
		Log.d(TAG, "onRestore");
	}
}
