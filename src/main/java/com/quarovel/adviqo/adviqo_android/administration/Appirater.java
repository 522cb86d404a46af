/*
 * Keeps three values in a private preferences file (launch count, first-launch time in
 * milliseconds and a stop flag), and appLaunched and the dialog's buttons share them. appLaunched
 * updates the count and start time on every call, then calls showRateDialog once both thresholds
 * hold. showRateDialog checks the context and the stop flag again before it builds the dialog.
 * Each button writes its outcome back to the same preferences, and the next appLaunched reads it.
 */
package com.quarovel.adviqo.adviqo_android.administration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quarovel.adviqo.adviqo_android.R;

/**
 * "Rate this app" prompt: counts app launches and asks for a Play Store rating once the app has
 * been launched often enough over enough days. "No thanks" and "rate" are remembered for good,
 * "later" starts counting again.
 */
public class Appirater {
    /**
     * These strings are the stored file and key names, so renaming one loses the counts already
     * saved on existing installs.
     */
    private static final String PREFS_NAME = "appirater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

    /**
     * Both limits must hold. Ten launches on the first day still wait until three days after the
     * first launch.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final long DAYS_UNTIL_PROMPT = 3;

    /**
     * Call once per app start; shows the dialog when both limits are reached.
     */
    public static void appLaunched(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        // Once the flag is set nothing is counted any more, so the stored count stays where it
        // was.
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        // On first run no count is stored, so the default 0 becomes 1. A stored first-launch time
        // of 0 means none was saved yet, so the current time is used.
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        // apply writes asynchronously, but the preferences object returns the new values to the
        // next read at once.
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        // The day limit is computed in long because DAYS_UNTIL_PROMPT is long: 3 days are
        // 259,200,000 ms after firstLaunch. Once both limits hold, every later launch shows the
        // dialog again until a button sets the flag or resets the count.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            showRateDialog(ctx);
        }
    }

    /**
     * Shows the dialog unless the user already rated or declined, or the activity is gone.
     */
    public static void showRateDialog(final Context ctx) {
        // A null context or a finishing activity gets no dialog, since the dialog needs a live
        // window.
        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            return;
        }
        final SharedPreferences prefs = getPrefs(ctx);
        // Checked again here because showRateDialog is public and can be called without going
        // through appLaunched.
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        new AlertDialog.Builder(ctx)
                .setTitle(R.string.appirater_rate_title)
                .setMessage(R.string.appirater_rate_message)
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store is opened, so prompting stops even if
                        // no store screen comes up.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        String appPackageName = ctx.getPackageName();
                        try {
                            // The market scheme needs a store app. Without one,
                            // ActivityNotFoundException is caught and the store's web page is
                            // opened instead.
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNeutralButton(R.string.appirater_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start counting again
                        prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.appirater_rate_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining sets the same flag as rating, so both end the prompt for good.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
