package com.dropbox.client2;

/**
 * Stand-in for the old Dropbox v1 SDK (not served): only the members BackupRestoreOld names.
 * Nothing in the app uploads through it.
 */
public class DropboxAPI<SESS_T> {
	/**
	 * The SDK's UploadRequest also declares upload(), which returns the uploaded entry; here only
	 * abort() exists, and DropboxAPI has none of the SDK's file calls.
	 */
	public interface UploadRequest {
		void abort();
	}
}
