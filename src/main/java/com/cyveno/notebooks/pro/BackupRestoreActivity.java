/*
 * Backs up the app's SQLite database, and optionally the page attachment and drawing files, to the
 * hidden app data folder of Google Drive or to Dropbox, and restores them from there. A button
 * press checks the GET_ACCOUNTS permission, then a picker and an attachment prompt set the
 * mIsBackup, mIsDropboxBR and mIsIncludeAttachment flags that every later step reads. Google Drive
 * work starts after an account is picked in onActivityResult. Dropbox work starts either at once,
 * when a token is stored, or from onResume after the OAuth round trip. Each transfer runs in an
 * AsyncTask that shows a progress dialog and reports the outcome in an alert. A successful restore
 * is passed back to the caller through finish().
 */
package com.cyveno.notebooks.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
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
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class BackupRestoreActivity extends BaseActivity{
	
	private static final String TAG = "BackupRestoreActivity";
	public static final String BACKUP_ROOT_FOLDER = "Notebooks-Backup";
	private Button mBackup;
	private Button mRestore;
	/**
	 * Ids for the activity's managed dialogs; onCreateDialog builds each one and onPrepareDialog
	 * sets its message each time it is shown.
	 */
	final static private int DIALOG_SUCCESSFUL_BACKUP=1;
	final static private int DIALOG_CONFIRM_RESTORE=2;
	final static private int DIALOG_INSERT_SDCARD=3;
	final static private int DIALOG_SDCARD_NOT_WRITABLE=4;
	final static private int DIALOG_BACKUP_NOTFOUND=5;
	final static private int DIALOG_UNKNOWN_ERROR=6;
	final static private int DIALOG_RESTORE_SUCCESS=7;
	private String mBackupImageFolder;
	private String mBackUpDataDate;
	/**
	 * Preference key, in the "notebooks" preferences, that holds the time in milliseconds of the
	 * last successful backup to either service.
	 */
	public static final String BACKUP_DATE = "backup_date";
	public static final String BACKUP_REMIND = "backup_remind_time";
	/**
	 * Set only by setRestored after a restore succeeds; finish() returns it to the caller as the
	 * "isRestore" extra.
	 */
	private boolean mIsRestored=false;
	/**
	 * True for a backup and false for a restore; after authorization, onActivityResult, onResume
	 * and the token refresh task use it to pick the task to run.
	 */
	private boolean mIsBackup = false;
	/**
	 * Selects Dropbox over Google Drive. While it is true, onResume and the token refresh task
	 * start the pending Dropbox operation, so the Dropbox tasks clear it when they finish.
	 */
	private boolean mIsDropboxBR = false;
	/**
	 * Chosen in the attachment prompt; the upload and download steps for attachments run only when
	 * it is true.
	 */
	private boolean mIsIncludeAttachment = false;
	/**
	 * Counts taps on the storage status view; logging is turned on only by the fifth tap.
	 */
	int mLogClick = 0;
	
	// attachment folder
	File mAttachmentFolder;
	
	/**
	 * Request codes that onActivityResult switches on: one for the account chooser, one for the
	 * Drive consent screen.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	
	/**
	 * Built from the chosen account in onActivityResult and read by both Drive tasks; it is
	 * static, so it outlives this activity instance.
	 */
	private static Drive service;
    /**
     * Created in reqAuthToGoogleDrive; onActivityResult dereferences it, so the account chooser
     * must always be started through that method.
     */
    private GoogleAccountCredential credential;	
	static private final int PERMISSION_GDRIVE_BACKUP = 106;
	private static final int PERMISSION_GENERAL = 108;
	
	AlertDialog alert = null;
	
	/**
	 * Uploads the database file to the Dropbox root under its own file name, optionally uploads
	 * each attachment to /attachments, then deletes remote attachments that the database no longer
	 * lists. The result reports only whether the database upload worked.
	 */
	public class DropboxUploadTask extends AsyncTask<Void, String, Boolean> {

	    private final DbxClientV2 mDbxClient;
	    private final ProgressDialog mDialog;
	    private String mPath;
	    private String mErrorMsg;
	    private File mFile;
	    private long mFileLen;

	    /**
	     * Shows the progress dialog while the task is being built rather than in onPreExecute, so
	     * the task must be constructed on the UI thread.
	     */
	    public DropboxUploadTask(DbxClientV2 dbxClient, String path, File file) {
	    	mFileLen=file.length();
	        mDbxClient = dbxClient;
	        mPath = path;
	        mFile = file;
	        mDialog = new ProgressDialog(BackupRestoreActivity.this);
	        mDialog.setCancelable(false);
	        mDialog.setMessage(getString(R.string.backup_progress_dropbox));
	        mDialog.show();
	    }
	    
		/**
		 * Compares by bare file name only: a listed path such as /data/files/attachments/img1.jpg
		 * becomes img1.jpg, and a remote /attachments/img2.jpg whose name is not in that set is
		 * deleted. Dropbox errors are logged and never reach the user.
		 */
		void removeUnwantedAttachments(ArrayList<String> validAttachments){
			try {
				Utils.Log("searching for backup...");
				// A missing /attachments folder makes this call throw; the catch below then skips
				// pruning entirely.
				List<Metadata> driveFiles = mDbxClient.files().listFolder("/attachments").getEntries();
				Utils.Log("file count : " + driveFiles.size() + " validAttachments : " + validAttachments.size());
				ArrayList<String> validAtchNames = new ArrayList<>();
				for(String attch : validAttachments){
					validAtchNames.add(new File(attch).getName());
				}
				for (Metadata file : driveFiles) {
					if(!validAtchNames.contains(file.getName())){
						deleteFile("/attachments/"+file.getName());
					}
				}
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}

		@Override
	    protected Boolean doInBackground(Void... params) {

			// Becomes true only when the database upload succeeds; attachment failures only
			// overwrite mErrorMsg.
			boolean success = false;
	        if (mFile != null) {
	            String fileName = mFile.getName();
	            String path = "/" + fileName;
	            
	            try{
	                // Upload new DB file
	            	FileInputStream inputStream = new FileInputStream(mFile);
	                // OVERWRITE replaces the copy left by an earlier backup instead of adding a
	                // renamed second file.
	                mDbxClient.files().uploadBuilder(path)
	                        .withMode(WriteMode.OVERWRITE)
	                        .uploadAndFinish(inputStream);
	                
	                success = true;
	            }
	            catch (DbxException | IOException e) {
	                mErrorMsg = e.getMessage();
	            }
	            
	            // collect current attachments
	            ArrayList<String> validAttachments = getAllAttachments();
	            Log.d("nb", "attachments : "+validAttachments.size());
	            
	            // upload new attachments
	            if(mIsIncludeAttachment){
		            // The counter starts at 1 and moves on only after a successful upload. With
		            // five attachments and one failure, the last message reads 4/5.
		            int count = validAttachments.size(), index=1;
		            for(String attchPath : validAttachments){
		            	File storedPathFile = new File(attchPath);
		            	// Looks for a copy with the same name in the attachment folder first and
		            	// falls back to the absolute path stored in the database; files found in
		            	// neither place are skipped.
		            	File file = new File(mAttachmentFolder, storedPathFile.getName());
		            	if(!file.exists()){
		            		file = storedPathFile;
		            	}
		            	if(file.exists()){
			            	try{
			            		String attchRemotePath = "/attachments/"+file.getName();
				            	FileInputStream inputStream = new FileInputStream(file);
				                Utils.Log("uploading file : "+file.getAbsolutePath());
				                // Sent to onProgressUpdate, which updates the dialog on the UI
				                // thread.
				                publishProgress("Uploading attachments: "+index+"/"+count+"\n\n"+file.getName());
				                mDbxClient.files().uploadBuilder(attchRemotePath)
				                        .withMode(WriteMode.OVERWRITE)
				                        .uploadAndFinish(inputStream);
				                index++;
				            }
				            catch (DbxException e) {
				                mErrorMsg = e.getMessage();
				                Utils.Log("attachments : "+mErrorMsg);
				            }
				            catch (IOException e) {
				                mErrorMsg = e.getMessage();
				                Utils.Log("attachments 1 : "+mErrorMsg);
				            }
		            	}
		            }
	            }
	            
	            // removed invalid attachments from remote
	            removeUnwantedAttachments(validAttachments);
	        }
	        return success;
	    }

		/**
		 * Logs and swallows every failure, so one failed delete does not stop the pruning loop in
		 * removeUnwantedAttachments.
		 */
		private void deleteFile(String remoteFilePath){
			try {
				mDbxClient.files().delete(remoteFilePath);
				Utils.Log("deleted dropbox file : "+remoteFilePath);

			} catch (DeleteErrorException e) {
				Utils.Log("delete error : "+e.getMessage()+" - "+remoteFilePath);
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	    @Override
	    protected void onProgressUpdate(String... progress) {
	        super.onProgressUpdate(progress);
	        // Only the first progress value is used; each publishProgress call here passes a
	        // single string.
	        String updateTxt = progress[0];
	        if(mDialog!=null && mDialog.isShowing()){
	        	mDialog.setMessage("Uploading attachments: "+updateTxt);
	        }
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (mDialog != null && mDialog.isShowing()) {
	            mDialog.dismiss();
	        }
	        // Clearing the flags keeps onResume from starting another Dropbox operation when the
	        // activity comes back to the foreground, and a later Drive restore from backing up.
	        mIsDropboxBR=false;
	        mIsBackup=false;
	        if(result){
				// commit() writes synchronously, so the stored backup time is on disk before the
				// alert appears.
				SharedPreferences sp = getSharedPreferences("notebooks", MODE_PRIVATE);
				sp.edit().putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
				// Tells the Android backup service that app data changed, so it can schedule its
				// own backup.
				BackupManager.dataChanged(BackupRestoreActivity.this.getPackageName());
        		DialogHelper.showAlert(BackupRestoreActivity.this, 
        				getString(R.string.success), getString(R.string.backup_success_dropbox));
	        }
	        else{
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), mErrorMsg);
	        }
	    }
	}
	
	/**
	 * Finds the Dropbox root entry whose name equals mDbxPath and downloads it over the local
	 * database file. When attachments are included, it then downloads each attachment listed by
	 * the restored database from /attachments into the attachment folder.
	 */
	public class DropboxDownloadTask extends AsyncTask<Void, String, Boolean> {

	    private final DbxClientV2 mDbxClient;
	    private String mDbxPath;
	    private String mDestPath;
	    private ProgressDialog mDialog;
	    private String mErrorMsg;
	    /**
	     * Like the upload task, it shows its dialog on construction, so it must be built on the UI
	     * thread.
	     */
	    public DropboxDownloadTask(DbxClientV2 dbxClient, String dbxPath, String destPath){
	        mDbxClient = dbxClient;
	        mDbxPath = dbxPath;
	        mDestPath = destPath;
	        mDialog = new ProgressDialog(BackupRestoreActivity.this);
	        mDialog.setCancelable(false);
	        mDialog.setMessage(getString(R.string.restore_progress_dropbox));
	        mDialog.show();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	            // list the contents of the root folder
	            ListFolderResult result = mDbxClient.files().listFolder("");
	            
	            Metadata entry = null;
	            List<Metadata> entries = result.getEntries();
	            Log.d("nb", "db : "+mDbxPath);
               	for (Metadata file : entries) {
	            	// The match is an exact, case-sensitive name comparison, and the first match
	            	// ends the search.
	            	if(mDbxPath.equals(file.getName())){
	            		Log.d("nb", "found backup");
	            		entry = file;
	            		break;
	            	}
	            }
               	
               	// download database file if present
               	if(entry!=null){
		            File localFile = new File(mDestPath);	            
		            Log.d("nb", "download to : "+localFile.getAbsolutePath());
		            // Downloads into a .part file beside the database, so an interrupted transfer
		            // leaves the current database in place; the rename below swaps it in only
		            // after the download finishes.
		            File part = new File(mDestPath + ".part");
		            FileOutputStream outputStream = new FileOutputStream(part);
		            mDbxClient.files().download(entry.getPathLower())
		                    .download(outputStream);
		            outputStream.close();
		            // A failed rename throws, and the IOException catch below turns it into a
		            // false result with the message.
		            if (!part.renameTo(localFile))
		                throw new IOException("Could not replace " + mDestPath);
		            Utils.Log("size: "+localFile.length());
		            
					if(mIsIncludeAttachment){
						
						// download attachments from Dropbox
						ArrayList<String> allAttachments = getAllAttachments();
						// index is advanced before the message is sent, so the first attachment
						// shows 1/count.
						int count = allAttachments.size(), index=0;
						Log.d("nb", "attachment count: "+allAttachments.size());
						for(String attachName : allAttachments){
							index++;
							File file = new File(attachName);
							// Each attachment is written to the attachment folder under its bare
							// name, whatever directory the database stored for it.
							File localAttachFile = new File(mAttachmentFolder, file.getName());
							String dbxAttachRemotePath = "/attachments/"+file.getName();
				            publishProgress("Restoring attachment: "+index+"/"+count+"\n\n"+file.getName());
				            // Opening this stream truncates any existing local file before the
				            // download begins.
				            outputStream = new FileOutputStream(localAttachFile);
				            try {
					            mDbxClient.files().download(dbxAttachRemotePath).download(outputStream);
							} catch (DbxException e) {
								// Per-attachment failures record a message but do not change the
								// result, which depends only on the database download.
								mErrorMsg = e.getMessage();
								Log.d("nb", "file 1");
							} catch (IOException e) {
								mErrorMsg = e.getMessage();
								Log.d("nb", "file 2");
							}
						}
					}
               	}else{
               		Log.d("nb", "backup not found");
               		mErrorMsg = getString(R.string.backup_not_found);
               	}
	            // True whenever the database entry was found and downloaded, even if some
	            // attachments failed.
	            return entry != null;
	        }catch (DbxException e) {
	            mErrorMsg = e.getMessage();
	        }
	        catch (IOException e) {
	            mErrorMsg = e.getMessage();
	        }
	        return false;
	    }

	    @Override
	    protected void onProgressUpdate(String... progress) {
	        super.onProgressUpdate(progress);
	        if(mDialog!=null && mDialog.isShowing()){
	        	mDialog.setMessage(progress[0]);
	        }
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (mDialog != null && mDialog.isShowing()) {
	            mDialog.dismiss();
	        }
	        // Cleared so that onResume does not start another Dropbox operation when the activity
	        // returns to the foreground.
	        mIsDropboxBR=false;
			if(result){
				BackupManager.dataChanged(BackupRestoreActivity.this.getPackageName());
				setRestored();
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), 
        				getString(R.string.restore_success_dropbox));
			}else{
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), mErrorMsg);
			}
	    }
	}
	
	/**
	 * Restores from the Drive app data folder: it finds the file named "database", downloads it
	 * over the local database, then fetches missing attachments by name. The outcome is carried in
	 * a DriveResponse so onPostExecute can show an alert or launch the consent screen.
	 */
	private class GDriveRestoreTask extends AsyncTask<Void, String, DriveResponse>{

		ProgressDialog progress;
		protected void onPreExecute() {
			progress =  new ProgressDialog(BackupRestoreActivity.this);
			progress.setCancelable(false);
			progress.setMessage(getString(R.string.checking_google_drive_access));
			progress.show();
			super.onPreExecute();
		};
		
		protected void onProgressUpdate(java.lang.String... values) {
			String updateTxt = values[0];
			if(progress!=null && progress.isShowing()){
				progress.setMessage(updateTxt);
			}
			super.onProgressUpdate(values);
		};
		
		@Override
		protected DriveResponse doInBackground(Void... params) {
			DriveResponse response = new DriveResponse();
			try {
			

				publishProgress(getString(R.string.restore_progress));
				
				// validating the backup file backup
				com.google.api.services.drive.model.File dbFile = null;
				// A null name makes listFilesInGoogleDrive return every file in the app data
				// folder, across all pages.
				ArrayList<com.google.api.services.drive.model.File> driveFiles = listFilesInGoogleDrive(service, null);
				Utils.Log("Total files in Drive : "+driveFiles.size());
				// The loop does not break, so if several files are named "database" the last one
				// listed is used.
				for (com.google.api.services.drive.model.File file : driveFiles) {
					Utils.Log("Drive file - "+file.getName());
					if("database".equals(file.getName())){
						dbFile = file;
					}
				}
				
				// download database file if present
				if(dbFile != null){
					// A failed download throws, and the IOException catch below sets the failure state.
					newDownloadFile(service, dbFile.getId(), getDBPath());
					response.mState = DriveResponse.STATE_SUCCESS;
				}
				else{
					// A missing backup shows the restore failure message.
					response.mState = DriveResponse.STATE_FAILURE;
				}
				
				// restore attachments from Drive
				Utils.Log("Drive response : "+response.mState);
				Utils.Log("Restore gdrive attachments : "+mIsIncludeAttachment);
				// Attachments are only fetched after the database was restored, because the list
				// comes from the restored database.
				if(mIsIncludeAttachment && response.mState == DriveResponse.STATE_SUCCESS){
					int attachIndex = 0;
					ArrayList<String> rows = getAllAttachments();
					Utils.Log("attachment count : "+rows.size());

					int count =rows.size();
					for(String filePath : rows){
						File file = new File(filePath);
						File attachFile = new File(mAttachmentFolder, file.getName());
						String localAttachPath = attachFile.getAbsolutePath();
						String fileName = attachFile.getName();
						// Attachments that already exist locally are left untouched and not
						// downloaded again.
						if(!attachFile.exists()){
							try{
								// find Drive file by name
								com.google.api.services.drive.model.File gdriveAttachFile = null;
								// Matches by bare name with no break, so the last Drive file with
								// that name wins.
								for (com.google.api.services.drive.model.File driveFile : driveFiles) {
									if(file.getName().equals(driveFile.getName())){
										gdriveAttachFile = driveFile;
									}
								}
								
								// found the file on GDrive. Download it to local path
								if(gdriveAttachFile!=null){
									// Counts only attachments actually found on Drive, so the
									// final message can stop below count; for example, 3/5 when
									// two are missing.
									++attachIndex;
									publishProgress("Restoring attachment: "+attachIndex+"/"+count+"\n\n"+fileName);
									newDownloadFile(service, gdriveAttachFile.getId(), localAttachPath);
									Utils.Log("Google Drive download attachment success");
								}
								else
									Utils.Log("Could not find in Google Drive : "+fileName);
							}
							catch(Exception e){
								Utils.Log("download exception : "+e.getMessage());
								e.printStackTrace();
							}
						}
						else
							Utils.Log("File present : "+localAttachPath);
					}
				}
			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				response.mState = DriveResponse.STATE_AUTH_REQ;
				response.mIntent = e.getIntent();
				Utils.Log("download exception 1: "+e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				response.mState = DriveResponse.STATE_FAILURE;
				Utils.Log("download exception 2: "+e.getMessage());
			}
			return response;
		}
		
		/**
		 * Success marks the activity as restored; AUTH_REQ launches the consent intent, after
		 * which REQUEST_AUTHORIZATION in onActivityResult starts a new task based on mIsBackup.
		 */
		protected void onPostExecute(DriveResponse result) {
			super.onPostExecute(result);
			if(progress!=null && progress.isShowing()){
				progress.dismiss();
			}
			if(result.mState == DriveResponse.STATE_SUCCESS){
				
				BackupManager.dataChanged(BackupRestoreActivity.this.getPackageName());
				
				setRestored();
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), 
        				getString(R.string.restore_success));
			}else if(result.mState == DriveResponse.STATE_FAILURE)
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), 
        				getString(R.string.restore_failure));
			else if(result.mState == DriveResponse.STATE_AUTH_REQ)
				startActivityForResult(result.mIntent, REQUEST_AUTHORIZATION);
		};
		
		/**
		 * The second argument is a Drive file id: both callers pass getId(). The download goes to
		 * a file beside storePath first, so the local file is kept as it was when the request fails.
		 */
		void newDownloadFile(Drive service, String fileId, String storePath) throws IOException {

	        File part = new File(storePath + ".part");
	        FileOutputStream outputStream = new FileOutputStream(part);
	        try {
	            service.files().get(fileId).executeMediaAndDownloadTo(outputStream);
	        } finally {
	            outputStream.close();
	        }
	        if (!part.renameTo(new File(storePath)))
	            throw new IOException("Could not replace " + storePath);
	    }
	}
	
	/**
	 * Read back in finish(), which reports it to the caller.
	 */
	void setRestored(){
		mIsRestored = true;
	}
	
	/**
	 * Result of a Drive task. mState starts as STATE_SUCCESS, so any path that never sets it
	 * reports success. mIntent is filled only for STATE_AUTH_REQ.
	 */
	private class DriveResponse {
		public static final int STATE_SUCCESS = 0;
		public static final int STATE_FAILURE = 1;
		public static final int STATE_AUTH_REQ = 2;
		public int mState = STATE_SUCCESS;
		public Intent mIntent;
	}

	/**
	 * Uploads or replaces the database in the Drive app data folder, uploads attachments when
	 * chosen, then deletes every app data file that matches neither the database nor an existing
	 * local attachment.
	 */
	private class GDriveBackupTask extends AsyncTask<Void, String, DriveResponse>{

		ProgressDialog progress;
		protected void onPreExecute() {
			// The dialog is made non-cancelable right after it is shown, so a back press cannot
			// dismiss it while the task runs.
			progress =  new ProgressDialog(BackupRestoreActivity.this);
			progress.setMessage(getString(R.string.checking_google_drive_access));
			progress.show();
			progress.setCancelable(false);
			super.onPreExecute();
		};
		
		protected void onProgressUpdate(java.lang.String... values) {
			String updateTxt = values[0];
			if(progress!=null && progress.isShowing()){
				progress.setMessage(updateTxt);
			}
			super.onProgressUpdate(values);
		};
		
		@Override
		protected DriveResponse doInBackground(Void... params) {
			DriveResponse response = new DriveResponse();
			
			try {
				publishProgress(getString(R.string.backup_progress));
				
				// get all files drive
				ArrayList<com.google.api.services.drive.model.File> driveFiles = listFilesInGoogleDrive(service, null);
				
				Utils.Log("Total files in Drive : "+driveFiles.size());
				com.google.api.services.drive.model.File dbFile = null;
				String dbFileId = null;
				for (com.google.api.services.drive.model.File file : driveFiles) {
					Utils.Log("Drive file - "+file.getName());
					if("database".equals(file.getName())){
						dbFile = file;
						// The id is kept so that insertFileInApplicationDataFolder updates the
						// existing file instead of creating a second "database".
						dbFileId = file.getId();
					}
				}
				
				// Takes the database off the delete list; when no database exists yet, dbFile is
				// null and remove just returns false.
				driveFiles.remove(dbFile);
				
				// backup file to Drive
				dbFile = insertFileInApplicationDataFolder(service, "database", 
						"Notebooks database", "application/x-sqlite3", 
						getDBPath(), dbFileId);
				// The state reflects only the database upload; later, only an IOException thrown
				// outside the per-attachment try changes it, to failure.
				if(dbFile!=null)
					response.mState = DriveResponse.STATE_SUCCESS;
				else
					response.mState = DriveResponse.STATE_FAILURE;
				
				// store to Drive
				ArrayList<String> rows = getAllAttachments();
				// attachIndex is 1-based and moves on only after a successful upload, as in the
				// Dropbox task.
				int validAtachCount = rows.size(), attachIndex = 1;
				for(String attachment : rows){
					File storedPathFile = new File(attachment);
					// The local file is found the same way as in the Dropbox upload: the
					// attachment folder first, then the stored path.
					File file = new File(mAttachmentFolder, storedPathFile.getName());
					if(!file.exists()){
						file = storedPathFile;
					}
					if(file.exists()){
						String fileName = file.getName();
						String mimeType = DiaryActivity.getMimeType(file.getAbsolutePath());
						String gdriveFileId = null;
						com.google.api.services.drive.model.File driveFileRef = null;
						for (com.google.api.services.drive.model.File driveFile : driveFiles) {
							// Compared with the stored name, which equals fileName because both
							// candidate files share that name.
							if(TextUtils.equals(driveFile.getName(), storedPathFile.getName())){
								gdriveFileId = driveFile.getId();
								driveFileRef = driveFile;
								break;
							}
						}
						// When attachments are excluded, nothing is uploaded, but the matching
						// remote file is still taken off the delete list below, so earlier
						// uploaded copies survive.
						if(mIsIncludeAttachment){
							try{
								publishProgress("Uploading attachments: "+attachIndex+"/"+validAtachCount+"\n\n"+fileName);
								Utils.Log("Uploading attch: "+fileName+" mimeType: "+mimeType);
								// A non-null gdriveFileId updates the existing Drive file; null
								// creates a new one in the app data folder.
								insertFileInApplicationDataFolder(service, fileName, "Norebooks attachment file", mimeType, file.getAbsolutePath(), gdriveFileId);
								attachIndex++;
							}
							catch (IOException e) {
								Utils.Log("Problem uploading attachment to Gdrive "+attachment+" "+e.getMessage());
								e.printStackTrace();
							}
						}
						// driveFileRef is null when no remote copy exists; remove then does
						// nothing.
						driveFiles.remove(driveFileRef);
					}else{
						// Attachments with no local file keep their remote entry on the delete
						// list, so their Drive copies are removed below.
						Utils.Log("Missing attachment : "+file.getAbsolutePath());
					}
				}
				// Anything left has no local counterpart. A failed delete throws, ends the loop
				// and reports failure, even though the database was already uploaded.
				for (com.google.api.services.drive.model.File file : driveFiles){
					Utils.Log("removing unwanted attachment : "+file.getName());
					service.files().delete(file.getId()).execute();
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
		
		protected void onPostExecute(DriveResponse result) {
			super.onPostExecute(result);
			if(progress!=null && progress.isShowing()){
				progress.dismiss();
			}
			// mIsBackup is cleared on success or failure but kept for STATE_AUTH_REQ, so the rerun
			// after consent is again a backup.
			if(result.mState == DriveResponse.STATE_SUCCESS){
				BackupManager.dataChanged(BackupRestoreActivity.this.getPackageName());
				SharedPreferences sp = getSharedPreferences("notebooks", MODE_PRIVATE);
				sp.edit().putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
				
				mIsBackup=false;
        		DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), 
        				getString(R.string.backup_success));
			}
			else if(result.mState == DriveResponse.STATE_FAILURE){
				mIsBackup=false;
        		DialogHelper.showAlert(BackupRestoreActivity.this, 
        				getString(R.string.error), 
        				getString(R.string.backup_failure));
			}
			else if(result.mState == DriveResponse.STATE_AUTH_REQ)
				startActivityForResult(result.mIntent, REQUEST_AUTHORIZATION);
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and listeners are set before the base class onCreate runs.
		setContentView(R.layout.backuprestore);
		
		setUpViews();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Returns the launching intent with the "isRestore" extra and RESULT_FIRST_USER, so the caller
	 * can tell whether a restore succeeded.
	 */
	@Override
	public void finish() {
		Intent data = getIntent();
		data.putExtra("isRestore", mIsRestored);
		setResult(Activity.RESULT_FIRST_USER, data);
		super.finish();
	};
	
	/**
	 * For the account chooser, it stores the picked account, builds the Drive service and starts
	 * the backup or restore task. For the consent screen, approval reruns the task and refusal
	 * reopens the account chooser.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		switch (requestCode) {
		
	        case REQUEST_ACCOUNT_PICKER:
	            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
	                String account = data.getStringExtra(
	                        android.accounts.AccountManager.KEY_ACCOUNT_NAME);
	                if (account != null) {
	                    credential.setSelectedAccountName(account);
	                    // The service is rebuilt on each pick, so both tasks use the account
	                    // chosen most recently.
	                    service = getDriveService(credential);
	                    if(mIsBackup)
	                    	new GDriveBackupTask().execute();
	                    else
	                    	new GDriveRestoreTask().execute();
	                }
	            }
	            break;

	        case REQUEST_AUTHORIZATION:
	            if (resultCode == RESULT_OK) {
                    if(mIsBackup)
                    	new GDriveBackupTask().execute();
                    else
                    	new GDriveRestoreTask().execute();
	            } else {
	            	try {
	            		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	    			} catch (ActivityNotFoundException e) {
	    				e.printStackTrace();
	    			}
	            }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the database through DiaryStore only to read its file path, then closes it; both Drive
	 * and Dropbox transfers read and write this path.
	 */
	public String getDBPath(){
		DiaryStore store = new DiaryStore(BackupRestoreActivity.this);
		SQLiteDatabase database = store.getReadableDatabase();
		String sqlite = database.getPath();
		database.close();
		return sqlite;
	}
	
	/**
	 * Name of the preference file that holds the Dropbox tokens read and written by getKey,
	 * saveKey and the token refresh task.
	 */
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String EXPIRES_AT = "EXPIRES_AT";
	private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	/**
	 * Static Dropbox client created once by initDropBoxClient and shared by both Dropbox tasks
	 * through getClient.
	 */
	private static DbxClientV2 sDbxClient;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showBackupPicker() {
		final DiaryActivity.Item[] items = {
				new DiaryActivity.Item(getString(R.string.google_drive), R.drawable.drive),
				new DiaryActivity.Item(getString(R.string.dropbox), R.drawable.dropbox)
		};
		ListAdapter adapter = new ArrayAdapter<DiaryActivity.Item>(this,
			android.R.layout.select_dialog_item,
			android.R.id.text1,
            items){
		        public View getView(int position, View convertView, ViewGroup parent) {
		            //User super class to create the View
		            View v = super.getView(position, convertView, parent);
		            TextView tv = v.findViewById(android.R.id.text1);

		            //Put the image on the TextView
		            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

		            //Add margin between image and text (support various screen densities)
		            int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		            tv.setCompoundDrawablePadding(dp5);

		            return v;
		        }
		    };

		new MaterialAlertDialogBuilder(this)
			.setTitle("Where to Backup?")
		    .setAdapter(adapter, new DialogInterface.OnClickListener() {
		    	@SuppressLint("InlinedApi")
				public void onClick(DialogInterface dialog, int item) {
		    		if(item == 0){
		            	mIsDropboxBR = false;
						mIsBackup = true;
						dialog.dismiss();
						showIncludeAttachmentAlert(true);
		    		}else if(item == 1){
			        	mIsBackup = true;
				        mIsDropboxBR = true;
						dialog.dismiss();
						showIncludeAttachmentAlert(true);
		    		}
		        }
		    }).show();
	}
	
	/**
	 * Requests only the app data scope, so the Drive client can reach just this app's hidden
	 * folder. A new credential is created on each call, and the account chooser result arrives in
	 * onActivityResult as REQUEST_ACCOUNT_PICKER.
	 */
	private void reqAuthToGoogleDrive(){
	    credential = GoogleAccountCredential.usingOAuth2(
	            BackupRestoreActivity.this, new ArrayList<String>(){
	            	{
	            		add(DriveScopes.DRIVE_APPDATA);
	            	}
	            }
	        );
			try {
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
    }
	
    /**
     * Combines the Android HTTP transport, the Gson JSON factory and the credential chosen in
     * onActivityResult.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }
    
    /**
     * Fetches the metadata of the "appdata" alias and logs its id; errors are printed and
     * swallowed.
     */
    private static void printApplicationDataFolderMetadata(Drive service) {
        try {
            com.google.api.services.drive.model.File file = service.files().get("appdata").execute();

            Log.d(TAG, "Id: " + file.getId());
        } catch (IOException e) {
        	System.out.println("An error occured: " + e);
        }
    }
    
    /**
     * Pages through the app data space 100 files at a time, asking only for id and name, until no
     * next page token is returned; for example, 250 files take three requests of 100, 100 and 50.
     * A non-empty fileName keeps at most one match per page; a null or empty one keeps every file.
     */
    private ArrayList<com.google.api.services.drive.model.File> listFilesInGoogleDrive(Drive service, String fileName) throws UserRecoverableAuthIOException, IOException {
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        FileList files;
        String pageToken = null;
        do {
        	files = service.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageSize(100)
                    .setPageToken(pageToken)
                    .execute();
            if(files != null){
            	Utils.Log("file count : "+files.getFiles().size());
            	List<com.google.api.services.drive.model.File> fileList = files.getFiles();
            	for (com.google.api.services.drive.model.File f : fileList)
            		Utils.Log("Drive file name : "+f.getName());
            	if(!TextUtils.isEmpty(fileName)){
            		for(com.google.api.services.drive.model.File file : fileList)
            			if(TextUtils.equals(file.getName(), fileName)){
            				result.add(file);
            				break;
            			}
            	}
            	else
	            	result.addAll(fileList);
	            pageToken = files.getNextPageToken();
            }
        } while (!TextUtils.isEmpty(pageToken));
		return result;
    }
    
    /**
     * With a fileId it updates that file's metadata and content; without one it creates a new file
     * whose parent is set to appDataFolder, so the folder is set only on creation. Returns the
     * file the Drive API sends back.
     */
    private com.google.api.services.drive.model.File insertFileInApplicationDataFolder(Drive service, 
    		String title, String description, String mimeType, String filePath, String fileId) 
    				throws UserRecoverableAuthIOException, IOException {
        // File's metadata.
    	com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setName(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        java.io.File fileContent = new java.io.File(filePath);
        FileContent mediaContent = new FileContent(mimeType, fileContent);
        com.google.api.services.drive.model.File file = null;
        if(!TextUtils.isEmpty(fileId)){
	        file = service.files().update(fileId, body, mediaContent).execute();
	        Utils.Log("Updating appdata : "+title);
        }
        else{
            body.setParents(Collections.singletonList("appDataFolder"));
            file = service.files().create(body, mediaContent).execute();  
	        Utils.Log("Inserting appdata : "+title);
       }
		return file;
    }
    
    /**
     * Posts the toast to the UI thread, so it can be called from a background thread.
     */
    public void showToast(final String message){
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
    /**
     * Starts the Drive restore directly, using whatever service the static field already holds.
     */
    private void restoreFilesFromGoogleDrive(){
    	new GDriveRestoreTask().execute();
    }
    
    /**
     * Copies the stream to filePath in 1 KB chunks; a null stream writes nothing, errors are
     * printed and swallowed, and the input stream is left open for the caller.
     */
    private void convertStreamToFile(InputStream inputStream, String filePath){
    	if(inputStream != null){
    		try {
    			FileOutputStream outputStream = new FileOutputStream(new File(filePath));
    			byte[] buffer = new byte[1024];
    			int read;
    			while((read = inputStream.read(buffer)) != -1){
    				outputStream.write(buffer, 0, read);
    			}
    			outputStream.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Overwrites destPath (append is false) in 512-byte chunks; the loop ends when read returns -1
     * at end of file. I/O errors propagate to the caller.
     */
    public static void copyFile(String srcPath, String destPath) throws IOException {
    	byte[] buffer = new byte[512];
    	FileInputStream inputStream = new FileInputStream(srcPath);
    	FileOutputStream outputStream = new FileOutputStream(destPath, false);
    	int read;
    	while((read = inputStream.read(buffer, 0, 512)) > 0){
    		outputStream.write(buffer, 0, read);
    	}
    	inputStream.close();
    	outputStream.close();
    }
    
    /**
     * Recurses through directories, creating each missing destination directory with mkdir, which
     * makes only one level, so the destination's parent must already exist. Plain files are copied
     * with copyFile.
     */
    public static void copyDirectory(File source, File destination) throws IOException {
    	if(source.isDirectory()){
    		if(!destination.exists()){
    			destination.mkdir();
    		}
    		String[] children = source.list();
    		for(int i = 0; i < children.length; i++){
    			copyDirectory(new File(source, children[i]), new File(destination, children[i]));
    		}
    	}
    	else{
    		copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
    	}
    }
    
	/**
	 * Checks and refreshes the stored Dropbox token on a background thread, then continues any
	 * pending Dropbox backup or restore on the UI thread.
	 */
	class DropboxTokenRefreshTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			validateAccessToken();
			return null;
		}

		/**
		 * Three cases: with no stored access token it does nothing; with an access token but no
		 * refresh token or expiry it removes the access token, so the next attempt starts OAuth;
		 * with both it builds the client and refreshes the token if it has expired.
		 */
		void validateAccessToken(){
			SharedPreferences sp = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			String accessToken = sp.getString(ACCESS_TOKEN, null);
			String refreshToken = sp.getString(REFRESH_TOKEN, null);
			long expiresAt = sp.getLong(EXPIRES_AT, -1);
			
			if(!TextUtils.isEmpty(accessToken)){
				if(expiresAt != -1 && !TextUtils.isEmpty(refreshToken)){
					SimpleDateFormat sdf = new SimpleDateFormat("h:mm a dd MMM yyyy");
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(expiresAt);
					String date = sdf.format(calendar.getTime());
					Utils.Log("Access token expires at : "+date);
					// The client is built before the expiry check because the refresh call below
					// goes through it.
					initDropBoxClient(accessToken, refreshToken, expiresAt);
					if(System.currentTimeMillis() > expiresAt){
						Utils.Log("Access token expired. Attempting to refresh...");
							try {
								DbxRefreshResult refreshResult = sDbxClient.refreshAccessToken();
								SharedPreferences.Editor editor = sp.edit();
								editor.putLong(EXPIRES_AT, refreshResult.getExpiresAt());
								editor.putString(ACCESS_TOKEN, refreshResult.getAccessToken());
								editor.apply();
								// Cleared because initDropBoxClient builds a client only when none
								// exists; without this, the client holding the old token would be
								// kept.
								sDbxClient = null;
								initDropBoxClient(refreshResult.getAccessToken(), refreshToken, refreshResult.getExpiresAt());
								Utils.Log("Token refresh success!");
							} catch (DbxException e) {
								Utils.Log("Exception refreshing access token... "+e.getMessage());
								e.printStackTrace();
								// Only an error whose message contains expired_access_token
								// removes the stored token; other failures keep it.
								if(e.getMessage().contains("expired_access_token")){
									SharedPreferences.Editor editor = sp.edit();
									editor.remove(ACCESS_TOKEN);
									editor.apply();
								}
							}
					} else
						Utils.Log("Have valid refresh token");
				} else {
					Utils.Log("No refresh token. Removing access token");
					sp.edit().remove(ACCESS_TOKEN).commit();// need to relogin to get refresh token
				}
			} else {
				Utils.Log("No access token.");
			}
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
			// getKey returns an empty string for a missing key, so this proceeds only when a token
			// survived validation and a Dropbox operation is pending.
			if(!TextUtils.isEmpty(getKey(ACCESS_TOKEN)) && mIsDropboxBR){
	        	if(mIsBackup)
	        		backupToDropbox();
	        	else
	        		restoreFromDropbox();
			}
		};
	}
	
	@SuppressLint("InlinedApi")
	private void setUpViews(){
		findViewById(R.id.external_media_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter never resets: taps one to four and six onward disable logging, and
				// only the fifth enables it.
				mLogClick ++;
				if(mLogClick == 5){
					mSP.edit().putBoolean("log_enabled", true).apply();
					Utils.LOG_ENABLED = true;
				}else{
					mSP.edit().putBoolean("log_enabled", false).apply();
					Utils.LOG_ENABLED = false;
				}
				Utils.cLog("Enabled " + Utils.LOG_ENABLED);
			}
		});
		
		// create attachment folder
		mAttachmentFolder = new File(getFilesDir(), "attachments");
		if(!mAttachmentFolder.exists())
			mAttachmentFolder.mkdirs();
		
		mBackup = findViewById(R.id.backup_to_sdcard);
		mBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both buttons require GET_ACCOUNTS. Without it an explanation is shown, and
				// proceeding sends the permission request.
				if(hasPermissions()){
					showBackupPicker();
				}
				else {
					showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							requestPermission(PERMISSION_GENERAL);
						}
					});
						
				}
			}
		});
		
		mRestore= findViewById(R.id.restore_from_sdcard);
		mRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(hasPermissions()){
					showRestorePicker();
				}
				else {
					showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							requestPermission(PERMISSION_GENERAL);
						}
					});
						
				}
			}
		});
	}

	/**
	 * Checks only GET_ACCOUNTS, the permission the account chooser flow relies on.
	 */
	private boolean hasPermissions(){
		return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Returns true only when a request was actually sent, that is, when the permission was not yet
	 * granted.
	 */
	private boolean requestPermission(int requestCode){
		boolean requestSent = false;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
			requestSent = true;
		}
		return requestSent;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Granted only if every result is granted; an empty result array leaves it true. On a
		// grant the user is asked to tap again, since the operation does not start by itself, and
		// a denial closes the activity.
		boolean permissionGranted = true;
		for(int result : grantResults)
			permissionGranted = permissionGranted && (result == PackageManager.PERMISSION_GRANTED);
		switch (requestCode){
			case PERMISSION_GDRIVE_BACKUP:
				if(permissionGranted)
					Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
				else {
					Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case PERMISSION_GENERAL:
				if(permissionGranted)
					Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
				else {
					Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("rawtypes")
	private void showRestorePicker() {
		final DiaryActivity.Item[] items = {
				new DiaryActivity.Item(getString(R.string.google_drive), R.drawable.drive),
				new DiaryActivity.Item(getString(R.string.dropbox), R.drawable.dropbox)
		};
		ListAdapter adapter = new ArrayAdapter<DiaryActivity.Item>(this,
			android.R.layout.select_dialog_item,
			android.R.id.text1,
            items){
		        public View getView(int position, View convertView, ViewGroup parent) {
		            //User super class to create the View
		            View v = super.getView(position, convertView, parent);
		            TextView tv = v.findViewById(android.R.id.text1);

		            //Put the image on the TextView
		            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

		            //Add margin between image and text (support various screen densities)
		            int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		            tv.setCompoundDrawablePadding(dp5);

		            return v;
		        }
		    };

		new MaterialAlertDialogBuilder(this)
			.setTitle("Restore From...")
		    .setAdapter(adapter, new DialogInterface.OnClickListener() {
		    	@SuppressLint("InlinedApi") public void onClick(DialogInterface dialog, int item) {
		    		// Item 0 is Google Drive and item 1 is Dropbox. The Dropbox branch sets
		    		// mIsBackup to false; the Drive branch leaves it unchanged.
		    		if(item == 0){
		            	mIsDropboxBR = false;
						dialog.dismiss();
						showIncludeAttachmentAlert(false);
		    		}else if(item == 1){
			            mIsBackup = false;
				        mIsDropboxBR = true;
						dialog.dismiss();
						showIncludeAttachmentAlert(false);
		    		}
		        }
		    }).show();
	}
	
	/**
	 * Reads every Book row into Book objects, looking up each column by name, and closes the
	 * cursor; an empty table gives an empty list.
	 */
	public ArrayList<Book> getAllBooks(SQLiteDatabase database){
		ArrayList<Book> rows = new ArrayList<Book>();
		Cursor cursor = database.query("Book", null, null, null, null, null, null);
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
					rows.add(book);
				} while (cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		return rows;
	}
	
	/**
	 * Returns the pages of one book; isBookmarked maps any non-zero value to true.
	 */
	public ArrayList<Page> getAllPages(SQLiteDatabase database, long bookID){
		ArrayList<Page> rows = new ArrayList<Page>();
		Cursor cursor = database.query("Page", null, 
				"bookId=\""+bookID+"\"", null, null, null, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				Page page = new Page();
				page.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
				page.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
				page.mContent = cursor.getString(cursor.getColumnIndex("pageContent"));
				page.mAttachment = cursor.getString(cursor.getColumnIndex("pageAttachment"));
				page.mTitle = cursor.getString(cursor.getColumnIndex("pageTitle"));
				page.mIsBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked"))!=0;
				page.mDrawingFile = cursor.getString(cursor.getColumnIndex("pageDrawing"));
				rows.add(page);
			}while(cursor.moveToNext());
		}
		if(cursor!=null)
			cursor.close();
		return rows;
	}
	
	/**
	 * If the TextStyle table is missing, it creates the table with the listed columns, closes the
	 * database it was given and returns an empty list. Other exceptions are swallowed and the rows
	 * read so far are returned.
	 */
	public ArrayList<TextStyle> getAllStyles(SQLiteDatabase database){
		ArrayList<TextStyle> rows = new ArrayList<TextStyle>();
		try{
			Cursor cursor = database.query("TextStyle", null, 
					null, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					TextStyle style = new TextStyle();
					style.mStyleType = cursor.getInt(cursor.getColumnIndex("type"));
					style.mStart = cursor.getInt(cursor.getColumnIndex("start"));
					style.mEnd = cursor.getInt(cursor.getColumnIndex("end"));
					style.mStyle = cursor.getInt(cursor.getColumnIndex("style"));
					style.mColor = cursor.getInt(cursor.getColumnIndex("color"));
					style.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
					style.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
					rows.add(style);
				}while(cursor.moveToNext());
			}
			if(cursor!=null)
				cursor.close();
		}catch (Exception e) {
			if(e.getMessage().contains("no such table: TextStyle")){
				database.execSQL("CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);");
				closeDB(database);
			}
		}
			
		return rows;
	}

	/**
	 * Updates only the title, and only when a Book row with that Id exists; it never inserts a
	 * row.
	 */
	public void saveBook(SQLiteDatabase database, Book book){
		ContentValues bookValues = new ContentValues();
		bookValues.put("bookTitle", book.mTitle);

		String selection = "Id=\""+book.mID+"\"";
		Cursor cursor = database.rawQuery("SELECT * FROM Book WHERE "+selection, null);
		if(cursor!=null && cursor.moveToFirst()){
			database.update("Book", bookValues, selection, null);
		}
		if(cursor!=null)
			cursor.close();

	}
	
	/**
	 * Updates content and page number of an existing page matched by page number and book id; a
	 * missing page is not created.
	 */
	public void savePageContent(SQLiteDatabase database, int pageNumber, long bookId, String content){
		ContentValues pageValues = new ContentValues();
		pageValues.put("pageContent", content);
		String pageSelection = "pageNumber=\""+pageNumber+"\""
		+" AND bookId=\""+bookId+"\"";
		Cursor pageCursor = database.rawQuery("SELECT * FROM Page WHERE "+pageSelection, null);
		if(pageCursor!=null && pageCursor.moveToFirst()){
			ContentValues values = new ContentValues();
			values.put("pageContent", content);
			values.put("pageNumber", pageNumber);
			database.update("Page", values, pageSelection, null);
		}
		if(pageCursor!=null)
			pageCursor.close();
	}
	
	/**
	 * Readable when external storage is mounted, whether read-write or read-only; isMediaWritable
	 * accepts only the read-write state.
	 */
	private boolean isMediaReadable() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "media: " + state);
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	private boolean isMediaWritable() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "media: " + state);
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * line1 is parsed as HTML, so markup in it is rendered; line2 is shown as plain text.
	 */
	private void setMessageText(String line1, String line2){
		((TextView)findViewById(R.id.backup_status)).setText(Html.fromHtml(line1));
		((TextView)findViewById(R.id.backup_date)).setText(line2);
	}
	
	private void setButtonStates(boolean backupEnabled, boolean restoreEnabled){
		findViewById(R.id.restore_from_sdcard).setEnabled(restoreEnabled);
		findViewById(R.id.backup_to_sdcard).setEnabled(backupEnabled);
	}
	
	/**
	 * The error and success dialogs are built with a fixed placeholder message that
	 * onPrepareDialog replaces before each showing. DIALOG_CONFIRM_RESTORE and unknown ids return
	 * null; the restore success message is set here and kept.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		
		switch(id)
		{
			case DIALOG_BACKUP_NOTFOUND: 
			case DIALOG_SDCARD_NOT_WRITABLE: 
			case DIALOG_INSERT_SDCARD: 
			case DIALOG_UNKNOWN_ERROR:
				builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.about);
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
				return builder.create();
			case DIALOG_CONFIRM_RESTORE:		
				break;
			case DIALOG_SUCCESSFUL_BACKUP:
				builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.about);
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
				return builder.create();
			case DIALOG_RESTORE_SUCCESS:
				builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.restore_success);
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
				return builder.create();
		}
		return null;
	}
	
	/**
	 * Runs before every showing of a managed dialog and sets the message for its id; the two
	 * storage ids share one message.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		Log.d(TAG, "onPrepareDialog: id: " + id);
		switch (id) {
		case DIALOG_CONFIRM_RESTORE:
			break;
		case DIALOG_BACKUP_NOTFOUND: 
			((AlertDialog) dialog).setMessage(getString(R.string.backup_not_found)); 
			break;
		case DIALOG_SUCCESSFUL_BACKUP:
			((AlertDialog) dialog).setMessage(getString(R.string.backup_local_success)); 
			break;
		case DIALOG_SDCARD_NOT_WRITABLE: case DIALOG_INSERT_SDCARD: 
			((AlertDialog) dialog).setMessage(getString(R.string.sdcard_not_accessible)); 
			break;
		case DIALOG_UNKNOWN_ERROR: 
			((AlertDialog) dialog).setMessage(getString(R.string.backup_error)); 
			break;

		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * True only if the file opens read-write and has a queryable Book table; any exception gives
	 * false.
	 */
	private boolean verifyDB(String dbPath){
		SQLiteDatabase database=null;
		boolean dbOk=false;
		try{
			database = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
			
			if(database.isOpen()){
				Cursor c = database.query("Book", 
						null, null, null, null, null, null);
				c.close();
				database.close();
				dbOk=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dbOk;
	}
	
	/**
	 * Returns the password of the last row read, or an empty string when the table has no rows;
	 * getPasswordHint follows the same rule for the hint.
	 */
	public String getPassword(SQLiteDatabase database){
		final Cursor cursor = database.query("PasswordStore", 
				null, null, null, null, null, null);
		String pw="";
		if(cursor!=null && cursor.moveToFirst()){
			do{
				pw = cursor.getString(cursor.getColumnIndex("password"));
			}while(cursor.moveToNext());
		}
		if(cursor!=null)
			cursor.close();
		
		return pw;
	}
	
	public String getPasswordHint(SQLiteDatabase database){
		final Cursor cursor = database.query("PasswordStore", 
				null, null, null, null, null, null);
		String hint="";
		if(cursor!=null && cursor.moveToFirst()){
			do{
				hint = cursor.getString(cursor.getColumnIndex("hint"));
			}while(cursor.moveToNext());
		}
		if(cursor!=null)
			cursor.close();
		return hint;
	}
	
	/**
	 * Treats PasswordStore as a single-row table: if any row exists, all rows are updated,
	 * otherwise one row is inserted; the flag is stored as 1 or 0.
	 */
	public void persistPassword(SQLiteDatabase database, String password, String hint, boolean dontAskEveryTime){
		
		ContentValues values = new ContentValues();
		values.put("password", password);
		values.put("hint", hint);
		values.put("dontAskEveryTime", dontAskEveryTime ? 1 : 0);
		Cursor cursor = database.rawQuery("SELECT * FROM PasswordStore", null);
		if(cursor!=null && cursor.moveToFirst())
			database.update("PasswordStore", values, null, null);
		else
			database.insert("PasswordStore", null, values);
		if(cursor!=null)
			cursor.close();
	}
	
	private void closeDB(SQLiteDatabase database){
		if(database!=null && database.isOpen())
			database.close();
	}
	
	/**
	 * Sets mIsDropboxBR so that onResume continues the operation after the OAuth screen returns.
	 * With no stored token it starts the PKCE flow; otherwise it runs the backup or restore at
	 * once, which needs sDbxClient already built.
	 */
	private void reqAuthToDropbox(){
		mIsDropboxBR = true;
	    String oauth2AccessToken = getKey(ACCESS_TOKEN);
	    
	    if (TextUtils.isEmpty(oauth2AccessToken)) {
			Auth.startOAuth2PKCE(this, APP_KEY, DbxRequestConfig.newBuilder(APP_KEY).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build());
	    }else if(mIsBackup)
    		backupToDropbox();
    	else
    		restoreFromDropbox();
	}
	
	private void backupToDropbox() {
		// The path argument is not used by the upload task, which names the remote file after the
		// local database file.
		new DropboxUploadTask(getClient(), "", new File(getDBPath())).execute();
	}
	
	private void restoreFromDropbox() {
		// Restores from the root entry named "notebooks" into the current database path.
		new DropboxDownloadTask(getClient(), "notebooks", getDBPath()).execute();
	}
	
	/**
	 * When the Dropbox OAuth flow has just returned a token, refresh token and expiry, they are
	 * saved, the client is built and any pending operation continues. Otherwise, on a plain
	 * resume, the refresh task validates the stored tokens instead.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    String accessToken = Auth.getOAuth2Token();
	    DbxCredential dbxCredential = Auth.getDbxCredential();
	    String refreshToken = dbxCredential!=null ? dbxCredential.getRefreshToken() : null;
	    // -1 stands for no expiry when there is no credential; the check below treats -1 as
	    // missing.
	    Long expiresAt = dbxCredential!=null ? dbxCredential.getExpiresAt() : -1;
	    if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken) || expiresAt==-1) {
	    	//start refresh token task
	    	Utils.Log("Launching token refresh....");
	        new DropboxTokenRefreshTask().execute();
	    } else {
			saveKey(ACCESS_TOKEN, accessToken);
			saveKey(EXPIRES_AT, dbxCredential!=null ? dbxCredential.getExpiresAt() : -1);
			saveKey(REFRESH_TOKEN, dbxCredential!=null ? dbxCredential.getRefreshToken() : "");

	        initDropBoxClient(accessToken, refreshToken, expiresAt);
	        
	        if(!TextUtils.isEmpty(accessToken) && mIsDropboxBR){
	        	if(mIsBackup)
	        		backupToDropbox();
	        	else
	        		restoreFromDropbox();
	        }
	    }
	}
	
	/**
	 * Returns the key and secret pair only when both are stored, otherwise null.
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
	    } else {
	    	return null;
	    }
	}

	/**
	 * Clears every entry in the Dropbox preference file, including the access token, refresh token
	 * and expiry.
	 */
	private void clearKeys() {
	    SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.clear();
	    edit.commit();
	}
	
	/**
	 * Page attachments are stored as "|"-separated paths, so "a.jpg|b.png" adds a.jpg and b.png.
	 * An empty value makes nextToken throw, which is caught, so nothing is added. Drawing files
	 * are appended after them and duplicates are kept.
	 */
	private ArrayList<String> getAllAttachments() {
	    DiaryStore database = new DiaryStore(BackupRestoreActivity.this);
	    ArrayList<String> attchPaths = new ArrayList<>();
		// get all attachments for pages
		ArrayList<String> imgAttachments = database.getAllAttachments();
		for(String imgAttach : imgAttachments){
			StringTokenizer tokenizer = new StringTokenizer(imgAttach, "|");
			do{
				try{
					attchPaths.add(tokenizer.nextToken());
				}catch(Exception e){
					// may not be an attachment item. do nothing
				}
			}while(tokenizer.hasMoreTokens());
		}
		
		// get all drawings for pages
		ArrayList<String> drawAttachments = database.getAllPageDrawings();
		attchPaths.addAll(drawAttachments);
		
		return attchPaths;
	}
	
	/**
	 * Both buttons set mIsIncludeAttachment and then route by mIsDropboxBR to Dropbox or Google
	 * Drive authorization; any error while building the dialog is printed and swallowed.
	 */
	private void showIncludeAttachmentAlert(boolean isBackup){
		try{
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			String operation = isBackup ? getString(R.string.backup) : getString(R.string.restore);
			String transferVerb = isBackup ? getString(R.string.uploading) : getString(R.string.downloading);
			builder.setTitle(getString(R.string.include_attachments));
			builder.setMessage(getString(R.string.include_attachments_msg_part1)+" "+operation+".\n\n"+transferVerb+" "+getString(R.string.include_attachments_msg_part2));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					mIsIncludeAttachment = true;
					dialogInterface.dismiss();
					if(mIsDropboxBR)
			        	reqAuthToDropbox();
					else
						reqAuthToGoogleDrive();
				}
			});
			builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					mIsIncludeAttachment = false;
					dialogInterface.dismiss();
					if(mIsDropboxBR)
						reqAuthToDropbox();
					else
						reqAuthToGoogleDrive();
				}
			});
			builder.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * commit() writes synchronously, so a value saved in onResume can be read at once by later
	 * code.
	 */
	private void saveKey(String key, String value){
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

	private void saveKey(String key, long value){
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	/**
	 * Returns an empty string instead of null when the key is missing, which TextUtils.isEmpty
	 * checks treat the same way.
	 */
	private String getKey(String key){
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		return prefs.getString(key, "");
	}
	
	/**
	 * Builds a client only when none exists. With a refresh token and a positive expiry it wraps
	 * them in a DbxCredential, which lets refreshAccessToken work; otherwise it uses the bare
	 * access token.
	 */
	private void initDropBoxClient(String accessToken, String refreshToken, Long expiresAt) {
	    if (sDbxClient == null) {
	        // Create Dropbox client
	        DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
	        if(!TextUtils.isEmpty(refreshToken) && expiresAt > 0){
	            DbxCredential credential = new DbxCredential(accessToken, expiresAt, refreshToken, APP_KEY);
	            sDbxClient = new DbxClientV2(config, credential);
	        } else {
	            sDbxClient = new DbxClientV2(config, accessToken);
	        }
	    }
	}

	/**
	 * Throws IllegalStateException until initDropBoxClient has run, so both Dropbox tasks need a
	 * client built by onResume or the token refresh task first.
	 */
	public static DbxClientV2 getClient() {
	    if (sDbxClient == null) {
	        throw new IllegalStateException("Client not initialized.");
	    }
	    return sDbxClient;
	}

	private InputStream downloadFile(Drive service, com.google.api.services.drive.model.File databaseFile) {
		return null;
	}
}
