/*
 * Maps a ReaderTopics row, which Reader.getTopics loads and Reader.getAllTopicsAsString joins into
 * text; it only reads the text and integer id.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * This class corresponds to ReaderTopics Table in parse backend
 */
@ParseClassName("ReaderTopics")
public class ReaderTopics extends ParseObject {
	private static final String KEY_TOPIC_TEXT     = "topicText";
	public static final String KEY_TOPIC_ID              = "topicID";

	public String getTopicText() {
		return getString(KEY_TOPIC_TEXT);
	}

	public int getTopicID() {
		return getInt(KEY_TOPIC_ID);
	}

}
