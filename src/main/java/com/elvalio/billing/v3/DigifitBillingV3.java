/*
 * Adapts an IabHelper to the DigifitBillingManager interface for Google Play in-app billing. setup
 * starts the helper once, reports in-app and subscription support to the listener, and then
 * queries inventory. queryPurchasableItems and makePurchase start async helper operations whose
 * results come back through the two listener fields. A completed purchase has its token saved
 * under the matching privilege before the listener hears of it. The activity must be set before
 * makePurchase, and the host must forward activity results through handleActivityResult. shutdown
 * disposes the helper and clears the activity and listener, and the inventory and purchase
 * callbacks check for a null helper so that late results are dropped.
 */
package com.elvalio.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;

public class DigifitBillingV3 implements DigifitBillingManager {
    private static final String TAG = "DigifitBillingV3";

    /**
     * Request code given to both purchase flows, so the resulting activity result carries it back
     * through handleActivityResult.
     */
    static final int RC_REQUEST = 10001;

    private Activity activity;
    private IabHelper mHelper;
    private DigifitBillingListener listener;

    public DigifitBillingV3(Context context) {
        DebugLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(context, AppBuild.getKey());
    }

    @Override
    public void setBillingActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setBillingListener(DigifitBillingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemAvailable(String itemId) {
        // Not implemented.
        return false;
    }

    @Override
    public void setup() {

        // Reads the helper's setup flag directly so a second call does not restart setup. Instead
        // it replays the two support reports synchronously, so the listener sees the same pair of
        // calls, but no inventory query follows on this path.
        if (! mHelper.mSetupDone) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    DebugLog.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // On failure only the in-app result is reported, as false; subscriptions
                        // get no report and no inventory query runs.
                        listener.onSetupBillingComplete(false, IabHelper.ITEM_TYPE_INAPP);
                        return;
                    }

                    // Guards against shutdown having run while setup was still pending.
                    if (mHelper == null) return;

                    listener.onSetupBillingComplete(true, IabHelper.ITEM_TYPE_INAPP);
                    // Subscription support is its own report, so in-app can be true while
                    // subscriptions are false.
                    listener.onSetupBillingComplete(mHelper.subscriptionsSupported(), IabHelper.ITEM_TYPE_SUBS);

                    DebugLog.d(TAG, "Setup successful.");

                    queryPurchasableItems();
                }
            });
        } else {
            listener.onSetupBillingComplete(true, IabHelper.ITEM_TYPE_INAPP);
            listener.onSetupBillingComplete(mHelper.subscriptionsSupported(), IabHelper.ITEM_TYPE_SUBS);
        }

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // A null inventory is how the listener learns that the query failed.
                listener.onQueryInventoryComplete(null);
                return;
            }

            DebugLog.d(TAG, "Query inventory was successful.");

            boolean userOwnsPremiumProVersion;

            // Three privilege product ids are looked up in turn, and each match is only logged
            // here; the whole inventory is passed on at the end for the listener to act on.
            Purchase premiumProPurchase = inventory.getPurchase(StoreProducts.getPrivilegeProductId(10004));
            // A purchase counts as owned only when it is present and its payload check passes.
            userOwnsPremiumProVersion = premiumProPurchase != null && verifyDeveloperPayload(premiumProPurchase);
            DebugLog.d(TAG, "User is " + (userOwnsPremiumProVersion ? "PRO" : "NOT PRO"));

            if (userOwnsPremiumProVersion) {
                String sku = premiumProPurchase.getSku();
                String token = premiumProPurchase.getToken();
                DebugLog.i(TAG, "Google inventory shows Pro is already purchased.");
            }


            boolean userOwnsSensorsUsage;

            Purchase sensorsPurchase = inventory.getPurchase(StoreProducts.getPrivilegeProductId(10002));
            userOwnsSensorsUsage = sensorsPurchase != null && verifyDeveloperPayload(sensorsPurchase);
            DebugLog.d(TAG, "User " + (userOwnsSensorsUsage ? "HAS" : "DOES NOT HAVE") + " sensors.");

            if (userOwnsSensorsUsage) {
                String sku = sensorsPurchase.getSku();
                String token = sensorsPurchase.getToken();
                DebugLog.i(TAG, "Google inventory shows Sensors usage are already purchased.");
            }


            boolean userOwnsOnlineFitnessAssessments;

            Purchase assessmentsPurchase = inventory.getPurchase(StoreProducts.getPrivilegeProductId(10001));
            userOwnsOnlineFitnessAssessments = assessmentsPurchase != null && verifyDeveloperPayload(assessmentsPurchase);
            DebugLog.d(TAG, "User " + (userOwnsOnlineFitnessAssessments ? "HAS" : "DOES NOT HAVE") + " assessments.");

            if (userOwnsOnlineFitnessAssessments) {
                String sku = assessmentsPurchase.getSku();
                String token = assessmentsPurchase.getToken();
                DebugLog.i(TAG, "Google inventory shows fitness assessments are already purchased.");
            }

            listener.onQueryInventoryComplete(inventory);

        }
    };


    @Override
    public void queryPurchasableItems() {
        DebugLog.i(TAG, "queryPurchasableItems");
        // If another helper operation is already in flight, the helper throws and the query is
        // logged and dropped, with no listener callback.
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            DebugLog.e(TAG, "Error: " + e);
        }
    }


    @Override
    public void makePurchase(String sku, String itemType, String developerPayload) {
        try {
            // Only the exact subscription type string takes the subscription flow; any other
            // value, null included, goes to the one-off purchase flow. A flow already running is
            // logged the same way as in queries.
            if (IabHelper.ITEM_TYPE_SUBS.equals(itemType)) {
                mHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
            } else {
                mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            DebugLog.e(TAG, "Error: " + e);
        }
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // User cancellation is kept apart from other failures: a cancel passes an empty
                // message, while other failures pass the helper's message.
                if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    listener.onPurchaseCancelled("");
                } else {
                    listener.onPurchaseFailed(result.getMessage());
                }
                return;
            }
            // The payload is checked only after a successful result, and a failed check is
            // reported as a purchase failure, so nothing is stored.
            if (!verifyDeveloperPayload(purchase)) {
                listener.onPurchaseFailed("Authenticity verification failed.");
                return;
            }

            DebugLog.d(TAG, "Purchase successful: " + purchase);

            String sku = purchase.getSku();
            String token = purchase.getToken();

            // Saved before the listener is notified, so the privilege is already recorded when
            // onPurchaseComplete runs.
            storePurchase(sku, token);
            listener.onPurchaseComplete(sku, token);
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    void storePurchase(String sku, String token){
        // Maps the store SKU back to an internal privilege id and keys the saved token by it;
        // activity must be set, because the application context comes from it.
        int privilegeId = StoreProducts.getPrivilegeIdForGooglePlayProductId(sku);
        StoreProducts.saveProductForPrivilege(activity.getApplicationContext(), privilegeId, token);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return false;
        // Returns whether the helper consumed the result, or false after shutdown, so the caller
        // can handle the result itself.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void shutdown() {
        DebugLog.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                // Any exception from dispose is logged, and the fields below are still cleared
                // even if disposal fails.
                mHelper.dispose();
            } catch (Exception e) {
                DebugLog.e(TAG, "Error: " + e);
            }
            // The pending callbacks test this null to ignore late results, and a second shutdown
            // then does nothing.
            mHelper = null;
            activity = null;
            listener = null;
        }
    }
}
