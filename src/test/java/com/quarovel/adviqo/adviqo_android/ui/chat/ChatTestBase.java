package com.quarovel.adviqo.adviqo_android.ui.chat;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** Chat tests: readers and their replies written with the master key, MainActivity opened by its push actions. */
public abstract class ChatTestBase extends AppTestBase {

    /** Makes a reader (its own _User and Reader row, online, chats) and returns the reader's _User id. */
    static String reader(String name) throws Exception {
        String userId = master("POST", "users", new JSONObject().put("username", "r" + System.nanoTime())
                .put("password", "x")).getString("objectId");
        master("POST", "classes/Reader", new JSONObject().put("nickName", name).put("user", ptr("_User", userId))
                .put("online_state", 1).put("chatSupport", true).put("callSupport", false)
                .put("responseTimeChat", 600000).put("responseTimeCall", 600000));
        return userId;
    }

    /** A message from one user to another, written with the master key (also updates the ChatAbstract). */
    static String message(String fromId, String toId, String text) throws Exception {
        JSONObject acl = new JSONObject().put(fromId, rw()).put(toId, rw());
        return master("POST", "classes/ChatMessage", new JSONObject().put("sender", ptr("_User", fromId))
                .put("receiver", ptr("_User", toId)).put("message", text).put("ACL", acl)).getString("objectId");
    }

    static JSONObject get(String cls, String id) throws Exception {
        return master("GET", "classes/" + cls + "/" + id, null);
    }

    static JSONArray find(String cls, JSONObject where) throws Exception {
        return master("GET", "classes/" + cls + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    static JSONObject ptr(String cls, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    static JSONObject rw() throws Exception {
        return new JSONObject().put("read", true).put("write", true);
    }

    /** Opens MainActivity with one of its push actions, as a tapped notification does. */
    static MainActivity openMain(String action, Bundle extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action);
        if (extras != null) i.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, i).setup().visible().get();
    }

    static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frag_place1);
    }
}
