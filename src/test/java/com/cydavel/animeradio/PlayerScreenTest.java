package com.cydavel.animeradio;

import static com.cydavel.animeradio.service.RadioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cydavel.animeradio.alarm.AlarmReceiver;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.service.ServiceHarness;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class PlayerScreenTest extends ServiceHarness {

	/** The README's start: the launcher activity from the manifest, drawn into target/. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void startsFromTheLauncherAndSavesAPicture() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(RadioActivity.class.getName(), launch.getComponent().getClassName());
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View[] bound = {activity.btnPlay, activity.btnStop, activity.btnRecord, activity.btnNext, activity.btnPrev, activity.btnRandom, activity.ivFAB};
		for (View view : bound)
			assertTrue(view.isShown());

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/player-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Takes the intent the screen started and hands it to the service. */
	Intent click(View button, String action) {
		button.performClick();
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
		prefs.edit().putBoolean("use_proxy", true).putString("proxy_server", "127.0.0.1:" + server.server.getAddress().getPort()).commit();
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();

		click(activity.btnPlay, ACTION_PLAY_STREAM);
		awaitPlayback("Mine");
		Intent rec = click(activity.btnRecord, ACTION_RECODR_STREAM);
		assertEquals(mine, rec.getStringExtra(FIELD_RECORD_URL));
		assertTrue(rec.getStringExtra(FIELD_RECORD_FILENAME).startsWith(AppSetup.RECORDING_DIR + "Mine_"));
		awaitEvents(EVENT_START_RECORDING, 1);
		click(activity.btnRecord, ACTION_RECODR_STREAM);
		awaitEvents(EVENT_STOP_RECORDING, 1);

		click(activity.btnNext, ACTION_PLAY_NEXT_STREAM);
		assertEquals("Local One", last(EVENT_START_CONNECTING).getStringExtra(FIELD_RADIO_TITLE));
		click(activity.btnPrev, ACTION_PLAY_PREV_STREAM);
		assertEquals("Mine", last(EVENT_START_CONNECTING).getStringExtra(FIELD_RADIO_TITLE));
		Intent random = click(activity.btnRandom, ACTION_PLAY_STREAM);
		assertNotEquals("Mine", random.getStringExtra(FIELD_RADIO_TITLE));
		assertEquals(random.getStringExtra(FIELD_PLAYBACK_URL), last(EVENT_START_CONNECTING).getStringExtra(FIELD_PLAYBACK_URL));
		click(activity.btnStop, ACTION_STOP_PLAYBACK);
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}

	void alarm(String message) {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(RadioActivity.class.getName(), screen.getComponent().getClassName());
		Robolectric.buildActivity(RadioActivity.class, screen).setup();
		send(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alarmTurnsTheRadioOnAndOff() throws Exception {
		RadioList.getInstance().addChannel("Mine", server.stream("/mine", 1000), "mp3");
		alarm(AlarmReceiver.ON);
		awaitPlayback("Mine");
		alarm(AlarmReceiver.OFF);
		assertEquals(1, events(EVENT_STOP_PLAYBACK).size());
	}
}
