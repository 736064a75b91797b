package com.elvalio.kit.routines;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * One timed or distance step of a routine segment.
 */
public class RoutineInterval {

	public static enum RoutineIntervalDurationUnits {
		ROUTINEINTERVAL_DURATIONUNITS_SECONDS,
		ROUTINEINTERVAL_DURATIONUNITS_MILES
	}

	float duration;
	RoutineIntervalDurationUnits durationUnits = RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_SECONDS;

	public float getDuration() {
		return duration;
	}

	public RoutineIntervalDurationUnits getDurationUnits() {
		return durationUnits;
	}

	/**
	 * A distance interval has no fixed time, so it counts 0 seconds.
	 */
	public float getTotalDurationSeconds() {
		if (durationUnits == RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_SECONDS) {
			return duration;
		}
		return 0f;
	}

	/**
	 * "units" is "seconds" (the default) or "miles".
	 */
	void fromJson(JSONObject obj) {
		if (obj.has("duration")) {
			duration = JSONUtils.getFloat(obj, "duration");
		}
		if ("miles".equals(JSONUtils.getString(obj, "units"))) {
			durationUnits = RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES;
		}
	}
}
