/*
 * Reconciles locally recorded purchases with the server's subscriptions for this device in a
 * two-phase sync driven by a SyncManager through the JSONSync callbacks. The GET request sends the
 * device id, and responseFromGet parses the returned array into a second SubscriptionList whose
 * subscriptions field holds the server entries. processSubscriptions then merges those entries
 * into the StoreProducts singleton and saves it. If local products still need uploading, it stores
 * them in this object's products field and hands this object back to the sync manager.
 * jsonForSendRequest serialises that upload list, and responseFromSend flags its products as
 * synced, so setSyncManager must be called before a GET response arrives that has uploads.
 */
package com.elvalio.kit.commerce;

import android.content.Context;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.JSONSync;
import com.elvalio.kit.weblocker.SyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionList implements JSONSync {

    private static final String TAG = "SubscriptionList";

    // web urls
    public static final String UPGRADES_SUBSCRIPTION_LIST = "subscription/list";
    public static final String UPGRADES_SUBSCRIPTION_UPDATE = "subscription/grant_subscription_access";

    /**
     * Filled from a server array by load; only used on the instance built in responseFromGet.
     */
    private ArrayList<Subscription> subscriptions;
    /**
     * The products to upload, set by processSubscriptions and read by the send request and
     * response.
     */
    private ArrayList<StoreProduct> products;
    private Context context;
    private SyncManager syncManager;

    public SubscriptionList(Context context) {
        this.context = context.getApplicationContext();
        subscriptions = new ArrayList<Subscription>();
        products = new ArrayList<StoreProduct>();
    }

    public SubscriptionList(Context context, JSONArray json) {
        this.context = context.getApplicationContext();
        subscriptions = new ArrayList<Subscription>();
        products = new ArrayList<StoreProduct>();
        load(json);
    }

    /**
     * Entries that fail Subscription.isValid are silently skipped, so getNum can be smaller than
     * the array length.
     */
    public void load(JSONArray json) {
        DebugLog.i(TAG, "load()");
        int num = json.length();
        for (int i = 0; i < num; i++) {
            JSONObject obj = JSONUtils.getJSONObjectFromArray(json, i);
            Subscription subscription = new Subscription(obj);
            if (subscription.isValid())
                subscriptions.add(subscription);
        }
    }

    public int getNum() {
        return subscriptions.size();
    }

    public Subscription getSubscription(int index) {
        Subscription subscription = null;
        if (index >= 0 && index < getNum()) {
            subscription = subscriptions.get(index);
        }
        return subscription;
    }

    /**
     * Returns the first entry with the id or null; processSubscriptions relies on null to mean the
     * server lacks that privilege.
     */
    public Subscription getSubscriptionForPrivilegeId(int privilegeId) {
        Subscription subscription = null;
        int num = getNum();
        for (int i = 0; i < num; i++) {
            Subscription candidate = getSubscription(i);
            if (candidate.getPrivilegeId() == privilegeId) {
                subscription = candidate;
                break;
            }
        }
        return subscription;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    public void setSyncManager(SyncManager manager) {
        syncManager = manager;
    }

    private void processSubscriptions(SubscriptionList serverSubscriptions) {

        DebugLog.i(TAG, "processSubscriptions()");

        // compare local products against the server's subscriptions
        ArrayList<StoreProduct> uploadProducts = new ArrayList<StoreProduct>();
        // Products the server already holds are removed first, so the second loop re-creates them
        // from the server's data. Only purchases not yet uploaded are compared below.
        StoreProducts localStoreProducts = StoreProducts.getInstance(context);
        localStoreProducts.clearAllSyncedPrivileges();
        for (int i = 0; i < localStoreProducts.getNumProducts(); i++) {
            StoreProduct product = localStoreProducts.getProductByIndex(i);
            Subscription subscription = serverSubscriptions.getSubscriptionForPrivilegeId(
                    product.privilegeId);
            if (subscription != null) {
                Date serverPurchaseDate = subscription.getPurchaseDate();
                int serverDuration = subscription.getDuration();
                // Neither side unlimited or both unlimited leaves nothing to do. Unlimited only
                // locally uploads the product, while unlimited only on the server upgrades the
                // local copy, which setUnlimited also re-dates to now.
                if (product.isUnlimited()) {
                    if (StoreProduct.isDurationUnlimited(serverDuration)) {

                    } else {
                        // server is not unlimited
                        uploadProducts.add(product);
                    }
                } else {
                    if (StoreProduct.isDurationUnlimited(serverDuration)) {
                        product.setUnlimited();
                    } else {
                        // server purchase date is different
                        if (!serverPurchaseDate.equals(product.purchaseDate)) {
                            if (serverPurchaseDate.after(product.purchaseDate)) {
                                product.purchaseDate = serverPurchaseDate;
                            }
                            product.daysPurchased = serverDuration;
                            // local purchase date is newer than the server's
                            if (product.purchaseDate != serverPurchaseDate) {
                                uploadProducts.add(product);
                            }
                        }
                    }
                }
            } else {
                // A still-active purchase that the server does not know about is queued for
                // upload; expired ones are left alone.
                if (product.hasPurchased()) {
                    DebugLog.i(TAG, "Adding product to upload: " + product.getServerNameForPrivilegeId());
                    uploadProducts.add(product);
                }
            }
        }

        // update local store with deltas from the server
        for (int i = 0; i < serverSubscriptions.getNum(); i++) {
            Subscription subscription = serverSubscriptions.getSubscription(i);
            int privilegeId = subscription.getPrivilegeId();
            Date serverPurchaseDate = subscription.getPurchaseDate();
            int serverDuration = subscription.getDuration();
            String serverPrivilegeAddMethod = subscription.getServerMethodId();
            // Defaults to 1 when the server sends no method id; a name that is not recognised maps
            // to 0.
            int privilegeAddMethod = 1;
            if (serverPrivilegeAddMethod != null) {
                privilegeAddMethod = StoreProduct.getPrivilegeAddMethodIdForServerName(serverPrivilegeAddMethod);
            }
            StoreProduct matchProduct = localStoreProducts.getProductForPrivilegeId(privilegeId);
            if (matchProduct == null) {
                // addProduct dates the product now and makes it unlimited; the lines below
                // overwrite both with the server's values and mark it as already on the server.
                matchProduct = localStoreProducts.addProduct(
                        privilegeId,
                        true,
                        privilegeAddMethod);
                if (matchProduct != null) {
                    // indicate server as source
                    matchProduct.sentToServer = true;
                    matchProduct.purchaseDate = serverPurchaseDate;
                    matchProduct.daysPurchased = serverDuration;
                }
            }
        }

        // manage store
        StoreProducts.save(context);

        // upload any local increments to server
        if (uploadProducts.size() > 0) {
            // The products in this list are the same objects the StoreProducts singleton holds, so
            // the sentToServer flags set in responseFromSend show up in that list and are written
            // by its next save.
            products = uploadProducts;
            syncManager.insertSyncStep(this, 2, 2);
        }

    }

    @Override
    public Object jsonForGetRequest() {
        DebugLog.i(TAG, "jsonForGetRequest()");
        ElvalioAccount account = ElvalioAccount.getInstance(context);
        String deviceId = account.getDeviceId();
        // Returned as a plain JSON string built by formatting rather than a JSONObject.
        String jsonString = String.format("{\"deviceId\":\"%s\"}", deviceId);
        DebugLog.i(TAG, "get request: " + jsonString);
        return jsonString;
    }

    @Override
    public Object jsonForSendRequest() {

        DebugLog.i(TAG, "jsonForSendRequest()");

        JSONObject request = new JSONObject();

        // device id
        ElvalioAccount account = ElvalioAccount.getInstance(context);
        String deviceId = account.getDeviceId();
        JSONUtils.put(request, "deviceId", deviceId);

        // subscriptions
        JSONArray subscriptions = new JSONArray();
        for (int i = 0; i < products.size(); i++) {

            StoreProduct product = products.get(i);
            String serverName = product.getServerNameForPrivilegeId();
            String addMethodServerName = product.getServerNameForPrivilegeAddMethodId();
            // A product without a Google Play id sends an empty string, and one without a receipt
            // sends the NO_RECEIPT_PROVIDED text.
            String googlePlayProductId = product.getGooglePlayProductId();
            String googlePlayProductReceipt = product.getGooglePlayProductReceipt();

            // Locale.US keeps the number in ASCII digits whatever the device locale; an unlimited
            // product is sent as "-1".
            String days = String.format(Locale.US, "%d", product.daysPurchased);

            JSONObject subscription = new JSONObject();
            JSONUtils.put(subscription, "duration", days);
            JSONUtils.put(subscription, "moduleId", serverName);
            JSONUtils.put(subscription, "methodId", addMethodServerName);
            JSONUtils.put(subscription, "purchaseDate", DateUtil.formatDate(product.purchaseDate));
            JSONUtils.put(subscription, "googlePlayProductID", googlePlayProductId);
            JSONUtils.put(subscription, "googlePlayProductReceipt", googlePlayProductReceipt);
            subscriptions.put(subscription);
        }
        JSONUtils.put(request, "subscriptions", subscriptions);

        DebugLog.i(TAG, "send request: " + request);

        return request.toString();

    }

    @Override
    public void responseFromGet(JSONObject json) {
        DebugLog.i(TAG, "responseFromGet(): " + json);
        // An error response is only logged, so no reconciliation happens and local products stay
        // unchanged.
        if (json.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(json, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s",
                    JSONUtils.getString(error, "code"),
                    JSONUtils.getString(error, "message")));
        } else {
            JSONArray subscriptions = JSONUtils.getJSONArray(json, "subscriptions");
            SubscriptionList subscriptionList = null;
            if (subscriptions != null) {
                // Parsed into a separate SubscriptionList whose subscriptions are the server's
                // entries; this object's products stay untouched until processSubscriptions sets
                // them.
                subscriptionList = new SubscriptionList(context, subscriptions);
            }
            processSubscriptions(subscriptionList);
        }
    }

    @Override
    public void responseFromSend(JSONObject json) {
        DebugLog.i(TAG, "responseFromSend(): " + json);
        // On error the products keep sentToServer false, so the next sync's first loop still
        // compares them and can queue them again.
        if (json.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(json, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s",
                    JSONUtils.getString(error, "code"),
                    JSONUtils.getString(error, "message")));
        } else {
            // indicate we are done with this sync
            DebugLog.i(TAG, "SyncSucceeded: marking subscriptions as synced");
            for (int i = 0; i < products.size(); i++) {
                products.get(i).sentToServer = true;
            }
        }
    }

    @Override
    public String urlStringForGet() {
        // Both URLs are the relative paths above resolved by DeviceConfig's weblocker API setting.
        return DeviceConfig
                .getInstance(context)
                .getWeblockerAPI(SubscriptionList.UPGRADES_SUBSCRIPTION_LIST);
    }

    @Override
    public String urlStringForSend() {
        return DeviceConfig
                .getInstance(context)
                .getWeblockerAPI(SubscriptionList.UPGRADES_SUBSCRIPTION_UPDATE);
    }

    @Override
    public String getSyncDesc() {
        return "Syncing Subscriptions...";
    }

}
