package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Chat tests: readers and their replies written with the master key, MainActivity opened by its push actions. */
public abstract class ChatTestBase extends AppTestBase {

    /** Makes a reader (its own _User and Reader row, online, chats) and returns the reader's _User id. */
    static String reader(String name) throws Exception {
        // nanoTime keeps usernames unique when several readers are made in one run.
        String userId = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        // Online with chat support on and calls off.
        master("POST", "classes/Reader", new JSONObject().put("nickName", name).put("user", ptr("_User", userId))
                .put("online_state", 1).put("chatSupport", true).put("callSupport", false)
                .put("responseTimeChat", 600000).put("responseTimeCall", 600000));
        return userId;
    }

    /** A message from one user to another, written with the master key (also updates the ChatAbstract). */
    static String message(String fromId, String toId, String text) throws Exception {
        // Both users get read and write on the message and nobody else.
        JSONObject acl = new JSONObject().put(fromId, rw()).put(toId, rw());
        return master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", fromId))
                .put("receiver", ptr("_User", toId)).put("message", text).put("ACL", acl)).getString("objectId");
    }

    static JSONObject get(String cls, String id) throws Exception {
        return master("GET", "classes/" + cls + "/" + id, null);
    }

    static JSONObject rw() throws Exception {
        return new JSONObject().put("read", true).put("write", true);
    }

    /** Opens MainActivity with one of its push actions, as a tapped notification does (first-chat popup ticked off). */
    static ActivityController<MainActivity> open(String action, Bundle extras) {
        Prefs.showFirstChatPopup(false);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action);
        if (extras != null) i.putExtras(extras);
        // setup() runs the activity up to resumed; visible() attaches its window so lists lay out
        // rows and getChildCount counts them.
        return Robolectric.buildActivity(MainActivity.class, i).setup().visible();
    }

    static MainActivity openMain(String action, Bundle extras) {
        return open(action, extras).get();
    }

    /** Opens the chat with a reader (or a random chat for "") and waits until its first load is shown. */
    static ChatMessageFragment openChat(MainActivity main) throws Exception {
        waitFor("chat", () -> shown(main) instanceof ChatMessageFragment, 10000);
        ChatMessageFragment chat = (ChatMessageFragment) shown(main);
        // The progress view going GONE marks the end of the chat's first load.
        waitFor("first load", () -> chat.getView().findViewById(R.id.progress).getVisibility() == View.GONE, 20000);
        return chat;
    }

    /** The chat history's list, once main shows the history. */
    static ListView historyList(MainActivity main) throws Exception {
        // The fragment can be shown before its view exists, so both are waited for.
        waitFor("history", () -> shown(main) instanceof ChatHistoryFragment && shown(main).getView() != null, 10000);
        return (ListView) shown(main).getView().findViewById(R.id.chat_history_listview);
    }

    /** A small JPEG, as a gallery or camera would hand over. */
    static byte[] jpeg() throws Exception {
        // 64x48 so a 90-degree rotation is visible as 48x64 in the sent picture.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
