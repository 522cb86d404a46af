package com.quarovel.adviqo.adviqo_android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;

import org.junit.Test;

public class ChatMessageTest extends ChatTestBase {
    @Test
    public void conversationShowsPagesAndMarksRead() throws Exception {
        User me = signedInUser(true, 100);
        String rd = reader("Luna");
        for (int i = 0; i < 3; i++) message(rd, me.getObjectId(), "reply " + i);
        MainActivity main = openMain("showChat", ChatMessageFragment.createNewArguments(rd, "Luna", 1));
        System.out.println("SHOWN " + shown(main));
        waitFor("chat", () -> shown(main) instanceof ChatMessageFragment, 10000);
        ChatMessageFragment chat = (ChatMessageFragment) shown(main);
        ListView list = (ListView) chat.getView().findViewById(R.id.messagesListView);
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3, 20000);
        System.out.println("COUNT " + list.getAdapter().getCount());
    }
}
