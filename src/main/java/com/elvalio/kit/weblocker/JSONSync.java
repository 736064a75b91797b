package com.elvalio.kit.weblocker;

import org.json.JSONObject;

/**
 * An object that SyncManager (or a SyncOperation) syncs with the server. A get step posts
 * jsonForGetRequest() to urlStringForGet() and hands the unwrapped "response" object to
 * responseFromGet(); a send step does the same with the send members. A null request body skips
 * the step. The request body is a JSON string or JSONObject, or a File that is streamed.
 */
public interface JSONSync {

	public String getSyncDesc();

	public String urlStringForGet();

	public String urlStringForSend();

	public Object jsonForGetRequest();

	public Object jsonForSendRequest();

	public void responseFromGet(JSONObject jsonObject);

	public void responseFromSend(JSONObject jsonObject);
}
