/*
 * Stand-in for AppsFlyer's SDK, an attribution service that is not rebuilt:
 * it writes each event and its values to the log.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    static final String TAG = "AppsFlyer";

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // This only logs, whereas the real SDK sends the event to AppsFlyer.
        Log.e(TAG, eventName + " " + eventValues);
    }
}
