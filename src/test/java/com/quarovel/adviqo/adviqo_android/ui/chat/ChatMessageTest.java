/*
 * Exercises the open conversation screen: paging, read marking, reload after returning, long-press
 * deletion and attachment display. Each test creates a reader and messages with the ChatTestBase
 * helpers and opens MainActivity with the showChat action and ChatMessageFragment arguments. It
 * waits for the first load, then compares the fragment's adapter, list rows and backend records.
 * The private deleteDialog helper scans the activity's fragments for a shown DeleteMessageDialog
 * and returns null when there is none, which lets one test assert that a long press opened
 * nothing.
 */
package com.quarovel.adviqo.adviqo_android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

public class ChatMessageTest extends ChatTestBase {

    @Test
    public void conversationShowsTwentyPagesOlderAndMarksRead() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Luna");
        // Creates reply 0 to reply 24 in that order, so reply 24 is the newest.
        for (int i = 0; i < 25; i++) message(rd, me.getObjectId(), "reply " + i);
        ActivityController<MainActivity> ctl = open("showChat", ChatMessageFragment.createNewArguments(rd, "Luna", 1));
        ChatMessageFragment chat = openChat(ctl.get());
        ChatMessagesAdapter adapter = chat.mAdapter;
        // The first load holds the newest 20 of 25 messages, so it starts at reply 5 (25 - 20 =
        // 5).
        assertEquals(20, adapter.getCount());
        assertEquals("reply 5", adapter.getItem(0).getMessage()); // oldest on top, newest at the bottom
        assertEquals("reply 24", adapter.getItem(19).getMessage());
        // Only loaded messages are marked read, so exactly 20 stored messages have readByReceiver
        // true and replies 0 to 4 do not.
        waitFor("20 marked read", () -> find("ChatMessage", new JSONObject().put("sender", ptr("_User", rd))
                .put("readByReceiver", true)).length() == 20, 10000);

        // The refresh listener sits in a private field of SwipeRefreshLayout; calling onRefresh on
        // it runs the same callback a pull-down gesture would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                chat.getView().findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh(); // the user pulls the list down
        // The older page adds the remaining five messages, giving 25 rows with reply 0 on top.
        waitFor("older page", () -> adapter.getCount() == 25, 20000);
        assertEquals("reply 0", adapter.getItem(0).getMessage());

