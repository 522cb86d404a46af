/*
 * Builds the chat history for the current user from two sources: the last message of each
 * conversation in the profile, and the user's unanswered random chat requests. For conversations,
 * partners are collected and their Reader records fetched in one query. Each reader is paired with
 * its conversation summary through a map keyed by user object id. Random chat requests with at
 * least one message become separate entries, and the combined list is sorted by the entries'
 * natural ordering. Any exception makes the loader return null.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.ChatAbstract;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.Reader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageHistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Use Loader Manager to read the Chat History entries from Parse
 *
 */
public class ChatHistoryLoader extends AsyncTaskLoader<List<ChatMessageHistoryEntry>>{
    private static final String TAG = ChatHistoryLoader.class.getSimpleName();

    public ChatHistoryLoader(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start runs a fresh query; no result is kept between loads.
        forceLoad();
    }

    /**
     * attached = all Random Chat and ongoing or available Chat messages.
     * An ongoing chat, is all messages, that is send or received. And response or not. (can continue the chat)
     * An available chat, is all random chat messages that are not yet replied. (can reply to this)
     * */
    @Override
    public List<ChatMessageHistoryEntry> loadInBackground() {
        try {
            ArrayList<ChatMessageHistoryEntry> chatEntry = new ArrayList<>();

            List<ChatAbstract> lastMsg = AQContext.getProfile().getLastMessages();
            if (lastMsg != null && lastMsg.size() > 0){
                List<User> readersToQuery  = new LinkedList<>();
                // Maps a partner's object id to its summary so each Reader from the query can be
                // matched back. If two summaries share a partner, the later one wins.
                Map<String,ChatAbstract> chatAbstractMap = new HashMap<>();
                for (ChatAbstract ca : lastMsg){

                    // In case of Last message is deleted by user and message list is also empty ,remove that entry from chat history
                    if(ca.getLastMessage().isDeletedByMyself()){

                        // Asks for the message range 0 to 1 with this partner. A null or empty
                        // result skips the conversation, while a ParseException is only printed
                        // and the conversation is kept.
                        ParseQuery<AQChatMessage> allDeletedQuery = AQChatMessage.createMessagesQuery(ca.getPartner(),0,1);
                        try {

                            List<AQChatMessage> notDeletedMessages = allDeletedQuery.find();
                            if(notDeletedMessages==null)
                                continue;
                            if(notDeletedMessages.size()<1)
                                continue;

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                    User partner  = ca.getPartner();
                    if (partner!=null) {
                        readersToQuery.add(partner);
                        chatAbstractMap.put(partner.getObjectId(), ca);
                    }
                }

                // One query for all partners: matches Reader rows whose user pointer is any
                // collected partner. Partners without a Reader row produce no entry.
                ParseQuery<Reader> readerQuery = new ParseQuery<>(Reader.class);
                readerQuery.whereContainedIn("user", readersToQuery);
                List<Reader> readers = readerQuery.find();
                List<Reader> alreadyInList = new ArrayList<>();
                // These lists keep one entry per reader and per user id, so duplicate Reader rows
                // for one user yield a single history entry.
                List<String> alreadyInListUserID = new ArrayList<>();
                if (readers != null && readers.size() > 0){
                    for (Reader r: readers) {

                        String userObjectID = r.getUser().getObjectId();
                        if (!alreadyInList.contains(r) && !alreadyInListUserID.contains(userObjectID)) {
                            alreadyInList.add(r);
                            alreadyInListUserID.add(userObjectID);
                            ChatAbstract ca  = chatAbstractMap.get(userObjectID);
                            if (ca != null) {
                                ChatMessageHistoryEntry cEntry = new ChatMessageHistoryEntry(r, ca);
                                chatEntry.add(cEntry);
                            }
                        }
                    }
                }
            }
            // Only random requests with at least one message become entries; a null list adds
            // nothing.
            final List<RandomChatRequest> chatRequests = loadRandomChatRequests();
            if (chatRequests != null) {
                for (RandomChatRequest chatRequest : chatRequests) {
                    if (chatRequest.getMessages()!=null && chatRequest.getMessages().size()>=1) {
                        ChatMessageHistoryEntry cEntry = new ChatMessageHistoryEntry(chatRequest);
                        chatEntry.add(cEntry);
                    }
                }
            }

            Collections.sort(chatEntry);
            return chatEntry;

        } catch (Exception e){
            e.printStackTrace();

            // Any failure drops the whole list, so the loader delivers null rather than a partial
            // result.
            return null;
        }
        finally {

        }
    }

    /**
     * Loads all random chat requests that are currently unanswered!!!
     * */
    private List<RandomChatRequest> loadRandomChatRequests() {
        List<RandomChatRequest> list = null;
        List<RandomChatRequest> chatEntrys = null;
        try {
            ParseQuery<RandomChatRequest> random = new ParseQuery<>(RandomChatRequest.class);
            random.whereEqualTo("user", User.getCurrentUser());
            random.whereEqualTo("reader", null);
            random.include("messages");
            chatEntrys = random.find();
            if (chatEntrys == null || chatEntrys.size() < 1) {
                Logg.d(TAG, "No chat messages awaiting to be answered");
                return list;
            }
        }
        catch (Exception e){}
        list = chatEntrys;
        return list;
    }

}
