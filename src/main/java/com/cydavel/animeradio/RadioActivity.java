package com.cydavel.animeradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydavel.animeradio.alarm.AlarmReceiver;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.RadioChannel;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.service.RadioService;

import java.text.SimpleDateFormat;
import java.util.Date;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * The player screen: its buttons send RadioService its actions. Started by the alarm, it turns
 * the radio on or off.
 */
public class RadioActivity extends Activity {

	@BindView(R.id.btnPlay) ImageButton btnPlay;
	@BindView(R.id.btnStop) ImageButton btnStop;
	@BindView(R.id.btnRec) ImageButton btnRecord;
	@BindView(R.id.btnNext) ImageButton btnNext;
	@BindView(R.id.btnPrev) ImageButton btnPrev;
	@BindView(R.id.btnRandom) ImageButton btnRandom;
	@BindView(R.id.ivFAB) ImageView ivFAB;
	private Unbinder unbinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio);
		unbinder = ButterKnife.bind(this);

		String alarm = getIntent().getStringExtra(AlarmReceiver.MESSAGE);
		if (AlarmReceiver.ON.equals(alarm))
			sendToService(new Intent(RadioService.ACTION_PLAY_STREAM));
		else if (AlarmReceiver.OFF.equals(alarm))
			sendToService(new Intent(RadioService.ACTION_STOP_PLAYBACK));
	}

	@Override
	protected void onDestroy() {
		unbinder.unbind();
		super.onDestroy();
	}

	/**
	 * The station the service last started, or the first channel.
	 */
	private RadioChannel currentChannel() {
		String url = getSharedPreferences(AppSetup.PREFS_NAME, MODE_PRIVATE).getString(RadioService.FIELD_PLAYBACK_URL, "");
		return RadioList.getInstance().getChannelByUrl(url);
	}

	private void sendToService(Intent intent) {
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
		RadioChannel channel = RadioList.getInstance().getRandomChannel(false, currentChannel());
		Intent intent = new Intent(RadioService.ACTION_PLAY_STREAM);
		intent.putExtra(RadioService.FIELD_PLAYBACK_URL, channel.stream);
		intent.putExtra(RadioService.FIELD_RADIO_TITLE, channel.title);
		sendToService(intent);
	}
}
