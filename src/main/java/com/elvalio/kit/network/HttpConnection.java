/*
 * Runs one HTTP POST at a time through the shared client in HttpConnectionManager and reports the
 * outcome to an HttpListener. A caller passes either a text body or a File to the public request
 * method, which picks a private overload that builds the post and executes it synchronously on the
 * calling thread, then reports through the listener. A 200 response stays in the response field
 * for getResponse and getStringFromResponse, while any other status or a caught exception leaves
 * that field null. cancel aborts whichever post is currently stored, so it only has an effect once
 * a request has built its post.
 */
package com.elvalio.kit.network;

import com.elvalio.kit.development.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class HttpConnection
{
	private static final String TAG = "HttpConnection";
	/**
	 * Optional: every callback site checks it for null, so a connection built with null runs its
	 * requests without reporting anything.
	 */
	private HttpListener listener;
	private HttpPost post;
	private HttpResponse response;
	
	public interface HttpListener
	{
		public void onConnectionEstablished();
		public void onHttpError(String error);
	}
	
	public HttpConnection(HttpListener listener)
	{
		this.listener = listener;
	}
	
	public void cancel()
	{
		if(this.post != null)
		{
			// Called from another thread while request is blocked in execute, the aborted call
			// surfaces as an IOException, which the catch blocks report through onHttpError.
			this.post.abort();
		}
	}
	
	/**
	 * When stream is true, request must be a File or the cast throws ClassCastException. When it
	 * is false, toString() is used, so a null request throws NullPointerException.
	 */
	public void request(String requestUrl, Object request, boolean stream)
	{
		if (stream)
		{
			request(requestUrl, (File)request);			
		}
		else
		{
			request(requestUrl, request.toString());
		}
	}
	
	private void request(String requestUrl, String request)
	{
		DebugLog.i(TAG, "requestUrl: " + requestUrl);
		DebugLog.i(TAG, "request: " + request.toString());
 
		// Both fields are cleared first so that a failure in this call never leaves the previous
		// call's response visible through getResponse.
		this.post = null;
		this.response = null;
		
		try
		{
			this.post = HttpConnectionManager.getPostRequest(requestUrl, request);
			this.response = HttpConnectionManager.execute(this.post);
			
			// onHttpError runs before the entity is consumed and the field is cleared, so a
			// listener that calls getResponse inside that callback still sees the failed response.
			if (this.response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				if (this.listener != null)
				{
					this.listener.onHttpError(this.response.getStatusLine().getReasonPhrase());
				}
				DebugLog.e(TAG, "HTTP CODE: " + this.response.getStatusLine().getStatusCode() + " and reason: " + this.response.getStatusLine().getReasonPhrase());
				if (this.response.getEntity() != null)
				{
					// Reading the rest of the error body lets the shared connection manager reuse
					// the connection.
					this.response.getEntity().consumeContent();
				}
				this.response = null;
			}
			else
			{
				// The successful entity is left unread so the caller can read it afterwards, for
				// example with getStringFromResponse.
				if(this.listener != null)
				{
					this.listener.onConnectionEstablished();
				}
			}
			DebugLog.i(TAG, "finished");
		}
		catch (IllegalArgumentException e)
		{
			DebugLog.e(TAG, "IllegalArgumentException: " + e);
			if(this.listener != null)
			{
				this.listener.onHttpError(e.getMessage());
			}
		}
		catch (IOException e)
		{
			DebugLog.e(TAG, "IOException: " + e);
			if(this.listener != null)
			{
				this.listener.onHttpError(e.getMessage());
			}
		}
	}

	/**
	 * Follows the same flow as the String overload, but sends a streamed file body, and its error
	 * paths do not log.
	 */
	private void request(String requestUrl, File file)
	{
		DebugLog.i(TAG, "requestUrl: " + requestUrl);
		DebugLog.i(TAG, "request: request is streaming through InputStreamEntity of the post request");
		 
		this.post = null;
		this.response = null;
		
		try
		{
			this.post = HttpConnectionManager.getPostStream(requestUrl, file);
			
			this.response = HttpConnectionManager.execute(this.post);

			if (this.response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				if (this.listener != null)
				{
					this.listener.onHttpError(this.response.getStatusLine().getReasonPhrase());
				}
				if (this.response.getEntity() != null)
				{
					this.response.getEntity().consumeContent();
				}
				this.response = null;
			}
			else
			{
				if(this.listener != null)
				{
					this.listener.onConnectionEstablished();
				}
			}
			DebugLog.i(TAG, "finished");
		}
		catch (IllegalArgumentException e)
		{
			if(this.listener != null)
			{
				this.listener.onHttpError(e.getMessage());
			}
		}
		catch (IOException e)
		{
			if(this.listener != null)
			{
				this.listener.onHttpError(e.getMessage());
			}
		}
	}

	public HttpResponse getResponse()
	{
		return this.response;
	}
	
	/**
	 * Decodes the whole body as UTF-8 whatever charset the server declares. A null response throws
	 * IOException, and the entity must be non-null. An empty body gives an empty string.
	 */
	public static String getStringFromResponse(HttpResponse response) throws IOException
	{
		if(response ==null)
		{
			throw new IOException("http response is null");
		}
		
		String output = null;
		InputStream stream = response.getEntity().getContent();
		ByteArrayOutputStream buffer = new  ByteArrayOutputStream();

	    int nRead;
	    
	    // Copies one byte per read() call until -1 marks the end of the stream.
	    while ((nRead = stream.read()) >= 0) 
	    {
	    	buffer.write(nRead);
	    }

	    byte[] responseData = buffer.toByteArray();
	    
		try
		{
			output = new String(responseData, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			DebugLog.e(TAG, "UnsupportedEncodingException: " + e);
		}
	    
		return output;
	}
}
