/*
 * startRecording stores a new Recording thread in the recording field and starts it. The thread
 * copies bytes to the file only while it is still the current recording. stopRecording clears the
 * field and disconnects, which ends the loop at the next check or makes a blocked read fail. The
 * listener gets onRecordingStart once the connection is open, and onRecordingStop once at the end
 * of each run with the byte count and the error flag.
 */
package com.cydavel.animeradio.service;

import com.garrorel.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes a stream's bytes to a file on a thread of its own, one recording at a time.
 */
public class StreamRecorder {

	/**
	 * Volatile because the caller's thread writes it and the recording thread reads it on every
	 * loop pass.
	 */
	private volatile Recording recording;

	/**
	 * append adds the bytes to an existing file instead of replacing it.
	 */
	public void startRecording(String url, String filename, boolean append, RecordingListener listener) {
		// Replacing the field makes any earlier Recording leave its loop at its next check.
		recording = new Recording(url, filename, append, listener);
		recording.start();
	}

	public void stopRecording() {
		// The field is cleared before disconnecting, so a read that fails after the disconnect
		// sees null and is not reported as an error.
		Recording r = recording;
		recording = null;
		if (r != null)
			r.close();
	}

	public boolean isStopRecording() {
		return recording == null;
	}

	class Recording extends Thread {
		final String url;
		final String filename;
		final boolean append;
		final RecordingListener listener;
		/**
		 * Set by the recording thread and read by close() from the thread that stops the
		 * recording.
		 */
		volatile HttpURLConnection connection;

		Recording(String url, String filename, boolean append, RecordingListener listener) {
			this.url = url;
			this.filename = filename;
			this.append = append;
			this.listener = listener;
		}

		void close() {
			if (connection != null)
				connection.disconnect();
		}

		@Override
		public void run() {
			int size = 0;
			boolean error = false;
			FileOutputStream out = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(5000);
				InputStream is = connection.getInputStream();
				listener.onRecordingStart(url, filename);
				FileUtils.checkDir(filename);
				out = new FileOutputStream(filename, append);
				byte[] buffer = new byte[4096];
				int len;
				// The check runs before every read, so a stop or a newer recording ends the loop.
				// read returns -1 at the end of the stream, which also ends it.
				while (recording == this && (len = is.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					size += len;
				}
			} catch (IOException e) {
				// A read cut short by stopRecording() is no error.
				error = recording == this;
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					// A failed close marks the recording as failed even if it was stopped on
					// purpose.
					error = true;
				}
				// The connection is released on every path, including a normal end of the stream.
				close();
			}
			// The field is cleared only if no newer recording has replaced it, so a quick restart
			// is not cancelled by the old thread.
			if (recording == this)
				recording = null;
			// Runs on the recording thread once per run, even when connecting failed and
			// onRecordingStart was never called. For example, three full 4096-byte reads give a
			// size of 12288.
			listener.onRecordingStop(url, filename, size, error);
		}
	}
}
