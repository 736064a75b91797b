package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the app store's in-app billing service, which can't be had off a phone.
 * It runs in the app's own process: IabHelper reaches it through bind() with the store's bind
 * intent, as it would bind to the store, and gets it through its ServiceConnection.
 *
 * It answers unpaid: it holds no owned purchase, lists no product and refuses every purchase
 * (it takes no payment and signs nothing).
 *
 * Its lists of products and purchases stay empty in the program; only test code (a helper in
 * this package under src/test) fills them. IabHelper checks a purchase's signature against the
 * app's key (AppBuild.getKey()), so one that a test cannot sign is refused.
 */
public class InAppBillingService extends Binder implements IInAppBillingService {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static InAppBillingService service;

    /** Item type, then product id: the JSON the store gives for a listed product. */
    static final Map<String, Map<String, String>> listed = new HashMap<>();
    /** Item type, then product id: the purchase's JSON and its signature. */
    static final Map<String, Map<String, String[]>> owned = new HashMap<>();

    private InAppBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Answers a bind intent as the store does: false for an intent that is not the store's,
     * else true, and the service reaches the connection on the main thread.
     */
    public static boolean bind(Intent intent, final ServiceConnection connection) {
        if (!ACTION_BIND.equals(intent.getAction()) || !STORE_PACKAGE.equals(intent.getPackage())) {
            return false;
        }
        synchronized (InAppBillingService.class) {
            if (service == null) {
                service = new InAppBillingService();
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(new ComponentName(STORE_PACKAGE, InAppBillingService.class.getName()), service);
            }
        });
        return true;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(String itemType) {
        return "inapp".equals(itemType) || "subs".equals(itemType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(String itemType) {
        Bundle answer = answer(RESULT_OK);
        synchronized (InAppBillingService.class) {
            answer.putStringArrayList(KEY_DETAILS_LIST, new ArrayList<>(items(listed, itemType).values()));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(String itemType) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (InAppBillingService.class) {
            for (String[] purchase : items(owned, itemType).values()) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(KEY_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(KEY_SIGNATURE_LIST, signatures);
        return answer;
    }

    /**
     * Refuses every purchase: the store has no purchase screen and takes no payment.
     */
    @Override
    public Bundle getBuyIntent(String sku, String itemType, String developerPayload) {
        synchronized (InAppBillingService.class) {
            return answer(items(owned, itemType).containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
        }
    }

    static <T> Map<String, T> items(Map<String, Map<String, T>> byType, String itemType) {
        Map<String, T> items = byType.get(itemType);
        if (items == null) {
            items = new LinkedHashMap<>();
            byType.put(itemType, items);
        }
        return items;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt(KEY_RESPONSE_CODE, responseCode);
        return answer;
    }
}
