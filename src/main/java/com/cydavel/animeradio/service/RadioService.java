/*
 * Runs internet radio playback and stream recording as a started Android service. Requests arrive
 * as ACTION_* intents in onStartCommand, and handleMessage turns them into calls to startPlayer,
 * stopPlayer or the StreamRecorder. Results go back out as EVENT_* broadcasts, widget updates,
 * notifications and remote-control metadata. Audio plays through the platform MediaPlayer when the
 * "use_default_player" preference is set, and through BASSMediaPlayer otherwise; failures on
 * either path reach stopPlayer(false), which posts the reconnect runnable on the main handler
 * until the "reconnect_attemps" limit. The intent handlers and player callbacks share playbackUrl,
 * currentTitle, lastSongInfo and the atomic flags, and several paths stop the service once neither
 * playback nor recording is active.
 */
package com.cydavel.animeradio.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.raldaro.apollo.utils.ApolloUtils;
import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.data.RadioChannel;
import com.cydavel.animeradio.data.RadioList;
import com.cydavel.animeradio.widget.PlayWidgetProvider;
import com.garrorel.utils.CallListener;
import com.garrorel.utils.ICallStateListener;
import com.garrorel.utils.LogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.un4seen.bass.player.BASSEventListener;
import com.un4seen.bass.player.BASSMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements ICallStateListener so that the CallListener created in onCreate can report phone
 * state changes to onCall, onOffHook and onIdle.
 */
public class RadioService extends Service implements ICallStateListener {

	/**
	 * Set when a headset is plugged in. An unplug stops playback only after a plug has been seen
	 * while this receiver was registered, so an unplugged state reported at registration does not
	 * stop the radio.
	 */
	boolean headsetPlugged = false;
	static final String TAG = "RadioService";
	static boolean inDebug = true;
	private SharedPreferences settings;

