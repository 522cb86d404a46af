/*
 * Creates CallRequest objects on the backend in various call states, opens the call history list
 * in MainActivity and checks its sections, row texts, swipe-to-cancel, row taps and call-back
 * buttons, plus a timeout while offline. request builds each CallRequest, history opens the
 * fragment and waits for rows, and rows, row and text read the adapter and the visible child
 * views. The tall screen qualifier keeps all rows laid out, so row can map an adapter position to
 * a child by subtracting the first visible position; one test shrinks the screen so that rows get
 * recycled. Before each test the loader is told to fetch from the backend on its next load.
 */
package com.quarovel.adviqo.adviqo_android.ui.callhistory;

import static com.quarovel.adviqo.adviqo_android.ui.fragments.CallbackTest.callRequests;
import static com.quarovel.adviqo.adviqo_android.ui.fragments.CallbackTest.reader;
import static com.quarovel.adviqo.adviqo_android.ui.fragments.CallbackTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.loader.CallHistoryLoader;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.fragments.CallBackFoundFrag;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Config(qualifiers = "h1600dp") // all rows on screen
public class CallHistoryTest extends AppTestBase {

    @Before
    public void freshStart() throws Exception {
        CallHistoryLoader.setloadCallListFromParseForNextLoad(); // a new process has no cached list
    }

    /** A CallRequest of the user as the backend's telephony leaves it (readerId null = random). */
    static String request(User me, String readerId, String state, long agoMs, int seconds) throws Exception {
        // randomRequest is true exactly when no reader id is given, and only then is the reader
        // pointer left out.
        JSONObject cr = new JSONObject().put("user", ptr("_User", me.getObjectId())).put("callState", state)
                .put("randomRequest", readerId == null);
        if (readerId != null) cr.put("reader", ptr("Reader", readerId));
        // When agoMs is above zero, callback, start and end all get the same instant, agoMs before
        // now, and the duration is the given seconds. When it is zero the request carries no times
        // at all.
        if (agoMs > 0) {
            JSONObject date = new JSONObject().put("__type", "Date")
                    .put("iso", new Date(System.currentTimeMillis() - agoMs).toInstant().toString());
            cr.put("callback", date).put("start", date).put("end", date).put("twilioCallDuration", seconds);
        }
        return master("POST", "classes/CallRequest", cr).getString("objectId");
    }

    /**
     * Opens the call history fragment and waits up to 15000 until its list has laid out at least
     * one child.
     */
    static ListView history(MainActivity main) throws Exception {
        main.showFragment(CallHistoryFragment.class, null);
        waitFor("history", () -> shown(main) instanceof CallHistoryFragment && shown(main).getView() != null
                && ((ListView) shown(main).getView().findViewById(R.id.history_listView)).getChildCount() > 0, 15000);
        return (ListView) shown(main).getView().findViewById(R.id.history_listView);
    }

