/*
 * Stand-in for Firebase JobDispatcher's RetryStrategy (see FirebaseJobDispatcher.java in this
 * folder): how long a job that asks to be rescheduled waits before its next try.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

public final class RetryStrategy {
    /** 30 seconds, doubling with each further try. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30);

    private final int policy;
    private final int initialBackoffSeconds;

    private RetryStrategy(int policy, int initialBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
    }

    int getPolicy() {
        return policy;
    }

    int getInitialBackoffSeconds() {
        return initialBackoffSeconds;
    }
}
