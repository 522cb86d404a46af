/*
 * Tests two start-up prompts: the rating prompt, whose counters live in the "appirater" shared
 * preferences, and the blocking update dialog driven by the server config's minBuildNumber. Before
 * each launch, startAfter writes a start count and a first-start time into those preferences. When
 * starts is negative it leaves them as the previous launch left them, so the count runs on. The
 * update test changes the server config, reads it into Prefs, and restores the old values in
 * finally before launching SplashScreen, so the server keeps its original config.
 */
package com.quarovel.adviqo.adviqo_android.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromptsTest extends AppTestBase {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    static boolean promptShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may come from an earlier start and already be dismissed, hence the
        // isShowing check.
        return d != null && d.isShowing();
    }

    /** A start of the app after the given number of starts, the first of them daysAgo days ago. */
    static void startAfter(SharedPreferences rater, long starts, long daysAgo) throws Exception {
        if (starts >= 0) {
            // commit() writes synchronously, so the launch reads the new values. daysAgo 4, for
            // example, sets the first launch 345600000 ms back.
            rater.edit().putLong("launch_count", starts).putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
        }
        launchApp(true);
    }

    @Test
    public void ratePromptAppearsOnTheTenthStartAfterThreeDaysAndRemembersTheAnswer() throws Exception {
        signedInUser(true, 0);
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("appirater", Context.MODE_PRIVATE);
        // Nine earlier starts make this the tenth, but the first start was only 2 days ago.
        startAfter(rater, 9, 2);
        assertFalse("3 days not yet over", promptShown());
        // Eight earlier starts four days ago make this only the ninth start.
        startAfter(rater, 8, 4);
        assertFalse("9th start", promptShown());
        // Keeps the counters left by the previous launch, so this is the tenth start after more
        // than three days.
        startAfter(rater, -1, 0);
        assertTrue("10th start", promptShown());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // later
        idleFor(100);
        startAfter(rater, -1, 0);
        // After "later" the next start shows no prompt.
        assertFalse("counting again", promptShown());

        // Twenty starts over ten days is well past both limits, so the prompt shows again.
        startAfter(rater, 20, 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // rate
        idleFor(100);
        // Rating opens the store page for this package.
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        startAfter(rater, 20, 10);
        // The same counters no longer bring a prompt once the user has rated.
        assertFalse("rated: never again", promptShown());
    }

    @Test
    public void minimumBuildAboveTheAppsShowsABlockingUpdateDialog() throws Exception {
        JSONObject params = master("GET", "config", null).getJSONObject("params");
        int min = params.getInt("minBuildNumber");
        // The current minimum must be at most 804 for the first splash to show no dialog.
        assertTrue(min <= 804);
        inBackground(BackendCalls::readParseConfig); // as HelpFragment and RegisterActivity do
        assertEquals(min, Prefs.getMinBuildNumber());
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(promptShown());

        String reason = "{\"title\":\"New app\",\"version\":\"2.0\",\"text\":\"Please update.\"}";
        // Raises the minimum to 805 and sets the dialog text as a JSON string.
        master("PUT", "config", new JSONObject().put("params", new JSONObject().put("minBuildNumber", 805).put("updateReasonJson", reason)));
        try {
            inBackground(BackendCalls::readParseConfig);
        } finally {
            master("PUT", "config", new JSONObject().put("params", new JSONObject().put("minBuildNumber", min)
                    .put("updateReasonJson", params.getString("updateReasonJson"))));
        }
        Robolectric.buildActivity(SplashScreen.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("New app", shadowOf(d).getTitle().toString());
        // The message joins the text and the version with three spaces.
        assertEquals("Please update.   2.0", shadowOf(d).getMessage().toString());
        // The dialog cannot be cancelled, so back does not dismiss it.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
