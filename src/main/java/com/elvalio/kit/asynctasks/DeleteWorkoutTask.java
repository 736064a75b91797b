/*
 * Deletes one workout off the UI thread and reports the outcome to an optional listener.
 * doInBackground removes a never-synced workout straight from WorkoutHistory. Otherwise it posts a
 * delete request for the account's device id and reads the server's verdict. On success,
 * onPostExecute drops the workout from the cloud list and may clear the cached bests and summary
 * lists so they reload.
 */
package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutsCloudAPI;

import org.apache.http.HttpResponse;

public class DeleteWorkoutTask extends AsyncTask<Void, Void, Boolean> implements HttpConnection.HttpListener {

	public interface DeleteWorkoutTaskInterface {
		public void onDeleteStarted();
		public void onDeleteFinished();
		public void onDeleteCancelled();
		public void onDeleteError(String error);
	}
	
	private Context context;
	private DeleteWorkoutTaskInterface listener;
	private WorkoutSummary summary;
	
	/**
	 * Keeps the application context, so the running task does not hold on to the caller's
	 * activity.
	 */
	public DeleteWorkoutTask(Context context, DeleteWorkoutTaskInterface listener, WorkoutSummary summary) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.summary = summary;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(null != this.listener) {
			this.listener.onDeleteStarted();
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {

		// A null summary ends as false, which onPostExecute reports as "Error Deleting".
		if(null == summary) {
			return false;
		}
		
		// 1. Local workout (a.k.a workout created before the first sync)
		if(this.summary.isNewWorkoutSinceLastSync()) {
			WorkoutHistory.getInstance(context).removeLocalWorkout(this.summary.workoutId);
			// Returning true here still runs the success path in onPostExecute, so
			// removeCloudWorkout is also called with this id.
			return true;
		}
		
		
		// 2. Cloud workout (a.k.a workout created after the first sync)
		ElvalioAccount account = ElvalioAccount.getInstance(context);
		String deviceId = account.getDeviceId();
		
		WorkoutsCloudAPI api = new WorkoutsCloudAPI(context, this);
		HttpResponse deleteResponse = api.postWorkoutDelete(deviceId, this.summary.workoutId);
		
		// No response means the request did not complete; false routes to the generic error
		// callback.
		if(null == deleteResponse) {
			return false;
		}
		
		// 2.1. Check delete result
		boolean result = WorkoutsCloudAPI.handleWorkoutDeleteServerResponse(deleteResponse);
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if(result) {
			// Update lists
			WorkoutHistory.getInstance(this.context).removeCloudWorkout(summary.workoutId, true);
			if(!this.summary.workoutId.startsWith("TID")) {
				// If the workout has been synched with the server, the summaries have
				// changed, so delete them locally to force a reload
				ActivityBestsList.getInstance(this.context).clear();
				ActivitySummaryList.getInstance(this.context).clear();
			}
			
			if(null != this.listener) {
				this.listener.onDeleteFinished();
			}
		}
		else {
			if(this.listener != null) {
				this.listener.onDeleteError("Error Deleting");
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if(null != this.listener) {
			this.listener.onDeleteCancelled();
		}
	}
	
	//
	// HttpListener implementation
	//

	public void onConnectionEstablished() {
		// no action
	}

	/**
	 * Called by WorkoutsCloudAPI, which receives this task as its listener; the HTTP error text is
	 * passed on with a prefix.
	 */
	public void onHttpError(String error) {
		if(null != this.listener) {
			this.listener.onDeleteError("onHttpError: " + error);
		}
	}
	//
	// (end) HttpListener implementation
	//
}
