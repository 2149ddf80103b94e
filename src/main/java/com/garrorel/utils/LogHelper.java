/*
 * Forwards error messages to Android's Log.e under the caller's tag.
 */
package com.garrorel.utils;

import android.util.Log;

public final class LogHelper {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
