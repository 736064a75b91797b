package com.elvalio.billing.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: the user's purchases that passed the signature check, and
 * the products the store lists, each by product id.
 */
public class Inventory {

    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Null when the store lists no such product. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Null when the user doesn't own the product. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
