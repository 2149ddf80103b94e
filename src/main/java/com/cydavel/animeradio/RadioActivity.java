/*
 * Runs the player screen. Each button click, bound by ButterKnife, builds an intent that
 * sendToService starts on RadioService. The song list mirrors RadioList's songList through a
 * receiver that is registered only between onResume and onPause. Recording and the random pick
 * find the current station from the playback URL stored in the app preferences. The options menu
 * opens dialogs listing FeedList's feeds or the files in the recording folder, and an alarm start
 * sends a play or stop action from onCreate.
 */
package com.cydavel.animeradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydavel.animeradio.adapters.FeedAdapter;
import com.cydavel.animeradio.adapters.RecordsAdapter;
import com.cydavel.animeradio.adapters.SongSetFavoriteListener;
import com.cydavel.animeradio.adapters.SongsAdapter;
import com.cydavel.animeradio.alarm.AlarmReceiver;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.FeedItem;
import com.cydavel.animeradio.data.FeedList;
import com.cydavel.animeradio.data.RadioChannel;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.data.RecordingFile;
import com.cydavel.animeradio.data.SongItem;
import com.cydavel.animeradio.service.RadioService;
import com.garrorel.ads.CustomAds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * The player screen: its buttons send RadioService its actions, and it shows the song history,
 * the custom ad banner and a menu to the news feeds and the recordings. Started by the alarm, it
 * turns the radio on or off.
 */
public class RadioActivity extends Activity implements SongSetFavoriteListener {

	/**
	 * Bound by ButterKnife.bind in onCreate. They are left package-private so the tests can click
	 * them directly.
	 */
	@BindView(R.id.btnPlay) ImageButton btnPlay;
	@BindView(R.id.btnStop) ImageButton btnStop;
	@BindView(R.id.btnRec) ImageButton btnRecord;
	@BindView(R.id.btnNext) ImageButton btnNext;
	@BindView(R.id.btnPrev) ImageButton btnPrev;
	@BindView(R.id.btnRandom) ImageButton btnRandom;
	@BindView(R.id.ivFAB) ImageView ivFAB;
	/**
	 * Kept so that onDestroy can release the view bindings.
	 */
	private Unbinder unbinder;
	/**
	 * Holds a main-thread copy of the song history that refreshSongs refills. The tests read its
	 * count to wait for songs.
	 */
	SongsAdapter songsAdapter;
	/**
	 * Built in onCreate; onDestroy calls hide() on it again so the banner stops with the screen.
	 */
	CustomAds customAds;

