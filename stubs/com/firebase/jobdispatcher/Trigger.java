/*
 * Stand-in for Firebase JobDispatcher's Trigger (see FirebaseJobDispatcher.java in this folder):
 * the window, in seconds, in which a job runs.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    private final int windowStart;
    private final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** The job runs no sooner than windowStart and no later than windowEnd seconds from now. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }

    int getWindowStart() {
        return windowStart;
    }

    int getWindowEnd() {
        return windowEnd;
    }
}
