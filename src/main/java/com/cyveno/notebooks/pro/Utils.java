/*
 * Static helpers shared across the app: logging, a network check, password hashing and checking,
 * and parsing of the attachment field. They also handle picked photos by shrinking large JPEGs and
 * copying files and their EXIF tags. The helpers are independent, and the only shared state is the
 * LOG_ENABLED switch. hashPassword and passwordMatches share the stored format built around
 * PASSWORD_PREFIX, so they must change together.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Utils {
	private static final String TAG = "Notebooks";
	/** Longest side, in pixels, of a photo kept as an attachment. */
	private static final int MAX_IMAGE_SIZE = 1600;
	/**
	 * Marks a hashed value, stored as the prefix, the Base64 salt, a colon and the Base64 hash.
	 * Base64 never uses a colon, so the value splits into exactly three parts.
	 */
	private static final String PASSWORD_PREFIX = "pbkdf2:";

	public static boolean LOG_ENABLED = false;

	/** Debug log, written only while logging is enabled. */
	public static void Log(String message) {
		if (LOG_ENABLED)
			cLog(message);
	}

	/** Log that is always written. */
	public static void cLog(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A six-digit key for the recovery e-mail. */
	public static String getRandomPIN() {
		// nextInt(900000) gives 0 to 899999, so the PIN runs from 100000 to 999999 and always has
		// six digits.
		return String.valueOf(100000 + new SecureRandom().nextInt(900000));
	}

	/** The password as it is stored: a random salt and its PBKDF2 hash. An empty one stays empty. */
	public static String hashPassword(String password) {
		// A null or empty password is returned unchanged rather than hashed.
		if (TextUtils.isEmpty(password))
			return password;
		// A fresh 16-byte salt per call makes two hashes of the same password differ.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return PASSWORD_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
	}

	/** Whether the entered password is the stored one. One stored before hashing is compared as it is. */
	public static boolean passwordMatches(String entered, String stored) {
		if (stored == null || !stored.startsWith(PASSWORD_PREFIX))
			return TextUtils.equals(entered, stored);
		String[] parts = stored.split(":");
		// Re-derives the hash from the entered password with the stored salt.
		// MessageDigest.isEqual then compares the whole arrays rather than stopping at the first
		// differing byte.
		return MessageDigest.isEqual(Base64.decode(parts[2], Base64.NO_WRAP), pbkdf2(entered, Base64.decode(parts[1], Base64.NO_WRAP)));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			// Uses 10000 iterations and a 256-bit key, giving a 32-byte hash. Both hashing and
			// checking call this method, so changing either number stops existing stored passwords
			// from matching.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The names in a page's '|'-separated attachment field, without empty pieces. */
	public static Collection<String> getAttachments(String attachments) {
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(attachments)) {
			for (String name : attachments.split("\\|")) {
				// Drops empty pieces from doubled or edge separators and the literal text null.
				// For example, "|a.jpg||null|b.png" gives [a.jpg, b.png].
				if (!TextUtils.isEmpty(name) && !name.equals("null"))
					list.add(name);
			}
		}
		return list;
	}

	/**
	 * Writes a copy of the JPEG image scaled down to MAX_IMAGE_SIZE into the cache folder and
	 * returns it, or returns null when the image is already small enough, not a JPEG or cannot be
	 * read.
	 */
	public static File resizeImage(File source, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		// With inJustDecodeBounds, only the size and MIME type are read, not the pixels. An
		// unreadable file leaves sizes of -1 and no MIME type, so the check below returns null.
		int longest = Math.max(options.outWidth, options.outHeight);
		// Only JPEG photos are recompressed: a PNG (a drawing, or a photo with transparency) is kept as it is.
		if (longest <= MAX_IMAGE_SIZE || !"image/jpeg".equals(options.outMimeType))
			return null;
		// A 3200 x 1600 photo decodes at sample size 2 as 1600 x 800, so scale is 1 and no second
		// scaling happens. A 5000-pixel side decodes at 2500 and is then scaled by 0.64 to 1600.
		Bitmap bitmap = decodeSampled(source.getAbsolutePath(), longest, MAX_IMAGE_SIZE);
		if (bitmap == null)
			return null;
		float scale = (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		try {
			File resized = File.createTempFile("resized", ".jpg", context.getCacheDir());
			OutputStream out = new FileOutputStream(resized);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// The stream is closed and the bitmap recycled even if compressing fails. An
				// IOException is logged and null is returned.
				out.close();
				bitmap.recycle();
			}
			return resized;
		} catch (IOException e) {
			cLog("resizeImage : " + e.getMessage());
			return null;
		}
	}

	/** Decodes the image halved as often as its longer side (longest) stays at least maxSize. */
	static Bitmap decodeSampled(String path, int longest, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Only powers of two are tried. The loop stops at the largest sample that keeps the
		// decoded side at or above maxSize, so the later scaling only ever shrinks.
		while (longest / (options.inSampleSize * 2) >= maxSize)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void copyFile(String sourcePath, String destinationPath) throws IOException {
		InputStream in = new FileInputStream(sourcePath);
		try {
			OutputStream out = new FileOutputStream(destinationPath);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, which ends the loop. The output stream
				// is closed before the input one.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copies the source's EXIF tags, orientation included, into the destination file. */
	public static void copyExif(ExifInterface source, ExifInterface destination) throws IOException {
		// Copies only the tags listed in EXIF_TAGS that the source has. Other tags already in the
		// destination keep their value.
		for (String tag : EXIF_TAGS) {
			String value = source.getAttribute(tag);
			if (value != null)
				destination.setAttribute(tag, value);
		}
		destination.saveAttributes();
	}

	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_FOCAL_LENGTH};
}
