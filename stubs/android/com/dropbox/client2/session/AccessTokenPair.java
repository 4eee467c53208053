package com.dropbox.client2.session;

/** Stand-in for the old Dropbox v1 SDK (not served): a token key and secret. */
public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
