package com.elvalio.kit.targetzones;

/**
 * One zone of a TargetZoneSet: a range from lowerValue to upperValue with its labels. desc is the
 * long title ("Aerobic / Endurance"), tileDesc the short one shown on tiles, and name the zone's
 * label ("Zone 3"). The id is unique within its set.
 */
public class TargetZone {

	String id;
	String name;
	String desc;
	String tileDesc;
	float lowerValue;
	float upperValue;
	int color;

	public String getId() { return id; }

	public String getName() { return name; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public void setTileDesc(String tileDesc) { this.tileDesc = tileDesc; }

	public void setLowerValue(float lowerValue) { this.lowerValue = lowerValue; }
	public void setUpperValue(float upperValue) { this.upperValue = upperValue; }
}
