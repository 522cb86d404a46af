package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.RandomChooserFrag;
import com.quarovel.adviqo.adviqo_android.ui.register.ProfileRegisterFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class CallbackTest extends AppTestBase {

    /** A reader (backend side): online_state, call support, own call response time of 25 min. */
    public static String reader(String name, int onlineState) throws Exception {
        String userId = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        return master("POST", "classes/Reader", new JSONObject().put("nickName", name)
                .put("user", pointer("_User", userId))
                .put("online_state", onlineState).put("callSupport", true).put("chatSupport", true)
                .put("gender", 1).put("responseTimeCall", 25 * 60000)).getString("objectId");
    }

    /** The user's CallRequests on the server. */
    public static JSONArray callRequests(User u) throws Exception {
        String where = new JSONObject().put("user", pointer("_User", u.getObjectId())).toString();
        return master("GET", "classes/CallRequest?order=createdAt&where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** Signs in, reads the config as registration does, and starts the app at MainActivity with the credits known. */
    public static MainActivity start(boolean profileDone, int credits) throws Exception {
        signedInUser(profileDone, credits);
        Thread t = new Thread(BackendCalls::readParseConfig);
        t.start();
        t.join();
        MainActivity main = launchApp(true);
        waitFor("credits", () -> AQContext.getProfile().getCredits_cached() == credits, 10000);
        return main;
    }

    public static Fragment current(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frag_place1);
    }

    /** Opens a reader's details as the lists do and waits until its buttons are wired. */
    public static View details(MainActivity main, String readerId) throws Exception {
        main.showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(readerId, false));
        waitFor("reader details", () -> current(main) instanceof ReaderDetailsFragment && current(main).getView() != null
                && current(main).getView().findViewById(R.id.reader_details_complete).getVisibility() == View.VISIBLE, 10000);
        return current(main).getView().findViewById(R.id.scene).findViewById(R.id.btn_reader_details_call);
    }

    /** Runs Parse's blocking calls off the main thread, as the app does. */
    public static void inBackground(Callable<Object> work) throws Exception {
        FutureTask<Object> task = new FutureTask<>(work);
        new Thread(task).start();
        task.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void dedicatedCallbackFromReaderDetails() throws Exception {
        String readerId = reader("Mira", 1);
        MainActivity main = start(true, 100);
        details(main, readerId).performClick();
        idleFor(100);

        // a new user first gets the first-call popup; continue starts the search (its endless animation
        // lets Robolectric's clock run on while it is shown, so its 1 s + 3 s pass during the waits)
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_continue_button).performClick();
        waitFor("request saved", () -> callRequests(User.getCurrentUser()).length() == 1, 10000);
        JSONObject cr = callRequests(User.getCurrentUser()).getJSONObject(0);
        assertEquals("not-started", cr.getString("callState"));
        assertFalse(cr.getBoolean("randomRequest"));
        assertEquals(readerId, cr.getJSONObject("reader").getString("objectId"));

        waitFor("found screen", () -> current(main) instanceof CallBackFoundFrag, 10000);
        View found = current(main).getView();
        waitFor("reader shown", () -> "Mira".equals(((TextView) found.findViewById(R.id.callback_found_reader_name)).getText().toString()), 10000);
        assertEquals("Average wait time: about 25 minutes",
                ((TextView) found.findViewById(R.id.callback_found_subtitle2)).getText().toString());
        assertFalse(AQContext.getProfile().showTryForFree(false));

        found.findViewById(R.id.callback_found_btn_my_callbacks).performClick();
        idleFor(100);
        assertTrue(current(main) instanceof CallHistoryFragment);
    }

    @Test
    public void randomCallbackFromChooserThenAlreadyRequested() throws Exception {
        MainActivity main = start(true, 100);
        Prefs.showFirstCallPopup(false);
        main.showFragment(RandomChooserFrag.class, null);
        idleFor(100);
        current(main).getView().findViewById(R.id.btn_random_call).performClick();
        waitFor("found screen", () -> current(main) instanceof CallBackFoundFrag, 15000);
        View found = current(main).getView();
        assertEquals("Average wait time: about 10 minutes", // avgWaitTimeCallMinutes of the config
                ((TextView) found.findViewById(R.id.callback_found_subtitle2)).getText().toString());
        assertEquals(R.drawable.avatar_unisex, shadowOf(((ImageView) found.findViewById(R.id.callback_found_reader_image))
                .getDrawable()).getCreatedFromResId());
        JSONArray crs = callRequests(User.getCurrentUser());
        assertEquals(1, crs.length());
        assertTrue(crs.getJSONObject(0).getBoolean("randomRequest"));
        assertFalse(crs.getJSONObject(0).has("reader"));
        assertEquals("not-started", crs.getJSONObject(0).getString("callState"));

        // a second random call while that one is pending is refused
        main.onBackPressed();
        idleFor(100);
        assertTrue(current(main) instanceof RandomChooserFrag);
        current(main).getView().findViewById(R.id.btn_random_call).performClick();
        idleFor(100);
        assertEquals("You have already asked for a callback.", toast());
        assertTrue(current(main) instanceof RandomChooserFrag);
        assertEquals(1, callRequests(User.getCurrentUser()).length());
    }

    /** Each of MainActivity's checks before a call, in its order; the last one passes them all. */
    @Test
    public void callGateChecks() throws Exception {
        String readerId = reader("Mira", 1);
        MainActivity main = start(true, 30);
        User me = User.getCurrentUser();
        Prefs.showFirstCallPopup(false); // the first-call popup is shown in dedicatedCallbackFromReaderDetails
        View call = details(main, readerId);

        master("PUT", "users/" + me.getObjectId(), new JSONObject().put("tempAccount", true));
        inBackground(me::fetch);
        assertNotNull(tapAndGetDialog(call).findViewById(R.id.dialog_create_acc_ok));

        master("PUT", "users/" + me.getObjectId(), new JSONObject().put("tempAccount", false).put("phoneVerified", false));
        inBackground(me::fetch);
        assertNotNull(tapAndGetDialog(call).findViewById(R.id.dialog_verify_acc_ok));
        master("PUT", "users/" + me.getObjectId(), new JSONObject().put("phoneVerified", true));
        inBackground(me::fetch);

        JSONObject pending = master("POST", "classes/CallRequest", new JSONObject().put("callState", "initialized")
                .put("randomRequest", false).put("user", pointer("_User", me.getObjectId())).put("reader", pointer("Reader", readerId)));
        call.performClick();
        idleFor(100);
        assertEquals("You have already asked for a callback.", toast());
        master("DELETE", "classes/CallRequest/" + pending.getString("objectId"), null);

        // 30 credits < minCreditsForCall 45
        assertNotNull(tapAndGetDialog(call).findViewById(R.id.dialog_credits_btn));
        master("POST", "classes/CreditTransaction", new JSONObject().put("userId", me.getObjectId())
                .put("type", "GIFT_TRANSACTION").put("currencyUnits", 70));
        inBackground(() -> AQContext.getProfile().refreshLocalCredits(1));

        online(false);
        call.performClick();
        idleFor(100);
        assertEquals("No internet connection. Please check your network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        online(true);

        master("PUT", "classes/AQUser/" + AQContext.getProfile().getMyself().getObjectId(),
                new JSONObject().put("birthday", new JSONObject().put("__op", "Delete")));
        AQContext.getProfile().resetMyUser();
        call.performClick();
        idleFor(100);
        assertTrue(current(main) instanceof ProfileRegisterFragment);
        assertEquals(0, callRequests(me).length());

        // all checks pass, but the reader went offline meanwhile: reported, and the call history follows
        AQContext.getProfile().getMyself().setBirthday(new Date(80, 3, 24));
        main.onBackPressed();
        idleFor(100);
        master("PUT", "classes/Reader/" + readerId, new JSONObject().put("online_state", 0));
        call.performClick();
        waitFor("call history", () -> current(main) instanceof CallHistoryFragment, 15000);
        assertEquals("Mira is not available anymore.", toast());
        assertEquals(0, callRequests(me).length());
    }

    /** Mobile and wifi (what Utils.isNetworkOnline asks) connected or not. */
    public static void online(boolean on) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type = 0; type < 2; type++) {
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** The text of the app's last (custom view) toast. */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    public static JSONObject pointer(String cls, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    /** Taps, returns the dialog MainActivity shows and closes it again (the next may follow after 333 ms). */
    static Dialog tapAndGetDialog(View button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        idleFor(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d != null && d != before && d.isShowing());
        d.dismiss();
        idleFor(100);
        Thread.sleep(400);
        return d;
    }
}
