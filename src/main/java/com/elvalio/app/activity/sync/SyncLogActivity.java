/*
 * Shows a preference screen of synchronization actions and the last sync time of each data area.
 * onCreate gives every row the same click listener, which dispatches on the preference key. The
 * profile, zones, workouts and repair rows build a configured SyncManager and run it in a
 * SyncTask. The fields task, syncManager and currentSyncType are shared between those handlers and
 * the task, and the task clears task when it finishes. The Google Fit row instead registers a
 * delegate with ElvalioHealthClient, whose broadcast receivers close the progress dialog.
 * refreshLastSyncDates rebuilds the row summaries on resume, after a date reset and after each
 * sync completes.
 */
package com.elvalio.app.activity.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.app.model.preferences.AppDefinition;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.app.service.GoogleFitBackgroundJob;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncQueue;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.util.Date;

import org.json.JSONObject;

public class SyncLogActivity extends BasePreferenceActivity
{
	private static final String TAG = "SyncLogActivity";

	/**
	 * Each key must match a preference key in R.xml.sync_log, because onCreate calls methods on
	 * findPreference results without a null check.
	 */
	private static final String SYNC_NOW = "sync_now";
	private static final String PROFILE_SYNC = "profile_sync";
	private static final String ZONES_SYNC = "zones_sync";
	private static final String WORKOUTS_SYNC = "workouts_sync";
	private static final String GOOGLE_FIT_SYNC = "google_fit_sync";
	private static final String VIEW_PARTNERS = "view_partners";

	/**
	 * Key of the category that holds the tool rows; it is used only to remove the debug-only rows
	 * on live builds.
	 */
	private static final String SYNC_TOOLS = "sync_tools";
	private static final String SYNC_DATE_RESET = "sync_date_reset";
	private static final String SYNC_REPAIR = "sync_repair";
	private static final String REESTABLISH_DEVICE_ID = "reestablish_device_id";
	private static final String CLEAR_SYNC_QUEUE = "clear_sync_queue";
	private static final String TRIGGER_BACKGROUND_SYNC = "trigger_background_sync";

	private static final String UPDATE_APP_PREFERENCES = "update_app_preferences";
	private static final String RESET_APP_PREFERENCES = "reset_app_preferences";

	/**
	 * Used for the registration check before each sync and as the source of the stored last sync
	 * date strings.
	 */
	private ElvalioAccount account;