	/**
	 * Writes at warning level only while inDebug is true, and drops null messages.
	 */
	public static void log(String msg){
		if(inDebug && msg != null)
			Log.w(TAG, msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients talk to the service only through start intents and
		// the broadcasts it sends back.
		return null;
	}

	/**
	 * Dispatches on the intent action, which onStartCommand has already checked for null. An
	 * unrecognised action stops the service unless it is playing or recording.
	 */
	public void handleMessage(Intent intent) {
		log("get message "+intent.getAction());
		if(intent.getAction().equals(ACTION_PLAY_STREAM)){
			//play stream
			String url = intent.getStringExtra(FIELD_PLAYBACK_URL);
			String title = intent.getStringExtra(FIELD_RADIO_TITLE);
			// With no URL in the intent, it resumes the last URL saved in the "playbackUrl"
			// preference, or the first channel's stream if none was saved, and looks up the title
			// from RadioList.
			if(url==null)
			{
				url=settings.getString("playbackUrl", RadioList.getInstance().channels.get(0).stream);
				title = RadioList.getInstance().getChannelByUrl(url).title;
			}
			// Works as a toggle. If stream A is playing, a request for A (compared
			// case-insensitively) stops it, and a request for B switches to B through startPlayer.
			if(playbackUrl.equalsIgnoreCase(url) && isPlaying.get()){
				stopPlayer(true);
				// The service stays alive while a recording is still running.
				if(!isRecording())
					stopSelf();
			}else {
				playbackUrl = url;
				currentTitle = title;
				startPlayer();
			}
		}else if(intent.getAction().equals(ACTION_PLAY_NEXT_STREAM)){
			//play next stream
			RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
			// Steps to the next channel relative to the current playbackUrl and starts it at once;
			// startPlayer tears down whatever is playing first.
			channel = RadioList.getInstance().getNextChannel(channel,false);
			playbackUrl = channel.stream;
			currentTitle = channel.title;
			startPlayer();
		}else if(intent.getAction().equals(ACTION_PLAY_PREV_STREAM)){
			//play previous stream
			RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
			channel = RadioList.getInstance().getPrevChannel(channel,false);
			playbackUrl = channel.stream;
			currentTitle = channel.title;
			startPlayer();
		}else if(intent.getAction().equals(ACTION_STOP_PLAYBACK)){
			//stop play
			stopPlayer(true);
			if(!isRecording())
				stopSelf();
		}else if(intent.getAction().equals(ACTION_RECODR_STREAM)){
			//record stream
			if(isRecording())
				streamRecorder.stopRecording();
			else{
				// The same action both starts and stops recording. URL and filename are read only
				// when starting, and sendStartRecord and sendStopRecord report them later.
				recordingUrl = intent.getStringExtra(FIELD_RECORD_URL);
				recordingFilename = intent.getStringExtra(FIELD_RECORD_FILENAME);
				startRecording();
			}
		}else if(intent.getAction().equals(ACTION_STOP_RECORDING)){
			//stop record
			streamRecorder.stopRecording();
		}else if(intent.getAction().equals(ACTION_SEND_STATUS)){
			// A status request can itself start the service, so the service replies first and then
			// stops when it is idle.
			sendStatus();
			if(!isPlaying())
				stopSelf();
		}else if(intent.getAction().equals(ACTION_CHANGE_EQ_PARAM)){
			//change eq param
			int line = intent.getIntExtra(FIELD_EQ_LINE, 0);
			float gain = intent.getFloatExtra(FIELD_EQ_GAIN, 0);
			log("Set EQ param "+line+" to "+gain);
			// EQ changes arrive before any BASS player exists only if nothing has played through
			// it yet. loadEQ reapplies the gains stored in preferences when playback starts.
			if(bassMediaPlayer!=null)
				bassMediaPlayer.setEQParam(line, gain);
		}else
			if(intent.getAction().equals(ACTION_CHANGE_EQ_ENABLED)){
				//enabled/disable eq
				if (bassMediaPlayer != null)
					loadEQ();
			}else
				if(isPlaying() == false)
					stopSelf();
	}

	//recording

	private boolean isRecording(){
		// Recording state comes only from StreamRecorder; the service keeps no separate flag for
		// it.
		return !streamRecorder.isStopRecording();
	}

	private void startRecording() {
		streamRecorder.startRecording(recordingUrl,recordingFilename,false,recordingListener);
	}

	/**
	 * Called back by StreamRecorder. On stop, it swaps the recording notification for a result
	 * toast and ends the service if no stream is playing.
	 */
	RecordingListener recordingListener = new RecordingListener(){

		@Override
		public void onRecordingStop(String url, String filename, int filesize, boolean error) {
			showRecordCompleteNotification(filename, error);
			// Checks the playback flag rather than isPlaying(), because isPlaying() also counts
			// the recording that has just ended.
			if(!isPlaying.get())
				stopSelf();
		}

		@Override
		public void onRecordingStart(String url, String filename) {
			startRecordNotification();
		}

	};

	/**
	 * Shows the recording notification and tells listeners that recording began, using the
	 * recordingUrl and recordingFilename set in handleMessage.
	 */
	protected void startRecordNotification() {
		// 20 is the recording notification id
		showNotification(20, getString(R.string.recording), "");
		sendStartRecord();
	}

	protected void showRecordCompleteNotification(final String filename, final boolean error) {
		// Removes notification 20, which startRecordNotification created.
		notificationHelper.killNotification(20); // hide recording prompt
		sendStopRecord();
		// show the recording result as a toast on the main thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(error){
					Toast.makeText(RadioService.this, getString(R.string.recording_failed), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RadioService.this, getString(R.string.file)+" "+filename+" "+getString(R.string.recorded), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// Events

	public static final String EVENT_STATUS = "com.garrorel.radio.EVENT_STATUS";
	/**
	 * The EVENT_* actions are broadcast by the send* methods so that activities and widgets can
	 * follow playback and recording.
	 */
	public static final String EVENT_START_PLAYBACK = "com.garrorel.radio.EVENT_START_PLAYBACK";
	public static final String EVENT_STOP_PLAYBACK = "com.garrorel.radio.EVENT_STOP_PLAYBACK";
	public static final String EVENT_START_CONNECTING = "com.garrorel.radio.EVENT_START_CONNECTING";
	public static final String EVENT_START_RECORDING = "com.garrorel.radio.EVENT_START_RECORDING";
	public static final String EVENT_STOP_RECORDING = "com.garrorel.radio.EVENT_STOP_RECORDING";
	public static final String EVENT_SONG_INFO = "com.garrorel.radio.EVENT_SONG_INFO";
	public static final String EVENT_BUFFERING = "com.garrorel.radio.EVENT_BUFFERING";
	public static final String EVENT_ERROR = "com.garrorel.radio.EVENT_ERROR";

	public static final String FIELD_PLAYBACK_URL = "playbackUrl";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_RECORD_URL = "recordUrl";
	public static final String FIELD_RECORD_FILENAME = "filename";
	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_PLAYBACK = "playback";
	public static final String FIELD_RECORDING = "recording";
	public static final String FIELD_BUFFERING_PROGRESS = "buffering";

	/**
	 * Reports the URL saved in preferences rather than the playbackUrl field, so a freshly created
	 * service with an empty playbackUrl still reports the last played channel.
	 */
	private void sendStatus() {

		Intent intent = new Intent();
		intent.setAction(EVENT_STATUS);

		intent.putExtra(FIELD_PLAYBACK_URL, settings.getString("playbackUrl", RadioList.getInstance().channels.get(0).stream));
		intent.putExtra(FIELD_RADIO_TITLE, currentTitle);
		intent.putExtra(FIELD_RECORD_URL, recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);
		intent.putExtra(FIELD_SONG_INFO, lastSongInfo);
		intent.putExtra(FIELD_PLAYBACK, isPlaying.get());
		intent.putExtra(FIELD_RECORDING, isRecording());

		sendBroadcast(intent);

		// The widget shows the station and song while playing, and otherwise the app name with an
		// empty subtitle.
		if (isPlaying.get())
			sendToWidget(currentTitle, lastSongInfo);
		else
			sendToWidget(getString(R.string.app_name), "");
	}

	private void sendStartPlay() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_PLAYBACK);

		intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE, currentTitle);

		sendBroadcast(intent);
	}

