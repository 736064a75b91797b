package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;

/**
 * Stand-in (stubs/): the app store's in-app billing service as IabHelper calls it. On a phone
 * the store hands it over when the app binds to it; in this build the only implementation is
 * the in-process InAppBillingService beside it. Answers come in Bundles that carry
 * KEY_RESPONSE_CODE.
 */
public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // The store's response codes.
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_ITEM_ALREADY_OWNED = 7;

    String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    /** getSkuDetails: the JSON of each product the store lists. */
    String KEY_DETAILS_LIST = "DETAILS_LIST";
    /** getPurchases: the JSON of each owned purchase, and the store's signature of it at the same index. */
    String KEY_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String KEY_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /** getBuyIntent: the PendingIntent of the store's purchase screen. */
    String KEY_BUY_INTENT = "BUY_INTENT";
    /** Extras of the purchase screen's result: the purchase's JSON and its signature. */
    String KEY_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String KEY_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** RESULT_OK when the store sells items of this type ("inapp" or "subs"). */
    int isBillingSupported(String itemType);

    Bundle getSkuDetails(String itemType);

    Bundle getPurchases(String itemType);

    Bundle getBuyIntent(String sku, String itemType, String developerPayload);
}
