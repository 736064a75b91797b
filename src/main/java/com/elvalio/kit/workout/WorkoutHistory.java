/*
 * Keeps the device's workout history as two lists of workout summaries: local ones still waiting
 * to be uploaded, and ones known to be in the cloud. Each summary is stored as Gson JSON in a
 * SharedPreferences file under its workout id, and two JSON arrays of ids record which list each
 * summary belongs to. getInstance loads this state once and caches it as a singleton. Mutators
 * change the in-memory list, store the summary, then call save to rewrite the id arrays. As a
 * JSONSync, it requests server changes since a date and applies the delete, add and update
 * actions, then queues local workouts and uploads the head of that queue one step at a time,
 * moving each uploaded summary to the cloud list under its server id.
 */
package com.elvalio.kit.workout;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.app.R;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.JSONSync;
import com.elvalio.kit.weblocker.SyncManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that provides access to the workout history.
 * 
 */
public class WorkoutHistory implements JSONSync {

  /**
   * Name of the SharedPreferences file that holds both id lists and every summary, each summary
   * keyed by its workout id.
   */
  private static final String WORKOUT_HISTORY_CACHE = "digifit_workout_history_file";
  
  /**
   * Key under which save writes a Gson array of the ids in localWorkouts.
   */
  private static final String LOCAL_WORKOUTS_ID_LIST = "local_workouts_ids";
  
  /**
   * Key under which save writes a Gson array of the ids in cloudWorkouts.
   */
  private static final String CLOUD_WORKOUTS_ID_LIST = "cloud_workouts_ids";

  /**
   * Cached singleton, set by getInstance and reset to null by clear.
   */
  private static WorkoutHistory instance;

  private SharedPreferences sp;

  /**
   * Set to true by updateLocalWorkout, updateCloudWorkout and removeLocalWorkout; only setChanged
   * puts it back to false.
   */
  private boolean  changed = false;

  private Context context = null;

  /**
   * Receives the upload step count, the queued sync steps and the success and error counters.
   * addSendWorkoutSyncSteps dereferences it directly, so it must be set before responseFromGet
   * runs.
   */
  private SyncManager syncManager;
  
  private ArrayList<WorkoutSummary> localWorkouts; // workouts stored on this device that are pending upload

  private ArrayList<WorkoutSummary> cloudWorkouts; // workouts known to be stored in the cloud

  /**
   * FIFO queue of full workouts to upload. Index 0 is the workout the current send step handles,
   * and every path through responseFromSend past its error check removes that head.
   */
  private ArrayList<Workout> workoutsToUpload;
  
  private static final String TAG = "WorkoutHistory";

  /**
   * Compared only against SYNCMETHOD_SLOW; any other value takes the last-sync-date path in
   * jsonForGetRequest and addSendWorkoutSyncSteps.
   */
  public int syncMethod;

  /**
   * Sync method: fetch workouts changed since the last sync date
   */
  public static final int SYNCMETHOD_LASTSYNCDATE = 0;

  /**
   * Sync method: fetch all workouts starting from the minimum date
   */
  public static final int SYNCMETHOD_SLOW = 1; 

  /**
   * API path that DeviceConfig turns into the URL for fetching server changes.
   */
  public static final String WORKOUT_GET_BY_TIMESTAMP = "workout/get_by_timestamp";

  /**
   * API path that DeviceConfig turns into the URL for uploading one workout.
   */
  public static final String WORKOUT_UPLOAD = "workout/upload";

  /**
   * FileUtil directory holding per-workout files named by workout id, plus the temporary streaming
   * files that are deleted after a successful upload.
   */
  public static final String WORKOUTS_STORAGE = "workouts";
  
  
  /**
   * Private constructor to access workout history
   */
  private WorkoutHistory(Context context) {
    super();
    // The application context is kept because this object lives on in a static field for the life
    // of the process.
    this.context = context.getApplicationContext();
    // Mode 0 is MODE_PRIVATE.
    this.sp = context.getSharedPreferences(WORKOUT_HISTORY_CACHE, 0);

    localWorkouts = new ArrayList<WorkoutSummary>();
    cloudWorkouts = new ArrayList<WorkoutSummary>();
    workoutsToUpload = new ArrayList<Workout>();
  }

  
  /**
   * Method to return a cached instance or to create one. 
   * @param context 
   * @return WorkoutHistory object
   */
  public static WorkoutHistory getInstance(Context context) {
    // load returns null when no ids are stored, and then a blank history is created. Either way
    // the result is cached, so the context passed to later calls is ignored.
    if (instance == null) {
      instance = load(context);
      if (instance == null) {
        instance = new WorkoutHistory(context);
      }
    }
    return instance;
  }

