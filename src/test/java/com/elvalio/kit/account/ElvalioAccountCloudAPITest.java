/*
 * Runs ElvalioAccountCloudAPI against the server from SignedIn.server(). The first test follows
 * one fresh login from unknown, to created, to signed in, and then checks a wrong password. The
 * second test checks that a password containing quotes and a backslash works for sign-up and
 * sign-in exactly as typed. Each test makes its names unique with System.nanoTime(), so reruns
 * against the same server don't find them taken.
 */
package com.elvalio.kit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.network.HttpConnection;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElvalioAccountCloudAPITest {

    private static JSONObject response(HttpResponse http) throws Exception {
        // Each body is a JSON object with the answer under "response". getJSONObject throws if
        // that key is missing, which fails the test.
        return new JSONObject(HttpConnection.getStringFromResponse(http)).getJSONObject("response");
    }

    @Test
    public void accountIsCreatedOnceFoundAndSignsInOnlyWithItsPassword() throws Exception {
        SignedIn.server();
        ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(SignedIn.app(), null);
        String login = "login" + System.nanoTime();
        String email = login + "@example.com";
        // An unused name answers code 2. Once the account is created, the login answers 0 and the
        // email answers 1.
        assertEquals(2, response(api.isExist(login)).getJSONObject("account").getInt("code"));

        // createAccount(email, hashString, location) sends its arguments as login, password, email
        JSONObject created = response(api.createAccount(login, "secret77", email));
        assertTrue(created.has("deviceId"));
        assertEquals(login, created.getJSONObject("account").getString("login"));
        assertEquals(email, created.getJSONObject("account").getString("email"));
        assertEquals(0, response(api.isExist(login)).getJSONObject("account").getInt("code"));
        assertEquals(1, response(api.isExist(email)).getJSONObject("account").getInt("code"));
        // A second create with the same login returns an error instead of a device.
        assertTrue(response(api.createAccount(login, "other77", email)).has("error"));

        JSONObject signedIn = response(api.authenticateWithLogin(email, "secret77"));
        assertTrue(signedIn.has("deviceId"));
        // Signing in issues a new deviceId, different from the one returned at creation.
        assertFalse(created.getString("deviceId").equals(signedIn.getString("deviceId")));
        JSONObject refused = response(api.authenticateWithLogin(login, "secret78"));
        assertFalse(refused.has("deviceId"));
        assertTrue(refused.has("error"));
    }

    @Test
    public void aPasswordWithQuotesAndABackslashIsSentAsTyped() throws Exception {
        SignedIn.server();
        ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(SignedIn.app(), null);
        String email = "quote" + System.nanoTime() + "@example.com";
        // The Java literal stands for say "hi" \o/. A password that drops only the backslash must
        // be refused.
        assertTrue(response(api.createAccount(email, "say \"hi\" \\o/", email)).has("deviceId"));
        assertTrue(response(api.authenticateWithLogin(email, "say \"hi\" \\o/")).has("deviceId"));
        assertTrue(response(api.authenticateWithLogin(email, "say \"hi\" o/")).has("error"));
    }
}
