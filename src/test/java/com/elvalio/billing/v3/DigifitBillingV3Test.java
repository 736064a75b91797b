/*
 * Drives DigifitBillingManager against InAppBillingTestHooks, whose products and owned purchases
 * each test sets before the manager is created. The listener turns each callback into a string in
 * heard, in the order received, and keeps the inventory handed to it. The setUp helper builds a
 * manager, wires the activity and listener, calls setup, and then runs the main looper until the
 * inventory callback has been heard. The first test checks setup, product listing and a refused
 * purchase. The second checks that owned purchases with an unverified signature give no inventory
 * and no privileges.
 */
package com.elvalio.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingTestHooks;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing manager against the store's stand-in, which answers unpaid. "Paid unlocks" can't be
 * reached here: an owned purchase counts only with the store's signature under the app's key
 * (AppBuild.getKey()), which no test can make.
 */
@RunWith(RobolectricTestRunner.class)
public class DigifitBillingV3Test {

    /**
     * The tests read entries by index, so the order of arrival matters: the two setup results come
     * first.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * This stays null when the inventory callback passes null, which the second test relies on.
     */
    private Inventory inventory;

    private final DigifitBillingListener listener = new DigifitBillingListener() {
        public void onSetupBillingComplete(boolean ok, String type) { heard.add("setup " + type + " " + ok); }
        public void onQueryInventoryComplete(Inventory found) { inventory = found; heard.add("inventory"); }
        public void onPurchaseComplete(String productId, String token) { heard.add("bought " + productId); }
        public void onPurchaseFailed(String message) { heard.add("failed " + message); }
        public void onPurchaseCancelled(String message) { heard.add("cancelled"); }
    };

    private DigifitBillingManager setUp(Activity activity) throws Exception {
        StoreProducts.getInstance(activity).clear();
        // Products are cleared and the factory is released before getBillingManager, so each test
        // works with a manager set up for its own activity and hooks.
        BillingFactory.release();
        DigifitBillingManager billing = BillingFactory.getBillingManager(activity);
        billing.setBillingActivity(activity);
        billing.setBillingListener(listener);
        billing.setup();
        // The loop runs at most 100 rounds of idling plus a 10 ms sleep, about one second. If the
        // inventory is never heard, the helper returns anyway and the assertions that follow fail.
        for (int i = 0; i < 100 && !heard.contains("inventory"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return billing;
    }

    @Test
    public void unpaidStoreListsProductsOwnsNothingAndRefusesPurchase() throws Exception {
        InAppBillingTestHooks.reset();
        // price_amount_micros is the price times one million: 6.99 × 1,000,000 = 6990000.
        InAppBillingTestHooks.listProduct("inapp", "{\"productId\":\"plus_hr\",\"price\":\"$6.99\",\"price_amount_micros\":6990000}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DigifitBillingManager billing = setUp(activity);

        assertEquals("setup inapp true", heard.get(0));
        assertEquals("setup subs true", heard.get(1));
        assertEquals("$6.99", inventory.getSkuDetails("plus_hr").getPrice());
        assertNull(inventory.getPurchase("plus_hr"));

        billing.makePurchase("plus_hr", "inapp", "0");
        // The failure must be the last event heard, after the setup results and the inventory.
        assertEquals("failed Unable to buy plus_hr. (Item unavailable)", heard.get(heard.size() - 1));
        assertFalse(ElvalioAppPrivileges.isPlusEnabled(activity));
        assertFalse(ElvalioAppPrivileges.areAnyPrivilegesEnabled(activity));
    }

    @Test
    public void ownedPurchaseWithoutTheStoreSignatureUnlocksNothing() throws Exception {
        InAppBillingTestHooks.reset();
        // The test sets the store to paid; the signature isn't one the app's key verifies.
        InAppBillingTestHooks.putOwnedPurchase("subs", "{\"productId\":\"star\",\"purchaseToken\":\"t1\"}", "bm90IHNpZ25lZA==");
        InAppBillingTestHooks.putOwnedPurchase("inapp", "{\"productId\":\"com.digifit.go_pro\",\"purchaseToken\":\"t2\"}", "bm90IHNpZ25lZA==");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setUp(activity);

        assertTrue(heard.contains("inventory"));
        // The inventory callback still fires, but it hands over null when the owned purchases
        // don't verify.
        assertNull(inventory);
        assertFalse(ElvalioAppPrivileges.isStarEnabled(activity));
        assertFalse(ElvalioAppPrivileges.isProEnabled(activity));
        // The hooks are reset again at the end, so the owned purchases put here don't reach a
        // later test.
        InAppBillingTestHooks.reset();
    }
}
