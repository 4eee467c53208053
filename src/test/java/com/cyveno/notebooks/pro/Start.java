/*
 * Runs the app from the command line under Robolectric instead of asserting anything. It keeps the
 * activities started so far on a stack of controllers. After each command it settles the stack and
 * prints the visible text of the top screen and of any dialog or popup over it. Apart from the
 * first open, only settle changes the stack: it follows same-package intents the top activity
 * started, pops finished activities and hands their result to the one below. Commands search
 * overlay() before the top window. find counts matches through sSkip, so sSkip must be set before
 * each search.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.notebooks.NotebooksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as its host would: the manifest's launcher activity, run to resumed under
 * Robolectric, and each activity it starts in turn. It prints what the top screen shows, then
 * runs the ';'-separated commands of -Dstart.commands: "tap <text>" focuses and taps the view
 * showing that text, hint or description (in a shown dialog or popup first; "<text> #n" takes the
 * n-th such view), "hold <text>" long-presses it,
 * "back" presses Back, "type <text>" types into the focused field.
 * Run: mvn -q test -Dtest=Start [-Dstart.commands="tap Accept"]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The top controller is the screen commands act on. Controllers are kept so a finished
	 * activity can be run down and its caller resumed.
	 */
	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.cyveno.notebooks.pro");
		// Takes the first MAIN/LAUNCHER activity of this package; this throws if the manifest has
		// none.
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		// The free edition is installed before the launcher activity is created, so that
		// activity's first start can see it.
		if (System.getProperty("start.freeapp") != null)
			installFreeApp(Integer.parseInt(System.getProperty("start.freeapp")));
		open(new Intent().setClassName("com.cyveno.notebooks.pro", launcher), null);
		settle();
		// An unset property gives a single empty command, which stops the loop. An empty entry
		// ends the run too, so "tap A;;tap B" never reaches "tap B". An emptied stack (the app
		// closed) also stops it.
		for (String line : System.getProperty("start.commands", "").split(";")) {
			line = line.trim();
			if (mStack.isEmpty() || line.isEmpty()) break;
			System.out.println("> " + line);
			Activity top = mStack.peek().get();
			if (line.startsWith("tap ") || line.startsWith("hold ")) {
				// For "tap Cover #3" the text is "Cover" and sSkip is 2, so the third match is
				// taken. Without " #" sSkip is 0.
				String text = line.substring(line.indexOf(' ') + 1).trim();
				int hash = text.lastIndexOf(" #");
				sSkip = hash < 0 ? 0 : Integer.parseInt(text.substring(hash + 2)) - 1;
				if (hash >= 0) text = text.substring(0, hash);
				View v = overlay() == null ? null : find(overlay(), text);
				// Matches counted in the overlay use up sSkip before the screen is searched.
				if (v == null) v = find(top.getWindow().getDecorView(), text);
				boolean hold = line.startsWith("hold ");
				// a touch goes to the first view that takes it, or to the list row
				while (v != null && !(hold ? v.isLongClickable() : v.isClickable())
						&& v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
					v = (View) v.getParent();
				if (v == null) System.out.println("no view shows \"" + text + "\"");
				else if (hold) v.performLongClick();
				else if (!v.isClickable() && v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					// The position comes from getPositionForView; the id passed is 0.
					list.performItemClick(v, list.getPositionForView(v), 0);
				} else {
					// Focusing first lets a later "type" find this field through findFocus.
					if (v.isFocusableInTouchMode()) v.requestFocus();
					v.performClick();
				}
			} else if (line.equals("back")) {
				// as on a device, Back goes to a dialog over the screen first
				android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				// Back goes to the dialog only when it is the overlay, which means it is showing
				// and belongs to the top activity.
				if (dialog != null && overlay() == dialog.getWindow().getDecorView()) dialog.onBackPressed();
				else top.onBackPressed();
			} else if (line.startsWith("type ")) {
				View f = top.getWindow().getDecorView().findFocus();
				// With no focused text field, the first visible EditText is used.
				if (!(f instanceof EditText)) f = shownField(top.getWindow().getDecorView());
				// Appends to whatever the field already holds. Everything after the five
				// characters of "type " is typed, inner spaces included.
				if (f instanceof EditText) ((EditText) f).append(line.substring(5));
			}
			settle();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity caller) throws ClassNotFoundException {
		// The component's class must be on the test classpath, or this throws
		// ClassNotFoundException.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// Set only for starts that asked for a result, so getCallingActivity is non-null in
		// exactly those.
		if (caller != null)
			Shadows.shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		// setup() runs the new activity to resumed before it becomes the top of the stack.
		mStack.push(controller.setup());
	}

	/** Runs pending work, opens the activities the top one started and drops finished ones. */
	private void settle() throws Exception {
		// frames as drawing would run them, so sliding views (the shelf's drawer) move on
		for (int frame = 0; frame < 40 && !mStack.isEmpty(); frame++) {
			// 40 frames of 16 ms, 640 ms of looper time in all. After each frame the whole view
			// tree gets computeScroll.
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			scroll(mStack.peek().get().getWindow().getDecorView());
		}
		for (int round = 0; round < 100; round++) {
			// At most 100 rounds of 50 ms, about five seconds, before the stack is taken as
			// settled.
			Thread.sleep(50); // lets the app's worker threads post their results
			ShadowLooper.idleMainLooper();
			if (mStack.isEmpty()) break;
			Activity top = mStack.peek().get();
			android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			// While a progress dialog shows, rounds only wait. The last round goes on to the
			// checks anyway.
			if (latest instanceof android.app.ProgressDialog && latest.isShowing() && round < 99) continue; // work in progress
			// Peeked first because getNextStartedActivity consumes the intent. The identity check
			// and requestCode >= 0 tell whether this start asked for a result, since a plain start
			// records -1.
			ShadowActivity.IntentForResult forResult = Shadows.shadowOf(top).peekNextStartedActivityForResult();
			Intent next = Shadows.shadowOf(top).getNextStartedActivity();
			// Intents for other packages, such as a browser or store, are consumed here and opened
			// nowhere.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top.getPackageName())) {
				open(next, forResult != null && forResult.intent == next && forResult.requestCode >= 0 ? top : null);
				continue;
			}
			if (top.isFinishing()) {
				ActivityController<? extends Activity> done = mStack.pop();
				// The finished activity is run through pause, stop and destroy before its result,
				// with its own start intent and code, goes to the caller. The caller is then
				// resumed.
				done.pause().stop().destroy();
				if (!mStack.isEmpty()) {
					Activity caller = mStack.peek().get();
					android.content.Intent data = Shadows.shadowOf(done.get()).getResultIntent();
					Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done.get()).getResultCode(), data);
					mStack.peek().resume();
				}
				continue;
			}
			// Nothing new was started and the top is not finishing, so the stack is steady.
			break;
		}
		if (mStack.isEmpty()) {
			System.out.println("[the app closed]");
			return;
		}
		Activity top = mStack.peek().get();
		System.out.println("== " + top.getClass().getSimpleName());
		print(top.getWindow().getDecorView());
		if (overlay() != null) {
			System.out.println("-- over it:");
			print(overlay());
		}
	}

	private static void scroll(View v) {
		// Depth first over every view, so a scroller anywhere in the tree advances.
		v.computeScroll();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
	}

	/** A shown popup or dialog window of the top screen, which commands look in first. */
	private View overlay() {
		// A showing popup takes precedence over any dialog.
		android.widget.PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) return popup.getContentView();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || mStack.isEmpty()) return null;
		android.content.Context owner = dialog.getContext();
		// A dialog's context may wrap the activity, so base contexts are unwrapped until the top
		// activity is reached. A dialog of a lower activity yields null.
		while (owner instanceof android.content.ContextWrapper && owner != mStack.peek().get())
			owner = ((android.content.ContextWrapper) owner).getBaseContext();
		return owner == mStack.peek().get() ? dialog.getWindow().getDecorView() : null;
	}

	/**
	 * -Dstart.freeapp=<versionCode>: the free edition (com.cyveno.notebooks) is installed with that
	 * version, and its content providers (the stand-in in stubs/) are registered.
	 */
	private static void installFreeApp(int versionCode) {
		// Package manager lookups then find the free edition with this versionCode. Both provider
		// authorities are served by NotebooksProvider.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.cyveno.notebooks";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProviderNew");
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProvider");
	}

	private static void print(View v) {
		// A hidden view is skipped together with all its children. A field's error is printed
		// after its text, marked "!".
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof TextView && ((TextView) v).getError() != null)
			System.out.println("  ! " + ((TextView) v).getError());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}

	/** How many matches find passes over first ("tap Cover #3" taps the third). */
	private static int sSkip;

	/** The first text field on screen, where a user's tap to type would land. */
	private static View shownField(View v) {
		// getGlobalVisibleRect is false when none of the view is on screen, so a field scrolled
		// out of sight is passed over.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return null;
		if (v instanceof EditText) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shownField(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Depth-first pre-order search: a view is tested before its children, and children in order.
	 * Text, hint and content description all count as a match.
	 */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if ((v instanceof TextView && (text.contentEquals(((TextView) v).getText())
				|| text.contentEquals(String.valueOf(((TextView) v).getHint()))))
				|| text.contentEquals(String.valueOf(v.getContentDescription())))
			if (sSkip-- == 0) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
