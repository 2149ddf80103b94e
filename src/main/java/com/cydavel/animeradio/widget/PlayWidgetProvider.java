/*
 * onUpdate asks RadioService for its status. ACTION_WIDGET_UPDATE broadcasts that carry a title
 * and a song come back to onReceive, which builds one RemoteViews and pushes it to every instance
 * of this widget. All other broadcasts go to AppWidgetProvider's own handling, which is what calls
 * onUpdate.
 */
package com.cydavel.animeradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cydavel.animeradio.base.R;
import com.cydavel.animeradio.service.RadioService;

/**
 * Shows the station and song that RadioService sends; its button plays or stops the radio.
 */
public class PlayWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_WIDGET_UPDATE = "com.garrorel.radio.ACTION_WIDGET_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// The views are rebuilt whole on each update, so both texts must come in every
			// broadcast; a missing extra shows as empty text.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play);
			views.setTextViewText(R.id.tvWidgetTitle, intent.getStringExtra(RadioService.FIELD_RADIO_TITLE));
			views.setTextViewText(R.id.tvWidgetSong, intent.getStringExtra(RadioService.FIELD_SONG_INFO));
			Intent play = new Intent(context, RadioService.class).setAction(RadioService.ACTION_PLAY_STREAM);
			// The click intent is attached again each time because updateAppWidget replaces the
			// whole view set. The button always sends the play action.
			views.setOnClickPendingIntent(R.id.btnWidgetPlay, PendingIntent.getService(context, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
			// Every id of this provider is updated, not only the ids passed to the last onUpdate.
			manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class)), views);
		} else {
			// Passing other broadcasts on keeps AppWidgetProvider's normal handling of updates,
			// deletions and similar events.
			super.onReceive(context, intent);
		}
	}

	/**
	 * The service answers with its status, which updates the widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, RadioService.class).setAction(RadioService.ACTION_SEND_STATUS));
	}
}
