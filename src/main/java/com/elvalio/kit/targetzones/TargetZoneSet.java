/*
 * Keeps the zones of one target zone set in a list, together with its name, id, status and display
 * flags, and leaves isOrdered to subclasses. Zones enter through addTargetZone or
 * insertTargetZone. The lookup methods scan the list from index 0 and return the first match, or
 * null, or -1 for the index search. An id that is missing, empty or carries the temp prefix marks
 * the set as not yet synced.
 */
package com.elvalio.kit.targetzones;

import java.util.ArrayList;
import java.util.Date;

public abstract class TargetZoneSet {
	public static final String   kTargetZoneSet_ErrorDownloadStatus         = "EDownload";
	public static final String   kTargetZoneSet_PendingDownloadStatus = "PDownload";
	public static final String   kTargetZoneSet_ErrorDeleteStatus             = "EDelete";
	public static final String   kTargetZoneSet_PendingDeleteStatus   = "PD";
	public static final String   kTargetZoneSet_ErrorUploadStatus           = "EUpload";
	public static final String   kTargetZoneSet_PendingUploadStatus = "PUpload";
	public static final String   ZONE_RECORD_TEMP_ID_PREFIX                      = "TID";
	
	
	/**
	 * Backing list for every zone method; getZones returns this same list, so changes a caller
	 * makes to it change the set.
	 */
	ArrayList<TargetZone>	aryTargetZones = new ArrayList<TargetZone>();

	int            dataSource;      
	Date           date;
	String         zoneName;
	String         zoneDescription;
	String         zoneId;
	String         type;
	boolean        isHidden;        // A flag indicating whether this zone set is hidden
	boolean        isEditable;      // A flag indicating whether this zone set can be edited 
	String         status;          // set from the status constants above
	String         permanentId;


	int segmentIdx; 	// current segment index within the zone set
	int nextId;         //  keep track of the next id to set for new zones in this set

	/**
	 * Package-private, so subclasses must live in this package; nextId starts at 1 and segmentIdx
	 * at -1, below any valid list index.
	 */
	TargetZoneSet() {

		nextId = 1;
		segmentIdx = -1;
	}

	public abstract boolean isOrdered();
	
	public void setDescription (String desc) {zoneDescription = desc; }
	public String getDescription() { return zoneDescription;  }

	public void setName (String name) { zoneName = name; }
	public String getName()    { return zoneName; }

	public String getId()      { return zoneId; }
	public void setId(String id)       { zoneId = id; }

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

	public String getType()    { return type; }
	public void setType(String type)  { this.type = type;  }

	public int getDataSource() { return dataSource; }
	public void setDataSource(int dataSour) {
		dataSource = dataSour;
	}

	public boolean isHidden() { return isHidden; }
	public void setHidden(boolean isHidden1) {
		isHidden = isHidden1;
	}


	public boolean isEditable() { return isEditable; }
	public void setEditable(boolean c) {
		this.isEditable = c;
	}


	public String getStatus() { return status; }
	public void setStatus(String status1) {
		status = status1;
	}


	public String getPermanentId() { return permanentId; }
	public void setPermanentId(String p) {
		permanentId = p;
	}

	public int getNum() { return aryTargetZones.size(); }

	public ArrayList<TargetZone> getZones() { return aryTargetZones; }

	public void clearZones() { 	aryTargetZones.clear();    	}

	/**
	 * Returns true for a null or empty id, or for one that contains the prefix anywhere: "TID7"
	 * and "ABCTID" both count as new, while "42" does not.
	 */
	public boolean isNewZoneSetSinceLastSync() {
		if (zoneId == null || (zoneId != null && (zoneId.contains(ZONE_RECORD_TEMP_ID_PREFIX) || zoneId.length() == 0)))
			return true;

		return false;
	}

	/**
	 * Bounds-checked, so an index such as -1 or getNum() yields null instead of an exception.
	 */
	public TargetZone getTargetZone(int i) {
		if (i >= 0 && i < getNum())
			return aryTargetZones.get(i);
		return null;
	}

	/**
	 * Matches with equals, so names are case-sensitive, and a duplicate name returns the earliest
	 * zone in the list.
	 */
	public TargetZone getTargetZonebyName(String name) {

		TargetZone z = null;
		int nNum = getNum();

		for (int i=0; i<nNum; i++)
		{
			z = aryTargetZones.get(i);

			if (z.getName().equals(name))
			{
				return z;
			}
		}
		return null;
	}

	public TargetZone getTargetZonebyId(String id) {

		TargetZone z = null;
		int nNum = getNum();

		for (int i=0; i<nNum; i++)
		{
			z = aryTargetZones.get(i);

			if (z.getId().equals(id))
			{
				return z;
			}
		}
		return null;
	}

	/**
	 * Same scan as getTargetZonebyId, but it returns the position, which can be passed to
	 * getTargetZone or insertTargetZone.
	 */
	public int getTargetZoneIndexbyId(String id) {

		int nNum = getNum();

		for (int i=0; i<nNum; i++)
		{
			if (aryTargetZones.get(i).getId().equals(id))
			{
				return i;
			}
		}
		return -1;
	}

	public void addTargetZone(TargetZone z)	{
		aryTargetZones.add(z);

	}

	/**
	 * Any idx at or past the end appends: with 3 zones, idx 5 puts the zone at index 3. A negative
	 * idx reaches ArrayList.add and throws IndexOutOfBoundsException.
	 */
	public void insertTargetZone(TargetZone z, int idx)	{

		if (idx < getNum())
			aryTargetZones.add(idx, z);
		else
			// add at end
			addTargetZone(z);
	}

}
