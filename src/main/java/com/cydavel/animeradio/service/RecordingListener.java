package com.cydavel.animeradio.service;

/**
 * Reports a recording's start and end; error is true when the connection failed or broke.
 */
public interface RecordingListener {
	void onRecordingStart(String url, String filename);

	void onRecordingStop(String url, String filename, int filesize, boolean error);
}
