/*
 * Runs an ordered list of SyncStep entries against the server, one request per step. configure or
 * addSyncStep fills the list, and beginSyncing resets the per-run flags and starts walking it
 * through syncNextStep. step builds the request from the step's JSONSync object according to its
 * sync type, sends it through HttpConnection and reads the response straight away. handleData
 * unwraps the "response" object, notifies the listener, passes the JSON back to the syncing object
 * and calls syncNextStep again. Because step and syncNextStep call each other, the whole list runs
 * as one recursive chain. syncStepIndex, isCancelling, session_expired and connection are shared
 * by all these methods.
 */
package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettingsSync;
import com.elvalio.kit.commerce.SubscriptionList;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.health.RestingPulseSync;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.targetzones.TargetHeartZoneSetListSync;
import com.elvalio.kit.workout.WorkoutHistory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Runs a list of sync steps against the server, one after another.
 *
 */
public class SyncManager implements HttpConnection.HttpListener {
	
	/**
	 * Set only by handleData on error code "1113". Once it is set, the remaining steps still send
	 * their requests, but their responses are no longer applied. beginSyncing clears it.
	 */
	private boolean session_expired = false; // if we sync and find the session is expired, we need to notify our modules in syncComplete()

	public static final String TAG = "SyncManager";


    private Context context;

    /**
     * Values accepted by configure; its switch maps each one to a configure* method. Any other
     * value adds no steps.
     */
    public static final int FULL_SYNC = 0;
    public static final int ACCOUNT_SYNC = 1;
	public static final int UPGRADES_SYNC = 2;
	public static final int AD_SETTINGS_SYNC = 3;
	public static final int ZONES_SYNC = 4;
	public static final int WORKOUTS_SYNC = 5;
	/** Syncs workouts one workout at a time */
	public static final int WORKOUTS_SYNC_SLOW = 6;

	// Sync types
	public static final int kSyncTypeGet = 1;
	public static final int kSyncTypeSend = 2;
	public static final int kSyncTypeGetListing = 3;

    /**
     * Position of the step now running. Because beginSyncing sets it to -1, the first increment in
     * syncNextStep lands on 0.
     */
    private int syncStepIndex;
    private ArrayList<SyncStep> syncStepArray;


    /**
     * Connection of the current step. step sets it to null first, so a step that sends nothing
     * leaves it null.
     */
    private HttpConnection connection;
    private boolean isCancelling;
    private boolean syncCompleteSent; // syncCompleted is reported once for each beginSyncing

    private SyncStatusObject syncStatus;
    private SyncStepListener syncListener;

	/**
	 * Shown as the "N of M" position in workout status text. Each counter is incremented just
	 * before a WorkoutHistory get or send step runs.
	 */
	private int getWorkoutNumber;
	private int totalWorkoutsToGet;
	private int sendWorkoutNumber;
	public int totalWorkoutsToSend;

