package com.elvalio.kit.commerce;

import android.app.Activity;
import android.content.Intent;

/**
 * The billing service as the app sees it. Obtain one from BillingFactory; results reach the
 * DigifitBillingListener that is set on it.
 */
public interface DigifitBillingManager {

    /**
     * The activity that hosts purchase flows and receives their results.
     */
    void setBillingActivity(Activity activity);

    void setBillingListener(DigifitBillingListener listener);

    boolean isItemAvailable(String itemId);

    /**
     * Connects to the store; the listener hears onSetupBillingComplete for each purchase type.
     */
    void setup();

    /**
     * Reads what the user owns and what the store lists; the listener hears
     * onQueryInventoryComplete.
     */
    void queryPurchasableItems();

    /**
     * Starts buying a product. itemType is "inapp" or "subs".
     */
    void makePurchase(String sku, String itemType, String developerPayload);

    /**
     * Passes on an activity result; returns true when it belonged to a purchase flow.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void shutdown();
}