  /**
   * This method stores the WorkoutHistory object in shared preferences.  
   * Save Workout History device and cloud workout IDs
   */
  public static void save() {
    // There is nothing to persist before the singleton exists.
    if (instance == null) {
      return;
    }
    
    String[] localWorkoutIds;
    String[] cloudWorkoutIds;

    WorkoutSummary summary;
    
    // A null entry is logged and its slot in the array is left null.
    localWorkoutIds = new String[instance.localWorkouts.size()];
    for (int i = 0; i < instance.localWorkouts.size(); i++) {
      summary = (WorkoutSummary) instance.localWorkouts.get(i);
      if (summary != null) {
        localWorkoutIds[i] = summary.workoutId;
      } else {
        DebugLog.e(TAG, "null workout in the local workouts cache");
      }
    }

    cloudWorkoutIds = new String[instance.cloudWorkouts.size()];
    for (int i = 0; i < instance.cloudWorkouts.size(); i++) {
      summary = (WorkoutSummary) instance.cloudWorkouts.get(i);
      if (summary != null) {
        cloudWorkoutIds[i] = summary.workoutId;
      } else {
        DebugLog.e(TAG, "null workout in the cloud workouts cache");
      }
    }
    
    Gson gson = new Gson();
    // Each call commits on its own, so the two id lists are written in two separate commits.
    instance.putStringValueForKey(LOCAL_WORKOUTS_ID_LIST, gson.toJson(localWorkoutIds));
    instance.putStringValueForKey(CLOUD_WORKOUTS_ID_LIST, gson.toJson(cloudWorkoutIds));
  }

  /**
   * Method to load WorkoutHistory from the storage
   * @param context
   * @return WorkoutHistory
   */
  public static WorkoutHistory load(Context context) {
    WorkoutHistory workoutHistory = new WorkoutHistory(context);
    
    Gson gson = new Gson();
    
    // getString gives null for an absent key, and Gson returns null for null input, so a missing
    // list becomes a null array.
    String localWorkoutIdList = workoutHistory.getStringValueForKey(LOCAL_WORKOUTS_ID_LIST);
    DebugLog.i(TAG, "Local Workout Ids: " + localWorkoutIdList);
    String[] localWorkoutIds = gson
            .fromJson(localWorkoutIdList, String[].class);
    
    String cloudWorkoutIdList = workoutHistory.getStringValueForKey(CLOUD_WORKOUTS_ID_LIST);
    DebugLog.i(TAG, "Cloud Workout Ids: " + cloudWorkoutIdList);
    String[] cloudWorkoutIds = gson.fromJson(cloudWorkoutIdList, String[].class);
    
    
    
    // Returns null when neither list has any ids, which makes getInstance build a blank history
    // instead.
    if ((localWorkoutIds != null && localWorkoutIds.length != 0) || 
        (cloudWorkoutIds != null && cloudWorkoutIds.length != 0)) {
      
      WorkoutSummary summary = null;
      
      for (int i = 0; i < localWorkoutIds.length; i++) {
        // An id whose stored summary is missing or unparseable is dropped, so the next save writes
        // the shorter list.
        summary = workoutHistory.getWorkoutSummaryFromStorageById(localWorkoutIds[i]);
        if (summary != null) {
          workoutHistory.localWorkouts.add(summary);
        }
      }
      
      for (int i = 0; i < cloudWorkoutIds.length; i++) {
        summary = workoutHistory.getWorkoutSummaryFromStorageById(cloudWorkoutIds[i]);
        if (summary != null) {
          workoutHistory.cloudWorkouts.add(summary);
        }
      }
      
      
      
      return workoutHistory;
    }
    return null;
  }

