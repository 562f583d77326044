/*
 * Holds the results of one inventory query in two maps keyed by product id, filled by IabHelper's
 * queries. A later add with the same id replaces the earlier entry, and lookups of an absent id
 * return null. getAllOwnedSkus returns a new list on each call.
 */
package com.ralvanex.acountry.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases, as one inventory query found them.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // The key is the purchase's productId, which is an empty string when the JSON lacked that
        // field.
        mPurchaseMap.put(p.mSku, p);
    }
}
