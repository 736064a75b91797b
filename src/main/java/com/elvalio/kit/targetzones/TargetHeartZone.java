package com.elvalio.kit.targetzones;

import com.elvalio.kit.profile.Profile;

/**
 * A heart rate zone. Its bounds are either beats per minute (VALUE_TYPE_BPM) or fractions of the
 * profile's max heart rate (VALUE_TYPE_PERCENT_MAX_HR, as in the default zones, where 0.60 to 0.70
 * of a 180 max is 108 to 126 bpm). Percent zones read the max from the profile each time, so they
 * follow a changed max heart rate; the profile must have been created with a context before.
 */
public class TargetHeartZone extends TargetZone {

	public static final int VALUE_TYPE_PERCENT_MAX_HR = 1;
	public static final int VALUE_TYPE_BPM = 2;

	int valueType = VALUE_TYPE_BPM;
	String zoneNumber;		// position in its set, counted from 1

	public float getMinBPM() {
		return toBPM(lowerValue);
	}

	public float getMaxBPM() {
		return toBPM(upperValue);
	}

	public String getZoneNumber() {
		return zoneNumber;
	}

	float toBPM(float value) {
		if (valueType == VALUE_TYPE_PERCENT_MAX_HR) {
			return value * Profile.getInstance().getHeartRateMaxInt();
		}
		return value;
	}
}
