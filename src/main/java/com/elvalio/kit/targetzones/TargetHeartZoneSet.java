package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;

import org.json.JSONObject;

/**
 * A set of heart rate zones in ascending bpm order. Data source 4 marks the app's default set,
 * which is built from the max heart rate and never stored or synced.
 *
 * JSON, as kept on file, synced, and written with a workout: the set id under "id", or under
 * "tempId" while it has no server id yet, then name, description, type, dataSource, status,
 * permanentId, isHidden, isEditable, and the zones as "zone1".."zoneN" objects holding
 * zoneNumber, bpmMin, bpmMax, name (the zone's description) and tileDesc.
 */
public class TargetHeartZoneSet extends TargetZoneSet {

	public TargetHeartZoneSet() {
		super();
	}

	public TargetHeartZoneSet(JSONObject json) {
		super();
		fromJson(json);
	}

	@Override
	public boolean isOrdered() {
		return true;
	}

	public boolean isDigifitZones() {
		return dataSource == 4;
	}

	public boolean isPendingUpload() {
		return kTargetZoneSet_PendingUploadStatus.equals(status);
	}

	/**
	 * Null when i is out of range.
	 */
	public TargetHeartZone getTargetHeartZone(int i) {
		return (TargetHeartZone) getTargetZone(i);
	}

	/**
	 * Lowest lower bound of the zones, 0 when the set is empty.
	 */
	public float getMinBPM() {
		float min = 0;
		for (int i = 0; i < getNum(); i++) {
			float bpm = getTargetHeartZone(i).getMinBPM();
			if (i == 0 || bpm < min) {
				min = bpm;
			}
		}
		return min;
	}

	/**
	 * Highest upper bound of the zones, 0 when the set is empty.
	 */
	public float getMaxBPM() {
		float max = 0;
		for (int i = 0; i < getNum(); i++) {
			max = Math.max(max, getTargetHeartZone(i).getMaxBPM());
		}
		return max;
	}

	/**
	 * Appends a zone to zoneSet. valueType is TargetHeartZone.VALUE_TYPE_PERCENT_MAX_HR, with
	 * bounds as fractions of the max heart rate, or TargetHeartZone.VALUE_TYPE_BPM.
	 */
	public void addZoneToZoneSet(TargetHeartZoneSet zoneSet, String desc, String tileDesc, int valueType,
			float lowerValue, float upperValue, int color, String name) {
		TargetHeartZone zone = new TargetHeartZone();
		zone.id = String.valueOf(zoneSet.nextId++);
		zone.zoneNumber = String.valueOf(zoneSet.getNum() + 1);
		zone.desc = desc;
		zone.tileDesc = tileDesc;
		zone.valueType = valueType;
		zone.lowerValue = lowerValue;
		zone.upperValue = upperValue;
		zone.color = color;
		zone.name = name;
		zoneSet.addTargetZone(zone);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONUtils.put(json, isNewZoneSetSinceLastSync() ? "tempId" : "id", zoneId);
		JSONUtils.put(json, "name", zoneName);
		JSONUtils.put(json, "description", zoneDescription);
		JSONUtils.put(json, "type", type);
		JSONUtils.put(json, "dataSource", dataSource);
		JSONUtils.put(json, "status", status);
		JSONUtils.put(json, "permanentId", permanentId);
		JSONUtils.put(json, "isHidden", isHidden);
		JSONUtils.put(json, "isEditable", isEditable);

		for (int i = 0; i < getNum(); i++) {
			TargetHeartZone zone = getTargetHeartZone(i);
			JSONObject zoneJson = new JSONObject();
			JSONUtils.put(zoneJson, "zoneNumber", zone.zoneNumber);
			JSONUtils.put(zoneJson, "bpmMin", zone.getMinBPM());
			JSONUtils.put(zoneJson, "bpmMax", zone.getMaxBPM());
			JSONUtils.put(zoneJson, "name", zone.desc);
			JSONUtils.put(zoneJson, "tileDesc", zone.tileDesc);
			JSONUtils.put(json, "zone" + (i + 1), zoneJson);
		}
		return json;
	}

	/**
	 * Replaces this set's values and zones with those in json, and returns this set. Values may be
	 * numbers or strings. Zones are read in order from "zone1" until one is missing; each gets the
	 * chart color of its position and the name "Zone n".
	 */
	public TargetHeartZoneSet fromJson(JSONObject json) {
		if (json == null) {
			return this;
		}
		zoneId = json.has("id") ? JSONUtils.getString(json, "id") : JSONUtils.getString(json, "tempId");
		zoneName = JSONUtils.getString(json, "name");
		zoneDescription = JSONUtils.getString(json, "description");
		type = JSONUtils.getString(json, "type");
		if (json.has("dataSource")) {
			dataSource = JSONUtils.getInt(json, "dataSource");
		}
		status = JSONUtils.getString(json, "status");
		permanentId = JSONUtils.getString(json, "permanentId");
		isHidden = JSONUtils.getBoolean(json, "isHidden");
		isEditable = JSONUtils.getBoolean(json, "isEditable");

		clearZones();
		nextId = 1;
		for (int n = 1; json.has("zone" + n); n++) {
			JSONObject zoneJson = JSONUtils.getJSONObject(json, "zone" + n);
			String desc = JSONUtils.getString(zoneJson, "name");
			String tileDesc = zoneJson.has("tileDesc") ? JSONUtils.getString(zoneJson, "tileDesc") : desc;
			addZoneToZoneSet(this, desc, tileDesc, TargetHeartZone.VALUE_TYPE_BPM,
					JSONUtils.getFloat(zoneJson, "bpmMin"), JSONUtils.getFloat(zoneJson, "bpmMax"),
					ColorUtil.getChartZoneFillColor(n), "Zone " + n);
		}
		return this;
	}

	/**
	 * Takes over a newer copy of this set, as the server sends it.
	 */
	public void updateWithJson(JSONObject json) {
		fromJson(json);
	}
}
