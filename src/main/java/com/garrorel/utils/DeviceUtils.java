/*
 * Two helpers: a UUID string built from hash codes of the telephony device id and the ANDROID_ID
 * setting, and opening a URL with an ACTION_VIEW intent.
 */
package com.garrorel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceUtils {

	public static String getDeviceId(Context c){
		final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with an empty string turns a null id into the text null, so the hashing
		// never meets a null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "";
		androidId = "" + Settings.Secure.getString(c.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Returns true only when startActivity returned normally; any exception, such as no activity
	 * for the URL, is printed and gives false.
	 */
	public static boolean openBrowser(Context c, String url){
		boolean result = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			c.startActivity(intent);
			result = true;
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

}
