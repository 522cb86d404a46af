package com.quarovel.adviqo.adviqo_android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarovel.adviqo.adviqo_android.app.GenericGlobalsApplication;

/**
 * Class handling all your preferences (short for shared preferences)
 * @see <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref">Developer guide: Preferences</a>
 *
 */
public class Prefs {

    private static final String KEY_NO_WELCOME_GIFT_MODE = "no_gift_mode";
    private static final String KEY_WELCOME_GIFT = "welcome_gift";
    private static final String KEY_WELCOME_GIFT_CURRENT = "welcome_gift_current";
    private static final String KEY_PRIZE_BRONZE = "prize_bronze";
    private static final String KEY_PRIZE_SILVER = "prize_silver";
    private static final String KEY_PRIZE_GOLD = "prize_gold";
    private static final String KEY_PRIZE_PLATIN = "prize_platin";
    private static final String KEY_PRIZE_MESSAGE = "prize_message";
    /**
     * Same key string as KEY_READER_TO_RATE. Both names address one stored value.
     */
    private static final String KEY_SHOW_DIALOG_ = "readerToRate";
    private static final String KEY_SHOW_TRY_FOR_FREE = "showTryForfree";
    private static final String KEY_READER_TO_RATE = "readerToRate";

    private static final String KEY_PASSWORD_SET_BY_USER = "isPasswordSetByUser";
    private static final String KEY_HELP_SCREEN_SHOWN = "isHelpScreenAlreadyShown";
    private static final String KEY_MIN_BULILD_NUMBER = "min_build_number";
    private static final String KEY_UPDATE_REASON_JSON = "update_reason_json";
    private static final String KEY_SHOW_DIALOG_FIRST_CALL = "show_first_call_dialog";
    private static final String KEY_SHOW_DIALOG_FIRST_CHAT = "show_first_chat_dialog";
    private static final String KEY_CALL_ENABLED = "call_enabled";

    private static final String KEY_RESTART_NEEDED = "restart_needed";
    private static final String KEY_READER_TO_RATE_DELAY_TIME ="reader_to_rate_delay_time";

    private static final int DEFAULT_READER_TO_RATE_DELAY_TIME = 5000;

