/*
 * Checks how a Workout maps its current heart rate to a zone of its target zone set. Three cases
 * are covered: custom bounds with shared edges, the default set that follows the profile's max
 * heart rate, and a set sent through JSON. zoneFor sets currBPM directly and returns the matched
 * zone's name, or null when no zone holds it.
 */
package com.elvalio.kit.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A workout sorts its heart rate by its zone set, edges included. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHeartZoneTest {

    static String zoneFor(Workout workout, float bpm) {
        workout.currBPM = bpm;
        TargetHeartZone zone = workout.getZoneSettingForCurrentBPM();
        return zone == null ? null : zone.getName();
    }

    @Test
    public void heartRateFallsInTheFirstZoneHoldingItWithBothEdgesIncluded() throws Exception {
        SignedIn.account("zone-edges@example.com", "secret1");
        Workout workout = new Workout(SignedIn.app());
        // bounds as ZoneActivity makes them: each zone ends where the next begins
        TargetHeartZoneSet set = new TargetHeartZoneSet();
        // Five zones from six bounds: zone i runs from bounds[i] to bounds[i + 1], so 100–110 up
        // to 140–150, and each inner edge belongs to two zones.
        float[] bounds = {100, 110, 120, 130, 140, 150};
        for (int i = 0; i < 5; i++) {
            set.addZoneToZoneSet(set, "z", "z", TargetHeartZone.VALUE_TYPE_BPM, bounds[i], bounds[i + 1], 0, "Zone " + (i + 1));
        }
        workout.setTargetHeartZoneSet(set);
        // The shared edge 110 goes to Zone 1, the first zone that holds it. The bpm is rounded
        // before comparing, so 109.6 counts as 110 and 110.6 as 111.
        assertEquals("Zone 1", zoneFor(workout, 100));
        assertEquals("Zone 1", zoneFor(workout, 110));
        assertEquals("Zone 1", zoneFor(workout, 109.6f)); // rounds to 110
        assertEquals("Zone 2", zoneFor(workout, 110.6f)); // rounds to 111
        assertEquals("Zone 5", zoneFor(workout, 150));
        // Below or above the whole set no zone is returned. The lowest and highest helpers then
        // give the edge zones instead.
        assertNull(zoneFor(workout, 99));
        assertEquals("Zone 1", workout.getLowestBPMRangeSettingIfBPMIsBelow().getName());
        assertNull(zoneFor(workout, 151));
        assertEquals("Zone 5", workout.getHighestBPMRangeSettingIfBPMIsAbove().getName());

        // the default set is fractions of the profile's max heart rate, and follows it
        Profile.getInstance(SignedIn.app()).setHeartRateMax("200");
        TargetHeartZoneSet defaults = TargetHeartZoneSetList.getInstance(SignedIn.app()).getZoneSetById("digifit_default_zones");
        workout.setTargetHeartZoneSet(defaults);
        // With a max of 200 the default set starts at 100 bpm, half the max, and 121 falls in Zone
        // 2 and 145 in Zone 3. Lowering the max to 180 moves the bounds down, so 145 falls in Zone
        // 4 on the next lookup without setting the set again.
        assertEquals(100f, defaults.getMinBPM(), 0.01f);
        assertEquals("Zone 2", zoneFor(workout, 121));
        assertEquals("Zone 3", zoneFor(workout, 145));
        Profile.getInstance(SignedIn.app()).setHeartRateMax("180");
        assertEquals("Zone 4", zoneFor(workout, 145));

        // kept and synced as JSON: bounds in bpm, the temporary id as tempId until the server's
        set.setId("TID1");
        // The id TID1 is written as tempId, and once the id is set to abc it is written as id. The
        // restored set keeps all five zones with their bpm bounds, for example 140 to 150 for the
        // zone at index 4.
        JSONObject json = set.toJson();
        assertEquals("TID1", json.getString("tempId"));
        TargetHeartZoneSet back = new TargetHeartZoneSet(json);
        assertEquals(5, back.getNum());
        assertEquals(140f, back.getTargetHeartZone(4).getMinBPM(), 0.01f);
        assertEquals(150f, back.getMaxBPM(), 0.01f);
        back.setId("abc");
        assertEquals("abc", back.toJson().getString("id"));
    }
}