        message(rd, me.getObjectId(), "reply 25"); // leaving and coming back reloads without doubles
        // Runs the same controller through a stop and restart, so the same fragment and adapter
        // are checked after the reload.
        ctl.pause().stop().restart().start().resume();
        waitFor("newest reloaded", () -> "reply 25".equals(adapter.getItem(adapter.getCount() - 1).getMessage()), 20000);
        Set<String> ids = new HashSet<>();
        // HashSet.add returns false for an id already seen, so any message loaded twice fails
        // here.
        for (int i = 0; i < adapter.getCount(); i++) assertTrue("no doubles", ids.add(adapter.getItem(i).getObjectId()));
    }

    @Test
    public void longPressDeletesReceivedMessageForMeOnly() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Nora");
        String row = find("Reader", new JSONObject().put("user", ptr("_User", rd))).getJSONObject(0).getString("objectId");
        // Set before the chat opens, because the action bar avatar is checked right after opening.
        master("PUT", "classes/Reader/" + row, new JSONObject().put("gender", 1)); // a woman without a picture
        String gone = message(rd, me.getObjectId(), "delete me");
        // My message is created after Nora's, so her message is row 0 and mine is row 1.
        master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", me.getObjectId()))
                .put("receiver", ptr("_User", rd)).put("message", "my question").put("messagePaid", true)
                .put("ACL", new JSONObject().put(me.getObjectId(), rw()).put(rd, rw())));
        MainActivity main = openMain("showChat", ChatMessageFragment.createNewArguments(rd, "Nora", 1));
        ChatMessageFragment chat = openChat(main);
        ImageView avatar = (ImageView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_image);
        // The placeholder must be the drawable built from avatar_female, since this reader has no
        // picture.
        waitFor("her avatar", () -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.avatar_female, 10000);
        ListView list = (ListView) chat.getView().findViewById(R.id.messagesListView);
        waitFor("2 rows", () -> list.getChildCount() == 2, 10000);

        // Long-pressing my own message must open no dialog; the short idle gives a dialog time to
        // appear before checking.
        list.getChildAt(1).performLongClick(); // own message: no delete
        idleFor(500);
        assertNull(deleteDialog(main));
        list.getChildAt(0).performLongClick();
        waitFor("delete dialog", () -> deleteDialog(main) != null, 5000);
        deleteDialog(main).getView().findViewById(R.id.dialog_delete_msg_ok_btn).performClick();
        waitFor("row removed", () -> list.getChildCount() == 1, 5000);
        assertEquals("my question", chat.mAdapter.getItem(0).getMessage());
        // Deleting a received message sets only deletedByReceiver; the flag checked next stays
        // false.
        waitFor("hidden for me", () -> get("ChatMessage", gone).optBoolean("deletedByReceiver"), 10000);
        assertFalse("the reader keeps it", get("ChatMessage", gone).optBoolean("deletedBySender"));
    }

    @Test
    public void tappingAnAttachmentOpensItFullScreen() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Iris");
        // A one-element array lets the lambda store the file, because a local variable captured by
        // a lambda must be effectively final.
        final ParseFile[] file = new ParseFile[1];
        inBackground(() -> {
            file[0] = new ParseFile("card.jpg", jpeg());
            file[0].save();
        });
        String att = master("POST", "classes/Attachment", new JSONObject().put("type", 0).put("sender", ptr("_User", rd))
                .put("file", new JSONObject().put("__type", "File").put("name", file[0].getName()))).getString("objectId");
        master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", rd))
                .put("receiver", ptr("_User", me.getObjectId())).put("message", "look at this card")
                .put("attachment", ptr("Attachment", att)).put("ACL", new JSONObject().put(me.getObjectId(), rw()).put(rd, rw())));
        MainActivity main = openMain("showChat", ChatMessageFragment.createNewArguments(rd, "Iris", 1));
        ListView list = (ListView) openChat(main).getView().findViewById(R.id.messagesListView);
        waitFor("row", () -> list.getChildCount() == 1, 10000);
        View image = list.getChildAt(0).findViewById(R.id.chat_message_image);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.parent_attachment).getVisibility());
        // The image needs its click listener before the tap below can open anything, so the test
        // waits for it.
        waitFor("attachment fetched", image::hasOnClickListeners, 10000);

        // Clearing the memory cache makes the tap run while no loaded bitmap for the picture is
        // held in memory.
        ImageLoader.getInstance().clearMemoryCache(); // tapped before the picture is cached
        image.performClick();
        // peekNextStartedActivity checks the started activity without taking it off the queue.
        assertEquals(ChatMessageDetailActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
        ChatMessageDetailActivity detail = followStarted();
        assertEquals(file[0].getUrl(), detail.getIntent().getStringExtra("com.quarovel.adviqo.imageUrl"));
        // Only the start is fixed: the message text followed by a line break.
        assertTrue(((TextView) detail.findViewById(R.id.detail_message)).getText().toString().startsWith("look at this card\n"));
        idleFor(100); // first frame: the picture is shown full size, where the loader fills it
        // A zero tolerance demands a scale of exactly 1.
        assertEquals(1f, detail.findViewById(R.id.detail_image_attachment).getScaleX(), 0f);
    }

    private static DeleteMessageDialog deleteDialog(MainActivity main) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            // A dialog counts only while it is added and has a view, so an entry that is present
            // but not shown returns null.
            if (f instanceof DeleteMessageDialog && f.isAdded() && f.getView() != null) return (DeleteMessageDialog) f;
        }
        return null;
    }
}
