/*
 * Thin wrapper over android.util.Log: the single-argument methods use the GameWorks tag, while
 * Log(tag, msg) lets the caller pick one.
 */
package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

public class GLog {

    private static final String TAG = "GameWorks";

    public static void Log(String msg) {
        Log.d(TAG, msg);
    }

    public static void Log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }
}
