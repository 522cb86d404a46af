/*
 * Loads chat messages for a conversation with one partner, one page at a time, or for a single
 * random chat request, and marks received messages as read. The page window lives in
 * mStartChatPosition and mEndChatPosition. setLoadNextMessages shifts the window by one page and
 * sets a flag that onStartLoading consumes once; any other start resets the window to the first
 * page. loadInBackground fetches the messages, saves read flags in one batch and stops the timeout
 * handler in every case.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.AQChatMessage;
import com.quarovel.adviqo.adviqo_android.model.RandomChatRequest;
import com.quarovel.adviqo.adviqo_android.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Use Loader Manager to read the chat messages details from Parse
 *
 */
public class ChatMessagesLoader extends AsyncTaskLoader<List<AQChatMessage>>{

    /**
     * Page size: each window spans 20 positions, first 0 to 20, then 20 to 40.
     */
    public static final int PAGING_MESSAGES_FOR_ONE_LOAD = 20;


    private ParseQuery<AQChatMessage> mMessagesQuery;
    private TimeoutHandler mTimeoutHandler;

    private User partner;
    private RandomChatRequest mRandomChatRequest=null;
    private int mStartChatPosition=0;
    private int mEndChatPosition=PAGING_MESSAGES_FOR_ONE_LOAD;
    /**
     * Set only by setLoadNextMessages and cleared in onStartLoading, so it affects exactly one
     * load.
     */
    private boolean mLoadNext=false;

    public ChatMessagesLoader(Context ctx, RandomChatRequest randomChatRequest) {
        super(ctx);
        mRandomChatRequest = randomChatRequest;
        partner=null;
    }

    public ChatMessagesLoader(Context ctx, User partner) {
        super(ctx);
        this.partner = partner;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Any load but an "older messages" one (push, send, resume) starts again at the newest page.
        if (!mLoadNext) {
            mStartChatPosition = 0;
            mEndChatPosition = PAGING_MESSAGES_FOR_ONE_LOAD;
        }
        mLoadNext = false;
        if (mTimeoutHandler != null){
            mTimeoutHandler.stopTimeout();
        }
        mTimeoutHandler = new TimeoutHandler(getContext(), this, null);
        forceLoad();
    }

    /**
     * Call before restarting the loader. The window shifts by one page, for example from 0..20 to
     * 20..40, and the next onStartLoading keeps it instead of resetting it.
     */
    public void setLoadNextMessages() {
        mStartChatPosition = mStartChatPosition+PAGING_MESSAGES_FOR_ONE_LOAD;
        mEndChatPosition = mEndChatPosition+PAGING_MESSAGES_FOR_ONE_LOAD;
        mLoadNext = true;
    }

    public int getLoaderStartPoint(){
        return mStartChatPosition;
    }


    @Override
    public List<AQChatMessage> loadInBackground() {
        List<AQChatMessage> chatMessages;

        try {
            AQContext.getProfile().refreshLocalCredits(4);

            if (mRandomChatRequest==null) {
                chatMessages = getQuery(mStartChatPosition, mEndChatPosition).find();
            } else {
                // The request is fetched again, and each of its messages is fetched one by one
                // below.
                mRandomChatRequest.fetch();
                chatMessages = mRandomChatRequest.getMessages();

                if(chatMessages==null)
                    return new ArrayList<>();

                for(int i=0; i<chatMessages.size(); i++) {
                    chatMessages.get(i).fetch();
                }
            }

            // Only received messages not yet marked read are changed, and all of them are saved
            // with one saveAll call. The user's own messages are left as they are.
            ArrayList<ParseObject> toSave = new ArrayList<>();
            for(AQChatMessage chatMessage : chatMessages){
                chatMessage.fetchIfNeeded();

                if (!chatMessage.meIsSender()){
                    if(!chatMessage.isReadByReceiver()) {
                        chatMessage.setReadByReceiver();
                        toSave.add(chatMessage);
                    }
                }
            }
            ParseObject.saveAll(toSave);

        } catch (ParseException e) {
            e.printStackTrace();

            // On a ParseException the loader delivers null, and the finally block still stops the
            // timeout.
            return null;
        }
        finally {
            mTimeoutHandler.stopTimeout();
        }
        return chatMessages;
    }

    /**
     * The query is also stored in mMessagesQuery.
     */
    ParseQuery<AQChatMessage> getQuery(int start, int end) {
        mMessagesQuery = AQChatMessage.createMessagesQuery(partner, start, end);
        return mMessagesQuery;
    }
}
