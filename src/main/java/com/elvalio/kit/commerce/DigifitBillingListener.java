package com.elvalio.kit.commerce;

import com.elvalio.billing.v3.Inventory;

/**
 * What a screen that sells upgrades hears back from its DigifitBillingManager.
 */
public interface DigifitBillingListener {

    /**
     * Called once per purchase type ("inapp", then "subs") when billing setup ends.
     */
    void onSetupBillingComplete(boolean isSetupSuccesful, String purchaseType);

    /**
     * The store's inventory, or null when it could not be read.
     */
    void onQueryInventoryComplete(Inventory inventory);

    void onPurchaseComplete(String productId, String purchaseToken);

    void onPurchaseFailed(String errorMessage);

    void onPurchaseCancelled(String purchaseMessage);
}
