package com.quarovel.adviqo.adviqo_android.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.loader.CallHistoryLoader;
import com.quarovel.adviqo.adviqo_android.model.User;
import com.quarovel.adviqo.adviqo_android.ui.MainActivity;
import com.quarovel.adviqo.adviqo_android.ui.chat.ChatMessageFragment;
import com.quarovel.adviqo.adviqo_android.utils.JsonUtils;
import com.quarovel.adviqo.adviqo_android.utils.Prefs;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the app's own pushes by the host and path of the "u" URI in the Parse data and shows the
 * matching notification or in-app screen.
 */
public class PushManager {


    public static final String PATH_SENDER = "/sender";

    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_RATE = "rate";
    public static final String TYPE_RANDOM_CHAT = "randChat";
    public static final String TYPE_CALL_TIMED_OUT = "timed_out";
    public static final String TYPE_STATUS = "state";
    public static final String TYPE_RESTART = "restart";
    public static final String TYPE_CALL_MISSED = "missed_call";


    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_NAME = "name";
    public static final String LOCAL_BROADCAST_REFRESH_CALL = "refresh_call";

    /**
     * extra marking that the app was opened from a push notification
     */
    public static final String PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH = "app_opened_with_push";

    // keys for JSON
    private static final String KEY_TYPE = "type";
    private static final String KEY_CALL_REQUEST_ID = "call_request_id";
    private static final String KEY_RANDOM_CHAT_ID = "random_chat_id";
    private static final String KEY_READER_USER_ID = "reader_user_id";
    /**
     * action for show call history
     */
    public static final String ACTION_SHOW_CALL_HISTORY = "showCall";

    /**
     * action for  show rating dialog
     */
    public static final String ACTION_SHOW_RATING_DIALOG = "show_rating";

    /**
     * action for  show chat history on tab
     */
    public static final String ACTION_SHOW_CHAT_HISTORY = "showChatHistory";

    /**
     * action for  check for chat update
     */
    public static final String ACTION_CHECK_FOR_RANDOM_CHAT_UPDATE = "check_chat_update";

    /**
     * key string for EXTRAS_KEY_RANDOM_CHAT_ID extra
     */
    public static final String EXTRAS_KEY_RANDOM_CHAT_ID = "random_chat_id";

    /**
     * key string for EXTRAS_KEY_READER_USER_ID extra
     */
    public static final String EXTRAS_KEY_READER_USER_ID = "reader_user_id";

    /**
     * key string for EXTRAS_KEY_READER_NAME extra
     */
    public static final String EXTRAS_KEY_READER_NAME = "name";

    private static final String TAG = PushManager.class.getSimpleName();
    /**
     * action for show chat
     */
    public static final String ACTION_SHOW_CHAT = "showChat";
    /**
     * notification id for gift notification
     */
    private static final int NOTIFICATION_ID_WELCOME_GIFT = 99;
    /**
     * notification id for rate reader notification
     */
    public static final int NOTIFICATION_ID_RATE_READER = 76;
    /**
     * notification id for random chat taken notification
     */
    private static final int NOTIFICATION_ID_RANDOM_CHAT_TAKEN = 77;

