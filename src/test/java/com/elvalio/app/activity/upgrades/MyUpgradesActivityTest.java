/*
 * Opens the upgrades screen from the main menu while the billing test hooks list a single
 * subscription. It then checks the prices shown and that a refused purchase grants nothing. Ads,
 * account, stored products, the billing instance and the hooks are all reset before the screen is
 * built, so no earlier state can supply prices or privileges. Prices arrive after the screen is
 * up, so the test polls the main looper until one appears.
 */
package com.elvalio.app.activity.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingTestHooks;
import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.StoreProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyUpgradesActivityTest {

    private static String text(MyUpgradesActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void storeProductsAreListedAndRefusedPurchaseLeavesUserUnpaid() throws Exception {
        AdSettings.getInstance(SignedIn.app()).clear();
        SignedIn.account("upgrades@example.com", "secret1");
        StoreProducts.getInstance(SignedIn.app()).clear();
        BillingFactory.release();
        InAppBillingTestHooks.reset();
        // Only pro_plus is listed, at 12,000,000 micros, which is the $12.00 price string.
        InAppBillingTestHooks.listProduct("subs", "{\"productId\":\"pro_plus\",\"price\":\"$12.00\",\"price_amount_micros\":12000000}");

        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView menu = start.get().findViewById(R.id.main_navigation_menu);
        menu.getMenu().performIdentifierAction(R.id.menu_my_upgrades, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyUpgradesActivity upgrades = SignedIn.nextScreen(start.get(), MyUpgradesActivity.class);
        // Polls at most 100 times, 10 ms apart, idling the main looper each time, about a second
        // in all. It stops as soon as the plus price text is non-empty.
        for (int i = 0; i < 100 && text(upgrades, R.id.my_upgrades_plus_price).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The store's price, and its monthly share; products the store doesn't list keep the
        // screen's own prices.
        assertEquals("$12.00", text(upgrades, R.id.my_upgrades_pro_plus_price_per_year));
        // Twelve months share the yearly price: 12.00 / 12 gives $1.00.
        assertEquals("$1.00", text(upgrades, R.id.my_upgrades_pro_plus_price_per_month));
        // Plus is not listed by the store, so the screen's own price stays.
        assertEquals("$6.99", text(upgrades, R.id.my_upgrades_plus_price));

        // The tap starts a purchase. The refusal shows up as a purchase-failed alert whose message
        // includes Item unavailable.
        upgrades.findViewById(R.id.my_upgrades_pro_plus_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(upgrades.getString(R.string.purchase_failed), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("Item unavailable"));

        // After the failed purchase no privilege is on and ads are still shown.
        assertFalse(ElvalioAppPrivileges.isProPlusEnabled(upgrades));
        assertFalse(ElvalioAppPrivileges.areAnyPrivilegesEnabled(upgrades));
        assertTrue(AdSettings.getInstance(upgrades).shouldDisplayAd());
        // After a pause and resume, the main menu must still offer the upgrades item, since
        // nothing was bought.
        start.pause().resume();
        assertNotNull(menu.getMenu().findItem(R.id.menu_my_upgrades));
    }
}
