/*
 * Stand-in for Firebase JobDispatcher's Constraint (see FirebaseJobDispatcher.java in this
 * folder): flags that must all hold before a job runs.
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Only on a network that is not metered. */
    public static final int ON_UNMETERED_NETWORK = 1;

    private Constraint() {
    }
}
