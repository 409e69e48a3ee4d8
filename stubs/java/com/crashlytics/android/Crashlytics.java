/*
 * STAND-IN for Crashlytics' crash reporting service, which can't be reached here: its log goes
 * to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
