/*
 * Starts the app the way the launcher would and checks that its entry screen, DBCopyActivity,
 * offers the right storage choices. Each test first sets up the device's storage through
 * Robolectric shadows and only then launches, since the screen reads free space while it is being
 * created. With the card mounted and internal memory given free space, both choices are enabled,
 * the card is preselected, the comment shows the free and required sizes, and Install is enabled.
 * With nothing mounted or registered, the card choice and Install are disabled and the comment
 * begins with the app's no-memory text.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private DBCopyActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(DBCopyActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the views are filled in
		// before the test reads them.
		return Robolectric.buildActivity(DBCopyActivity.class, launch).setup().get();
	}

	@Test
	public void launcherShowsStorageChoicesWithInstallEnabled() {
		Device.mountCard();
		// Internal memory needs its own stats so that the memory choice is enabled too. With
		// ShadowStatFs's 4096-byte blocks, 256000 blocks come to 1,048,576,000 bytes, which is
		// 1000 MB and matches the "1000.0 МБ свободно" check below.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 256000, 256000, 256000);
		DBCopyActivity activity = launch();
		RadioButton card = activity.findViewById(R.id.dbc_cardRadioButton);
		assertTrue(card.isEnabled() && card.isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.dbc_memRadioButton)).isEnabled());
		String comment = ((TextView) activity.findViewById(R.id.dbc_commenttext)).getText().toString();
		assertTrue(comment, comment.contains("1000.0 МБ свободно"));
		assertTrue(comment, comment.contains("0.11 МБ требуется"));
		assertTrue(((Button) activity.findViewById(R.id.dbc_buttonInstall)).isEnabled());
	}

	@Test
	public void withoutStorageInstallIsDisabled() {
		DBCopyActivity activity = launch();
		assertFalse(((RadioButton) activity.findViewById(R.id.dbc_cardRadioButton)).isEnabled());
		String comment = ((TextView) activity.findViewById(R.id.dbc_commenttext)).getText().toString();
		assertTrue(comment, comment.startsWith(activity.getString(R.string.nomemavailable)));
		assertFalse(((Button) activity.findViewById(R.id.dbc_buttonInstall)).isEnabled());
	}
}
