/*
 * Tests the recovery address: a key is sent by mail and then confirmed on
 * PasswordRecoveryActivity. Each test starts a StubServer over a fresh temporary folder and stops
 * it afterwards; the server writes the mail it sends into an outbox folder there. sendKey cancels
 * the account picker, types the address, taps send and waits until the store holds that address.
 * keyFromOutbox reads the single mail and pulls out the key, which confirm then types and submits.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The recovery e-mail: the key goes out through the stand-in server and comes back typed in. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private StubServer mServer;
	private File mData;
	private final DiaryStore mStore = new DiaryStore(RuntimeEnvironment.getApplication());

	/** Starts the stand-in server on 127.0.0.1:443, waiting while another run on this machine holds the port. */
	static StubServer startServer(File data) throws Exception {
		// Retries on BindException only, up to 301 attempts one second apart, and then rethrows;
		// any other failure propagates at once.
		for (int tries = 0; ; tries++) {
			try {
				return StubServer.start(data);
			} catch (java.net.BindException e) {
				if (tries == 300)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	@Before
	public void startServer() throws Exception {
		// A new folder for every test, so the outbox holds only the mail this test sent.
		mData = mTmp.newFolder("server");
		mServer = startServer(mData);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Opens the recovery screen, lets the user type the address after closing the account picker, and sends it. */
	private PasswordRecoveryActivity sendKey(Intent intent, String email) {
		ActivityController<PasswordRecoveryActivity> c = Robolectric.buildActivity(PasswordRecoveryActivity.class, intent);
		PasswordRecoveryActivity screen = c.setup().get();
		screen.findViewById(R.id.select_email).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Cancelling the picker must leave the address field enabled for typing.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		EditText field = (EditText) screen.findViewById(R.id.email);
		assertTrue("the address can be typed", field.isEnabled());
		field.setText(email);
		screen.findViewById(R.id.send_email).performClick();
		// The send finishes off the main thread, so the main looper is polled until the store
		// records the address.
		waitUntil(() -> !mStore.getPasswordEmail().isEmpty());
		return screen;
	}

	private String keyFromOutbox() throws Exception {
		File[] mails = new File(mData, "outbox").listFiles();
		// Exactly one mail is expected, since each test sends once into its own folder.
		assertEquals(1, mails.length);
		String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
		assertTrue(mail.contains("To: ann@example.com"));
		// The key is the first run of non-whitespace after "key is: " in the mail.
		Matcher m = Pattern.compile("key is: (\\S+)").matcher(mail);
		assertTrue(m.find());
		return m.group(1);
	}

	private void confirm(PasswordRecoveryActivity screen, String key) {
		((EditText) screen.findViewById(R.id.key)).setText(key);
		screen.findViewById(R.id.confirm).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aNewUserVerifiesTheRecoveryAddressAndGoesOnToSetThePassword() throws Exception {
		NotesGridActivity shelf = openShelf();
		shelf.findViewById(R.id.notebooks_setPassword).performClick();
		Intent intent = LockTest.next(shelf, PasswordRecoveryActivity.class);
		assertNotNull("no address yet: the recovery screen comes first", intent);

		PasswordRecoveryActivity screen = sendKey(intent, "ann@example.com");
		assertEquals("ann@example.com", mStore.getPasswordEmail());
		// The address is stored at once but stays unverified until the key is confirmed.
		assertFalse(mStore.getEmailVerificationStatus());
		confirm(screen, keyFromOutbox());
		assertTrue(mStore.getEmailVerificationStatus());
		assertEquals("E-mail verified", ((TextView) screen.findViewById(R.id.verification_status)).getText().toString());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PasswordActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anErrorShownWhenTheScreenIsRecreatedIsNotShownAgainEmpty() {
		ActivityController<PasswordRecoveryActivity> c = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup();
		((EditText) c.get().findViewById(R.id.email)).setText("ann");
		c.get().findViewById(R.id.send_email).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// After recreation no ErrorDialog fragment may be restored, and no dialog may be showing.
		c.recreate();
		ShadowLooper.idleMainLooper();
		for (android.app.Fragment f : c.get().getFragmentManager().getFragments())
			assertFalse(f instanceof BaseActivity.ErrorDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aWrongKeyIsRefusedAndLeavesTheAddressUnverified() throws Exception {
		// A bare intent, as when the screen is opened with no extras.
		PasswordRecoveryActivity screen = sendKey(new Intent(), "ann@example.com");
		String key = keyFromOutbox();
		// Appending a digit makes the key wrong, and the screen must then stay open and
		// unverified.
		confirm(screen, key + "1");
		assertEquals("Invalid key", ShadowToast.getTextOfLatestToast());
		assertFalse(mStore.getEmailVerificationStatus());
		assertFalse(screen.isFinishing());
	}
}