  /**
   * This method will clear out the static instance and remove the object from
   * the storage as well.
   */
  public void clear() {
    // Clearing erases the whole preferences file, both id lists and every stored summary, but not
    // the files under WORKOUTS_STORAGE. The next getInstance call finds no ids and starts a blank
    // history.
    if (instance != null) {
      instance = null;
      SharedPreferences.Editor editor = sp.edit();
      editor.clear();
      editor.commit();
    }
  }
  
  
  
  /**
   * Must be called before a sync delivers its get response, because queueing uploads writes to
   * this manager.
   */
  public void setSyncManager(SyncManager syncManager) {
    this.syncManager = syncManager;
    
  }

  
  /**
   * Add a workout completed on this device to the workout history, marked as
   * pending upload.
   */
  public void addWorkout(Workout workout) {
    DebugLog.i(TAG, "adding workout completed on this device with id = " + workout.getWorkoutId());

    // if workout with this id already exists, remove it first.
    String workoutId = workout.getWorkoutId();
    // The check reads storage rather than the local list. If the id is only in the cloud list,
    // removeLocalWorkout removes and deletes nothing, but it still saves and marks the history
    // changed.
    if (workoutId != null && getWorkoutSummaryFromStorageById(workoutId) != null) {
      removeLocalWorkout(workoutId);
    }
    
    WorkoutSummary newSummary = new WorkoutSummary();
    newSummary.fillValuesWithWorkout(workout);
    // "PUpload" marks a workout pending upload. jsonForSendRequest turns invalid or error statuses
    // back into this value before sending.
    newSummary.status = "PUpload";

    // Order matters for a reload: the summary joins the list, its JSON is stored under its id,
    // then save writes the id arrays that load reads.
    localWorkouts.add(newSummary);
    storeWorkoutSummary(newSummary);
    save();
  }

  /**
   * There is a different method for adding a workout to the history from the
   * cloud
   * 
   * @param workout
   */
  public void updateLocalWorkout(Workout workout) {
    if (workout == null) {
      DebugLog.e(TAG, "Null workout!!");
      return;
    }
    DebugLog.i(TAG, "updating local workout with id = " + workout.getWorkoutId());

    // Looks only in the local list, so the workout must already be pending upload.
    WorkoutSummary summary = getLocalWorkoutById(workout.getWorkoutId());

    summary.fillValuesWithWorkout(workout);

    // Update the workout summary
    storeWorkoutSummary(summary);
    save();

    setChanged(true);
  }
  
  /**
   * responseFromGet calls this for both "A" and "U" actions with saveHistory false, so the id
   * arrays are written once after the whole batch.
   */
  void addWorkoutFromCloud(JSONObject jsonObject, boolean saveHistory) {
    String workoutId = JSONUtils.getString(jsonObject, "id");

    // if workout with this id already exists, remove it first.
    if (workoutId != null && getWorkoutSummaryFromStorageById(workoutId) != null) {
      DebugLog.i(TAG, "a workout exists with this id, removing it...");
      // This only drops the id from cloudWorkouts. The stored JSON under the same key is
      // overwritten by storeWorkoutSummary below.
      removeCloudWorkout(workoutId, saveHistory);
    }
    DebugLog.i(TAG, "adding workout from cloud to device history with id = " + workoutId);

    WorkoutSummary newSummary = new WorkoutSummary();
    newSummary.fillValuesWithJsonDictionary(jsonObject);
    // An empty status marks a summary that matches the server.
    newSummary.status = "";

    cloudWorkouts.add(newSummary);
    storeWorkoutSummary(newSummary);
    if (saveHistory) {
      save();
    }
  }  
  
  
  /**
   * Replaces any cloud summary with this id by a fresh one built from the workout, stored, saved
   * and flagged as changed.
   */
  public void updateCloudWorkout(Workout workout) {
    DebugLog.i(TAG, "updating cloud workout summary with id = " + workout.getWorkoutId());
    
    // if workout with this id already exists, remove it first.
    String workoutId = workout.getWorkoutId();
    if (workoutId != null && getWorkoutSummaryFromStorageById(workoutId) != null) {
      removeCloudWorkout(workoutId, true);
    }
    
    WorkoutSummary newSummary = new WorkoutSummary();
    newSummary.fillValuesWithWorkout(workout);
    newSummary.status = "";
    
    cloudWorkouts.add(newSummary);
    storeWorkoutSummary(newSummary);
    save();

    setChanged(true);    
  }

  
  public boolean removeLocalWorkout(String workoutId) {
    boolean removed = false;
    
    // Only the first matching summary is removed, then the file named by the id is deleted from
    // WORKOUTS_STORAGE.
    for(int i = 0; i < localWorkouts.size(); i++) {
      if((localWorkouts.get(i) != null) && (localWorkouts.get(i).workoutId.equals(workoutId))) {
        localWorkouts.remove(i);
        removed = true;
        break;
      }
    }
    
    if(removed) {
      DebugLog.i(TAG, "deleting local workout");
      FileUtil.deleteFile(context, WORKOUTS_STORAGE, workoutId);
    }
    
    // The save and the changed flag happen even when no summary matched.
    save();
    
    // Consider the workout history changed
    setChanged(true);
    return removed;
  }
  
