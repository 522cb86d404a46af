/*
 * Wraps the Parse CallRequest class: a call between the current user and a reader, with its
 * callback, start and end times, duration and a random-request flag. The stored callState string
 * is grouped into three CallState categories. getCallState maps a stored string to its category,
 * and getCallStatsDependingOnCallCatregory maps a category back to its strings. The two static
 * finders use that reverse mapping to fetch the current user's open request, and they block on the
 * network while doing so.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@ParseClassName("CallRequest")
public class CallRequest extends ParseObject {

    public static final String KEY_USER = "user";
    public static final String KEY_READER = "reader";
    public static final String KEY_CALLBACK = "callback";

    public static final String KEY_START = "start";
    public static final String KEY_END = "end";

    public static final String KEY_CALL_DURATION = "twilioCallDuration";

    public static final int CALL_CATEGORY_PREVIOUS = 0;
    public static final int CALL_CATEGORY_MISSED = 1;
    public static final int CALL_CATEGORY_REQUEST = 2;

    public static final String KEY_RANDOM_REQUEST = "randomRequest";
    private static final String CALL_STATE_COMPLETED = "completed";
    private static final String CALL_STATE_BUSY = "busy";
    private static final String CALL_STATE_NO_ANSWER = "no-answer";
    private static final String CALL_STATE_FAILED = "failed";
    private static final String CALL_STATE_CANCELED = "canceled";
    private static final String CALL_STATE_STARTED = "started";
    private static final String CALL_STATE_ABORTED = "aborted";
    private static final String CALL_STATE_NOT_STARTED = "not-started";
    private static final String CALL_STATE_READER_ERROR = "reader-error";
    private static final String CALL_STATE_INITIALIZED = "initialized";

    /**
     * Both no-call fields live only on this instance in memory. They are never written with put,
     * so they are not saved and queries do not return them.
     */
    private boolean mNoCall;
    private int mNoCallCategory;
    private static final String KEY_CALL_STATE = "callState";

    /**
     * Blocks on the network and returns the first of the current user's request-category calls
     * whose reader equals null. An empty result and a ParseException both yield null, so callers
     * cannot tell the two apart.
     */
    public static CallRequest getMyRandomCallRequest() {
        ParseQuery<CallRequest> query = new ParseQuery<>(CallRequest.class);
        query.whereEqualTo(CallRequest.KEY_USER, User.getCurrentUser());
        query.whereEqualTo(CallRequest.KEY_READER, null);
        query.whereContainedIn(CallRequest.KEY_CALL_STATE, getCallStatsDependingOnCallCatregory(CallState.request));

        try {
            List<CallRequest> result = query.find();
            if (result != null && result.size() > 0) {
                return result.get(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like getMyRandomCallRequest but matches one reader. The Reader built here carries only
     * the object ID, which is enough for the query to compare the reader pointer without fetching
     * that reader.
     */
    public static CallRequest getMyCallRequest(String dedCallPartnerID) {
        ParseQuery<CallRequest> query = new ParseQuery<>(CallRequest.class);
        query.whereEqualTo(CallRequest.KEY_USER, User.getCurrentUser());
        Reader reader = new Reader();
        reader.setObjectId(dedCallPartnerID);
        query.whereEqualTo(CallRequest.KEY_READER, reader);
        query.whereContainedIn(CallRequest.KEY_CALL_STATE, getCallStatsDependingOnCallCatregory(CallState.request));

        try {
            List<CallRequest> result = query.find();
            if (result != null && result.size() > 0) {
                return result.get(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null reader is ignored, so any reader already stored stays in place.
     */
    public void setReader(Reader reader) {
        if (reader != null) {
            put(KEY_READER, reader);
        }
    }

    public Reader getReader() {
        return (Reader) get(KEY_READER);
    }

    /**
     * Without a logged-in user the user field is left as it was.
     */
    public void setMeAsUser() {
        User user = User.getCurrentUser();
        if (user != null) {
            put(KEY_USER, user);
        }
    }

    public Date getCallBackTime() {
        return getDate(KEY_CALLBACK);
    }


    public Date getStartDate() {
        return getDate(KEY_START);
    }

    public Date getEndDate() {
        return getDate(KEY_END);
    }

    /**
     * A missing state counts as request, so an object without a state is treated as open.
     * Unrecognised strings fall to previous. For example, busy gives missed, completed gives
     * previous and initialized gives request.
     */
    public CallState getCallState() {
        String callState = getString(KEY_CALL_STATE);
        if (callState == null) {
            return CallState.request;
        }
        switch (callState) {
            case CALL_STATE_BUSY:
            case CALL_STATE_NO_ANSWER:
            case CALL_STATE_FAILED:
            case CALL_STATE_CANCELED:
            case CALL_STATE_ABORTED:
                return CallState.missed;
            case CALL_STATE_COMPLETED:
                return CallState.previous;
            case CALL_STATE_NOT_STARTED:
            case CALL_STATE_STARTED:
            case CALL_STATE_READER_ERROR:
            case CALL_STATE_INITIALIZED:
                return CallState.request;
            default:
                return CallState.previous;
        }
    }

    public boolean isNoCall() {
        return mNoCall;
    }

    public int getNoCallCategory() {
        return mNoCallCategory;
    }

    public void setNoCall(boolean noCall, int noCallCategory) {
        mNoCallCategory = noCallCategory;
        mNoCall = noCall;
    }

    public void setCallState(CallState state) {
        put(KEY_CALL_STATE, CALL_STATE_NOT_STARTED);
    }

    public void setRandomRequest(boolean b) {
        put(KEY_RANDOM_REQUEST,b);
    }

    /**
     * getBoolean gives false when the flag was never set.
     */
    public boolean isRandomRequest() {
        return getBoolean(KEY_RANDOM_REQUEST);
    }

    /**
     * This is the inverse of the switch in getCallState, and it feeds the finders'
     * whereContainedIn, so the groups must stay in step with that switch. Each call returns a
     * fresh list. A null state gives an empty list.
     */
    public static AbstractList<String> getCallStatsDependingOnCallCatregory(CallState state) {
        if (state == CallState.request) {
            return new ArrayList<>(Arrays.asList(CALL_STATE_STARTED, CALL_STATE_READER_ERROR, CALL_STATE_NOT_STARTED, CALL_STATE_INITIALIZED));
        } else if (state == CallState.missed) {
            return new ArrayList<>(Arrays.asList(CALL_STATE_BUSY, CALL_STATE_NO_ANSWER, CALL_STATE_CANCELED, CALL_STATE_FAILED, CALL_STATE_ABORTED));
        } else if (state == CallState.previous) {
            return new ArrayList<>(Arrays.asList(CALL_STATE_COMPLETED));
        } else {
            return new ArrayList<>();
        }
    }

    public enum CallState {
        request,
        missed,
        previous
    }

    /**
     * getInt gives 0 when the duration field is absent.
     */
    public int getCallDuration() {
        return getInt(KEY_CALL_DURATION);
    }
}
