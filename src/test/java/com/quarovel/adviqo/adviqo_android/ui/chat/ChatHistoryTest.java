/*
 * Drives the chat history screen end to end against a backend filled by master-key requests
 * through the ChatTestBase helpers, then checks both the rendered rows and the stored records. The
 * first test builds three conversations: a pair with Ada, a random request, and Bea with two
 * counted pushes. It opens MainActivity with the showChatHistory action and walks through
 * ordering, badges, opening each kind of entry, swipe deletion and a fresh load. The second test
 * sorts ChatMessageHistoryEntry objects directly to fix the order of entries with and without a
 * message. The private helpers wait for the three rows, read a row's name, preview and badge
 * views, and reveal and press a row's delete control.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.push.PushPreferences;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChatHistoryTest extends ChatTestBase {

    @Test
    public void historyListsNewestFirstOpensAndSwipeDeletes() throws Exception {
        User me = signedInUser(true, 100);
        String ada = reader("Ada");
        String bea = reader("Bea");
        String adaReply = message(ada, me.getObjectId(), "older answer");
        // Posted by hand rather than through message() so it carries messagePaid true. It is
        // created after Ada's reply, so it is the newest message of the pair and becomes Ada's row
        // preview.
        String mine = master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", me.getObjectId()))
                .put("receiver", ptr("_User", ada)).put("message", "hello Ada").put("messagePaid", true)
                .put("ACL", new JSONObject().put(me.getObjectId(), rw()).put(ada, rw()))).getString("objectId");
        // A message with no receiver; it reaches the history only through the RandomChatRequest
        // that lists it below.
        String randomMsg = master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", me.getObjectId()))
                .put("message", "anyone there?").put("messagePaid", true)).getString("objectId");
        String random = master("POST", "classes/RandomChatRequest", new JSONObject().put("user", ptr("_User", me.getObjectId()))
                .put("messages", new JSONArray().put(ptr("ChatMessage", randomMsg)))).getString("objectId");
        // Bea's message is created last, so Bea's row must come first. The two updateChatCount
        // calls for her are what the expected badge "2" counts.
        message(bea, me.getObjectId(), "the cards say yes");
        PushPreferences.updateChatCount(bea);
        PushPreferences.updateChatCount(bea);

        MainActivity main = openMain("showChatHistory", null);
        ListView list = historyShown(main);
        // Rows run newest first: Bea, then the random request, then Ada. A null badge means the
        // badge view must not be visible.
        assertRow(list.getChildAt(0), "Bea", "the cards say yes", "2");
        // A random entry has no reader, so its row shows a resource string in the name slot, and
        // "> " marks the preview as my own message.
        assertRow(list.getChildAt(1), AQContext.getResString(R.string.C6_0_random_message_list_replacement_for_reader_name),
                "> anyone there?", null);
        assertRow(list.getChildAt(2), "Ada", "> hello Ada", null);

        // Clicks the row's foreground view, the same view that swipeAndDelete later drags.
        list.getChildAt(1).findViewById(R.id.call_entry_element).performClick(); // random: opened by its request
        ChatMessageFragment randomChat = openChat(main);
        assertTrue(randomChat.isInRandomMode());
        // The random chat is filled from the request's messages array, so its one message appears
        // first.
        assertEquals("anyone there?", randomChat.mAdapter.getItem(0).getMessage());
        // Going back rebuilds the history list, so rows are fetched again from the new list before
        // clicking.
        main.onBackPressed();
        ListView list2 = historyShown(main);
        list2.getChildAt(0).findViewById(R.id.call_entry_element).performClick();
        waitFor("chat with Bea", () -> shown(main) instanceof ChatMessageFragment, 10000);
        // The partner id passed in the fragment arguments must be Bea's _User id.
        assertEquals(bea, shown(main).getArguments().getString(ChatMessageFragment.ARG_PARTNER_ID));
        // Waiting for the chat's first load before leaving is what lets the next history load show
        // Bea's row without a badge.
        openChat(main);
        main.onBackPressed();
        ListView again = historyShown(main);
        assertRow(again.getChildAt(0), "Bea", "the cards say yes", null); // read now

        // Ada's row is deleted first because it is the last one; removing it leaves the random row
        // at index 1. Deleting in the other order would shift Ada's row to index 1.
        swipeAndDelete(again, 2); // Ada: every message of the pair hidden for me
        waitFor("Ada's messages hidden", () -> get("ChatMessage", mine).optBoolean("deletedBySender")
                && get("ChatMessage", adaReply).optBoolean("deletedByReceiver"), 20000);
        // Only the receiver flag is set on Ada's reply; her copy stays visible to her.
        assertFalse(get("ChatMessage", adaReply).optBoolean("deletedBySender"));
        swipeAndDelete(again, 1); // random request and its message deleted
        // Unlike the pair, the random conversation is removed outright: neither the request nor
        // its message can be found any more.
        waitFor("random request deleted", () -> find("RandomChatRequest", new JSONObject().put("objectId", random)).length() == 0
                && find("ChatMessage", new JSONObject().put("objectId", randomMsg)).length() == 0, 20000);
        waitFor("one row left", () -> again.getChildCount() == 1, 5000);

        main.onBackPressed(); // a new history load leaves the deleted conversations out
        // A new MainActivity instance loads the history from the backend, so the deleted
        // conversations must stay out without any local state.
        ListView reloaded = historyList(openMain("showChatHistory", null));
        waitFor("only Bea", () -> reloaded.getAdapter() != null && reloaded.getChildCount() == 1, 20000);
        assertRow(reloaded.getChildAt(0), "Bea", "the cards say yes", null);
    }

    /**
     * Entry a holds the older message, the middle entry has none and b holds the newer one. After
     * sorting, the expected order is newer, older, then the empty entry.
     */
    @Test
    public void entriesWithoutAMessageSortAfterTheDatedOnes() throws Exception {
        User me = signedInUser(true, 0);
        String rd = reader("Ida");
        // createWithoutData only carries the id; fetchAll below loads the fields so the entries
        // have dates to compare.
        AQChatMessage older = ParseObject.createWithoutData(AQChatMessage.class, message(rd, me.getObjectId(), "first"));
        AQChatMessage newer = ParseObject.createWithoutData(AQChatMessage.class, message(rd, me.getObjectId(), "second"));
        inBackground(() -> ParseObject.fetchAll(Arrays.asList(older, newer)));
        RandomChatRequest a = new RandomChatRequest(), b = new RandomChatRequest();
        a.addChatMessage(older);
        b.addChatMessage(newer);
        List<ChatMessageHistoryEntry> entries = new ArrayList<>(Arrays.asList(new ChatMessageHistoryEntry(a),
                new ChatMessageHistoryEntry(new RandomChatRequest()), new ChatMessageHistoryEntry(b)));
        Collections.sort(entries); // as ChatHistoryLoader orders the history
        assertEquals(newer, entries.get(0).getMessage());
        assertEquals(older, entries.get(1).getMessage());
        assertNull(entries.get(2).getMessage());
    }

    /**
     * Waits for exactly three rows, so it only fits the states where all three conversations are
     * still listed.
     */
    private static ListView historyShown(MainActivity main) throws Exception {
        ListView list = historyList(main);
        waitFor("3 rows", () -> list.getChildCount() == 3, 20000);
        return list;
    }

    private static void assertRow(View row, String name, String text, String badge) {
        assertEquals(name, ((TextView) row.findViewById(R.id.call_chat_entry_advisor_name)).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.call_chat_elem_advisor_subtext1)).getText().toString());
        TextView b = (TextView) row.findViewById(R.id.badge_count);
        // For example, badge "2" needs a visible badge showing "2", and null needs the badge view
        // to be hidden or gone.
        assertEquals(badge != null, b.getVisibility() == View.VISIBLE);
        if (badge != null) assertEquals(badge, b.getText().toString());
    }

    /** Drags the row's foreground to the left past a third of its width, then taps the revealed delete. */
    private static void swipeAndDelete(ListView list, int pos) throws Exception {
        View row = list.getChildAt(pos);
        View front = row.findViewById(R.id.call_entry_element);
        // The drag runs almost the whole width of the foreground view, well beyond the distance
        // the row needs to reveal its controls.
        swipeLeft(front, front.getWidth() - 10);
        View out = row.findViewById(R.id.chat_swipe_out_layout);
        // Fails with "delete revealed" if the swipe did not uncover the delete layout, rather than
        // clicking a hidden button.
        assertTrue("delete revealed", out.getVisibility() == View.VISIBLE);
        out.findViewById(R.id.chat_delete).performClick();
    }
}