  public boolean removeCloudWorkout(String workoutId, boolean shouldSave) {
    DebugLog.i(TAG, "removing a cloud workout summary from device workout history");
    boolean removed = false;    
    
    
    for(int i = 0; i < cloudWorkouts.size(); i++) {
      // Removes only the first match. The summary's JSON stays stored under its id, and no workout
      // file is deleted here.
      if(cloudWorkouts.get(i).workoutId.equals(workoutId)) {
        cloudWorkouts.remove(i);
        removed = true;
        break;
      }
    }
    if(shouldSave) {
      save();
    }
    
    return removed;
    
  }
  
  public ArrayList<WorkoutSummary> getLocalWorkouts() {
    // Returns the live list, so changes a caller makes alter the history without being saved.
    return localWorkouts;
  }
  
  public WorkoutSummary getLocalWorkoutById(String workoutId) {
    for (WorkoutSummary ws : localWorkouts) {
      if (workoutId.equals(ws.workoutId)) {
        return ws;
      }
    }
    return null;    
  }
    
  public ArrayList<WorkoutSummary> getCloudWorkouts() {
    return cloudWorkouts;
  }

  public WorkoutSummary getCloudWorkoutById(String workoutId) {
    for (WorkoutSummary ws : cloudWorkouts) {
      if (workoutId.equals(ws.workoutId)) {
        return ws;
      }
    }
    return null;    
  }
  
  /**
   * The cloud list is searched first, so a cloud summary wins when the same id is in both lists.
   */
  public WorkoutSummary getWorkoutById(String workoutId) {
    for (WorkoutSummary ws : cloudWorkouts) {
      if (workoutId.equals(ws.workoutId)) {
        return ws;
      }
    }

    for (WorkoutSummary ws : localWorkouts) {
      if (workoutId.equals(ws.workoutId)) {
        return ws;
      }
    }
    
    return null;
  }  
  
  public WorkoutSummary getTheFirstWorkout() {
    ArrayList<WorkoutSummary> ret = sortedWorkouts();
    
    if (ret.isEmpty()) {
      return null;
    }
    // sortedWorkouts orders newest first, so the last element is the oldest. With starts on the
    // 1st, 5th and 9th, this returns the one from the 1st.
    return (WorkoutSummary) ret.get(ret.size() - 1);
  }

  public WorkoutSummary getTheLastWorkout() {
    ArrayList<WorkoutSummary> ret = sortedWorkouts();
    if (ret.isEmpty()) {
      return null;
    }

    // Index 0 holds the newest start time.
    return (WorkoutSummary) ret.get(0);
  }

  public ArrayList<WorkoutSummary> getAllWorkouts() {
    // A new list is built on each call, local summaries before cloud ones. An id present in both
    // lists appears twice and is counted twice by getNumberOfWorkouts.
    ArrayList<WorkoutSummary> all = new ArrayList<WorkoutSummary>();
    all.addAll(localWorkouts);
    all.addAll(cloudWorkouts);
    
    return all;
  }
  
  public int getNumberOfWorkouts(){
    ArrayList<WorkoutSummary> ret = getAllWorkouts();
    return ret.size();
  }
  
