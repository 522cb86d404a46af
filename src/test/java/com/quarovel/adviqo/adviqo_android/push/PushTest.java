/*
 * Feeds Parse-style push broadcasts to the app and checks what each kind of push leads to: the
 * notification shown under a given id, the title, text, action and extras of the intent it opens,
 * the stored badge counts and prefs, and how many refresh-call local broadcasts were sent. The
 * first test keeps the app in the background and needs no server. The second signs in a user,
 * creates a reader on the server and opens MainActivity to see which pushes are shown in the app
 * instead of as notifications.
 */
package com.quarovel.adviqo.adviqo_android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.start.RatingDialog;
import com.quarovel.adviqo.adviqo_android.ui.start.SplashScreen;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class PushTest extends AppTestBase {
    private Application app;
    private NotificationManager nm;
    private int refreshCall;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                refreshCall++;
            }
        }, new IntentFilter(PushManager.LOCAL_BROADCAST_REFRESH_CALL));
    }

    /** Hands the push to the app as Parse's PushRouter does: a RECEIVE broadcast with the JSON data. */
    private void push(JSONObject data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // The broadcast is delivered on the paused main looper, so it must be idled before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject adviqo(String u, String... keyValues) throws Exception {
        JSONObject o = new JSONObject().put("action", "com.adviqo").put("u", u);
        for (int i = 0; i < keyValues.length; i += 2) o.put(keyValues[i], keyValues[i + 1]);
        return o;
    }

    /**
     * chat("senderA1", "CHAT_MSG", "Anna", "Hello there") puts loc-args ["Anna","Hello there"]
     * under aps.alert, and the test expects these to become the notification's title and text.
     */
    static JSONObject chat(String senderId, String locKey, String... args) throws Exception {
        JSONObject alert = new JSONObject().put("loc-key", locKey).put("loc-args", new JSONArray(args));
        return adviqo("adviqo://chat/sender/" + senderId).put("aps",
                new JSONObject().put("alert", alert).put("badge", 1).put("sound", "default"));
    }

    /**
     * Null when no notification with this id is showing, which the assertNull checks rely on.
     */
    private Notification note(int id) {
        return shadowOf(nm).getNotification(id);
    }

    /**
     * The intent saved inside the notification's PendingIntent, which is what a tap would deliver.
     */
    private Intent opens(int id) {
        return shadowOf(note(id).contentIntent).getSavedIntent();
    }

    private void assertNote(int id, String title, String text, String action) {
        assertEquals(title, shadowOf(note(id)).getContentTitle());
        assertEquals(text, shadowOf(note(id)).getContentText());
        assertEquals(MainActivity.class.getName(), opens(id).getComponent().getClassName());
        assertEquals(action, opens(id).getAction());
    }

    @Test
    public void eachPushTypeDoesWhatItSays() throws Exception {
        // With isActive false, every push below is expected to become a notification rather than
        // be handled by an open screen.
        MainActivity.isActive = false; // the app is in the background

        push(chat("senderA1", "CHAT_MSG", "Anna", "Hello there"));
        push(chat("senderB2", "CHAT_IMG", "Bert"));
        // Counts are kept per sender and in total: one message from each of two senders gives 1
        // for senderA1 and 2 overall.
        assertEquals(1, PushPreferences.getChatBudge("senderA1"));
        assertEquals(2, PushPreferences.getChatBudge());
        // A chat notification's id is its sender id's hashCode, so each sender gets its own
        // notification.
        assertNote("senderA1".hashCode(), "Anna", "Hello there", "showChat");
        assertNote("senderB2".hashCode(), "Bert", app.getString(R.string.push_notification_text_for_image_message), "showChat");
        // each chat notification opens its own sender's chat
        assertEquals("senderA1", opens("senderA1".hashCode()).getStringExtra("args_reader"));
        assertTrue(opens("senderA1".hashCode()).getBooleanExtra("app_opened_with_push", false));
        assertEquals("senderB2", opens("senderB2".hashCode()).getStringExtra("args_reader"));

        // A rate push stores the reader to rate, sends a refresh broadcast and shows notification
        // 76 carrying the reader id.
        push(adviqo("adviqo://rate/sender/r1", "reader_user_id", "readerU1", "name", "Clara", "call_request_id", "c1"));
        assertEquals("readerU1", Prefs.getReaderToRate());
        assertTrue(refreshCall > 0);
        assertNote(76, "Rate your reader on " + app.getString(R.string.app_name), "How was your conversation with Clara?", "show_rating");
        assertEquals("readerU1", opens(76).getStringExtra("extra_reader"));

        push(adviqo("adviqo://randChat/sender/r2", "random_chat_id", "rc1", "name", "Dora", "reader_user_id", "readerU2"));
        // The random-chat notification is not posted at once; it appears only after 3 s of
        // main-looper time have passed.
        assertNull(note(77));
        idleFor(3000);
        assertNote(77, "A reader took your question", "Dora is answering your question.", "check_chat_update");
        assertEquals("rc1", opens(77).getStringExtra("random_chat_id"));
        assertEquals("readerU2", opens(77).getStringExtra("args_reader"));

        // The timed_out push sends exactly one refresh broadcast at once, and its notification
        // replaces id 77 only after 7 s.
        int before = refreshCall;
        push(adviqo("adviqo://timed_out/x", "call_request_id", "c2"));
        assertEquals(before + 1, refreshCall);
        idleFor(7000);
        assertNote(77, "Callback timed out", "No reader could call you back in time.", "showCall");

        push(adviqo("adviqo://state/x", "name", "Emil", "type", "chat"));
        idleFor(3000);
        assertNote(77, "Emil went offline", "Your question will be answered later.", "showChatHistory");
        push(adviqo("adviqo://state/x", "name", "Emil", "type", "call"));
        idleFor(3000);
        assertNote(77, "Emil went offline", "Your callback request was cancelled.", "showCall");

        push(adviqo("adviqo://missed_call/x", "call_request_id", "c3", "name", "Fritz"));
        idleFor(7000);
        assertNote(77, "Missed call", "You missed a call from Fritz.", "showCall");
        // The four pushes since before (timed_out, the two state pushes and missed_call) together
        // must have sent at least four refresh broadcasts.
        assertTrue(refreshCall >= before + 4);

        // A push with no com.adviqo action still becomes notification 12, titled with the app
        // name, and its intent has no action.
        push(new JSONObject().put("alert", "News for everyone"));
        assertNote(12, app.getString(R.string.app_name), "News for everyone", null);

        // restart: the next screen that starts restarts the app (SplashScreen in 700 ms)
        push(adviqo("adviqo://restart/x"));
        // The restart push only sets a flag. The next SplashScreen that starts clears it, kills
        // the process and schedules an alarm that starts SplashScreen again.
        assertTrue(Prefs.isRestartNeeded());
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(Prefs.isRestartNeeded());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(SplashScreen.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushesWhileTheAppIsOpenAndDroppedOnes() throws Exception {
        // The signed-in user has a profile and 100 credits. The second user made next with the
        // master key becomes the reader Anna through the Reader row that points to it.
        signedInUser(true, 100);
        String anna = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        master("POST", "classes/Reader", new JSONObject().put("nickName", "Anna").put("online_state", 1)
                .put("chatSupport", true).put("responseTimeChat", 600000).put("responseTimeCall", 600000)
                .put("user", ptr("_User", anna)));
        MainActivity.isActive = false;
        Prefs.setHelpScreenAlreadyShown(true);
        Prefs.showFirstChatPopup(false);

        // a malformed chat push (no sound) and a call push are dropped
        JSONObject noSound = chat(anna, "CHAT_MSG", "Anna", "Hi");
        // Without aps.sound the chat push is expected to be dropped, as is the call push: no count
        // and no notification.
        noSound.getJSONObject("aps").remove("sound");
        push(noSound);
        push(adviqo("adviqo://call/sender/" + anna, "name", "Anna"));
        assertEquals(0, PushPreferences.getChatBudge());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // tapping the chat notification opens that chat, which clears its unread count
        push(chat(anna, "CHAT_MSG", "Anna", "Hello"));
        Intent tap = opens(anna.hashCode());
        // Cancelling here means any notification seen later comes from a push sent after this
        // point.
        nm.cancelAll();
        // Starting MainActivity with the tapped intent should open ChatMessageFragment for Anna
        // and reset her count to 0.
        ActivityController<MainActivity> mac = Robolectric.buildActivity(MainActivity.class, tap).setup().visible();
        MainActivity main = mac.get();
        waitFor("chat read", () -> main.getFragmentManager().findFragmentById(R.id.frag_place1) instanceof ChatMessageFragment
                && PushPreferences.getChatBudge(anna) == 0, 20000);

        // the open chat takes its sender's next message; another sender still gets a notification
        push(chat(anna, "CHAT_MSG", "Anna", "Still there?"));
        // While that chat is open, Anna's next message gives no notification and her count stays
        // at 0.
        assertNull(note(anna.hashCode()));
        waitFor("chat reloaded", () -> PushPreferences.getChatBudge(anna) == 0, 20000);
        push(chat("otherSender", "CHAT_MSG", "Bert", "Me too"));
        assertNote("otherSender".hashCode(), "Bert", "Me too", "showChat");
        assertEquals(1, PushPreferences.getChatBudge("otherSender"));

        // with the app open, a rate push opens the rating dialog instead of a notification
        push(adviqo("adviqo://rate/sender/x", "reader_user_id", anna, "name", "Anna"));
        // Skips started activities until the one whose action is show_rating, which is then
        // delivered to the open MainActivity as a new intent.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && !"show_rating".equals(next.getAction())) ;
        mac.newIntent(next);
        waitFor("rating dialog", () -> main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RatingDialog), 10000);
        // With the app open, the rate push shows RatingDialog, and notification 76 is never
        // posted.
        assertNull(note(76));
    }
}
