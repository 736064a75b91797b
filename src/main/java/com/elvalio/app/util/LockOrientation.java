package com.elvalio.app.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Applies the orientation lock of an activity type's dashboard setting to a screen. The setting
 * holds PORTRAIT or LANDSCAPE; any other value, or none, leaves the orientation free.
 */
public class LockOrientation {

    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";

    public static void setRequestedOrientation(String lockOrientation, Activity activity) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (PORTRAIT.equalsIgnoreCase(lockOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (LANDSCAPE.equalsIgnoreCase(lockOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Frees the orientation again.
     */
    public static void removeRequestedOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
