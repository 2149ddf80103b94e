/*
 * On an alarm broadcast, launches RadioActivity in a fresh task carrying the broadcast's message
 * and the time it was received.
 */
package com.cydavel.animeradio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cydavel.animeradio.RadioActivity;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String MESSAGE = "message";
    public static final String TIME = "time";
    
    public static final String ON = "on";
    public static final String OFF = "off";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// An intent without extras throws here. The catch logs it and no activity is started.
    	try {
	    	Bundle extras = intent.getExtras();
	         String message = extras.getString(MESSAGE);
	    	Intent radioAlarmIntent = new Intent(context, RadioActivity.class);
	   		// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK
	   		// removes any existing activities of that task first.
	   		radioAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   		radioAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   		radioAlarmIntent.putExtra(MESSAGE, message);
	   		radioAlarmIntent.putExtra(TIME, System.currentTimeMillis());
	   		context.startActivity(radioAlarmIntent);
	   		this.clearAbortBroadcast();
    	} catch (Exception e) {
 			e.printStackTrace();
 		}
    }
}
