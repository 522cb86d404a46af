/*
 * Holds the signed-in user's profile for the app. It loads the current Parse User once, then finds
 * and caches the AQUser record whose "user" pointer matches it, so later calls reuse both objects.
 * Getters read those cached objects and setters only change them locally, until
 * saveProfileInBackground or a save inside isFillProfileDoneInBackground sends them to the server.
 * Credits live in a local counter: refreshLocalCredits fills it from a REST account call, and chat
 * messages lower it. Most failures are logged and answered with a fallback value instead of an
 * error, and many calls block on the network.
 */
package com.quarovel.adviqo.adviqo_android.administration;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarovel.adviqo.adviqo_android.Callbacks.BooleanCallback;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.app.RestServiceHelper;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.AQParseException;
import com.quarovel.adviqo.adviqo_android.model.AQUser;
import com.quarovel.adviqo.adviqo_android.model.ChatAbstract;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.DateUtil;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.Utils;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * manages all properties regarding the current user
 *
 */
public class MyProfile
{
	private static final String TAG = MyProfile.class.getSimpleName();

	public static final int FLAG_REGISTRATION_DONE = 1;
	public static final int FLAG_REGISTRATION_PROFILE_DONE = 2;
	public static final int MIN_AGE_TO_REGISTER = 18;

	/**
	 * Reader IDs are appended in call order and duplicates are kept; nothing in this class removes
	 * them.
	 */
	private ArrayList<Integer> mRecentlyInteractedReaders = new ArrayList<Integer>();

	// Fields
	private boolean mEmailConfirmed = false;
	/**
	 * Stays 0 until refreshLocalCredits succeeds, is set to -1 when a refresh fails, and is
	 * lowered locally for each chat message.
	 */
	private int mCredits = 0;

	/**
	 * Null means the AQUser is not loaded yet; getMyself fills it and resetMyUser clears it.
	 */
	private AQUser mAQUser = null;
	private User mUser = null;

	public MyProfile()
	{
	}

	/**
	 * The network check runs before the cache check, so even a cached user can't be read offline.
	 * On a cache miss it loads the current User, queries the AQUser that points to it, fetches
	 * that record and caches it. A failed query raises a NETWORK error, and an empty result raises
	 * an UNKNOWN error.
	 */
	public AQUser getMyself()
			throws AQParseException
	{

		if (!Utils.isNetworkOnline()) {
			throw new AQParseException("Network not avalable", AQParseException.EXCEPTION_REASON_NETWORK);
		}

		if (mAQUser == null)
		{

			// now fetch the actual information from the server
			mUser = User.getCurrentUser();
			if (mUser == null) {
				throw new AQParseException("Current user not available", AQParseException.EXCEPTION_REASON_UNKNOWN);
			}

			try {
				// A failed fetch is only logged, so the query still runs with the locally known
				// user.
				mUser.fetch();
			} catch (ParseException e) {
				Logg.d(TAG, "Fetching user data failed");
				e.printStackTrace();
			}

			// AQUser
			ParseQuery<AQUser> userQuery = new ParseQuery<>(AQUser.class);
			userQuery.whereEqualTo("user", mUser);
			List<AQUser> userList;
			try {
				userList = userQuery.find();
			} catch (ParseException e) {
				e.printStackTrace();
				throw new AQParseException("Parse throw an exception", AQParseException.EXCEPTION_REASON_NETWORK);
			}
			// The loop returns on the first element, so only the first matching AQUser is used and
			// any others are ignored.
			for (AQUser usr : userList) {
				mAQUser = usr;
				// to fetch/reload the realation
				try {
					mAQUser.fetch();
				} catch (ParseException e) {
					Logg.d(TAG, "Fetching aquser data failed");
					e.printStackTrace();
				}
				return mAQUser;
			}
			// Reached only when the query finds no rows; mAQUser stays null, so the next call
			// queries again.
			throw new AQParseException("User not found", AQParseException.EXCEPTION_REASON_UNKNOWN);
		} else {
			return mAQUser;
		}

	}
	
