/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves. Its driver hands each job
 * to Android's own JobScheduler, which starts the job's JobService when the trigger and
 * constraints allow. A job's tag is its identity: scheduling a tag again replaces the job when
 * setReplaceCurrent(true) was given, and cancel(tag) removes it.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobScheduler;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Throws when the scheduler refuses the job. */
    public void mustSchedule(Job job) {
        if (driver.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("the job scheduler refused job " + job.getTag());
        }
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
