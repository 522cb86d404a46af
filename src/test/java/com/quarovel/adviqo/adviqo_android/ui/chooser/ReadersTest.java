package com.quarovel.adviqo.adviqo_android.ui.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.AppTestBase;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReadersTest extends AppTestBase {

    /** A Reader (with its _User, one topic and one method) made on the server; returns its objectId. */
    public static String reader(String nick, int online, boolean chat, boolean call, double ranking) throws Exception {
        String user = master("POST", "users", new JSONObject().put("username", nick).put("password", "x")).getString("objectId");
        String topic = master("POST", "classes/ReaderTopics", new JSONObject().put("topicText", "Love " + nick).put("topicID", 1)).getString("objectId");
        String method = master("POST", "classes/ReaderMethods", new JSONObject().put("methodText", "Tarot").put("methodID", 1)).getString("objectId");
        return master("POST", "classes/Reader", new JSONObject().put("nickName", nick).put("user", ptr("_User", user))
                .put("online_state", online).put("chatSupport", chat).put("callSupport", call).put("ranking", ranking)
                .put("average_rating", 3.5).put("description", "About " + nick).put("descriptionHeader", "Header " + nick)
                .put("responseTimeChat", 600000).put("responseTimeCall", 600000)
                .put("topics", new JSONArray().put(ptr("ReaderTopics", topic)))
                .put("methods", new JSONArray().put(ptr("ReaderMethods", method)))).getString("objectId");
    }

    public static JSONObject ptr(String cls, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    /** The row of the list whose name is nick, or null. */
    static View row(ListView list, String nick) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.favourite_entry_advisor_name);
            if (name != null && nick.equals(name.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void browseReaders() throws Exception {
        String nick = "rd" + System.nanoTime();
        reader(nick, 1, true, true, -System.currentTimeMillis());
        signedInUser(true, 0);
        MainActivity main = launchApp(true);
        main.findViewById(R.id.actionbar_settings).performClick();
        idleFor(1000);
        main.findViewById(R.id.menu_chooser_reader).performClick();
        idleFor(1000);
        waitFor("choose reader", () -> main.getFragmentManager().findFragmentById(R.id.frag_place1) instanceof ChooseReaderFragment, 5000);
        ListView list = (ListView) main.findViewById(R.id.choose_reader_list);
        waitFor("my reader", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return row(list, nick) != null;
        }, 20000);
        View r = row(list, nick);
        assertEquals("Love " + nick, ((TextView) r.findViewById(R.id.favourite_entry_topics)).getText().toString());
    }
}