	/**
	 * Unlike getMyself, this does not check the network and does not touch the AQUser. If there is
	 * no current user, the fetch on null throws, the catch absorbs it, and null is returned.
	 */
	public User getMyUser() {
		if (mUser == null) {
			mUser = User.getCurrentUser();
			try {
				mUser.fetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mUser;
	}
	
	public boolean isEmailConfirmed() {
		return mEmailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.mEmailConfirmed = emailConfirmed;
	}

	/**
	 * Answers false whenever the user cannot be read.
	 */
	public boolean isEmailForProdInfo() {
		boolean productInformations = false;
		try {
			productInformations = getMyUser().getProductInformations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productInformations;
	}

	public void setEmailForProdInfo(boolean emailForProdInfo) {
		try {
			getMyUser().setProductInformations(emailForProdInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the profile cannot be loaded, this returns the current time, which a caller cannot tell
	 * apart from a birthday of today.
	 */
	public Date getBirthday() {
		Date birthday;
		try {
			birthday = getMyself().getBirthday();
		} catch (AQParseException e) {
			birthday = new Date();
			e.printStackTrace();
		}
		return birthday;
	}

	/**
	 * A birthday that makes the user younger than 18 (age 17, say) only shows a toast and leaves
	 * the stored value unchanged.
	 */
	public void setBirthday(Date birthday) {

		int age = DateUtil.getAgeAsInt(birthday);
		if (age < MIN_AGE_TO_REGISTER) {
			ViewUtils.showToast(AQContext.getContext(), R.string.older_than_18_toast);
		} else {

			try {
				// Null and a Date holding Long.MIN_VALUE are both skipped, so no value is written
				// for them.
				if ((birthday != null) && (birthday.getTime() != Long.MIN_VALUE)) {
					getMyself().setBirthday(birthday);
				}
			} catch (AQParseException e) {
				e.printStackTrace();
			}
		}
	}

	public int getGender() {
		int gender;
		try {
			gender = getMyself().getGender();
		} catch (AQParseException e) {
			// The fallback is one of the two values isFillProfileDone accepts.
			gender = User.GENDER_FEMALE;
			e.printStackTrace();
		}
		return gender;
	}

	public void setGender(int gender) {
		try {
			getMyself().setGender(gender);
		} catch (AQParseException e) {
			e.printStackTrace();
		}
	}

	public String getPhoneNumber()
	{
		return getMyUser().getPhoneNumber();
	}

	/**
	 * Returns "" when the profile cannot be loaded.
	 */
	public String getName() {
		String name = "";
		try {
			name = getMyself().getName();
		} catch (AQParseException e) {
			e.printStackTrace();
		}
		return name;
	}

	public void setName(String name) {
		try {
			getMyself().setName(name);
		} catch (AQParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes made through the setters stay local until this saves both objects. If getMyself()
	 * throws, neither object is saved and the callback gets the error.
	 */
	public void saveProfileInBackground(SaveCallback callback) {
		try {			
			List<ParseObject> users = new ArrayList<ParseObject>();
			users.add(getMyself());
			users.add(getMyUser());
			if (callback != null) {
				// Both objects are sent in one batch call.
				ParseObject.saveAllInBackground(users, callback);
			} else {
				ParseObject.saveAllInBackground(users);
			}
		} catch (AQParseException e1) {
			e1.printStackTrace();
			// The error is wrapped as an OTHER_CAUSE ParseException, so the callback receives a
			// ParseException like a normal save failure.
			if (callback != null)
				callback.done(new ParseException(ParseException.OTHER_CAUSE, e1.getMessage()));
		}
	}

	/** cache the user for faster access */
	public void resetMyUser() {
		mUser = User.getCurrentUser();
		// Clearing the AQUser makes the next getMyself query again for whichever user is now
		// current.
		mAQUser = null;
	}

	/** refresh the user for faster access */
	public void reloadMyUser() {
		// Both fields must already be loaded; only ParseException is caught, so a null field
		// raises an uncaught NullPointerException.
		try {
			mUser.fetch();
			mAQUser.fetch();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getEmail() {
		String mail = "";
		try {
			// getMyself is called for its side effect of filling mUser; what it returns is
			// ignored.
			if (mUser == null)
				getMyself();
			if (mUser == null) {
				Logg.d(TAG, "Could not get the user");
				mail = "";
			} else {
				mail = mUser.getEmail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mail;
	}

	public void setEmail(String email) {
		try {
			if (mUser == null)
				getMyself();
			if (mUser == null) {
				Logg.d(TAG, "Could not get the user");
			} else {
				mUser.setEmail(email);
			}
		} catch (AQParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes no server call; the value comes from the last refresh minus any local chat deductions.
	 */
	public int getCredits_cached()
	{
		return mCredits;
	}

	/**
	 * Downloads the file synchronously with getData, then decodes it. Returns null when there is
	 * no file or a Parse call fails.
	 */
	@Deprecated
	public Bitmap getProfileImage() {
		try {
			ParseFile pf = getMyself().getParseFile("profile_picture");
			if (pf != null) {
				byte[] data = pf.getData();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (AQParseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PNG is lossless, so the quality value of 100 does not change the output. The new file is
	 * only put on the local AQUser and reaches the server with the next save; a null bitmap is
	 * ignored.
	 */
	public void setProfileImage(Bitmap profileImage) {
		if (profileImage != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Encode the image as PNG
			profileImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			ParseFile pf = new ParseFile(byteArray);
			try {
				getMyself().put("profile_picture", pf);
			} catch (AQParseException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Finds chats where the current user is receiver or sender with one OR query. It loads the
	 * lastMessage pointer in the same request and sorts by searchDate, then updatedAt, both
	 * ascending. Returns null when there is no user or the query fails.
	 */
	public List<ChatAbstract> getLastMessages() {
		if (mUser == null)
			mUser = User.getCurrentUser();

		List<ChatAbstract> lc = null;
		if (mUser != null) {
			ParseQuery<ChatAbstract> recQ = new ParseQuery<ChatAbstract>(ChatAbstract.class);
			recQ.whereEqualTo("receiver", mUser);
			ParseQuery<ChatAbstract> senQ = new ParseQuery<ChatAbstract>(ChatAbstract.class);
			senQ.whereEqualTo("sender", mUser);

			List<ParseQuery<ChatAbstract>> queries = Arrays.asList(recQ, senQ);
			ParseQuery<ChatAbstract> query = ParseQuery.or(queries);
			query.include("lastMessage");
			query.orderByAscending("searchDate");
			query.addAscendingOrder("updatedAt");

			try {
				lc = query.find();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		return lc;
	}

	/**
	 * saves the readerID of a reader the user recently interacted with
	 *
	 * @param readerID
	 */
	public void addRecentlyInteractedReader(int readerID) {
		mRecentlyInteractedReaders.add(Integer.valueOf(readerID));
	}

	/**
	 * Checks in the background if the fill profile is done.
	 *
	 * @param result
	 */
	public void isFillProfileDoneInBackground(final BooleanCallback result) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AQUser loadedUser = new AQUser();
				try {
					// Only the objectId is copied, so fetch loads the server's state rather than
					// the cached object's fields.
					loadedUser.setObjectId(MyProfile.this.getMyself().getObjectId());
					loadedUser.fetch();
					boolean res = isFillProfileDone(loadedUser);
					if (res == false) {
						MyProfile.this.getMyself().save();
						MyProfile.this.getMyUser().save();
						loadedUser.fetch();
						result.postResult(isFillProfileDone(loadedUser));
					} else {
						result.postResult(true);
					}
				} catch (Exception e) {
					result.postResult(false);
				}
			}
		});
		thread.start();
	}
	/**
	 * Checks the cached object, local unsaved edits included, on the calling thread; answers false
	 * if the profile cannot be loaded.
	 */
	public boolean isFillProfileDone() {
		boolean done = false;
		try {
			done = isFillProfileDone(getMyself());
		} catch (AQParseException e) {
		}
		return done;
	}

	/***
	 * This method checks if the user have filled all requires profile info. Checks are:
	 * <ul>
	 * <li>name</li>
	 * <li>is gender postet</li>
	 * <li>is birthday posted</li>
	 * </ul>
	 */
	private boolean isFillProfileDone(AQUser user) {
		boolean done = false;
		try {
			if (user != null) {
				String name = user.getName();
				if (!TextUtils.isEmpty(name)) {
					int gender = user.getGender();
					// Only the two exact gender constants count; any other value, such as an unset
					// one, leaves the profile incomplete.
					if (gender == User.GENDER_FEMALE || gender == User.GENDER_MALE) {
						Date d = user.getBirthday();
						if (d != null) {
							done = true;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return done;
	}

	public void setShowTryForFree(boolean show) {
		Prefs.setShowTryForFree(show);
	}

	public boolean showTryForFree(boolean ignoreNoGiftMode) {
		return Prefs.getShowTryForFree(ignoreNoGiftMode);
	}

	/**
	 * Uses the cached credits, so the result is only as current as the last refresh and local
	 * deductions.
	 */
	public float getRemainingPhoneTime(boolean basedOnRandomCall) {
		if (basedOnRandomCall) {
			return getCredits_cached() / BackendCalls.getCostsFor1CallRandom();
		}
		return getCredits_cached() / BackendCalls.getCostsFor1CallDedicated();
	}

	public float getRemainingChats(boolean random) {
		if (random) {
			return getCredits_cached() / BackendCalls.getCostsFor1ChatRandom();
		}
		return getCredits_cached() / BackendCalls.getCostsFor1ChatDedicated();
	}

	/**
	 * Only sets the password on the local User; it reaches the server with a later save.
	 */
	public void setNewPassword(String password) {
		if (mUser == null) {
			try {
				getMyself();
			} catch (AQParseException e) {
				e.printStackTrace();
			}
		}
		if (mUser == null) {
			Logg.d(TAG, "Could not find myself");
		} else {
			mUser.setPassword(password);
		}
	}
	
	public boolean isAnonymous() {
		boolean anonym;
		try {
			// A network error counts as anonymous here as well.
			anonym = hasAtLeastFreeAccount() == false;
		} catch (AQParseException e) {
			anonym = true;
			e.printStackTrace();
		}
		return anonym;
	}
	
	/**
	 * check if this is a real, non anonymous account
	 */
	public boolean hasAtLeastFreeAccount() throws AQParseException {
		
		boolean realAcc = true;
		ParseUser usr = ParseUser.getCurrentUser();
		boolean anonym = usr != null;
		if (anonym) {
			anonym = usr.getBoolean("tempAccount");
		}
		realAcc = !anonym;

		if (realAcc) {
			AQUser aqusr = null;
			try {
				aqusr = AQContext.getProfile().getMyself();
			} catch (AQParseException e) {
				// Only network errors pass through, so callers can tell being offline apart from
				// having no account.
				if (e.getExceptionReason() == AQParseException.EXCEPTION_REASON_NETWORK) {
					throw e;
				}
			}
			realAcc = aqusr != null;
		}
		return realAcc;
	}
	
	public boolean hasOwnPasswordSet() {
		return getMyUser().hasOwnPasswordSet();
	}
	
	public boolean isPhoneVerified() {
		return getMyUser().isPhoneVerified();
	}

	public void setOwnPasswordSet() {
		try {
			getMyUser().setOwnPasswordSet(true);
		} catch (Exception e) {
		}
	}
	/**
	 * dispatches the account response returned by retrofit and stores the credits
	 *
	 * @param response
	 * @return the credits, or -1 on failure
	 */
	private int dispatchRetrofitAccountResponse(Response response) {
		JSONObject jObject = null;
		try {
			jObject = RestServiceHelper.readResponseBody(response.getBody().in());
		} catch (Exception e) {
			// ignore
		}
		if (jObject != null) {
			try {
				// A missing key throws JSONException, which is logged and leads to the -1 return.
				String value = jObject.get("accountOutbox").toString();
				mCredits = Integer.parseInt(value);
				return mCredits;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// ignore
			}

		}

		// if something went wrong then log ending status
		try {
			Logg.d(TAG, "getInfo:" + response.getBody());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * syncs the local amount of credits with server
	 *
	 * @param numberOfTries
	 */
	public int refreshLocalCredits(int numberOfTries) {
		try {
			// ignore anonymous user
			if (AQContext.getProfile().isAnonymous()) {
				return 0;
			}

			Response response = RestServiceHelper.getRestService().getUserAccountInfo();
			mCredits = dispatchRetrofitAccountResponse(response);
			Logg.d(TAG, "Requesting credits successful! " + mCredits);
		} catch (Exception httpRe) {
			Logg.w(TAG, "Requesting credits failed");
			if (numberOfTries > 0) {
				Logg.w(TAG, "Trying Requesting credits " + numberOfTries + " more times");
				refreshLocalCredits(numberOfTries - 1);
			} else {
				mCredits = -1;
			}
			try {
				Logg.w(TAG, "FAIL getInfo:" + httpRe.getMessage());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return mCredits;
	}

	public void refreshLocalCreditsInBackground(final Handler.Callback callback) {
		// The Handler is created on the calling thread, so that thread needs a Looper, and the
		// callback runs there.
		final Handler handler = (callback != null) ? new Handler(callback) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					refreshLocalCredits(4);
				} catch (Exception e) {
				}
				if (callback != null) {
					// The credits travel as the message's what field, so the callback reads them
					// from msg.what, which is -1 after a failed refresh.
					handler.sendEmptyMessage(mCredits);
				}
			}
		}).start();
	}

	public boolean hasAllAccountInformationForPaymentSet() {
		boolean allSet = false;
		try {
			if (hasAtLeastFreeAccount()) {
				String mail = getEmail();
				String phone = getPhoneNumber();
				String name = getName();
				if (mail == null || phone == null || name == null) {
				} else {

					if (Patterns.EMAIL_ADDRESS.matcher(mail).matches() && phone.length() >= 4
							&& AQContext.getProfile().hasOwnPasswordSet()) {
						allSet = true;
					}
				}
			}
		} catch (AQParseException e) {
			e.printStackTrace();
		}
		return allSet;
	}

	/**
	 * Reduces the local amount of credits of the a user by the amount for 1 chat.
	 *
	 * @param isRandomChat if true then the costs for 1 random chat will e reduced else 1 dedicated chat.
	 */
	public void reduceLocalCreditsBecauseOfChatMessage(boolean isRandomChat) {
		// decrease credits by the costs for 1 chat
		if (isRandomChat) {
			mCredits -= BackendCalls.getCostsFor1ChatRandom();
		} else {
			mCredits -= BackendCalls.getCostsFor1ChatDedicated();
		}
	}

	/**
	 * fetches all open transactions
	 */
	public JSONArray getTransactions() {
		JSONArray jArray = null;
		if (AQContext.getProfile().isAnonymous()) {
			return jArray;
		}

		try {
			Response response =  RestServiceHelper.getRestService().getUserTransactions();
			InputStream in = response.getBody().in();
			jArray = RestServiceHelper.readResponseBodyAsArray(in);
		} catch (Exception e) {
			Logg.d(TAG, "getTransactions() faild ex: " + e.getMessage());
		}
		return jArray;
	}
}
