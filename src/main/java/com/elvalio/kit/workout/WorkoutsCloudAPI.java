package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * This class is responsible for posting and receiving workout data from the cloud API.
 */

public class WorkoutsCloudAPI 
{
	private static final String TAG = "WorkoutsCloudAPI";
    /**
     * These are endpoint paths passed to getWeblockerAPI to build the request URL.
     */
    public static final String WORKOUT_LIST = "workout/list";
    public static final String WORKOUT_GET_BY_TIMESTAMP = "workout/get_by_timestamp";
    public static final String WORKOUT_SUMMARY = "workout/summary";
    public static final String WORKOUT_SNAPSHOTS = "workout/snapshots";
    public static final String WORKOUT_UPLOAD = "workout/upload";
    public static final String WORKOUT_DELETE = "workout/remove";    
    public static final String WORKOUT_UPDATE = "workout/update";
    public static final String DATAPROVIDER_UPLOAD = "dataprovider/upload";
    public static final String WORKOUT_EXPORT = "workout/export";
    
    private Context context;
    private HttpConnection.HttpListener listener;
    
    /**
     * @param context Needed to create an instance of DeviceConfig
     * @param listener the HttpListener passed to every request
     */
    public WorkoutsCloudAPI(Context context, HttpConnection.HttpListener listener)
    {
    	// The application context is kept so this object never holds on to an Activity or other
    	// short-lived context.
    	this.context = context.getApplicationContext();
    	this.listener = listener;
    }
    
    /**
     * Upload a resource to a data provider.
     * @param workout the device id
     * @param resource
     * @param service the provider name
     * @return The HTTP Response
     */
    public HttpResponse uploadWorkoutWithId(final String workout, final String resource, final String service) 
    {
    	DebugLog.d(TAG, "Upload workout to DataProvider");
    	
    	DeviceConfig dc = DeviceConfig.getInstance(context);
    	String url = dc.getWeblockerAPI(DATAPROVIDER_UPLOAD);

    	String json = "{\"deviceId\":\"" + workout + "\","
    		+ "\"params\": {\"providerName\":\"" + service + "\", \"resource\":\"" + resource + "\"}" +
                 "}";
    	HttpConnection con = new HttpConnection(listener);
    	// The response is read right after request returns, on the calling thread.
    	con.request(url, json, false);
    	return con.getResponse();
    }
    
    /**
     * This method creates a post request to the weblocker server to generate a list of workouts.
     *
     * @param user_id
     * @param limit If set to false, server returns pages of 20 workout summaries at a time
     * @return The Http Response from the server.
     */
    public HttpResponse getWorkoutsListing(String user_id, boolean limit)
    {
    	DebugLog.d(TAG, "Get Workout/s");
    	DeviceConfig dc = DeviceConfig.getInstance(context);
    	String url = dc.getWeblockerAPI(WORKOUT_LIST);
    	
    	String json;
    	// When limit is true, no paging fields are sent. When it is false, the request asks for
    	// page 1 with 20 summaries per page.
    	if (limit)
    	{
    		json = "{\"deviceId\":\"" + user_id + "\","
              	+ "\"workout\": {\"sortOrder\":\"1\"}" +
              	"}";
    	}
    	else
    	{
    		json = "{\"deviceId\":\"" + user_id + "\","
          	+ "\"workout\": {\"sortOrder\":\"1\", \"limit\":\"20\", \"page\":\"1\"}" +
          	"}";    		
    	}
    	
    	HttpConnection con = new HttpConnection(listener);
    	con.request(url, json, false);
    	return con.getResponse();
    }
    
    /**
     * Requests the snapshots of a workout.
     * @param user_id
     * @param workoutId
     * @return The HTTP Response
     */
    public HttpResponse getWorkoutSnapshots(String user_id, String workoutId)
    {
    	DebugLog.i(TAG, "getWorkoutSnapshots");
    	DeviceConfig dc = DeviceConfig.getInstance(context);
    	String url = dc.getWeblockerAPI(WORKOUT_SNAPSHOTS);
    	
    	// Both ids are inserted inside quotes, so the server receives them as strings.
    	String json = String.format("{\"deviceId\":\"%s\",\"workout\": {\"id\":\"%s\"}"
    			+"}", user_id, workoutId);

    	HttpConnection con = new HttpConnection(listener);
    	con.request(url, json, false);
    	return con.getResponse();
    }
    
