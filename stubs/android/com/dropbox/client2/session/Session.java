package com.dropbox.client2.session;

/** Stand-in for the old Dropbox v1 SDK (not served): the access types. */
public interface Session {
	/**
	 * The SDK's Session interface also declares the session's methods; here only the AccessType
	 * enum is present.
	 */
	enum AccessType { APP_FOLDER, DROPBOX }
}
