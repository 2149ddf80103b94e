/*
 * Base class for the service tests. Before each test it clears the services started at app launch,
 * starts a LocalServer, resets the RadioList singleton and creates RadioService through
 * ServiceController. After each test it destroys the service, unless a test already did, and stops
 * the server. Intents reach the service through send, and its broadcasts are read back from the
 * shadow application. The await helpers poll through LocalServer.await for results that other
 * threads produce.
 */
package com.cydavel.animeradio.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydavel.animeradio.AppSetup;
import com.cydavel.animeradio.LocalServer;
import com.cydavel.animeradio.data.RadioList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Creates RadioService as Android does and sends it intents; a local server serves the streams.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHarness {

	protected Application app;
	protected LocalServer server;
	protected SharedPreferences prefs;
	protected ServiceController<RadioService> controller;
	/**
	 * Incremented on every send, so each start command gets a new id.
	 */
	private int startId;
	/**
	 * Set by destroy so that teardown never destroys the service a second time.
	 */
	private boolean destroyed;

	@Before
	public void createService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Checkout's billing bind, made as the app starts
		shadowOf(app).clearStartedServices();
		server = new LocalServer();
		prefs = app.getSharedPreferences(AppSetup.PREFS_NAME, 0);
		// Resetting the singleton makes each test's service load a new channel list and song list.
		ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
		controller = Robolectric.buildService(RadioService.class).create();
	}

	@After
	public void destroyService() {
		if (!destroyed)
			destroy();
		server.stop();
	}

	protected void destroy() {
		destroyed = true;
		controller.destroy();
	}

	protected void send(Intent intent) {
		// Each call delivers one onStartCommand on the calling thread, with flags 0 and the next
		// start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	protected void play(String url, String title) {
		send(new Intent(RadioService.ACTION_PLAY_STREAM).putExtra(RadioService.FIELD_PLAYBACK_URL, url)
				.putExtra(RadioService.FIELD_RADIO_TITLE, title));
	}

	/** The broadcasts sent so far with this action, oldest first. */
	protected List<Intent> events(String action) {
		List<Intent> list = new ArrayList<Intent>();
		// Copying the shadow's list first lets other threads add broadcasts while this loop reads
		// the copy.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()))
				list.add(i);
		return list;
	}

	protected Intent last(String action) {
		List<Intent> list = events(action);
		// Null when no broadcast with this action has been sent.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	protected void awaitEvents(final String action, final int count) throws Exception {
		LocalServer.await(count + " " + action, new Callable<Boolean>() {
			public Boolean call() {
				// At least count, so extra broadcasts beyond the target still satisfy the wait.
				return events(action).size() >= count;
			}
		});
	}

	protected void awaitPlayback(final String title) throws Exception {
		LocalServer.await(title + " playing", new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest start event counts, so an earlier start of the same title no
				// longer satisfies the wait once another station has started.
				Intent started = last(RadioService.EVENT_START_PLAYBACK);
				return started != null && title.equals(started.getStringExtra(RadioService.FIELD_RADIO_TITLE));
			}
		});
	}

	/** A toast that the recorder's thread posts after its stop event. */
	protected void awaitToast(final String text) throws Exception {
		LocalServer.await("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so an older matching toast no longer counts
				// once another one shows.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected boolean stoppedBySelf() {
		return shadowOf(controller.get()).isStoppedBySelf();
	}

	/** For a stop that comes from the player's or the recorder's thread. */
	protected void awaitStoppedBySelf() throws Exception {
		LocalServer.await("the service to stop itself", new Callable<Boolean>() {
			public Boolean call() {
				return stoppedBySelf();
			}
		});
	}
}
