/*
 * Uploads a workout to the workouts server the way the streaming sync does, then reads the listing
 * back. The upload response must accept the local id as tempId with code 0. The listing for the
 * new account must then hold exactly that workout, under the id the server assigned.
 */
package com.elvalio.kit.workout;

import static org.junit.Assert.assertEquals;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsCloudAPITest {

    @Test
    public void uploadedWorkoutIsListed() throws Exception {
        // A fresh address on every run, built from nanoTime, so the account starts with no
        // workouts and the listing can be expected to hold exactly one.
        String deviceId = SignedIn.account("runner" + System.nanoTime() + "@example.com", "secret77");
        Workout workout = new Workout(SignedIn.app());
        workout.setWorkoutId("local-1");
        workout.setStartTime(new Date());
        workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(1, 0));
        workout.setStreamingUploadMode(true);
        // streamed from a file, as the sync sends a workout
        HttpConnection upload = new HttpConnection(null);
        // Streaming mode together with writeJsonObjectToFile means the request body is sent from
        // the written file rather than built in memory.
        upload.request(WorkoutHistory.getInstance(SignedIn.app()).urlStringForSend(),
                new JsonStreamer(SignedIn.app(), null).writeJsonObjectToFile(workout), true);
        JSONObject uploaded = WorkoutsCloudAPI.handleWorkoutIdUploadServerResponse(upload.getResponse()).getJSONObject("workout");
        assertEquals(0, uploaded.getInt("code"));
        assertEquals("local-1", uploaded.getString("tempId"));

        String body = HttpConnection.getStringFromResponse(new WorkoutsCloudAPI(SignedIn.app(), null).getWorkoutsListing(deviceId, false));
        JSONArray listed = new JSONObject(body).getJSONObject("response").getJSONArray("workouts");
        assertEquals(1, listed.length());
        // The listing names the workout by workoutId, which is the server id from the upload
        // response, not local-1.
        assertEquals(uploaded.getString("id"), listed.getJSONObject(0).getString("workoutId"));
    }
}