	/**
	 * Besides the broadcast, the widget shows the station with a connecting message until playback
	 * starts or stops.
	 */
	private void sendStartConnecting(){
		Intent intent = new Intent();
		intent.setAction(EVENT_START_CONNECTING);

		intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE, currentTitle);

		sendBroadcast(intent);
		sendToWidget(currentTitle, getString(R.string.connecting_to_stream));
	}
	private void sendStopRecord() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STOP_RECORDING);

		intent.putExtra(FIELD_RECORD_URL, recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);

		sendBroadcast(intent);
	}
	private void sendStartRecord() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_RECORDING);

		intent.putExtra(FIELD_RECORD_URL, recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);

		sendBroadcast(intent);
	}
	/**
	 * Also resets the widget to the app name.
	 */
	private void sendStopPlay() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STOP_PLAYBACK);

		intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE, currentTitle);

		sendBroadcast(intent);

		sendToWidget(getString(R.string.app_name), "");
	}
	/**
	 * Progress comes from the BASS onBuffering callback; the MediaPlayer path does not call this.
	 */
	private void sendBuffering(long progress) {
		Intent intent = new Intent();
		intent.setAction(EVENT_BUFFERING);

		intent.putExtra(FIELD_BUFFERING_PROGRESS, progress);
		sendBroadcast(intent);
	}

	// Services API

	public static final String ACTION_PLAY_STREAM = "com.garrorel.radio.ACTION_PLAY_STREAM";
	/**
	 * The ACTION_* strings are the requests that handleMessage understands; callers send them with
	 * startService along with the FIELD_* extras.
	 */
	public static final String ACTION_PLAY_NEXT_STREAM = "com.garrorel.radio.ACTION_PLAY_NEXT_STREAM";
	public static final String ACTION_PLAY_PREV_STREAM = "com.garrorel.radio.ACTION_PLAY_PREV_STREAM";
	public static final String ACTION_STOP_PLAYBACK = "com.garrorel.radio.ACTION_STOP_PLAYBACK";
	public static final String ACTION_RECODR_STREAM = "com.garrorel.radio.ACTION_RECODR_STREAM";
	public static final String ACTION_STOP_RECORDING = "com.garrorel.radio.ACTION_STOP_RECORDING";
	public static final String ACTION_SEND_STATUS = "com.garrorel.radio.ACTION_SEND_STATUS";

	//audio equalize
	public static final String ACTION_CHANGE_EQ_PARAM = "com.garrorel.radio.ACTION_CHANGE_EQ_PARAM";
	public static final String ACTION_CHANGE_EQ_ENABLED= "com.garrorel.radio.ACTION_CHANGE_EQ_ENABLED";
	public static final String FIELD_EQ_GAIN = "eqGain";
	public static final String FIELD_EQ_LINE = "eqLine";
	public static final String FIELD_EQ_ENABLED = "eqEnabled";

	/**
	 * Receives BASS player events. onStartPlayback is the point where BASS playback counts as
	 * running; onError and onComplete feed the reconnect logic in stopPlayer.
	 */
	BASSEventListener bassEventListener = new BASSEventListener() {

		@Override
		public void onStartPlayback(){
			log("onStartPlayback");

			// Saved gains are applied on each start of playback, so values changed while stopped
			// take effect.
			loadEQ();

			// A successful connection resets the retry counter, so a later drop gets the full
			// number of reconnect attempts.
			connectionAttemps = 0;
			// Persisting the URL lets a play request without a URL, and sendStatus, fall back to
			// this channel later.
			settings.edit().putString("playbackUrl", playbackUrl).commit();

			showNotification("", "");
			isPlaying.set(true);
			sendStartPlay();

			// RemoteControlClient exists only from Ice Cream Sandwich on; initRemoteControlClient
			// creates it under the same check.
			if (ApolloUtils.hasIceCreamSandwich())
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}

		@Override
		public void onStartConnecting() {
			log("onStartConnecting");
			sendStartConnecting();
			showNotification(getString(R.string.connecting_to_stream),"");
		}

		@Override
		public void onStopPlayback() {
			log("onStopPlayback");
			sendStopPlay();
		}

		@Override
		public void onMetaInfo(String artist, String track) {
			log("onMetaInfo "+artist+" - "+track);
			playerReciveSongTitle(artist,track);
		}

		@Override
		public void onError() {
			log("onError");
			// When the preference selects the platform MediaPlayer, BASS errors are not turned
			// into reconnects here.
			if(settings.getBoolean("use_default_player", false)==false)
				stopPlayer(false);
		}

		@Override
		public void onComplete() {
			log("onComplete");
			// A live stream that ends is treated as a dropped connection, so it goes through the
			// reconnect path.
			stopPlayer(false);
		}

		@Override
		public void onBuffering(long progress) {
			sendBuffering(progress);
		}

		@Override
		public void onInitCompleted() {
			log("onInitCompleted");
		}

		@Override
		public void onReleased() {
			log("onReleased");
		}
        
    };

	/**
	 * Ducks by lowering the system music volume to a third, then restores it on regain. For
	 * example, a volume of 12 becomes 4 and is set back to 12.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		// -1 means no volume is saved. This stops a focus gain from restoring a stale level.
		int curVolume = -1;

		@Override
		public void onAudioFocusChange(int focusChange) {
			System.out.println("onAudioFocusChange " + focusChange);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && isPlaying()) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Integer division, so volumes 0 to 2 drop to 0. This changes the device's music
				// volume itself, not just this player's output.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume / 3, 0);
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && curVolume != -1) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
				curVolume = -1;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// Another app took the audio for good, so the radio stops as on an unplug.
				stopPlayer(true);
				if (!isRecording())
					stopSelf();
			}
		}
	};

	/**
	 * Non-null only while the platform MediaPlayer path is in use; the BASS path releases it.
	 */
	private MediaPlayer mediaPlayer;

	private BASSMediaPlayer bassMediaPlayer;
	/**
	 * Covers stream playback only. isPlaying() also counts recording.
	 */
	private final AtomicBoolean isPlaying = new AtomicBoolean(false);
	/**
	 * Cleared while a player is being built, released or prepared, and set again once that step
	 * finishes.
	 */
	private final AtomicBoolean playerReady = new AtomicBoolean(true);
	/**
	 * When true at onPrepared, startPlayer runs again right after preparation. Error and
	 * completion clear it so that a failed stream doesn't trigger that restart.
	 */
	private final AtomicBoolean reconnectAfterPrepare = new AtomicBoolean(false);
	/**
	 * Set by callDetect when a call interrupts playback. onIdle resumes only if it is set, and
	 * startPlayer clears it.
	 */
	private final AtomicBoolean pausedForDial = new AtomicBoolean(false);
	NotificationHelper notificationHelper;

	private PowerManager.WakeLock wakeLock;
	/**
	 * Created with the service on the main thread. Toasts and reconnect attempts are posted here,
	 * so timer-thread callers can show UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starts empty, so the first play request never matches it and always starts a player.
	 */
	private String playbackUrl = "";
	private String recordingUrl = "";
	private String recordingFilename = "";
	private String currentTitle = "";
	private String lastSongInfo = "";

	private final StreamRecorder streamRecorder = new StreamRecorder();
	/**
	 * Counts consecutive reconnect attempts. It is reset on successful start and by
	 * showStreamError.
	 */
	private int connectionAttemps = 0;

	private RemoteControlClient remoteControlClient;
	ComponentName mediaButtonReceiver;

	private CallListener callListener;
	private TelephonyManager telephonyManager;

	@Override
	public void onCreate() {
		super.onCreate();
		log("service create");
		settings = getSharedPreferences("AnimeRadio", MODE_PRIVATE);

		callListener = new CallListener(this);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call state changes go to callListener, which forwards them to the ICallStateListener
		// methods below; onDestroy removes the listener.
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running for streaming for the whole service lifetime
		// and is released only in onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag");
		wakeLock.acquire();
		notificationHelper = new NotificationHelper(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetPlugged = false;
		registerReceiver(headsetListener, filter);

		// Registered again in startPlayer, so media buttons reach this service whenever playback
		// starts.
		MediaButtonIntentReceiver.registerListener(this);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once per service lifetime, not on each start of playback, and for
		// as long as the radio plays.
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// Must run after focus is requested, since the remote control client is registered with
		// the same AudioManager.
		initRemoteControlClient();
	}

	private void initRemoteControlClient() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// don't use new APIs in versions without them
		if (ApolloUtils.hasIceCreamSandwich()) {
			mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mediaButtonReceiver);
			remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(getApplicationContext(),
					0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			am.registerRemoteControlClient(remoteControlClient);
			// Only the client below stays registered; onDestroy unregisters it.
			am.unregisterRemoteControlClient(remoteControlClient);

			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
			remoteControlClient = new RemoteControlClient(mediaPendingIntent);
			// Declares which hardware and lock-screen keys the client accepts; they arrive through
			// MediaButtonIntentReceiver.
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
					| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
					| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
			am.registerRemoteControlClient(remoteControlClient);
		}
	}

	/**
	 * Attaches every listener before setDataSource and prepareAsync are called, so preparation,
	 * errors and completion all reach this service.
	 */
	private void initMediaPlayer(){
		playerReady.set(false);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnInfoListener(infoListener);
		mediaPlayer.setOnPreparedListener(new PreparedListener());
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		playerReady.set(true);
	}


	/**
	 * Reads the "state" extra of the headset plug broadcast, where 1 means plugged; any other
	 * value counts as unplugged.
	 */
	BroadcastReceiver headsetListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra("state", 0);
			if (state == 1) {
				String name = intent.getStringExtra("name");
				log("headset plugged " + name);
				headsetPlugged = true;
			} else {
				log("headset unplugged");
				// Stopping on unplug is enabled by default and can be turned off with the
				// "stopIfUnplugged" preference.
				if (headsetPlugged && settings.getBoolean("stopIfUnplugged", true)) {
					stopPlayer(true);
					if (!isRecording())
						stopSelf();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		log("service destroy");

		unregisterReceiver(headsetListener);
		// The pending reconnect is removed before the players are released, so that it cannot
		// restart playback in a destroyed service.
		handler.removeCallbacks(reconnect);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(afChangeListener);
		if (ApolloUtils.hasIceCreamSandwich())
			am.unregisterRemoteControlClient(remoteControlClient);
		if (metaUpdateTimer != null)
			metaUpdateTimer.cancel();

		if (mediaPlayer != null)
			mediaPlayer.release();
		if (bassMediaPlayer != null)
			bassMediaPlayer.release();
		// Unregistering the phone listener is wrapped in its own try, so a failure there still
		// lets the wake lock be released below.
		try {
			if (telephonyManager != null) {
				telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
			}
			callListener = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (wakeLock != null)
				wakeLock.release();
			wakeLock = null;
			log("stop wakelock");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Persists RadioList state, which addToSongList has been updating during playback.
		RadioList.getInstance().save();
		// the service is stopping, so the playback notification is removed
		notificationHelper.killNotification(10);
		super.onDestroy();
	}

	private Timer metaUpdateTimer;
	private IcyStreamMeta icyStreamMeta;

	/**
	 * Ten seconds between ICY metadata polls on the MediaPlayer path.
	 */
	private static final int META_UPDATE_INTERVAL = 10000; // ms

	/**
	 * validStop true means a deliberate stop: notification removed, pending reconnect cancelled,
	 * stop broadcast. False means a failure, which retries after one second until the attempt
	 * limit is reached.
	 */
	private void stopPlayer(boolean validStop) {
		log("stopPlayer "+validStop);
		isPlaying.set(false);
		// A deliberate stop removes the playback notification; a failed one is reconnecting.
		if (validStop)
			notificationHelper.killNotification(10);
		else
			showNotification(getString(R.string.connecting_to_stream), "");

		// playerReady is false while the MediaPlayer is being released, and set back to true
		// afterwards.
		playerReady.set(false);

		if (ApolloUtils.hasIceCreamSandwich())
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

		if (mediaPlayer != null) {
			log("release mediaplayer");
			try {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
			log("release complete");
		}

		playerReady.set(true);

		// Every stop cancels the metadata timer; onPrepared starts a new one after a reconnect.
		if (metaUpdateTimer != null) {
			metaUpdateTimer.cancel();
			metaUpdateTimer = null;
		}
		
		if(bassMediaPlayer!=null){
			bassMediaPlayer.stop();
		}
		if (validStop) {
			handler.removeCallbacks(reconnect);
			sendStopPlay();
		}

		if (!validStop) {
			// With the default limit of 10, failures raise the counter from 0 to 10 and each
			// schedules a retry; the next failure finds 10 < 10 false and reports an error
			// instead.
			if (connectionAttemps < settings.getInt("reconnect_attemps", 10)) {
				connectionAttemps++;
				// startPlayer runs on the main thread, as the intents do; a deliberate stop or
				// destroy removes the pending reconnect.
				handler.postDelayed(reconnect, 1000);
			} else {
				showStreamError();
				sendStopPlay();
				// isPlaying() also counts recording, so an active recording keeps the service
				// alive after a stream error.
				if(!isPlaying())
					stopSelf();
			}
		}
	}

	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			startPlayer();
		}
	};

	/**
	 * Starts playbackUrl on the player chosen by preference. Any exception is routed into the
	 * failure path of stopPlayer, so it retries like a dropped stream.
	 */
	private void startPlayer(){

		// A manual or reconnect start cancels any pending resume after a phone call.
		pausedForDial.set(false);

		MediaButtonIntentReceiver.registerListener(this);

		try {
			if(settings.getBoolean("use_default_player", false)==true){
				if (mediaPlayer == null){
					initMediaPlayer();
				} else {
					// Switching streams releases the old MediaPlayer through a deliberate stop,
					// which also cancels any pending reconnect, before a new one is built.
					stopPlayer(true);
					initMediaPlayer();
				}

				// Stops BASS so that both engines are never audible at once after the preference
				// changes.
				if (bassMediaPlayer != null){
					bassMediaPlayer.stop();
				}

				sendStartConnecting();

				playerReady.set(false);
				// Preparation is asynchronous, so PreparedListener.onPrepared starts the audio and
				// marks playback as running.
				mediaPlayer.setDataSource(playbackUrl);
				mediaPlayer.prepareAsync();


			}else{
				// On the BASS path, any MediaPlayer left from the other mode is released first.
				if (mediaPlayer != null) {
					log("release mediaplayer");
					try {
						if (mediaPlayer.isPlaying())
							mediaPlayer.stop();
						mediaPlayer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mediaPlayer = null;
					log("release complete");
				}


				// The BASS player is created once and reused for later streams; onDestroy releases
				// it.
				if (bassMediaPlayer == null){
					bassMediaPlayer = new BASSMediaPlayer(RadioService.this, bassEventListener);
				}
				// An empty proxy string is passed when the "use_proxy" preference is off.
				if(settings.getBoolean("use_proxy", false)==false){
					bassMediaPlayer.play(playbackUrl,"");
				}else{
					String proxyServer = settings.getString("proxy_server", "");
					bassMediaPlayer.play(playbackUrl,proxyServer);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A stream that can't be set or started fails like one that errors: retry, then stop.
			stopPlayer(false);
		}
	}

	/**
	 * Applies ten band gains from the "eq_param_0" to "eq_param_9" preferences, or zero gain on
	 * every band when disabled. The caller must ensure bassMediaPlayer is non-null.
	 */
	private void loadEQ() {
		if (settings.getBoolean("eq_enabled", true)) {
			LogHelper.e("RadioService", "loadEQ");
			for (int i = 0; i < 10; i++)
				bassMediaPlayer.setEQParam(i, settings.getFloat("eq_param_" + i, 0));
		} else {
			for (int i = 0; i < 10; i++)
				bassMediaPlayer.setEQParam(i, 0);
		}
	}

    /**
     * Last buffering percent reported by the MediaPlayer, or -1 before any report.
     */
    int currentBuffer = -1;
    MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener(){

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if(currentBuffer!=percent){
                currentBuffer = percent;
            }
            if(percent>50){
                if(!mp.isPlaying()){
                }
            }
        }

    };

    /**
     * Called on the MediaPlayer path once prepareAsync finishes. It starts audio, records success
     * like onStartPlayback does, and begins polling stream metadata.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            log("onPrepared");

            mp.start();
            playerReady.set(true);

            connectionAttemps = 0;
            settings.edit().putString("playbackUrl", playbackUrl).commit();

            isPlaying.set(true);
            sendStartPlay();

            showNotification("", "");

            try {
                // Song titles on this path come from polling ICY metadata on a Timer thread,
                // starting at once and repeating every META_UPDATE_INTERVAL. A malformed URL only
                // disables titles.
                icyStreamMeta = new IcyStreamMeta(new URL(playbackUrl));
                metaUpdateTimer = new Timer();
                metaUpdateTimer.schedule(new MetaUpdateTask(), 0, META_UPDATE_INTERVAL);
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (reconnectAfterPrepare.get()) {
                log("reconnectAfterPrepare");
                reconnectAfterPrepare.set(false);
                startPlayer();
            }

        }

    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener; the retry happens once through stopPlayer.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener(){


        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            log("onError");
            reconnectAfterPrepare.set(false);
            stopPlayer(false);
            return true;
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            log("onCompletion ");
            reconnectAfterPrepare.set(false);
            stopPlayer(false);
        }

    };

    /**
     * Logs buffering and metadata notices and claims them as handled.
     */
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what){
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    log("MEDIA_INFO_BUFFERING_START "+extra);
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    log("MEDIA_INFO_METADATA_UPDATE "+extra);
                    break;
            }
            return true;
        }

    };

    /**
     * Runs on the Timer thread, so playerReciveSongTitle and its broadcasts run off the main
     * thread here. A failed poll is skipped until the next tick.
     */
    class MetaUpdateTask extends TimerTask{

        @Override
        public void run() {
            try {
                icyStreamMeta.refreshMeta();
                playerReciveSongTitle(icyStreamMeta.getStreamTitle(), "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null intent or action arrives when the system restarts the sticky service; it is kept only
     * if playback or recording is still active.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand "+intent);
		if (intent != null && intent.getAction() != null)
			handleMessage(intent); // local intent
		else{
			if(isPlaying() == false){
				stopSelf();
				return START_NOT_STICKY;
			}
		}

	    return START_STICKY;
	}

	/**
	 * True while a stream plays or a recording runs. Most stop checks use this to decide whether
	 * the service may end.
	 */
	public boolean isPlaying() {
		return isPlaying.get() || isRecording();
	}

	/**
	 * The channel logo comes from the ImageLoader disk cache, with the bundled default image as a
	 * fallback. Only id 10 (playback) or 20 (recording) builds a notification; other ids do
	 * nothing.
	 */
	private void showNotification(int notificationId, String artist, String track) {
		RadioChannel currentChannel = RadioList.getInstance().getChannelByUrl(playbackUrl);
		File imageFile = ImageLoader.getInstance().getDiskCache().get(currentChannel.logo);
		Bitmap image = null;
		if (imageFile.exists())
		 image = BitmapFactory.decodeFile(imageFile.getPath());
		if (image == null) 
			image = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);

		// 10 is the playback notification, 20 the recording one
		if (notificationId == 10)
			notificationHelper.buildNotification(currentTitle, artist, track, image, true);
		else if (notificationId == 20)
			notificationHelper.buildRecordingNotification(currentTitle, artist, image);
	}

	private void showNotification(String artist, String track) {
		showNotification(10, artist, track);
	}

	/**
	 * Resets the retry counter so that the next manual start gets the full number of attempts. The
	 * toast is posted to the main handler because callers may run off it.
	 */
	private void showStreamError() {
		connectionAttemps = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only an active stream is marked for resume, so a call that arrives while stopped does not
	 * start playback afterwards.
	 */
	private void callDetect() {
		if (isPlaying.get()) {
			pausedForDial.set(true);
			stopPlayer(true);
		}
	}

	/**
	 * Null song info is ignored. Otherwise it updates the widget and song history and broadcasts
	 * EVENT_SONG_INFO.
	 */
	protected void sendSongName(String info) {
		if (info != null) {
			sendToWidget(currentTitle, info);
			addToSongList(info);
			Intent intent = new Intent();
			intent.setAction(EVENT_SONG_INFO);

			intent.putExtra(FIELD_SONG_INFO, info);
			sendBroadcast(intent);
		}
	}

	/**
	 * Splits at the first " - ". For example, "Artist - Song" becomes title "Artist" and track
	 * "Song"; text without the separator becomes the title with an empty track. The entry is
	 * stamped with the current HH:mm and the station title.
	 */
	private void addToSongList(String songName) {
		String title;
		String track;
		if (songName.indexOf(" - ") != -1) {
			title = songName.substring(0, songName.indexOf(" - "));
			track = songName.substring(songName.indexOf(" - ") + 3);
		} else {
			title = songName;
			track = "";
		}
		String time = new SimpleDateFormat("HH:mm").format(new Date());
		RadioList.getInstance().addSong(title, track, time, currentTitle);
	}

	/**
	 * The widget receives the logo key as "imageUrl". The bitmap decoded from the disk cache, or
	 * the default image, becomes the remote-control artwork.
	 */
	private void sendToWidget(String title, String info) {
		Intent widgetUpdateIntent = new Intent(RadioService.this,
				PlayWidgetProvider.class);
		widgetUpdateIntent.setAction("com.garrorel.radio.ACTION_WIDGET_UPDATE");
		widgetUpdateIntent.putExtra(RadioService.FIELD_RADIO_TITLE, title);
		widgetUpdateIntent.putExtra(RadioService.FIELD_SONG_INFO, info);
		int imageId = 0;
		RadioChannel currentChannel = RadioList.getInstance().getChannelByUrl(
				playbackUrl);
		if (currentChannel.logo != null) {
			imageId = getResources().getIdentifier(currentChannel.logo, "drawable", getPackageName());
		}

		if (imageId == 0)
			imageId = R.drawable.default_image;

		widgetUpdateIntent.putExtra("imageUrl", currentChannel.logo);

		sendBroadcast(widgetUpdateIntent);
		File imageFile = ImageLoader.getInstance().getDiskCache().get(currentChannel.logo);
		Bitmap image = BitmapFactory.decodeFile(imageFile.getPath());
		if (image == null)
			image = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
		bluetoothNotifyChange(title, info, image);
	}

	/**
	 * Sends the station as artist and the song as title, with duration -1 because a live stream
	 * has no length.
	 */
	private void bluetoothNotifyChange(String title, String info, Bitmap image) {

		if (ApolloUtils.hasIceCreamSandwich()) {
			remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, title)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, info)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, image)
					.apply();
		}

	}

	/**
	 * Both ringing and off-hook stop a playing stream through callDetect.
	 */
	@Override
	public void onCall() {
		LogHelper.e("RadioService", "onCall");
		callDetect();
	}

	@Override
	public void onOffHook() {
		LogHelper.e("RadioService", "onOffHook");
		callDetect();
	}

	/**
	 * Resumes the stream that callDetect stopped, once the phone is idle again.
	 */
	@Override
	public void onIdle() {
		LogHelper.e("RadioService", "onIdle");
		if (pausedForDial.get())
			startPlayer();
	}

	/**
	 * Joins artist and track with " - " when a track exists: "A" and "B" give "A - B", while "A"
	 * with an empty track gives "A". The result is broadcast, added to history and shown in the
	 * notification.
	 */
	public void playerReciveSongTitle(String artistName, String trackName){
		lastSongInfo = artistName + (TextUtils.isEmpty(trackName) ? "" : (" - " + trackName));
		sendSongName(lastSongInfo);
		showNotification(artistName, trackName);
	}

	/**
	 * Only the "StreamTitle" key, matched case-insensitively, updates the song title; every pair
	 * is logged.
	 */
	public void playerMetadata(String key, String value) {
		if (key != null && key.equalsIgnoreCase("StreamTitle")) {
			playerReciveSongTitle(value, "");
		}
		log("meta " + key + " " + value);
	}
}
