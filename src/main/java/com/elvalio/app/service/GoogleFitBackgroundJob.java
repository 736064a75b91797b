package com.elvalio.app.service;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.kit.development.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Runs the Google Fit background sync through Firebase JobDispatcher, either recurring while a
 * partner is linked or once on demand.
 */
public class GoogleFitBackgroundJob extends JobService {

    private JobThread jobThread;

    private static final String TAG = "GoogleFitBackgroundJob";

    /**
     * Needs Play services. When no partner is linked, it also cancels any recurring job that
     * already exists.
     */
    public static void schedule(Context context) {

        DebugLog.i(TAG, "scheduleJob()");

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            DebugLog.e(TAG, "google play services are not available.");
            return;
        }

        GoogleFitClient gfClient = GoogleFitClient.getInstance();

        if(!gfClient.isGoogleFitPartnerLinked()) {
            DebugLog.e(TAG, "google fit partner is not linked.");
            cancel(context);// remove any scheduled background job when not partnered
            return;
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // FOREVER keeps the job across reboots. replaceCurrent makes repeated calls update a
        // single job under the class-name tag that cancel() uses. The window of 3000 to 3600
        // seconds starts each run 50 to 60 minutes after the last, and only on an unmetered
        // network.
        Job myJob = dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(GoogleFitBackgroundJob.class)
                .setTag(GoogleFitBackgroundJob.class.getSimpleName())
                .setReplaceCurrent(true)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(60 * 50, 60 * 60))
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_UNMETERED_NETWORK)
                .build();

        dispatcher.mustSchedule(myJob);

    }

    public static void scheduleOnce(Context context){

        DebugLog.i(TAG, "scheduleOnce()");

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            DebugLog.e(TAG, "google play services are not available.");
            return;
        }

        GoogleFitClient gfClient = GoogleFitClient.getInstance();
        if(!gfClient.isGoogleFitPartnerLinked()){
            DebugLog.e(TAG, "google fit partner is not linked.");
            return;
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // Uses its own tag, so it neither replaces the recurring job nor is removed by cancel().
        // It may start within 10 seconds.
        Job myJob = dispatcher.newJobBuilder()
                .setService(GoogleFitBackgroundJob.class)
                .setTag("GoogleFitBackgroundJobTestRun")
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(0, 10))
                .setConstraints(Constraint.ON_UNMETERED_NETWORK)
                .build();

        dispatcher.mustSchedule(myJob);

    }

    /**
     * Removes only the recurring job, matched by its class-name tag.
     */
    public static void cancel(Context context) {

        DebugLog.i(TAG, "cancelJob()");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel(GoogleFitBackgroundJob.class.getSimpleName());

    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        // offload processing to a thread, which reports completion when it is done
        jobThread = new JobThread(params);
        // jobThread keeps only the latest thread, which is the one onStopJob acts on.
        jobThread.start();

        // return true since the work continues on the thread; onStopJob will get called if the
        // job was cancelled before being finished

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // decide if the job should be rescheduled
        boolean retry = false;

        // Stopping clears the thread's running flag. Returning false tells the dispatcher not to
        // retry this run.
        if(jobThread != null && jobThread.running) {
            jobThread.cancel();
        }

        return retry;
    }

    private class JobThread extends Thread {

        private JobParameters params;
        private volatile boolean running = true;

        public JobThread(JobParameters params) {
            this.params = params;
        }

        @Override
        public void run() {
            runDailyActivitySync(params);
        }

        public void cancel(){
            running = false;
        }

        private void runDailyActivitySync(JobParameters params) {
            // Any exception is logged, and jobFinished still runs in finally with reschedule
            // false unless the job was stopped. The recurring trigger, not a retry, brings the next run.
            try {
                DebugLog.d(TAG, "job started");

                // Without an application context the sync is skipped, but the job still reports
                // finished.
                if(ElvalioApplication.get() == null)
                    DebugLog.i(TAG, "cannot grab context!!!!");
                else if(running)
                    ElvalioHealthClient.backgroundSync();

                DebugLog.d(TAG, "job finished");
            } catch(Exception e) {
                DebugLog.e(TAG, "exception: " + e);
            } finally {
                // notify the job service that it can be killed now until next time
                // param 2: whether or not to reschedule. setting this to false so it doesn't reschedule
                if(running)
                    jobFinished(params, false);
            }
        }
    }
}
