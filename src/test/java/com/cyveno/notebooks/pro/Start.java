package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveno.notebooks.NotebooksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as its host would: the manifest's launcher activity, run to resumed under
 * Robolectric, and each activity it starts in turn. It prints what the top screen shows, then
 * runs the ';'-separated commands of -Dstart.commands: "tap <text>" taps the view showing that
 * text, "back" presses Back, "type <text>" types into the focused field.
 * Run: mvn -q test -Dtest=Start [-Dstart.commands="tap Accept"]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.freeapp") != null)
			installFreeApp(Integer.parseInt(System.getProperty("start.freeapp")));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.cyveno.notebooks.pro");
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		open(new Intent().setClassName("com.cyveno.notebooks.pro", launcher), null);
		settle();
		for (String line : System.getProperty("start.commands", "").split(";")) {
			line = line.trim();
			if (mStack.isEmpty() || line.isEmpty()) break;
			System.out.println("> " + line);
			Activity top = mStack.peek().get();
			if (line.startsWith("tap ")) {
				Dialog dialog = dialogOf(top);
				View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
				View v = find(root, line.substring(4).trim());
				if (v == null) System.out.println("no view shows \"" + line.substring(4).trim() + "\"");
				else {
					// A tap lands on the nearest clickable view under the finger.
					while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
					v.performClick();
				}
			} else if (line.equals("back")) {
				top.onBackPressed();
			} else if (line.startsWith("type ")) {
				View f = top.getCurrentFocus();
				if (f instanceof TextView) ((TextView) f).append(line.substring(5));
			}
			settle();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity caller) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (caller != null)
			Shadows.shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		mStack.push(controller.setup());
	}

	/** Runs pending work, opens the activities the top one started and drops finished ones. */
	private void settle() throws Exception {
		for (int round = 0; round < 20; round++) {
			ShadowLooper.idleMainLooper();
			if (mStack.isEmpty()) return;
			Activity top = mStack.peek().get();
			ShadowActivity.IntentForResult forResult = Shadows.shadowOf(top).peekNextStartedActivityForResult();
			Intent next = Shadows.shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top.getPackageName())) {
				open(next, forResult != null && forResult.intent == next ? top : null);
				continue;
			}
			if (top.isFinishing()) {
				ActivityController<? extends Activity> done = mStack.pop();
				done.pause().stop().destroy();
				if (!mStack.isEmpty()) {
					Activity caller = mStack.peek().get();
					android.content.Intent data = Shadows.shadowOf(done.get()).getResultIntent();
					Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done.get()).getResultCode(), data);
					mStack.peek().resume();
				}
				continue;
			}
			// Work on background threads (a progress dialog shows while it runs) gets time to end.
			Thread.sleep(100);
			if (dialogOf(top) instanceof android.app.ProgressDialog && round < 19) continue;
			ShadowLooper.idleMainLooper();
			break;
		}
		if (mStack.isEmpty()) {
			System.out.println("[the app closed]");
			return;
		}
		Activity top = mStack.peek().get();
		System.out.println("== " + top.getClass().getSimpleName());
		print(top.getWindow().getDecorView());
		Dialog dialog = dialogOf(top);
		if (dialog != null) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	/** The last dialog shown, if it is still showing and belongs to this activity. */
	private static Dialog dialogOf(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		android.content.Context c = dialog.getContext();
		while (c instanceof android.content.ContextWrapper && c != activity) c = ((android.content.ContextWrapper) c).getBaseContext();
		return c == activity ? dialog : null;
	}

	/**
	 * -Dstart.freeapp=<versionCode>: the free edition (com.cyveno.notebooks) is installed with that
	 * version, and its content providers (the stand-in in stubs/) are registered.
	 */
	private static void installFreeApp(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.cyveno.notebooks";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProviderNew");
		Robolectric.buildContentProvider(NotebooksProvider.class).create("com.cyveno.notebooks.NotebooksProvider");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
