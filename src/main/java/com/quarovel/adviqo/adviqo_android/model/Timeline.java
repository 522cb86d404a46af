/*
 * Maps a Timeline row whose fields are mostly pointers: the question and answer messages, the
 * asking AQUser, the answering Reader and a marketing text, plus an integer position. Each getter
 * casts the stored pointer to its subclass without fetching it, so the pointed-to object's fields
 * are available only if it was already fetched or included in the query.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * This class corresponds to Timeline Table in parse backend
 */
@ParseClassName("Timeline")
public class Timeline extends ParseObject {

	private static final String KEY_QUESTION            = "question";
	public static final String KEY_ANSWER              = "answer";
	public static final String KEY_MARKETING_MESSAGE   = "marketingText";
	public static final String KEY_AQUSER_QUESTION			= "questionAQUser";
	public static final String KEY_READER_ANSWER			= "answerReader";
	public static final String KEY_POSITION             = "position";
	public static final String KEY_DELETED= "deleted";
	public static final String KEY_HIDDEN= "hidden";

	public AQChatMessage getQuestion() {
		return (AQChatMessage) getParseObject(KEY_QUESTION);
	}

	public AQChatMessage getAnswer() {
		return (AQChatMessage) getParseObject(KEY_ANSWER);
	}

	public AQUser getAQUser() {
		return (AQUser) getParseObject(KEY_AQUSER_QUESTION);
	}

	public Reader getReader() {
		return (Reader) getParseObject(KEY_READER_ANSWER);
	}

	/**
	 * A missing position reads as 0.
	 */
	public int getPosition() {
		return getInt(KEY_POSITION);
	}

	public MarketingText getMarketingMessage() {
		return (MarketingText)getParseObject(KEY_MARKETING_MESSAGE);
	}
}
