package com.elvalio.app;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The Android host's part for the Facebook SDK's Graph requests (robolectric.properties): the SDK
 * puts every connection in chunked streaming mode, which Android's HttpURLConnection ignores for a
 * GET but the JDK's refuses ("cannot write to a URLConnection if doOutput=false"). The connection
 * is made as the SDK makes it, without that mode; a POST then goes with its length.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