	private Preference syncNow;
	private Preference profileSync;
	private Preference zonesSync;
	private Preference workoutsSync;
	private Preference googleFitSync;
	/**
	 * Non-null from the moment an account sync starts until syncCompleted clears it on the UI
	 * thread. Until then, taps on the other account sync rows do nothing.
	 */
	private SyncTask task = null;
	/**
	 * A new instance replaces this on every account sync. SyncTask.doInBackground reads this
	 * field, so it must be assigned and configured before execute is called.
	 */
	private SyncManager syncManager;
	private String currentSyncType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// analytics
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.synchronization);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		account = ElvalioAccount.getInstance(getApplicationContext());

		// Every row that needs an action is looked up by key, given the shared listener and has
		// its icon resized.
		syncNow = fragment.findPreference(SYNC_NOW);
		syncNow.setOnPreferenceClickListener(listener);
		resizeIcon(syncNow);

		profileSync = fragment.findPreference(PROFILE_SYNC);
		profileSync.setOnPreferenceClickListener(listener);
		resizeIcon(profileSync);

		zonesSync = fragment.findPreference(ZONES_SYNC);
		zonesSync.setOnPreferenceClickListener(listener);
		resizeIcon(zonesSync);

		workoutsSync = fragment.findPreference(WORKOUTS_SYNC);
		workoutsSync.setOnPreferenceClickListener(listener);
		resizeIcon(workoutsSync);

		googleFitSync = fragment.findPreference(GOOGLE_FIT_SYNC);
		googleFitSync.setOnPreferenceClickListener(listener);
		resizeIcon(googleFitSync);

		Preference partners = fragment.findPreference(VIEW_PARTNERS);
		partners.setOnPreferenceClickListener(listener);
		resizeIcon(partners);

		Preference dateReset = fragment.findPreference(SYNC_DATE_RESET);
		dateReset.setOnPreferenceClickListener(listener);
		resizeIcon(dateReset);

		Preference repair = fragment.findPreference(SYNC_REPAIR);
		repair.setOnPreferenceClickListener(listener);
		resizeIcon(repair);

		Preference deviceID = fragment.findPreference(REESTABLISH_DEVICE_ID);
		deviceID.setOnPreferenceClickListener(listener);
		resizeIcon(deviceID);

		Preference clearSyncQueue = fragment.findPreference(CLEAR_SYNC_QUEUE);
		clearSyncQueue.setOnPreferenceClickListener(listener);
		resizeIcon(clearSyncQueue);

		Preference backgroundSync = fragment.findPreference(TRIGGER_BACKGROUND_SYNC);
		backgroundSync.setOnPreferenceClickListener(listener);
		resizeIcon(backgroundSync);

		(fragment.findPreference(UPDATE_APP_PREFERENCES)).setOnPreferenceClickListener(listener);
		(fragment.findPreference(RESET_APP_PREFERENCES)).setOnPreferenceClickListener(listener);

		// remove the debug options on live builds
		if (!ElvalioAppBuild.isDebugBuild())
		{
			// The listeners are attached first and the two debug rows are then removed from their
			// category. On live builds those branches of the listener can no longer be reached.
			PreferenceCategory syncTools = (PreferenceCategory)fragment.findPreference(SYNC_TOOLS);
			syncTools.removePreference(fragment.findPreference(REESTABLISH_DEVICE_ID));
			syncTools.removePreference(fragment.findPreference(TRIGGER_BACKGROUND_SYNC));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AppAnalyticsManager.getInstance().trackPageView("/syncLog");

		// Refreshing here updates the summaries when the user comes back from screens such as
		// MyDataSync that can change the stored dates.
		refreshLastSyncDates();
	}

	// analytics
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// analytics
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

		// Removing the delegate here covers a Google Fit sync whose progress dialog was cancelled
		// and whose completion or error broadcast never arrived.
		ElvalioHealthClient.removeDelegate(healthClientDelegate);
	}

	//
	// handle up button
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			case android.R.id.home:
				finish();
				// Returns false after finish, so the up button simply closes this screen.
				return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the stored date strings from the account and turns each into a "last sync" summary. A
	 * null date leaves the summary of that row as it was.
	 */
	void refreshLastSyncDates()
	{
		// If workouts have never synced, only the sync-now summary is set here. The profile, zones
		// and Google Fit summaries are still refreshed below.
		if (account.getLastSyncDateForWorkout() == null)
		{
			syncNow.setSummary(getString(R.string.account_has_not_been_synced_yet));
		}
		else
		{
			String dateString = account.getLastSyncDateForWorkout();
			String summary;
			// This exact epoch string is shown as a reset notice instead of as a formatted date.
			if (dateString.equals("1970-01-01T00:00:00"))
			{
				summary = getString(R.string.sync_date_has_been_reset);
			}
			else
			{
				summary = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(dateString).toString());
			}
			syncNow.setSummary(summary);
			workoutsSync.setSummary(summary);
		}

		// The profile and zones rows have no reset case; their summary changes only when a date is
		// stored.
		if (account.getLastSyncDateForAccount() != null)
		{
			String dateString = account.getLastSyncDateForAccount();
			String summary = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(dateString).toString());
			profileSync.setSummary(summary);
		}

		if (account.getLastSyncDateForZones() != null)
		{
			String dateString = account.getLastSyncDateForZones();
			String summary = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(dateString).toString());
			zonesSync.setSummary(summary);
		}

		// Uses the upload date of the health entry list, falling back to its default when no
		// upload has happened.
		Date lastUploadSync = HealthEntryList.getInstance().getLastSync();

		if (lastUploadSync == null)
		{
			lastUploadSync = HealthEntryList.getInstance().getDefaultLastSync();
		}

		// The Date is formatted to a UTC string and parsed back, so this row is displayed the same
		// way as the account rows.
		String lastUploadSyncString = DateUtil.formatDateUTC(lastUploadSync);
		String googleFitSummary = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(lastUploadSyncString).toString());
		// Converts milliseconds to seconds for the cutoff check. For example, a Date of 0 ms gives
		// 0, which is at or below 1403679600, so the summary becomes "All History".
		long lastUploadWeekForLogic = lastUploadSync.getTime() / 1000;
		if (lastUploadWeekForLogic <= 1403679600)
		{
			googleFitSummary = "All History";
		}
		googleFitSync.setSummary(googleFitSummary);
	}

	//
	// preferences
	// - -------------------------------------------------------

	private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			DebugLog.i(TAG, "onPreferenceClick: " + preference.getKey());

			// Keys are compared with the constant on the left, so a preference without a key falls
			// through every branch and the click is still consumed.
			String key = preference.getKey();
			if (SYNC_NOW.equals(key))
			{
				onSyncNow();
			}
			else if (PROFILE_SYNC.equals(key))
			{
				onProfileRetry();
			}
			else if (ZONES_SYNC.equals(key))
			{
				onZonesRetry();
			}
			else if (WORKOUTS_SYNC.equals(key))
			{
				onWorkoutsRetry();
			}
			else if (GOOGLE_FIT_SYNC.equals(key))
			{
				onGoogleFitRetry();
			}
			else if (VIEW_PARTNERS.equals(key))
			{
				onViewPartners();
			}
			else if (SYNC_DATE_RESET.equals(key))
			{
				onSyncDateReset();
			}
			else if (SYNC_REPAIR.equals(key))
			{
				onSyncRepair();
			}
			else if (REESTABLISH_DEVICE_ID.equals(key))
			{
				onReestablishDeviceId();
			}
			else if (CLEAR_SYNC_QUEUE.equals(key))
			{
				onClearSyncQueue();
			}
			else if (TRIGGER_BACKGROUND_SYNC.equals(key))
			{
				// testing the background sync
				Toast.makeText(SyncLogActivity.this, R.string.added_job_will_run_within_the_next_minute, Toast.LENGTH_LONG).show();
				GoogleFitBackgroundJob.scheduleOnce(SyncLogActivity.this);
			}
			else if (RESET_APP_PREFERENCES.equals(key))
			{
				AppAnalyticsManager.getInstance().trackPageView("/resetAppPreferences");

				resetAppPreferences();
				// Every branch, including an unmatched key, returns true, so no click reaches the
				// default preference handling.
				return true;
			}
			else if (UPDATE_APP_PREFERENCES.equals(key))
			{
				AppAnalyticsManager.getInstance().trackPageView("/updateAppPreferences");

				updateAppPreferences();
				return true;
			}

			return true;
		}
	};

	//
	// different syncs
	// - -------------------------------------------------------
	public void onSyncNow()
	{
		// completely refresh your own account
		DebugLog.i(TAG, "onSyncNow()");
		// Unregistered users are sent to registration instead of starting a full sync; the same
		// check guards each sync row.
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		Intent syncNow = new Intent(SyncLogActivity.this, MyDataSync.class);
		startActivity(syncNow);
	}

	public void onProfileRetry()
	{
		DebugLog.i(TAG, "onProfileRetry()");
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		// While a sync runs, taps on this row are ignored.
		if (task == null)
		{
			syncManager = new SyncManager(getApplicationContext());
			// Each account sync row passes its own value to configure: 1 here, 4 for zones, 5 for
			// workouts and 6 for repair.
			syncManager.configure(1);
			currentSyncType = "Profile";
			// execute returns the task it was called on, so the cast is valid and the field holds
			// the running task.
			task = (SyncTask) new SyncTask().execute();
		}
	}

	public void onZonesRetry()
	{
		DebugLog.i(TAG, "onZonesRetry()");
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		if (task == null)
		{
			syncManager = new SyncManager(getApplicationContext());
			syncManager.configure(4);
			currentSyncType = "Zones";
			task = (SyncTask) new SyncTask().execute();
		}
	}

	public void onWorkoutsRetry()
	{
		DebugLog.i(TAG, "onWorkoutsRetry()");
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		if (task == null)
		{
			syncManager = new SyncManager(getApplicationContext());
			syncManager.configure(5);
			currentSyncType = "Workouts";
			task = (SyncTask) new SyncTask().execute();
		}
	}

	public void onGoogleFitRetry()
	{
		DebugLog.i(TAG, "onGoogleFitRetry()");
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		// Google Fit asks for confirmation in a dialog before any sync starts.
		uploadGoogleFitStep();
	}

	public void onViewPartners()
	{
		DebugLog.i(TAG, "onViewPartners()");

		// Partners can be viewed without a registration check.
		Intent partners = new Intent(SyncLogActivity.this, HealthPartnersActivity.class);
		startActivity(partners);
	}

	public void onSyncDateReset()
	{
		DebugLog.i(TAG, "onResetLastSyncDate()");
		// Clears the stored workout date and the cached health entries, then refreshes so the
		// summaries reflect the reset. It needs no registration and does not check whether a sync
		// is running.
		account.resetLastSyncDateForWorkout();
		HealthEntryList.getInstance().clear();
		refreshLastSyncDates();
	}

	public void onSyncRepair()
	{
		DebugLog.i(TAG, "onSyncRepair()");
		if (!account.hasRegistered())
		{
			sendUserToRegistration();
			return;
		}

		if (task == null)
		{
			syncManager = new SyncManager(getApplicationContext());
			syncManager.configure(6);
			currentSyncType = "Repair";
			task = (SyncTask) new SyncTask().execute();
		}
	}

	public void onClearSyncQueue()
	{
		DebugLog.i(TAG, "onClearSyncQueue()");
		// getInstance is called with this context before the static clearQueue; its return value
		// is not used.
		SyncQueue.getInstance(SyncLogActivity.this);
		SyncQueue.clearQueue();
	}

	public void onReestablishDeviceId()
	{
		DebugLog.i(TAG, "onReestablishDeviceId");
		Intent deviceId = new Intent(SyncLogActivity.this, UserReauthenticationActivity.class);
		// This flag is also set on the reauthentication launch in syncCompleted.
		deviceId.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(deviceId);
	}

	//
	// reset preferences
	// - -------------------------------------------------------
	private void resetAppPreferences()
	{
		DebugLog.i(TAG, "resetAppPreferences");
		// This local task hides the field of the same name, so resetting preferences never blocks
		// or unblocks the account sync rows.
		final AsyncTask task = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.clearing_preferences), getString(R.string.please_wait_));
			}

			@Override
			protected Boolean doInBackground(Object[] objects)
			{
				// clear and sync the preferences
				boolean cleared = AppPreferencesSync.onClearCustomAppPreferences();
				// Defaults are installed only after the custom preferences were cleared; a failed
				// clear reports an error without touching the defaults.
				if (!cleared)
				{
					// fail without installing defaults
					return false;
				}
				else
				{
					boolean installed = AppPreferencesSync.syncDefaultPreferences();
					return installed;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				AlertUtil.dismissProgress();

				if (result)
				{
					// clear the cached definitions
					ActivityTypeDefinitions.getInstance().clear();
					AppDefinition.getInstance().clear();

					// show success
					AlertUtil.show(SyncLogActivity.this, getString(R.string.success), getString(R.string.preferences_have_been_reset), null);
				}
				else
				{
					AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again), null);
				}
			}
		};
		task.execute();
	}

	private void updateAppPreferences()
	{
		// Unlike reset, this installs the default preferences without clearing custom ones first
		// and leaves the cached definitions in place.
		final AsyncTask task = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.checking_for_updates), getString(R.string.please_wait_));
			}

			@Override
			protected Boolean doInBackground(Object[] objects)
			{
				boolean installed = AppPreferencesSync.syncDefaultPreferences();
				if (!installed) return false;
				return installed;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				AlertUtil.dismissProgress();

				if (result)
				{
					// show success
					AlertUtil.show(SyncLogActivity.this, getString(R.string.success), getString(R.string.updated_preferences_to_v), null);
				}
				else
				{
					AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again_later), null);
				}
			}
		};
		task.execute();
	}

	//
	// support methods
	// - -------------------------------------------------------
	void sendUserToRegistration()
	{

		Toast.makeText(this, R.string.register_for_free_to_use_backup_syncing, Toast.LENGTH_LONG).show();
		startActivity(new Intent(SyncLogActivity.this, LaunchActivity.class));
	}

	//
	// google fit logic
	// - -------------------------------------------------------

	private ElvalioHealthClient.ElvalioHealthClientDelegate healthClientDelegate = new ElvalioHealthClient.ElvalioHealthClientDelegate() {
		@Override
		public BroadcastReceiver healthClientSyncCompleted()
		{
			return onCompletedBroadcastReceiver;
		}

		@Override
		public BroadcastReceiver healthClientSyncError()
		{
			return onErrorBroadcastReceiver;
		}

		@Override
		public BroadcastReceiver healthClientSyncStatus()
		{
			return onStatusBroadcastReceiver;
		}
	};

	private BroadcastReceiver onCompletedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receivers change dialogs and summaries, so each posts its work to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// set UI on post upload broadcast
					onUploadComplete();
				}
			});
		}
	};

	private BroadcastReceiver onErrorBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					AlertUtil.dismissProgress();
					ElvalioHealthClient.removeDelegate(healthClientDelegate);

					// set UI on error broadcast
					String errorMessage = intent.getStringExtra("message");
					AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again_later) + errorMessage, null);
				}
			});
		}
	};

	private BroadcastReceiver onStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Each status broadcast replaces the text of the open progress dialog.
					String statusMessage = intent.getStringExtra("status");
					AlertUtil.updateProgressMessage(statusMessage);
				}
			});
		}
	};

	private void uploadGoogleFitStep()
	{
		// Only the confirm button starts the upload; cancel just closes the dialog.
		AlertUtil.showWithCancel(SyncLogActivity.this,
				getString(R.string.google_fit_synchronization),
				getString(R.string.sync_google_fit_for_all_supported_health_metrics_etc),
				getString(R.string.lets_do_it), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						uploadGoogleFit();
					}
				},
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
	}

	private void uploadGoogleFit()
	{
		AlertUtil.showProgressWithCancel(SyncLogActivity.this, getString(R.string.google_fit_sync), getString(R.string.please_wait_), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel only closes the dialog. The delegate stays registered until a completion
				// or error broadcast removes it, or the screen is destroyed.
				dialog.dismiss();
			}
		});

		// The delegate is registered before fullSync starts, so that broadcasts sent during the
		// sync reach the receivers.
		ElvalioHealthClient.addDelegate(healthClientDelegate);

		ElvalioHealthClient.fullSync();
	}

	private void onUploadComplete()
	{
		// Closes the progress dialog, stops listening, and then shows the new Google Fit date
		// through refreshLastSyncDates.
		AlertUtil.dismissProgress();
		ElvalioHealthClient.removeDelegate(healthClientDelegate);

		// refresh dates when sync completes
		refreshLastSyncDates();
	}

	// -------------------------------------------------------
	// elvalio account syncing
	private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener
	{
		@Override
		protected void onPreExecute()
		{
			AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.synching), getString(R.string.please_wait_));
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// Passing this task as the listener routes step callbacks and completion back to this
			// screen.
			syncManager.beginSyncing(this);
			return null;
		}

		@Override
		public void syncStepComplete(SyncManager.SyncStep step, JSONObject data)
		{
			DebugLog.i(TAG, "syncStepComplete()");
		}

		@Override
		public void syncStepFailed(SyncManager.SyncStep step, String error)
		{
			DebugLog.i(TAG, "syncStepFailed(): " + error);
		}

		@Override
		public void syncCompleted(final boolean deviceIdExpired)
		{
			DebugLog.i(TAG, "syncCompleted()");
			runOnUiThread(new Runnable() {

						public void run()
						{
							AlertUtil.dismissProgress();
							// Clearing the field here lets the next account sync tap start a new
							// task.
							task = null;
							// currentSyncType names the sync in the message. Each sync row sets it
							// before its task starts.
							AlertUtil.show(SyncLogActivity.this, getString(R.string.sync_complete), String.format(getString(R.string.account_successfully_synced), currentSyncType), null);
							refreshLastSyncDates();

							// When the manager reports an expired device ID after a sync, the user
							// is sent to reauthentication right after the completion dialog.
							if (deviceIdExpired)
							{
								Intent deviceId = new Intent(SyncLogActivity.this, UserReauthenticationActivity.class);
								deviceId.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(deviceId);
							}
						}
					}

			);
		}

		@Override
		public void onSyncStatus(SyncStatusObject status)
		{

		}
	}


	@Override
	protected int getPreferencesXMLResource()
	{
		// The base activity builds the preference fragment from this resource, and it must contain
		// every key used in onCreate.
		return R.xml.sync_log;
	}
}
