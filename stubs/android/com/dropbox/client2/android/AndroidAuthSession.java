package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/** Stand-in for the old Dropbox v1 SDK (not served): holds the keys it is given. */
public class AndroidAuthSession {
	/**
	 * The SDK's session also starts and finishes the Dropbox sign-in; this one only keeps what its
	 * constructors are given.
	 */
	public final AppKeyPair appKeyPair;
	public final Session.AccessType accessType;
	public final AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType, AccessTokenPair accessTokenPair) {
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
		this.accessTokenPair = accessTokenPair;
	}
}
