package com.milenex.ref.cookrecnewyearrus.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import dictserver.DictionaryServer;

/** What the tests and the start do to the device: the card, the download server, the installed book. */
final class Device {
	private Device() {
	}

	/** Mounts the card with 1000 MB free and returns its root. */
	static File mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		// ShadowStatFs counts 4096-byte blocks, so 256000 of them make 1 048 576 000 bytes. That
		// is the "1000.0 МБ свободно" LauncherTest expects.
		ShadowStatFs.registerStats(card, 256000, 256000, 256000);
		return card;
	}

	/** Installs the sample database on the card as the install job leaves it; returns its folder. */
	static File installSample() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// The "dbpath" preference below points at this folder, so the files must land exactly
		// here.
		File folder = new File(mountCard(), "Android/data/" + app.getPackageName());
		folder.mkdirs();
		// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when dict.db is
		// already there, so call this once per card.
		Files.copy(DictionaryServer.SAMPLE_DB.toPath(), new File(folder, "dict.db").toPath());
		Files.copy(new File("src/main/assets/fav.db").toPath(), new File(folder, "fav.db").toPath());
		// commit() writes at once, so an activity started right after reads both keys.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dbpath", folder.getPath())
				.putBoolean("basewascreated", true).commit();
		return folder;
	}

	/** The texts a list shows. */
	static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItemAtPosition(i).toString());
		}
		return items;
	}

	/** Waits for the download that Install started, then runs what it posts to the screen. */
	static void awaitDownload(DBCopyActivity activity) throws Exception {
		AsyncTask<?, ?, ?> task = activity.cdt;
		// Throws TimeoutException if the download runs longer than 60 s.
		task.get(60, TimeUnit.SECONDS);
		// What the task posts goes to the paused main looper and runs only when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The download server stand-in, at the app's own R.string.dictweblocation. */
	static DictionaryServer startServer() throws IOException {
		// The server binds the port written in that string. Call stop() so the next test can bind
		// it again.
		return new DictionaryServer(RuntimeEnvironment.getApplication().getString(R.string.dictweblocation),
				DictionaryServer.SAMPLE_DB);
	}
}
