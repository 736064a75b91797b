/*
 * Holds one process-wide HTTP client, built once in the static initializer, together with static
 * helpers that build POST requests and query Android connectivity. HttpConnection builds a post
 * with getPostRequest or getPostStream and passes it to execute, so all requests share one
 * thread-safe connection pool and one retry handler. The builders return null instead of throwing
 * when the URL is malformed or the file is missing. shutdown closes the pool, and because
 * httpClient is final nothing replaces it afterwards. The connectivity methods only read the
 * active network from ConnectivityManager and keep no state.
 */
package com.elvalio.kit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.kit.development.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpConnectionManager
{
	private static final String TAG = "HttpConnectionManager";
	private static final DefaultHttpClient httpClient;
	/**
	 * Adds a one-second pause before each retry the default handler approves. For example, a retry
	 * approved after a failed first attempt starts about 1000 ms later, and an interrupt during
	 * the pause cancels the retry.
	 */
	private static final DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler() 
	{
		@Override
		public boolean retryRequest(IOException e, int executionCount, HttpContext context)
		{
			if (!super.retryRequest(e, executionCount, context))
			{
				// Do not retry when the default handler declines
				return false;
			}
			
			// Wait a second before retrying
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e1)
			{
				// Keep the interrupt status and do not retry.
				Thread.currentThread().interrupt();
				return false;
			}
			
			return true;
        }
	};
	
	/**
	 * These are public and not final, so any code can change them, and getConnectivityStatus and
	 * getConnectivityStatusString compare against whatever values they hold at the time.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
	static
	{
        HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Connection timeout of 5 seconds, no socket timeout.
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        // A socket timeout of 0 means reads wait indefinitely once connected, so only connecting
        // is bounded, at 5000 ms.
        HttpConnectionParams.setSoTimeout(params, 0);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);

        // Use HTTP/1.1 with UTF-8 and register standard protocols.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Makes UTF-8 the default content charset in the shared params.
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager lets several threads execute on the one shared client at the
        // same time.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(manager, params);
        httpClient.setHttpRequestRetryHandler(retryHandler);
	}

	/**
	 * Runs synchronously on the calling thread, including any retries and their one-second pauses,
	 * and throws IOException when every attempt fails.
	 */
	public static HttpResponse execute(HttpPost post) throws IOException,	InterruptedIOException
	{
		return httpClient.execute(post);
	}
	
	public static void shutdown()
	{
		// Shuts down the shared pool. httpClient is final and built only in the static block, so
		// later calls to execute still go through this shut-down manager.
		HttpConnectionManager.httpClient.getConnectionManager().shutdown();
	}
	
	public static HttpPost getPostRequest(String requestUrl, String request)
	{
		HttpPost post = null;
		try
		{
			// HttpPost throws IllegalArgumentException for a malformed URL, and that case becomes
			// a null return, so callers receive null rather than an exception.
			post = new HttpPost(requestUrl);
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.i(TAG, "URL is illegal");
			return null;
		}
		
		// String.getBytes() with no argument encodes with the platform default charset, not with
		// the UTF-8 charset set on the client params.
		post.setEntity(new ByteArrayEntity(request.getBytes()));

		return post;
	}
	
	public static HttpPost getPostStream(String requestUrl, File file)
	{
		HttpPost post = null;
		try
		{
			post = new HttpPost(requestUrl);
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.i(TAG, "URL is illegal");
			return null;
		}
		
		InputStream inputStream; 
		try
		{
			inputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			DebugLog.e(TAG, "FileNotFoundException:" + e);
			return null;
		}

		// The file length is passed as the content length, but setChunked(true) makes the request
		// use chunked transfer encoding. The file stream is read when the post executes, not here.
		InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, file.length());
		inputStreamEntity.setChunked(true);
		// Labels the body as JSON whatever the file holds.
		inputStreamEntity.setContentType("application/json");
		post.setEntity(inputStreamEntity);
		
		return post;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// Returns false when there is no active network or when the active one is not connected.
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static int getConnectivityStatus(Context context)
	{
		int type = TYPE_NOT_CONNECTED;
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// Classifies by type only, without checking isConnected. For example, a disconnected Wi-Fi
		// network returns TYPE_WIFI, while a connected network that is neither mobile nor Wi-Fi
		// returns TYPE_NOT_CONNECTED.
		if (networkInfo != null)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				type = TYPE_MOBILE;
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				type = TYPE_WIFI;
		}
		return type;
	}

	/**
	 * Maps the current status to a display string, and returns null only if the value matches none
	 * of the three constants.
	 */
	public static String getConnectivityStatusString(Context context)
	{
		String status = null;
		int conn = getConnectivityStatus(context);
		if (conn == TYPE_WIFI)
		{
			status = "Wifi enabled";
		}
		else if (conn == TYPE_MOBILE)
		{
			status = "Mobile data enabled";
		}
		else if (conn == TYPE_NOT_CONNECTED)
		{
			status = "Not connected to Internet";
		}
		return status;
	}
}
