package com.quarovel.adviqo.adviqo_android.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product details as Play returns them in DETAILS_LIST (one JSON object per SKU).
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // Missing fields become empty strings. The price is Play's formatted text, not a number.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
