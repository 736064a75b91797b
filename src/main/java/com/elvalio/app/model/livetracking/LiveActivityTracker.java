package com.elvalio.app.model.livetracking;

import org.json.JSONObject;

/**
 * LiveActivityFactory hands out the single LiveActivity implementation.
 */
public interface LiveActivityTracker {
    /**
     * Sent to the server as the ordinal: Active 0, Paused 1, Ended 2, Recovery 3. Reordering or
     * inserting constants changes what the server receives.
     */
    enum LiveTrackingStatus {
        Active,
        Paused,
        Ended,
        Recovery
    }

    interface LiveActivityTrackerListener {
        void onLiveActivitySessionStarted(String sessionId);
        void onLiveActivitySessionError(String errorMessage);
        void onLiveActivitySessionEnded();
    }

    /**
     * Queues a request for a session id.  If called multiple times only a single request is queued.
     * @param activityData the payload for creating the activity on the server
     */
    void startActivity(final JSONObject activityData);

    /**
     * Posts snapshots of live data to the server with session id.  Snapshots are ignored until a session id
     * is available.
     * @param snapshot a snapshot of live data at a moment in time
     */
    void postActivityData(final JSONObject snapshot, LiveTrackingStatus status);

    /**
     * Ends the live session on the server
     * @param tempId the temporary activity id
     */
    void endActivity(String tempId);

    /**
     * Has a live connection and a session id.
     * @return true if a session id exists and the network is available
     */
    boolean isConnected();

    /**
     * Gets the url for sharing the live workout
     * @return the url for sharing live tracking
     */
    String getShareUrl();

}
