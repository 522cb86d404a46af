/*
 * Loads the current user's call requests from Parse on a loader thread and sorts them into
 * requested, done and missed lists held in a CallHistoryResultHolder. onStartLoading replaces the
 * timeout handler and forces a load. loadInBackground then either reuses the cached holder or
 * calls loadList, which queries Parse and refreshes the cache and its timestamp. That cache state
 * is static, so every loader instance shares it. forceloadList and
 * setloadCallListFromParseForNextLoad clear the reuse flag so the next load goes to Parse.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.parse.ParseQuery;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.model.CallRequest;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Use Loader Manager to read the Call History entries from Parse. A loaded list is cached and reused
 * for up to four minutes, unless the cache is disabled for the next load.
 *
 */
public class CallHistoryLoader extends AsyncTaskLoader<CallHistoryLoader.CallHistoryResultHolder> {

    /**
     * Four minutes in milliseconds: 1000 * 60 * 4 = 240000.
     */
    private static final long TIME_AFTER_CALL_LIST_RELOADED_ms = 1000 * 60 * 4; //4min
    /**
     * Time of the last successful loadList. While it is zero, the age check in loadInBackground
     * always sees the cache as older than four minutes.
     */
    private static long mLastCallListReloadTime = 0;
    private TimeoutHandler mTimeoutHandler;
    /**
     * Set true after each loadInBackground and cleared by the two static reset methods. While it
     * is false, the next load always queries Parse.
     */
    private static boolean mUseCachedList = false;
    private static CallHistoryResultHolder mCachedList;


    public CallHistoryLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Stops the timeout of an earlier load before a new handler replaces it.
        if (mTimeoutHandler != null){
            mTimeoutHandler.stopTimeout();
        }
        mTimeoutHandler = new TimeoutHandler(getContext(), this, null);
        forceLoad();
    }

    @Override
    public CallHistoryResultHolder loadInBackground() {
        CallHistoryResultHolder callList;
        long curTime = System.currentTimeMillis();
        // Reloads when the cache is older than four minutes, when reuse is switched off, or when
        // nothing is cached. Example: three minutes after the last reload, with the flag set and a
        // cache present, the else branch runs.
        if (curTime - mLastCallListReloadTime > TIME_AFTER_CALL_LIST_RELOADED_ms || !mUseCachedList || mCachedList  == null){
            callList  = loadList();
        }
        else{
            // A cached holder whose lists hold only the placeholder entry counts as empty, so it
            // is reloaded instead of reused.
            if (mCachedList.hasAnyData()) {
                callList = mCachedList;
            }
            else{
                callList = loadList();
            }
        }

        if (mTimeoutHandler != null){
            mTimeoutHandler.stopTimeout();
        }

        // Later loads may reuse the cache until a reset method clears this flag again.
        mUseCachedList = true;

        return callList;
    }

    /**
     * Runs loadList synchronously on the caller's thread, which refreshes the cache and timestamp.
     * The flag is also cleared, so the next loadInBackground still queries Parse.
     */
    public static void  forceloadList()
    {
        mUseCachedList = false;
        loadList();
    }

    private static CallHistoryResultHolder loadList() {
        try {


            DebugUtils.startTimeMeasure(66);

            // also refresh the local credits of the current user in background.
            AQContext.getProfile().refreshLocalCreditsInBackground(null);



            CallHistoryResultHolder resultHolder = new CallHistoryResultHolder();
            ParseQuery<CallRequest> query = new ParseQuery<>(CallRequest.class);
            // Only requests of the signed-in user; include("reader") returns the reader object
            // with each request.
            query.whereEqualTo("user", User.getCurrentUser());
            query.include("reader"); // Fetch and add also the reader object into the pointer callRequest.reader.


            // Sorts by callback descending, then by start descending among equal callback values.
            query.orderByDescending("callback");
            query.addDescendingOrder("start"); // it would add second sort order

            List<CallRequest> calls = query.find();
            List<CallRequest> requestedCalls  = new ArrayList<>();
            List<CallRequest> callesDone  = new ArrayList<>();
            List<CallRequest> callesMisssed = new ArrayList<>();

            // Only the first five missed calls in query order are kept; later missed calls are
            // dropped.
            int maxNumberOfMissedCalls = 5;

            for (CallRequest call : calls){
                if (call.getCallState() == CallRequest.CallState.missed){
                    if (maxNumberOfMissedCalls > 0 ) {
                        callesMisssed.add(call);
                        maxNumberOfMissedCalls--;
                    }
                }
                else {
                    // Calls that are not missed are split: the request state goes to
                    // requestedCalls, and every other state goes to callesDone.
                    if (call.getCallState() == CallRequest.CallState.request){
                        requestedCalls.add(call);
                    }
                    else {
                        callesDone.add(call);
                    }
                }
            }

            if ( requestedCalls.size() < 1) {
                // add a placeholder entry when there are no requested calls.
                CallRequest rCall = new CallRequest();
                rCall.setNoCall(true, CallRequest.CALL_CATEGORY_REQUEST);
                requestedCalls.add(rCall);
            }

            if (callesDone.size() < 1 )
            {
            }

            if ( callesMisssed.size() < 1) {
            }

            resultHolder.requestedCalls = requestedCalls;
            resultHolder.callesDone = callesDone;
            resultHolder.callesMissed = callesMisssed;

            // The timestamp and cache change only on success. On an exception, null is returned
            // and the previous cache stays.
            mLastCallListReloadTime = System.currentTimeMillis();
            mCachedList = resultHolder;

            DebugUtils.endTimeMeasure(66, "CreditHistoryLoader loadList");

            return resultHolder;

        } catch (Exception e){
            // A failed query or any other exception makes the loader deliver null.
            return null;
        }
        finally {

        }
    }


    /**
     * Makes the next load read the call list from Parse instead of the cache.
     */
    public static void setloadCallListFromParseForNextLoad(){
        mUseCachedList = false;
    }


    /**
     * Result of one load: three lists of call requests, filled by loadList.
     */
    public static class CallHistoryResultHolder{
        public List<CallRequest>  requestedCalls;
        public List<CallRequest>  callesDone;
        public List<CallRequest>  callesMissed;

        /**
         * Returns true as soon as any list holds a real entry, meaning more than one item or a
         * single item that is not a no-call placeholder. Example: requestedCalls holding only the
         * placeholder from loadList, plus two empty lists, gives false.
         */
        public boolean hasAnyData() {
            int size;
            if (requestedCalls != null) {

                size = requestedCalls.size();
                if (size>0 && (size > 1 || !requestedCalls.get(0).isNoCall()))
                {
                    return true;
                }
            }
            if (callesMissed != null)
            {
                size = callesMissed.size();
                if (size>0 && (size > 1 || !callesMissed.get(0).isNoCall()))
                {
                    return true;
                }
            }
            if (callesDone !=  null)
            {
                size = callesDone.size();
                if (size>0 && (size > 1 || !callesDone.get(0).isNoCall()))
                {
                    return true;
                }
            }

            return false;
        }
    }
}
