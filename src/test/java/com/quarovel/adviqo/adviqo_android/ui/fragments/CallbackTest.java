package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class CallbackTest extends AppTestBase {

    /** A reader (backend side): online_state, call support, own call response time of 25 min. */
    public static String reader(String name, int onlineState) throws Exception {
        String userId = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        return master("POST", "classes/Reader", new JSONObject().put("nickName", name)
                .put("user", ptr("_User", userId))
                .put("online_state", onlineState).put("callSupport", true).put("chatSupport", true)
                .put("gender", 1).put("responseTimeCall", 25 * 60000)).getString("objectId");
    }

    /** The user's CallRequests on the server. */
    public static JSONArray callRequests(User u) throws Exception {
        return find("CallRequest", new JSONObject().put("user", ptr("_User", u.getObjectId())));
    }

    /** Signs in, reads the config as registration does, and starts the app at MainActivity with the credits known. */
    public static MainActivity start(boolean profileDone, int credits) throws Exception {
        signedInUser(profileDone, credits);
        inBackground(BackendCalls::readParseConfig);
        MainActivity main = launchApp(true);
        // Waits until the cached credits match, so the call checks see them.
        waitFor("credits", () -> AQContext.getProfile().getCredits_cached() == credits, 10000);
        return main;
    }

    /** Opens a reader's details as the lists do and waits until its buttons are wired. */
    public static View details(MainActivity main, String readerId) throws Exception {
        main.showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(readerId, false));
        waitFor("reader details", () -> shown(main) instanceof ReaderDetailsFragment && shown(main).getView() != null
                && shown(main).getView().findViewById(R.id.reader_details_complete).getVisibility() == View.VISIBLE, 10000);
        // The call button is looked up inside the scene view.
        return shown(main).getView().findViewById(R.id.scene).findViewById(R.id.btn_reader_details_call);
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
        // Exactly one CallRequest, as a dedicated (not random) request for this reader.
        waitFor("request saved", () -> callRequests(User.getCurrentUser()).length() == 1, 10000);
        JSONObject cr = callRequests(User.getCurrentUser()).getJSONObject(0);
        assertEquals("not-started", cr.getString("callState"));
        assertFalse(cr.getBoolean("randomRequest"));
        assertEquals(readerId, cr.getJSONObject("reader").getString("objectId"));

        waitFor("found screen", () -> shown(main) instanceof CallBackFoundFrag, 10000);
        View found = shown(main).getView();
        waitFor("reader shown", () -> "Mira".equals(((TextView) found.findViewById(R.id.callback_found_reader_name)).getText().toString()), 10000);
        assertEquals("Average wait time: about 25 minutes",
                ((TextView) found.findViewById(R.id.callback_found_subtitle2)).getText().toString());
        assertFalse(AQContext.getProfile().showTryForFree(false));

        found.findViewById(R.id.callback_found_btn_my_callbacks).performClick();
        idleFor(100);
        assertTrue(shown(main) instanceof CallHistoryFragment);
    }

    @Test
    public void randomCallbackFromChooserThenAlreadyRequested() throws Exception {
        MainActivity main = start(true, 100);
        Prefs.showFirstCallPopup(false);
        main.showFragment(RandomChooserFrag.class, null);
        idleFor(100);
        shown(main).getView().findViewById(R.id.btn_random_call).performClick();
        waitFor("found screen", () -> shown(main) instanceof CallBackFoundFrag, 15000);
        View found = shown(main).getView();
        assertEquals("Average wait time: about 10 minutes", // avgWaitTimeCallMinutes of the config
                ((TextView) found.findViewById(R.id.callback_found_subtitle2)).getText().toString());
        // A random request has no reader, so the unisex avatar is shown.
        assertEquals(R.drawable.avatar_unisex, shadowOf(((ImageView) found.findViewById(R.id.callback_found_reader_image))
                .getDrawable()).getCreatedFromResId());
        JSONArray crs = callRequests(User.getCurrentUser());
        assertEquals(1, crs.length());
        assertTrue(crs.getJSONObject(0).getBoolean("randomRequest"));
        // A random request carries no reader pointer.
        assertFalse(crs.getJSONObject(0).has("reader"));
        assertEquals("not-started", crs.getJSONObject(0).getString("callState"));

        // a second random call while that one is pending is refused
        main.onBackPressed();
        idleFor(100);
        assertTrue(shown(main) instanceof RandomChooserFrag);
        shown(main).getView().findViewById(R.id.btn_random_call).performClick();
        idleFor(100);
        assertEquals("You have already asked for a callback.", toast());
        assertTrue(shown(main) instanceof RandomChooserFrag);
        assertEquals(1, callRequests(User.getCurrentUser()).length());
    }

    /**
     * MainActivity's checks before a call that no other test takes, in their order; the last one passes them
     * all. (The account, credit and network checks it shares with other screens: DialogsTest, ReadersTest.)
     */
    @Test
    public void callGateChecks() throws Exception {
        String readerId = reader("Mira", 1);
        MainActivity main = start(true, 100);
        User me = User.getCurrentUser();
        Prefs.showFirstCallPopup(false); // the first-call popup is shown in dedicatedCallbackFromReaderDetails
        View call = details(main, readerId);

        // A request in state initialized blocks a new one. It is deleted afterwards so the next
        // check can be reached.
        JSONObject pending = master("POST", "classes/CallRequest", new JSONObject().put("callState", "initialized")
                .put("randomRequest", false).put("user", ptr("_User", me.getObjectId())).put("reader", ptr("Reader", readerId)));
        call.performClick();
        idleFor(100);
        assertEquals("You have already asked for a callback.", toast());
        master("DELETE", "classes/CallRequest/" + pending.getString("objectId"), null);

        // The birthday is removed on the server. resetMyUser drops the cached copy, so the check
        // sees it missing.
        master("PUT", "classes/AQUser/" + AQContext.getProfile().getMyself().getObjectId(),
                new JSONObject().put("birthday", new JSONObject().put("__op", "Delete")));
        AQContext.getProfile().resetMyUser();
        call.performClick();
        idleFor(100);
        assertTrue(shown(main) instanceof ProfileRegisterFragment);
        // Refused checks leave no CallRequest behind.
        assertEquals(0, callRequests(me).length());

        // all checks pass, but the reader went offline meanwhile: reported, and the call history follows
        AQContext.getProfile().getMyself().setBirthday(new Date(80, 3, 24));
        main.onBackPressed();
        idleFor(100);
        // The reader goes offline after the details were built with it online.
        master("PUT", "classes/Reader/" + readerId, new JSONObject().put("online_state", 0));
        call.performClick();
        waitFor("call history", () -> shown(main) instanceof CallHistoryFragment, 15000);
        assertEquals("Mira is not available anymore.", toast());
        assertEquals(0, callRequests(me).length());
    }

    /** The reader is gone (as on a network failure): the call search and the details report it and go back. */
    @Test
    public void readerGoneIsReportedAndLeft() throws Exception {
        String readerId = reader("Mira", 1);
        MainActivity main = start(true, 100);
        Prefs.showFirstCallPopup(false);
        Fragment before = shown(main);
        View call = details(main, readerId);
        // The reader is deleted after the details are shown, so the tap meets a missing reader.
        master("DELETE", "classes/Reader/" + readerId, null);
        call.performClick();
        waitFor("back at the details", () -> toasted("The server did not answer. Please try again.")
                && shown(main) instanceof ReaderDetailsFragment, 15000);
        // Four more seconds prove the details stay shown and nothing navigates later.
        idleFor(4000);
        assertTrue(shown(main) instanceof ReaderDetailsFragment);
        assertEquals(0, callRequests(User.getCurrentUser()).length());

        main.onBackPressed();
        idleFor(100);
        main.showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(readerId, false));
        // Opening the deleted reader's details again leads back to the fragment shown before them.
        waitFor("back from the details", () -> shown(main) == before, 15000);
    }

    /**
     * The details leave the window before the layout that their sizing listener waits for (as when Call is
     * tapped at once), then come back: the screen settles instead of laying itself out again and again.
     */
    @Test
    public void detailsLeftBeforeTheirSecondLayoutSettleWhenBack() throws Exception {
        MainActivity main = start(true, 100);
        main.showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(reader("Mira", 1), false));
        while (!(shown(main) instanceof ReaderDetailsFragment) || shown(main).getView().getWidth() == 0) {
            // One task at a time, so the loop stops right after the first layout.
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the first layout: onViewLayouted has run
        }
        Fragment details = shown(main); // leaves the window, then comes back with a new view, as on Call and Back
        main.getFragmentManager().beginTransaction().detach(details).commitNow();
        idleFor(100);
        AtomicInteger layouts = new AtomicInteger();
        // Counts global layouts from the reattach on.
        main.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layouts::incrementAndGet);
        main.getFragmentManager().beginTransaction().attach(details).commitNow();
        details.getView().requestLayout();
        for (int i = 0; i < 300; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // A layout loop would use up most of the 300 tasks; fewer than 10 layouts means the screen
        // settled.
        assertTrue(layouts + " layouts", layouts.get() < 10);
    }
}
