package com.elvalio.app.model.livetracking;

import android.content.Context;

import com.elvalio.app.app.Config;

/**
 * Holds at most one live tracker at a time. LiveActivity clears it after handling the end
 * response.
 */
public class LiveActivityFactory {
    private static LiveActivityTracker activeSession;

    /**
     * Gets a single session at a time.  If the operation has the same id as another operation the operation
     * will be rejected by the Sync Queue.  Only allow one thread at a time to access the queue and it will
     * work as expected.  If multiple threads access it may cause problems.
     * @param context app context
     * @param listener a listener that is notified when the session starts or fails
     * @return an active session
     */
    public synchronized static LiveActivityTracker getActiveSession(Context context, LiveActivityTracker.LiveActivityTrackerListener listener) {
        // The listener is used only when a new session is created. Later calls get the existing
        // session, and their listener is ignored.
        if (activeSession == null) {
            activeSession = new LiveActivity(context, listener);
        }
        return activeSession;
    }

    /**
     * Once the activity ends or is invalidated we must release the session
     */
    static void releaseSession() {
        activeSession = null;
    }

    /**
     * Gets the config for live tracking
     * @return true if live tracking is enabled
     */
    public static boolean isLiveTrackingEnabled() {
        return Config.appConfig().liveTrackingEnabled();
    }
}
