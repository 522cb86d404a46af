package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.callhistory.CallHistoryFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

public class CallbackTest extends AppTestBase {

    /** A reader (backend side): online_state, call support, own call response time of 25 min. */
    static String reader(String name, int onlineState) throws Exception {
        String userId = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        return master("POST", "classes/Reader", new JSONObject().put("nickName", name)
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId))
                .put("online_state", onlineState).put("callSupport", true).put("chatSupport", true)
                .put("gender", 1).put("responseTimeCall", 25 * 60000)).getString("objectId");
    }

    /** The user's CallRequests on the server. */
    static JSONArray callRequests(User u) throws Exception {
        String where = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + u.getObjectId() + "\"}}";
        return master("GET", "classes/CallRequest?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** Signs in, reads the config as registration does, and starts the app at MainActivity with the credits known. */
    static MainActivity start(boolean profileDone, int credits) throws Exception {
        signedInUser(profileDone, credits);
        AQContext.getProfile().resetMyUser();
        Thread t = new Thread(BackendCalls::readParseConfig);
        t.start();
        t.join();
        MainActivity main = launchApp(true);
        waitFor("credits", () -> AQContext.getProfile().getCredits_cached() == credits, 10000);
        return main;
    }

    static Fragment current(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frag_place1);
    }

    @Test
    public void dedicatedCallbackFromReaderDetails() throws Exception {
        String readerId = reader("Mira", 1);
        MainActivity main = start(true, 100);
        main.showFragment(ReaderDetailsFragment.class, ReaderDetailsFragment.createArguments(readerId, false));
        waitFor("reader details", () -> current(main).getView() != null
                && current(main).getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
        current(main).getView().findViewById(R.id.scene).findViewById(R.id.btn_reader_details_call).performClick();
        idleFor(100);

        // a new user first gets the first-call popup; continue goes to the search
        ShadowDialog.getLatest().findViewById(R.id.dialog_continue_button).performClick();
        idleFor(100);
        assertTrue(current(main) instanceof CallSearchingFrag);
        idleFor(1000);
        waitFor("request saved", () -> callRequests(User.getCurrentUser()).length() == 1, 10000);
        JSONObject cr = callRequests(User.getCurrentUser()).getJSONObject(0);
        assertEquals("not-started", cr.getString("callState"));
        assertFalse(cr.getBoolean("randomRequest"));
        assertEquals(readerId, cr.getJSONObject("reader").getString("objectId"));

        idleFor(3000);
        waitFor("found screen", () -> current(main) instanceof CallBackFoundFrag, 5000);
        View found = current(main).getView();
        waitFor("reader shown", () -> "Mira".equals(((TextView) found.findViewById(R.id.callback_found_reader_name)).getText().toString()), 10000);
        assertEquals("Average wait time: about 25 minutes",
                ((TextView) found.findViewById(R.id.callback_found_subtitle2)).getText().toString());
        assertFalse(AQContext.getProfile().showTryForFree(false));

        found.findViewById(R.id.callback_found_btn_my_callbacks).performClick();
        idleFor(100);
        assertTrue(current(main) instanceof CallHistoryFragment);
    }
}
