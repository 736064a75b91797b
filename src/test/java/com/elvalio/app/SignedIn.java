package com.elvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.commerce.SubscriptionList;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.stubs.server.WeblockerServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test support for the job tests: the server replacement, an account made on it through the app's
 * own cloud API and stored as the new-user screen stores it, and the screen that an activity
 * opens next.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server replacement (once per test run). */
    public static void server() throws Exception {
        WeblockerServer.start();
    }

    /**
     * Creates the account on the server and signs this phone in with it, as NewUserActivity does
     * on success (device id, login, email, agreement). Returns the device id.
     */
    public static String account(String email, String password) throws Exception {
        server();
        Application app = app();
        String body = HttpConnection.getStringFromResponse(
                new ElvalioAccountCloudAPI(app, null).createAccount(email, password, email));
        JSONObject response = new JSONObject(body).getJSONObject("response");
        String deviceId = response.getString("deviceId");
        // clear() drops the singleton, which may hold an earlier test's context.
        ElvalioAccount.getInstance(app).clear();
        ElvalioAccount account = ElvalioAccount.getInstance(app);
        account.setDeviceId(deviceId);
        account.setUsername(email);
        account.setEmail(email);
        PrefUtil.putString(app, "license_agreement", "YES");
        PrefUtil.putString(app, "should_show_new_user_agreement", "agreed");
        return deviceId;
    }

    /**
     * The server replacement records a subscription for this account, as after a purchase made
     * elsewhere (this is the tests' own "paid": the billing stand-in answers unpaid), and the app's
     * own upgrades sync brings it to the phone. `module` is the server's name of the privilege.
     */
    public static void subscribed(String module) throws Exception {
        Application app = app();
        HttpConnection grant = new HttpConnection(null);
        grant.request(DeviceConfig.getInstance(app).getWeblockerAPI(SubscriptionList.UPGRADES_SUBSCRIPTION_UPDATE),
                "{\"deviceId\":\"" + ElvalioAccount.getInstance(app).getDeviceId() + "\",\"subscriptions\":[{\"moduleId\":\""
                        + module + "\",\"purchaseDate\":\"" + DateUtil.formatDate(new Date()) + "\",\"duration\":\"-1\",\"methodId\":\"PRIVILEGE_ADDMETHOD_PURCHASED\"}]}", false);
        HttpConnection.getStringFromResponse(grant.getResponse());
        final AtomicBoolean done = new AtomicBoolean();
        SyncManager sync = new SyncManager(app);
        sync.configure(SyncManager.UPGRADES_SYNC);
        sync.beginSyncing(new SyncManager.SyncStepListener() {
            public void syncStepFailed(SyncManager.SyncStep step, String error) {
            }
            public void syncStepComplete(SyncManager.SyncStep step, JSONObject json) {
            }
            public void syncCompleted(boolean sessionExpired) {
                done.set(true);
            }
            public void onSyncStatus(SyncStatusObject status) {
            }
        });
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("upgrades sync did not finish", done.get());
    }

    /** The next activity that `from` started (skipping permission requests), created and shown. */
    public static <T extends Activity> T nextScreen(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
