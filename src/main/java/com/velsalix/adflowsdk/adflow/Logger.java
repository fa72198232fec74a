package com.velsalix.adflowsdk.adflow;

import android.util.Log;

/**
 * The SDK's log calls, written through android.util.Log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
