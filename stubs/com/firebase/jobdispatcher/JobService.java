/*
 * Stand-in for Firebase JobDispatcher's JobService (see FirebaseJobDispatcher.java in this
 * folder). It is an Android JobService, so JobScheduler starts it; each platform call is passed
 * on with the job's parameters.
 */
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    /** Returns true while work goes on after returning; jobFinished then ends the job. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true to have the stopped job run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.platformParameters, needsReschedule);
    }
}
