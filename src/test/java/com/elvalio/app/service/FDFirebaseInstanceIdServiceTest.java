/*
 * Checks what the instance id service does when the push token is refreshed. With a known device,
 * the new token reaches the server, which is confirmed by polling the account from the server with
 * the app's HTTP client. With a device id the server doesn't know, the update fails, and the token
 * is kept on the account and included in its next send request.
 */
package com.elvalio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FDFirebaseInstanceIdServiceTest {

    private static void tokenRefreshed() {
        // Builds the service with the instance id event and starts it, as the system does on a
        // token refresh.
        Robolectric.buildService(FDFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /** The account as the server holds it, read with the app's own HTTP client. */
    private static String serverAccount(String deviceId) throws Exception {
        HttpConnection connection = new HttpConnection(null);
        // Asks for the account with an empty account object and only the device id.
        connection.request(DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI(ElvalioAccount.ACCOUNT_GET),
                "{\"deviceId\":\"" + deviceId + "\",\"account\":{}}", false);
        return HttpConnection.getStringFromResponse(connection.getResponse());
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        // Creates and signs in the account and returns its device id, which the server lookup
        // needs.
        String deviceId = SignedIn.account("token@example.com", "secret1");
        tokenRefreshed();
        String token = FirebaseInstanceId.getInstance().getToken();
        String account = serverAccount(deviceId);
        // Polls up to 100 times, 30 ms apart, idling the main looper so the update's callbacks
        // run.
        for (int i = 0; i < 100 && !account.contains(token); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            account = serverAccount(deviceId);
        }
        // On failure, the message shows the whole account text the server returned.
        assertTrue(account, account.contains("\"device_push_tokens\":[\"" + token + "\"]"));
    }

    @Test
    public void tokenTheServerRefusesIsKeptForTheAccountSync() throws Exception {
        SignedIn.account("refused@example.com", "secret1");
        ElvalioAccount account = ElvalioAccount.getInstance(SignedIn.app());
        // A device id the server doesn't know: it answers the update with an error.
        account.setDeviceId("unknown-device");
        tokenRefreshed();
        // Gives the failing update time to come back before the looper is idled to run its
        // callback.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The refused token is still stored on the account.
        assertEquals(token, account.getPushRegistrationToken());
        // The next account send carries the token under device_push_token.
        assertTrue(account.jsonForSendRequest().toString().contains("\"device_push_token\":\"" + token + "\""));
    }
}
