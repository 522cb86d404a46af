/*
 * STAND-IN for Flurry Analytics' FlurryAgent (com.flurry.android:analytics), not the real SDK:
 * the served Flurry 12.x no longer has the session API this app uses (onStartSession(Context,
 * String), onEndSession, setLogEnabled). Only the four members the app calls; everything is
 * logged through android.util.Log and nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent(stand-in)";

    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /**
     * apiKey is ignored, while the real agent starts a session under this key.
     */
    public static void onStartSession(Context context, String apiKey) {
        log("onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        log("logEvent " + eventId);
    }

    private static void log(String msg) {
        if (sLogEnabled) {
            Log.d(TAG, msg);
        }
    }
}
