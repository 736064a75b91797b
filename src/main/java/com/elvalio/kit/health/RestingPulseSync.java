/*
 * Asks the weblocker for a device's health items and copies the pulse of the newest dated item
 * that has one into the profile as the sitting heart rate. It is a single shared instance that
 * fills the get side of JSONSync: urlStringForGet gives the endpoint and jsonForGetRequest builds
 * the request body, and responseFromGet takes the parsed reply. The send side returns null and
 * does nothing, so only the get path is in use.
 */
package com.elvalio.kit.health;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.JSONSync;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Retrieves health items from the weblocker and uses the newest
 * pulse measurement to set the sitting heart rate in the profile.
 */


public class RestingPulseSync implements JSONSync{
	
	private Context context;
	
	private static final String TAG = "RestingPulseSync";
	
	public static final String HEALTH_GET_BY_TIMESTAMP = "health/get_by_timestamp";
	public static final String HEALTH_UPLOAD = "health/upload_by_timestamp";
	
	/**
	 * Holds the single instance; getInstance creates it on the first call.
	 */
	public static RestingPulseSync instance;
	
	private RestingPulseSync(Context argContext){
		// The singleton keeps the application context rather than the caller's context.
		context = argContext.getApplicationContext();
	}
	
	/**
	 * Only the first caller's context is used; later calls return the existing instance and ignore
	 * the context they pass.
	 */
	public static RestingPulseSync getInstance(Context argContext){
		if (instance == null){
			instance = new RestingPulseSync(argContext);
		}
		return instance;
	}
	

	@Override
	public String getSyncDesc() {
		return context.getString(R.string.retrieving_health);
	}

	@Override
	public Object jsonForGetRequest() {
		JSONObject json = new JSONObject();

		try {
			// If any put fails, the JSONException is logged and whatever was added before it is
			// still sent.
			json.put("deviceId", 
					ElvalioAccount.getInstance(context).getDeviceId());

			JSONArray typeArray = new JSONArray();
			typeArray.put("BP");
			typeArray.put("WT");

			JSONObject healthItemsJSON = new JSONObject();
			healthItemsJSON.put("type", typeArray);
			// Asks for every item dated from the start of the epoch, not only recent ones.
			healthItemsJSON.put("dateFrom", "1970-01-01T00:00:00");
			json.put("healthItems",  healthItemsJSON);
		} catch (JSONException jsonException) {
			DebugLog.e(TAG, "JSONException: " + jsonException);
		}

		// Returned as a JSON string rather than the JSONObject itself.
		return json.toString();
	}

	@Override
	public void responseFromGet(JSONObject json) {
		// An error reply is logged and the method stops, so the profile keeps its current heart
		// rate.
		if (json.has("error")) {
			JSONObject errorJSON = JSONUtils.getJSONObject(json, "error");
			String errorCode = JSONUtils.getString(errorJSON, "code");
			String errorMessage = JSONUtils.getString(errorJSON, "message");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", errorCode, errorMessage));
			return;
		}

		JSONArray healthItemsArray = JSONUtils.getJSONArray(json, "healthItems");
		if (healthItemsArray.length() == 0){
			return;
		}

		// The baseline is the epoch start and the check below needs a strictly later date, so an
		// item dated at exactly that instant is never picked.
		Date greatdate = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
		String newpulse = null;

		// look for newest pulse
		for (int healthindex = 0; healthindex < healthItemsArray.length(); healthindex++){
			JSONObject healthJSON = JSONUtils.getJSONObjectFromArray(healthItemsArray, healthindex);
			String dateString = JSONUtils.getString(healthJSON, "dateUTC");
			Date newdate = DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss");
			// Items whose dateUTC is missing or does not parse are skipped.
			if (newdate == null){	
				continue;
			}
			// greatdate advances only with an item that carries a pulse, so the newest pulse is
			// taken whatever the order. For example, 11:00 without a pulse followed by 10:00 with
			// pulse 58 yields 58.
			if (!newdate.after(greatdate)){
				continue;
			}

			if(healthJSON.has("measures")){
				JSONObject measuresJSON = JSONUtils.getJSONObject(healthJSON, "measures");
				if (measuresJSON.has("pulse")){
					newpulse = JSONUtils.getString(measuresJSON, "pulse");
					greatdate = newdate;
				}
			}
		}
		
		if (newpulse != null){
			// The pulse is stored as the text the server sent.
			Profile.getInstance(context).setHeartRateSitting(newpulse);
		}

		// the weight is read but its value is not used
		greatdate = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");

		for (int healthindex = 0; healthindex < healthItemsArray.length(); healthindex++){
			JSONObject healthJSON = JSONUtils.getJSONObjectFromArray(healthItemsArray, healthindex);
			String dateString = JSONUtils.getString(healthJSON, "dateUTC");
			Date newdate = DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss");
			if (newdate == null){	
				continue;
			}
			if (!newdate.after(greatdate)){
				continue;
			}

			if(healthJSON.has("measures")){
				JSONObject measuresJSON = JSONUtils.getJSONObject(healthJSON, "measures");
				if (measuresJSON.has("weight")){
					JSONUtils.getString(measuresJSON, "weight");
				}
			}

			// Unlike the pulse loop, any dated item that is newer than all items before it moves
			// greatdate, with or without a weight, so with 11:00 first and a weight at 10:00
			// second, the 10:00 item is skipped.
			greatdate = newdate;
		}
		
		DebugLog.i(TAG, "finished resting heart rate sync");
	}

	@Override
	public String urlStringForGet() {
		DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
		return deviceConfig.getWeblockerAPI(HEALTH_GET_BY_TIMESTAMP);
	}

	@Override
	public Object jsonForSendRequest() {
		return null;
	}

	@Override
	public void responseFromSend(JSONObject json) {

	}

	@Override
	public String urlStringForSend() {
		return null;
	}
}
