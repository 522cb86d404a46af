package com.quarovel.adviqo.adviqo_android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Try to parse a date from a given string.
	 * @param o json object holding the date
	 * @param field name of the date field
	 * @return date object if the parsing worked.
	 */
	public static Date readDate(JSONObject o,String field){
		// A missing field yields null, and the method then returns null.
		String date = o.optString(field, null);
		Date d = null;
		if(date!=null){
			// TODO: use base time zone
			if (date.endsWith("Z")) {
				// The pattern's Z letter reads only numeric offsets, so the trailing UTC designator
				// is written as +0000.
				date = date.substring(0, date.length() - 1) + "+0000"; // workaround
			}

			SimpleDateFormat df =
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			try {
				d = df.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
		}
		return d;
	}
}
