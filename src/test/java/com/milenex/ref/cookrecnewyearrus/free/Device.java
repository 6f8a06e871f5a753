package com.milenex.ref.cookrecnewyearrus.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import dictserver.DictionaryServer;

/** What the tests and the start do to the device: the card, the download server. */
final class Device {
	private Device() {
	}

	/** Mounts the card with 1000 MB free and returns its root. */
	static File mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(card, 256000, 256000, 256000);
		return card;
	}

	/** Waits for the download that Install started, then runs what it posts to the screen. */
	static void awaitDownload(DBCopyActivity activity) throws Exception {
		AsyncTask<?, ?, ?> task = activity.cdt;
		task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The download server stand-in, at the app's own R.string.dictweblocation. */
	static DictionaryServer startServer() throws IOException {
		return new DictionaryServer(RuntimeEnvironment.getApplication().getString(R.string.dictweblocation),
				DictionaryServer.SAMPLE_DB);
	}
}
