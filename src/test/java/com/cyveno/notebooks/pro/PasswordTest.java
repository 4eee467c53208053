/*
 * Drives PasswordActivity both from the shelf drawer and directly, and checks what DiaryStore
 * holds after each Done tap. passwordScreen taps the drawer entry, takes the intent the shelf
 * started through LockTest.next and builds the screen from it. fill types the fields, taps Done
 * and idles the main looper, so that toasts and finishing have happened before the asserts run.
 * Both tests read the application's store through mStore, which is the same database the screens
 * write.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.openShelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Set, change and remove the password from the shelf's drawer (PasswordActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * Built on the test application, so it reads the same store that the screens write through
	 * their own DiaryStore.
	 */
	private final DiaryStore mStore = new DiaryStore(RuntimeEnvironment.getApplication());

	/**
	 * Fails with a message when the drawer tap started no PasswordActivity, instead of building a
	 * screen from a null intent.
	 */
	private static PasswordActivity passwordScreen(NotesGridActivity shelf) {
		shelf.findViewById(R.id.notebooks_setPassword).performClick();
		// Lets the click's posted work run, so the start request exists before LockTest.next looks
		// for it.
		ShadowLooper.idleMainLooper();
		Intent intent = LockTest.next(shelf, PasswordActivity.class);
		assertNotNull("the drawer opens the password screen", intent);
		return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
	}

	private static void fill(PasswordActivity screen, String oldPassword, String newPassword, String hint) {
		((EditText) screen.findViewById(R.id.diary_enter_old_password_field)).setText(oldPassword);
		((EditText) screen.findViewById(R.id.diary_enter_password_field)).setText(newPassword);
		// A null hint leaves the hint field as the screen filled it, which is how the removal step
		// keeps the preloaded hint.
		if (hint != null)
			((EditText) screen.findViewById(R.id.diary_password_hint_field)).setText(hint);
		screen.findViewById(R.id.diary_password_done_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setChangeAndRemoveThePasswordFromTheDrawer() {
		// With a recovery address already stored, the drawer goes straight to the password screen;
		// without one, RecoveryTest shows that the recovery screen comes first.
		mStore.persistEmail("ann@example.com");
		NotesGridActivity shelf = openShelf();

		PasswordActivity screen = passwordScreen(shelf);
		// No password is stored yet, so the old-password field is hidden and fill leaves it empty.
		assertEquals(View.GONE, screen.findViewById(R.id.diary_enter_old_password_field).getVisibility());
		EditText newField = (EditText) screen.findViewById(R.id.diary_enter_password_field);
		// Ticking the box clears the transformation so the text shows, and a second tap brings
		// back masking; both states are checked.
		screen.findViewById(R.id.diary_password_check_box).performClick();
		assertNull("shown while the box is ticked", newField.getTransformationMethod());
		screen.findViewById(R.id.diary_password_check_box).performClick();
		assertTrue(newField.getTransformationMethod() instanceof PasswordTransformationMethod);
		fill(screen, "", "tulip", "a flower");
		assertTrue(screen.isFinishing());
		// The stored value must not contain the plain text, so the store keeps something derived
		// from the password.
		assertFalse("kept as a salted hash", mStore.getPassword().contains("tulip"));
		assertEquals("a flower", mStore.getPasswordHint());

		// On the second visit a password exists, so the title changes and the hint field comes
		// prefilled from the store.
		screen = passwordScreen(shelf);
		assertEquals("Change password", ((TextView) screen.findViewById(R.id.password_title)).getText().toString());
		assertEquals("a flower", ((EditText) screen.findViewById(R.id.diary_password_hint_field)).getText().toString());
		fill(screen, "tulip", "rose", "red flower");
		assertFalse(mStore.getPassword().contains("rose"));
		assertEquals("Password changed successfully!", ShadowToast.getTextOfLatestToast());

		screen = passwordScreen(shelf);
		// The right old password with an empty new one removes the password, and the store then
		// reads back as an empty string.
		fill(screen, "rose", "", null);
		assertTrue(screen.isFinishing());
		assertEquals("", mStore.getPassword());
		assertEquals("Password removed successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWrongOrMissingOldPasswordOrAnEmptyFirstOneChangesNothing() {
		// Built with no intent and no stored password, as the first step of this test needs.
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		// Both password fields are empty, so the screen refuses, stays open and stores nothing.
		fill(screen, "", "", "no password");
		assertFalse(screen.isFinishing());
		assertEquals("Password is empty!", ShadowToast.getTextOfLatestToast());
		assertEquals("", mStore.getPassword());

		// Stored directly, and the check at the end shows that getPassword returns exactly "tulip"
		// for it.
		mStore.persistPassword("tulip", "a flower", false);
		screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		// Only the case of the first letter differs, and that is enough to give a mismatch.
		fill(screen, "Tulip", "rose", null);
		assertEquals("Password mismatch!", ShadowToast.getTextOfLatestToast());
		// The same screen is reused because neither rejected attempt finished it; an empty old
		// password gets its own message.
		fill(screen, "", "rose", null);
		assertEquals("Old Password is empty!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals("tulip", mStore.getPassword());
	}
}
