/*
 * Covers the reader details screen, the favourites screen and the rating dialog of MainActivity,
 * acting through the UI and checking the Favorite and Rating classes on the server. Readers and
 * users come from ReadersTest helpers; each test starts after ReadersTest.freshProcess and ends
 * with ReadersTest.retireReaders. tapRow opens a reader's details from a list and waits for its
 * name, mine queries the current user's rows for one reader, account opens an account grid entry
 * by its text, and dialog finds the shown RatingDialog. Nicknames carry nanoTime, so rows from
 * other runs don't match.
 */
package com.quarovel.adviqo.adviqo_android.ui.fragments;

import static com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest.menu;
import static com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest.reader;
import static com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest.registeredUser;
import static com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest.row;
import static com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.AQDialog;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ChooseReaderFragment;
import com.quarovel.adviqo.adviqo_android.ui.chooser.ReadersTest;
import com.quarovel.adviqo.adviqo_android.ui.start.RatingDialog;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReadersDetailsTest extends AppTestBase {

    @Before
    public void setUp() {
        ReadersTest.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        ReadersTest.retireReaders();
    }

    /**
     * Waits up to 20 seconds for the row and clicks it at its actual list position. It then waits
     * until the details show that nickname, and returns the list so its items can be read
     * afterwards.
     */
    static ListView tapRow(MainActivity main, String nick) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.choose_reader_list);
        waitFor(nick + " in list", () -> row(list, nick) != null, 20000);
        View r = row(list, nick);
        list.performItemClick(r, list.getPositionForView(r), 0);
        screen(main, ReaderDetailsFragment.class);
        waitFor("details of " + nick, () -> main.findViewById(R.id.reader_name) != null
                && nick.equals(((TextView) main.findViewById(R.id.reader_name)).getText().toString()), 20000);
        return list;
    }

    static JSONArray mine(String cls, User me, String readerId) throws Exception {
        // Filters cls by pointers to both the user and the reader, so it returns only that pair's
        // rows; tests use its length to show that no duplicate rows were written.
        return find(cls, new JSONObject().put("user", ptr("_User", me.getObjectId())).put("reader", ptr("Reader", readerId)));
    }

    /** Account grid entry with the given text. */
    static void account(MainActivity main, int text) throws Exception {
        menu(main, R.id.menu_main_account);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.account_recycler);
        String want = main.getString(text);
        waitFor("account entry", () -> {
            // Scrolls to the end on each poll, so entries lower in the grid get laid out before
            // the visible children are scanned.
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView t = (TextView) grid.getChildAt(i).findViewById(R.id.btn_acc_elem_image);
                // Non-letters are stripped from the label before comparing, e.g. Fav-ourites 3
                // compares as Favourites; the click's result ends the wait once a listener handled
                // it.
                if (t.getText().toString().replaceAll("[^\\p{L}]", "").equals(want)) return grid.getChildAt(i).performClick();
            }
            return false;
        }, 10000);
    }

    @Test
    public void detailsFromListWithFavouriteBox() throws Exception {
        String nick = "dt" + System.nanoTime();
        String id = reader(nick, 1, true, true, -System.currentTimeMillis());
        User me = registeredUser(100);
        MainActivity main = launchApp(true);
        menu(main, R.id.menu_chooser_reader);
        tapRow(main, nick);
        assertEquals("About " + nick, ((TextView) main.findViewById(R.id.reader_details_long_description_text)).getText().toString());
        assertEquals("Header " + nick, ((TextView) main.findViewById(R.id.reader_details_long_description_text_header)).getText().toString());
        assertEquals("Love " + nick, ((TextView) main.findViewById(R.id.reader_topics1)).getText().toString());
        // The texts and the four-star rating come from the reader set up above.
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.ratingBar)).getRating(), 0.01);

        CheckedTextView fav = (CheckedTextView) main.findViewById(R.id.reader_details_favorite_cb);
        assertFalse(fav.isChecked());
        fav.performClick();
        main.onBackPressed(); // leaving the details saves the box
        screen(main, ChooseReaderFragment.class);
        // The save happens after the screen is left, so the Favorite row is polled until exactly
        // one exists and is set.
        waitFor("favourite saved", () -> mine("Favorite", me, id).length() == 1
                && mine("Favorite", me, id).getJSONObject(0).getBoolean("favorite"), 20000);

        tapRow(main, nick);
        // Reopening reads the favourite back, so the box starts checked.
        assertTrue(((CheckedTextView) main.findViewById(R.id.reader_details_favorite_cb)).isChecked());
        main.findViewById(R.id.btn_reader_details_chat).performClick(); // its call button: in CallbackTest
        assertEquals(nick, screen(main, ChatMessageFragment.class).getArguments().getString("args_name"));
    }

    @Test
    public void favouritesAndUnsupportedButtons() throws Exception {
        String p = "fv" + System.nanoTime();
        // As the toasts below check, the none reader must refuse both chat and call, and the off
        // reader must be unavailable for a call.
        String none = reader(p + "none", 1, false, false, -System.currentTimeMillis());
        String off = reader(p + "off", 0, true, true, 0);
        User me = registeredUser(100);
        MainActivity main = launchApp(true);
        account(main, R.string.C2_0_account_favurite);
        screen(main, FavouritesFragment.class);
        // With no favourites the empty text shows, and its link leads to the reader chooser.
        waitFor("empty text", () -> main.findViewById(R.id.no_fav_readers).getVisibility() == View.VISIBLE, 20000);
        main.findViewById(R.id.no_fav_readers_link).performClick();
        screen(main, ChooseReaderFragment.class);
        ListView list = (ListView) main.findViewById(R.id.choose_reader_list);
        waitFor("reader without chat and call", () -> row(list, p + "none") != null, 20000);
        // The heart on the list row marks the favourite without opening the details.
        row(list, p + "none").findViewById(R.id.favourite_entry_advisior_heard).performClick();
        waitFor("favourite saved", () -> mine("Favorite", me, none).length() == 1
                && mine("Favorite", me, none).getJSONObject(0).getBoolean("favorite"), 20000);

        master("POST", "classes/Favorite", new JSONObject().put("user", ptr("_User", me.getObjectId()))
                .put("reader", ptr("Reader", off)).put("favorite", true)); // a favourite that went offline
        // A rating of 3 written on the server must reach the favourites list together with its
        // reader.
        master("POST", "classes/Rating", new JSONObject().put("user", ptr("_User", me.getObjectId()))
                .put("reader", ptr("Reader", none)).put("rating", 3));
        account(main, R.string.C2_0_account_favurite);
        FavouritesFragment favs = screen(main, FavouritesFragment.class);
        ListView favList = tapRow(main, p + "none");
        Reader rated = null; // the list's reader comes with the user's rating
        // Scans the favourites list items for the none reader to read the rating attached to it.
        for (int i = 0; i < favList.getCount(); i++) {
            Object r = favList.getItemAtPosition(i);
            if (r instanceof Reader && none.equals(((Reader) r).getObjectId())) rated = (Reader) r;
        }
        assertEquals(3, rated.getMyRating(false).getRating());
        // The empty text is hidden once favourites exist.
        assertEquals(View.GONE, favs.getView().findViewById(R.id.no_fav_readers).getVisibility());
        main.findViewById(R.id.btn_reader_details_chat).performClick();
        assertEquals(main.getString(R.string.C8_0_toast_reader_no_chat_support), toast());
        main.findViewById(R.id.btn_reader_details_call).performClick();
        assertEquals(main.getString(R.string.C8_0_toast_reader_no_call_support), toast());
        // Both refusals leave the details screen in place.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frag_place1) instanceof ReaderDetailsFragment);

        main.onBackPressed();
        screen(main, FavouritesFragment.class);
        tapRow(main, p + "off");
        main.findViewById(R.id.btn_reader_details_call).performClick();
        assertEquals(main.getString(R.string.C8_0_toast_reader_not_available_for_call), toast());
        main.findViewById(R.id.btn_reader_details_chat).performClick(); // chat ignores the state; the app asks first
        // Gives the app half a second to show its dialog, then looks for any added AQDialog.
        idleFor(500);
        boolean offlineDialog = false;
        for (Fragment d : main.getFragmentManager().getFragments()) offlineDialog |= d instanceof AQDialog && d.isAdded();
        assertTrue(offlineDialog);
    }

    @Test
    public void rateReader() throws Exception {
        String nick = "rt" + System.nanoTime();
        String id = reader(nick, 1, true, true, -System.currentTimeMillis());
        String readerUser = find("Reader", new JSONObject().put("nickName", nick)).getJSONObject(0).getJSONObject("user").getString("objectId");
        User me = registeredUser(0);
        Prefs.setReaderToRate(readerUser); // as the "rate" push does
        MainActivity main = launchApp(true);
        // Five idle seconds let the app act on the stored reader before the dialog is searched
        // for.
        idleFor(5000);
        RatingDialog d = dialog(main, nick);
        RatingBar stars = (RatingBar) d.getView().findViewById(R.id.rate_reader_ratingBar);
        stars.setRating(3);
        // Setting zero stars is held at one, so the progress reads 1.
        stars.setRating(0);
        assertEquals("at least 1 star", 1, stars.getProgress());
        stars.setRating(4);
        ((CheckBox) d.getView().findViewById(R.id.rate_reader_fav)).setChecked(true);
        d.getView().findViewById(R.id.dialog_rating_rate).performClick();
        // Submitting clears the stored reader to an empty string.
        assertEquals("", Prefs.getReaderToRate());
        // Both a Rating and a Favorite row are written; the wait ends once one of each exists.
        waitFor("rating saved", () -> mine("Rating", me, id).length() == 1 && mine("Favorite", me, id).length() == 1, 20000);
        assertEquals(4, mine("Rating", me, id).getJSONObject(0).getInt("rating"));
        assertTrue(mine("Favorite", me, id).getJSONObject(0).getBoolean("favorite"));

        Bundle b = new Bundle();
        b.putString("extra_reader", readerUser);
        main.executeCommand(MainActivity.COMMAND_SHOW_DIALOG_RATE_READER, b); // as the show_rating intent does
        d = dialog(main, nick);
        stars = (RatingBar) d.getView().findViewById(R.id.rate_reader_ratingBar);
        // The second dialog starts from the saved four stars and the checked favourite box.
        assertEquals("previous rating shown", 4, stars.getProgress());
        CheckBox box = (CheckBox) d.getView().findViewById(R.id.rate_reader_fav);
        assertTrue(box.isChecked());
        stars.setRating(2);
        box.setChecked(false);
        d.getView().findViewById(R.id.dialog_rating_rate).performClick();
        waitFor("rating updated", () -> mine("Rating", me, id).getJSONObject(0).getInt("rating") == 2
                && !mine("Favorite", me, id).getJSONObject(0).getBoolean("favorite"), 20000);
        // The second submit updates the existing rows, leaving one Rating and one Favorite for
        // this user and reader.
        assertEquals(1, mine("Rating", me, id).length());
        assertEquals(1, mine("Favorite", me, id).length());
    }

    static RatingDialog dialog(MainActivity main, String nick) throws Exception {
        // A one-element array carries the found dialog out of the lambda, which can only capture
        // effectively final locals.
        RatingDialog[] d = new RatingDialog[1];
        waitFor("rating dialog", () -> {
            // The last added RatingDialog found wins; the wait ends once its star bar is visible.
            for (Fragment f : main.getFragmentManager().getFragments()) if (f instanceof RatingDialog && f.isAdded()) d[0] = (RatingDialog) f;
            return d[0] != null && d[0].getView().findViewById(R.id.rate_reader_ratingBar).getVisibility() == View.VISIBLE;
        }, 20000);
        // The dialog text must name the reader being rated.
        assertTrue(((TextView) d[0].getView().findViewById(R.id.dialog_rate_text)).getText().toString().contains(nick));
        return d[0];
    }
}
