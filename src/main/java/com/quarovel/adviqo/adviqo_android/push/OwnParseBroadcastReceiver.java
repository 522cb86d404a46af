package com.quarovel.adviqo.adviqo_android.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.parse.ParsePushBroadcastReceiver;
import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

import org.json.JSONObject;

/**
 * Parse push receiver that builds no system notification itself; pushes whose action is
 * "com.adviqo" go to PushManager, all others show the plain alert text.
 */
public class OwnParseBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Logg.w("PUSH", " getPush");
        // Returning null means the Parse base class posts no notification of its own for this
        // push.
        return null;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
    }


    @Override
    protected void onPushReceive(Context context, Intent intent) {
        try {
            Logg.w("PUSH", " getonPushRec");
            JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));

            String action = null;
            try {
                action = pushData.getString("action");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing "action" key leaves action null, so such pushes fall through to the plain
            // alert branch.
            if (!TextUtils.isEmpty(action) && action.equals("com.adviqo"))
                PushManager.managePush(context, intent);
            else {
                String message = pushData.getString("alert");
                String pushAlertTitle = AQContext.getResStringWC(R.string.notification_title_wc, R.string.app_name);
                // Every plain alert reuses notification id 12, so a newer one replaces the one
                // before.
                ViewUtils.showDefaultExpandableNotification(null, pushAlertTitle, message, 12);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