  public ArrayList<WorkoutSummary> sortedWorkouts() {
    // Sort the workouts in the descending order
    if (getAllWorkouts().isEmpty()) {
      return new ArrayList<WorkoutSummary>();
    }

    // Collections.sort is stable, so summaries with equal start times keep their
    // local-before-cloud order.
    ArrayList<WorkoutSummary> ret = getAllWorkouts();

    // use the Comparator interface to sort the workout summaries by
    // start date from latest to earliest
    Collections.sort(ret, new Comparator<WorkoutSummary>() {

      public int compare(WorkoutSummary workout1, WorkoutSummary workout2) {
        // Null summaries or start times compare as equal instead of throwing, so they stay near
        // their original positions.
        if (workout1 == null || workout2 == null) {
          DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout summaries null: " + workout1 + " and " + workout2);
          return 0;
        }
        if (workout1.startTime == null || workout2.startTime == null) {
          DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout start times null: " + workout1 + " and " + workout2);
          return 0;
        }
        
        // Swapping the arguments gives descending order. For starts at 10:00 and 09:00, the 09:00
        // compareTo the 10:00 is negative, so 10:00 sorts first.
        return workout2.startTime.compareTo(workout1.startTime);
      }

    });

    return ret;
  }

  public boolean hasCompletedAssessments() {
    ArrayList<WorkoutSummary> ret = getAllWorkouts();

    boolean hasCompletedAssessments = false;
    // True if any summary, local or cloud, is a completed assessment.
    for (int i = 0; i < ret.size(); i++) {
      WorkoutSummary summary = ret.get(i);
      if (summary.isCompletedAssessment) {
        hasCompletedAssessments = true;
      }
    }
    return hasCompletedAssessments;
  }

  public boolean isChanged() {
    return this.changed;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }
  
  
  /**
   * This method is to retrieve WorkoutSummary object from the storage
   * based on the workoutId
   * 
   * @param workoutId
   * @return
   */
  public WorkoutSummary getWorkoutSummaryFromStorageById(String workoutId) {
    // Retrieve the JSON string of the workout summary
    String workoutSummaryJson = getStringValueForKey(workoutId);
    // An id with no stored entry yields null.
    if (workoutSummaryJson == null) {
      return null;
    }

    // Parse the JSON string
    Gson gson = new Gson();
    WorkoutSummary summary = null;
    try {
      // Malformed stored JSON is logged and treated as if the summary were absent.
      summary = gson.fromJson(workoutSummaryJson, WorkoutSummary.class);
    } catch (JsonSyntaxException jse) {
      DebugLog.e(TAG, "getWorkoutbyId: JsonSyntaxException: returning null)");
      summary = null;
    }

    // return the workout summary
    return summary;
  }
  
  
  /**
   * This will be the method to store the workout summary into preferences
   * 
   * @param summary
   */
  void storeWorkoutSummary(WorkoutSummary summary) {
    Gson gson = new Gson();
    // The summary is keyed by its workoutId, so storing it again under the same id overwrites the
    // earlier JSON.
    putStringValueForKey(summary.workoutId, gson.toJson(summary, WorkoutSummary.class));
  }  

  // --------------------------------------------------------------------
  // JSONSync implementation
  // --------------------------------------------------------------------

  @Override
  public String getSyncDesc() {
    // Localized text describing this sync step.
    return context.getString(R.string.retrieving_workouts_);
  }

  @Override
  public Object jsonForGetRequest() {
    // Builds the body by hand, for example {"deviceId":"X","workouts":
    // {"dateFrom":"1970-01-01T00:00:00"}} in slow mode.
    DebugLog.i(TAG, "jsonForGetRequest");

    // Create the string with parameters
    StringBuilder builder = new StringBuilder();
    builder.append("{");

    // Get the device ID
    String deviceId = ElvalioAccount.getInstance(context).getDeviceId();
    builder.append("\"deviceId\":\"").append(deviceId).append("\",");

    // Get the last sync date for workout
    String nextDate = null;
    if (syncMethod == WorkoutHistory.SYNCMETHOD_SLOW) {
      // The slow method asks from the start of 1970, so the response holds every server workout.
      // addSendWorkoutSyncStepsSlow needs that full list to match local temp ids against.
      nextDate = "1970-01-01T00:00:00";
    } else {
      nextDate = ElvalioAccount.getInstance(context).getNextDateForWorkoutSync();
    }

    builder.append("\"workouts\": {\"dateFrom\":\"").append(nextDate).append("\"}");
    
    builder.append("}");

    // Return it
    return builder.toString();
  }

