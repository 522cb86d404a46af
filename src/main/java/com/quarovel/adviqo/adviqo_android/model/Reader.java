/*
 * Wraps a row of the backend Reader table and loads its related rows on demand. getMyFeedback and
 * getMyRating run blocking queries for the current user's Favorite or Rating that points at this
 * reader, and they keep the first match in a field; the setters store one directly and link it
 * back to this reader. getMethods and getTopics fetch each listed pointer, and the AsString
 * variants join their texts and cache the result, so later changes to the lists are not seen. The
 * integer online states defined in User map onto the Status enum, which showProfilePictureIn uses
 * along with the picture or a gender default.
 */
package com.quarovel.adviqo.adviqo_android.model;

import android.widget.ImageView;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.administration.BackendCalls;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;
import com.quarovel.adviqo.adviqo_android.utils.ImageUtils;
import com.quarovel.adviqo.adviqo_android.views.ProfileStatusImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class corresponds to Reader Table in parse backend
 */
@ParseClassName("Reader")
public class Reader extends ParseObject {
	private static final String TAG = Reader.class.getSimpleName();

	public static final String KEY_NICK_NAME      = "nickName";
	public static final String KEY_PROFILE_PICTURE= "profile_picture";
	public static final String KEY_AVERAGE_RATING = "average_rating";
	public static final String KEY_RANKING        = "ranking";
	public static final String KEY_CHAT_SUPPORT		= "chatSupport";
	public static final String KEY_CALL_SUPPORT		= "callSupport";
	public static final String KEY_METHODS	      = "methods";
	public static final String KEY_TOPICS	      = "topics";
	public static final String KEY_DESCRIPTION    = "description";
	public static final String KEY_DESCRIPTION_HEADER    = "descriptionHeader";
	public static final String KEY_GENDER         = "gender";
	public static final String KEY_USER           = "user";
	public static final String KEY_ONLINE_STATE   = "online_state";
	public static final String KEY_RESPONSE_TIME_CHAT 	= "responseTimeChat";
	public static final String KEY_RESPONSE_TIME_CALL 	= "responseTimeCall";
	public static final String KEY_REAL_AVERAGE_RATING = "real_average_rating";
	public static final String KEY_UPDATED_AT			= "updatedAt";
	/**
	 * Caches filled by the getters or setters below; null means not yet loaded, no match found or
	 * a failed query.
	 */
	Rating myRating;
	Favorite myFeedback;
	/**
	 * Joined strings built once by getAllMethodsAsString and getAllTopicsAsString; once set, they
	 * are returned without reading the lists again.
	 */
	private String mCachedMethodsString = null;
	private String mCachedTopicsString = null;

	/*
	 * ONLINE STATES
	 */
	public enum Status {UNKNOWN, OFFLINE, ONLINE, INVISIBLE };


	/**
	 * Uses the shared unisex avatar, unlike showProfilePictureIn, which picks a gender-specific
	 * fallback.
	 */
	public  static void showDefaultProfileImage(ImageView destination) {
		destination.setImageResource(R.drawable.avatar_unisex);
	}

	public Favorite getMyFeedback(boolean loadIfNotLoaded) {
		// Queries only when nothing is cached and loadIfNotLoaded is true; with false it just
		// returns the cache, possibly null. The find blocks the calling thread.
		if(myFeedback==null && loadIfNotLoaded) {
			User usr = User.getCurrentUser();
			if(usr==null) Logg.e(TAG, "could not find myself");
			else {
				// Matches Favorite rows whose user is the current user and whose reader is this
				// object.
				ParseQuery<Favorite> favouritesQuery = new ParseQuery<>(Favorite.class);
				favouritesQuery.whereEqualTo("user", usr);
				favouritesQuery.whereEqualTo("reader", this);
				try {
					List<Favorite> results = favouritesQuery.find();
					// Zero matches leave the field null, so the next call with loading enabled
					// queries again; more than one match keeps the first.
					if(results!=null && results.size()>0) {
						myFeedback = results.get(0);
						if(results.size()>1) {
							Logg.w(TAG, "results or favourites >1! using the first!");
						}
					}
				} catch (ParseException e) {
					// A failed query is only printed, so the method returns null and a later call
					// retries.
					e.printStackTrace();
				}
			}
		}
		return myFeedback;
	}

	public String getDescriptionHeader() {
		return getString(KEY_DESCRIPTION_HEADER);
	}

	/**
	 * Also points the given Favorite at this reader; passing null throws, because setReader is
	 * called on it.
	 */
	public void setMyFeedback(Favorite myFeedback) {
		this.myFeedback = myFeedback;
		myFeedback.setReader(this);
	}