	public int successCountWorkoutUpload, errorCountWorkoutUpload;
	
	
	// Sync status steps.
	// See the getSyncDesc for each type to set UI text updates
	public static final int SYNC_STEP_NONE				= 0;
	/**
	 * Step identifiers passed as the third argument of addSyncStep. Listeners receive them in the
	 * SyncStatusObject.
	 */
	public static final int SYNC_STEP_GET_ACCOUNT_INFO		= 1;
	public static final int SYNC_STEP_GET_SUBSCRIPTION_LIST		= 2;
	public static final int SYNC_STEP_SEND_SUBSCRIPTION_LIST		= 3;
	public static final int SYNC_STEP_GET_AD_SETTINGS = 4;
	public static final int SYNC_STEP_SEND_AD_SETTINGS = 5;
	public static final int SYNC_STEP_GET_WEIGHT_DATA = 6;
	public static final int SYNC_STEP_SEND_WEIGHT_DATA = 7;
	public static final int SYNC_STEP_GET_ZEO_DATA = 8;
	public static final int SYNC_STEP_START_ZEO_CLOUD_SYNC = 9;
	public static final int SYNC_STEP_COMPLETED = 10;
	public static final int SYNC_STEP_GET_WORKOUT_DATA = 11;
	public static final int SYNC_STEP_SEND_WORKOUT_DATA = 12;
	public static final int SYNC_STEP_GET_WORKOUT_SNAPSHOT_DATA = 13;
	public static final int SYNC_STEP_GET_BLOOD_PRESSURE_DATA = 14;
	public static final int SYNC_STEP_SEND_BLOOD_PRESSURE_DATA = 15;
	public static final int SYNC_STEP_SEND_ACCOUNT_INFO = 16;
	public static final int SYNC_STEP_SEND_DEVICE_INFO = 17;
	public static final int SYNC_STEP_GET_ZONES = 18;
	public static final int SYNC_STEP_SEND_ZONES = 19;
	public static final int SYNC_STEP_GET_DASHBOARDPREFS = 20;
	public static final int SYNC_STEP_SEND_DASHBOARDPREFS = 21;
	public static final int SYNC_STEP_GET_ROUTINES = 22;
	public static final int SYNC_STEP_SEND_ROUTINES = 23;
	public static final int SYNC_STEP_PICTURES_UPLOAD = 24;
	public static final int SYNC_STEP_WORKOUTS_WITH_PICTURES_UPDATE = 25;
	public static final int SYNC_STEP_GET_PACEZONES = 26;
	public static final int SYNC_STEP_SEND_PACEZONES = 27;
	public static final int SYNC_STEP_GET_FITBIT_ACTIVITIES = 28;

	/** This is the callback for when the sync manager has finished syncing. The parameter passed back is the session status.
	 * If the session has expired a 1113 error code was returned from the server. If this is true you should only log in and
	 * sync the account object. */
	public static interface SyncStepListener{
		/**
		 * syncStepFailed comes from handleError. syncStepComplete comes from handleData, or from
		 * step with null JSON when there was nothing to send. onSyncStatus fires before each step
		 * runs.
		 */
		public void syncStepFailed(SyncStep syncStep, String error);
		public void syncStepComplete(SyncStep syncStep, JSONObject jObj);
		public void syncCompleted(boolean session_expired);
		public void onSyncStatus(SyncStatusObject syncStatus);
	}

	// SyncStep Class
	public class SyncStep {
		
		JSONSync syncObject;
		int syncType;
		private int syncStep;
		
		/**
		 * Returns this so calls can be chained; addSyncStep ignores the result.
		 */
		SyncStep initWithSyncingObject(JSONSync obj, int syncT, int ss) {
			if (this == null)
				return null;
			syncObject = obj;
			syncType = syncT;	
			setSyncStep(ss);
			return this;
		}

		public int getSyncStep() {
			return syncStep;
		}

		public void setSyncStep(int syncStep) {
			this.syncStep = syncStep;
		}
	}
	
	public SyncManager(Context ct) {
        // Keeps the application context, which this class uses only for string resources and for
        // singleton lookups.
        context = ct.getApplicationContext();
        syncStepArray = new ArrayList<SyncStep>();
		syncStatus = new SyncStatusObject();
	}
	
	public void addSyncStep(JSONSync obj, int syncType, int syncStep) {
        SyncStep step = new SyncStep();
		step.initWithSyncingObject(obj, syncType, syncStep);
		syncStepArray.add(step);
	}

	public void insertSyncStep(JSONSync obj, int syncType, int syncStep) {
        SyncStep step = new SyncStep();
		step.initWithSyncingObject(obj, syncType, syncStep);
		// Inserts right after the current step so it runs next. Example: with the step at index 2
		// running in a five-step list, the new step goes to index 3. An index greater than the
		// list size makes ArrayList.add throw IndexOutOfBoundsException.
		syncStepArray.add(syncStepIndex + 1, step);
	}
	
	public void addSyncStep(SyncStep step) {
		syncStepArray.add(step);
	}

	/**
	 * configure only appends, so a reused manager runs its old steps again unless they are cleared
	 * first.
	 */
	public void clearAllSyncSteps() {
		syncStepArray.clear();
	}
	
