/*
 * Sends app analytics events to Adjust, Google Analytics and Flurry, choosing the backends with a
 * bit mask that the public wrappers fix and the private sendEvent tests. initTracker must run
 * first: it stores the Application in static state, starts Adjust from string resources and builds
 * the shared Google Analytics tracker that getTracker keeps. For Adjust, sendEvent uses the event
 * label to pick a token map and the action string as the key into it, so only actions listed in
 * the static block reach Adjust that way. trackeRevenue converts an amount to euros on a
 * background thread before reporting it to Adjust.
 */
package com.quarovel.adviqo.adviqo_android.administration;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.app.RestServiceHelper;
import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class Track {

    private static final String TAG = Track.class.getSimpleName();

    /**
     * Set by initTracker and read by getTracker when it builds the Google Analytics tracker, so
     * initTracker has to run first for the tracker to be built with the application.
     */
    private static Application mApp;
    /**
     * Created at most once, under the class lock in getTracker, and reused for every Google
     * Analytics hit.
     */
    private static Tracker mGATracker;

    // bit flags selecting the tracking backends
    private static final int SEND_TO_ALL    = -1;
    /**
     * Each backend owns a separate bit, so masks can be combined; SEND_TO_ALL is -1, which has
     * every bit set, so each (sendTo & flag) == flag test in sendEvent passes for it.
     */
    private static final int SEND_TO_FLURRY = 0x0100;
    private static final int SEND_TO_GA     = 0x0010;
    private static final int SEND_TO_ADJUST = 0x0001;

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String EVENT_GENERIC          = "generic_track_event";
    public static final String EVENT_CALL_REQUEST_RANDOM = "call_request_random";
    public static final String EVENT_CALL_REQUEST_DEDICATED = "call_request_dedicated";
    public static final String EVENT_CALL_REQUEST_CANCEL = "call_request_cancel";

    public static final String K_ANALYTICS_SCREEN_NAME_START = "Start";
    public static final String EVENT_OPEN_APP = "open_app";
    public static final String EVENT_CLOSE_APP = "close_app";
    public static final String EVENT_APP_OPEND_NOTIFICATION = "ap_opened_by_notification";

    public static final String K_ANALYTICS_SCREEN_NAME_ACCOUNT_REG = "Account Registration";
    public static final String K_ANALYTICS_SCREEN_NAME_REG_PROFIL = "Profile Registration";
    public static final String K_ANALYTICS_SCREEN_NAME_REG_PHONE = "Phone Registration";
    public static final String K_ANALYTICS_SCREEN_NAME_SMS_VERFICATION_REG = "SMS Verification Registration";

    public static final String K_ANALYTICS_SCREEN_NAME_ACCOUNT = "Account";
    public static final String K_ANALYTICS_SCREEN_NAME_BALLANCE = "Ballance";
    public static final String K_ANALYTICS_SCREEN_NAME_PROFIL = "Profile";
    public static final String K_ANALYTICS_SCREEN_NAME_PREFERENCES = "Preferences";
    public static final String K_ANALYTICS_SCREEN_NAME_PREVIEW = "Preview";

    public static final String K_ANALYTICS_SCREEN_NAME_MENU = "Menu";
    public static final String K_ANALYTICS_SCREEN_NAME_CHAT = "Chat";
    public static final String K_ANALYTICS_SCREEN_NAME_CHAT_HISTORY = "Chat History";
    public static final String K_ANALYTICS_SCREEN_NAME_CALL_HISTORY = "Call History";
    public static final String K_ANALYTICS_SCREEN_NAME_TRANSACTION_HISTORY = "Transaction History";

    public static final String K_ANALYTICS_SCREEN_NAME_FORGOT_PWD = "Forgot Password";
    public static final String K_ANALYTICS_SCREEN_NAME_READER_LIST = "Reader List";
    public static final String K_ANALYTICS_SCREEN_NAME_READER_LIST_FAVORITE = "Reader List Favorite";
    public static final String K_ANALYTICS_SCREEN_NAME_CALL = "Call";
    public static final String K_ANALYTICS_SCREEN_NAME_MENU_FULL_SIZE = "Full Size Menu";
    public static final String K_ANALYTICS_SCREEN_NAME_READER_DETAIL = "Reader Detail";
    public static final String K_ANALYTICS_SCREEN_NAME_READER_RANDOM = "Reader Random";

    public static final String EVENT_FEEDBACK         = "feedback";
    public static final String EVENT_PAYMENT_FLOW = "buy_flow";

    public static final String EVENT_OPEN_SCREEN = "open_screen";
    public static final String EVENT_OPEN_DIALOG = "open_dialog";
    public static final String EVENT_OPEN_DIALOG_ANSWER = "open_dialog_answer";

    public static final String EVENT_TAP_BUY_SILVER = "tap_buy_silver";
    public static final String EVENT_TAP_BUY_BRONZE = "tap_buy_bronze";
    public static final String EVENT_TAP_BUY_GOLD = "tap_buy_gold";
    public static final String EVENT_TAP_BUY_PLATIN = "tap_buy_platin";
    public static final String EVENT_TAP_BUY_MESSAGE = "tap_buy_message";
    public static final String EVENT_PROFILE_IMAGE = "profile_image";


    public static final String EVENT_CHAT_SEND = "chat_send";

    public static final String LABEL_CALL_READER_RANDOM    = "call random reader";
    public static final String LABEL_CALL_READER_DEDICATED = "call reader";
    public static final String LABEL_ASK_QUESTION_RANDOM   = "ask random question";
    public static final String LABEL_ASK_QUESTION_DEDICATED   = "ask question";
    public static final String LABEL_BUY_CREDITS           = "buy credits (package ";
    public static final String LABEL_SET_FAV_READER        = "set favourite reader";
    public static final String LABEL_RATE_READER           = "rate reader";
    public static final String LABEL_CANCEL_CALLBACK       = "cancel callback";

    /**
     * sendEvent searches for these two words as substrings of the event label: a label containing
     * "button" uses the button token map, otherwise one containing "action" uses the action map.
     */
    public static final String ACTION_BUTTON = "button";
    public static final String ACTION_ACTION = "action";


    /**
     * Adjust event tokens keyed by the LABEL_ constants; sendEvent looks them up by the exact
     * action string it is given.
     */
    public static Map<String,String> adjustEventTokenMapButtons = new HashMap<String,String>();

    /**
     * Same keys as the button map but with the tokens for the action variant; trackeRevenue also
     * takes its buy-credits token from here.
     */
    public static Map<String,String> adjustEventTokenMapActions;

    static {
        // Random and dedicated call labels share one token in this map and in the action map, so
        // both reach Adjust as the same event, while the two question labels keep separate tokens.
        adjustEventTokenMapButtons.put(LABEL_ASK_QUESTION_DEDICATED,   "3anwjo");
        adjustEventTokenMapButtons.put(LABEL_ASK_QUESTION_RANDOM,   "2m262b");
        adjustEventTokenMapButtons.put(LABEL_CALL_READER_DEDICATED,             "6ds0ih");
        adjustEventTokenMapButtons.put(LABEL_CALL_READER_RANDOM,             "6ds0ih");
        adjustEventTokenMapButtons.put(LABEL_BUY_CREDITS,             "xoh2a5");
        adjustEventTokenMapButtons.put(LABEL_SET_FAV_READER,             "okxuu7");
        adjustEventTokenMapButtons.put(LABEL_RATE_READER,             "tvjdga");
        adjustEventTokenMapButtons.put(LABEL_CANCEL_CALLBACK,             "o2d52r");

        adjustEventTokenMapActions = new HashMap<String,String>();
        adjustEventTokenMapActions.put(LABEL_ASK_QUESTION_DEDICATED,   "6pbwd3");
        adjustEventTokenMapActions.put(LABEL_ASK_QUESTION_RANDOM,   "3v62l7");
        adjustEventTokenMapActions.put(LABEL_CALL_READER_DEDICATED,             "53dr18");
        adjustEventTokenMapActions.put(LABEL_CALL_READER_RANDOM,             "53dr18");
        adjustEventTokenMapActions.put(LABEL_BUY_CREDITS,             "xoh2a5");
        adjustEventTokenMapActions.put(LABEL_SET_FAV_READER,             "476n1m");
        adjustEventTokenMapActions.put(LABEL_RATE_READER,             "c57v2g");
        adjustEventTokenMapActions.put(LABEL_CANCEL_CALLBACK,             "gzf375");
    }
    
    /**
     * Builds the GA tracker once from the global_tracker XML config, with automatic activity
     * reports and advertising-id collection turned on; synchronized so concurrent first calls
     * create only one tracker.
     */
    private static synchronized Tracker getTracker() {
        if (mGATracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApp);
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            analytics.enableAutoActivityReports(mApp);
            t.enableAdvertisingIdCollection(true);

            mGATracker = t;
        }
        return mGATracker;
    }

    /**
     * Called with the application before any tracking: turns on verbose logging for Flurry and GA,
     * starts Adjust with the app token and environment taken from string resources, then builds
     * the GA tracker.
     */
    public static void initTracker(Application app) {
        mApp = app;

        FlurryAgent.setLogEnabled(true);
        GoogleAnalytics.getInstance(app).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        AdjustConfig config = new AdjustConfig(app, app.getString(R.string.ADJUST_APP_TOKEN), app.getString(R.string.ADJUST_ENV));
        Adjust.onCreate(config);

        // Builds the GA tracker now instead of on the first GA event.
        getTracker();
    }


    /**
     * Sends under the fixed label EVENT_GENERIC with str as the action; GA records it as action
     * "generic_track_event" with str as the GA label.
     */
    public static void track(String str) {
        sendEvent( EVENT_GENERIC, str, SEND_TO_ALL);
    }

    public static void trackGA(String str) {
        sendEvent( EVENT_GENERIC, str, SEND_TO_GA);
    }

    public static void trackAdjust(String str) {
        sendEvent( EVENT_GENERIC, str, SEND_TO_ADJUST);
    }

    /**
     * Returns at once; a new thread fetches an exchange rate when the country value is not euro,
     * converts the cents into euros and sends an Adjust revenue event with the buy-credits token
     * from the action map.
     */
    public static void trackeRevenue(final double cents, final String country) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 1 when the country value is null or "eur" in any letter case, or when the
                // lookup fails, so the amount is then reported unconverted.
                double rate = 1;
                try {
                    if (country != null && !country.toLowerCase().equals("eur")) {
                        // Queries the currency service with the country value followed by "EUR=x";
                        // for example "usd" gives "usdEUR=x".
                        Response resp = RestServiceHelper.getCurrecyRestService().getExchangeRate(country + "EUR=x");
                        InputStreamReader isr = new InputStreamReader( resp.getBody().in());
                        // At most 19 characters are read; the rest of the 20-char buffer stays
                        // '\0', which trim() strips. The second comma-separated field is the rate,
                        // so a body starting "a,0.92" gives 0.92, and a body with no comma throws,
                        // which is caught and leaves the rate at 1.
                        char[] buff = new char[20];
                        isr.read(buff, 0, 19);
                        isr.close();
                        rate = Double.parseDouble(new String(buff).split(",")[1].trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdjustEvent adjustEvent = new AdjustEvent(adjustEventTokenMapActions.get(LABEL_BUY_CREDITS));
                // Cents are divided by 100 after conversion: 499 cents at rate 0.92 gives 4.5908
                // EUR.
                adjustEvent.setRevenue(cents * rate / 100d, "EUR");
                Adjust.trackEvent(adjustEvent);
            }
        }).start();

    }

    /**
     * The public overloads only fix the backend mask; SEND_TO_ALL here reaches Adjust, GA and
     * Flurry.
     */
    public static void sendEvent(String eventLabel, String action) {
        sendEvent( eventLabel, action, SEND_TO_ALL);
    }

    public static void sendEventGA(String eventLabel, String action) {
        sendEvent( eventLabel, action, SEND_TO_GA);
    }

    public static void sendEventAdjust(String eventLabel, String action) {
        sendEvent( eventLabel, action, SEND_TO_ADJUST);
    }

    /**
     * Routes one event to every backend whose bit is set in sendTo, in the order Adjust, GA,
     * Flurry. For Adjust the label only picks the map and the action is the key: label "button"
     * with action LABEL_RATE_READER sends the button token for rating, while a label with neither
     * word, or an unknown action, sends nothing to Adjust.
     */
    private static void sendEvent(String eventLabel, String action, int sendTo) {

        try {
            // Logs before any backend is called, so the line appears even when a later step
            // throws.
            Logg.e(TAG, "TRACK: " + eventLabel + " - " + action);
            /////////////// Adjust
            if ((sendTo & SEND_TO_ADJUST) == SEND_TO_ADJUST) {
                        // The button test comes first, so a label containing both words counts as
                        // a button event; an unknown action only logs a warning that names the
                        // label.
                        if (eventLabel.contains(Track.ACTION_BUTTON)) {
                            if (adjustEventTokenMapButtons.containsKey(action)) {
                                String token = adjustEventTokenMapButtons.get(action);
                                Log.d(TAG, "Adjust: track Event (Button): " + action + " with token:" + token);
                                AdjustEvent event = new AdjustEvent(token);
                                Adjust.trackEvent(event);
                            }else{
                                Logg.w(TAG,"Adjust event token not found (" + eventLabel +")" );
                            }
                        } else if (eventLabel.contains(Track.ACTION_ACTION)) {
                            if (adjustEventTokenMapActions.containsKey(action)) {
                                String token = adjustEventTokenMapActions.get(action);
                                Log.d(TAG, "Adjust: track Event (Action): " + action + " with token:" + token);
                                AdjustEvent event = new AdjustEvent(token);
                                Adjust.trackEvent(event);
                            }else{
                                Logg.w(TAG,"Adjust event token not found (" + eventLabel +")" );
                            }
                        }
            }
            Log.d(TAG, "detected Event: " + eventLabel + " _ " + action);
            /////////////// Google Analytics
            if ((sendTo & SEND_TO_GA) == SEND_TO_GA) {
                // GA hits use the fixed category "ui_action", the event label as GA action, and
                // the action as GA label only when it is non-null.
                String category = "ui_action";
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(eventLabel);
                if (action != null) {
                    builder.setLabel(action);
                }
                getTracker().send(builder.build());
                }
            /////////////// Flurry
            if ((sendTo & SEND_TO_FLURRY) == SEND_TO_FLURRY) {
                // Flurry gets a single event name joining label and action; a null action is
                // written as "null" by string concatenation.
                FlurryAgent.logEvent(eventLabel + " - " + action);
            }
        } catch (Exception e) {
            // One catch covers all three backends: an exception in the Adjust or GA branch skips
            // the backends after it, and nothing is rethrown to the caller.
            Logg.e(TAG, "Error on tracking event");
            e.printStackTrace();
        }
    }
}