	/**
	 * Each song event reloads the whole list instead of applying a change, so it does not matter
	 * which song the broadcast was about.
	 */
	private final BroadcastReceiver songReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshSongs();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio);
		unbinder = ButterKnife.bind(this);
		// Starts empty; the refresh in onResume fills it, so the first rows appear only after
		// onCreate returns.
		songsAdapter = new SongsAdapter(this, this, new ArrayList<SongItem>());
		((ListView) findViewById(R.id.lvSongs)).setAdapter(songsAdapter);

		// The banner is shown only when ads are enabled in AppSetup and ads.json yields ads for
		// this device. Otherwise hide() leaves the view GONE, which the test with ads off and the
		// test with a German locale both check.
		customAds = new CustomAds(this, "ads.json", findViewById(R.id.ivBanner), MyApp.get().getTracker());
		if (AppSetup.get().enableAds && customAds.haveCustomAds())
			customAds.show();
		else
			customAds.hide();

		// A launcher start carries no MESSAGE extra, so ON.equals(null) and OFF.equals(null) are
		// false and playback is left as it is.
		String alarm = getIntent().getStringExtra(AlarmReceiver.MESSAGE);
		if (AlarmReceiver.ON.equals(alarm))
			sendToService(new Intent(RadioService.ACTION_PLAY_STREAM));
		else if (AlarmReceiver.OFF.equals(alarm))
			sendToService(new Intent(RadioService.ACTION_STOP_PLAYBACK));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering before the refresh means a song added just after the refresh still sends an
		// event and triggers another refresh.
		registerReceiver(songReceiver, new IntentFilter(RadioService.EVENT_SONG_INFO));
		refreshSongs();
	}

	@Override
	protected void onPause() {
		// Must mirror the registration in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(songReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The launcher test destroys the screen and expects the banner index not to move
		// afterwards, which relies on this hide() call.
		unbinder.unbind();
		customAds.hide();
		super.onDestroy();
	}

	/**
	 * The station the service last started, or the first channel.
	 */
	private RadioChannel currentChannel() {
		// The empty default covers a fresh install, before the service has saved any URL.
		String url = getSharedPreferences(AppSetup.PREFS_NAME, MODE_PRIVATE).getString(RadioService.FIELD_PLAYBACK_URL, "");
		return RadioList.getInstance().getChannelByUrl(url);
	}

	/**
	 * The service adds songs from its player thread, so the rows hold a copy that changes only
	 * here, on the main thread.
	 */
	private void refreshSongs() {
		// Clearing before addAll replaces the whole copy, so songs removed from songList also
		// disappear from the rows.
		songsAdapter.clear();
		songsAdapter.addAll(RadioList.getInstance().songList);
	}

	@Override
	public void setFavorite(SongItem songItem, boolean isFavorite) {
		// The adapter holds the same SongItem objects as songList, so the flag set here is what
		// saveSongs writes; the test sees it after RadioList is reloaded.
		songItem.isFavorite = isFavorite;
		RadioList.getInstance().saveSongs();
		songsAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radio, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuNews) {
			showFeeds();
			return true;
		} else if (item.getItemId() == R.id.menuRecords) {
			showRecords();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showFeeds() {
		// The dialog's row index `which` indexes this same list, which also backs the FeedAdapter,
		// so the row tapped and the feed opened agree.
		final ArrayList<FeedItem> feeds = FeedList.getInstance().feedList;
		new AlertDialog.Builder(this).setTitle(R.string.news).setAdapter(new FeedAdapter(this, feeds), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FeedItem feed = feeds.get(which);
				Intent intent = new Intent(RadioActivity.this, ShowRSSActivity.class);
				// These three extra keys are the ones ShowRSSActivity reads, as NewsTest's open()
				// shows.
				intent.putExtra("title", feed.name);
				intent.putExtra("url", feed.rssUrl);
				intent.putExtra("encoding", feed.encoding);
				startActivity(intent);
			}
		}).show();
	}

	/**
	 * The files in the recordings folder, oldest first; a missing folder lists none.
	 */
	private void showRecords() {
		ArrayList<RecordingFile> records = new ArrayList<RecordingFile>();
		// listFiles also returns null when the path is not a directory or cannot be read, and
		// those cases list no recordings as well.
		File[] files = new File(AppSetup.RECORDING_DIR).listFiles();
		if (files != null)
			for (File file : files)
				records.add(new RecordingFile(file.getName(), new Date(file.lastModified())));
		// The order comes from RecordingFile's compareTo. The test gives Two.mp3 the older time,
		// so the sort is by date, not by name.
		Collections.sort(records);
		// A null listener leaves the rows for display only; tapping a recording starts nothing.
		new AlertDialog.Builder(this).setTitle(R.string.records).setAdapter(new RecordsAdapter(this, records), null).show();
	}

	private void sendToService(Intent intent) {
		// The explicit class makes the action string reach RadioService and no other component,
		// and the action the caller set is kept.
		intent.setClass(this, RadioService.class);
		startService(intent);
	}

	@OnClick(R.id.btnPlay)
	void btnPlayClick(View v) {
		sendToService(new Intent(RadioService.ACTION_PLAY_STREAM));
	}

	@OnClick(R.id.btnStop)
	void btnStopClick(View v) {
		sendToService(new Intent(RadioService.ACTION_STOP_PLAYBACK));
	}

	@OnClick(R.id.btnRec)
	void btnRecClick(View v) {
		// For channel Mine of type mp3 at 9:05:03, the file name is RECORDING_DIR + "Mine_" + the
		// date + "_09-05-03.mp3". The pattern uses dashes instead of colons, so the stamp works in
		// a file name. A second press ends the running recording, as the player test checks.
		RadioChannel channel = currentChannel();
		String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		Intent intent = new Intent(RadioService.ACTION_RECODR_STREAM);
		intent.putExtra(RadioService.FIELD_RECORD_URL, channel.stream);
		intent.putExtra(RadioService.FIELD_RECORD_FILENAME, AppSetup.RECORDING_DIR + channel.title + "_" + time + "." + channel.type);
		sendToService(intent);
	}

	@OnClick(R.id.btnNext)
	void btnNextClick(View v) {
		sendToService(new Intent(RadioService.ACTION_PLAY_NEXT_STREAM));
	}

	@OnClick(R.id.btnPrev)
	void btnPrevClick(View v) {
		sendToService(new Intent(RadioService.ACTION_PLAY_PREV_STREAM));
	}

	@OnClick(R.id.btnRandom)
	void onBtnRandomClick(View v) {
		// The current channel is passed so the pick can avoid it; the test checks that the random
		// title is not Mine.
		RadioChannel channel = RadioList.getInstance().getRandomChannel(false, currentChannel());
		Intent intent = new Intent(RadioService.ACTION_PLAY_STREAM);
		// Sending the URL and title makes the service play exactly this station, not the one saved
		// in the preferences.
		intent.putExtra(RadioService.FIELD_PLAYBACK_URL, channel.stream);
		intent.putExtra(RadioService.FIELD_RADIO_TITLE, channel.title);
		sendToService(intent);
	}
}