	/**
	 * The listener must be non-null, because sendActivityStatus calls it before the first request.
	 * The workout position counters are not reset here.
	 */
	public void beginSyncing(SyncStepListener listener) {
		DebugLog.i(TAG, "beginSyncing");
		
		// reset counters
		successCountWorkoutUpload = 0;
		errorCountWorkoutUpload = 0;
		session_expired = false;
		
		isCancelling = false;
		syncCompleteSent = false;

        syncListener = listener;
        
        syncStepIndex = -1;
        
        syncNextStep();
	}

	/**
	 * Clears the shared status object before setting the step, whereas sendActivityStatus keeps
	 * its other fields. The listener gets the same SyncStatusObject instance on every call.
	 */
	void sendSyncStepStatus(int step) {
		syncStatus.clear();
		syncStatus.setSyncStep(step);
		syncListener.onSyncStatus(syncStatus);
	}

	void sendActivityStatus(String statusText, int step) {
		syncStatus.setSyncActivityDesc(statusText);
		syncStatus.setSyncStep(step);
		syncListener.onSyncStatus(syncStatus);
	}

	/**
	 * syncNextStep sees isCancelling and goes straight to syncComplete, so the listener hears
	 * syncCompleted right away. The open request is then aborted; the step that made it ends
	 * without a second syncCompleted.
	 */
	public void cancelSync() {
		DebugLog.i(TAG, "cancelSync()");
		
		// Taken before syncNextStep runs, so that the request already in flight is the one that
		// gets cancelled.
		HttpConnection tmpConn = connection;
		
		// Must be set before syncNextStep so that it reports completion instead of starting a
		// step. onHttpError, handleData and handleError all check this flag, so the aborted
		// request reports nothing more.
		isCancelling = true;
		
		syncNextStep();

		if (tmpConn != null) {
			tmpConn.cancel();
		}
	}
	
	void syncComplete() {
		// syncCompleted fires at most once per beginSyncing, even if both cancelSync and the
		// normal end of the list reach this point.
		if(syncListener != null && !syncCompleteSent) {
			syncCompleteSent = true;
			syncListener.syncCompleted(session_expired);
		}
	}
	
	void syncNextStep() {

        syncStepIndex++;
        // With an empty list, index 0 is not below size 0, so syncCompleted fires at once.
        if( syncStepIndex < syncStepArray.size() && !isCancelling ) {

            SyncStep curStep = syncStepArray.get(syncStepIndex);
            
            // WorkoutHistory steps get counted status text. Example: getWorkoutNumber 2 and
            // totalWorkoutsToGet 5 becomes "… 3 of 5". The listing type shows fixed text, and
            // every other object supplies its own getSyncDesc.
            if( curStep.syncObject instanceof WorkoutHistory ){
            	if( curStep.syncType == kSyncTypeGet ){
            		DebugLog.i(TAG, "Getting Workout " + getWorkoutNumber);
            		getWorkoutNumber++;
            		sendActivityStatus(String.format(Locale.getDefault(), "%s %d of %d", context.getString(R.string.retrieving_workout),
						getWorkoutNumber, totalWorkoutsToGet), curStep.getSyncStep());
            	}
            	else if( curStep.syncType == kSyncTypeSend ){
            		DebugLog.i(TAG, "Sending Workout " + sendWorkoutNumber);
            		sendWorkoutNumber++;
            		sendActivityStatus(String.format(Locale.getDefault(), "%s %d of %d", context.getString(R.string.sending_workout),
						sendWorkoutNumber, totalWorkoutsToSend), curStep.getSyncStep());
            	}
				else {
            		DebugLog.i(TAG, "Get Workout Listing");
            		sendActivityStatus("Retrieving Listing...", curStep.getSyncStep());
            	}
            }
            else{
            	DebugLog.i(TAG, "syncing other object");
        		sendActivityStatus(curStep.syncObject.getSyncDesc(), curStep.getSyncStep());
            }
			
            // step calls back into syncNextStep, directly or through handleData, so the stack
            // grows by one level for each step in the list.
            step(curStep);
            
        }else {
    		syncComplete();
        }
        
		return;
	}
	
