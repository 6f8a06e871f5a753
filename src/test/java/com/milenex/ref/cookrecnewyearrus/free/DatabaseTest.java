/*
 * Tests the install screen: a download from a local server onto the mounted card, a failed
 * download, the size check on later starts, and the update path for an older edition. Each test
 * builds a fresh DBCopyActivity and follows the intent it starts into MainActivity. mainMenu
 * creates and prepares the options menu on a RoboMenu so that item visibility can be read.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import dictserver.DictionaryServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private static DBCopyActivity launch() {
		return Robolectric.buildActivity(DBCopyActivity.class).setup().get();
	}

	private static MainActivity next(DBCopyActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static Menu mainMenu(MainActivity main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void installDownloadsTheBookAndOpensItsSections() throws Exception {
		File card = Device.mountCard();
		DBCopyActivity activity = launch();
		// The server starts after the activity is created but before Install is pressed, and
		// finally stops it even when the wait throws.
		DictionaryServer server = Device.startServer();
		try {
			((Button) activity.findViewById(R.id.dbc_buttonInstall)).performClick();
			Device.awaitDownload(activity);
		} finally {
			server.stop();
		}
		File folder = new File(card, "Android/data/" + activity.getPackageName());
		// The downloaded dict.db must be exactly dictdbsize bytes. The zip must be gone, dbpath
		// must point at the folder, and basewascreated must be set.
		assertEquals(Long.parseLong(activity.getString(R.string.dictdbsize)), new File(folder, "dict.db").length());
		assertTrue(new File(folder, "fav.db").exists());
		assertFalse(new File(folder, "dict.db.zip").exists());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(folder.getPath(), prefs.getString("dbpath", ""));
		assertTrue(prefs.getBoolean("basewascreated", false));

		MainActivity main = next(activity);
		assertEquals(Arrays.asList("Салаты", "Горячие блюда", "Закуски", "Десерты и выпечка", "Напитки",
				"Новогоднее меню", "Как накрыть стол"), Device.items((ListView) main.findViewById(R.id.main_listView)));
		// The current edition does not offer the update item.
		assertFalse(mainMenu(main).findItem(R.id.main_submenu_updatedb).isVisible());
	}

	@Test
	public void failedDownloadShowsErrorAndEnablesInstallAgain() throws Exception {
		// No server is started, so the download fails. Install is disabled while the download runs
		// and comes back with copydberror and no next screen.
		Device.mountCard();
		DBCopyActivity activity = launch();
		Button install = activity.findViewById(R.id.dbc_buttonInstall);
		install.performClick();
		assertFalse(install.isEnabled());
		Device.awaitDownload(activity);
		assertEquals(activity.getString(R.string.copydberror), ((TextView) activity.findViewById(R.id.dbc_status)).getText().toString());
		assertTrue(install.isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void laterStartChecksTheInstalledSize() throws Exception {
		File folder = Device.installSample();
		DBCopyActivity activity = launch();
		next(activity);
		// With the right size, a later start goes straight on to the main screen and finishes
		// itself.
		assertTrue(activity.isFinishing());

		try (FileOutputStream out = new FileOutputStream(new File(folder, "dict.db"))) {
			// Overwriting dict.db with 1000 zero bytes gives it a wrong size, so the screen stays,
			// shows the re-download message and enables Install.
			out.write(new byte[1000]);
		}
		activity = launch();
		assertNull(shadowOf(activity).getNextStartedActivity());
		String status = ((TextView) activity.findViewById(R.id.dbc_status)).getText().toString();
		assertTrue(status, status.contains("Wrong database size. Re-download required."));
		assertTrue(((Button) activity.findViewById(R.id.dbc_buttonInstall)).isEnabled());
	}

	@Test
	public void olderEditionOffersUpdateThatDeletesTheBookAndReturnsToInstall() throws Exception {
		File folder = Device.installSample();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "dict.db"), true)) {
			// Appending 4096 bytes makes the length equal dictdbsize1, the older edition's size,
			// which the next line asserts. The main menu then shows the update item.
			out.write(new byte[4096]);
		}
		assertEquals(Long.parseLong(launch().getString(R.string.dictdbsize1)), new File(folder, "dict.db").length());
		MainActivity main = next(launch());
		assertTrue(mainMenu(main).findItem(R.id.main_submenu_updatedb).isVisible());

		shadowOf(main).clickMenuItem(R.id.main_submenu_updatedb);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the update deletes both databases and returns to DBCopyActivity.
		assertFalse(new File(folder, "dict.db").exists());
		assertFalse(new File(folder, "fav.db").exists());
		assertEquals(DBCopyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
