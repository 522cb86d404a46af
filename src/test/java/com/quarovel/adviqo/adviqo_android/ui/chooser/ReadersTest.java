/*
 * Drives the reader chooser and the random chooser of MainActivity under Robolectric against a
 * live backend, creating readers with master requests and asserting what the list, detail and chat
 * screens show. Tests follow one order: create the server data, call registeredUser, call
 * launchApp, then open a screen with menu and wait for it with screen. Each Reader made by
 * reader() is recorded in the shared static made list. After each test, tearDown sets every
 * recorded reader to online_state 2 and empties the list. The helpers are public static, and other
 * test classes can call retireReaders to drain the same list.
 */
package com.quarovel.adviqo.adviqo_android.ui.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.loader.ReaderPagingLoader;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.fragments.ReaderDetailsFragment;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.views.generic.GenericPagingLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class ReadersTest extends AppTestBase {

    /**
     * Holds the objectIds of Readers created by reader(). It is static, so it is shared by every
     * test in the JVM, and only retireReaders empties it.
     */
    static final List<String> made = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before each test so the loader fetches readers from Parse on its next load, and a
        // page loaded by an earlier test does not carry over.
        freshProcess();
    }

    /** Takes the test's readers out of every list (state 2) so later runs need not page past them. */
    @After
    public void tearDown() throws Exception {
        retireReaders();
    }

    public static void retireReaders() throws Exception {
        // Sends one PUT per recorded reader. State 2 is the state browseReadersPagesAndRefresh
        // shows is left out of the list (its invisible reader). If a request throws, the loop
        // stops before clear, and the remaining ids stay in made.
        for (String id : made) master("PUT", "classes/Reader/" + id, new JSONObject().put("online_state", 2));
        made.clear();
    }

    /** A new process on a device: no cached first page of readers. */
    public static void freshProcess() {
        ReaderPagingLoader.setloadReadersFromParseForNextLoad();
    }

    /** A Reader with its _User, a topic and a method, made on the server; returns its objectId. */
    public static String reader(String nick, int online, boolean chat, boolean call, double ranking) throws Exception {
        // Each call creates its own _User, topic and method, so one reader takes four POSTs. The
        // topic text embeds nick, which lets the browse test check a row's topic line for a
        // specific reader.
        String user = master("POST", "users", new JSONObject().put("username", nick).put("password", "x")).getString("objectId");
        String topic = master("POST", "classes/ReaderTopics", new JSONObject().put("topicText", "Love " + nick).put("topicID", 1)).getString("objectId");
        String method = master("POST", "classes/ReaderMethods", new JSONObject().put("methodText", "Tarot").put("methodID", 1)).getString("objectId");
        // average_rating is fixed at 4, which is the star count the browse test expects. Both
        // response times are 600000 ms, which is ten minutes. topics and methods each hold a
        // one-element array of pointers.
        JSONObject r = master("POST", "classes/Reader", new JSONObject().put("nickName", nick).put("user", ptr("_User", user))
                .put("online_state", online).put("chatSupport", chat).put("callSupport", call).put("ranking", ranking)
                .put("average_rating", 4).put("description", "About " + nick).put("descriptionHeader", "Header " + nick)
                .put("responseTimeChat", 600000).put("responseTimeCall", 600000)
                .put("topics", new JSONArray().put(ptr("ReaderTopics", topic)))
                .put("methods", new JSONArray().put(ptr("ReaderMethods", method))));
        // The id is recorded only after the Reader POST succeeds. The _User, topic and method
        // objects are not recorded, so retireReaders never touches them.
        made.add(r.getString("objectId"));
        return r.getString("objectId");
    }

    /** A user after registration (config read), with profile and credits, past the try-for-free offers. */
    public static User registeredUser(int credits) throws Exception {
        // Reads the Parse config in the background before signing in, as registration does.
        inBackground(BackendCalls::readParseConfig);
        Prefs.setShowTryForFree(false);
        return signedInUser(true, credits);
    }

    /**
     * Polls for up to 10 s until frag_place1 holds an instance of cls. After the wait it looks the
     * fragment up again and casts it, so a fragment of another class swapped in meanwhile would
     * throw ClassCastException.
     */
    public static <F> F screen(MainActivity main, Class<F> cls) throws Exception {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(main.getFragmentManager().findFragmentById(R.id.frag_place1)), 10000);
        return cls.cast(main.getFragmentManager().findFragmentById(R.id.frag_place1));
    }

    /** Opens a side-menu entry as the user does: settings button, then the entry. */
    public static void menu(MainActivity main, int entry) {
        main.findViewById(R.id.actionbar_settings).performClick();
        // The first pause lets the side menu open before the entry's view is clicked. The second
        // pause lets the chosen screen's fragment transaction run.
        idleFor(1000);
        main.findViewById(entry).performClick();
        idleFor(1000);
    }

    /** The row on screen whose name is nick; else scrolls towards it (or on, to load more) and gives null. */
    public static View row(ListView list, String nick) {
        // First pass: only children currently laid out are checked, matched by the name TextView.
        // The header and loading rows have no such view, so findViewById gives null and they are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.favourite_entry_advisor_name);
            if (name != null && nick.equals(name.getText().toString())) return list.getChildAt(i);
        }
        // Second pass: the target defaults to the last position. With a header, ten readers and a
        // loading row, getCount is 12, so at is 11, the loading row, which asks for the next page.
        // If nick is already in the adapter, at becomes its position, and the last match wins. A
        // null result only means the list was moved; the row may show after the next layout.
        int at = list.getCount() - 1;
        for (int i = 0; i < list.getCount(); i++) {
            Object r = list.getItemAtPosition(i);
            if (r instanceof Reader && nick.equals(((Reader) r).getName())) at = i;
        }
        list.setSelection(at);
        return null;
    }

    /**
     * Lists the reader names in adapter order. Header and loading rows are not items, so index 0
     * is the first reader.
     */
    static List<String> names(ChooseReaderPagingAdapter a) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < a.getItems().size(); i++) n.add(a.getItem(i).getName());
        return n;
    }

    @Test
    public void browseReadersPagesAndRefresh() throws Exception {
        // The nanoTime prefix keeps this run's readers apart from leftovers on the shared backend.
        String p = "rd" + System.nanoTime() + "_";
        // Rankings start at the negative current time, so a later run gets lower values. The
        // expected order puts p+0 (ranking base) first and p+10 (base+10) eleventh, which means
        // the list sorts ascending by ranking.
        double base = -System.currentTimeMillis();
        // Creates eleven online readers: ten fill the first page and p+10 spills onto the second.
        // Only even i support chat; all eleven support calls.
        for (int i = 0; i < 11; i++) reader(p + i, 1, i % 2 == 0, true, base + i);
        // At this point made holds exactly the eleven readers, because tearDown cleared it, so
        // index size-10 = 1 is p+1. The Delete op removes its average_rating field.
        master("PUT", "classes/Reader/" + made.get(made.size() - 10), // p + 1 is not rated yet
                new JSONObject().put("average_rating", new JSONObject().put("__op", "Delete")));
        // These three readers share p+0's ranking but differ in state: the offline reader with
        // chat is expected after the online ones, and the invisible reader and the offline reader
        // without chat are expected to be absent.
        reader(p + "chat", 0, true, false, base);
        reader(p + "invisible", 2, true, true, base);
        reader(p + "offline", 0, false, true, base);
        User me = registeredUser(0);
        MainActivity main = launchApp(true);
        menu(main, R.id.menu_chooser_reader);
        ChooseReaderFragment f = screen(main, ChooseReaderFragment.class);
        ListView list = (ListView) main.findViewById(R.id.choose_reader_list);
        waitFor("first page", () -> f.mAdapter.getItems().size() > 0, 20000);
        idleFor(500);
        for (int i = 0; i < 10; i++) assertEquals("10 a page, online readers by ranking", p + i, names(f.mAdapter).get(i));
        // Twelve list positions: the header, the ten readers and the loading row.
        assertEquals("header + 10 + loading row", 12, list.getCount());

        View row = row(list, p + 0);
        assertEquals("Love " + p + 0, ((TextView) row.findViewById(R.id.favourite_entry_topics)).getText().toString());
        assertEquals("Tarot", ((TextView) row.findViewById(R.id.favourite_element_methods)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.favourites_elem_rating)).getRating(), 0.01);
        // p+1 had its average_rating deleted, so its rating bar is GONE rather than showing zero
        // stars.
        assertEquals("no stars when unrated", View.GONE, row(list, p + 1).findViewById(R.id.favourites_elem_rating).getVisibility());
        assertEquals(R.drawable.ic_heart_inactive, shadowOf(((ImageView) row.findViewById(R.id.favourite_entry_advisior_heard))
                .getDrawable()).getCreatedFromResId());

        // a favourite without its reader makes the next page fail to load; once it is gone, that page loads
        String broken = master("POST", "classes/Favorite", new JSONObject().put("user", ptr("_User", me.getObjectId()))
                .put("favorite", true)).getString("objectId");
        // Reads the adapter's private mLoader by reflection to watch the page number and loading
        // flag.
        GenericPagingLoader<?> loader = ReflectionHelpers.getField(f.mAdapter, "mLoader");
        list.setSelection(list.getCount() - 1);
        // The failed load is recognised when the loader still reports page 1, is idle, and the
        // adapter still holds only the first ten readers.
        waitFor("failed page", () -> loader.getCurrentPage() == 1 && !loader.isLoading() && f.mAdapter.getItems().size() == 10, 20000);
        master("DELETE", "classes/Favorite/" + broken, null);
        list.setSelection(0); // up and down again: the loading row shows once more
        idleFor(100);
        waitFor("all pages", () -> { // scroll to the end: the loading row asks for the next page
            list.setSelection(list.getCount() - 1);
            // Keeps scrolling to the last position until the adapter reports no further page, or
            // 60 s pass.
            return !f.mAdapter.hasNextPage();
        }, 60000);
        List<String> all = names(f.mAdapter);
        // p+10, the eleventh by ranking, opens the second page at index 10.
        assertEquals(p + 10, all.get(10));
        assertTrue("chat reader after the online ones", all.indexOf(p + "chat") > 10);
        assertFalse(all.contains(p + "invisible"));
        assertFalse(all.contains(p + "offline"));

        // Ranking base-1 is lower than every reader made above, so this reader must come first
        // after the refresh.
        reader(p + "new", 1, true, true, base - 1);
        f.onRefresh(); // the pull-to-refresh listener
        waitFor("reloaded", () -> f.mAdapter.getItems().size() > 0 && names(f.mAdapter).get(0).equals(p + "new"), 20000);
        // The refresh replaces the list with a single page of ten; it does not append to the pages
        // already loaded.
        assertEquals(10, f.mAdapter.getItems().size());
    }

    @Test
    public void offlineShowsNetworkAlert() throws Exception {
        registeredUser(0);
        MainActivity main = launchApp(true);
        // The network goes away after launch, so the check runs when the menu entry is chosen. The
        // alert shows and frag_place1 never receives the chooser.
        online(false);
        menu(main, R.id.menu_chooser_reader);
        assertEquals(main.getString(R.string.H1_2_no_network_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(main.getFragmentManager().findFragmentById(R.id.frag_place1) instanceof ChooseReaderFragment);
    }

    @Test
    public void randomChooser() throws Exception {
        String nick = "rl" + System.nanoTime();
        String readerId = reader(nick, 1, true, true, -System.currentTimeMillis());
        // The first-chat popup is turned off, so btn_random_chat leads straight to the chat
        // screen.
        Prefs.showFirstChatPopup(false);
        User me = registeredUser(100);
        String aq = aqUser(me).getString("objectId");
        // Setting AQUser.lastReader to the new reader is what the test relies on to make the
        // last-reader layout visible.
        master("PUT", "classes/AQUser/" + aq, new JSONObject().put("lastReader", ptr("Reader", readerId)));
        MainActivity main = launchApp(true);
        menu(main, R.id.menu_random_reader);
        screen(main, RandomChooserFrag.class);

        waitFor("last reader", () -> main.findViewById(R.id.random_reader_last_reader_layout).getVisibility() == View.VISIBLE, 20000);
        main.findViewById(R.id.btn_last_reader).performClick();
        screen(main, ReaderDetailsFragment.class);
        waitFor("details", () -> main.findViewById(R.id.reader_name) != null
                && nick.equals(((TextView) main.findViewById(R.id.reader_name)).getText().toString()), 20000);
        main.onBackPressed();
        screen(main, RandomChooserFrag.class);

        main.findViewById(R.id.btn_choose).performClick();
        screen(main, ChooseReaderFragment.class);
        main.onBackPressed();
        screen(main, RandomChooserFrag.class);

        main.findViewById(R.id.btn_random_chat).performClick(); // its random call button: in CallbackTest
        // The random chat opens ChatMessageFragment with an empty args_reader string instead of a
        // reader id.
        assertEquals("", screen(main, ChatMessageFragment.class).getArguments().getString("args_reader"));
    }
}
