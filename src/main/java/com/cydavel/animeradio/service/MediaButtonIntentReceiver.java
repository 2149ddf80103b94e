/*
 * registerListener hands this class to AudioManager as the media-button receiver. onReceive then
 * keeps only key-down media-button events and starts RadioService with the matching action,
 * returning early for any other key.
 */
package com.cydavel.animeradio.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns media-button presses into RadioService actions.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	public static void registerListener(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The receiver is named by component, so the system creates this class for each press
		// rather than calling a live instance.
		am.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName()));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only ACTION_DOWN is handled, so one press (a down followed by an up) starts the service
		// once, not twice.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
			return;
		String action;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// Play/pause and the headset hook map to play, like the play key, so these keys never
			// stop playback here.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				action = RadioService.ACTION_PLAY_STREAM;
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				action = RadioService.ACTION_STOP_PLAYBACK;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				action = RadioService.ACTION_PLAY_NEXT_STREAM;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				action = RadioService.ACTION_PLAY_PREV_STREAM;
				break;
			// Any other key code returns without starting the service.
			default:
				return;
		}
		context.startService(new Intent(context, RadioService.class).setAction(action));
	}
}
