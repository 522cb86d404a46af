/*
 * Parse model for a chat message between the current user and a partner, with optional attachment,
 * paid and read flags, and a deleted flag for each side. createMessagesQuery builds the paged
 * conversation query from the current user's perspective. Sender-relative helpers decide which
 * side the user is on, and deletion runs through a cloud function while a local flag hides the
 * message at once.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model class to do with chat messages.
 */
@ParseClassName("ChatMessage")
public class AQChatMessage extends ParseObject{

	/**
	 * Local only and never saved; it makes isDeletedByMyself true as soon as callDeleteMessage
	 * starts, before the server confirms.
	 */
	private boolean recentlyDeleted = false;
	
	public static final String KEY_SORT_DATE = "searchDate";
	public static final String KEY_CREATED_AT = "createdAt";
	public static final String KEY_UPDATED_AT = "updatedAt";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_PARTNER = "receiver";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_MESSAGE_PAID = "messagePaid";
	public static final String KEY_READ_BY_READER = "readByReceiver";
	public static final String KEY_DELETED_BY_SENDER = "deletedBySender";
	public static final String KEY_DELETED_BY_RECEIVER = "deletedByReceiver";
	public static final String KEY_ATTACHMENT = "attachment";
	
	
	
	/**
	 * The conversation is the OR of messages sent by me and messages received by me, newest first,
	 * with attachments included.
	 */
	public static ParseQuery<AQChatMessage> createMessagesQuery(User partner, int offset, int limit) {
		
		User me = User.getCurrentUser();
		
		// paid messages I sent to the partner and did not delete
		ParseQuery<AQChatMessage> sentQuery = new ParseQuery<AQChatMessage>(AQChatMessage.class);
		sentQuery.whereEqualTo(AQChatMessage.KEY_SENDER, me);
		sentQuery.whereEqualTo(AQChatMessage.KEY_PARTNER, partner);
		// My own messages appear only once paid, while the partner's messages appear regardless of
		// the paid flag.
		sentQuery.whereEqualTo(AQChatMessage.KEY_MESSAGE_PAID, true);
        sentQuery.whereNotEqualTo(AQChatMessage.KEY_DELETED_BY_SENDER, true);
		
		// messages the partner sent to me that I did not delete
        ParseQuery<AQChatMessage> receivedQuery = new ParseQuery<AQChatMessage>(AQChatMessage.class);
		receivedQuery.whereEqualTo(AQChatMessage.KEY_PARTNER, me);
		receivedQuery.whereEqualTo(AQChatMessage.KEY_SENDER, partner);
		receivedQuery.whereNotEqualTo(AQChatMessage.KEY_DELETED_BY_RECEIVER, true);
		
		List<ParseQuery<AQChatMessage>> parts = Arrays.asList(sentQuery, receivedQuery);
		ParseQuery<AQChatMessage> query = ParseQuery.or(parts);
		
		query.include(AQChatMessage.KEY_ATTACHMENT);
		query.orderByDescending(AQChatMessage.KEY_CREATED_AT);
        query.setSkip(offset);
		// Returns limit minus offset rows, e.g. offset 20 and limit 40 skip 20 messages and return
		// at most 20.
		query.setLimit(limit - offset);

		return query;
	}

	public AQAttachment getAttachment(){
		return (AQAttachment)getParseObject(KEY_ATTACHMENT);
	}
	
	public void setAttachment(AQAttachment attachment){
		put(KEY_ATTACHMENT, attachment);
	}

	public String getMessage(){
		return getString(KEY_MESSAGE);
	}
	
	public void setMessage(String message){
		put(KEY_MESSAGE, message);
	}
	
	public String getMessageTime(){
		Calendar c=Calendar.getInstance();
		c.setTime(this.getCreatedAt());
		return DateUtil.getTimeString(c, false);
	}
	
	public boolean isDeletedByMyself(){

		if(recentlyDeleted) return true;

		// Checks the deleted flag of whichever side the current user is on.
		return meIsSender() ? getBoolean(KEY_DELETED_BY_SENDER) : getBoolean(KEY_DELETED_BY_RECEIVER);
	}

	public User getReceiver(){
		return (User)getParseObject(KEY_PARTNER);
	}

	public void setReceiver(User partner){
		// A null partner is ignored, leaving any existing receiver in place.
		if (partner!=null){
			put(KEY_PARTNER, partner);
		}
	}

	public User getSender(){
		return (User)getParseObject(KEY_SENDER);
	}

	public void setSender(User sender){
		put(KEY_SENDER, sender);
	}

	public boolean meIsSender(){
		// False when nobody is logged in, in which case getPartner returns the sender.
		return User.getCurrentUser() == null ? false : User.getCurrentUser().hasSameId(getSender());
	}

	public User getPartner(){
		return meIsSender() ? getReceiver() : getSender();
	}

	public void callDeleteMessage() {
		
		Map<String, Object> params = new HashMap<String, Object>();
	    params.put("messageID", getObjectId());
	    params.put("deletedBySender", meIsSender());
	    // The server applies the delete state for the side given by deletedBySender; the callback
	    // refreshes this object whether or not the call succeeded.
	    ParseCloud.callFunctionInBackground("setDeleteState", params, new FunctionCallback<Object>() {
	        public void done(Object object, ParseException e) {
				fetchInBackground();
	        }

	    });
		
		recentlyDeleted = true;
	}
	
	public boolean isReadByReceiver(){
		return getBoolean(KEY_READ_BY_READER);
	}
	
	public void setReadByReceiver(){
		put(KEY_READ_BY_READER, true);
	}
	
}
