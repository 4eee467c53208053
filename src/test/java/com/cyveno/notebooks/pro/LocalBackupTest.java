/*
 * Exercises local backup and restore through the BackupRestoreOld screen, the platform backup
 * agent, and Crypter. Each test starts with external storage mounted and the storage and accounts
 * permissions granted, adds books directly through DiaryStore, then drives the screen's buttons
 * and the choice dialogs that follow. The local backup is a copy of the database on external
 * storage with book titles stored encrypted, so it is opened with plain SQLite and its titles
 * decrypted with the screen's passphrase. The agent test installs ShadowFileBackupHelperBase so
 * the files the agent backs up come out as entities that can be read back.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.awaitDialog;
import static com.cyveno.notebooks.pro.Screens.pick;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * BackupRestoreOld's local backup to and restore from external storage (a Crypter-encrypted
 * copy), the Android backup agent, and Crypter itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

	/**
	 * The store writes to the same application the screens and the agent read from.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final DiaryStore mStore = new DiaryStore(mApp);

	@Before
	public void device() {
		// Runs before each test so external storage reports mounted and the permissions are
		// already held.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Every book gets a page count of 10; the given texts fill pages 0, 1, … in order and the rest
	 * stay unwritten.
	 */
	static void addBook(DiaryStore store, long id, String title, String... pages) {
		Book book = new Book();
		book.mID = id;
		book.mTitle = title;
		book.mPageCount = 10;
		store.saveBook(book);
		for (int i = 0; i < pages.length; i++)
			store.savePageContent(i, id, pages[i]);
	}

	/**
	 * Reads a title straight from a database file, bypassing DiaryStore, so the value comes back
	 * exactly as stored; the id must exist, since the cursor's first row is read unchecked.
	 */
	private static String titleIn(File dbFile, long id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT bookTitle FROM Book WHERE Id=?", new String[]{String.valueOf(id)});
		c.moveToFirst();
		String title = c.getString(0);
		c.close();
		db.close();
		return title;
	}

	@Test
	public void backUpLocallyEncryptedThenRestoreTheDeletedBooks() throws Exception {
		addBook(mStore, 11, "Travel", "Day one in Porto", "Day two");
		addBook(mStore, 12, "Recipes", "Bread: flour, water, salt");
		BackupRestoreOld screen = Robolectric.buildActivity(BackupRestoreOld.class).setup().get();

		screen.findViewById(R.id.backup_to_sdcard).performClick();
		// Idling shows the choice dialog; pick(0) takes its first entry.
		ShadowLooper.idleMainLooper();
		pick(0);
		// The backup is expected at this fixed place on external storage.
		File copy = new File(Environment.getExternalStorageDirectory(), "Notebooks-Backup/notebooks");
		assertTrue(copy.isFile());
		String stored = titleIn(copy, 11);
		// The stored title differs from the plain one yet decrypts to it with the screen's
		// passphrase.
		assertNotEquals("Travel", stored);
		assertEquals("Travel", new Crypter("dv_backup_restore_diary").decrypt(stored));

		// Books and pages are all deleted, so only the restore can bring them back.
		mStore.deleteBook(11);
		mStore.deleteBook(12);
		mStore.deleteAllPages();
		screen.findViewById(R.id.restore_from_sdcard).performClick();
		ShadowLooper.idleMainLooper();
		pick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The restore finishes after the confirmation, so the book count is polled.
		waitUntil(() -> mStore.getAllBooks().size() == 2);

		ArrayList<String> titles = new ArrayList<>();
		for (Book b : mStore.getAllBooks())
			titles.add(b.mTitle);
		assertTrue(titles.containsAll(Arrays.asList("Travel", "Recipes")));
		assertEquals("Day one in Porto", mStore.getPage(0, 11).mContent);
		assertEquals("Bread: flour, water, salt", mStore.getPage(0, 12).mContent);
	}

	@Test
	public void aRestoreWithNoBackupKeepsTheBooks() {
		addBook(mStore, 11, "Travel", "Day one in Porto");
		BackupRestoreOld screen = Robolectric.buildActivity(BackupRestoreOld.class).setup().get();
		screen.findViewById(R.id.restore_from_sdcard).performClick();
		ShadowLooper.idleMainLooper();
		pick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With no backup file the restore reports failure and the existing book and page stay as
		// they were.
		awaitDialog("Restore failed");
		assertEquals("Day one in Porto", mStore.getPage(0, 11).mContent);
		assertEquals(1, mStore.getAllBooks().size());
	}

	/** Stands in for the OS's native file writer behind FileBackupHelper: each file becomes one entity. */
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class ShadowFileBackupHelperBase {
		/**
		 * Replaces the native writer: each file in order becomes one entity under the key at the
		 * same index, with the file's full length; paths that are not regular files are skipped,
		 * so files and keys must line up.
		 */
		@Implementation
		protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
			for (int i = 0; i < files.length; i++) {
				File f = new File(files[i]);
				if (!f.isFile())
					continue;
				byte[] bytes = Files.readAllBytes(f.toPath());
				data.writeEntityHeader(keys[i], bytes.length);
				data.writeEntityData(bytes, bytes.length);
			}
		}
	}

	@Test
	@Config(shadows = ShadowFileBackupHelperBase.class)
	public void theBackupAgentBacksUpTheDatabaseFileAndTheSettings() throws Exception {
		addBook(mStore, 11, "Travel", "Day one in Porto");
		// commit writes synchronously, so the preferences file is on disk before the agent reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("isHelpShown", true).commit();
		NotebooksProBackupAgent agent = Robolectric.setupBackupAgent(NotebooksProBackupAgent.class);
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		File state = new File(mApp.getCacheDir(), "backup-state");
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A null old state gives the agent no earlier backup to compare with.
		agent.onBackup(null, out, newState);

		byte[] db = Files.readAllBytes(mApp.getDatabasePath("notebooks").toPath());
		boolean found = false;
		// An entity counts when its key starts with databases and ends with notebooks and its
		// bytes equal the database file; the last match decides.
		for (BackupDataEntity e : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities())
			if (e.key().startsWith("databases") && e.key().endsWith("notebooks"))
				found = Arrays.equals(db, e.data());
		assertTrue("the database file is in the backup", found);
		// The default preferences file, expected under a key starting with prefs.
		byte[] settings = Files.readAllBytes(new File(mApp.getDataDir(), "shared_prefs/com.cyveno.notebooks.pro_preferences.xml").toPath());
		found = false;
		for (BackupDataEntity e : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities())
			if (e.key().startsWith("prefs"))
				found = Arrays.equals(settings, e.data());
		assertTrue("the settings are in the backup", found);
	}

	@Test
	public void crypterRoundTripsAndRefusesAWrongKeyOrPlainText() throws Exception {
		Crypter crypter = new Crypter("dv_backup_restore_diary");
		// Non-ASCII characters and a newline check that text survives encoding both ways.
		String page = "Zürich, 5 °C — üñíçødé\nline two";
		String secret = crypter.encrypt(page);
		assertFalse(secret.contains("Zürich"));
		assertEquals(page, new Crypter("dv_backup_restore_diary").decrypt(secret));
		// Encrypting null gives null, and an empty string round-trips to empty.
		assertNull(crypter.encrypt(null));
		assertEquals("", crypter.decrypt(crypter.encrypt("")));

		// Both a different passphrase and text that was never encrypted raise InvalidKeyException
		// instead of returning text.
		assertThrows(InvalidKeyException.class, () -> new Crypter("another phrase").decrypt(secret));
		assertThrows(InvalidKeyException.class, () -> crypter.decrypt("plain old title"));
	}
}
