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
				// replace swaps every "Z" in the string, not only the trailing one. The value is
				// then read as a +0200 offset rather than UTC.
				date = date.replace("Z", "+0200"); // workaround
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
