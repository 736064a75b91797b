/*
 * Shows one saved workout. onCreate looks up its summary by the id extra, finishes with a toast
 * when none is found, and otherwise starts LoadWorkoutTask. The task's callbacks show a spinner
 * dialog, then on the UI thread either build the WorkoutView pages through showWorkout or finish
 * with an error. Deletion goes from the view's listener through a confirmation dialog to
 * DeleteWorkoutTask, whose callbacks reuse the same progress dialog field and close the screen
 * when the delete succeeds. onDestroy cancels an unfinished load and dismisses any dialog.
 */
package com.elvalio.app.activity.workout.summary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.asynctasks.DeleteWorkoutTask;
import com.elvalio.kit.asynctasks.LoadWorkoutTask;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;

/**
 * Shows one saved workout in the historical workout pager (notes, summary, charts, zones, map,
 * splits, recovery, assessment, ad). The workout is found by id in the workout history and loaded
 * by LoadWorkoutTask, from its file or from the server, before the pages are built.
 */
public class WorkoutViewer extends BaseActivity implements LoadWorkoutTask.LoadWorkoutTaskInterface, DeleteWorkoutTask.DeleteWorkoutTaskInterface {

    private static final String TAG = "WorkoutViewer";

    /**
     * Key of the workout id extra; launch writes it and onCreate reads it.
     */
    public static final String WORKOUT_ID_KEY = "workoutId";

    /**
     * summary is the history entry found in onCreate and is the one handed to both tasks; workout
     * stays null until the load finishes, which onRefreshViews checks.
     */
    private WorkoutSummary summary;
    private Workout workout;
    private WorkoutView workoutView;
    private LoadWorkoutTask loadTask;
    /**
     * At most one progress dialog exists, because showProgress dismisses the old one before
     * creating a new one.
     */
    private ProgressDialog progDialog;

    /**
     * The id travels as an extra and is looked up in WorkoutHistory in onCreate.
     */
    public static void launch(Activity activity, String workoutId) {
        Intent intent = new Intent(activity, WorkoutViewer.class);
        intent.putExtra(WORKOUT_ID_KEY, workoutId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages need the loaded workout when they are created, so the ones the system would
        // restore after a rotation are not restored; the workout is loaded again instead.
        super.onCreate(null);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        workoutView = new WorkoutView(this);
        workoutView.setListener(workoutViewListener);
        setContentView(workoutView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String workoutId = getIntent().getStringExtra(WORKOUT_ID_KEY);
        DebugLog.i(TAG, "viewing workout: " + workoutId);
        // A missing extra skips the history lookup and ends in the same toast and finish as an
        // unknown id.
        summary = (workoutId == null) ? null : WorkoutHistory.getInstance(this).getWorkoutById(workoutId);
        if (summary == null) {
            Toast.makeText(getApplicationContext(), R.string.error_on_get_workout_data, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The title from the summary shows at once; showWorkout sets it again from the loaded
        // workout and adds the date as subtitle.
        getSupportActionBar().setTitle(summary.getWorkoutTypeDef().getDisplayTitle());

        // The activity is passed both as the context and as the receiver of the task's callbacks.
        loadTask = new LoadWorkoutTask(this, this, summary);
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Only a task that has not finished is cancelled; cancel(true) may also interrupt its
        // background thread.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        dismissProgress();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the pages once the workout is loaded; they read it as soon as they are created.
     */
    private void showWorkout(Workout loaded) {
        workout = loaded;
        getSupportActionBar().setTitle(workout.getWorkoutTypeDef().getDisplayTitle());
        getSupportActionBar().setSubtitle(workout.getDate());
        workoutView.setWorkoutPresenter(workout);
        workoutView.setup(workout.getWorkoutTypeDef(), WorkoutView.DATAMODE_HISTORICAL);
        // The current orientation is read from the resources so the pages lay out for it from the
        // start.
        workoutView.setOrientation(getResources().getConfiguration().orientation);
    }

    private void showProgress(int messageId) {
        dismissProgress();
        progDialog = new ProgressDialog(this);
        // Not cancelable, so the back key can't remove the spinner while a task runs; only
        // dismissProgress does.
        progDialog.setCancelable(false);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(messageId));
        progDialog.show();
    }

    private void dismissProgress() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgress starts from
        // nothing.
        progDialog = null;
    }

    //---------------------
    // WorkoutView listener
    //---------------------

    private WorkoutView.WorkoutViewListener workoutViewListener = new WorkoutView.WorkoutViewListener() {
        @Override
        public void startNewLapWithLapType(int lapType) {
            // laps only exist while recording
        }

        @Override
        public void onDeleteWorkout() {
            // Deleting needs confirmation; the cancel button has no listener and just closes the
            // dialog.
            new AlertDialog.Builder(WorkoutViewer.this)
                    .setTitle(R.string.delete_this_activity)
                    .setMessage(R.string.caution_there_will_be_no_backup)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The task gets the summary found in onCreate, not the loaded workout.
                            new DeleteWorkoutTask(WorkoutViewer.this, WorkoutViewer.this, summary).execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        @Override
        public void close() {
            finish();
        }

        /**
         * Called after the notes editor saved the workout, so every page shows the new values.
         */
        @Override
        public void onRefreshViews() {
            // Before the load finishes there are no pages, so nothing is refreshed.
            if (workout != null) {
                workoutView.refreshAllViews();
            }
        }
    };

    //---------------------
    // LoadWorkoutTask
    //---------------------

    @Override
    public void onLoadStarted() {
        showProgress(R.string.retrieving_workout);
    }

    @Override
    public void onConnectionEstablished() {
    }

    /**
     * A file load ends on the streamer's thread, so the pages are built on the UI thread.
     */
    @Override
    public void onLoadFinished(final Workout loaded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // If the screen began finishing during the load, the pages are not built.
                if (!isFinishing()) {
                    showWorkout(loaded);
                }
            }
        });
    }

    @Override
    public void onLoadCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // A cancelled load leaves nothing to show, so the screen closes.
                finish();
            }
        });
    }

    @Override
    public void onLoadError(final String error) {
        DebugLog.e(TAG, "onLoadError(): " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Toast.makeText(getApplicationContext(), R.string.error_on_get_workout_data, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onLoadProgress(int progress) {
    }

    //---------------------
    // DeleteWorkoutTask
    //---------------------

    @Override
    public void onDeleteStarted() {
        showProgress(R.string.deleting_activity);
    }

    @Override
    public void onDeleteFinished() {
        // The workout no longer exists, so the screen closes.
        dismissProgress();
        finish();
    }

    @Override
    public void onDeleteCancelled() {
        // A cancelled delete keeps the screen open with the workout still shown.
        dismissProgress();
    }

    @Override
    public void onDeleteError(String error) {
        DebugLog.e(TAG, "onDeleteError(): " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // After a failed delete the screen stays open, so the delete can be tried again as
                // the message asks.
                Toast.makeText(getApplicationContext(), R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
            }
        });
    }
}
