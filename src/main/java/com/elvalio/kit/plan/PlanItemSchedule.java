/*
 * Holds the list of week and day pairs on which a plan item occurs. fromJson appends one entry for
 * each object in a JSON array of {"week", "day"} objects. hasWeek and hasWeekAndDay scan the list
 * linearly. The day-of-week getters read only the first entry, so at least one entry must exist
 * before they are called.
 */
package com.elvalio.kit.plan;

import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//nifty little class to hold data on what week & day of week this item occurs on
public class PlanItemSchedule {
	private static final String TAG = PlanItemSchedule.class.getSimpleName();
	
	public static final String kPlanItemScheduleJson_week = "week";
	public static final String kPlanItemScheduleJson_day = "day";
	
	/**
	 * Entries are kept in insertion order, and duplicates are allowed.
	 */
	ArrayList<PlanItemScheduleWeekDay>	aryScheduleItems = new ArrayList<PlanItemScheduleWeekDay>();
	
	public PlanItemSchedule() { }
	public PlanItemSchedule(int week, String day) {
		aryScheduleItems.add(new PlanItemScheduleWeekDay(week, day));
	}
	
	int getNum() { return aryScheduleItems.size(); }
	PlanItemScheduleWeekDay getItem(int index) { return aryScheduleItems.get(index); }
	void addItem(PlanItemScheduleWeekDay item) { aryScheduleItems.add(item); }
	
	/**
	 * Numbers Monday as 1 through Sunday as 7, the same numbering getDayInt returns.
	 */
	public static enum DayOfWeek {
		MON(1),
		TUES(2),
		WED(3),
		THURS(4),
		FRI(5),
		SAT(6),
		SUN(7);
		
		private int value;
		private DayOfWeek(int value) {
			this.value = value;
		}
		
		public int getValue() { return value; }
	}
	
	boolean hasWeek(int week_to_look_for) {
		for (int i = 0; i < getNum(); i++) {
			if (getItem(i).getWeek() == week_to_look_for) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Day names are compared with case-sensitive equals, so "Thursday" does not match "thursday".
	 * hasWeek is checked first as a quick exit, and the day argument must be non-null once the
	 * week is found.
	 */
	boolean hasWeekAndDay(int week_to_look_for, String day_to_look_for) {
		if (hasWeek(week_to_look_for) == false) {
			return false;
		}
		for (int i = 0; i < getNum(); i++) {
			if (getItem(i).getWeek() == week_to_look_for && day_to_look_for.equals(getItem(i).getDay()) == true) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Throws IndexOutOfBoundsException on an empty schedule.
	 */
	int getDayOfWeekAsInt() { return getItem(0).getDayOfWeekInt(); }
	
	String getDayOfWeekAsString() { return getItem(0).getDay(); }
	
	/*
	 * 
	 * "schedule": [																		
				 { "week": 1, "day": "Thursday" }													
			,{ "week": 2, "day": "Thursday" }													
			,{ "week": 3, "day": "Thursday" }													
			,{ "week": 4, "day": "Thursday" }
		]
	 */
	void toJson(JSONArray jarray) {
		
	}
	/**
	 * Entries are appended without clearing earlier ones, so calling this twice doubles the list.
	 * A missing week key gives whatever JSONUtils.getInt returns for it.
	 */
	void fromJson(JSONArray jarray) {
		

		for (int i = 0; i < jarray.length(); i++) { 
			JSONObject jobj = JSONUtils.getJSONObjectFromArray(jarray, i);
			
			PlanItemScheduleWeekDay item = new PlanItemScheduleWeekDay();
			
			int week = JSONUtils.getInt(jobj, kPlanItemScheduleJson_week);
			item.setWeek(week);
			
			JSONUtils.getString(jobj, kPlanItemScheduleJson_day);
			
			//now the important bit here.  set it
			item.setDay( JSONUtils.getString(jobj, kPlanItemScheduleJson_day) ); 
						
			addItem(item);
		}
		
	}
	
	
	public static class PlanItemScheduleWeekDay {		
		public int week;
		public String day;
		
		public PlanItemScheduleWeekDay() { }
		public PlanItemScheduleWeekDay(int week, String day) {
			this.week = week;
			this.day = day;
		}
		
		public int getWeek() {
			return week;
		}
		public void setWeek(int week) {
			this.week = week;
		}
		public String getDay() {
			return day;
		}
		public void setDay(String day) {
			this.day = day;
		}
		
		int getDayOfWeekInt() {			
			return getDayInt(day);
		}
		/**
		 * Built on the first call and shared by every instance afterwards.
		 */
		static Map<String, Integer> dayLookupDict = null;
		static int getDayInt(String dayOfWeek) {
			if (dayOfWeek == null) {
				return -1;
			}
			if (dayLookupDict == null) {				
				dayLookupDict = new HashMap<String, Integer>();
				dayLookupDict.put("mon",  1); 
				dayLookupDict.put("tue",  2);
				dayLookupDict.put("wed",  3);
				dayLookupDict.put("thu",  4);
				dayLookupDict.put("fri",  5);
				dayLookupDict.put("sat",  6);
				dayLookupDict.put("sun",  7);
			}
			
			// Matching uses the first three letters in lower case, so "Thursday" becomes "thu" and
			// returns 4, and unknown names return -1. A non-null name shorter than three
			// characters makes substring throw.
			String s = dayOfWeek.substring(0, 3).toLowerCase();
			if (dayLookupDict.get(s) != null) {
				return dayLookupDict.get(s);
			}
			
			return -1;			
		}
	};
}
