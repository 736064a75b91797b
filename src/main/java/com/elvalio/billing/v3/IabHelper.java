/*
 * Setup has to come first: startSetup binds through InAppBillingService, and the connection
 * callback stores the service and the two support flags that the other operations read. An
 * inventory query runs queryInventory on its own thread, fills one Inventory with verified
 * Purchase and SkuDetails objects, and posts the listener call through mHandler. A purchase flow
 * stores mRequestCode and mPurchaseListener and returns; the activity's result must then go to
 * handleActivityResult, which verifies the returned purchase and clears the async flag. Failures
 * travel as IabException or IabResult, with either a store code or one of the negative helper
 * codes.
 */
package com.elvalio.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.elvalio.kit.development.DebugLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service for DigifitBillingV3: binds to it, checks that
 * in-app items and subscriptions are sold, reads what the user owns and what the store lists,
 * and runs purchase flows. Every purchase the store reports must carry a signature that verifies
 * with the app's public key (given to the constructor); one that doesn't is refused.
 *
 * One asynchronous operation (an inventory query or a purchase flow) runs at a time; starting
 * another meanwhile throws IabAsyncInProgressException. Results reach the listeners on the
 * main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * IabResult.isSuccess compares against this value, so only the store's OK code counts as
     * success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = IInAppBillingService.RESULT_OK;

    // The helper's own result codes (the store's are IInAppBillingService.RESULT_*).
    public static final int IABHELPER_BAD_RESPONSE = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1004;
    /**
     * launchPurchaseFlow reports this when setup found that subscriptions are not sold.
     */
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1005;

    /**
     * The intent is limited to this package, so only the store app's service is bound.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * verifySignature checks the store's signatures as RSA over SHA-1.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Set only after onServiceConnected finds in-app items are sold; dispose clears it.
     * queryInventoryAsync and launchPurchaseFlow both check it before touching mService.
     */
    boolean mSetupDone = false;
    /**
     * queryInventory reads this to decide whether to run a second pass for subscriptions.
     */
    boolean mSubscriptionsSupported = false;

    private final String mPublicKeyBase64;
    /**
     * Bound to the main looper, so results from the inventory thread reach listeners on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;

    /**
     * Changed only inside the synchronized flagStartAsync and flagEndAsync, because the inventory
     * thread clears it.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow waiting for its activity result.
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is open. Together with mRequestCode it lets
     * handleActivityResult recognise its own result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null when the result is a failure. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * flagStartAsync throws this synchronously, on the caller's thread, before any work starts.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's public key (X.509, base 64) that the store's signatures
     *                        are checked with; with none, no purchase passes
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The context is not stored. The key is kept as given and decoded again on each signature
        // check.
        mPublicKeyBase64 = base64PublicKey;
    }

    /**
     * Binds to the store and checks what it sells. The listener hears success once in-app items
     * are sold; subscriptionsSupported() then tells about subscriptions.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Each call makes a new connection object, and onServiceConnected compares itself against
        // the field to tell whether it is still current.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true after a disconnect, so launchPurchaseFlow checks mService
                // for null as well, and queryInventory gets a null service and fails.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A helper that was disposed meanwhile reports nothing.
                if (mServiceConn != this) return;
                mService = (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
                // A binder that yields no IInAppBillingService is reported as billing unavailable,
                // and setup stays undone.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                // Setup requires in-app support; without it mSetupDone stays false, so later
                // queries and purchases fail as billing unavailable.
                int response = mService.isBillingSupported(ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported."));
                    return;
                }
                // Subscription support is optional; its absence is recorded but does not fail
                // setup.
                mSubscriptionsSupported = mService.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                mSetupDone = true;
                DebugLog.d(TAG, "Billing set up; subscriptions " + (mSubscriptionsSupported ? "supported." : "not supported."));
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // When the bind is refused, the listener hears the failure synchronously, before
        // startSetup returns.
        if (!InAppBillingService.bind(serviceIntent, mServiceConn)) {
            listener.onIabSetupFinished(new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Reads, off the main thread, the user's purchases and the store's products of each type
     * that is sold. The query fails when a purchase's signature doesn't verify.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The flag is set before the thread starts, so a second call made right away throws
        // instead of queuing.
        flagStartAsync("query inventory");
        // The service is captured on the caller's thread, so a dispose during the query does not
        // stop it.
        final IInAppBillingService service = mSetupDone ? mService : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success and only an IabException replaces it; inventory
                // stays null on failure, as the listener contract says.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(service);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is cleared before the result is posted, so the listener may start
                // another operation from its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    private Inventory queryInventory(IInAppBillingService service) throws IabException {
        if (service == null) {
            throw new IabException(IInAppBillingService.RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        Inventory inventory = new Inventory();
        // Both passes fill one Inventory keyed by product id, so the subscription pass would
        // replace an in-app entry that has the same id.
        queryItems(service, inventory, ITEM_TYPE_INAPP);
        if (mSubscriptionsSupported) {
            queryItems(service, inventory, ITEM_TYPE_SUBS);
        }
        return inventory;
    }

    private void queryItems(IInAppBillingService service, Inventory inventory, String itemType) throws IabException {
        // Owned purchases arrive as two parallel lists, where data[i] is signed by signatures[i].
        Bundle owned = service.getPurchases(itemType);
        checkResponse(owned, "Error querying owned " + itemType + " items.");
        ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.KEY_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.KEY_SIGNATURE_LIST);
        // The lists must pair one to one; for example, three data entries with two signatures fail
        // with IABHELPER_BAD_RESPONSE.
        if (data == null || signatures == null || data.size() != signatures.size()) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Owned " + itemType + " items came incomplete.");
        }
        for (int i = 0; i < data.size(); i++) {
            // The first purchase that fails verification aborts the whole query, so the listener
            // receives no inventory at all.
            inventory.addPurchase(verifiedPurchase(data.get(i), signatures.get(i)));
        }

        // Product listings are asked for only after the owned items of this type have passed.
        Bundle listed = service.getSkuDetails(itemType);
        checkResponse(listed, "Error querying " + itemType + " products.");
        ArrayList<String> details = listed.getStringArrayList(IInAppBillingService.KEY_DETAILS_LIST);
        if (details == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "No " + itemType + " product list.");
        }
        // One malformed product entry fails the whole query, and that entry's JSON goes into the
        // message.
        for (String json : details) {
            try {
                inventory.addSkuDetails(new SkuDetails(json));
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bad product details: " + json, e);
            }
        }
    }

    private static void checkResponse(Bundle answer, String message) throws IabException {
        // Bundle.getInt yields 0 when the key is missing.
        int response = answer.getInt(IInAppBillingService.KEY_RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * Makes a Purchase of the store's purchase JSON once its signature verifies with the app's
     * key.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) throws IabException {
        // The signature is checked before any parsing, so unverified data is never turned into a
        // Purchase.
        if (!verifySignature(mPublicKeyBase64, purchaseData, signature)) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
        }
        try {
            return new Purchase(purchaseData);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase data.", e);
        }
    }

    private static boolean verifySignature(String publicKeyBase64, String signedData, String signatureBase64) {
        // An empty or null key, data or signature fails the check outright rather than throwing.
        if (TextUtils.isEmpty(publicKeyBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            // The key is rebuilt on every call. Bad base 64 raises IllegalArgumentException and a
            // bad key raises a GeneralSecurityException; both are caught below and return false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON string, so any
            // change to the string fails verification.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            DebugLog.e(TAG, "Signature check: " + e);
            return false;
        }
    }

    /**
     * Sells an in-app item; the subscription variant below differs only in item type.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
    }

    /**
     * Opens the store's purchase screen from act, whose result must be passed to
     * handleActivityResult(). When the store refuses, the listener hears the failure at once.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        // Every failure path below reaches flagEndAsync before the listener hears of it. Only a
        // successful launch returns with the flag still set, leaving it for handleActivityResult
        // to clear.
        flagStartAsync("purchase of " + sku);
        IabResult failure;
        // mService is checked as well, because a disconnect nulls it without clearing mSetupDone.
        if (!mSetupDone || mService == null) {
            failure = new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        } else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            Bundle buy = mService.getBuyIntent(sku, itemType, developerPayload);
            int response = buy.getInt(IInAppBillingService.KEY_RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy " + sku + ".");
            } else {
                PendingIntent buyIntent = buy.getParcelable(IInAppBillingService.KEY_BUY_INTENT);
                // Stored before the screen opens, so the result can be matched when it comes back.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                try {
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    // The listener is cleared so that a stray result with this request code is not
                    // taken as this flow's result.
                    mPurchaseListener = null;
                    failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not open the purchase screen.");
                }
            }
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Ends the purchase flow that requestCode belongs to. Returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false as well when no purchase flow is open, including after dispose.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The flag is cleared before the callback, so the listener can start another operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first, whatever the intent carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "The purchase screen gave no result.");
        } else {
            // A missing response code reads as OK, so the activity's resultCode decides.
            int response = data.getIntExtra(IInAppBillingService.KEY_RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                // For example, RESULT_OK with an item-already-owned code reports that code, and a
                // resultCode other than OK with an OK code reports IABHELPER_BAD_RESPONSE.
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item.");
            } else {
                try {
                    // Missing purchase data or a missing signature fails verifySignature, so the
                    // result is IABHELPER_VERIFICATION_FAILED.
                    purchase = verifiedPurchase(data.getStringExtra(IInAppBillingService.KEY_PURCHASE_DATA),
                            data.getStringExtra(IInAppBillingService.KEY_DATA_SIGNATURE));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } catch (IabException e) {
                    result = e.getResult();
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Lets go of the store. Results of a setup still under way are dropped.
     */
    public void dispose() {
        mSetupDone = false;
        // With the field cleared, a late onServiceConnected sees it is no longer current and
        // returns without calling its listener.
        mServiceConn = null;
        mService = null;
        // After this, handleActivityResult returns false for the open flow's result.
        mPurchaseListener = null;
    }

    /**
     * Synchronized because flagEndAsync may run on the inventory thread while this one runs on the
     * caller's.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Cannot start " + operation + " while " + mAsyncOperation + " is under way.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    /**
     * IabResult uses this to describe codes; a code it does not know is shown as "Response "
     * followed by the number.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case IInAppBillingService.RESULT_OK: return "OK";
            case IInAppBillingService.RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case IInAppBillingService.RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case IInAppBillingService.RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case IABHELPER_BAD_RESPONSE: return "Bad response from the store";
            case IABHELPER_VERIFICATION_FAILED: return "Signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Purchase screen could not open";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
            default: return "Response " + code;
        }
    }
}
