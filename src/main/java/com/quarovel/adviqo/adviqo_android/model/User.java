/*
 * Subclass of ParseUser for the _User table that adds typed accessors for the phone, password and
 * product-information fields. getAQUser and getAsReader each run a blocking query for the row
 * whose user pointer is this user and cache the first match; a miss or a failure returns null and
 * is retried on the next call. setEmail lowercases its input and ignores empty values, and
 * isPhoneVerified refreshes from the backend when the local flag is false.
 */
package com.quarovel.adviqo.adviqo_android.model;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Locale;

// Class name must match the name of the class in Parse.
@ParseClassName("_User")
public class User extends ParseUser{

	public static final String KEY_TEMP_ACC          	= "tempAccount";
	public static final String KEY_PHONE_NUMBER			= "phoneNumber";
	public static final String KEY_NOT_VERIFIED_PHONE_NUMBER= "notVerifiedPhoneNumber";
	public static final String KEY_OWN_PASSWOR_SET		= "ownPasswordSet";
	public static final String KEY_SEND_PRODUCT_INFORMATIONS = "sendProductInformations";
	public static final String KEY_PHONE_VERIFIED = "phoneVerified";

	public static final int	GENDER_FEMALE = 1;
	public static final int	GENDER_MALE = 2;

	public static final int ONLINE_STATE_OFFLINE = 0;
	public static final int ONLINE_STATE_ONLINE = 1;
	public static final int ONLINE_STATE_INVISIBLE = 2;
	/**
	 * Caches for getAQUser and getAsReader; they stay null until a lookup finds a row.
	 */
	AQUser aqUser;
	Reader reader;

	private Object verificationNumber;

	public static User getCurrentUser() {
		// The cast relies on Parse returning this subclass for _User; it returns null when nobody
		// is logged in.
		return (User)ParseUser.getCurrentUser();
	}

	public String getPhoneNumber() {
		return getString(KEY_PHONE_NUMBER);
	}

	public void setPhoneNumber(String phoneNumber) {
		put(KEY_PHONE_NUMBER, phoneNumber);
	}

	public AQUser getAQUser() {
		if(aqUser!=null) return aqUser;

		ParseQuery<AQUser> userQuery = new ParseQuery<>(AQUser.class);
		userQuery.whereEqualTo("user", this);
		try {
			List<AQUser> users = userQuery.find();
			if(users!=null && users.size()>0) {
				aqUser = users.get(0);
				return aqUser;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setEmail(String email) {
		// Null or empty input leaves the stored email unchanged. Locale.ROOT keeps the lowercasing
		// independent of the device language.
		if(!TextUtils.isEmpty(email)) {
			// force lowercase mail addresses
			email = email.toLowerCase(Locale.ROOT);
			super.setEmail(email);
		}
	}

	public Reader getAsReader() {
		if(reader!=null) return reader;

		ParseQuery<Reader> readerQuery = new ParseQuery<>(Reader.class);
		readerQuery.whereEqualTo(Reader.KEY_USER, this);
		try {
			List<Reader> readers = readerQuery.find();
			if(readers!=null && readers.size()>0) {
				reader = readers.get(0);
				return reader;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setProductInformations(boolean send) {
		put(KEY_SEND_PRODUCT_INFORMATIONS, send);
	}

	public boolean getProductInformations() {
		return getBoolean(KEY_SEND_PRODUCT_INFORMATIONS);
	}

	public void setOwnPasswordSet(boolean setOrNot) {
		put(KEY_OWN_PASSWOR_SET, setOrNot);
	}

	public void setNotVerifiedPhoneNumber(String number) {
		put(KEY_NOT_VERIFIED_PHONE_NUMBER, number);
	}

	public boolean hasOwnPasswordSet() {
		// Any exception while reading the flag yields false.
		try {
			return getBoolean(KEY_OWN_PASSWOR_SET);
		}
		catch (Exception e) {
		}
		return false;
	}

	public boolean isPhoneVerified() {
		try {
			boolean verified = getBoolean(KEY_PHONE_VERIFIED);
			// not verified locally: refresh from the backend and check again
			if(!verified) {
				// fetch() is a blocking network call, so each call on an unverified user makes a
				// round trip; any error, including being offline, returns false.
				fetch();
				verified = getBoolean(KEY_PHONE_VERIFIED);
			}
			return verified;
		}
		catch (Exception e) {
		}
		return false;
	}
}
