/*
 * Tests the recording path of RadioService. A record intent with a URL and a file name writes the
 * stream to that file while notification 20 shows. A record intent with null extras stops it and
 * posts a toast. The stream bytes are checked one by one, and a refused connection must report
 * failure with no start event and no file.
 */
package com.cydavel.animeradio.service;

import static com.cydavel.animeradio.service.RadioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydavel.animeradio.AppSetup;
import com.cydavel.animeradio.LocalServer;
import com.cydavel.animeradio.base.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

public class RecordingTest extends ServiceHarness {

	void record(String url, String filename) {
		send(new Intent(ACTION_RECODR_STREAM).putExtra(FIELD_RECORD_URL, url).putExtra(FIELD_RECORD_FILENAME, filename));
	}

	@Test
	public void recordsTheStreamToAFileUntilStopped() throws Exception {
		final File file = new File(AppSetup.RECORDING_DIR + "One.mp3");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		record(server.stream("/one", 1000), file.getPath());
		awaitEvents(EVENT_START_RECORDING, 1);
		assertNotNull(shadowOf(nm).getNotification(20));
		LocalServer.await("recorded bytes", new Callable<Boolean>() {
			public Boolean call() {
				return file.length() >= 160;
			}
		});
		// no playback, but the recording keeps the service
		send(new Intent(ACTION_STOP_PLAYBACK));
		assertFalse(stoppedBySelf());
		// A null URL and a null file name together act as the stop command.
		record(null, null);
		awaitEvents(EVENT_STOP_RECORDING, 1);
		awaitToast("File " + file.getPath() + " recorded");
		assertNull(shadowOf(nm).getNotification(20));
		awaitStoppedBySelf();
		byte[] data = Files.readAllBytes(file.toPath());
		assertTrue(data.length >= 160);
		// Each byte k equals k / 16, so bytes 0 to 15 are 0 and bytes 16 to 31 are 1. This shows
		// the file holds the served bytes in order, with none lost or repeated.
		for (int k = 0; k < data.length; k++)
			assertEquals((byte) (k / 16), data[k]);
	}

	@Test
	public void aRefusedConnectionReportsTheFailure() throws Exception {
		// Stopping a fresh server leaves its URL with nothing listening, so the connection is
		// refused.
		LocalServer closed = new LocalServer();
		closed.stop();
		record(closed.url("/one"), AppSetup.RECORDING_DIR + "None.mp3");
		awaitToast(app.getString(R.string.recording_failed));
		assertTrue(events(EVENT_START_RECORDING).isEmpty());
		assertFalse(new File(AppSetup.RECORDING_DIR + "None.mp3").exists());
	}
}
