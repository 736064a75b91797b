/*
 * Keeps a device's account identity and its sync bookmarks in one private SharedPreferences file,
 * and implements JSONSync so a sync engine can push account data to the server and pull it back. A
 * single lazily created instance holds the preferences handle and the application context, and
 * most accessors go through the package-private key helpers, which commit synchronously and log
 * the result. For a send, jsonForSendRequest builds a body from profile changes since the last
 * account sync plus the push token, and responseFromSend then records the server's syncDate. For a
 * get, jsonForGetRequest asks for changes from one second past the last account sync, and
 * responseFromGet copies confirmation, email, id, login, profile and preferences into local state
 * and stamps a full-sync time.
 */
package com.elvalio.kit.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.elvalio.app.R;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.UUIDUtil;
import com.elvalio.kit.weblocker.JSONSync;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ElvalioAccount implements JSONSync
{
	private static final String TAG = "ElvalioAccount";
	
	/**
	 * Public name of the preferences file; clear() empties every key in it, including device id,
	 * push token and all sync dates.
	 */
	public static final String ACCOUNT_PREFS = "digifit_account_file";
	
	/**
	 * Preference keys; changing any of these strings leaves data already stored under the old key
	 * unread.
	 */
	private static final String ACCOUNT_LOGIN = "acctlogin";
	private static final String ACCOUNT_DEVICEID = "acctdeviceid";
	private static final String ACCOUNT_GROUPPATH = "acctgrouppath";
	private static final String ACCOUNT_USERNAME = "acctusername";
	private static final String ACCOUNT_STATUS = "acctstatus";
	private static final String ACCOUNT_EMAIL = "acctemail";
	private static final String ACCOUNT_ID = "acctid";
	private static final String ACCOUNT_INFO_LAST_SYNC_DATE = "accountinfolastsyncdate";
	private static final String ACCOUNT_WORKOUT_LAST_SYNC_DATE = "lastsyncdateworkout";
	private static final String ACCOUNT_LAST_SYNC_DATE_FOR_ZONES = "lastsyncdatezones";
	private static final String ACCOUNT_LAST_FULL_SYNC_DATE = "lastsyncdateforfullsync";
	/**
	 * Endpoint paths resolved by DeviceConfig.getWeblockerAPI in urlStringForSend and
	 * urlStringForGet.
	 */
	public static final String ACCOUNT_UPDATE = "account/update";
	public static final String ACCOUNT_GET = "account/get_account";

	/**
	 * Only ever written as true here; reads default to false when the key is absent.
	 */
	private static final String REGISTRATION_CONFIRMED = "regconfirm";
	private static final String PUSH_REGISTRATION_TOKEN = "pushRegistrationToken";
	
	/**
	 * Stored as a string and parsed on demand by getInstallVersionFloat.
	 */
	private static final String ACCOUNT_INSTALL_VERSION = "acctInstallVersion";
	private static final String ACCOUNT_HARDWARE_UUID = "hardwareUUID";
	
	private SharedPreferences sp;
	/**
	 * Shared instance; clear() sets it back to null so the next getInstance builds a fresh object.
	 */
	private static ElvalioAccount account;
	
	private Context context;
	
	private ElvalioAccount(Context c)
	{
		DebugLog.i(TAG, "Initializing user's account");
		this.sp = c.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
		
		// Save a reference to the application context where necessary to avoid memory leaks
		this.context = c.getApplicationContext();
	}
	
	public static ElvalioAccount getInstance(Context context)
	{
		// Created on first use, so the first caller's context decides which preferences file is
		// opened; contexts passed in later calls are ignored.
		if(account == null)
		{
			account = new ElvalioAccount(context);
	    }
		return account;
	}
	
	/**
	 * Only an instance from getInstance exists, so the first call wipes the file; a second call
	 * through a kept reference finds account null and skips the wipe until getInstance runs again.
	 */
	public void clear() {
		if (account != null) {
			account = null;

			Editor e = sp.edit();
			e.clear();
			// commit() writes synchronously, so the keys are gone before clear() returns.
			e.commit();
		}

	}

	/**
	 * Goes through PrefUtil instead of sp and treats -1 as "not stored": the first call saves
	 * System.currentTimeMillis() and returns it as a decimal string, and every later call returns
	 * that same string.
	 */
	public String getUniqueTimestamp()
	{
		long uniqueTimestamp = -1;
		if(PrefUtil.getLong(context, "uniqueTimestamp") != -1){
			uniqueTimestamp = PrefUtil.getLong(context, "uniqueTimestamp");
		} else {
			uniqueTimestamp = System.currentTimeMillis();
			PrefUtil.putLong(context, "uniqueTimestamp", uniqueTimestamp);
		}
		return String.valueOf(uniqueTimestamp);
	}
	
	public String getInstallVersion()
	{
		return getStringValueForKey(ACCOUNT_INSTALL_VERSION);
	}
	
	public void setInstallVersion(String strVersion)
	{
		setStringValueForKey(ACCOUNT_INSTALL_VERSION, strVersion);
	}

	/**
	 * Three outcomes: no stored version gives 0.0f, a parseable string such as "3.4" gives 3.4f,
	 * and an unparseable one such as "abc" is logged and gives 20.0f.
	 */
	public float getInstallVersionFloat()
	{
		float fInstallVersion = 0.0f;
		String strInstallVersion = getInstallVersion();
		if(strInstallVersion != null)
		{
			try
			{	
				fInstallVersion = Float.parseFloat(strInstallVersion);
			}
			catch(NumberFormatException e)
			{
				DebugLog.e(TAG, "NumberFormatException: " + e);
				fInstallVersion = 20.0f;
			}
		}
		return fInstallVersion;
	}
	
	public String getDeviceId()
	{
		return getStringValueForKey(ACCOUNT_DEVICEID);
	}
	
	public void setDeviceId(String deviceId)
	{
		setStringValueForKey(ACCOUNT_DEVICEID, deviceId);
	}
	
	/**
	 * Lazily creates the id: a missing or empty value triggers refreshHardwareUUID, then the key
	 * is read again so the caller gets what was committed.
	 */
	public String getHardwareUUID()
	{
		String uuid = getStringValueForKey(ACCOUNT_HARDWARE_UUID);

		if (uuid == null || uuid.equals(""))
		{
			refreshHardwareUUID();
			uuid = getStringValueForKey(ACCOUNT_HARDWARE_UUID);
		}

		return uuid;
	}
	
	/**
	 * Overwrites any existing id unconditionally, so later getHardwareUUID calls return the new
	 * value.
	 */
	public void refreshHardwareUUID()
	{
		String hardwareUUID = UUIDUtil.uniqueIdentifierForDevice();
		setStringValueForKey(ACCOUNT_HARDWARE_UUID, hardwareUUID);
	}

	public String getGroupPath()
	{
		return getStringValueForKey(ACCOUNT_GROUPPATH);
	}
	
	public void setGroupPath(String groupPath)
	{
		setStringValueForKey(ACCOUNT_GROUPPATH, groupPath);
	}
	
	/**
	 * Depends only on the device id key being present; an empty stored string still counts as
	 * registered.
	 */
	public boolean hasRegistered()
	{
		return getDeviceId() != null;
	}

	public boolean isRegistrationConfirmed()
	{
		return getBoolValueForKey(REGISTRATION_CONFIRMED);
	}
	
	public void setRegistrationConfirmed()
	{
		setBoolValueForKey(REGISTRATION_CONFIRMED, true);
	}
	
	public String getLogin()
	{
		return getStringValueForKey(ACCOUNT_LOGIN);
	}
	
	public void setLogin(String login)
	{
		setStringValueForKey(ACCOUNT_LOGIN, login);
	}
	
	public String getUsername()
	{
		return getStringValueForKey(ACCOUNT_USERNAME);
	}
	
	public void setUsername(String username)
	{
		setStringValueForKey(ACCOUNT_USERNAME, username);
	}
	
	/** Get account status.
	 * 
	 * @return the current status field of the account information.
	 */
	public String getStatus()
	{
		return getStringValueForKey(ACCOUNT_STATUS);
	}
	
	/** Set account status.
	 * 
	 * @param status the account status.
	 */
	public void setStatus(String status)
	{
		setStringValueForKey(ACCOUNT_STATUS, status);
	}
	
	/** Get the account email.
	 * 
	 * @return the email address associated with the account.
	 */
	public String getEmail()
	{
		return getStringValueForKey(ACCOUNT_EMAIL);
	}
	
	/** Set the account email.
	 * 
	 * @param email the email address associated with the account.
	 */
	public void setEmail(String email)
	{
		DebugLog.i(TAG, "setEmail: " + email);
		setStringValueForKey(ACCOUNT_EMAIL, email);
	}
	
	/**
	 * Get the push registration token, requesting one through
	 * FirebaseInstanceId if none is stored yet.
	 * 
	 * @return the push registration token, or null if none is available.
	 */
	public String getPushRegistrationToken()
	{
		// Cached token wins; only when none is stored is Firebase asked, and a null answer is not
		// stored, so the next call asks Firebase again.
		String refreshedToken = getStringValueForKey(PUSH_REGISTRATION_TOKEN);
		if(refreshedToken == null)
		{
			// If we have no predefined token in our application local storage,
			// we need to request one from Google through the FirebaseInstanceId
			refreshedToken = FirebaseInstanceId.getInstance().getToken();

			DebugLog.i(TAG, "refreshedToken: " + refreshedToken);
			if (refreshedToken != null)
			{
				setPushRegistrationToken(refreshedToken);
			}
		}

		return refreshedToken;
	}

	/**
	 * Persist a push registration token.
	 * 
	 * @param token a push registration token.
	 */
	public void setPushRegistrationToken(String token)
	{
		setStringValueForKey(PUSH_REGISTRATION_TOKEN, token);
	}
	
	public String getAccountId()
	{
		return getStringValueForKey(ACCOUNT_ID);
	}
	
	public void setAccountId(String acctId)
	{
		DebugLog.i(TAG, "account id: " + acctId);
		setStringValueForKey(ACCOUNT_ID, acctId);
	}
	
	/** Get the last sync date for the account.
	 * 
	 * @return last sync date for account if successful.  1970-01-01T00:00:00 if not Sync has taken place.
	 */
	public String getLastSyncDateForAccount()
	{
	    // Never returns null: a missing date falls back to the epoch string, which
	    // getNextDateForAccountSync and jsonForSendRequest both rely on.
	    String lastSyncDate = getStringValueForKey(ACCOUNT_INFO_LAST_SYNC_DATE);
	    if (lastSyncDate == null)
	    {
	    	lastSyncDate = "1970-01-01T00:00:00";
	    }
	    return lastSyncDate;
	}
	
	/** Set the last sync date for account.
	 * 
	 * @param date the date of the last sync.
	 */
	public void setLastSyncDateForAccount(String date)
	{
		setStringValueForKey(ACCOUNT_INFO_LAST_SYNC_DATE, date);
	}
	
	/** Get the next date for account sync.
	 * 
	 * @return the next date for account sync.
	 */
	public String getNextDateForAccountSync()
	{
		// Because getLastSyncDateForAccount never yields null, this always takes the else branch:
		// the stored date is parsed, shifted by 1000 ms and formatted, so the requested range
		// begins one second after the last recorded sync.
		String nextDate = getLastSyncDateForAccount();
		if (nextDate == null)
		{
			nextDate = "1970-01-01T00:00:00";
		}
		else
		{
			DebugLog.i(TAG, "getNextDateForAccountSync() before dateutil: " + nextDate);
			Date dLastSyncDate = DateUtil.dateFromUTCDateTimeString(nextDate);
			
			// increment by a second for the next sync date.
			Date dNextSyncDate = DateUtil.addTimeInterval(dLastSyncDate, 1000);
			nextDate = DateUtil.formatDateUTC(dNextSyncDate);
			DebugLog.i(TAG, "getNextDateForAccountSync() after dateutil: " + nextDate);
		}
	    return nextDate;
	}
	
	/** Gets the next zones sync date.
	 * 
	 * @return the next date for zones sync.
	 */
	public String getNextDateForUpgradesSync()
	{
    	// Reads the zones sync date, so it returns the same value as getNextDateForZonesSync.
    	String nextDate = getLastSyncDateForZones();
		if (nextDate == null)
		{
			nextDate = "1970-01-01T00:00:00";
		}
		else
		{
			Date dLastSyncDate = DateUtil.dateFromUTCDateTimeString(nextDate);
			
			// increment by a second for the next sync date.
			Date dNextSyncDate = DateUtil.addTimeInterval(dLastSyncDate, 1000);
			nextDate = DateUtil.formatDateUTC(dNextSyncDate);
		}
	    return nextDate;
	}
	
	/** Get the last sync date for the sent workouts.
	 * 
	 * @return the date of the last sync of workouts.
	 */
	public String getLastSyncDateForWorkout()
	{
		return getStringValueForKey(ACCOUNT_WORKOUT_LAST_SYNC_DATE);
	}
	
	/** Set the last sync date for the workouts.
	 * 
	 * @param date the date of the last sync of workouts.
	 */
	public void setLastSyncDateForWorkout(String date)
	{
		setStringValueForKey(ACCOUNT_WORKOUT_LAST_SYNC_DATE, date);
	}
	
	/** Get the next date for workout sync.
	 * 
	 * @return the next date for workout sync.
	 */
	public String getNextDateForWorkoutSync()
	{
		// A missing date returns the epoch string unshifted, while a stored date is moved one
		// second forward.
		String nextDate = getLastSyncDateForWorkout();
		if (nextDate == null)
		{
			nextDate = "1970-01-01T00:00:00";
		}
		else
		{
			Date dLastSyncDate = DateUtil.dateFromUTCDateTimeString(nextDate);
			
			// increment by a second for the next sync date.
			Date dNextSyncDate = DateUtil.addTimeInterval(dLastSyncDate, 1000);
			nextDate = DateUtil.formatDateUTC(dNextSyncDate);
		}
	    return nextDate;	
	}
	
	/**
	 * Stores the epoch string rather than removing the key, so getNextDateForWorkoutSync then
	 * returns one second past the epoch instead of the epoch itself.
	 */
	public void resetLastSyncDateForWorkout()
	{
		setLastSyncDateForWorkout("1970-01-01T00:00:00");
	}

	/** Get the last sync date for zones.
	 * 
	 * @return the last sync date for zones.
	 */
	public String getLastSyncDateForZones()
	{
		return getStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_ZONES);
	}
	
	/** Set the last sync date for zones.
	 * 
	 * @param date the date of the last zone sync.
	 */
	public void setLastSyncDateForZones(String date)
	{
		setStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_ZONES, date);
	}
	
	/** Get the next date for zones sync.
	 * 
	 * @return the next date for zones sync.
	 */
	public String getNextDateForZonesSync()
	{
    	String nextDate = getLastSyncDateForZones();
		if (nextDate == null)
		{
			nextDate = "1970-01-01T00:00:00";
		}
		else
		{
			Date dLastSyncDate = DateUtil.dateFromUTCDateTimeString(nextDate);
			
			// increment by a second for the next sync date.
			Date dNextSyncDate = DateUtil.addTimeInterval(dLastSyncDate, 1000);
			nextDate = DateUtil.formatDateUTC(dNextSyncDate);
		}
	    return nextDate;	
	}
	
	public void setLastFullSyncDate(String date)
	{
		setStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE, date);
	}

	
	public String getLastFullSyncDate()
	{
		return getStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE);
	}
	
	/**
	 * True once responseFromGet has stored a full-sync time on its success path; clear() makes it
	 * false again.
	 */
	public boolean hasPerformedSyncYet()
	{
		return getStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE) != null;
	}

    /**
     * Literal key outside the constants above; getBoolValueForKey returns false until the flag has
     * been set.
     */
    public void set3_4MigrationSyncErrorFlag(boolean flag)
    {
        setBoolValueForKey("3_4migration_sync_error_flag", flag);
    }

    public boolean has3_4MigrationSyncErrorFlag()
    {
        return getBoolValueForKey("3_4migration_sync_error_flag");
    }

	/**
	 * Missing keys come back as null, which hasRegistered, getPushRegistrationToken and the
	 * sync-date getters use to detect "never set".
	 */
	String getStringValueForKey(String key)
	{
		return sp.getString(key, null);
	}

	/**
	 * commit() blocks until written and reports success; a failed write is only logged, so callers
	 * cannot tell it failed. The logged value includes tokens and email as given.
	 */
	void setStringValueForKey(String key, String value)
	{
		Editor edit = sp.edit();
		edit.putString(key, value);
		boolean successful = edit.commit();
		if (successful)
		{
			DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = " + value + " was successful");
		}
		else
		{
			DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
		}
	}

	boolean getBoolValueForKey(String key)
	{
		return sp.getBoolean(key, false);
	}

	void setBoolValueForKey(String key, boolean value)
	{
		Editor edit = sp.edit();
		edit.putBoolean(key, value);
		boolean successful = edit.commit();
		if (successful)
		{
			DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = " + value + " was successful");
		}
		else
		{
			DebugLog.e(TAG, "SEVERE: putBoolValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
		}
	}
	
	/**
	 * Missing keys read as -1, so a stored -1 cannot be told apart from an absent one.
	 */
	int getIntValueForKey(String key)
	{
		return sp.getInt(key, -1);
	}

	void setIntValueForKey(String key, int value)
	{
		Editor edit = sp.edit();
		edit.putInt(key, value);
		boolean successful = edit.commit();
		if (successful)
		{
			DebugLog.i(TAG, "putIntValueForKey: key = " + key + ": value = " + value + " was successful");
		}
		else
		{
			DebugLog.e(TAG, "SEVERE: putIntValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
		}
	}
	
	/**
	 * Removing makes the string getters return null again, which the callers above treat as "not
	 * set".
	 */
	void removeEntryForKey(String key)
	{
		Editor edit = sp.edit();
		edit.remove(key);
		boolean successful = edit.commit();
		
		if (successful)
		{
			DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
		}
		else
		{
			DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
		}
	}

	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#getSyncDesc()
	 */
	@Override
	public String getSyncDesc()
	{
		// Progress text for the sync engine, resolved through the application context.
		return context.getString(R.string.retrieving_account_information_);
	}
	
	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#jsonForSendRequest()
	 */
	@Override
	public Object jsonForSendRequest()
	{
		// Returns a String or null, depending on two tests: unchanged profile and no token gives
		// null; unchanged profile with a token sends only device_push_token; changed profile with
		// a token sends both; changed profile without a token sends only the profile.
		DebugLog.i(TAG, "jsonForSendRequest()");
		JSONObject jsonAccount = null;
		String lastSyncDate = getLastSyncDateForAccount();
		DebugLog.i(TAG, "Last Sync Date for Account = " + lastSyncDate);
		Date dLastSyncDate = DateUtil.dateFromUTCDateTimeString(lastSyncDate);
		DebugLog.i(TAG, "Last Sync Date for Account after utility = " + dLastSyncDate.toString());
		Profile profile = Profile.getInstance(context);
		// responseFromSend sets the profile change date and the account sync date from the same
		// server syncDate, which ties this comparison to the last successful send.
		boolean hasProfileChanged = profile.hasProfileDataChangedSinceSyncDate(dLastSyncDate);
		DebugLog.i(TAG, "Has profile changed: " + hasProfileChanged);
		if(hasProfileChanged)
		{
			jsonAccount = Profile.getInstance(context).getProfileDataForSync();
		}
		
		String json = null;
		if(jsonAccount == null)
		{
			// if no account data is retrieved from the user's profile, don't send it.
			String pushRegistrationToken = getPushRegistrationToken();
			if(pushRegistrationToken != null)
			{
				json = "{\"deviceId\":\"" + getDeviceId() + 
						
					"\",\"account\":{" +
					"\"device_push_token\":\"" + pushRegistrationToken + "\"}}";
			}
		}
		else
		{
			String pushRegistrationToken = getPushRegistrationToken();
			if(pushRegistrationToken != null)
			{
				json = "{\"deviceId\":\"" + getDeviceId() + 
						"\",\"account\":{" +
						"\"profile\":" + jsonAccount.toString() + "," +
						"\"device_push_token\":\"" + pushRegistrationToken + "\"}}";
			}
			else
			{
				json = "{\"deviceId\":\"" + getDeviceId() + "\",\"account\":{\"profile\":" + jsonAccount.toString() + "}}";
			}
		}
		return json;
	}

	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#jsonForGetRequest()
	 */
	@Override
	public Object jsonForGetRequest()
	{
		DebugLog.i(TAG, "jsonForGetRequest()");
		// dateFrom is one second after the last account sync; with no sync recorded it is one
		// second past the epoch string.
		String nextSyncDate = getNextDateForAccountSync();
		String json = "{" + 
			"\"deviceId\":\"" + getDeviceId() + "\"," +
			"\"account\": {" + 
				"\"dateFrom\":\"" + nextSyncDate + "\"" + 
			"}" +
		"}";
		
		return json;
	}

	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#responseFromSend(org.json.JSONObject)
	 */
	@Override
	public void responseFromSend(JSONObject jsonObject)
	{
		DebugLog.i(TAG, "responsefromSend()");
		
		// An error response returns before any date is stored, so the next send compares against
		// the old sync date and includes the same profile changes again.
		if(jsonObject.has("error"))
		{
			JSONObject jsonError = JSONUtils.getJSONObject(jsonObject, "error");
			String strCode = JSONUtils.getString(jsonError, "code");
			String strMessage = JSONUtils.getString(jsonError, "message");

			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", strCode, strMessage));
			return;
		}
		// The server's string is stored unchanged as the account sync date; the parsed Date is
		// used only for the profile change date.
		String syncDateFromServer = JSONUtils.getString(jsonObject, "syncDate");
		DebugLog.i(TAG, "SyncDate from server in utc string: " + syncDateFromServer);
		
		Date dSyncDateFromServer = DateUtil.dateFromUTCDateTimeString(syncDateFromServer);
		DebugLog.i(TAG, "SyncDate from server after dateutil: " + dSyncDateFromServer.toString());
		
		setLastSyncDateForAccount(syncDateFromServer);
		Profile.getInstance(context).setProfileDataChangeDate(dSyncDateFromServer);

		// Custom app preferences are sent only after a send without an error.
		AppPreferencesSync.onSendCustomAppPreferences();
	}
	
	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#responseFromGet(org.json.JSONObject)
	 */
	@Override
	public void responseFromGet(JSONObject jsonObject)
	{
        DebugLog.i(TAG, "responseFromGet(): " + JSONUtils.toString(jsonObject, 3));
		
		if(jsonObject.has("error"))
		{
			JSONObject jsonError = JSONUtils.getJSONObject(jsonObject, "error");
			String strCode = JSONUtils.getString(jsonError, "code");
			String strMessage = JSONUtils.getString(jsonError, "message");

			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", strCode, strMessage));
			return;
		}

		DebugLog.i(TAG, "getAccountInfo() successful");
		
		{
			JSONObject jsonAccount = JSONUtils.getJSONObject(jsonObject, "account");
			// Requires more than one key, so an account object with a single key, such as only
			// "id", is ignored entirely, including the sync date and full-sync stamp.
			if(jsonAccount != null && jsonAccount.length() > 1)
			{
				DebugLog.i(TAG, "account: " + JSONUtils.getString(jsonAccount, "login"));
				
				// get the sync date 
				String syncDateFromServer = JSONUtils.getString(jsonObject,"syncDate");
				
				// convert into a date so we can pass it into profile change date.
				DebugLog.i(TAG, "SyncDate from server in utc string: " + syncDateFromServer);
				Date dSyncDateFromServer = DateUtil.dateFromUTCDateTimeString(syncDateFromServer);
				DebugLog.i(TAG, "SyncDate from server after dateutil: " + dSyncDateFromServer.toString());
				
				String strConfirm = JSONUtils.getString(jsonAccount, "confirmed");
				// Compared case-insensitively with "TRUE"; any other value leaves the flag alone,
				// and nothing here ever sets it back to false.
				if(strConfirm != null && strConfirm.toUpperCase(Locale.US).equals("TRUE"))
				{
					setRegistrationConfirmed();
					DebugLog.i(TAG, "setting user's registration as confirmed.");
				}
				
				String strEmail = JSONUtils.getString(jsonAccount, "email");
				// An empty email is skipped, but id and login below are only null-checked, so
				// empty strings for those are stored.
				if(strEmail != null && strEmail.length() > 0)
				{
					setEmail(strEmail);
					DebugLog.i(TAG, "updating user's email.");
				}
				
				// set the account id.
				String strAccountId = JSONUtils.getString(jsonAccount, "id");
				if(strAccountId != null)
				{
					setAccountId(strAccountId);
					DebugLog.i(TAG, "updating user's account id");
				}
				
				String strUsername = JSONUtils.getString(jsonAccount, "login");
				if(strUsername != null)
				{
					setUsername(strUsername);
					DebugLog.i(TAG, "updating username");
				}

				DebugLog.i(TAG, "setting user account last sync date: " + syncDateFromServer);
				setLastSyncDateForAccount(syncDateFromServer);
				
				JSONObject jsonProfile = JSONUtils.getJSONObject(jsonAccount, "profile");
				// The profile change date is set to the server date together with the account sync
				// date, the same pairing responseFromSend uses, so jsonForSendRequest compares
				// like with like.
				if(jsonProfile != null && jsonProfile.length() > 0)
				{
					Profile profile = Profile.getInstance(context);
					profile.updateProfileDataFromSync(jsonProfile.toString());
					profile.setProfileDataChangeDate(dSyncDateFromServer);
					
					DebugLog.i(TAG, "updating user's profile information.");
				}
				
				// Runs whether or not the profile block above ran; when no timezone comes back,
				// the profile takes the device's current time zone.
				String strTimeZone = JSONUtils.getString(jsonProfile, "timezone");
				if(strTimeZone == null)
				{
					Profile profile = Profile.getInstance(context);
					profile.updateProfileWithCurrentTimeZone();
					
					DebugLog.i(TAG, "updating user's current time zone.");
				}

				JSONObject jsonAppPreferences = JSONUtils.getJSONObject(jsonAccount, "preferences");
				// Called even when the response has no preferences object, leaving
				// AppPreferencesSync to handle a null argument.
				AppPreferencesSync.onGetCustomAppPreferences(jsonAppPreferences);

				// The full-sync stamp comes from the device clock via new Date(), not from the
				// server syncDate; hasPerformedSyncYet only checks that it exists.
				String strSyncDateToSet = DateUtil.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss");
				setLastFullSyncDate(strSyncDateToSet);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#urlStringForSend()
	 */
	@Override
	public String urlStringForSend()
	{
		// Both URLs come from DeviceConfig, combining its base with the endpoint path constants.
		DeviceConfig config = DeviceConfig.getInstance(context);
		String url = config.getWeblockerAPI(ElvalioAccount.ACCOUNT_UPDATE);
		
		return url;
	}

	/* (non-Javadoc)
	 * @see com.elvalio.kit.weblocker.JSONSync#urlStringForGet()
	 */
	@Override
	public String urlStringForGet()
	{
		DeviceConfig config = DeviceConfig.getInstance(context);
		String url = config.getWeblockerAPI(ElvalioAccount.ACCOUNT_GET);
		
		return url;
	}
}
