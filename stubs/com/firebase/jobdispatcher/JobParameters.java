/*
 * Stand-in for Firebase JobDispatcher's JobParameters (see FirebaseJobDispatcher.java in this
 * folder): the running job, as JobScheduler describes it.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {
    final android.app.job.JobParameters platformParameters;

    JobParameters(android.app.job.JobParameters platformParameters) {
        this.platformParameters = platformParameters;
    }
}
