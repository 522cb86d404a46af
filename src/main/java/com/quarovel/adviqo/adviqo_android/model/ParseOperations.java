/*
 * Runs a bulk Parse update off the main thread and reports back through an Android Handler.
 * setDeleteStateToAllMessagesBetween finds every chat message exchanged between two users, applies
 * callDeleteMessage to each one and saves them all in one batch. It then signals the caller's
 * callback on the thread that made the call.
 */
package com.quarovel.adviqo.adviqo_android.model;

import android.os.Handler;
import android.os.Message;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParseOperations {
    private static final String TAG = ParseOperations.class.getSimpleName();

    /**
     * The Handler is built on the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The callback always receives one empty message with
     * what 0: after success, after a ParseException that is only printed, or at once when either
     * user is null. It cannot tell these cases apart. Without a callback, one that only logs is
     * used.
     */
    public static void setDeleteStateToAllMessagesBetween(final User user1, final User user2, Handler.Callback finished) {
        final Handler.Callback callback = finished != null ? finished : new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Logg.d(TAG, "setDeleteStateToAllMessagesBetween() finished, but no callback defined!");
                return false;
            }
        };
        final Handler finHandler = new Handler(callback);
        if (user1 != null && user2 != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<User> partners = Arrays.asList(user1, user2);
                    ParseQuery<AQChatMessage> allMessagesQuery = new ParseQuery<AQChatMessage>(AQChatMessage.class);
                    // Both keys take the pair, so messages in either direction match, and so does
                    // a message a user sent to themselves.
                    allMessagesQuery.whereContainedIn("sender", partners);
                    allMessagesQuery.whereContainedIn("receiver", partners);
                    try {
                        List<AQChatMessage> allMessages = allMessagesQuery.find();
                        List<ParseObject> allMessagesAsParseObject = new ArrayList<ParseObject>();
                        for (AQChatMessage msg : allMessages) {
                            msg.callDeleteMessage();
                            allMessagesAsParseObject.add(msg);
                        }
                        ParseObject.saveAll(allMessagesAsParseObject);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    finHandler.sendEmptyMessage(0);
                }
            }).start();
        } else {
            Logg.e(TAG, "setDeleteStateToAllMEssagesBetween() at least 1 user is null");
            finHandler.sendEmptyMessage(0);
        }
    }
}
