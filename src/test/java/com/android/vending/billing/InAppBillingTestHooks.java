package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test code alone: fills the billing stand-in's lists, which stay empty in the program (the
 * stand-in answers unpaid). A purchase is held with the signature the test gives.
 */
public final class InAppBillingTestHooks {

    private InAppBillingTestHooks() {
    }

    /** Lists a product; details is its JSON (productId, price, price_amount_micros). */
    public static void listProduct(String itemType, String details) throws JSONException {
        synchronized (InAppBillingService.class) {
            InAppBillingService.items(InAppBillingService.listed, itemType).put(new JSONObject(details).getString("productId"), details);
        }
    }

    /**
     * Sets the store to paid for one product. purchaseData is the purchase's JSON
     * (productId, purchaseToken, ...), held with the signature given.
     */
    public static void putOwnedPurchase(String itemType, String purchaseData, String signature) throws JSONException {
        synchronized (InAppBillingService.class) {
            InAppBillingService.items(InAppBillingService.owned, itemType).put(new JSONObject(purchaseData).getString("productId"), new String[] {purchaseData, signature});
        }
    }

    /** Back to the unpaid store that lists nothing. */
    public static void reset() {
        synchronized (InAppBillingService.class) {
            InAppBillingService.listed.clear();
            InAppBillingService.owned.clear();
        }
    }
}
