/*
 * Both public builders go through build, which attaches a pending intent for RadioActivity. Each
 * kind of notification is posted under one fixed id, so every call replaces the previous
 * notification of that kind. killNotification cancels either one by that id.
 */
package com.cydavel.animeradio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydavel.animeradio.RadioActivity;
import com.cydavel.animeradio.base.R;

/**
 * Shows the playback (id 10) and recording (id 20) notifications; tapping either opens
 * RadioActivity.
 */
public class NotificationHelper {

	private final Service service;
	private final NotificationManager manager;

	public NotificationHelper(Service service) {
		this.service = service;
		manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The text is "artist - track", or the artist alone for an empty track. ongoing keeps the
	 * notification from being swiped away.
	 */
	public void buildNotification(String title, String artist, String track, Bitmap image, boolean ongoing) {
		// Artist "Band" with track "Song" gives "Band - Song". A null or empty track gives just
		// "Band".
		String text = TextUtils.isEmpty(track) ? artist : artist + " - " + track;
		manager.notify(10, build(title, text, image, ongoing));
	}

	public void buildRecordingNotification(String title, String artist, Bitmap image) {
		// A recording notification is always ongoing, and its text is the artist alone.
		manager.notify(20, build(title, artist, image, true));
	}

	public void killNotification(int id) {
		manager.cancel(id);
	}

	private Notification build(String title, String text, Bitmap image, boolean ongoing) {
		Intent intent = new Intent(service, RadioActivity.class);
		// SINGLE_TOP reuses RadioActivity when it is already on top, instead of stacking a second
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Both kinds share request code 0, so with FLAG_UPDATE_CURRENT they share one
		// PendingIntent that each build refreshes.
		return new Notification.Builder(service)
				.setSmallIcon(R.drawable.default_image)
				.setLargeIcon(image)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(ongoing)
				.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}
}
