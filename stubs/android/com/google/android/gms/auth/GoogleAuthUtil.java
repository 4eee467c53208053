package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not served): only the
 * calls google-api-client-android's GoogleAccountCredential makes. getToken hands out an access
 * token for the chosen account without asking any server; clearToken forgets nothing.
 */
public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
		// Play services' getToken throws IllegalStateException when called on the main thread;
		// this one returns at once on any thread.
		if (TextUtils.isEmpty(accountName))
			throw new GoogleAuthException("BadUsername");
		return "ya29.stub-" + Integer.toHexString((accountName + " " + scope).hashCode());
	}

	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, java.io.IOException {
	}
}
