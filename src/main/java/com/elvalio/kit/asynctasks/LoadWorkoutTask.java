/*
 * Loads a workout's full data for a summary and hands the filled Workout to a listener.
 * onPreExecute seeds a Workout with the summary's id and elapsed seconds. doInBackground then
 * fills it either from a local JSON file through JsonStreamer or from the server's snapshots
 * response. The two paths finish differently: the file path returns false and signals completion
 * through onStreamComplete, while the network path returns true so onPostExecute calls
 * onLoadFinished. Parser progress flows through onProgress, publishProgress and onProgressUpdate
 * to the listener.
 */
package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutsCloudAPI;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class LoadWorkoutTask extends AsyncTask<Void, Integer, Boolean> implements HttpConnection.HttpListener, JsonStreamerListener {
	
	private static final String TAG = "LoadWorkoutTask";

	public interface LoadWorkoutTaskInterface {
		public void onLoadStarted();
		public void onConnectionEstablished();
		public void onLoadFinished(Workout workout);
		public void onLoadCancelled();
		public void onLoadError(String error);
		public void onLoadProgress(int progress);
	}

	private Context context;
	private LoadWorkoutTaskInterface listener;
	/**
	 * Created in onPreExecute and filled in place by the file reader or the snapshot parser; that
	 * same instance is passed to onLoadFinished.
	 */
	private Workout workout;
	private WorkoutSummary summary;
	
	public LoadWorkoutTask(Context context, LoadWorkoutTaskInterface listener, WorkoutSummary summary) {
		super();
		
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.summary = summary;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(null != summary) {
			this.workout = new Workout(this.context);
			this.workout.setWorkoutId(this.summary.workoutId);
			this.workout.setElapsedSeconds(this.summary.elapsedSeconds);
			
			if(null != this.listener) {
				this.listener.onLoadStarted();
			}
		}
		else {
			// With no summary the task is cancelled before work starts, so the listener gets
			// onLoadCancelled instead of onLoadStarted.
			cancel(false);
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {

		if(null == summary) {
			return false;
		}
		
		// 1. Local workout (a.k.a workout created before the first sync)
		if(this.summary.isNewWorkoutSinceLastSync()) {
			this.onConnectionEstablished();  // Shortcut for files (there is no connection, we are off-line)
			// The streamer reports back to this task through onStreamComplete, onStreamFailed and
			// onProgress.
			new JsonStreamer(this.context, this).readJsonObjectFromFile(this.workout);
			return false; // File load is asynchronous
		}
		
		
		// 2. Cloud workout (a.k.a workout created after the first sync)
		ElvalioAccount account = ElvalioAccount.getInstance(context);
		String deviceId = account.getDeviceId();
		
		WorkoutsCloudAPI api = new WorkoutsCloudAPI(this.context, this);
		HttpResponse snapshotResponse = api.getWorkoutSnapshots(deviceId, this.workout.getWorkoutId());
		
		if(null == snapshotResponse) {
			DebugLog.e(TAG, "Snapshots retrieval failed");
			return false;
		}
		
		// 2.1. Parse snapshots
		try {
			// Passes this task as the progress listener, so parsing progress reaches onProgress
			// while the response is read.
			api.handleWorkoutSnapshotsServerResponse(snapshotResponse, this.workout, this);
		} catch (IOException e) {
			DebugLog.e(TAG, "IOException: " + e);
			onHttpError("IOException: " + e);
			return false;
		} catch (JsonSyntaxException e) {
			DebugLog.e(TAG, "JsonSyntaxException: " + e);
			onHttpError("JsonSyntaxException: " + e);
			return false;
		} finally {
			try {
				// Runs on every exit, success or failure, to finish reading the response body so
				// its connection resources can be released.
				snapshotResponse.getEntity().consumeContent();
			} catch (IOException e) {
				DebugLog.e(TAG, "IOException: " + e);
			}
		}
		
		return true; // Network: done
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		
		if(null != this.listener) {
			this.listener.onLoadProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// A false result means either the file path, whose completion arrives through
		// onStreamComplete, or a failure already logged or reported via onLoadError, so nothing
		// more is sent here.
		if(result) {
			if(null != this.listener) {
				this.listener.onLoadFinished(this.workout);
			}
		}
		else {
			// Failed
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if(null != this.listener) {
			this.listener.onLoadCancelled();
		}
	}
	
	//
	// HttpListener implementation
	//
	public void onConnectionEstablished() {
		if(null != this.listener) {
			this.listener.onConnectionEstablished();
		}
	}
	
	public void onHttpError(String error) {
		if(null != this.listener) {
			this.listener.onLoadError("onHttpError: " + error);
		}
	}
	//
	// (end) HttpListener implementation
	//
	
	
	//
	// JsonStreamerListener implementation
	//
	public void onStreamComplete() {
		if(null != this.listener) {
			this.listener.onLoadFinished(this.workout);
		}
	}
	
	public void onStreamFailed(String error) {
		if(null != this.listener) {
			this.listener.onLoadError("onStreamFailed: " + error);
		}
	}
	
	/**
	 * publishProgress hands the value to onProgressUpdate on the UI thread, which forwards
	 * progress[0] to the listener.
	 */
	public void onProgress(int progress) {
		publishProgress(progress);
	}
	//
	// (end) JsonStreamerListener implementation
	//
}
