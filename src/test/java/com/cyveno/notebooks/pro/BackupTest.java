/*
 * Drives the backup screen the way a user reaches it from the shelf's drawer, and checks full
 * round trips to Google Drive and Dropbox against a local server that each test starts in setUp
 * and stops in tearDown. setUp seeds two books with one photo each and clears the static Dropbox
 * sign-in state. Each test then picks Backup or Restore and a service through choose, completes
 * that service's sign-in (the account picker or Dropbox's AuthActivity) and waits for the
 * completion dialog. deleteOnTheDevice wipes books, pages and photo files between backup and
 * restore, so backOnTheShelf can only pass if the restore brought all of them back.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.awaitDialog;
import static com.cyveno.notebooks.pro.Screens.find;
import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.pick;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static com.cyveno.notebooks.pro.Screens.tapDialogButton;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Backup and restore through BackupRestoreActivity to and from Google Drive and Dropbox, served by
 * the stand-in server: two books with photos go up, are deleted on the device and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Each test's server storage lives under this folder, which the rule deletes after the test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	/**
	 * A new server is started in setUp for every test, so no test sees another's uploads.
	 */
	private StubServer mServer;
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built on the same Application the activities run in, so books written here are the ones the
	 * backup screen reads and the restore rewrites.
	 */
	private final DiaryStore mStore = new DiaryStore(mApp);
	/**
	 * The backup is checked to carry the photo files from this directory, and the restore is
	 * checked to write them back here.
	 */
	private final File mAttachments = new File(mApp.getFilesDir(), "attachments");
	/**
	 * The two photos have different contents, and each is compared byte for byte after a restore,
	 * so a swapped or truncated file fails the test.
	 */
	private final byte[] mPhoto1 = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
	private final byte[] mPhoto2 = {(byte) 0x89, 'P', 'N', 'G', 9, 8, 7};

	@Before
	public void setUp() throws Exception {
		// The server starts on a fresh folder, so the remote side holds nothing until a test backs
		// up; aDropboxRestoreWithNoBackupThereFails relies on that.
		mServer = RecoveryTest.startServer(mTmp.newFolder("server"));
		// a new process: no Dropbox sign-in result and no client yet
		AuthActivity.result = null;
		// The field is private and static, so it is cleared by reflection; a static value outlives
		// the activity, and without this a client from an earlier test could skip the Dropbox
		// sign-in that signInToDropbox expects.
		java.lang.reflect.Field client = BackupRestoreActivity.class.getDeclaredField("sDbxClient");
		client.setAccessible(true);
		client.set(null, null);

		// pickGoogleAccount returns this same account name, so the two must stay in step.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("ann@gmail.com", "com.google"));
		// Book 11 gets two pages and book 12 one; backOnTheShelf later checks page 0 of each.
		LocalBackupTest.addBook(mStore, 11, "Travel", "Day one in Porto", "Day two");
		LocalBackupTest.addBook(mStore, 12, "Recipes", "Bread: flour, water, salt");
		mAttachments.mkdirs();
		Files.write(new File(mAttachments, "porto.jpg").toPath(), mPhoto1);
		Files.write(new File(mAttachments, "bread.png").toPath(), mPhoto2);
		// Each photo is linked to page 0 of its book, so a restore has to bring back the
		// attachment records as well as the files.
		mStore.savePageAttachment(0, 11, "porto.jpg");
		mStore.savePageAttachment(0, 12, "bread.png");
	}

	@After
	public void tearDown() {
		// Stops the server that setUp started for this test.
		mServer.stop();
	}

	private ActivityController<BackupRestoreActivity> openFromTheDrawer(NotesGridActivity shelf) {
		// The screen is reached through the shelf's drawer button rather than built directly, so
		// the test also covers the shelf starting it.
		shelf.findViewById(R.id.notebooks_backup_restore).performClick();
		// The intent the shelf actually sent is reused, so the screen gets whatever extras the
		// shelf adds.
		Intent intent = LockTest.next(shelf, BackupRestoreActivity.class);
		ActivityController<BackupRestoreActivity> c = Robolectric.buildActivity(BackupRestoreActivity.class, intent);
		// With the shelf as caller, the result the screen sets on Back can be handed to the shelf
		// by returnResult.
		shadowOf(c.get()).setCallingActivity(shelf.getComponentName());
		return c.setup();
	}

	private static void idle() {
		// Runs the work posted to the main looper, such as a dialog the last click asked to show.
		ShadowLooper.idleMainLooper();
	}

	/** Backup or Restore, then the service (0 Drive, 1 Dropbox), then Yes to "include attachments". */
	private static void choose(BackupRestoreActivity screen, int button, int service) {
		// The idle is needed before pick, because the service chooser appears only after the
		// click's posted work runs; answering Yes includes the photos, which the byte checks in
		// backOnTheShelf depend on.
		screen.findViewById(button).performClick();
		idle();
		pick(service);
		tapDialogButton("Yes");
	}

	/** The user picks the Google account in the account picker the app opened. */
	private static void pickGoogleAccount(BackupRestoreActivity screen) {
		// Takes the account picker the app started for a result and answers it as if the user had
		// chosen the account added in setUp.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
	}

	/** Dropbox's own sign-in screen runs; the user's browser step hands it the redirect back. */
	private static void signInToDropbox(ActivityController<BackupRestoreActivity> screen) {
		// The screen must have started Dropbox's AuthActivity; anything else means the sign-in
		// path was not taken.
		Intent start = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
		// The screen is paused while AuthActivity runs and resumed only after AuthActivity has
		// taken the redirect and finished, the same order a real return from sign-in has.
		screen.pause();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
		idle();
		// The browser page's state parameter is copied into the redirect below, so the redirect
		// matches the request AuthActivity made.
		Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
		assertEquals("www.dropbox.com", page.getHost());
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect"
				+ "?oauth_token=oauth2code:&oauth_token_secret=code-from-the-browser&uid=1&state="
				+ Uri.encode(page.getQueryParameter("state")))));
		// AuthActivity finishing shows that it accepted the redirect.
		assertTrue(auth.get().isFinishing());
		screen.resume();
	}

	private void deleteOnTheDevice() {
		// Books, pages and photo files are all removed, so every check in backOnTheShelf can only
		// pass on restored data.
		mStore.deleteBook(11);
		mStore.deleteBook(12);
		mStore.deleteAllPages();
		new File(mAttachments, "porto.jpg").delete();
		new File(mAttachments, "bread.png").delete();
	}

	/** Back to the shelf, which reloads after a restore: books, pages and photos are there again. */
	private void backOnTheShelf(NotesGridActivity shelf, BackupRestoreActivity screen) throws Exception {
		// Back must report isRestore true, and after the shelf gets that result it shows both
		// titles again; waitUntil polls because the reload does not finish within the click.
		screen.findViewById(R.id.back).performClick();
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isRestore", false));
		returnResult(shelf, screen);
		View shelfView = shelf.getWindow().getDecorView();
		waitUntil(() -> find(shelfView, "Travel") != null && find(shelfView, "Recipes") != null);
		assertEquals("Day one in Porto", mStore.getPage(0, 11).mContent);
		assertEquals("Bread: flour, water, salt", mStore.getPage(0, 12).mContent);
		assertArrayEquals(mPhoto1, Files.readAllBytes(new File(mAttachments, "porto.jpg").toPath()));
		assertArrayEquals(mPhoto2, Files.readAllBytes(new File(mAttachments, "bread.png").toPath()));
	}

	@Test
	public void backUpToGoogleDriveAndRestoreFromIt() throws Exception {
		// Here GET_ACCOUNTS is not granted before the first tap, unlike the other tests, so the
		// first tap only leads to the permission request.
		NotesGridActivity shelf = openShelf();
		ActivityController<BackupRestoreActivity> c = openFromTheDrawer(shelf);
		BackupRestoreActivity screen = c.get();

		// the first time the app asks for the accounts permission
		screen.findViewById(R.id.backup_to_sdcard).performClick();
		idle();
		// The permission is granted in the shadow application before the result is delivered, so a
		// later permission check sees it as granted.
		tapDialogButton("Proceed");
		shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		screen.onRequestPermissionsResult(108, new String[]{Manifest.permission.GET_ACCOUNTS},
				new int[]{PackageManager.PERMISSION_GRANTED});

		// The same button is tapped again, now with the permission granted, and this time the
		// backup runs.
		choose(screen, R.id.backup_to_sdcard, 0);
		pickGoogleAccount(screen);
		awaitDialog("Backup completed");

		// Deleting between backup and restore means the restore has to bring everything back from
		// the server.
		deleteOnTheDevice();
		choose(screen, R.id.restore_from_sdcard, 0);
		pickGoogleAccount(screen);
		awaitDialog("Restore completed");
		backOnTheShelf(shelf, screen);
	}

	@Test
	public void backUpToDropboxAndRestoreFromIt() throws Exception {
		// The permission is granted before the screen opens, so no permission dialog gets between
		// the taps.
		shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		NotesGridActivity shelf = openShelf();
		ActivityController<BackupRestoreActivity> c = openFromTheDrawer(shelf);
		BackupRestoreActivity screen = c.get();

		choose(screen, R.id.backup_to_sdcard, 1);
		// setUp cleared the client, so the first Dropbox action has to go through the sign-in.
		signInToDropbox(c);
		awaitDialog("Backup to Dropbox completed");

		deleteOnTheDevice();
		// No second sign-in follows; the restore goes ahead on the sign-in done for the backup.
		choose(screen, R.id.restore_from_sdcard, 1);
		awaitDialog("Restore from Dropbox completed");
		backOnTheShelf(shelf, screen);
	}

	@Test
	public void aDropboxRestoreWithNoBackupThereFails() throws Exception {
		shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// Built without the shelf, because only this screen's own result is checked.
		ActivityController<BackupRestoreActivity> c = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		choose(c.get(), R.id.restore_from_sdcard, 1);
		// The server folder is empty, so after sign-in the restore finds no backup.
		signInToDropbox(c);
		awaitDialog("No backup found");
		c.get().findViewById(R.id.back).performClick();
		// A failed restore must not set isRestore, so the caller is never told to reload.
		assertFalse(shadowOf(c.get()).getResultIntent().getBooleanExtra("isRestore", false));
	}

	@Test
	public void aDriveRestoreAfterADropboxBackupRestoresInsteadOfBackingUp() throws Exception {
		shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		ActivityController<BackupRestoreActivity> c = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		BackupRestoreActivity screen = c.get();
		// The Drive backup holds both books; the Dropbox backup that follows holds only book 11,
		// because book 12 is deleted in between.
		choose(screen, R.id.backup_to_sdcard, 0);
		pickGoogleAccount(screen);
		awaitDialog("Backup completed");

		mStore.deleteBook(12);
		choose(screen, R.id.backup_to_sdcard, 1);
		signInToDropbox(c);
		awaitDialog("Backup to Dropbox completed");

		// A Drive restore made right after a Dropbox backup must still restore from Drive; two
		// books afterwards proves the Drive data came back, while one would mean the deleted book
		// never returned.
		choose(screen, R.id.restore_from_sdcard, 0);
		pickGoogleAccount(screen);
		awaitDialog("Restore completed");
		assertEquals(2, mStore.getAllBooks().size());
	}
}
