/*
 * Builds assessment workouts from synthetic snapshots and checks the AssessmentResults worked out
 * from them. A full 30-minute cardio assessment yields LTHR, max HR, resting HR and VO2max, and
 * these survive both JSON readers. A 20-minute one is reported as stopped, and a Rockport walk
 * short of the distance fails. Each test first signs in its own account through SignedIn.account.
 */
package com.elvalio.kit.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.sensors.SensorList;
import com.google.gson.stream.JsonReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;

/** The results of a 30 minute cardio assessment, worked out from its heart rates, and kept. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentResultsTest {

    /**
     * Builds a workout of type definition 1 with the routine whose id is CP30CardioAssess, or with
     * no routine if none has that id. It adds one snapshot a minute from 0 to seconds inclusive:
     * heart rate 100 before 600 s and bpm after. For 1800 s that is 31 snapshots, 10 at 100 and 21
     * at 160.
     */
    static Workout assessment(int seconds, int bpm) {
        Workout workout = new Workout(SignedIn.app());
        workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(1, 0));
        for (RoutineDef routine : RoutineDefinitions.getInstance().getRoutinesArray()) {
            if (routine.getId().equals("CP30CardioAssess")) workout.setRoutine(routine);
        }
        ArrayList<WSnapshot> snapshots = new ArrayList<>();
        for (int t = 0; t <= seconds; t += 60) {
            snapshots.add(new WSnapshot(t < 600 ? 100 : bpm, 0, -1, 0, -91, -181, t, -999999));
        }
        workout.setSnapshotArray(snapshots);
        workout.setElapsedSeconds(seconds);
        // 100 is the lowest heart rate in the data, and the resting HR checked below comes from
        // it.
        workout.minBPM = 100;
        return workout;
    }

    @Test
    public void resultsFromTheLastTwentyMinutesSurviveJsonAndAShortOneFails() throws Exception {
        SignedIn.account("assessment-results@example.com", "secret1");
        AssessmentResults results = AssessmentResults.getResultsForWorkout(SignedIn.app(), assessment(1800, 160));
        assertTrue(results.isCompleted());
        assertEquals(160f, results.getLthr(), 0.01f);      // the last 1200 s
        assertEquals(169.6f, results.getMaxHR(), 0.01f);   // 106% of LTHR
        assertEquals(95f, results.getRestingHR(), 0.01f);  // lowest minus 5, with no resting HR in the profile
        // Worked: 15.3 × 169.6 / 95 ≈ 27.31.
        assertEquals(15.3f * 169.6f / 95f, results.getVO2Max(), 0.01f);

        JSONObject json = results.toJson();
        // The JSON is turned into text and parsed again, so the check covers what is actually
        // written out. It is read once through JSONObject and once through the streaming
        // JsonReader.
        AssessmentResults back = AssessmentResults.fromJson(SignedIn.app(), new JSONObject(json.toString()));
        AssessmentResults read = AssessmentResults.fromJsonReader(SignedIn.app(), new JsonReader(new StringReader(json.toString())));
        for (AssessmentResults kept : new AssessmentResults[] {back, read}) {
            assertTrue(kept.isCompleted());
            assertEquals(results.getVO2Max(), kept.getVO2Max(), 0.001f);
            assertEquals(results.getLthr(), kept.getLthr(), 0.001f);
            assertEquals(results.getFitRank(), kept.getFitRank());
            assertEquals(results.getFitnessLevel(), kept.getFitnessLevel());
            assertEquals(results.hrzPermId, kept.hrzPermId);
        }

        // 1200 s falls short of the 30-minute routine, so the result is not completed, and both
        // that state and the failure reason survive toJson and fromJson.
        AssessmentResults stopped = AssessmentResults.getResultsForWorkout(SignedIn.app(), assessment(1200, 160));
        assertFalse(stopped.isCompleted());
        assertEquals("Assessment was stopped before completion", stopped.getStrFailureReason());
        AssessmentResults keptFailure = AssessmentResults.fromJson(SignedIn.app(), stopped.toJson());
        assertFalse(keptFailure.isCompleted());
        assertEquals("Assessment was stopped before completion", keptFailure.getStrFailureReason());
    }

    @Test
    public void aWalkShortOfTheMileFailsTheRockportTest() throws Exception {
        SignedIn.account("rockport@example.com", "secret1");
        // A Bluetooth LE sensor is registered before the results are worked out. The finally block
        // removes type 1 sensors, so SensorList is cleaned up even when an assertion fails.
        SensorList.getInstance(SignedIn.app()).createAndAddBluetoothLeDevice(
                org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        Workout walk = new Workout(SignedIn.app());
        walk.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(256, 0));
        for (RoutineDef routine : RoutineDefinitions.getInstance().getRoutinesArray()) {
            if (routine.getId().equals("RockportWalkingAssess256")) walk.setRoutine(routine);
        }
        ArrayList<WSnapshot> snapshots = new ArrayList<>();
        // Snapshots every 30 s from 0 to 900 s, 31 in all. The second value, t / 1125, reaches 0.8
        // at 900 s, which matches the total distance set below. The heart rate is -1 from 300 s up
        // to 420 s.
        for (int t = 0; t <= 900; t += 30) {
            // the strap loses contact for two minutes mid-walk while the pace readings go on, so the distance decides
            snapshots.add(new WSnapshot(t >= 300 && t < 420 ? -1 : 120, t / 1125f, 18.75f, 0, -91, -181, t, -999999));
        }
        walk.setSnapshotArray(snapshots);
        walk.setElapsedSeconds(900);
        // 0.8 falls short of the mile in the test's name, so the result fails with the
        // minimum-distance reason.
        walk.setTotalDistanceValue(0.8f);
        try {
            AssessmentResults results = AssessmentResults.getResultsForWorkout(SignedIn.app(), walk);
            assertFalse(results.isCompleted());
            assertEquals("Failed to complete minimum distance", results.getStrFailureReason());
        } finally {
            SensorList.getInstance(SignedIn.app()).deleteAllSensorsForType(1);
        }
    }
}
