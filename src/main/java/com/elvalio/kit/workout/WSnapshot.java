package com.elvalio.kit.workout;

import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * One timed sample of a workout, in standard units: miles, feet, and a speed that is a pace in
 * minutes per mile for run/walk/hike types and mph for the others (as ActiveWorkout keeps
 * currMPH). Workouts written by older versions hold mph for every type; getPaceLegacy reads those.
 * Gson reads and writes the fields by name. The upload stream writes distance and speed under the
 * name of their source, as in "gps_distance", which are read back as miles and speed.
 * Markers: -1 for a missing heart rate or speed, -91 / -181 for no position, -999999 for no
 * altitude.
 */
public class WSnapshot {

	private static final float NO_ALTITUDE = -999999.0F;

	int elapsedSeconds;		// seconds into the workout, or into recovery for recovery snapshots
	float currBPM;
	@SerializedName(value = "miles", alternate = {"gps_distance"})
	float miles;			// total distance so far
	@SerializedName(value = "speed", alternate = {"gps_speed"})
	float speed;
	float calories;			// total calories so far
	double latitude = -91.0;
	double longitude = -181.0;
	float altitude = NO_ALTITUDE;	// feet

	/**
	 * Used by Gson, so values missing from the JSON keep the no-value markers.
	 */
	WSnapshot() {
	}

	public WSnapshot(float currBPM, float miles, float speed, float calories, double latitude, double longitude,
			int elapsedSeconds, float altitude) {
		this.currBPM = currBPM;
		this.miles = miles;
		this.speed = speed;
		this.calories = calories;
		this.latitude = latitude;
		this.longitude = longitude;
		this.elapsedSeconds = elapsedSeconds;
		this.altitude = altitude;
	}

	public int getElapsedSeconds() {
		return elapsedSeconds;
	}

	public float getCurrBPM() {
		return currBPM;
	}

	public float getMiles() {
		return miles;
	}

	public float getCalories() {
		return calories;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Feet, or meters when not standard. The no-altitude marker is returned unchanged.
	 */
	public float getAltitudeInUnits(boolean standardUOM) {
		if (altitude == NO_ALTITUDE || standardUOM) {
			return altitude;
		}
		return UnitsUtil.feetToMeters(altitude);
	}

	/**
	 * Pace in minutes per mile, or per kilometer when not standard. Negative markers are returned
	 * unchanged.
	 */
	public float getPace(boolean standardUOM) {
		if (speed < 0 || standardUOM) {
			return speed;
		}
		return UnitsUtil.minPerMileToMinPerKilometer(speed);
	}

	/**
	 * Pace from a snapshot that holds mph. Negative markers are returned unchanged, and a speed of
	 * 0 gives 0.
	 */
	public float getPaceLegacy(boolean standardUOM) {
		if (speed < 0) {
			return speed;
		}
		return standardUOM ? UnitsUtil.mphToMinutesPerMile(speed) : UnitsUtil.mphToMinutesPerKilometer(speed);
	}

	/**
	 * mph, or km/h when not standard. Negative markers are returned unchanged.
	 */
	public float getBikeSpeed(boolean standardUOM) {
		if (speed < 0 || standardUOM) {
			return speed;
		}
		return UnitsUtil.mphToKph(speed);
	}

	/**
	 * Writes this snapshot for upload, numbered by index, with distance and speed named after
	 * their source.
	 */
	public void toJsonStream(JsonWriter writer, int index, String primarySourceSpeedDistance) throws IOException {
		writer.beginObject();
		writer.name("index").value(index);
		writer.name("elapsedSeconds").value(elapsedSeconds);
		writer.name("currBPM").value(currBPM);
		writer.name(String.format("%s_distance", primarySourceSpeedDistance)).value(miles);
		writer.name(String.format("%s_speed", primarySourceSpeedDistance)).value(speed);
		writer.name("calories").value(calories);
		writer.name("latitude").value(latitude);
		writer.name("longitude").value(longitude);
		writer.name("altitude").value(altitude);
		writer.endObject();
	}
}