    /**
     * Needs GenericGlobalsApplication.INSTANCE to be set before any preference is read or written.
     */
    private static SharedPreferences getPrefs() {
        return GenericGlobalsApplication.INSTANCE.getSharedPreferences(
                "adviqo_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Convenience method to check if Help Screen on first Start is shown
     *
     * @return true if Help screen was already shown
     */
    public static boolean isHelpScreenAlreadyShown() {
        return getPrefs().getBoolean(KEY_HELP_SCREEN_SHOWN, false);
    }

    /**
     * Convenience method to store that the help screen was shown
     *
     * @param b boolean that help screen was shown on first startup
     */
    public static void setHelpScreenAlreadyShown(boolean b) {
        // commit() writes synchronously on the calling thread and returns only after the write to
        // disk.
        getPrefs().edit().putBoolean(KEY_HELP_SCREEN_SHOWN, b).commit();
    }

    public static String getReaderToRate() {
        return getPrefs().getString(KEY_READER_TO_RATE, "");
    }

    public static int getReaderToRateDelayTime() {
        return getPrefs().getInt(KEY_READER_TO_RATE_DELAY_TIME, DEFAULT_READER_TO_RATE_DELAY_TIME);
    }

    public static void setReaderToRateDelayTime(int milliseconds) {
        getPrefs().edit().putInt(KEY_READER_TO_RATE_DELAY_TIME, milliseconds).commit();
    }


    /**
     * The reader must be rated once.
     * Pass an empty string to reset this and not show a pending dialog
     *
     * @param readerObjectID objectID of the reader to be rated
     */
    public static void setReaderToRate(String readerObjectID) {
        getPrefs().edit().putString(KEY_READER_TO_RATE, readerObjectID).commit();
        // Every new reader to rate restores the delay to the 5000 ms default, discarding any delay
        // set earlier.
        setReaderToRateDelayTime(DEFAULT_READER_TO_RATE_DELAY_TIME);
    }

    /**
     * Store the parameter if during this session try for free should be shown instead of buy credits, etc.
     *
     * @param show if not just bought
     */
    public static void setShowTryForFree(boolean show) {
        getPrefs().edit().putBoolean(KEY_SHOW_TRY_FOR_FREE, show).commit();
    }

    /**
     * try for free should not be shown if not first buy
     *
     * @param ignoreNoGiftMode   ignore No gift mode if testing enforces it
     * @return whether try for free should be offered at the moment
     */
    public static boolean getShowTryForFree(boolean ignoreNoGiftMode) {
        // No-gift mode hides try-for-free unless the caller overrides it. Otherwise it defaults to
        // shown until stored false.
        if (ignoreNoGiftMode || !isInNoGiftMode())
            return getPrefs().getBoolean(KEY_SHOW_TRY_FOR_FREE, true);
        return false;
    }


    /**
     * @param sku specifies the prize product id in the play store
     * @return saved prize for a specific position in price list.
     */
    public static String getSavedPackedPrize(String sku) {
        // Throws NullPointerException for a null sku. Unknown skus return "" as if nothing was
        // stored.
        switch (sku) {
            case "bronze":
                return getPrefs().getString(KEY_PRIZE_BRONZE, "");
            case "silver":
                return getPrefs().getString(KEY_PRIZE_SILVER, "");
            case "gold":
                return getPrefs().getString(KEY_PRIZE_GOLD, "");
            case "platinum":
                return getPrefs().getString(KEY_PRIZE_PLATIN, "");
            case "message":
                return getPrefs().getString(KEY_PRIZE_MESSAGE, "");
            default:
                return "";
        }
    }

    /**
     * Save a prize for a product id in the play store
     *
     * @param sku   specifies the prize product id in the play store
     * @param price price as string
     */
    public static void savePackedPrize(String sku, String price) {
        // Unknown skus are silently ignored and nothing is stored.
        switch (sku) {
            case "bronze":
                getPrefs().edit().putString(KEY_PRIZE_BRONZE, price).commit();
                break;
            case "silver":
                getPrefs().edit().putString(KEY_PRIZE_SILVER, price).commit();
                break;
            case "gold":
                getPrefs().edit().putString(KEY_PRIZE_GOLD, price).commit();
                break;
            case "platinum":
                getPrefs().edit().putString(KEY_PRIZE_PLATIN, price).commit();
                break;
            case "message":
                getPrefs().edit().putString(KEY_PRIZE_MESSAGE, price).commit();
                break;
        }

    }

    /**
     * Store whether the first chat pop up should be shown or not.
     *
     * @param b boolean whether the first chat pop up should be shown or not.
     */
    public static void showFirstChatPopup(boolean b) {
        getPrefs().edit().putBoolean(KEY_SHOW_DIALOG_FIRST_CHAT, b).commit();
    }

    /**
     * A popup for first use should be shown
     */
    public static boolean isShowFirstChatPopup() {
        // Defaults to true, so the popup shows until it is explicitly stored as false.
        return getPrefs().getBoolean(KEY_SHOW_DIALOG_FIRST_CHAT, true);
    }

    public static void showFirstCallPopup(boolean b) {
        getPrefs().edit().putBoolean(KEY_SHOW_DIALOG_FIRST_CALL, b).commit();
    }

    public static boolean isShowFirstCallPopup() {
        return getPrefs().getBoolean(KEY_SHOW_DIALOG_FIRST_CALL, true);
    }


    public static void setCallEnabled(boolean b) {
        getPrefs().edit().putBoolean(KEY_CALL_ENABLED, b).commit();
    }

    public static boolean isCallEnabled() {
        // Calls are disabled until enabled once.
        return getPrefs().getBoolean(KEY_CALL_ENABLED, false);
    }

    /**
     * @param value amount of coins for the welcome gift.
     */
    public static void setWelcomeGiftCoins(int value) {
        getPrefs().edit().putInt(KEY_WELCOME_GIFT, value).commit();
    }

    /**
     *     Get the amount of coins for the welcome gift.
     *
     * @return stored amount of coins, 0 if none was stored
     */
    public static int getWelcomeGiftCoins() {
        return getPrefs().getInt(KEY_WELCOME_GIFT, 0);
    }

    /**
     * Set the app not to show try for free option
     */
    public static void setNoGiftOnStartMode(boolean b) {
        getPrefs().edit().putBoolean(KEY_NO_WELCOME_GIFT_MODE, b).commit();
    }

    /**
     * @return whether the no welcome gift mode is active
     */
    public static boolean isInNoGiftMode() {
        return getPrefs().getBoolean(KEY_NO_WELCOME_GIFT_MODE, false);
    }

    /**
     * @param value value of currently active welcome Gift coins
     */
    public static void setCurrentActiveWelcomeGiftCoins(int value) {
        getPrefs().edit().putInt(KEY_WELCOME_GIFT_CURRENT, value).commit();
    }

    /**
     * @return currently active welcome gift coins
     */
    public static int getCurrentActiveWelcomeGiftCoins() {
        return getPrefs().getInt(KEY_WELCOME_GIFT_CURRENT, 0);
    }

    /**
     * @param currentMin new minimum build number
     */
    public static void setMinBuildNumber(int currentMin) {
        getPrefs().edit().putInt(KEY_MIN_BULILD_NUMBER, currentMin).commit();
    }

    /**
     * @return stored min build number
     */
    public static int getMinBuildNumber() {
        // The default of 0 means that before any value is saved, no build is below the minimum.
        return getPrefs().getInt(KEY_MIN_BULILD_NUMBER,0);
    }

    /**
     * @param currentReason new reason json
     */
    public static void setUpdateReasonJson(String currentReason) {
        getPrefs().edit().putString(KEY_UPDATE_REASON_JSON, currentReason).commit();
    }

    /**
     * @return last saved reason
     */
    public static String getUpdateReasonJson() {
        return getPrefs().getString(KEY_UPDATE_REASON_JSON, "");
    }

    public static void setRestartNeeded(boolean b){
        getPrefs().edit().putBoolean(KEY_RESTART_NEEDED, b).commit();
    }

    public static boolean isRestartNeeded() {
        return getPrefs().getBoolean(KEY_RESTART_NEEDED, false);
    }

}
