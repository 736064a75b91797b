/*
 * Checks HttpConnection's failure path with two URLs: a route the test server answers with 404,
 * and a host name that does not resolve. For each one, a request leaves no response, passes an
 * error message to the listener and never reports an established connection. getStringFromResponse
 * then throws IOException.
 */
package com.elvalio.kit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.development.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    /**
     * Keeps the last error message and counts established connections, so the test can check both
     * callbacks.
     */
    private static final class Listener implements HttpConnection.HttpListener {
        String error;
        int established;

        public void onConnectionEstablished() {
            established++;
        }

        public void onHttpError(String error) {
            this.error = error;
        }
    }

    @Test
    public void anErrorStatusOrNoServerReachesTheListenerAndLeavesNoResponse() throws Exception {
        SignedIn.server();
        String[] urls = {
                DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI("no/such/route"), // the server answers 404
                "https://no-server.appspot.com/rpc/json/account/is_exist", // a name no host has
        };
        for (String url : urls) {
            Listener listener = new Listener();
            HttpConnection connection = new HttpConnection(listener);
            connection.request(url, "{}", false);
            assertNull(url, connection.getResponse());
            assertNotNull(url, listener.error);
            assertEquals(url, 0, listener.established);
            try {
                // Reading the null response must throw rather than return text, so callers land in
                // their error handling.
                HttpConnection.getStringFromResponse(connection.getResponse());
                throw new AssertionError("a missing response must not read as a body");
            } catch (IOException expected) {
                // the callers' error path
            }
        }
    }
}