    /** The rows: section headers by text, requests by id. */
    static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            rows.add(o instanceof CallRequest ? ((CallRequest) o).getObjectId() : o);
        }
        return rows;
    }

    /**
     * Finds a row by the same key rows() uses and turns its adapter position into a child index,
     * which works only while that row is laid out. With id null it finds the first null item, the
     * placeholder.
     */
    static View row(ListView list, String id) {
        int pos = rows(list).indexOf(id);
        assertTrue(id + " shown", pos >= 0);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sectionsSwipeCancelRowTapAndCallBack() throws Exception {
        String mira = reader("Mira", 1), olga = reader("Olga", 0);
        MainActivity main = start(true, 100);
        Prefs.showFirstCallPopup(false);
        User me = User.getCurrentUser();
        // One request per section kind: not-started becomes a requested callback, no-answer and
        // busy are missed calls, and completed is a previous call.
        String requested = request(me, mira, "not-started", 0, 0);
        String missedRandom = request(me, null, "no-answer", 2 * 3600000L, 0);
        String missedOlga = request(me, olga, "busy", 3 * 3600000L, 0);
        String previous = request(me, mira, "completed", 24 * 3600000L, 125);

        ListView list = history(main);
        // Missed calls come newest first: the random one from two hours ago sits above Olga's from
        // three hours ago.
        assertEquals(Arrays.asList("Requested callbacks", requested, "Missed calls", missedRandom, missedOlga,
                "Previous calls", previous), rows(list));
        assertEquals("Mira", text(row(list, requested), R.id.call_chat_entry_advisor_name));
        assertEquals("Cancel", text(row(list, requested), R.id.call_chat_elem_actin_right));
        assertEquals("Average wait time: about 25 minutes", text(row(list, requested), R.id.call_chat_elem_advisor_subtext2));
        assertEquals("Random reader", text(row(list, missedRandom), R.id.call_chat_entry_advisor_name));
        // A 125 second call shows as 2 min.
        assertEquals("2 min", text(row(list, previous), R.id.call_chat_elem_advisor_subtext1));
        row(list, missedOlga).findViewById(R.id.call_chat_elem_actin_right).performClick(); // Olga is offline
        assertEquals("This reader cannot take calls right now.", toast());

        // swipe the requested row out and confirm: cancelled on the server
        View front = row(list, requested).findViewById(R.id.swipe_layout);
        swipeLeft(front, front.getWidth() / 2); // from the name, not from the row's own buttons
        View out = row(list, requested).findViewById(R.id.swiped_out_layout);
        assertEquals(View.VISIBLE, out.getVisibility());
        out.findViewById(R.id.delete).performClick();
        // Right after delete the ListView's own count must already match the adapter's, so the
        // list has been told before any server reply.
        assertEquals("the list is told the new count at once", list.getAdapter().getCount(), list.getCount());
        // The cancel has reached the server once the request id no longer appears among the user's
        // requests.
        waitFor("cancelled on the server", () -> !callRequests(me).toString().contains(requested), 15000);
        idleFor(100);
        assertEquals(Arrays.asList("Missed calls", missedRandom, missedOlga, "Previous calls", previous), rows(list));

        // a tap on a row opens the reader
        row(list, previous).findViewById(R.id.swipe_layout).performClick();
        idleFor(100);
        // The previous call was with Mira, so the details open with her reader id.
        assertEquals(mira, shown(main).getArguments().getString(ReaderDetailsFragment.ARG_READER_ID));
        main.onBackPressed();
        ListView again = history(main);
        // Reopened history shows the same rows as the list held before.
        assertEquals(rows(list), rows(again));

        // calling back from the previous call asks Mira again
        row(again, previous).findViewById(R.id.call_chat_elem_actin_right).performClick();
        waitFor("found screen", () -> shown(main) instanceof CallBackFoundFrag, 15000);
        JSONArray all = callRequests(me);
        // Four requests were made and one was cancelled; calling back adds a new one, so there are
        // four again and the last is not-started and for Mira.
        assertEquals(4, all.length());
        JSONObject fresh = all.getJSONObject(3);
        assertEquals("not-started", fresh.getString("callState"));
        assertEquals(mira, fresh.getJSONObject("reader").getString("objectId"));
    }

    /** The placeholder row takes over the view of a call (scrolled away and back): a tap on it acts for no call. */
    @Test
    @Config(qualifiers = "h480dp")
    public void placeholderInARecycledRowActsForNoCall() throws Exception {
        String mira = reader("Mira", 1);
        MainActivity main = start(true, 100);
        User me = User.getCurrentUser();
        // Eight completed calls, one to eight hours ago, are meant to overflow the 480dp screen so
        // that scrolling recycles row views.
        for (int i = 1; i <= 8; i++) request(me, mira, "completed", i * 3600000L, 60);
        ListView list = history(main);
        // Each pass moves by 20 steps of dy / 20, first 100 down and then 100 up, with an idle
        // after each pass to let the list settle.
        for (int dy : new int[] {2000, -2000}) { // scrolled down and back up as a finger does
            for (int i = 0; i < 20; i++) list.scrollListBy(dy / 20);
            idleFor(100);
        }
        // The placeholder row is the first item that is null; tapping it must keep the history
        // fragment on screen.
        row(list, null).findViewById(R.id.swipe_layout).performClick();
        idleFor(100);
        assertTrue(shown(main) instanceof CallHistoryFragment);
    }

    @Test
    public void callBackFromMissedRandomCall() throws Exception {
        MainActivity main = start(true, 100);
        Prefs.showFirstCallPopup(false);
        User me = User.getCurrentUser();
        // A random request that went unanswered an hour ago, with no reader.
        String missed = request(me, null, "no-answer", 3600000L, 0);
        ListView list = history(main);
        // a missed random request is no pending one: calling back asks for a new random call
        row(list, missed).findViewById(R.id.call_chat_elem_actin_right).performClick();
        waitFor("found screen", () -> shown(main) instanceof CallBackFoundFrag, 15000);
        waitFor("new request", () -> callRequests(me).toString().contains("not-started"), 10000);
        JSONArray all = callRequests(me);
        // The last request in the list is taken as the one just made, and it must be not-started
        // and flagged random.
        JSONObject fresh = all.getJSONObject(all.length() - 1);
        assertEquals("not-started", fresh.getString("callState"));
        assertTrue(fresh.getBoolean("randomRequest"));
    }

    @Test
    public void noAnswerWithinThirtySecondsGoesBack() throws Exception {
        MainActivity main = start(true, 0);
        Fragment before = shown(main);
        main.showFragment(CallHistoryFragment.class, null);
        online(false); // lost right after the tap: the list is never loaded
        idleFor(100);
        assertTrue(shown(main) instanceof CallHistoryFragment);
        // After 30000 of idle time the fragment gives up with a toast and returns to the screen
        // shown before it.
        idleFor(30000);
        assertEquals("The server did not answer. Please try again.", toast());
        assertEquals(before.getClass(), shown(main).getClass());
    }
}
