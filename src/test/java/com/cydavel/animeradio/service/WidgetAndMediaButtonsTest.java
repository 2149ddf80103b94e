/*
 * Checks two outside entry points into RadioService. The first is the home-screen widget, whose
 * creation asks the service for its status and whose views show the station and the current song.
 * The second is MediaButtonIntentReceiver, which turns media key presses into the service's
 * actions. Robolectric records started-service intents without running them, so each one is taken
 * from the shadow application and handed to the service through send.
 */
package com.cydavel.animeradio.service;

import static com.cydavel.animeradio.service.RadioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydavel.animeradio.LocalServer;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.widget.PlayWidgetProvider;

import java.util.concurrent.Callable;

import org.junit.Test;

public class WidgetAndMediaButtonsTest extends ServiceHarness {

	@Test
	public void widgetShowsStatusAndSongAndItsButtonReachesTheService() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		final int id = shadowOf(manager).createWidget(PlayWidgetProvider.class, R.layout.widget_play);
		// Creating the widget starts the service with ACTION_SEND_STATUS, and the reply sets the
		// widget title to the app name while nothing plays.
		Intent status = shadowOf(app).getNextStartedService();
		assertEquals(ACTION_SEND_STATUS, status.getAction());
		send(status);
		// Idling runs the main-thread work that carries the status broadcast through to the widget
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.app_name), text(id, R.id.tvWidgetTitle));

		play(server.stream("/one", 1000, null, "Artist - Track"), "One");
		// The song appears on the widget unsplit, as Artist - Track.
		LocalServer.await("song on the widget", new Callable<Boolean>() {
			public Boolean call() {
				return "Artist - Track".equals(text(id, R.id.tvWidgetSong));
			}
		});
		assertEquals("One", text(id, R.id.tvWidgetTitle));

		// The widget's play button starts the service with ACTION_PLAY_STREAM, and sent to a
		// playing service this stops playback.
		shadowOf(manager).getViewFor(id).findViewById(R.id.btnWidgetPlay).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(ACTION_PLAY_STREAM, play.getAction());
		send(play);
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}

	String text(int widgetId, int viewId) {
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		return ((TextView) view.findViewById(viewId)).getText().toString();
	}

	/**
	 * Returns the action of the next service start caused by the key, or null when the receiver
	 * started nothing.
	 */
	String press(int action, int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonIntentReceiver.class);
		app.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getAction();
	}

	@Test
	public void mediaKeysReachTheServiceAsItsActions() throws Exception {
		int down = KeyEvent.ACTION_DOWN;
		assertEquals(ACTION_PLAY_STREAM, press(down, KeyEvent.KEYCODE_HEADSETHOOK));
		assertEquals(ACTION_PLAY_STREAM, press(down, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertEquals(ACTION_STOP_PLAYBACK, press(down, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertEquals(ACTION_STOP_PLAYBACK, press(down, KeyEvent.KEYCODE_MEDIA_STOP));
		assertEquals(ACTION_PLAY_NEXT_STREAM, press(down, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(ACTION_PLAY_PREV_STREAM, press(down, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		// Key-up events and non-media keys start nothing.
		assertNull(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertNull(press(down, KeyEvent.KEYCODE_VOLUME_UP));

		String url = server.stream("/one", 1000);
		play(url, "One");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		// Play-pause maps to ACTION_PLAY_STREAM, and a bare play intent sent while playing stops
		// the current stream, whose URL the stop event carries.
		assertEquals(ACTION_PLAY_STREAM, press(down, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		send(new Intent(ACTION_PLAY_STREAM));
		assertEquals(url, last(EVENT_STOP_PLAYBACK).getStringExtra(FIELD_PLAYBACK_URL));
	}
}