    /**
     * Expects the Parse JSON under the "com.parse.Data" extra; data that fails to parse is logged
     * and dropped.
     */
    public static void managePush(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent);
        String pushJSON = intent.getStringExtra("com.parse.Data");
        Log.d(TAG, "onReceive: push data = " + pushJSON);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(pushJSON);
        } catch (Exception e) {
            Log.w(TAG, "JSONException: ", e);
            return;
        }
        // optString returns "" rather than null for a missing key, so an absent URI passes this
        // check and is stopped only by the host/path null test below.
        String uriString = jsonObject.optString("u");
        if (uriString == null) {
            Log.w(TAG, "Uri is missing");
            return;
        }
        Uri uri = Uri.parse(uriString);
        String type = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "Path: " + path);
        if (type == null || path == null) {
            return;
        }
        // Matching is by prefix and the order of the checks counts: "call" would also match a host
        // starting with "callX", so new types must not share a prefix with an earlier branch.
        if (type.startsWith(TYPE_CHAT)
                && path.startsWith(PATH_SENDER)) {
            processChatPush(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_CALL)
                && path.startsWith(PATH_SENDER)) {
            // call pushes are ignored
        } else if (type.startsWith(TYPE_RATE)
                && path.startsWith(PATH_SENDER)) {// push for rating dialog
            processRateReaderPush(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_RANDOM_CHAT)
                && path.startsWith(PATH_SENDER)) {// push that chat ist taken by other reader
            processReaderTakeChatPush(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_CALL_TIMED_OUT)) { // push that the call was timed out from calling side
            processCallTimedOut(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_STATUS)) { // push that the reader go offline
            processStatusChanged(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_CALL_MISSED)) { // push that the user missed a call
            processCallMissed(context, uri, jsonObject);
        } else if (type.startsWith(TYPE_RESTART)) { // push that the app needs to be restart
            processRestart();
        }
    }

    /**
     * Only records the flag; the restart itself happens wherever Prefs is read.
     */
    private static void processRestart() {
        Prefs.setRestartNeeded(true);
    }

    /**
     * Marks the reader to rate, forces a fresh call list load and refreshes call screens, then
     * opens the rating dialog if MainActivity is active, otherwise posts a notification.
     */
    private static void processRateReaderPush(Context context, Uri uri, JSONObject jsonObject) {
        Log.d(TAG, "RateReaderPush JSON: " + jsonObject.toString());
        String readerUserID = jsonObject.optString(KEY_READER_USER_ID);
        jsonObject.optString(KEY_CALL_REQUEST_ID);
        String readerName = jsonObject.optString(KEY_NAME);
        Prefs.setReaderToRate(readerUserID);
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));
        if (MainActivity.isActive) {
            try {
                Intent intent = new Intent(PushManager.ACTION_SHOW_RATING_DIALOG, null, context, MainActivity.class);
                intent.putExtra("extra_reader", readerUserID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If starting the activity throws, the same content falls back to a notification.
                context.startActivity(intent);
            } catch (Exception e) {
                showRateNotification(context, readerUserID, readerName);
            }

        } else {
            showRateNotification(context, readerUserID, readerName);
        }

    }

    /**
     * After 3000 ms, sends MainActivity a random chat update when it is active and always posts
     * the "reader took chat" notification.
     */
    private static void processReaderTakeChatPush(final Context context, final Uri uri, JSONObject jsonObject) {
        final String randomChatID = jsonObject.optString(KEY_RANDOM_CHAT_ID);
        final String readerName = jsonObject.optString(KEY_NAME);
        final String readerID = jsonObject.optString(KEY_READER_USER_ID);

        // the notification is shown with a delay
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
        // The Handler binds to the looper of the calling thread, so this must run on a thread that
        // has one, such as the receiver's main thread.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (MainActivity.isActive) {
                        Intent intent = new Intent(PushManager.ACTION_CHECK_FOR_RANDOM_CHAT_UPDATE, null, context, MainActivity.class);
                        intent.putExtra(EXTRAS_KEY_RANDOM_CHAT_ID, randomChatID);
                        intent.putExtra(EXTRAS_KEY_READER_USER_ID, readerID);
                        intent.putExtra(EXTRAS_KEY_READER_NAME, readerName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // This intent is built but never sent, so when MainActivity is inactive
                        // only the notification below has an effect.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, uri);
                        intent.putExtra(EXTRAS_KEY_RANDOM_CHAT_ID, randomChatID);
                        intent.putExtra(EXTRAS_KEY_READER_USER_ID, readerID);
                        intent.putExtra(EXTRAS_KEY_READER_NAME, readerName);
                    }
                } catch (Exception e) {
                }
                // Runs even after a failed activity start, because the empty catch above swallows
                // the error.
                showReaderTookNotification(context, randomChatID, readerID, readerName);
                return false;
            }
        });

        Log.d(TAG, "ReaderTakeChatPush JSON: " + jsonObject.toString());

        handler.sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * Refreshes call data at once and shows the timed out notification after 7000 ms.
     */
    private static void processCallTimedOut(final Context context, Uri uri, JSONObject jsonObject) {
        final String randomCallID = jsonObject.optString(KEY_CALL_REQUEST_ID);
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    showCallTimedOutNotification(context, randomCallID);
                } catch (Exception e) {
                }
                return false;
            }
        });

        handler.sendEmptyMessageDelayed(0, 7000);
    }

    /**
     * The JSON "type" field picks the wording: "call" gives the call variant, anything else,
     * including a missing field, the chat variant.
     */
    private static void processStatusChanged(final Context context, Uri uri, JSONObject jsonObject) {
        final String readerName = jsonObject.optString(KEY_NAME);
        final String type = jsonObject.optString(KEY_TYPE);
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    showReaderGoOfflineNotification(context, readerName, TYPE_CALL.equals(type));
                } catch (Exception e) {
                }
                return false;
            }
        });

        handler.sendEmptyMessageDelayed(0, 3000);
    }

    private static void processCallMissed(final Context context, Uri uri, JSONObject jsonObject) {
        final String randomCallID = jsonObject.optString(KEY_CALL_REQUEST_ID);
        final String readerName = jsonObject.optString(KEY_NAME);
        CallHistoryLoader.setloadCallListFromParseForNextLoad();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    showCallMissedNotification(context, randomCallID, readerName);
                } catch (Exception e) {
                }
                return false;
            }
        });

        handler.sendEmptyMessageDelayed(0, 7000);
    }

    /**
     * Reads aps.alert.loc-args[0] as sender name; a missing aps, alert, loc-args, loc-key, badge
     * or sound throws JSONException and drops the push without a notification.
     */
    private static void processChatPush(Context context, Uri uri, JSONObject json) {
        Log.d(TAG, "processChatPush: push received uri = " + uri);
        try {
            JSONObject aps = json.getJSONObject("aps");
            JSONObject alert = aps.getJSONObject("alert");

            JSONArray loc_args = alert.getJSONArray("loc-args");
            String userName = loc_args.getString(0);
            String loc_key = alert.getString("loc-key");
            String message;

            // Only loc-keys containing "MSG" with a second arg carry text; otherwise the push is
            // treated as an image message.
            if (loc_key.contains("MSG") && loc_args.length() > 1) {
                message = loc_args.getString(1);
            } else {
                message = AQContext.getResString(R.string.push_notification_text_for_image_message);
            }

            // Results are unused, but a missing badge or sound key still aborts the push here.
            aps.getString("badge");
            aps.getString("sound");

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, uri);
            intent.putExtra(KEY_MESSAGE, message);
            intent.putExtra(KEY_NAME, userName);
            // The last URI path segment is the sender's object id, used for the unread count and
            // the notification id.
            String userObjectId = intent.getData().getLastPathSegment();
            PushPreferences.updateChatCount(userObjectId);
            // deliver to a visible chat screen
            boolean displayed = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log.d(TAG, "processChatPush: displayed = " + displayed);
            // Second broadcast with ACTION_VIEW gives receivers for that action a chance; a
            // notification appears only when neither delivery found a receiver.
            intent.setAction(Intent.ACTION_VIEW);

            // setting overall message text and title
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(userName)) {
                sb.append(" ");
                sb.append(" ");
                sb.append(userName);
            }

            if (!displayed && !LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) {
                // no receiver handled the message, show a notification
                showChatNotification(context, intent, userObjectId, sb.toString().trim(), userName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Never called from managePush, since call pushes are ignored there.
     */
    private static void processCallPush(Context context, Uri uri, JSONObject json) {
        Log.d(TAG, "JSON: " + json.toString());
        String userName = json.optString(KEY_NAME);

        Date date = JsonUtils.readDate(json, KEY_CALLBACK);
        CallHistoryLoader.setloadCallListFromParseForNextLoad();

        if (date != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, uri);
            intent.putExtra(KEY_CALLBACK, json.optString(KEY_CALLBACK, ""));
            intent.putExtra(KEY_NAME, userName);
            intent.getData().getLastPathSegment();
            boolean displayed = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log.d(TAG, "processChatPush: displayed = " + displayed);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
            String message = "callback at " + simpleDateFormat.format(date);

            Uri notificationSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle("Callback from " + userName)
                            .setContentText(message)
                            .setTicker(message)
                            .setAutoCancel(true)
                            .setSound(notificationSound);

            mBuilder.setSmallIcon(R.drawable.ic_launcher);

            Intent p_intent = new Intent(context, MainActivity.class);
            p_intent.setAction(ACTION_SHOW_CALL_HISTORY);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, p_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 1, so each callback notification replaces the previous one.
            mNotificationManager.notify(1, mBuilder.build());

        }
    }

    /**
     * One notification per chat partner: the id is the hash of the sender id, so messages from the
     * same sender replace each other.
     */
    private static void showChatNotification(Context context, Intent intent, String userObjectId, String titleText, String userNameFromPush) {
        Log.d(TAG, "showNotification: notification for push");
        int notificationId = 0;
        String message = intent.getStringExtra(KEY_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            message = "{image}";
        }
        String requestType = intent.getData().getHost();
        String requestPath = intent.getData().getPath();
        Log.d(TAG, "showNotification: requestPath = " + requestPath);
        PendingIntent pendingIntent = null;

        // If the push is not a chat/sender URI, the notification gets id 0 and a null
        // PendingIntent, so tapping it opens nothing.
        if (requestType.startsWith(TYPE_CHAT)
                && requestPath.startsWith(PATH_SENDER)) {
            notificationId = userObjectId.hashCode();
            Intent i = new Intent(context, MainActivity.class);
            i.setAction(PushManager.ACTION_SHOW_CHAT);
            // mark that the app was opened with push
            i.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
            Bundle bundle = ChatMessageFragment.createNewArguments(userObjectId, userNameFromPush, User.ONLINE_STATE_ONLINE);
            i.putExtras(bundle);
            // One PendingIntent per sender (request code = notification id), so an older
            // notification still opens its own chat.
            pendingIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        ViewUtils.showDefaultExpandableNotification(pendingIntent, titleText, message, notificationId);
    }

    private static void showRateNotification(Context context, String readerUserID, String readerName) {
        Log.d(TAG, "showNotification: notification for RATE push");
        int notificationId = NOTIFICATION_ID_RATE_READER;

        Intent i = new Intent(ACTION_SHOW_RATING_DIALOG, null, context, MainActivity.class);
        i.putExtra("extra_reader", readerUserID);
        i.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        String pushAlertTitle = AQContext.getResStringWC(R.string.notification_rate_title_wc, R.string.app_name);
        String message = String.format(context.getResources().getString(R.string.notification_rate_content_wc), readerName);
        ViewUtils.showDefaultExpandableNotification(pendingIntent, pushAlertTitle, message, notificationId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));
    }

    private static void showReaderTookNotification(Context context, String randomChatID, String readerID, String readerName) {
        Log.d(TAG, "showNotification: notification for Reader took chat push");

        int notificationId = NOTIFICATION_ID_RANDOM_CHAT_TAKEN;
        String pushAlertTitle = context.getResources().getString(R.string.notification_reader_took_chat_title);
        String message = String.format(context.getResources().getString(R.string.notification_reader_took_chat_wc), readerName);

        Intent intent = new Intent(ACTION_CHECK_FOR_RANDOM_CHAT_UPDATE, null, context, MainActivity.class);
        intent.putExtra(EXTRAS_KEY_RANDOM_CHAT_ID, randomChatID);
        intent.putExtra(EXTRAS_KEY_READER_USER_ID, readerID);
        intent.putExtra(EXTRAS_KEY_READER_NAME, readerName);
        intent.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
        Bundle bundle = ChatMessageFragment.createNewArguments(readerID, readerName, User.ONLINE_STATE_ONLINE);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ViewUtils.showDefaultExpandableNotification(pendingIntent, pushAlertTitle, message, notificationId);

    }

    private static void showCallTimedOutNotification(Context context, String callRequestID) {
        Log.d(TAG, "showNotification: notification for CallTimedOut");

        // Timed out, missed call and offline notifications share the random chat id 77 and replace
        // each other.
        int notificationId = NOTIFICATION_ID_RANDOM_CHAT_TAKEN;
        String pushAlertTitle = context.getResources().getString(R.string.notification_call_timed_out_title);
        String message = AQContext.getResString(R.string.notification_call_timed_out_text);

        Intent intent = new Intent(ACTION_SHOW_CALL_HISTORY, null, context, MainActivity.class);
        intent.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOCAL_BROADCAST_REFRESH_CALL));
        ViewUtils.showDefaultExpandableNotification(pendingIntent, pushAlertTitle, message, notificationId);
    }

    private static void showCallMissedNotification(Context context, String callRequestID, String readerName) {
        Log.d(TAG, "showNotification: notification for MissedCall");

        int notificationId = NOTIFICATION_ID_RANDOM_CHAT_TAKEN;
        String pushAlertTitle = context.getResources().getString(R.string.notification_call_missed_title);
        String message = String.format(AQContext.getResString(R.string.notification_call_missed_text_wc), readerName);

        Intent intent = new Intent(ACTION_SHOW_CALL_HISTORY, null, context, MainActivity.class);
        intent.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (pendingIntent != null) {
            ViewUtils.showDefaultExpandableNotification(pendingIntent, pushAlertTitle, message, notificationId);
        }

    }

    /**
     * The text has three placeholders when calls are enabled and two otherwise, so giftMinutes is
     * left out without calls.
     */
    public static void showWelcomePushGiftNotification(Context context, String giftMSG, String giftMinutes, String giftCredit) {
        Log.d(TAG, "showNotification: welcome gift");

        String pushAlertTitle = context.getResources().getString(R.string.notification_welcome_gift_title);

        String message;
        if (Prefs.isCallEnabled()) {
            message = String.format(AQContext.getResString(R.string.notification_welcome_gift_text_wc_wc_wc), giftMSG, giftMinutes, giftCredit);
        } else
            message = String.format(AQContext.getResString(R.string.notification_welcome_gift_text_wc_wc_no_calls), giftMSG, giftCredit);
        ViewUtils.showDefaultExpandableNotification(null, pushAlertTitle, message, NOTIFICATION_ID_WELCOME_GIFT);
    }

    private static void showReaderGoOfflineNotification(Context context, String readerName, boolean call) {
        Log.d(TAG, "showNotification: notification for reader go offline");
        String pushAlertTitle = "";
        String message = "";
        PendingIntent pendingIntent = null;

        if (call) {
            pushAlertTitle = String.format(AQContext.getResString(R.string.notification_call_reader_go_offline_title_wc), readerName);
            message = AQContext.getResString(R.string.notification_call_reader_go_offline);

            Intent intent = new Intent(ACTION_SHOW_CALL_HISTORY, null, context, MainActivity.class);
            intent.putExtra(PUSH_EXTRA_TRACK_APP_OPENED_WITH_PUSH, true);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pushAlertTitle = String.format(AQContext.getResString(R.string.notification_chat_reader_go_offline_title_wc), readerName);
            message = AQContext.getResString(R.string.notification_chat_reader_go_offline);

            // Unlike the call branch, this intent carries no opened-with-push extra.
            Intent intent = new Intent(ACTION_SHOW_CHAT_HISTORY, null, context, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        ViewUtils.showDefaultExpandableNotification(pendingIntent, pushAlertTitle, message, NOTIFICATION_ID_RANDOM_CHAT_TAKEN);
    }

}
