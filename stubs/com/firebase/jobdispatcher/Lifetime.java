/*
 * Stand-in for Firebase JobDispatcher's Lifetime (see FirebaseJobDispatcher.java in this folder).
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Kept across reboots. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
