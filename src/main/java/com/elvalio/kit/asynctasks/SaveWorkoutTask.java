/*
 * Saves a workout off the UI thread, either by writing it to a local JSON file or by posting edits
 * to the server. doInBackground first fills in a missing start time. It then takes the file path
 * for temporary ids and the network path otherwise. Depending on the path, results reach the
 * listener from onPostExecute, the HTTP error callback or the stream callbacks. The listener is
 * called without null checks, so it must be non-null.
 */
package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.elvalio.kit.workout.WorkoutsCloudAPI;

import java.util.Date;

import org.apache.http.HttpResponse;

public class SaveWorkoutTask extends AsyncTask<Void, Void, Boolean> implements HttpConnection.HttpListener, JsonStreamerListener {

	private static final String TAG = "SaveWorkoutTask";
	
	public interface SaveWorkoutTaskInterface {
		public void onSaveStarted();
		public void onSaveFinished();
		public void onSaveCancelled();
		public void onSaveError(String error);
	}
	
	private Context context;
	private SaveWorkoutTaskInterface listener;
	private Workout workout;
	private String workoutEditsInJson;
	/**
	 * Set only when the server answered but rejected the edit, which lets onPostExecute tell that
	 * failure apart from the other false results.
	 */
	private boolean serverRejected;
	
	public SaveWorkoutTask(Context context, SaveWorkoutTaskInterface listener, Workout workout) {
		super();
		
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.workout = workout;
	}
	
	/**
	 * Supplies the JSON sent as the edit body on the network path. Call it before execute, since
	 * doInBackground reads it there.
	 */
	public void setWorkoutEdits(String workoutEdits) {
		this.workoutEditsInJson = workoutEdits;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		this.listener.onSaveStarted();
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {

		if(null == this.workout) {
			return false;
		}
		
		if(null == this.workout.getStartTime()) {
			DebugLog.e(TAG, "Workout with id: " + this.workout.getWorkoutId() + " has a null startTime! Resolving error");
			// Estimates the start as now minus the elapsed time; e.g. 1800 elapsed seconds puts it
			// 1,800,000 ms before the current time.
			Date estimatedStartTime = DateUtil.addTimeInterval(new Date(), -(this.workout.getElapsedSeconds() * 1000));
			this.workout.setStartTime(estimatedStartTime);
		}
		
		// 1. Local workout (a.k.a workout created before the first sync)
		if(this.workout.isWorkoutIdTemporary()) {
			
			// 1.1. Save to internal storage
			new JsonStreamer(context, this).writeJsonObjectToFile(this.workout);
			return false; // File save is asynchronous 
		}
		
		// 2. Cloud workout (a.k.a workout created after the first sync)
		ElvalioAccount account = ElvalioAccount.getInstance(context);
		String deviceId = account.getDeviceId();
		
		String workoutType = String.valueOf(this.workout.getWorkoutType());
		// Stays null for original workout types, so a title is only sent alongside the custom
		// code.
		String workoutTypeTitle = null;
		if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(this.workout.getWorkoutTypeDef())) {
			
			// Custom workout type: send the generic type code with the definition's title
			workoutType = String.valueOf(1024);
			workoutTypeTitle = this.workout.getWorkoutTypeDef().getTitle();
		}
		
		WorkoutsCloudAPI api = new WorkoutsCloudAPI(context, this);
		HttpResponse editResponse = api.postNotesEdit(deviceId, this.workout.getWorkoutId(), this.workoutEditsInJson, workoutType, workoutTypeTitle);
		
		// A null response leaves serverRejected false, so onPostExecute stays silent and any
		// report for this case must come through onHttpError.
		if(null == editResponse) {
			return false;
		}
		
		// 2.1. Parse result
		boolean result = WorkoutsCloudAPI.handleNotesEditServerResponse(editResponse);
		if(!result) {
			this.serverRejected = true;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// false also covers the file path, whose result arrives through onStreamComplete or
		// onStreamFailed, so only a server rejection is reported here.
		if(result) {
			this.listener.onSaveFinished();
		}
		else {
			// Failed
			if(this.serverRejected) {
				this.listener.onSaveError("Server rejected the workout edit");
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		this.listener.onSaveCancelled();
	}
	
	//
	// HttpListener implementation
	//
	public void onConnectionEstablished() {
		// no action
	}
	
	public void onHttpError(String error) {
		this.listener.onSaveError("onHttpError: " + error);
	}
	//
	// (end) HttpListener implementation
	//
	
	
	//
	// JsonStreamerListener implementation
	//
	public void onStreamComplete() {
		// The finished file write counts as a completed save, matching the success path of
		// onPostExecute on the network path.
		this.listener.onSaveFinished();
	}
	
	public void onStreamFailed(String error) {
		this.listener.onSaveError("onFileIOFailed: " + error);
	}
	
	public void onProgress(int progress) {
		// no action
	}
	//
	// (end) JsonStreamerListener implementation
	//
}
