/*
 * Parses the purchase JSON once when built and keeps the product id, purchase token and developer
 * payload next to the raw JSON and signature as received.
 */
package com.quarovel.adviqo.adviqo_android.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: the signed INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {
    String mSku;
    /**
     * The token consumeAsync hands to the service.
     */
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // A malformed string throws JSONException, so no Purchase exists for it; missing keys
        // become empty strings through optString.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
