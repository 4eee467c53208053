/*
 * Tests the password lock the shelf shows at start through PasswordEntryActivity: typed passwords,
 * the hint, back, and fingerprint unlock through Robolectric's fingerprint shadow. A password is
 * stored through DiaryStore before the shelf opens; next pulls the shelf's recorded start of the
 * lock out of its queue, the lock is built with the shelf as its calling activity, and
 * returnResult hands the lock's result back so the shelf's reaction can be checked.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.openShelf;
import static com.cyveno.notebooks.pro.Screens.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** The lock at start: the shelf asks PasswordEntryActivity for the password (request 888). */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/** The next activity of the given class that the activity started for a result; others stay queued. */
	static Intent next(Activity from, Class<?> type) {
		// Drains every recorded start; the first one naming the wanted class is kept, and the
		// others, including intents with no component, are set aside.
		java.util.List<ShadowActivity.IntentForResult> skipped = new java.util.ArrayList<>();
		ShadowActivity.IntentForResult found = null;
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (found == null && r.intent.getComponent() != null
					&& r.intent.getComponent().getClassName().equals(type.getName()))
				found = r;
			else
				skipped.add(r);
		}
		// Re-issuing the skipped starts records them again in order, so later checks still see
		// them.
		for (ShadowActivity.IntentForResult s : skipped)
			from.startActivityForResult(s.intent, s.requestCode);
		// Null when no recorded start named the class.
		return found == null ? null : found.intent;
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private PasswordEntryActivity lockAtStart(NotesGridActivity shelf) {
		Intent lock = next(shelf, PasswordEntryActivity.class);
		assertNotNull("the shelf asks for the password", lock);
		ActivityController<PasswordEntryActivity> c = Robolectric.buildActivity(PasswordEntryActivity.class, lock);
		// The caller is set before setup so the lock sees the shelf as its caller from its first
		// lifecycle call.
		shadowOf(c.get()).setCallingActivity(shelf.getComponentName());
		return c.setup().get();
	}

	private void typeAndUnlock(PasswordEntryActivity lock, String password) {
		((EditText) lock.findViewById(R.id.password_entry_field)).setText(password);
		lock.findViewById(R.id.password_entry_unlock).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theRightPasswordOpensTheShelfAndAWrongOneIsRefused() {
		// The stored value is the hash of the password; the hint is shown with a prefix.
		new DiaryStore(context()).persistPassword(Utils.hashPassword("blue sky"), "colour of the sky", false);
		NotesGridActivity shelf = openShelf();
		PasswordEntryActivity lock = lockAtStart(shelf);
		assertEquals("Hint: colour of the sky",
				((TextView) lock.findViewById(R.id.password_entry_hint)).getText().toString());

		typeAndUnlock(lock, "grey sky");
		// A wrong password keeps the lock open and only shows a toast.
		assertFalse(lock.isFinishing());
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		typeAndUnlock(lock, "blue sky");
		assertTrue(lock.isFinishing());
		// The right one finishes the lock with password = true, and after returnResult the shelf
		// stays open.
		assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("password", false));
		returnResult(shelf, lock);
		assertFalse(shelf.isFinishing());
	}

	@Test
	public void backAtTheLockClosesTheApp() {
		// A blank hint hides the hint view entirely.
		new DiaryStore(context()).persistPassword("blue sky", "", false);
		NotesGridActivity shelf = openShelf();
		PasswordEntryActivity lock = lockAtStart(shelf);
		assertEquals(View.GONE, lock.findViewById(R.id.password_entry_hint).getVisibility());

		lock.onBackPressed();
		assertTrue(lock.isFinishing());
		// Back finishes the lock, and the shelf, given that result, finishes too.
		returnResult(shelf, lock);
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void noPasswordNoLock() {
		NotesGridActivity shelf = openShelf();
		// With no password stored the shelf starts no lock at all.
		assertEquals(null, next(shelf, PasswordEntryActivity.class));
	}

	private ShadowFingerprintManager fingerprintReader() {
		return Shadow.extract(context().getSystemService(FingerprintManager.class));
	}

	@Test
	public void anEnrolledFingerUnlocksAndAnUnknownOneDoesNot() {
		ShadowFingerprintManager reader = fingerprintReader();
		// Detected hardware and one enrolled finger make the lock show its fingerprint prompt.
		reader.setIsHardwareDetected(true);
		reader.setDefaultFingerprints(1);
		new DiaryStore(context()).persistPassword("blue sky", "", false);
		NotesGridActivity shelf = openShelf();
		PasswordEntryActivity lock = lockAtStart(shelf);
		TextView prompt = (TextView) lock.findViewById(R.id.password_entry_fingerprint);
		assertEquals(View.VISIBLE, prompt.getVisibility());

		// A failed read keeps the lock open and changes the prompt text; a later success finishes
		// it like the right password.
		reader.authenticationFails();
		ShadowLooper.idleMainLooper();
		assertFalse(lock.isFinishing());
		assertEquals("Fingerprint not recognised, try again", prompt.getText().toString());

		reader.authenticationSucceeds();
		ShadowLooper.idleMainLooper();
		assertTrue(lock.isFinishing());
		returnResult(shelf, lock);
		assertFalse(shelf.isFinishing());
	}

	@Test
	public void fingerprintUnlockTurnedOffInThePasswordScreenAsksForThePasswordOnly() {
		ShadowFingerprintManager reader = fingerprintReader();
		reader.setIsHardwareDetected(true);
		reader.setDefaultFingerprints(1);
		new DiaryStore(context()).persistPassword("blue sky", "", false);
		PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		// Clicking the switch in the password settings turns fingerprint unlock off, which the
		// next lock must respect.
		settings.findViewById(R.id.enable_fingerprint).performClick();

		PasswordEntryActivity lock = lockAtStart(openShelf());
		assertEquals(View.GONE, lock.findViewById(R.id.password_entry_fingerprint).getVisibility());
		// the lock does not listen to the reader: it holds no authentication request
		assertThrows(IllegalStateException.class, reader::authenticationSucceeds);
	}
}
