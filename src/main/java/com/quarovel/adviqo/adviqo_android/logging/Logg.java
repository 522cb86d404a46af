/*
 * Thin static wrapper over android.util.Log, with one method per log level and nothing added.
 */
package com.quarovel.adviqo.adviqo_android.logging;

import android.util.Log;

/**
 * App-wide log wrapper; every call goes straight to android.util.Log.
 */
public class Logg {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * There is no Throwable overload, so any exception detail has to be part of msg.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
