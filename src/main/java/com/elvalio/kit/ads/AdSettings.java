/*
 * Keeps ad-pacing state (per-tier display frequencies, view and display counters, campaign fields)
 * in a private SharedPreferences file and decides whether an ad should show. A single lazily built
 * instance seeds defaults on first use, when no campaign is stored. Every getter reads the
 * preference and falls back to a field that nothing here assigns, so the fallback is the field's
 * default of 0 or null. shouldDisplayAd picks a frequency from the account tier and advances the
 * persisted counters, while AdSettingsSync writes server values through the setters; clear wipes
 * the file and drops the instance so the next getInstance reseeds defaults.
 */
package com.elvalio.kit.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;

import java.util.Date;

public class AdSettings {
	public static final String ACCOUNT_PREFS = "digifit_account_file";
	private static final String TAG = "AdSettings";
	private static final String AD_WORKOUT_VIEWCOUNT = "workoutViewCount";
	private static final String AD_DISPLAYCOUNT = "adDisplayCount";
	private static final String AD_FREQUENCY_FREE = "adFrequencyFree";
	private static final String AD_FREQUENCY_UPGRADED = "adFrequencyUpgraded";
	private static final String AD_FREQUENCY_PRO = "adFrequencyPro";
	private static final String AD_CAMPAIGN = "adCampaign";
	private static final String AD_CAMPAIGN_STARTDATE = "adCampaignStartDate";
	private static final String AD_CAMPAIGN_CHECKBACKDATE = "adCampaignCheckBackDate";
	private static AdSettings adSettings = null;
	private int             workoutViewCount;
	private int				adDisplayCount;
	private int             adFrequencyFree;
	private int             adFrequencyUpgraded;
	private int             adFrequencyPro;
	private String          adCampaign;
	private String          adCampaignStartDate;
	private String          checkBackDate;
	private Context context;
	private SharedPreferences sp;
	
	/**
	 * Preferences come from the caller's context but only the application context is kept.
	 * Defaults are written only when no campaign string is stored, and since setDefaults stores
	 * "NONE", later constructions keep values the server wrote.
	 */
	private AdSettings(Context context) {
		this.sp = context.getSharedPreferences(ACCOUNT_PREFS, android.content.Context.MODE_PRIVATE);
		this.context = context.getApplicationContext();
		if (getAdCampaign() == null)
		{
			setDefaults();
		}
	}
	
	/**
	 * The first caller's Context fixes the preferences handle used until clear drops the instance.
	 */
	public static AdSettings getInstance(Context c)
	{
		if (adSettings == null)
		{
			adSettings = new AdSettings(c);
		}
		return adSettings;
	}
	
	/**
	 * Starts a sync only for an account with an ID and only when the check-back date parses and
	 * DateUtil reports a negative interval for now against it. The date is read from the
	 * checkBackDate field, not from the stored preference.
	 */
	public void checkAdSettingsForAutoSync() {

		ElvalioAccount f         = ElvalioAccount.getInstance(context);
		String           accountID = f.getAccountId();
		if (accountID == null) return;
		
		String dateFormat          = "yyyy-MM-dd'T'HH:mm:ss";
		Date checkBackDate         = this.checkBackDate!=null?DateUtil.dateFromString(this.checkBackDate, dateFormat):null;

		if (checkBackDate!=null && DateUtil.timeIntervalSinceDate(new Date(), checkBackDate) < 0)	
		{
			SyncManager syncManager = new SyncManager(context);
			syncManager.configure(3);
			syncManager.beginSyncing(null);// no progress dialog
		}
		
	}

    /**
     * Removes every key in the file, not only the ad keys, then nulls the singleton; commit is
     * synchronous, so the next getInstance finds no campaign and reseeds defaults. Does nothing
     * once the singleton is already null.
     */
    public void clear ()
    {
        if (adSettings != null)
        {
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            e.commit();
            adSettings = null;
        }
    }

	/**
	 * Free accounts see an ad on every counted view, partially upgraded ones on every third, fully
	 * upgraded ones never, until the server sends other values.
	 */
	private void setDefaults() {
		DebugLog.i(TAG, "Setting AdSettings Defaults");
		
		this.setAdCampaign("NONE");
		this.setAdCampaignStartDate(DateUtil.formatDate(new Date()));
		this.setCheckBackDate(DateUtil.formatDate(new Date()));
		this.setAdFrequencyFree(1);
		this.setAdFrequencyUpgraded(3);
		this.setAdFrequencyPro(0);
	}
	
	/**
	 * Testing mode returns true before any counter changes. Otherwise a frequency of zero returns
	 * false and leaves counters untouched, and any other value counts this view and shows an ad
	 * when the new count is a multiple of it. Example: upgraded frequency 3 and stored count 4
	 * gives 5, remainder 2, no ad; the next call gives 6, shows an ad and raises the display
	 * count.
	 */
	public boolean shouldDisplayAd()
	{

		int workoutViewCount        = this.getWorkoutViewCount();
		int adDisplayCount			= this.getAdDisplayCount();
		int adFrequency             = 0;
		
		// always display if the user's config is a test config
        DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
        if (deviceConfig.isTestingMode()) return true;
		
		// Full upgrade is tested first, so an account that reports both levels gets the pro
		// frequency.
		if (ElvalioAppPrivileges.isAccountFullyUpgraded(context))
		{
			adFrequency = this.getAdFrequencyPro();
		}
		else if(ElvalioAppPrivileges.isAccountPartiallyUpgraded(context))
		{
			adFrequency = this.getAdFrequencyUpgraded();
		}
		else
		{
			adFrequency = this.getAdFrequencyFree();
		}

        boolean showAd = true;

		if (adFrequency == 0){
			//a frequency of 0 means no ads.
			showAd=false;
		}
		
		else
		{
			workoutViewCount++;//the # of workouts viewed up to now, including this one.
			this.setWorkoutViewCount(workoutViewCount);//persist
			
			if ((workoutViewCount) % adFrequency == 0) //if (#views % frequency) remainder = 0
			{
				// Raised only when an ad is due, so this counts ads shown rather than views.
				adDisplayCount++;
				this.setAdDisplayCount(adDisplayCount);
			}
			else showAd = false;
		}
		
		return showAd;
	}
	
