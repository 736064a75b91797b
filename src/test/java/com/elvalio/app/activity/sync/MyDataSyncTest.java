/*
 * Runs the full data sync, both through its screen opened from the main navigation menu and
 * through the sync manager directly. The tests cover a pending local workout, an expired session,
 * an unreachable server, no network at all, pulse readings held on the server, and a cancel made
 * while a step runs. syncFromMenu is the shared path: it taps the sync item and advances the main
 * looper so the menu action can start the screen. It then waits until the screen's syncCompleted
 * field is true, so the screen's texts and the stored results can be read as soon as it returns.
 */
package com.elvalio.app.activity.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.health.RestingPulseSync;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MyDataSyncTest {

    private static MyDataSync syncFromMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_sync, 0);
        // One second of looper time lets the navigation action, posted to the main looper, run and
        // start the sync screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyDataSync sync = SignedIn.nextScreen(main, MyDataSync.class);
        Screens.until(() -> sync.syncCompleted);
        return sync;
    }

    @Test
    public void fullSyncUploadsTheWorkoutRecordedBeforeIt() throws Exception {
        SignedIn.account("sync1@example.com", "secret1");
        // The history is cleared first so the counts asserted below come only from the workout
        // added here.
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        WorkoutHistory history = WorkoutHistory.getInstance(SignedIn.app());
        // a workout saved on the phone, as the manual entry screen saves one
        Workout workout = new Workout(SignedIn.app());
        // A 30-minute workout, 1800 seconds long, that started an hour ago (3,600,000 ms before
        // now).
        workout.setWorkoutType(1);
        workout.setElapsedSeconds(1800);
        workout.setStartTime(new Date(System.currentTimeMillis() - 3600000L));
        // The assertion below expects the uploaded copy's id not to start with TID, which tells a
        // server id apart from the temporary one set here.
        workout.generateTempId();
        history.addWorkout(workout);
        // The workout is both added to the in-memory history and written out as JSON before the
        // sync runs.
        new JsonStreamer(SignedIn.app(), null).writeJsonObjectToFile(workout);

        MyDataSync sync = syncFromMenu();

        assertEquals(sync.getString(R.string.sync_complete), ((TextView) sync.findViewById(R.id.sync_text)).getText().toString());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.my_data_sync_done).getVisibility());
        // After upload the workout leaves the local list, and exactly one cloud copy exists with a
        // server-assigned id and a recorded workout sync date.
        assertTrue(history.getLocalWorkouts().isEmpty());
        assertEquals(1, history.getCloudWorkouts().size());
        assertFalse(history.getCloudWorkouts().get(0).workoutId.startsWith("TID"));
        assertTrue(ElvalioAccount.getInstance(SignedIn.app()).getLastSyncDateForWorkout() != null);
    }

    @Test
    public void expiredSessionSendsTheUserToSignInAgain() throws Exception {
        SignedIn.account("sync2@example.com", "secret1");
        // The test expects this device id to end the session, so the completed sync must start
        // reauthentication.
        ElvalioAccount.getInstance(SignedIn.app()).setDeviceId("expired-device");

        MyDataSync sync = syncFromMenu();

        assertEquals(UserReauthenticationActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionNothingSyncs() throws Exception {
        SignedIn.account("sync3@example.com", "secret1");
        // offline(true) is undone in finally so the second half of this test, and later tests, can
        // reach the server again.
        SyncSupport.offline(true);
        try {
            // the server cannot be reached: each step fails and says so
            MyDataSync sync = syncFromMenu();
            // Only the latest toast is read, the workout-data error. The last sync date stays null
            // because no workout step succeeded.
            assertEquals(sync.getString(R.string.error_on_get_workout_data), ShadowToast.getTextOfLatestToast());
            assertEquals(null, ElvalioAccount.getInstance(SignedIn.app()).getLastSyncDateForWorkout());
        } finally {
            SyncSupport.offline(false);
        }

        // no network at all: the screen says so and closes
        ConnectivityManager connectivity = (ConnectivityManager) SignedIn.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sync screen finishes itself during setup and shows the
        // connection message as a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MyDataSync closed = Robolectric.buildActivity(MyDataSync.class).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(closed.getString(R.string.sync_requires_network_access_please_check_your_connection_and_try_again),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewestPulseOnTheServerBecomesTheSittingHeartRate() throws Exception {
        SignedIn.account("sync4@example.com", "secret1");
        HttpConnection upload = new HttpConnection(null);
        // Three health items are posted straight to the upload endpoint. The newest is a weight
        // with no pulse. It is followed by two blood pressure readings with pulses of 58 (newer)
        // and 64 (older).
        upload.request(DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI(RestingPulseSync.HEALTH_UPLOAD),
                "{\"deviceId\":\"" + ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() + "\",\"healthItems\":["
                        + "{\"action\":\"A\",\"id\":\"TID1\",\"type\":\"WT\",\"date\":\"2026-03-02T11:00:00\",\"measures\":{\"weight\":\"180\"}},"
                        + "{\"action\":\"A\",\"id\":\"TID2\",\"type\":\"BP\",\"date\":\"2026-03-02T10:00:00\",\"measures\":{\"pulse\":\"58\"}},"
                        + "{\"action\":\"A\",\"id\":\"TID3\",\"type\":\"BP\",\"date\":\"2026-03-01T10:00:00\",\"measures\":{\"pulse\":\"64\"}}]}", false);
        // The response is read so the upload request runs to the end. Its content is not checked.
        HttpConnection.getStringFromResponse(upload.getResponse());

        syncFromMenu();

        // The newer weight entry, which has no pulse, does not hide the newest pulse.
        assertEquals("58", Profile.getInstance(SignedIn.app()).getHeartRateSitting());
    }

    @Test
    public void aSyncCancelledWhileAStepRunsCompletesOnce() throws Exception {
        SignedIn.account("sync5@example.com", "secret1");
        final AtomicInteger completions = new AtomicInteger();
        // The manager is driven without any screen, so the listener below receives every callback
        // itself.
        final SyncManager sync = new SyncManager(SignedIn.app());
        sync.configure(SyncManager.FULL_SYNC);
        sync.beginSyncing(new SyncManager.SyncStepListener() {
            public void syncStepFailed(SyncManager.SyncStep step, String error) {
            }
            public void syncStepComplete(SyncManager.SyncStep step, JSONObject json) {
                // Cancelling from inside a completed step is the case under test. The cancel and
                // the normal end of the run must together give a single syncCompleted.
                sync.cancelSync();
            }
            public void syncCompleted(boolean sessionExpired) {
                completions.incrementAndGet();
            }
            public void onSyncStatus(SyncStatusObject status) {
            }
        });
        // Idling the main looper runs all queued callbacks, so the count is final when asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, completions.get());
    }
}