	void step(SyncStep step) {  // connect to the server and complete the http request
		
		DebugLog.i(TAG, "inside sync step");
		
		String urlString = null;
		Object sendJSON = null;
		
		JSONSync stepSyncingObject = step.syncObject;

		connection = null;
		
		if( stepSyncingObject != null ){
			
			if( step.syncType == kSyncTypeGet ){
				urlString = stepSyncingObject.urlStringForGet();
				sendJSON = stepSyncingObject.jsonForGetRequest();
			}
			else if( step.syncType == kSyncTypeSend ){
				urlString = stepSyncingObject.urlStringForSend();
				sendJSON = stepSyncingObject.jsonForSendRequest();
			}
			else if( stepSyncingObject instanceof WorkoutHistory ){
				urlString = stepSyncingObject.urlStringForGet();
				sendJSON = stepSyncingObject.jsonForGetRequest();
			}
			
			
			// Check for a nil request
			if( sendJSON == null ){
				DebugLog.i(TAG, "SyncStep request is null, skipping this step");
				syncListener.syncStepComplete(step, null);
			}	
			else {
				connection = new HttpConnection(this);
				// The third argument is true only when the payload is a File rather than a JSON
				// object.
				connection.request(urlString, sendJSON, sendJSON instanceof File);
			}
		}
		
		

		// Also skips reading the response if cancelSync ran while the request was being made.
		if( connection == null || isCancelling ){
			syncNextStep();
		}else {
			DebugLog.i(TAG, "handling the connection response");
			
			HttpResponse httpResponse = connection.getResponse();
			// A null response moves to the next step without calling syncStepComplete.
			if(httpResponse == null)
				syncNextStep();
			else
				handleData(httpResponse);
			
		}
	}
	
	@Override
	public void onHttpError(String string) {
		// Only reports the failure through handleError; it does not itself move to the next step.
		if(!isCancelling){
			
			DebugLog.e(TAG, "HTTP ERROR: " + string);
		
			handleError(string);		
		}
	}

	@Override
	public void onConnectionEstablished() {}





	/**
	 * Every path through this method ends in exactly one syncNextStep call, even when cancelling.
	 * In that case syncComplete's guard keeps the completion report to one.
	 */
	void handleData(HttpResponse response) {
		
		if(!isCancelling){
			
			// syncStepIndex still points at the step whose request produced this response.
			SyncStep step = syncStepArray.get(syncStepIndex);
			JSONSync syncingObject = step.syncObject;
			
			String resp = null;
			try {
				resp = HttpConnection.getStringFromResponse(response);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if( resp == null ){
				DebugLog.e(TAG, "handleData() failed with retrieving data from response");
				syncNextStep();
				return;
			}
			else{
				JSONObject jsonObj = JSONUtils.getJSONObjectFromString(resp);
				// The payload is expected under a top-level "response" key. If that key is missing
				// or the text won't parse, the step is skipped without notifying the listener.
				jsonObj = JSONUtils.getJSONObject(jsonObj, "response");
				if( jsonObj == null ){
					DebugLog.e(TAG, "handleData() found no response object");
					syncNextStep();
					return;
				}

				// Only code "1113" changes behaviour. Any other error is logged, and the JSON
				// still goes to the listener and the syncing object like a normal response.
				if (jsonObj.has("error")) { // there is an error
					JSONObject errorObj = JSONUtils.getJSONObject(jsonObj, "error");
					String error_code = JSONUtils.getString(errorObj, "code");
					String message = JSONUtils.getString(errorObj, "message");
					DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", error_code, message));

					// 1113: session expired
					if (error_code.equals("1113"))
						session_expired = true;
				}

				// if we are here, we did retrieve data.
				
				syncListener.syncStepComplete(step, jsonObj);
				
				// After a session expiry, including one just detected in this response, the
				// syncing object never receives the response.
				if( !session_expired ){
					if( step.syncType ==  kSyncTypeGet ){
						syncingObject.responseFromGet(jsonObj);
					}
					else if( step.syncType ==  kSyncTypeSend ){
						syncingObject.responseFromSend(jsonObj);
					}
					else if( syncingObject instanceof WorkoutHistory ){
						syncingObject.responseFromGet(jsonObj);
					}
				}
			}
			
		}
		
		syncNextStep();
	}
	
	void handleError(String statusCode) {
		
		if(!isCancelling){
			// Uses the current index, so it must run before syncNextStep advances past the failed
			// step.
			SyncStep step = syncStepArray.get(syncStepIndex);
			
			syncListener.syncStepFailed(step, statusCode);
		}
		
	}

	/**
	 * Only appends steps and clears the cancel flag; nothing runs until beginSyncing is called.
	 */
	public void configure(int syncType) {

		isCancelling = false;
		
		switch (syncType) {
		case FULL_SYNC:
			configureFullSync();
			break;
		case ACCOUNT_SYNC:
			configureAccountSync();
			break;
		case UPGRADES_SYNC:
			configureUpgradesSync();
			break;
		case AD_SETTINGS_SYNC:
			configureAdSettingsSync();
			break;
		case ZONES_SYNC:
			configureZonesSync();
			break;
		case WORKOUTS_SYNC:
			configureWorkoutsSync();
			break;
		case WORKOUTS_SYNC_SLOW:
			configureWorkoutsSyncSlow();
			break;
		default:
			break;
		}
	}

	void configureFullSync() {
		// Order of the full sync: account send then get, subscription list, ad settings get and
		// send, zones get and send, resting pulse get, and finally the workout listing.
		addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_ACCOUNT_INFO);
		
		addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeGet, SYNC_STEP_GET_ACCOUNT_INFO);
		
