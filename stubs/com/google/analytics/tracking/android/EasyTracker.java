/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves. It holds only the
 * members the app calls and sends nothing anywhere: each event is written to the log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void send(Map<String, String> params) {
        Log.i("EasyTracker", params.toString());
    }
}
