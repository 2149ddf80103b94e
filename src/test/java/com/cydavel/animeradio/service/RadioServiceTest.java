/*
 * Drives RadioService through intents against streams from a local server, then checks the
 * broadcasts, preferences, notifications, song history and system-service effects it leaves. Both
 * playback paths are covered: the player held in bassMediaPlayer, and the platform MediaPlayer
 * chosen by use_default_player. The tests also cover ICY title polling, retries and reconnects,
 * stepping through the channels via the proxy setting, status reports, equalizer settings, and
 * reactions to calls, headset unplugging and audio focus. Results made on other threads are
 * awaited through LocalServer.await, while ServiceHarness supplies the service, the server and the
 * event helpers.
 */
package com.cydavel.animeradio.service;

import static com.cydavel.animeradio.service.RadioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cydavel.animeradio.LocalServer;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.data.SongItem;
import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class RadioServiceTest extends ServiceHarness {

	/**
	 * Polls until the shared history holds at least count songs, because titles arrive from
	 * another thread and a direct check could run too early.
	 */
	void awaitSongs(final int count) throws Exception {
		LocalServer.await(count + " songs", new Callable<Boolean>() {
			public Boolean call() {
				return RadioList.getInstance().songList.size() >= count;
			}
		});
	}

	@Test
	public void playsReportsTitlesTogglesAndSavesTheHistory() throws Exception {
		String url = server.stream("/one", 1000, null, "Artist - Track", null, "Artist - Track", "A - B - C", "Solo");
		play(url, "One");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		// The connecting event and the saved playbackUrl preference both carry the requested URL.
		assertEquals(url, last(EVENT_START_CONNECTING).getStringExtra(FIELD_PLAYBACK_URL));
		assertEquals(url, prefs.getString("playbackUrl", null));
		// Notification id 10 is the playback notification, and its title is the station name.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		assertEquals("One", n.extras.getString(Notification.EXTRA_TITLE));

		// a repeated title is kept once; the text splits at the first " - "
		awaitSongs(3);
		// The history is newest first: Solo, then A - B - C, then the first Artist - Track.
		SongItem solo = RadioList.getInstance().songList.get(0);
		SongItem abc = RadioList.getInstance().songList.get(1);
		SongItem first = RadioList.getInstance().songList.get(2);
		assertEquals("Solo", solo.title);
		// A title without a separator becomes the whole title, with an empty track.
		assertEquals("", solo.track);
		assertEquals("A", abc.title);
		assertEquals("B - C", abc.track);
		assertEquals("Artist", first.title);
		assertEquals("Track", first.track);
		assertEquals("One", first.station);
		assertTrue(first.time.matches("\\d\\d:\\d\\d"));
		// The song-info broadcast carries the raw text before it is split.
		assertEquals("Artist - Track", events(EVENT_SONG_INFO).get(0).getStringExtra(FIELD_SONG_INFO));

		// Playing the URL that is already playing works as a toggle: playback stops, and with
		// nothing left to do the service stops itself.
		play(url, "One");
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
		assertTrue(stoppedBySelf());
		destroy();
		// Destroying the service writes the history to songlist.xml and removes the playback
		// notification.
		assertTrue(FileUtils.readFile(app.getCacheDir() + "songlist.xml").contains("title=\"Artist\""));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
	}

	@Test
	public void playsThroughTheDefaultPlayerAndPollsIcyTitles() throws Exception {
		String url = server.stream("/icy", 1000, "Icy - Title");
		prefs.edit().putBoolean("use_default_player", true).commit();
		// ShadowMediaPlayer accepts a data source only when media info is registered for it; the
		// retry test below depends on that info being absent.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		play(url, "Icy");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		// With the default player the title comes from polling ICY metadata, and the
		// bassMediaPlayer field stays null.
		awaitSongs(1);
		assertEquals("Icy", RadioList.getInstance().songList.get(0).title);
		assertEquals("Title", RadioList.getInstance().songList.get(0).track);
		assertNull(ReflectionHelpers.getField(controller.get(), "bassMediaPlayer"));

		// a reconnect ends the old title polling and starts a new one
		Timer polling = ReflectionHelpers.getField(controller.get(), "metaUpdateTimer");
		MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
		// Firing the error listener makes the service reconnect, which shows up as a second start
		// event.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		awaitEvents(EVENT_START_PLAYBACK, 2);
		// The reconnect must cancel the old polling timer, and the later stop must cancel the new
		// one.
		assertCancelled(polling);
		polling = ReflectionHelpers.getField(controller.get(), "metaUpdateTimer");
		send(new Intent(ACTION_STOP_PLAYBACK));
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
		assertCancelled(polling);
	}

	/**
	 * A cancelled Timer rejects schedule with IllegalStateException, so a schedule call that
	 * succeeds means the timer is still alive.
	 */
	static void assertCancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** The default player has no media for this source, so it can't be set. */
	@Test
	public void aStreamThatCannotBeSetRetriesUntilTheUserStops() throws Exception {
		prefs.edit().putBoolean("use_default_player", true).commit();
		play(server.stream("/unknown", 1), "Unknown");
		// Within one second of main-looper time a retry has begun, which gives two connecting
		// events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, events(EVENT_START_CONNECTING).size());
		send(new Intent(ACTION_STOP_PLAYBACK));
		// After the stop, two more seconds bring no further attempt, and the playback notification
		// is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, events(EVENT_START_CONNECTING).size());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
	}

	@Test
	public void icyMetaGivesTheTitleOrNothingAndPassesErrorsOn() throws Exception {
		// A stream that carries no title gives an empty stream title rather than null.
		IcyStreamMeta meta = new IcyStreamMeta(new URL(server.stream("/plain", 3)));
		meta.refreshMeta();
		assertEquals("", meta.getStreamTitle());
		try {
			// A 404 response comes out of refreshMeta as an IOException rather than as an empty
			// title.
			new IcyStreamMeta(new URL(server.file("/gone", 404, "text/plain", new byte[0]))).refreshMeta();
			fail();
		} catch (IOException expected) {
		}
	}

	/** The shipped channels are served through the proxy setting by the local server. */
	@Test
	public void movesAlongTheChannelsAndReplaysTheSavedStation() throws Exception {
		// The proxy host and port are the local server's own, so requests for the default
		// channels' URLs reach the three stream paths registered below.
		prefs.edit().putBoolean("use_proxy", true).putString("proxy_server", "127.0.0.1:" + server.server.getAddress().getPort()).commit();
		for (String path : new String[] {"/one", "/two", "/three"})
			server.stream(path, 1000);
		// With no URL extra and nothing saved yet, the service starts the first channel.
		send(new Intent(ACTION_PLAY_STREAM));
		awaitPlayback("Local One");
		// Three steps forward wrap from Local Three back to Local One, and one step back then
		// gives Local Three.
		String[] expected = {"Local Two", "Local Three", "Local One"};
		for (String title : expected) {
			send(new Intent(ACTION_PLAY_NEXT_STREAM));
			awaitPlayback(title);
		}
		send(new Intent(ACTION_PLAY_PREV_STREAM));
		awaitPlayback("Local Three");
		// The saved URL is the channel's own URL, not the proxy address.
		assertEquals("http://localhost:8000/three", prefs.getString("playbackUrl", null));

		send(new Intent(ACTION_STOP_PLAYBACK));
		// After a stop, a bare play intent replays the saved station, Local Three.
		send(new Intent(ACTION_PLAY_STREAM));
		assertEquals("Local Three", last(EVENT_START_CONNECTING).getStringExtra(FIELD_RADIO_TITLE));
	}

	@Test
	public void stopsReportsItsStatusAndStopsWhenIdle() throws Exception {
		// With nothing playing, the status reports neither playback nor recording, and the service
		// stops itself.
		send(new Intent(ACTION_SEND_STATUS));
		Intent status = last(EVENT_STATUS);
		assertFalse(status.getBooleanExtra(FIELD_PLAYBACK, true));
		assertFalse(status.getBooleanExtra(FIELD_RECORDING, true));
		assertTrue(stoppedBySelf());

		String url = server.stream("/one", 1000);
		play(url, "One");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		send(new Intent(ACTION_SEND_STATUS));
		status = last(EVENT_STATUS);
		assertTrue(status.getBooleanExtra(FIELD_PLAYBACK, false));
		assertEquals("One", status.getStringExtra(FIELD_RADIO_TITLE));
		assertEquals(url, status.getStringExtra(FIELD_PLAYBACK_URL));
		send(new Intent(ACTION_STOP_PLAYBACK));
		// The stop event carries the URL that was playing.
		assertEquals(url, last(EVENT_STOP_PLAYBACK).getStringExtra(FIELD_PLAYBACK_URL));
	}

	@Test
	public void givesUpOnAFailedStreamAndReconnectsAnEndedOne() throws Exception {
		// With reconnect_attemps set to 2, the 404 file is requested once and then retried twice,
		// three requests in all, before playback stops with the network-error toast.
		prefs.edit().putInt("reconnect_attemps", 2).commit();
		play(server.file("/gone", 404, "text/plain", new byte[0]), "Gone");
		awaitEvents(EVENT_STOP_PLAYBACK, 1);
		// Idling runs the main-thread work that was posted, such as the toast, before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, server.requests.get());
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		awaitStoppedBySelf();

		play(server.stream("/short", 3), "Short");
		// The short stream ends and is reconnected, so a second start event arrives without any
		// new stop event.
		awaitEvents(EVENT_START_PLAYBACK, 2);
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}

	@Test
	public void setsTheEqualizerBands() throws Exception {
		prefs.edit().putFloat("eq_param_2", 6f).commit();
		play(server.stream("/one", 1000), "One");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		// The player's eq array is read through reflection once and then checked as later intents
		// change it in place.
		float[] eq = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "bassMediaPlayer"), "eq");
		assertEquals(6f, eq[2], 0);
		// Changing band 3 through an intent writes its gain straight into the live array.
		send(new Intent(ACTION_CHANGE_EQ_PARAM).putExtra(FIELD_EQ_LINE, 3).putExtra(FIELD_EQ_GAIN, 4.5f));
		assertEquals(4.5f, eq[3], 0);
		prefs.edit().putBoolean("eq_enabled", false).commit();
		send(new Intent(ACTION_CHANGE_EQ_ENABLED));
		// Disabling the equalizer zeroes the bands, and enabling it restores the gain of 6 kept in
		// eq_param_2.
		assertEquals(0f, eq[2], 0);
		prefs.edit().putBoolean("eq_enabled", true).commit();
		send(new Intent(ACTION_CHANGE_EQ_ENABLED));
		assertEquals(6f, eq[2], 0);
	}

	@Test
	public void pausesForCallsStopsOnUnplugAndDucks() throws Exception {
		play(server.stream("/one", 1000), "One");
		awaitEvents(EVENT_START_PLAYBACK, 1);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call stops playback, and returning to idle starts it again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		awaitEvents(EVENT_STOP_PLAYBACK, 1);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitEvents(EVENT_START_PLAYBACK, 2);

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 15 so ducking can be measured: a duckable loss brings it to 5, and
		// regaining focus restores 15.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the first unplug after start is the sticky state and stops nothing
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
		// A real plug followed by an unplug does stop playback, and the service stops itself.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		awaitEvents(EVENT_STOP_PLAYBACK, 2);
		assertTrue(stoppedBySelf());

		// another app takes the audio for good
		play(server.stream("/two", 1000), "Two");
		awaitEvents(EVENT_START_PLAYBACK, 3);
		// A permanent loss of focus stops playback at once, with no wait, and destroying the
		// service abandons focus with the same listener.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(3, events(EVENT_STOP_PLAYBACK).size());
		destroy();
		assertSame(focus, shadowOf(am).getLastAbandonedAudioFocusListener());
	}
}
