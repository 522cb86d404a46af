package com.quarovel.adviqo.adviqo_android.administration;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;

/**
 * Static access to the application context, the current user's profile and resources.
 * "WC" (wildcard) methods resolve a second string id and format it into the first string.
 */
public class AQContext {

    /**
     * Created on the first getProfile call and kept for the rest of the process.
     */
    private static MyProfile sProfile;

    /**
     * Null until GenericGlobalsApplication.onCreate has run, so every resource getter below
     * depends on it.
     */
    public static Context getContext() {
        return GenericGlobalsApplication.INSTANCE;
    }

    public static synchronized MyProfile getProfile() {
        if (sProfile == null) {
            sProfile = new MyProfile();
        }
        return sProfile;
    }

    public static String getResString(int stringResId) {
        return getContext().getString(stringResId);
    }

    /**
     * The first string must hold a format specifier: e.g. "Hello %s" with the wildcard string
     * "World" gives "Hello World".
     */
    public static String getResStringWC(int stringResId, int wildcardStringResId) {
        return String.format(getResString(stringResId), getResString(wildcardStringResId));
    }

    public static Spanned getResStringAsHTML(int stringResId) {
        return Html.fromHtml(getResString(stringResId));
    }

    public static Spanned getResStringAsHTML(int stringResId, int wildcardStringResId) {
        return Html.fromHtml(getResStringWC(stringResId, wildcardStringResId));
    }

    public static Spanned getResStringAsHTML(int stringResId, String... wildcards) {
        return Html.fromHtml(String.format(getResString(stringResId), (Object[]) wildcards));
    }

    public static float getDimension(int dimenResId) {
        return getContext().getResources().getDimension(dimenResId);
    }

    /**
     * Parse objects are not pinned to the local datastore.
     */
    public static boolean useLocalDatabase() {
        // AQApp reads this before Parse.initialize; with false the local datastore is never
        // enabled.
        return false;
    }
}
