package com.elvalio.kit.workout;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A lap boundary. The totals are the workout's running totals when the lap ended, not the lap's
 * own amounts: a lap is its split minus the one before. Distances are in miles. type is the lap
 * type: 1 auto lap by distance, 2 auto lap by time, 3 a lap the user started, 4 the closing split
 * written when the workout ends. Gson reads and writes the fields by name.
 */
public class WSplit {

	int type;
	int totalSeconds;
	float totalGPSDistance;
	float totalFootpodDistance;
	float totalBikeSensorDistance;
	int totalBeats;
	int bpmReadCount;
	double latitude;
	double longitude;

	public int getType() {
		return type;
	}

	public int getTotalSeconds() {
		return totalSeconds;
	}

	public void setTotalSeconds(int totalSeconds) {
		this.totalSeconds = totalSeconds;
	}

	public float getTotalGPSDistance() {
		return totalGPSDistance;
	}

	public void setTotalGPSDistance(float totalGPSDistance) {
		this.totalGPSDistance = totalGPSDistance;
	}

	public float getTotalFootpodDistance() {
		return totalFootpodDistance;
	}

	public void setTotalFootpodDistance(float totalFootpodDistance) {
		this.totalFootpodDistance = totalFootpodDistance;
	}

	public float getTotalBikeSensorDistance() {
		return totalBikeSensorDistance;
	}

	public void setTotalBikeSensorDistance(float totalBikeSensorDistance) {
		this.totalBikeSensorDistance = totalBikeSensorDistance;
	}

	public int getTotalBeats() {
		return totalBeats;
	}

	public void setTotalBeats(int totalBeats) {
		this.totalBeats = totalBeats;
	}

	public int getBpmReadCount() {
		return bpmReadCount;
	}

	public void setBpmReadCount(int bpmReadCount) {
		this.bpmReadCount = bpmReadCount;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Writes the split for upload, under the same names Gson uses.
	 */
	public void toJsonStream(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("type").value(type);
		writer.name("totalSeconds").value(totalSeconds);
		writer.name("totalGPSDistance").value(totalGPSDistance);
		writer.name("totalFootpodDistance").value(totalFootpodDistance);
		writer.name("totalBikeSensorDistance").value(totalBikeSensorDistance);
		writer.name("totalBeats").value(totalBeats);
		writer.name("bpmReadCount").value(bpmReadCount);
		writer.name("latitude").value(latitude);
		writer.name("longitude").value(longitude);
		writer.endObject();
	}
}