    /**
     * Method to request deletion of a workout.
     * @param user_id
     * @param workoutId the id of workout to be deleted
     * @return The HTTP Response
     */
	public HttpResponse postWorkoutDelete(String user_id, String workoutId) {
		DebugLog.d(TAG, "Post Workout Delete");
		DeviceConfig dc = DeviceConfig.getInstance(context);
    	// Deletes go to the upload endpoint and are marked by action "D". Notes edits use the same
    	// endpoint with action "U".
    	String url = dc.getWeblockerAPI(WORKOUT_UPLOAD); //the delete command goes to workout/upload
    	
    	String json = String.format("{\"deviceId\":\"%s\",\"workout\":" +
    			"{\"action\":\"%s\",\"id\":\"%s\",\"summary\":{\"className\":\"ActiveWorkout\"}}}",
    			user_id, "D",workoutId);
    	
    	HttpConnection con = new HttpConnection(listener);
    	con.request(url, json, false);
    	
    	return con.getResponse();
    	
	}

	/**
     * Method to request edit of a workout note.
     * @param userId
     * @param workoutId
     * @param notesFieldsJsonString the updated notes fields
     * @param moduleToSetModuleStatusStringifiedJsonString the ecomodule value to send
     * @param otherWorkoutTypeName the name to send as otherWorkoutTypeName, or null to leave it out
     * @return The HTTP Response
     */
	public HttpResponse postNotesEdit(String userId, String workoutId, 
			String notesFieldsJsonString, String moduleToSetModuleStatusStringifiedJsonString, String otherWorkoutTypeName) {
		
		DebugLog.d(TAG, "Post Workout Notes Edit");
		DeviceConfig dc = DeviceConfig.getInstance(context);
    	String url = dc.getWeblockerAPI(WORKOUT_UPLOAD); //notes edits go to workout/upload

    	String json;
    	
    	if(otherWorkoutTypeName != null) 
    	{
	    	// The notes string is spliced in as raw JSON members after the id. It must hold one or
	    	// more complete "key":value pairs with no leading or trailing comma. JSONObject.quote
	    	// escapes the name and adds its own quotes, which is why that %s has none around it.
	    	// The ecomodule value sits inside quotes, so it must already be valid string content.
	    	json = String.format("{\"deviceId\":\"%s\",\"workout\":" +
	    			"{\"action\":\"%s\",\"id\":\"%s\",%s" +
	    			",\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"" +
	    			",\"otherWorkoutTypeName\":%s}}}",
	    			userId, "U", workoutId, notesFieldsJsonString,
	    			moduleToSetModuleStatusStringifiedJsonString, JSONObject.quote(otherWorkoutTypeName));
    	}
    	else
    	{
	    	// With no other-type name, the key is left out entirely rather than sent as null.
	    	json = String.format("{\"deviceId\":\"%s\",\"workout\":" +
	    			"{\"action\":\"%s\",\"id\":\"%s\",%s" +
	    			",\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"}}}",
	    			userId, "U", workoutId, notesFieldsJsonString,
	    			moduleToSetModuleStatusStringifiedJsonString);
    	}
    	
    	HttpConnection con = new HttpConnection(listener);
    	con.request(url, json, false);
    	
    	return con.getResponse();
    }
	/**
	 * Export the workout through the weblocker export API.
	 * @param userId
	 * @param workoutId the workout id
	 * @return true if the server reported no error
	 */
	public boolean exportWorkoutWithData(String userId, String workoutId)
	{
		String urlString = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_EXPORT);
		String json = String.format("{\"deviceId\":\"%s\",\"workout\": {\"id\":\"%s\"}" +
						"}", userId, workoutId);

		HttpConnection con = new HttpConnection(listener);
		con.request(urlString, json, false);
		
		HttpResponse response = con.getResponse();
		
		String responseString = null;
		//take HttpResponse and turn it into a JSON string with the data
		try
		{
			responseString = HttpConnection.getStringFromResponse(response);
		}
		catch (IOException e)
		{
			DebugLog.e(TAG, "IOException: " + e);
		}

		// A failed read counts as an export failure rather than being retried.
		if (responseString == null)
			return false;
		
		//create a JSONObject from the String
		JSONObject jsonBase = JSONUtils.getJSONObjectFromString(responseString);
		JSONObject jsonObject = JSONUtils.getJSONObject(jsonBase, "response");
    	// A reply with no "response" object is treated as failure.
    	if (jsonObject == null)
    	{
    		DebugLog.e(TAG, "error parsing string into JSONObject");
    		return false;
    	}

		// The mere presence of an "error" key means failure. Its code and message are only logged.
		if (jsonObject.has("error")) 
		{
			JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
			DebugLog.e(TAG, "exportWorkout() has error code: " + JSONUtils.getString(error, "code") + " with message: " + JSONUtils.getString(error, "message"));
			return false;
		}
		return true;
	}
    
    /**
     * Streams the workout snapshots response into the given streamable.
     *
     * @param response
     *  The server response holding the snapshots
     * @param streamer
     *  The object the JSON is read into
     * @param listener
     *  The listener passed to the JsonStreamer
     * @throws IOException
     *  if the response content can't be read
     */
    public void handleWorkoutSnapshotsServerResponse(HttpResponse response, JsonStreamer.JsonStreamable streamer, JsonStreamerListener listener) throws IOException
    {    	
    	DebugLog.i(TAG, "handleWorkoutSnapshotsServerResponse");
    	    	
    	DebugLog.i(TAG, "Parsing the Data");
    	// The start time is used only for the parse-duration log below.
    	long start = System.currentTimeMillis();
    	JsonStreamer js = new JsonStreamer(context,listener);
    	// This streams straight from the entity content rather than reading the whole body into a
    	// string first, so a large snapshot payload is never held in memory as one string. Read
    	// failures propagate to the caller as IOException.
    	js.readJsonObjectFromStream(streamer, response.getEntity().getContent());
    	DebugLog.i(TAG, "Finished Parsing: " + (System.currentTimeMillis() - start) + " ms");
    }
    
    /**
     * Takes the response from the server, checks for errors, and indicates whether the delete
     * was successful or not.
     *
     * @param response
     *  The HTTPResponse used to check the status of the workout delete
     * @return
     *  Returns true if the delete was successful
     */
    public static boolean handleWorkoutDeleteServerResponse(HttpResponse response)
	{
    	
		String responseString = null;
		//take HttpResponse and turn it into a JSON string with the data
		try
		{
			// A read failure reports the delete as unsuccessful.
			responseString = HttpConnection.getStringFromResponse(response);
		}
		catch (IOException e)
		{
			DebugLog.e(TAG, "error handling workout delete");
			return false;
		}		
		
		DebugLog.i(TAG, "response: " + responseString);
		JSONObject jsonBase = JSONUtils.getJSONObjectFromString(responseString);
		JSONObject jsonObject = JSONUtils.getJSONObject(jsonBase, "response");
		//check for error at response level
		if (jsonObject == null || jsonObject.has("error"))
		{
			DebugLog.e(TAG, "Error on workout delete");
			return false;
		}
		
		JSONObject workout = JSONUtils.getJSONObject(jsonObject, "workout");
		String code = JSONUtils.getString(workout, "code");
		// Only code "0" counts as success. Any other code is logged with the server's message.
		if (code.equals("0"))
		{
			DebugLog.i(TAG, "Workout delete successful");
			return true;
		}
		else
		{
			String message = JSONUtils.getString(workout, "message");
			DebugLog.e(TAG, "Error: message = " + message);
			return false;
		}
	}
    
	/**
     * Takes the response from the server, checks for errors, and indicates whether the notes edit
     * was successful or not.
     *
     * @param response
     *  The HTTPResponse used to check the status of the notes edit
     * @return
     *  Returns true if the notes edit was successful
     */
    public static boolean handleNotesEditServerResponse(HttpResponse response)
	{
    	
		String responseString = null;
		//take HttpResponse and turn it into a JSON string with the data
		try
		{
			// A read failure reports the edit as unsuccessful.
			responseString = HttpConnection.getStringFromResponse(response);
		}
		catch (IOException e)
		{
			DebugLog.e(TAG, "error retrieving server response");
			return false;
		}		
		
		DebugLog.i(TAG, "response: " + responseString);
		JSONObject jsonBase = JSONUtils.getJSONObjectFromString(responseString);
		JSONObject jsonObject = JSONUtils.getJSONObject(jsonBase, "response");
		//check for error at response level
		if (jsonObject == null || jsonObject.has("error"))
		{
			DebugLog.e(TAG, "Error on notes edit post");
			return false;
		}
		
		JSONObject workout = JSONUtils.getJSONObject(jsonObject, "workout");
		String code = JSONUtils.getString(workout, "code");
		// Only code "0" counts as success. Any other code is logged with the server's message.
		if (code.equals("0"))
		{
			DebugLog.i(TAG, "Notes edit successful");
			return true;
		}
		else
		{
			String message = JSONUtils.getString(workout, "message");
			DebugLog.e(TAG, "Error: message = " + message);
			return false;
		}
	}
    
    /**
     * Parses the upload response from the server.
     * 
     * @param response
     * @return the "response" object of the server reply, or null if it couldn't be read
     */
    public static JSONObject handleWorkoutIdUploadServerResponse(HttpResponse response)
	{
		String responseString = null;
		//take HttpResponse and turn it into a JSON string with the data
		try
		{
			// Callers must handle a null return, which is what they get when the body can't be
			// read.
			responseString = HttpConnection.getStringFromResponse(response);
		}
		catch (IOException e)
		{
			DebugLog.e(TAG, "IOException: " + e);
			return null;
		}

		DebugLog.i(TAG, "response: " + responseString);
		JSONObject jsonBase = JSONUtils.getJSONObjectFromString(responseString);
		JSONObject jsonObject = JSONUtils.getJSONObject(jsonBase, "response");
		// The "response" object is returned unchecked, so callers inspect any error or workout
		// fields themselves.
		return jsonObject;
	}
}