	public int getWorkoutViewCount ()
	{
		// A stored -1 reads the same as a missing key and falls back to the field; on a fresh file
		// this yields 0, so the first counted view becomes 1.
		if (getIntValueForKey(AD_WORKOUT_VIEWCOUNT)==-1)
		{
			return workoutViewCount;
		}
		else
		{
			return getIntValueForKey(AD_WORKOUT_VIEWCOUNT);
		}
	}
	
	public void setWorkoutViewCount (int workoutCount)
	{
		setIntValueForKey(AD_WORKOUT_VIEWCOUNT,workoutCount);
	}
	
	public int getAdDisplayCount ()
	{
		if (getIntValueForKey(AD_DISPLAYCOUNT)==-1)
		{
			return adDisplayCount;
		}
		else
		{
			return getIntValueForKey(AD_DISPLAYCOUNT);
		}
	}
	
	public void setAdDisplayCount (int displayCount)
	{
		setIntValueForKey(AD_DISPLAYCOUNT,displayCount);
	}
	
	public String getAdCampaign ()
	{
		// A key never written gives null and falls back to the field, which is also null, so the
		// constructor sees no campaign and calls setDefaults.
		if (getStringValueForKey(AD_CAMPAIGN)==null)
		{
			return adCampaign;
		}
		else
		{
			return getStringValueForKey(AD_CAMPAIGN);
		}
	}
	
	public void setAdCampaign (String campaign)
	{
		setStringValueForKey(AD_CAMPAIGN,campaign);
	}
	
	public String getAdCampaignStartDate ()
	{
		if (getStringValueForKey(AD_CAMPAIGN_STARTDATE)==null)
		{
			return adCampaignStartDate;
		}
		else
		{
			return getStringValueForKey(AD_CAMPAIGN_STARTDATE);
		}
	}
	
	public void setAdCampaignStartDate (String startDate)
	{
		setStringValueForKey(AD_CAMPAIGN_STARTDATE,startDate);
	}
	
	public String getCheckBackDate ()
	{
		if (getStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE)==null)
		{
			return checkBackDate;
		}
		else
		{
			return getStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE);
		}
	}
	
	public void setCheckBackDate (String checkBackDate)
	{
		setStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE,checkBackDate);
	}

	public int getAdFrequencyFree ()
	{
		if (getIntValueForKey(AD_FREQUENCY_FREE)==-1)
		{
			return adFrequencyFree;
		}
		else
		{
			return getIntValueForKey(AD_FREQUENCY_FREE);
		}
	}
	
	public void setAdFrequencyFree (int adFrequency)
	{
		setIntValueForKey(AD_FREQUENCY_FREE,adFrequency);
	}
	
	public int getAdFrequencyUpgraded ()
	{
		if (getIntValueForKey(AD_FREQUENCY_UPGRADED)==-1)
		{
			return adFrequencyUpgraded;
		}
		else
		{
			return getIntValueForKey(AD_FREQUENCY_UPGRADED);
		}
	}
	
	public void setAdFrequencyUpgraded (int adFrequency)
	{
		setIntValueForKey(AD_FREQUENCY_UPGRADED,adFrequency);
	}
	
	public int getAdFrequencyPro ()
	{
		if (getIntValueForKey(AD_FREQUENCY_PRO)==-1)
		{
			return adFrequencyPro;
		}
		else
		{
			return getIntValueForKey(AD_FREQUENCY_PRO);
		}
	}
	
	public void setAdFrequencyPro (int adFrequency)
	{
		setIntValueForKey(AD_FREQUENCY_PRO,adFrequency);
	}

	/**
	 * Each line goes through the getters, so this shows persisted values; AdSettingsSync logs it
	 * in testing mode.
	 */
	public String toString ()
	{
		String adString = "workoutViewCount: " +this.getWorkoutViewCount();
		       adString += "\nadDisplayCount: " + this.getAdDisplayCount();
		       adString += "\nadFrequencyFree: " +this.getAdFrequencyFree();
		       adString += "\nadFrequencyUpgraded: " +this.getAdFrequencyUpgraded();
		       adString += "\nadFrequencyPro: " + this.getAdFrequencyPro();
		       adString += "\nadCampaign: " + this.getAdCampaign();
		       adString += "\nadCampaignStartDate: " + this.getAdCampaignStartDate();
		       adString += "\ncheckBackDate: " + this.getCheckBackDate();
		return adString;
	}
	
	/**
	 * -1 is the missing-key sentinel for every int getter, so a stored -1 cannot be told apart
	 * from no value.
	 */
	private int getIntValueForKey(String key)
	{
		return sp.getInt(key, -1);
	}
	
	/**
	 * commit writes synchronously, so a counter persisted by shouldDisplayAd is on disk before the
	 * setter returns.
	 */
	private void setIntValueForKey(String key, int value)
	{
		SharedPreferences.Editor e = sp.edit();
		e.putInt(key, value);
		e.commit();
	}
	
	private String getStringValueForKey (String key)
	{
		return sp.getString(key, null);
	}
	
	private void setStringValueForKey (String key, String value)
	{
		SharedPreferences.Editor e = sp.edit();
		e.putString(key, value);
		e.commit();
	}
}
