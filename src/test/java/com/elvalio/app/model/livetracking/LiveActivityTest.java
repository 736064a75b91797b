/*
 * Runs a live-tracked workout end to end. The account is made a Star subscriber, and live tracking
 * is switched on from the workout options through the startRun callback. The test then waits for
 * the active workout to get a live session id and checks that the session is connected and the
 * controls are green. After 4 seconds of running, it asks the server for the session's snapshot
 * count. Ending the workout from the pause dialog replaces the session, and the server then
 * reports no count. The finally block turns live tracking off, clears the store products and
 * releases the session.
 */
package com.elvalio.app.model.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivityTest;
import com.elvalio.app.activity.workout.settings.WorkoutPrefsActivity;
import com.elvalio.app.app.Config;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A Star member turns live tracking on in the workout options; the run then goes to the
 * server while it is recorded, and its session ends with it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @After
    public void sensorsAreRealAgain() {
        // Turns simulation mode off after each test, however the test ended.
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /** What the server holds of a live session, asked as the app asks (an update, no snapshots). */
    private static int snapshotsOnServer(String sessionId) throws Exception {
        // An update request with status 0 for the session, sent under the account's device id.
        JSONObject request = new JSONObject().put("deviceId", ElvalioAccount.getInstance(SignedIn.app()).getDeviceId())
                .put("params", new JSONObject().put("live_workout_session_id", sessionId).put("status", 0));
        HttpConnection connection = new HttpConnection(null);
        connection.request(DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI("activity/live/update"), request, false);
        JSONObject response = new JSONObject(HttpConnection.getStringFromResponse(connection.getResponse())).getJSONObject("response");
        // Returns -1 when the response has no snapshot_count, which is how an ended session
        // answers.
        return response.optInt("snapshot_count", -1);
    }

    @Test
    public void runIsTrackedLiveOnTheServer() throws Exception {
        LiveActivityFactory.releaseSession(); // an earlier test's workout screen holds it
        try {
            // The callback runs on the main screen before the run starts, so live tracking is on
            // when the workout begins.
            WorkoutActivity screen = WorkoutActivityTest.startRun("live@example.com", main -> {
                try {
                    SignedIn.subscribed("star"); // paid, in the test alone
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // The gear opens the workout options, where the liveTracking preference is clicked
                // on.
                main.findViewById(R.id.activity_selector_gear_settings).performClick();
                WorkoutPrefsActivity options = SignedIn.nextScreen(main, WorkoutPrefsActivity.class);
                ((PreferenceFragmentCompat) options.getSupportFragmentManager().findFragmentById(android.R.id.content))
                        .findPreference("liveTracking").performClick();
                assertTrue(Config.appConfig().liveTrackingEnabled());
            });
            ActiveWorkout active = WorkoutManager.getInstance(screen).getActiveWorkout();
            LiveActivityTracker session = LiveActivityFactory.getActiveSession(screen, null);
            // Polls up to 50 times in 100 ms steps, at most 5 seconds of run time, for the server
            // to give the session an id.
            for (int i = 0; i < 50 && active.getActiveWorkoutSessionId() == null; i++) WorkoutActivityTest.run(100);
            String sessionId = active.getActiveWorkoutSessionId();
            assertNotNull(sessionId);
            assertTrue(session.isConnected());
            // While the workout is tracked live, the controls background uses the app's green.
            assertEquals(screen.getColor(R.color.elvalio_green),
                    ((ColorDrawable) screen.findViewById(R.id.workout_activity_workout_controls).getBackground()).getColor());

            // 4 seconds of running gives the tracker time to send snapshots.
            WorkoutActivityTest.run(4000);
            assertTrue(snapshotsOnServer(sessionId) > 0);

            // A double tap on the pause slider opens the pause dialog, whose end button ends the
            // workout.
            WorkoutActivityTest.doubleTap(screen.findViewById(R.id.workout_controls_slide_to_pause));
            ShadowDialog.getLatestDialog().findViewById(R.id.pause_end).performClick();
            // Polls up to 30 times until the screen is finishing and the factory no longer returns
            // the old session.
            for (int i = 0; i < 30 && (!screen.isFinishing() || LiveActivityFactory.getActiveSession(screen, null) == session); i++) {
                WorkoutActivityTest.run(100);
            }
            assertNotSame(session, LiveActivityFactory.getActiveSession(screen, null)); // the server ended it
            assertEquals(-1, snapshotsOnServer(sessionId));
        } finally {
            // Resets the shared config, products and session so later tests start without live
            // tracking or a subscription.
            Config.appConfig().setLiveTrackingEnabled(false);
            StoreProducts.getInstance(SignedIn.app()).clear();
            LiveActivityFactory.releaseSession();
        }
    }
}
