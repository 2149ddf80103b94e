/*
 * Exercises RadioActivity together with RadioService through ServiceHarness. Services the screen
 * starts are taken from the shadow application and handed to send, and the service's broadcasts
 * are read back with events, last and awaitEvents. Streams come from LocalServer, whose ICY titles
 * feed the song history. The tests cover the launcher start with a saved screenshot, when the
 * banner shows, favourites surviving a reload of RadioList, both menu dialogs, every player
 * button, and the alarm start and stop.
 */
package com.cydavel.animeradio;

import static com.cydavel.animeradio.service.RadioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydavel.animeradio.alarm.AlarmReceiver;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.service.ServiceHarness;
import com.garrorel.ads.CustomAds;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PlayerScreenTest extends ServiceHarness {

	/**
	 * Kept so that a test can destroy the screen it launched.
	 */
	ActivityController<RadioActivity> screen;

	/** The launcher activity from the manifest, as the launcher starts it. */
	RadioActivity launch() {
		// Going through the package manager checks that the manifest makes RadioActivity the
		// launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(RadioActivity.class.getName(), launch.getComponent().getClassName());
		screen = Robolectric.buildActivity(RadioActivity.class, launch).setup();
		return screen.get();
	}

	/** The README's start, drawn into target/ once the banner has loaded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void startsFromTheLauncherAndSavesAPicture() throws Exception {
		// Resets the static banner position shared across tests; once the first banner is shown,
		// the index is expected to be 0 and its link to be banner1.
		ReflectionHelpers.setStaticField(CustomAds.class, "bannerIndex", -1);
		RadioActivity activity = launch();
		final ImageView banner = (ImageView) activity.findViewById(R.id.ivBanner);
		// The banner image is fetched asynchronously from the local server, so the test waits for
		// a drawable before it checks and draws.
		LocalServer.await("the banner image", new Callable<Boolean>() {
			public Boolean call() {
				return banner.getDrawable() != null;
			}
		});
		View[] shown = {activity.btnPlay, activity.btnStop, activity.btnRecord, activity.btnNext, activity.btnPrev, activity.btnRandom, activity.ivFAB, activity.findViewById(R.id.lvSongs), banner};
		// isShown also requires every ancestor to be visible, so a hidden container would fail
		// here.
		for (View view : shown)
			assertTrue(view.isShown());

		View decor = activity.getWindow().getDecorView();
		// The qualifiers give 360x640 dp at xhdpi (twice the base density), so the window is about
		// 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/player-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		banner.performClick();
		assertEquals("http://localhost:8000/banner1", shadowOf(activity).getNextStartedActivity().getDataString());
		// a closed screen turns its banners no more
		screen.destroy();
		// Four seconds of looper time would turn the banner if its rotation were still scheduled
		// after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, (int) ReflectionHelpers.getStaticField(CustomAds.class, "bannerIndex"));
	}

	@Test
	public void noBannerWithAdsOffOrForOtherLanguages() {
		// enableAds is shared, mutable setup, so it is set back to true before the second launch.
		AppSetup.get().enableAds = false;
		assertEquals(View.GONE, launch().findViewById(R.id.ivBanner).getVisibility());
		AppSetup.get().enableAds = true;
		// With a German locale the banner stays GONE even though ads are enabled.
		RuntimeEnvironment.setQualifiers("de");
		assertEquals(View.GONE, launch().findViewById(R.id.ivBanner).getVisibility());
	}

	@Test
	public void theHistoryShowsPlayedSongsAndSavesAToggledFavourite() throws Exception {
		// Block 0 has no title, blocks 1 and 2 both carry Song A, and block 3 carries Song B.
		// Expecting two history entries shows that the repeated title is stored once and the
		// untitled block adds nothing.
		RadioList.getInstance().addChannel("Mine", server.stream("/mine", 1000, null, "Band - Song A", "Band - Song A", "Band - Song B"), "mp3");
		final RadioActivity activity = launch();
		// The click is captured as a started service and then handed to the harness to run.
		click(activity.btnPlay, ACTION_PLAY_STREAM);
		LocalServer.await("two songs", new Callable<Boolean>() {
			public Boolean call() {
				return activity.songsAdapter.getCount() == 2;
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.lvSongs);
		// The newest song comes first, so Song B is row 0 and Song A is row 1.
		assertEquals("Band - Song B", NewsTest.text(list.getChildAt(0), R.id.tvListTrackTitle));
		assertEquals("Mine", NewsTest.text(list.getChildAt(0), R.id.tvListStationTitle));
		assertEquals("Band - Song A", NewsTest.text(list.getChildAt(1), R.id.tvListTrackTitle));

		list.getChildAt(1).findViewById(R.id.btnToggleFavorite).performClick();
		// Idling lets the list redraw after notifyDataSetChanged, before the icon is read.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.ivFavorite);
		assertEquals(R.drawable.ic_action_action_favorite, shadowOf(icon.getDrawable()).getCreatedFromResId());
		String time = NewsTest.text(list.getChildAt(1), R.id.tvTime);
		assertFalse(time.isEmpty());
		// Clearing the singleton makes getInstance load the songs from storage again, so the
		// asserts read what saveSongs wrote, including the time.
		ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
		assertTrue(RadioList.getInstance().songList.get(1).isFavorite);
		assertEquals(time, RadioList.getInstance().songList.get(1).time);
		assertFalse(RadioList.getInstance().songList.get(0).isFavorite);
	}

	/** Chooses the menu item and gives the list of the dialog it opens. */
	ListView menuList(RadioActivity activity, int item) {
		// performIdentifierAction returns the true given by onOptionsItemSelected for a handled
		// item.
		assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(item, 0));
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	@Test
	public void theMenuOpensAFeedsNews() {
		RadioActivity activity = launch();
		ListView feeds = menuList(activity, R.id.menuNews);
		// Row 1 is the second feed in the playlist served for the tests.
		assertEquals("Local news JP", NewsTest.text(feeds.getAdapter().getView(1, null, feeds), R.id.tvListFeedTitle));
		shadowOf(feeds).performItemClick(1);
		Intent news = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowRSSActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("Local news JP", news.getStringExtra("title"));
		assertEquals("http://localhost:8000/news-jp.xml", news.getStringExtra("url"));
		assertEquals("UTF-8", news.getStringExtra("encoding"));
	}

	@Test
	public void theMenuListsTheRecordingsOldestFirst() throws Exception {
		// Deleting the folder tests the missing-folder case. File.delete only removes an empty
		// folder, so the files are removed first.
		File dir = new File(AppSetup.RECORDING_DIR);
		if (dir.exists())
			for (File file : dir.listFiles())
				file.delete();
		dir.delete();
		RadioActivity activity = launch();
		assertEquals(0, menuList(activity, R.id.menuRecords).getAdapter().getCount());

		dir.mkdirs();
		String[] names = {"Two.mp3", "One.aac"};
		for (int i = 0; i < 2; i++) {
			File file = new File(dir, names[i]);
			file.createNewFile();
			// Two.mp3 is given the earlier time, one minute before One.aac. Seeing it first proves
			// the list is sorted by date, not by name.
			file.setLastModified(1780000000000L + i * 60000);
		}
		ListView list = menuList(activity, R.id.menuRecords);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		for (int i = 0; i < 2; i++)
			assertEquals(names[i], NewsTest.text(rows.getView(i, null, list), R.id.tvListRecordTitle));
		String date = NewsTest.text(rows.getView(0, null, list), R.id.tvListRecordDate);
		// Only the year and an h:mm shape are checked, so any locale's date format passes.
		assertTrue(date, date.contains("2026") && date.matches(".*\\d:\\d\\d.*"));
	}

	/** Takes the intent the screen started and hands it to the service. */
	Intent click(View button, String action) {
		button.performClick();
		// The shadow application records the service start instead of running it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(action, intent.getAction());
		send(intent);
		return intent;
	}

	@Test
	public void buttonsDriveTheService() throws Exception {
		String mine = server.stream("/mine", 1000);
		RadioList.getInstance().addChannel("Mine", mine, "mp3");
		server.stream("/one", 1000);
		// Turns the proxy setting on, aimed at the local server itself, so the buttons are
		// exercised with a proxy configured.
		prefs.edit().putBoolean("use_proxy", true).putString("proxy_server", "127.0.0.1:" + server.server.getAddress().getPort()).commit();
		// Built without a launch intent, so no alarm extra is present and onCreate sends nothing.
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();

		click(activity.btnPlay, ACTION_PLAY_STREAM);
		awaitPlayback("Mine");
		Intent rec = click(activity.btnRecord, ACTION_RECODR_STREAM);
		assertEquals(mine, rec.getStringExtra(FIELD_RECORD_URL));
		// The file name starts with RECORDING_DIR and the station title followed by an underscore.
		assertTrue(rec.getStringExtra(FIELD_RECORD_FILENAME).startsWith(AppSetup.RECORDING_DIR + "Mine_"));
		awaitEvents(EVENT_START_RECORDING, 1);
		// The same action a second time ends the recording, which the stop event confirms.
		click(activity.btnRecord, ACTION_RECODR_STREAM);
		awaitEvents(EVENT_STOP_RECORDING, 1);

		click(activity.btnNext, ACTION_PLAY_NEXT_STREAM);
		// Next from Mine connects to Local One, and Prev then goes back to Mine.
		assertEquals("Local One", last(EVENT_START_CONNECTING).getStringExtra(FIELD_RADIO_TITLE));
		click(activity.btnPrev, ACTION_PLAY_PREV_STREAM);
		assertEquals("Mine", last(EVENT_START_CONNECTING).getStringExtra(FIELD_RADIO_TITLE));
		// The random pick avoids the station that last started, so Mine must have started again.
		awaitPlayback("Mine");
		Intent random = click(activity.btnRandom, ACTION_PLAY_STREAM);
		assertNotEquals("Mine", random.getStringExtra(FIELD_RADIO_TITLE));
		// The service connects to exactly the URL that the random click sent.
		assertEquals(random.getStringExtra(FIELD_PLAYBACK_URL), last(EVENT_START_CONNECTING).getStringExtra(FIELD_PLAYBACK_URL));
		click(activity.btnStop, ACTION_STOP_PLAYBACK);
		// Exactly one stop event for the whole run.
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}

	void alarm(String message) {
		// The broadcast goes straight to AlarmReceiver, and idling runs it. It starts
		// RadioActivity, which is then built with that intent so that onCreate sends the service
		// action.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(RadioActivity.class.getName(), screen.getComponent().getClassName());
		Robolectric.buildActivity(RadioActivity.class, screen).setup();
		// The service intent sent by onCreate for the alarm message.
		send(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alarmTurnsTheRadioOnAndOff() throws Exception {
		RadioList.getInstance().addChannel("Mine", server.stream("/mine", 1000), "mp3");
		alarm(AlarmReceiver.ON);
		awaitPlayback("Mine");
		alarm(AlarmReceiver.OFF);
		// The ON alarm started playback without any stop event, so the single stop comes from OFF.
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}
}
