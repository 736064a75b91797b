/*
 * Implements the JSONSync callbacks for fetching ad settings: jsonForGetRequest builds the request
 * body, urlStringForGet names the endpoint, and responseFromGet writes returned values into the
 * shared AdSettings. The request carries the currently stored campaign and start date, so the
 * server sees what the device last kept. The send half returns null for body and URL and only logs
 * errors in its response handler. One lazily built instance holds the application context and the
 * AdSettings obtained at construction.
 */
package com.elvalio.kit.ads;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.weblocker.JSONSync;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Retrieves the ad settings from the server and stores them in AdSettings.
 * 
 * The response's `settings` object may contain:
 * `checkBackDate` - stored as the check back date.
 * `adCampaignDate` - stored as the ad campaign start date.
 * `adCampaign` - stored as the ad campaign.
 * `adDisplayEveryN.pro`, `adDisplayEveryN.upgraded`, `adDisplayEveryN.free` - ad frequencies per account level.
 */
public class AdSettingsSync implements JSONSync {
	public static final String AD_SETTINGS_GET = "app-settings/ad_frequency";
	private static final String TAG = "AdSettingsSync";
	private static AdSettingsSync adSettingsSync = null;
	/**
	 * Captured once; after AdSettings.clear this still refers to the earlier instance, whose
	 * preferences handle targets the same file.
	 */
	private AdSettings            adSettings = null;
	private Context               context;
	
	private AdSettingsSync(Context c) {
		this.context = c.getApplicationContext();
		this.adSettings   = AdSettings.getInstance(c);
	}
	
	public static AdSettingsSync getInstance(Context c) {
		if (adSettingsSync == null)
		{
			adSettingsSync = new AdSettingsSync(c);
		}
		return adSettingsSync;
	}
	

	/**
	 * Text shown while this sync runs, read from string resources.
	 */
	public String getSyncDesc() {
		return context.getString(R.string.retrieving_content_settings_);
	}

	@Override
	public Object jsonForGetRequest() {
		ElvalioAccount f    = ElvalioAccount.getInstance(context);
		JSONObject    result  = new JSONObject();

        JSONUtils.put(result,"deviceId",f.getDeviceId());

		// Account and Ad Settings Information
		JSONObject    ads      = new JSONObject();
        // Locale.US keeps the lowercased name the same whatever the device language, where rules
        // such as the Turkish dotted i would otherwise change it.
        JSONUtils.put(ads,"appName",AppBuild.getAppName().toLowerCase(Locale.US));
        JSONUtils.put(ads, "accountID",f.getAccountId());
        JSONUtils.put(ads, "appVersion",AppBuild.getAppVersion());
        JSONUtils.put(ads,"adCampaign",adSettings.getAdCampaign());
        JSONUtils.put(ads,"adCampaignStartDate",adSettings.getAdCampaignStartDate());
        JSONUtils.put(ads,"device",AppBuild.getDeviceName());

        JSONUtils.put(result, "settings",ads);

		return result;
	}

	@Override
	public String urlStringForGet() {
		DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
		// Building the full URL for AD_SETTINGS_GET is left to DeviceConfig.
		return deviceConfig.getWeblockerAPI(AD_SETTINGS_GET);
	}

	@Override
	public void responseFromGet(JSONObject json) {
		DebugLog.i(TAG, "responseFromGet()" + JSONUtils.toString(json, 3));

		if (json.has("error")) {
			JSONObject err = JSONUtils.getJSONObject(json, "error");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s",
                    JSONUtils.getString(err, "code"),
                    JSONUtils.getString(err, "message")));
		} else {
			JSONObject ads = JSONUtils.getJSONObject(json,"settings");
			if (ads == null)
			{
				DebugLog.e(TAG,"AdSettings came back null");
			}
			else
			{
				if (ads.has("checkBackDate"))
				{
                    String checkBackDate = JSONUtils.getString(ads, "checkBackDate");
					adSettings.setCheckBackDate(checkBackDate);
				}
				// The response names the start date adCampaignDate while the request sends it as
				// adCampaignStartDate.
				if(ads.has("adCampaignDate"))
				{
                    String campaignDate = JSONUtils.getString(ads, "adCampaignDate");
					adSettings.setAdCampaignStartDate(campaignDate);
				}
				if (ads.has("adCampaign"))
				{
                    String adCampaign = JSONUtils.getString(ads, "adCampaign");
					adSettings.setAdCampaign(adCampaign);
				}
				// Frequencies arrive nested per tier; a 0 stored here turns ads off for that tier
				// in shouldDisplayAd, and each tier is updated independently.
				JSONObject adFrequency = JSONUtils.getJSONObject(ads,"adDisplayEveryN");
				if (adFrequency != null)
				{
					if (adFrequency.has("pro"))
					{
						int frequency = JSONUtils.getInt(adFrequency, "pro");
						adSettings.setAdFrequencyPro(frequency);
					}
					if (adFrequency.has("upgraded"))
					{
                        int frequency = JSONUtils.getInt(adFrequency, "upgraded");
						adSettings.setAdFrequencyUpgraded(frequency);
					}
					if (adFrequency.has("free"))
					{
                        int frequency = JSONUtils.getInt(adFrequency, "free");
						adSettings.setAdFrequencyFree(frequency);
					}
				}
				DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
		        // The full stored state is logged only in testing mode.
		        if(deviceConfig.isTestingMode()) DebugLog.i(TAG, "Stored AdSettings: " + adSettings.toString());
			}
		}
	}

	
	@Override
	public Object jsonForSendRequest() {
		return null;
	}

	@Override
	public void responseFromSend(JSONObject json) {
		DebugLog.i(TAG, "responseFromSend()");

		if (json.has("error")) {
			JSONObject err = JSONUtils.getJSONObject(json, "error");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s",
                    JSONUtils.getString(err, "code"),
                    JSONUtils.getString(err, "message")));
		}
	}
	
	public String urlStringForSend() {
		// settings are only retrieved, never sent
		return null;
	}

}