	/**
	 * Same lookup and caching rules as getMyFeedback, but against the Rating table.
	 */
	public Rating getMyRating(boolean loadIfNotLoaded) {
		if(myRating==null && loadIfNotLoaded) {
			User usr = User.getCurrentUser();
			if(usr==null) Logg.e(TAG, "could not find myself");
			else {
				ParseQuery<Rating> ratingQuery = new ParseQuery<>(Rating.class);
				ratingQuery.whereEqualTo("user", usr);
				ratingQuery.whereEqualTo("reader", this);
				try {
					List<Rating> results = ratingQuery.find();
					if(results!=null && results.size()>0) {
						myRating = results.get(0);
						if(results.size()>1) {
							Logg.w(TAG, "results or rating >1! using the first!");
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return myRating;
	}

	/**
	 * Builds a new list from the methods array and keeps only ReaderMethods entries. Each entry is
	 * fetched from the backend if its data is not loaded yet, which blocks.
	 */
	public ArrayList<ReaderMethods> getMethods() {
		ArrayList<ReaderMethods> list = new ArrayList<>();

		List<Object> entries = getList(KEY_METHODS);
		if(entries!=null) {
			for (Object o : entries) {
				if(o instanceof ReaderMethods) {
					try {
						((ReaderMethods) o).fetchIfNeeded();
					} catch (ParseException e) {
						// A fetch failure is printed and the entry is still added, so its text may
						// be missing.
						e.printStackTrace();
					}
					list.add((ReaderMethods) o);
				}
			}
		}

		return list;
	}

	public String getAllTopicsAsString() {
		String cachedString;

		if(mCachedTopicsString!=null) {
			cachedString = mCachedTopicsString;
		}
		else {
			try {
				// Start and end share id 42 around the topic load.
				DebugUtils.startTimeMeasure(42);
				ArrayList<ReaderTopics> topics = getTopics();
				DebugUtils.endTimeMeasure(42,
						"Load topics From Parse");

				// Each topic is prefixed with "; ", so substring(2) drops the leading separator:
				// topics A and B give "; A; B" and then "A; B". With no topics the string is
				// empty, substring(2) throws, and the catch returns the noTopicsSet text without
				// caching it.
				String topicString = "";
				for (ReaderTopics topic : topics) {
					topicString += "; " + topic.getTopicText();
				}
				cachedString = topicString.substring(2, topicString.length());
				// A result under two characters, such as one topic with a one-letter text, is
				// replaced by noTopicsSet.
				if (cachedString.length() < 2)
					cachedString = AQContext.getResString(R.string.noTopicsSet);
				// Only this path caches, so an empty list or a failure makes every call reload the
				// topics.
				mCachedTopicsString = cachedString;
			}
			catch (Exception e) {
				cachedString = AQContext.getResString(R.string.noTopicsSet);
			}
		}
		return cachedString;
	}

	/**
	 * Same join, fallback and caching as getAllTopicsAsString, applied to getMethods with the
	 * noMethodsSet text.
	 */
	public String getAllMethodsAsString() {
		String cachedString;

		if(mCachedMethodsString!=null) {
			cachedString = mCachedMethodsString;
		}
		else {
			try {
				DebugUtils.startTimeMeasure(41);
				ArrayList<ReaderMethods> methods = getMethods();
				DebugUtils.endTimeMeasure(41,
						"Load methods From Parse");

				String methodString = "";
				for (ReaderMethods method : methods) {
					methodString += "; " + method.getMethodText();
				}
				cachedString = methodString.substring(2, methodString.length());
				if (cachedString.length() < 2)
					cachedString = AQContext.getResString(R.string.noMethodsSet);

				mCachedMethodsString = cachedString;
			}
			catch (Exception e) {
				cachedString = AQContext.getResString(R.string.noMethodsSet);
			}
		}
		return cachedString;
	}

	/**
	 * Same filtering and per-entry fetch as getMethods, for the topics array.
	 */
	public ArrayList<ReaderTopics> getTopics() {
		ArrayList<ReaderTopics> list = new ArrayList<>();

		List<Object> entries = getList(KEY_TOPICS);
		if(entries!=null) {
			for (Object o : entries) {
				if(o instanceof ReaderTopics) {
					try {
						((ReaderTopics) o).fetchIfNeeded();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					list.add((ReaderTopics) o);
				}
			}
		}

		return list;
	}

	/**
	 * Mirrors setMyFeedback: caches the rating and links it back to this reader, so null throws.
	 */
	public void setMyRating(Rating myRating) {
		this.myRating = myRating;
		myRating.setReader(this);
	}

	public String getDescription() {
		return getString(KEY_DESCRIPTION);
	}

	public String getName() {
		String name = getString(KEY_NICK_NAME);
		// Falls back to a resource string when the nickname is null or empty.
		if(name==null || name.length()<1) {
			name = AQContext.getResString(R.string.replace_name_if_no_nickname_for_reader_is_set);
		}
		return name;
	}

	public int getGender() {
		// An unset gender reads as 0, which matches neither GENDER_FEMALE nor GENDER_MALE.
		return getInt(KEY_GENDER);
	}


	public User getUser() {
		return (User)getParseObject(Reader.KEY_USER);
	}

	public Status getOnlineStatus() {
		// A missing field reads as 0 and so maps to OFFLINE; any value other than 0, 1 or 2 stays
		// UNKNOWN.
		int onlineState=getInt(KEY_ONLINE_STATE);
		Status status = Status.UNKNOWN;
		switch (onlineState) {
			case User.ONLINE_STATE_OFFLINE:
				status = Status.OFFLINE;
				break;
			case User.ONLINE_STATE_ONLINE:
				status = Status.ONLINE;
				break;
			case User.ONLINE_STATE_INVISIBLE:
				status = Status.INVISIBLE;
				break;
		}
		return status;
	}

	/**
	 * Sets the status badge first when the view is a ProfileStatusImageView, then shows the stored
	 * picture by URL. Without a picture, any gender other than GENDER_MALE, including unset, gets
	 * the female image.
	 */
	public void showProfilePictureIn(ImageView destination) {

		if(destination instanceof ProfileStatusImageView) {
			((ProfileStatusImageView)destination).setOnlineStatus(getOnlineStatus());
		}

		try {
			ParseFile pf = getParseFile(KEY_PROFILE_PICTURE);
			if (pf != null) {
				ImageUtils.displayRoundedImage(destination, pf.getUrl());
			} else {
				if (getGender() == User.GENDER_MALE) {
					ImageUtils.displayRoundedImage(destination, "drawable://" + R.drawable.male);
				} else {
					ImageUtils.displayRoundedImage(destination, "drawable://" + R.drawable.female);
				}
			}
		} catch (Exception e) {
			// Any exception while displaying is printed and swallowed.
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string, not null, when no picture is stored.
	 */
	public String getProfilePictureUrl() {

		ParseFile pf = getParseFile(KEY_PROFILE_PICTURE);
		if (pf != null) {
			return pf.getUrl();
		} else {
			return "";
		}
	}

	/**
	 * A missing value reads as 0; use hasAverageRating to tell an unset rating from zero.
	 */
	public float getAverageRating() {
		return (float)getDouble(KEY_AVERAGE_RATING);
	}

	public float getRanking() {
		return (float)getDouble(KEY_RANKING);
	}

	public boolean hasAverageRating() {
		// True only when the field holds a non-null value, which getAverageRating cannot show.
		return get(KEY_AVERAGE_RATING)!=null;
	}

	public boolean hasChatSupport() {
		return getBoolean(KEY_CHAT_SUPPORT);
	}

	public boolean hasCallSupport() {
		return getBoolean(KEY_CALL_SUPPORT);
	}

	/**
	 * The stored value is in milliseconds. Zero, negative or missing values fall back to the
	 * global figure in minutes converted to ms, and both paths divide back to whole minutes with
	 * truncation: 150000 ms gives 2.5 and returns 2.
	 */
	public int getAverageWaitingTimeChat() {
		double timeMS = getDouble(Reader.KEY_RESPONSE_TIME_CHAT);
		if(timeMS<=0) {
			// We don't have a reader-specific value set. fetch the global value
			timeMS = BackendCalls.getAverageReaderWaitTimeChat() * 60000d; // the global value is in minutes
		}
		double timeMin = (timeMS / 1000d / 60d);
		return (int)timeMin;
	}

	/**
	 * Same conversion as getAverageWaitingTimeChat, using the call response time and the global
	 * call wait; a global 3 minutes becomes 180000 ms and returns 3.
	 */
	public int getAverageResponseTimeCalls_minutes() {
		double timeMS = getDouble(Reader.KEY_RESPONSE_TIME_CALL);
		if(timeMS<=0) {
			// We don't have a reader-specific value set. fetch the global value
			timeMS = BackendCalls.getAverageReaderWaitTimeCalls() * 60000d; // the global value is in minutes
		}
		double timeMin = (timeMS / 1000d / 60d);
		return (int)timeMin;
	}

	/**
	 * Raw backend integer, without the Status mapping done by getOnlineStatus.
	 */
	public int getOnlineStatusAsInt() {
		return getInt(KEY_ONLINE_STATE);
	}
}
