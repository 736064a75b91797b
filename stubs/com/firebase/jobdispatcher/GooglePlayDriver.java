/*
 * Stand-in for Firebase JobDispatcher's Play services driver (see FirebaseJobDispatcher.java in
 * this folder). It schedules onto Android's JobScheduler instead: the job's tag gives the job
 * id, a FOREVER lifetime persists it across reboots, a recurring job runs once in each period
 * within its window's last (end - start) seconds, and a one-off job runs between the window's
 * start and end. The service must be declared with android.permission.BIND_JOB_SERVICE.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class GooglePlayDriver {
    private final Context context;
    private final JobScheduler scheduler;

    public GooglePlayDriver(Context context) {
        this.context = context;
        this.scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    int schedule(Job job) {
        int id = job.getTag().hashCode();
        if (!job.shouldReplaceCurrent() && scheduler.getPendingJob(id) != null) {
            // the job already scheduled under this tag stays as it is
            return JobScheduler.RESULT_SUCCESS;
        }

        long windowStart = job.getTrigger().getWindowStart() * 1000L;
        long windowEnd = job.getTrigger().getWindowEnd() * 1000L;
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()))
                .setPersisted(job.getLifetime() == Lifetime.FOREVER)
                .setBackoffCriteria(job.getRetryStrategy().getInitialBackoffSeconds() * 1000L,
                        job.getRetryStrategy().getPolicy());
        if (job.isRecurring()) {
            builder.setPeriodic(windowEnd, windowEnd - windowStart);
        } else {
            builder.setMinimumLatency(windowStart).setOverrideDeadline(windowEnd);
        }
        if ((job.getConstraints() & Constraint.ON_UNMETERED_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        }
        return scheduler.schedule(builder.build());
    }

    void cancel(String tag) {
        scheduler.cancel(tag.hashCode());
    }
}
