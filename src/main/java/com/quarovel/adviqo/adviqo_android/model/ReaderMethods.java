/*
 * Maps a ReaderMethods row, which Reader.getMethods loads and Reader.getAllMethodsAsString joins
 * into text; it only reads the text and integer id.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * This class corresponds to ReaderMethods Table in parse backend
 */
@ParseClassName("ReaderMethods")
public class ReaderMethods extends ParseObject {
	private static final String KEY_METHOD_TEXT     = "methodText";
	public static final String KEY_METHOD_ID      = "methodID";

	public String getMethodText() {
		return getString(KEY_METHOD_TEXT);
	}

	public int getMethodID() {
		return getInt(KEY_METHOD_ID);
	}

}
