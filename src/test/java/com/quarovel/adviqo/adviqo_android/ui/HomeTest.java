/*
 * Seeds the backend through master requests with timeline rows, readers and askers, then checks
 * what MainActivity shows at start. It covers the intent action set for an incomplete profile or
 * registration, the timeline list hiding while paused, and the timeline's order, filtering,
 * paging, tap-through and reuse of cached pages. ptr, aqUser and qaRow build pointer objects and
 * rows. Each question-and-answer row is a Timeline object that joins two ChatMessage objects to an
 * asker and a reader. The paging test marks its rows with a unique tag, and answers() reads back
 * only those, so rows from other runs are ignored.
 */
package com.quarovel.adviqo.adviqo_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.credits.CompleteRegister;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.ui.register.ProfileRegisterFragment;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineAdapter;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineEntry;
import com.quarovel.adviqo.adviqo_android.ui.timeline.TimelineFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTestBase {

    /**
     * Turns an object returned by the backend into a pointer of class cls, using its objectId.
     */
    static JSONObject ptr(String cls, JSONObject obj) throws Exception {
        return ptr(cls, obj.getString("objectId"));
    }

    /**
     * Creates an AQUser with gender 1 and the given name, and adds a birthday as a Parse Date only
     * when asked; returns a pointer to the new object. An empty name or a missing birthday gives
     * the kinds of asker the timeline drops.
     */
    static JSONObject aqUser(String name, boolean birthday) throws Exception {
        JSONObject o = new JSONObject().put("gender", 1).put("name", name);
        if (birthday) o.put("birthday", new JSONObject().put("__type", "Date").put("iso", "1980-04-24T00:00:00.000Z"));
        return ptr("AQUser", master("POST", "classes/AQUser", o));
    }

    /**
     * Stores the question and the answer as two ChatMessage objects, then one Timeline object at
     * the given position that points at both, at the asker and at the answering reader. The paging
     * test relies on a higher position sorting nearer the top.
     */
    static void qaRow(int position, String question, String answer, JSONObject aqUser, JSONObject reader) throws Exception {
        JSONObject q = master("POST", "classes/ChatMessage", new JSONObject().put("message", question));
        JSONObject a = master("POST", "classes/ChatMessage", new JSONObject().put("message", answer));
        master("POST", "classes/Timeline", new JSONObject().put("position", position).put("question", ptr("ChatMessage", q))
                .put("answer", ptr("ChatMessage", a)).put("questionAQUser", aqUser).put("answerReader", reader));
    }

    /** The answer texts the timeline holds that belong to this run, in list order. */
    static List<String> answers(TimelineAdapter adapter, String tag) {
        List<String> out = new ArrayList<>();
        for (TimelineEntry e : adapter.getItems()) {
            // Entries with no answer are skipped, and so are answers lacking the tag.
            if (e.getAnswer() != null && e.getAnswer().getMessage().contains(tag)) out.add(e.getAnswer().getMessage());
        }
        return out;
    }

    @Test
    public void loggedInStartOpensMainWithTheActionSplashScreenSets() throws Exception {
        // A user whose profile is not done lands on the profile register form, through the action
        // set on the launch intent.
        signedInUser(false, 0);
        MainActivity main = launchApp(false);
        assertEquals("complete_your_profile", main.getIntent().getAction());
        waitFor("profile register", () -> shown(main) instanceof ProfileRegisterFragment, 10000);

        // profile done but no e-mail for payments: complete the registration instead
        signedInUser(true, 0);
        MainActivity second = launchApp(false);
        assertEquals("complete_your_registration", second.getIntent().getAction());
        waitFor("complete register", () -> shown(second) instanceof CompleteRegister, 10000);

        // help already seen: no action, the home screen
        MainActivity third = launchApp(true);
        assertNull(third.getIntent().getAction());
        waitFor("timeline", () -> shown(third) instanceof TimelineFragment, 10000);
    }

    @Test
    public void timelineListIsHiddenWhileTheAppIsPausedAndShownOnResume() throws Exception {
        signedInUser(true, 0);
        Prefs.setHelpScreenAlreadyShown(true);
        // The same list view, taken before the pause, must turn INVISIBLE while paused and VISIBLE
        // again after resume.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup().visible();
        View list = ctl.get().findViewById(R.id.timeline_list);
        ctl.pause();
        assertEquals(View.INVISIBLE, list.getVisibility());
        ctl.resume();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void homeShowsTimelineNewestFirstPagesAndOpensTheReader() throws Exception {
        // top is the current time in seconds, so this run's positions rank above those of earlier
        // runs and count down from there.
        String tag = "run" + System.nanoTime();
        int top = (int) (System.currentTimeMillis() / 1000);
        JSONObject readerUser = master("POST", "users", new JSONObject().put("username", tag).put("password", "x"));
        JSONObject reader = ptr("Reader", master("POST", "classes/Reader", new JSONObject().put("nickName", "Reader " + tag)
                .put("user", ptr("_User", readerUser)).put("online_state", 1).put("chatSupport", true)
                .put("responseTimeChat", 600000).put("responseTimeCall", 600000)));
        JSONObject asker = aqUser("Asker", true);
        JSONObject text = master("POST", "classes/MarketingText", new JSONObject().put("header", "News").put("message", "Marketing " + tag));
        // The marketing row takes position top; question 1 sits just below it at top - 1.
        master("POST", "classes/Timeline", new JSONObject().put("position", top).put("marketingText", ptr("MarketingText", text)));
        qaRow(top - 1, "Question 1 is long enough " + tag, "Answer 1 is long enough " + tag, asker, reader);
        // dropped by TimelineEntry: a short text, an asker without name, one without birthday
        qaRow(top - 2, "Short?", "Answer short question " + tag, asker, reader);
        qaRow(top - 3, "Question with a nameless asker", "Answer nameless " + tag, aqUser("", true), reader);
        qaRow(top - 4, "Question with no birthday given", "Answer no birthday " + tag, aqUser("Nobirth", false), reader);
        for (int i = 2; i <= 7; i++) { // 2..6 fill the first page of 10 rows, 7 is on the second
            // Positions run from top - 5 for i = 2 down to top - 10 for i = 7.
            qaRow(top - 3 - i, "Question " + i + " is long enough " + tag, "Answer " + i + " is long enough " + tag, asker, reader);
        }
        signedInUser(true, 0);

        MainActivity main = launchApp(true);
        waitFor("timeline", () -> shown(main) instanceof TimelineFragment, 10000);
        ListView list = (ListView) main.findViewById(R.id.timeline_list);
        TimelineAdapter adapter = (TimelineAdapter) list.getAdapter();
        // Positions top down to top - 9 make the first page of ten rows: the marketing row,
        // answers 1 to 6 and the three dropped rows, which leaves 6 tagged answers. Answer 7 at
        // top - 10 needs the second page.
        waitFor("first page", () -> answers(adapter, tag).size() == 6, 20000);
        List<TimelineEntry> items = adapter.getItems();
        // Finds the index m of this run's marketing entry. Row 1 follows it as a separator at m +
        // 1, the question at m + 2 and the answer, headed by the reader's nickname, at m + 3.
        int m = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMarketingMessage() != null && ("Marketing " + tag).equals(items.get(i).getMarketingMessage().getMarketingMessage())) m = i;
        }
        View marketing = adapter.getView(m, null, list);
        assertEquals("News", ((TextView) marketing.findViewById(R.id.message_header)).getText().toString());
        assertEquals(TimelineEntry.MESSAGE_TYPE_SEPERATOR, items.get(m + 1).getType());
        assertEquals("Question 1 is long enough " + tag, ((TextView) adapter.getView(m + 2, null, list).findViewById(R.id.chat_message)).getText().toString());
        TextView header = (TextView) adapter.getView(m + 3, null, list).findViewById(R.id.message_header);
        assertEquals("Reader " + tag, header.getText().toString());
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 6; i++) expected.add("Answer " + i + " is long enough " + tag);
        assertEquals(expected, answers(adapter, tag));

        // the load-more row asks for the next page when it is shown
        int last = adapter.getCount() - 1;
        assertEquals(TimelineEntry.MESSAGE_TYPE_LOAD_MORE, adapter.getItem(last).getType());
        // Binding the load-more row is enough to start the fetch of the next page, as scrolling it
        // into view would.
        adapter.getView(last, null, list);
        waitFor("second page", () -> answers(adapter, tag).size() == 7, 20000);
        expected.add("Answer 7 is long enough " + tag);
        assertEquals(expected, answers(adapter, tag));

        // tapping an answer opens the reader's details
        adapter.getView(m + 3, null, list).performClick();
        waitFor("reader details", () -> shown(main) instanceof ReaderDetailsFragment, 10000);
        assertEquals(reader.getString("objectId"), shown(main).getArguments().getString(ReaderDetailsFragment.ARG_READER_ID));

        // back home: the cached pages come back, and paging goes on below them without repeats
        main.onBackPressed();
        // Returning gives a new fragment view and adapter, so the list and adapter are looked up
        // again.
        waitFor("timeline again", () -> shown(main) instanceof TimelineFragment && shown(main).getView() != null, 10000);
        ListView list2 = (ListView) main.findViewById(R.id.timeline_list);
        TimelineAdapter again = (TimelineAdapter) list2.getAdapter();
        waitFor("cached pages", () -> answers(again, tag).size() == 7, 10000);
        int count = again.getCount();
        again.getView(count - 1, null, list2);
        // Loading past the cache ends with either more rows or a last item marked gone. In both
        // cases the tagged answers must stay unchanged, which shows no page was fetched twice.
        waitFor("next page or end", () -> again.getCount() != count || again.getItem(again.getCount() - 1).isGone(), 20000);
        assertEquals(expected, answers(again, tag));
    }
}
