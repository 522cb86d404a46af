package com.quarovel.adviqo.adviqo_android.administration;

import android.os.Handler;

import com.parse.ConfigCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend values and calls: costs, package coins, wait times and the app's switches come from the
 * Parse config (getters read the last fetched config, with built-in values until one arrived); the
 * SMS verification runs as cloud functions. Wait times are in minutes.
 */
public class BackendCalls {

    private static final String TAG = BackendCalls.class.getSimpleName();

    /**
     * Carries true only when the cloud call succeeded (for verifySMSCode also only when the
     * backend returned true).
     */
    public interface OnSMSverfificationRequested {
        void onResult(boolean success);
    }

    /**
     * Blocking: fetches the config and stores its switches in Prefs. Keep it off the main thread.
     */
    public static void readParseConfig() {
        try {
            // On success this updates the current config. A failure is only logged, and the
            // switches are then stored from the last known config.
            ParseConfig.get();
        } catch (ParseException e) {
            Logg.w(TAG, "Reading the config failed: " + e.getMessage());
        }
        storeInPrefs(ParseConfig.getCurrentConfig());
    }

    private static void storeInPrefs(ParseConfig config) {
        // Each key falls back to the value already in Prefs, so a key missing from the config
        // keeps its stored value.
        Prefs.setCallEnabled(config.getBoolean("callEnabled", Prefs.isCallEnabled()));
        Prefs.setNoGiftOnStartMode(config.getBoolean("noGiftMode", Prefs.isInNoGiftMode()));
        Prefs.setCurrentActiveWelcomeGiftCoins(config.getInt("welcomeGift", Prefs.getCurrentActiveWelcomeGiftCoins()));
        Prefs.setMinBuildNumber(config.getInt("minBuildNumber", Prefs.getMinBuildNumber()));
        Prefs.setUpdateReasonJson(config.getString("updateReasonJson", Prefs.getUpdateReasonJson()));
        Prefs.setReaderToRateDelayTime(config.getInt("readerToRateDelayTime", Prefs.getReaderToRateDelayTime()));
    }

    /**
     * Blocking: the current welcome gift in coins, as text. Keep it off the main thread.
     */
    public static String getWelcomeGiftAmount() {
        // Fetches anew on every call instead of reading the stored value.
        readParseConfig();
        return String.valueOf(Prefs.getCurrentActiveWelcomeGiftCoins());
    }

    /**
     * Fetches the config in the background, then runs onLoaded on the main thread (also on failure).
     */
    public static void loadCosts(final Runnable onLoaded) {
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // On failure config is null and Prefs keep their values. onLoaded still runs, so
                // callers are never left waiting.
                if (config != null) {
                    storeInPrefs(config);
                }
                onLoaded.run();
            }
        });
    }

    /**
     * Fetches the config in the background, then sends an empty message to the callback on the
     * calling thread (also on failure). The callback may be null.
     */
    public static void loadPackageCoins(Handler.Callback callback) {
        // The Handler is created here, so the message goes to the calling thread's looper; that
        // thread must have a Looper.
        final Handler handler = (callback != null) ? new Handler(callback) : null;
        loadCosts(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Never fetches. The literal defaults below apply until a fetch has succeeded, and whenever a
     * key is absent.
     */
    private static ParseConfig config() {
        return ParseConfig.getCurrentConfig();
    }

    public static int getCostsFor1CallRandom() {
        return config().getInt("costCallRandom", 15);
    }

    public static int getCostsFor1CallDedicated() {
        return config().getInt("costCallDedicated", 18);
    }

    public static int getCostsFor1ChatRandom() {
        return config().getInt("costChatRandom", 20);
    }

    public static int getCostsFor1ChatDedicated() {
        return config().getInt("costChatDedicated", 25);
    }

    public static int getMinNeededCreditsToStartCallWithoutWarning() {
        return config().getInt("minCreditsForCall", 45);
    }

    /** In minutes. */
    public static int getAverageReaderWaitTimeChat() {
        return config().getInt("avgWaitTimeChatMinutes", 30);
    }

    /** In minutes. */
    public static int getAverageReaderWaitTimeCalls() {
        return config().getInt("avgWaitTimeCallMinutes", 10);
    }

    public static int getChatCharRestrictionNumber() {
        return config().getInt("chatCharLimit", 500);
    }

    /**
     * @param sku bronze, silver, gold, platinum or message
     * @return the coins that package buys, 0 if unknown
     */
    public static int getAmountOfSpiritCoinsForPackage(String sku) {
        // A missing packageCoins object or sku gives 0, e.g. {"gold": 100} asked for "silver"
        // yields 0.
        JSONObject coins = config().getJSONObject("packageCoins");
        return coins == null ? 0 : coins.optInt(sku, 0);
    }

    /**
     * Asks the backend to send a code to the current user's notVerifiedPhoneNumber. The result
     * arrives on the main thread.
     */
    public static void requestVerifySMS(final OnSMSverfificationRequested callback) {
        ParseCloud.callFunctionInBackground("requestVerifySMS", new HashMap<String, Object>(),
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if (e != null) {
                            Logg.w(TAG, "requestVerifySMS failed: " + e.getMessage());
                        }
                        // Any ParseException counts as failure; the returned value is not looked
                        // at.
                        callback.onResult(e == null);
                    }
                });
    }

    /**
     * Checks the code; if right, the verified number becomes the user's login with this password
     * (unless it is the keep-the-password string). The result arrives on the main thread.
     */
    public static void verifySMSCode(String pin, String password, final OnSMSverfificationRequested callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", pin);
        params.put("password", password);
        ParseCloud.callFunctionInBackground("verifySMSCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Logg.w(TAG, "verifySMSCode failed: " + e.getMessage());
                }
                // Needs no error and a result equal to Boolean.TRUE; any other result, including
                // the string "true", is failure.
                callback.onResult(e == null && Boolean.TRUE.equals(result));
            }
        });
    }
}
