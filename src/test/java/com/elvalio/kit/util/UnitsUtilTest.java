/*
 * Checks UnitsUtil's conversions by round trips, against the exact 1609.344 m per mile, and checks
 * pace worked out from speed.
 */
package com.elvalio.kit.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitsUtilTest {

    @Test
    public void distanceAndWeightConversionsRoundTrip() {
        assertEquals(10f, UnitsUtil.kilometersToMiles(UnitsUtil.milesToKilometers(10f)), 0.001f);
        assertEquals(1609.344f, UnitsUtil.milesToMeters(1f), 0.001f);
        assertEquals(150f, UnitsUtil.kilogramsToPounds(UnitsUtil.poundsToKilograms(150f)), 0.01f);
        assertEquals(72f, UnitsUtil.feetToInches(UnitsUtil.inchesToFeet(72f)), 0.001f);
    }

    @Test
    public void paceFromSpeedGuardsAgainstStandingStill() {
        // Worked: 6 mph gives 60 / 6 = 10 min per mile, and 10 divided by 1.609344 gives 6.214 min
        // per km. Zero and negative speeds give a pace of 0 rather than an infinite or negative
        // one.
        assertEquals(10f, UnitsUtil.mphToMinutesPerMile(6f), 0.001f);
        assertEquals(6.214f, UnitsUtil.minPerMileToMinPerKilometer(10f), 0.001f);
        assertEquals(3.728f, UnitsUtil.mphToMinutesPerKilometer(10f), 0.001f);
        assertEquals(0f, UnitsUtil.mphToMinutesPerMile(0f), 0f);
        assertEquals(0f, UnitsUtil.mphToMinutesPerKilometer(-1f), 0f);
    }
}
