/*
 * Holds one activity in a plan, read from and written to JSON, and turns its warm-up, main-set and
 * cool-down phase ids into a Routine through RoutineManager. getRoutine loads the phases by their
 * exact ids, while getRoutineForLevel first tries a level-specific id for each phase and falls
 * back to the base id. getDefaultLevel and getLevelsForRoutine derive level data from the main-set
 * id only, and return null whenever routineId is set.
 */
package com.elvalio.kit.plan;

import android.content.Context;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.routines.Routine;
import com.elvalio.kit.routines.RoutineManager;
import com.elvalio.kit.routines.RoutinePhase;
import com.elvalio.kit.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityPlanItem {
	private String id;
	private String quote;
	private String author;
	private String tracker;
	private String description;
	private String name;
	private String moreInfoLink;
	
	/**
	 * When non-null, getDefaultLevel and getLevelsForRoutine report that there are no levels.
	 */
	private String routineId;
	
	/**
	 * Phase ids looked up in RoutineManager; each loaded phase is also renamed to the id string it
	 * came from.
	 */
	private String warmUp;
	private String mainSet;
	private String coolDown;
	
	private String mainSetLength;
	private String mainSetUnits;
	
	public ActivityPlanItem() {

	}
	
	public ActivityPlanItem(JSONObject json, String id) {
		fromJson(json, id);
	}
	
	public void saveActivityPlanItem() {
		
	}
	
	public void loadActivityPlanItemById(String id) {
		
	}
	
	/**
	 * Strips every pipe character from the id, so id "a|b" gives "itmp_activity_planitemab.json".
	 */
	private static String getFileNameForId(String id) {
		String result = "itmp_activity" + "_planitem" + id.replace("|", "");
		result += ".json";
		return result;
	}
	
	/**
	 * Phases are added in warm-up, main-set, cool-down order, so a missing phase just drops out of
	 * the sequence. Null is returned only when all three lookups fail.
	 */
	public Routine getRoutine(Context context) {
		
		String routineKey = routineId;
		RoutinePhase wurtt = RoutineManager.getInstance(context).loadRoutinePhaseById(warmUp);
		RoutinePhase ms = RoutineManager.getInstance(context).loadRoutinePhaseById(mainSet);
		RoutinePhase cd = RoutineManager.getInstance(context).loadRoutinePhaseById(coolDown);
		if (wurtt == null && ms == null && cd == null) {
			return null;
		}
		Routine ret = new Routine();
		ret.setName(name);
		ret.setDescription(description);
		ret.setId(id);
		ret.setActivityType(tracker);
		if (wurtt != null) {
			wurtt.setName(warmUp);
			ret.addPhase(wurtt);
		}
		if (ms != null) {
			ms.setName(mainSet);
			ret.addPhase(ms);
		}
		if (cd != null) {
			cd.setName(coolDown);
			ret.addPhase(cd);
		}
		return ret;
	}
	
	public String getDefaultLevel() {
		//If we have a routineId to look up, we don't have levels
		if (routineId != null) {
			return null; 
		}
		// Only the main-set id carries the default level.
		return RoutineManager.getLevelStringForFullId(mainSet);
	}
	
	/**
	 * For each non-empty phase id, the base id is derived, or the full id is used when none can be
	 * derived. The method then tries "base_level" and falls back to the plain base, so with base
	 * "swim" and level "2" it loads "swim_2", then "swim". Empty or null phase ids are skipped.
	 */
	public Routine getRoutineForLevel(Context context, String level) {
		RoutinePhase wurtt = null;
		if (warmUp != null && !warmUp.equals("")) {
			String base = RoutineManager.getBaseStringForFullId(warmUp);
			if (base == null) base = warmUp;
			wurtt = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", base, level));
			if (wurtt == null) {
				wurtt = RoutineManager.getInstance(context).loadRoutinePhaseById(base);
			}
		}
		RoutinePhase ms = null;
		if (mainSet != null && !mainSet.equals("")) {
			String base2 = RoutineManager.getBaseStringForFullId(mainSet);
			if (base2 == null) base2 = mainSet;
			ms = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", base2, level));
			if (ms == null) {
				ms = RoutineManager.getInstance(context).loadRoutinePhaseById(base2);
			}
		}
		
		RoutinePhase cd = null;
		if (coolDown != null && !coolDown.equals("")) {
			String base3 = RoutineManager.getBaseStringForFullId(coolDown);
			if (base3 == null) base3 = coolDown;
			cd = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", base3, level));
			if (cd == null) {
				cd = RoutineManager.getInstance(context).loadRoutinePhaseById(base3);
			}		
		}
		
		// Returns null rather than an empty Routine when no phase resolved at either the levelled
		// or the plain id.
		if (wurtt == null && ms == null && cd == null) {
			return null;
		}

		Routine ret = new Routine();
		ret.setName(name);
		ret.setId(id);
		ret.setDescription(description);
		ret.setActivityType(tracker);
		if (wurtt != null) {
			ret.addPhase(wurtt); 
			wurtt.setName(warmUp);
		}
		if (ms != null) {
			ret.addPhase(ms);
			ms.setName(mainSet);
		}
		if (cd != null) {
			ret.addPhase(cd);
			cd.setName(coolDown);
		}
		return ret;
	}
	
	/**
	 * Returns null instead of an empty list when routineId is set, when no base can be derived
	 * from the main-set id, or when the manager has no levels for it. A non-null result therefore
	 * always has at least one entry.
	 */
	public ArrayList<String> getLevelsForRoutine(Context context) {
		//If we have a routineId to look up, we don't have levels
		if (routineId != null) {
			return null; 
		}
		String s = RoutineManager.getBaseStringForFullId(mainSet);
		if (s == null) {
			return null;
		}
		
		ArrayList<String> ary = RoutineManager.getInstance(context).getLevelsForRoutinePhase(s);
		if (ary == null || ary.size() == 0) {
			return null;
		}
		return ary;
	}
	
	/**
	 * moreInfoLink is written under the key "link", and the other keys match those fromJson reads.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONUtils.put(json, "id", id);
		JSONUtils.put(json, "quote", quote);
		JSONUtils.put(json, "author", author);
		JSONUtils.put(json, "tracker", tracker);
		JSONUtils.put(json, "description", description);
		JSONUtils.put(json, "name", name);
		JSONUtils.put(json, "link", moreInfoLink);
		JSONUtils.put(json, "warmup", warmUp);
		JSONUtils.put(json, "main_set", mainSet);
		JSONUtils.put(json, "cool_down", coolDown);
		JSONUtils.put(json, "main_set_length", mainSetLength);
		JSONUtils.put(json, "main_set_units", mainSetUnits);

		return json;
	}
	
	/**
	 * The id comes from the parameter, not from the JSON object. Every other field is overwritten
	 * with whatever JSONUtils.getString returns for its key.
	 */
	public void fromJson(JSONObject json, String id) {
		this.id = id;
		this.quote = JSONUtils.getString(json, "quote");
		this.author = JSONUtils.getString(json, "author");
		this.tracker = JSONUtils.getString(json, "tracker");
		this.description = JSONUtils.getString(json, "description");
		this.name = JSONUtils.getString(json, "name");
		this.moreInfoLink = JSONUtils.getString(json, "link");

		this.warmUp = JSONUtils.getString(json, "warmup");
		this.mainSet = JSONUtils.getString(json, "main_set");
		this.coolDown = JSONUtils.getString(json, "cool_down");
		this.mainSetLength = JSONUtils.getString(json, "main_set_length");
		this.mainSetUnits = JSONUtils.getString(json, "main_set_units");
		
	}

	public String getId() {
		return id;
	}

	public String getQuote() {
		return quote;
	}

	public String getAuthor() {
		return author;
	}

	public String getTracker() {
		return tracker;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getMoreInfoLink() {
		return moreInfoLink;
	}

	public String getWarmUp() {
		return warmUp;
	}

	public String getMainSet() {
		return mainSet;
	}

	public String getCoolDown() {
		return coolDown;
	}

	public String getMainSetLength() {
		return mainSetLength;
	}

	public String getMainSetUnits() {
		return mainSetUnits;
	}
	
	/**
	 * Length and units are joined with a space, so "30" and "min" give "30 min". A null or empty
	 * length gives an empty string and the units are ignored.
	 */
	public String getDuration() {
		String units = "";
		if (mainSetLength != null && !StringUtil.isStringEmpty(mainSetLength)) {
			return String.format("%s %s", mainSetLength, mainSetUnits);
		}
		else {
			return units;
		}
	}
}
