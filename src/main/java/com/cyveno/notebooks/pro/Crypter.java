/*
 * Turns the passphrase into an AES key once in the constructor, then encrypts and decrypts UTF-8
 * text with a fresh Cipher on each call. encrypt lays out 16 IV bytes followed by the padded
 * cipher text and Base64-encodes them without line breaks; decrypt reads that same layout back.
 * Every cryptographic or decoding failure surfaces as InvalidKeyException.
 */
package com.cyveno.notebooks.pro;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text cipher keyed by a passphrase (the key is the SHA-256 of the phrase). encrypt gives
 * Base64 of a random IV followed by the cipher text; null and "" pass through unchanged.
 */
public class Crypter {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * 32 bytes, the SHA-256 length, so the cipher runs as AES-256.
	 */
	private final SecretKeySpec mKey;

	public Crypter(String passphrase) throws InvalidKeyException {
		// Rejects null or empty input before hashing, so a key is only ever made from a non-empty
		// phrase.
		if (passphrase == null || passphrase.isEmpty())
			throw new InvalidKeyException("Empty passphrase");
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			mKey = new SecretKeySpec(hash, "AES");
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException(e);
		}
	}

	public String encrypt(String plain) throws InvalidKeyException {
		if (plain == null || plain.isEmpty())
			return plain;
		try {
			// A new 16-byte IV, the AES block size, is drawn on every call, so the same text
			// encrypts differently each time.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// For example, "hi" pads to one 16-byte block, so out is 32 bytes and the Base64 text
			// is 44 characters.
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException(e);
		}
	}

	public String decrypt(String encrypted) throws InvalidKeyException {
		if (encrypted == null || encrypted.isEmpty())
			return encrypted;
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch below also turns
			// into InvalidKeyException.
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			// 16 bytes or fewer cannot hold an IV plus at least one cipher block.
			if (data.length <= 16)
				throw new InvalidKeyException("Not an encrypted text");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, 16));
			// The first 16 bytes are the IV and the rest is the cipher text, matching encrypt's
			// layout.
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidKeyException(e);
		}
	}
}