		SubscriptionList supportedItems = new SubscriptionList(context);
		supportedItems.setSyncManager(this);
		addSyncStep(supportedItems, kSyncTypeGet, SYNC_STEP_GET_SUBSCRIPTION_LIST);
		
		addSyncStep(AdSettingsSync.getInstance(context), kSyncTypeGet, SYNC_STEP_GET_AD_SETTINGS);
		addSyncStep(AdSettingsSync.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_AD_SETTINGS);
		

		TargetHeartZoneSetListSync targetZoneList = new TargetHeartZoneSetListSync(context);
		addSyncStep(targetZoneList, kSyncTypeGet, SYNC_STEP_GET_ZONES);
		addSyncStep(targetZoneList, kSyncTypeSend, SYNC_STEP_SEND_ZONES);

		addSyncStep(RestingPulseSync.getInstance(context), kSyncTypeGet, SYNC_STEP_GET_BLOOD_PRESSURE_DATA);

		WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
		workoutHistory.syncMethod = 0; // basic activity sync
		workoutHistory.setSyncManager(this);
		addSyncStep(workoutHistory, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);

		// These lists are cleared as soon as configure runs, before any step has contacted the
		// server.
		ActivitySummaryList.getInstance(context).clear();
		ActivityBestsList.getInstance(context).clear();
		GroupList.getInstance().clear();
	}

	void configureAccountSync() {
		// Runs get before send, the reverse of the account order in configureFullSync.
		addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeGet, SYNC_STEP_GET_ACCOUNT_INFO);
		addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_ACCOUNT_INFO);
	}

	void configureUpgradesSync() {
		SubscriptionList supportedItems = new SubscriptionList(context);
		supportedItems.setSyncManager(this);
		addSyncStep(supportedItems, kSyncTypeGet, SYNC_STEP_GET_SUBSCRIPTION_LIST);
	}

	void configureAdSettingsSync() {
		addSyncStep(AdSettingsSync.getInstance(context), kSyncTypeGet, SYNC_STEP_GET_AD_SETTINGS);
		addSyncStep(AdSettingsSync.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_AD_SETTINGS);
	}
	
	void configureZonesSync() {
		TargetHeartZoneSetListSync targetZoneList = new TargetHeartZoneSetListSync(context);
		addSyncStep(targetZoneList, kSyncTypeGet, SYNC_STEP_GET_ZONES);
		addSyncStep(targetZoneList, kSyncTypeSend, SYNC_STEP_SEND_ZONES);
	}

	void configureWorkoutsSync() {
		WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
		workoutHistory.syncMethod = 0; // basic activity sync
		workoutHistory.setSyncManager(this);
		addSyncStep(workoutHistory, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);
	}

	void configureWorkoutsSyncSlow() {
		WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
		workoutHistory.syncMethod = 1; // one workout at a time
		workoutHistory.setSyncManager(this);
		addSyncStep(workoutHistory, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);
	}
}
