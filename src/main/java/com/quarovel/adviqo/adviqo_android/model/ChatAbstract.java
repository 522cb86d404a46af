/*
 * Wraps a Parse ChatAbstract row that summarises one conversation: its last message, update time,
 * sender and receiver. Both partner methods compare the sender's object ID with the current user's
 * to decide which side of the conversation the user is on.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("ChatAbstract")
public class ChatAbstract extends ParseObject {

    public static final String KEY_LAST_MESSAGE = "lastMessage";
    public static final String KEY_UPDATED_AT = "updatedAt";
    public static final String KEY_RECEIVER = "receiver";
    public static final String KEY_SENDER = "sender";

    public AQChatMessage getLastMessage(){
        return (AQChatMessage) get(KEY_LAST_MESSAGE);
    }
    public Date getLastMessageDate(){
        return getDate(KEY_UPDATED_AT);
    }

    public User getPartner(){
        User partner;
        ParseObject sender = getParseObject(KEY_SENDER);
        if (sender.getObjectId().equals(User.getCurrentUser().getObjectId())){
            //I am the sender, so the partner is the receiver
            partner = (User) getParseObject(KEY_RECEIVER);
        }else{
            //The sender is the partner
            partner = (User) sender;
        }
        return partner;
    }

    /**
     * True when the sender's ID differs from the current user's; this is the same test getPartner
     * makes, inverted.
     */
    public boolean isReceivedMessage() {
        ParseObject sender = getParseObject(KEY_SENDER);
        return !sender.getObjectId().equals(User.getCurrentUser().getObjectId());
    }
}
