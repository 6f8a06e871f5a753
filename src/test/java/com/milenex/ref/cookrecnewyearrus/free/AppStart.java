/*
 * Prints a text view of whatever screen the launcher opens and, when Install can be pressed, of
 * the screen after the download. start finds the launcher activity through the package manager
 * instead of naming a class. The recursive print walks only visible views and writes list rows,
 * controls with their state, and non-empty text.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dictserver.DictionaryServer;

/**
 * The start: Robolectric is the device. Brings up the download server stand-in, mounts the card,
 * launches the manifest's launcher activity and prints its screen; then presses Install and prints
 * the screen that follows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The server is up before the first screen exists, and the finally block stops it even
		// when a step throws.
		DictionaryServer server = Device.startServer();
		try {
			Device.mountCard();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			print(activity);
			Button install = activity.findViewById(R.id.dbc_buttonInstall);
			// When Install is hidden or disabled, only the first screen is printed.
			if (install.isShown() && install.isEnabled()) {
				System.out.println("> Install");
				install.performClick();
				// The cast requires the launcher to be DBCopyActivity. The test waits for the
				// download to end before it reads which activity was started.
				Device.awaitDownload((DBCopyActivity) activity);
				Intent next = shadowOf(activity).getNextStartedActivity();
				// If nothing was started, for example after a failed download, the same activity
				// is printed again in its new state.
				print(next == null ? activity : Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		System.out.println();
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// ListView is tested before the general ViewGroup case, so rows print as the adapter's
		// items rather than as child views.
		if (view instanceof ListView) {
			for (String item : Device.items((ListView) view)) {
				System.out.println("  - " + item);
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			String label = text.getText().toString().trim();
			if (view instanceof Button || view instanceof CompoundButton || view instanceof EditText) {
				String state = view.isEnabled() ? "enabled" : "disabled";
				if (view instanceof CompoundButton) {
					// A checked box prints as "checked, enabled" or "checked, disabled".
					state = (((CompoundButton) view).isChecked() ? "checked, " : "") + state;
				}
				if (label.isEmpty()) {
					// A control with no text falls back to its hint and then to its resource entry
					// name.
					label = text.getHint() != null ? text.getHint().toString() : view.getResources().getResourceEntryName(view.getId());
				}
				System.out.println("[" + label + "] (" + state + ")");
			} else if (!label.isEmpty()) {
				System.out.println(label);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
