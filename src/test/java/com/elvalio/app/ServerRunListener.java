package com.elvalio.app;

import com.elvalio.stubs.server.WeblockerServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the server replacement before the first test, so that its hosts file and trust store
 * exist before anything in the test JVM resolves a name or opens a TLS connection; then makes one
 * request to it, so that the JDK's TLS classes are set up before Robolectric installs its own
 * security provider.
 */
public class ServerRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        WeblockerServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + WeblockerServer.HOST_NAMES[0] + "/").openConnection();
        connection.getResponseCode();
        connection.disconnect();
    }
}
