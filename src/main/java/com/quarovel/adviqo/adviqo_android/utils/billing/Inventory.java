/*
 * Holds what queryInventory fills in directly through package access: owned purchases keyed by SKU
 * and product details keyed by product id.
 */
package com.quarovel.adviqo.adviqo_android.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details returned by IabHelper.queryInventory.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Returns a new list in HashMap order, so callers can change it without touching the map.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
