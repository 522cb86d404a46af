/*
 * Stand-in for Google Play's in-app billing service (not part of the app; a test host binds it in
 * place of Play). Sells the five products bronze, silver, gold, platinum and message, owns nothing
 * at start, and lets every purchase end as cancelled by the user unless approveNextPurchase() was
 * called first. An approved purchase is owned until consumePurchase. State is static so that the
 * host can answer a buy intent; a new instance starts with a clean state.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    // sku -> {price, price_amount_micros}
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("bronze", new String[]{"€4.99", "4990000"});
        PRODUCTS.put("silver", new String[]{"€9.99", "9990000"});
        PRODUCTS.put("gold", new String[]{"€39.99", "39990000"});
        PRODUCTS.put("platinum", new String[]{"€129.99", "129990000"});
        PRODUCTS.put("message", new String[]{"€1.99", "1990000"});
    }

    // purchaseToken -> {sku, INAPP_PURCHASE_DATA, signature}
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();
    private static boolean approveNext;
    private static int orderCount;

    private final Context mContext;

    public PlayBillingStandIn(Context context) {
        mContext = context;
        synchronized (OWNED) {
            OWNED.clear();
            approveNext = false;
        }
    }

    /** Lets the next answered buy intent end paid instead of cancelled. */
    public static void approveNextPurchase() {
        synchronized (OWNED) {
            approveNext = true;
        }
    }

    /**
     * What Play's buy screen returns for a buy intent (the Intent inside BUY_INTENT): the result
     * code and data Intent for the buying activity's onActivityResult.
     */
    public static Instrumentation.ActivityResult answer(Intent buyIntent) {
        synchronized (OWNED) {
            if (!approveNext) {
                Intent data = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
            }
            approveNext = false;
            orderCount++;
            String sku = buyIntent.getStringExtra("sku");
            String token = "standin-token-" + orderCount;
            String json = json("orderId", "GPA." + java.util.UUID.randomUUID(), // unique, as Play's: the backend credits an orderId once
                    "packageName", buyIntent.getStringExtra("packageName"),
                    "productId", sku,
                    "purchaseTime", System.currentTimeMillis(),
                    "purchaseState", 0,
                    "developerPayload", buyIntent.getStringExtra("developerPayload"),
                    "purchaseToken", token);
            // This is a counter string, not a signature made with the app's key as Play's is, so
            // it cannot pass a check against the public key.
            String signature = "standin-signature-" + orderCount;
            OWNED.put(token, new String[]{sku, json, signature});
            Intent data = new Intent()
                    .putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This always returns OK whatever the version or type, while Play answers according to API
        // version and type.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] p = PRODUCTS.get(sku);
            if (p != null) {
                details.add(json("productId", sku, "price", p[0],
                        "price_amount_micros", Long.parseLong(p[1]), "price_currency_code", "EUR"));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        synchronized (OWNED) {
            for (String[] owned : OWNED.values()) {
                if (owned[0].equals(sku)) {
                    b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return b;
                }
            }
        }
        // Any sku gets a buy intent here, while Play answers an unknown product with
        // ITEM_UNAVAILABLE.
        Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending")
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (OWNED) {
            for (String[] owned : OWNED.values()) {
                data.add(owned[1]);
                signatures.add(owned[2]);
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (OWNED) {
            return OWNED.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }

    private static String json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return o.toString();
    }
}