  @Override
  public void responseFromGet(JSONObject jsonObject) {
    // An error response returns before any history change, so the stored sync date is not
    // advanced.
    if (jsonObject.has("error")) {

      // grab the error and report it
      JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
      DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(error, "code"), JSONUtils
          .getString(error, "message")));

      return;
    }

    // Get the sync date
    String syncDate = JSONUtils.getString(jsonObject, "syncDate");
    DebugLog.i(TAG, "getListing sync date = " + syncDate);

    // Each element carries an "action" and an "id". In slow mode, its "tempId" and "date" are also
    // read.
    JSONArray workoutArray = JSONUtils.getJSONArray(jsonObject, "workouts");

    // Traverse through the JSONArray to apply each workout action
    for (int i = 0; i < workoutArray.length(); i++) {
      JSONObject object = JSONUtils.getJSONObjectFromArray(workoutArray, i);
      String action = JSONUtils.getString(object, "action");
      String workoutId = JSONUtils.getString(object, "id");
      
      // An "A" and a "U" are handled alike: any existing entry is replaced by a summary built from
      // the element.
      if (action.equals("D")) {
        // Remove the workout
        DebugLog.i(TAG, "deleting workout from server with id " + workoutId);
        removeCloudWorkout(workoutId, false);
      } else if (action.equals("A")) {
        // Add the workout            
        DebugLog.i(TAG, "adding workout from server with id " + workoutId);
        addWorkoutFromCloud(object, false);         
      } else if (action.equals("U")) {
        // Update the workout            
        DebugLog.i(TAG, "updating workout from server with id " + workoutId);
        addWorkoutFromCloud(object, false);
      } else {
        DebugLog.e(TAG, "Workout from cloud: Unrecognized action received");
      }
    }

    // save workout IDs
    save();
    
    // Uploads are queued only after the downloaded changes have been applied and saved.
    addSendWorkoutSyncSteps(workoutArray);
    
    // Update the last sync date in the account
    DebugLog.i(TAG, "updating last sync date for workout in account");
    // The server's syncDate is stored last, after the upload steps have been queued.
    ElvalioAccount.getInstance(context).setLastSyncDateForWorkout(syncDate);
  }
  
  /**
   * This method will take all of the local workouts and upload them
   * to server
   */
  private void addSendWorkoutSyncSteps(JSONArray workoutArray) {
    
    // Reset here and increased once for each workout queued below.
    syncManager.totalWorkoutsToSend = 0;
    
    if (syncMethod == SYNCMETHOD_SLOW) {
      addSendWorkoutSyncStepsSlow(workoutArray);
    } else {
      ArrayList<WorkoutSummary> workoutsToUpload = getLocalWorkouts();
      DebugLog.i(TAG, "Adding sync steps for " + workoutsToUpload.size() + " local workouts that are pending upload");

      for (WorkoutSummary summary : workoutsToUpload) {
        // Skip workouts that only carry a short temporary id
        if (summary.workoutId.contains("TID") && summary.workoutId.length() < 6) {
          continue;
        }

        syncManager.totalWorkoutsToSend++;

        // The full workout is read by JsonStreamer from the file named by its id, then appended to
        // the upload queue.
        Workout workout = new Workout(context);
        workout.setWorkoutId(summary.workoutId);

        new JsonStreamer(context, null).readJsonObjectFromFile(workout);

        this.workoutsToUpload.add(workout);

        DebugLog.i(TAG, "adding sync step for workout with id -> " + summary.workoutId);
        // One sync step is added per queued workout with this history as its handler, so each
        // step's send request consumes one queue head.
        syncManager.addSyncStep(this, 2, 12);
      }
    }
  }
  
  /**
   * @return true if the workout was queued for upload
   */
  public Boolean setWorkoutToSync(String workoutId) {
    
    // Refuses while any upload is still queued, so this workout becomes the only head.
    if (!workoutsToUpload.isEmpty()) {
      return false;
    }
    
    // With no sync manager, responseFromSend skips updating the success and error counters.
    syncManager = null;
    Workout workout = new Workout(context);
    workout.setWorkoutId(workoutId);
    new JsonStreamer(context, null).readJsonObjectFromFile(workout);
    this.workoutsToUpload.add(workout);      
    return true;
  }
  
  
  
  
  private void addSendWorkoutSyncStepsSlow(JSONArray workoutArray) {
    // A copy is taken because removeLocalWorkout removes items from the live local list during the
    // loop.
    ArrayList<WorkoutSummary> localWorkoutsToUpload = new ArrayList<WorkoutSummary>(getLocalWorkouts());
    
    // Local workout loop
    for (int i = 0; i < localWorkoutsToUpload.size(); i++) {
      boolean isDuplicate = false;
      WorkoutSummary summary = localWorkoutsToUpload.get(i);
      
      String id = summary.workoutId;
      String status = summary.status;
      Date startDate = summary.startTime;
      DebugLog.i(TAG, "Sync Repair: checking workout with id: " + id);
      
      // A bad status is only logged. Such a workout is still queued unless it is a duplicate, and
      // jsonForSendRequest resets its status before sending.
      if (summary.hasInvalidStatus() || summary.hasErrorUploadStatus()) {
        DebugLog.e(TAG, String.format("found workout with error! status: %s, and id %s", status, id));
      }
      
      // Cloud workout loop (compare with local workout)
      for (int j = 0; j < workoutArray.length(); j++) {
        JSONObject workoutResponseObject = JSONUtils.getJSONObjectFromArray(workoutArray, j);
        String tempId = JSONUtils.getString(workoutResponseObject, "tempId");
        String dateString = JSONUtils.getString(workoutResponseObject, "date");
        
        // if temporary-workout-id already exists on server, the workout is
        // not uploaded again
        if (tempId.equals(id)) {
          DebugLog.i(TAG, "Found cloud workout with same id!");
          if (startDate.equals(DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss"))) {
            // If the dates are the same, then the cloud-workout is a
            // duplicate, so the local copy is deleted
            DebugLog.i(TAG, "Workout verified as duplicate, deleting!");
            removeLocalWorkout(id);
          }
          // Even when the dates differ, the workout counts as a duplicate: it stays local but is
          // not queued.
          isDuplicate = true;
          break;
        }
      } // endfor cloud workout loop
      
      // Workout is not on the server yet. Add it to sync steps and start uploading it
      if (!isDuplicate) {
        DebugLog.i(TAG, "Sync Repair: workout is okay, adding it to sync step");
        syncManager.totalWorkoutsToSend++;
        Workout workout = new Workout(context);
        workout.setWorkoutId(id);
          
        new JsonStreamer(context, null).readJsonObjectFromFile(workout);
        this.workoutsToUpload.add(workout);
        syncManager.addSyncStep(this, 2, 12);
      }
      
    } // local workout loop
  }
  
  @Override
  public Object jsonForSendRequest() {
    if (workoutsToUpload.isEmpty()) {
      // Null signals that there is no body to send for this step.
      return null;
    }
    
    String currentWorkoutId = workoutsToUpload.get(0).getWorkoutId(); 
    WorkoutSummary currentWorkoutToUpload = getLocalWorkoutById(currentWorkoutId);
    
    if (currentWorkoutToUpload == null) {
      // The head is dropped when its summary is no longer in the local list, for example after
      // being deleted as a duplicate.
      DebugLog.e(TAG, "workoutToUpload with id: " + currentWorkoutId + " does not exist. Removing this sync step!");
      workoutsToUpload.remove(0);
      return null;
    }
    
    if (currentWorkoutToUpload.hasInvalidStatus() || currentWorkoutToUpload.hasErrorUploadStatus()) {
      // The status is reset to pending so a retried upload no longer carries its earlier error
      // state.
      currentWorkoutToUpload.status = "PUpload";
      storeWorkoutSummary(currentWorkoutToUpload);
    }
    
    // stream the workout out as json in upload mode
    Workout workoutToUpload = workoutsToUpload.get(0);
    // Upload mode is set on the queued workout before JsonStreamer writes it, and that write's
    // result becomes the request body.
    workoutToUpload.setStreamingUploadMode(true);
    return new JsonStreamer(context, null).writeJsonObjectToFile(workoutToUpload);
  }

  @Override
  public void responseFromSend(JSONObject jsonObject) {
    DebugLog.i(TAG, "responseFromSend");

    // On a top-level error the head stays queued and no counters change.
    if (jsonObject.has("error")) {

      JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
      DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(error, "code"), JSONUtils
          .getString(error, "message")));
      return;
    }

    // retrieve the elements from response
    JSONObject uploadResult = JSONUtils.getJSONObject(jsonObject, "workout");
    String syncDate = JSONUtils.getString(jsonObject, "syncDate");
    String workoutId = JSONUtils.getString(uploadResult, "id");
    String tempId = JSONUtils.getString(uploadResult, "tempId");
    // A nonzero code marks a failed upload of the workout named by tempId.
    int errorCode = JSONUtils.getInt(uploadResult, "code");
    String errorMessage = JSONUtils.getString(uploadResult, "message");

    if (errorCode != 0) {
      DebugLog.e(TAG, "Upload of workout item " + tempId + " failed with error code " + errorCode + " and error msg "
          + errorMessage);
      // 505 means the server already holds the record, so the local copy and its file are deleted.
      if (errorCode == 505) {
        DebugLog.e(TAG, "Error: server has this record. Deleting locally!");
        removeLocalWorkout(tempId);        
      } else {
        // Other codes mark the summary "EUpload" with the code and message. It stays in the local
        // list, so later syncs queue it again.
        WorkoutSummary currentWorkout = getLocalWorkoutById(tempId);
        currentWorkout.updateErrorStatus("EUpload", errorCode, errorMessage);
        storeWorkoutSummary(currentWorkout);
        if (syncManager != null) {
          syncManager.errorCountWorkoutUpload++;
        }
        
      }
      // The head is removed for either error, so the next step moves on to the next queued
      // workout.
      workoutsToUpload.remove(0);
      return;
    }

    DebugLog.i(TAG, "Uploaded workout " + tempId + " to server with new id assigned as: " + workoutId);
    if (syncManager != null) {
      syncManager.successCountWorkoutUpload++;
    }
    // The summary is fetched before removeLocalWorkout, because removal drops it from the list and
    // deletes the file named by the temp id.
    WorkoutSummary currentWorkout = getLocalWorkoutById(tempId);
    removeLocalWorkout(tempId);

    // The summary is rekeyed under the server id and stored there as a cloud entry with an empty
    // status.
    currentWorkout.workoutId = workoutId;
    currentWorkout.status = "";
    cloudWorkouts.add(currentWorkout);
    
    storeWorkoutSummary(currentWorkout);
    save();
    
    // Each successful upload advances the stored sync date to the server's value.
    ElvalioAccount.getInstance(context).setLastSyncDateForWorkout(syncDate);
    
    DebugLog.i(TAG, "Deleting Temporary Workout Upload Archives");
    // Removes the temporary files left in WORKOUTS_STORAGE by streaming uploads.
    FileUtil.deleteFilesInDirectoryContainingSequence(context, 
                                                      WORKOUTS_STORAGE, 
                                                      "streaming_mode_temp_file");
    workoutsToUpload.remove(0);
  }

  @Override
  public String urlStringForGet() {
    return DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_GET_BY_TIMESTAMP);
  }

  @Override
  public String urlStringForSend() {
    return DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_UPLOAD);
  }

  
  // --------------------------------------------------------------------
  // Shared Preferences access
  // --------------------------------------------------------------------
  
  String getStringValueForKey(String key) {
    // A null default lets callers tell a missing key apart from a stored value.
    return sp.getString(key, null);
  }

  void putStringValueForKey(String key, String value) {
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(key, value);
    // commit writes synchronously and reports success, which is only logged here.
    if (editor.commit()) {
      DebugLog.i(TAG, "putStringValueForKey: key = " + key + " was successful");
    } else {
      DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key + " was unsuccessful");
    }
  }

  void removeEntryForKey(String key) {
    // Removes one key and commits synchronously, logging whether the write succeeded.
    SharedPreferences.Editor editor = sp.edit();
    editor.remove(key);
    if (editor.commit()) {
      DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
    } else {
      DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
    }    
  }
  
}
