package com.elvalio.kit.routines;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the routine phases that the plan sync delivers, by id, and the plans' default routines.
 * A phase id may carry a level after its last underscore ("intervals_2" is level "2" of base
 * "intervals"). Phases are stored as their dictionaries, so every load returns a fresh copy.
 */
public class RoutineManager {
	private static final String TAG = "RoutineManager";
	private static final String archiveFileName = "itmp_RoutineManager.json";
	private static final String TIMING_PREFS = "RoutineManager";
	private static final String TIMING_MODE_KEY = "routineTimingMode";

	/**
	 * AUTOMATIC lets segments end and advance on the workout clock; MANUAL leaves that to the
	 * user.
	 */
	public static enum RoutineTimingMode {
		AUTOMATIC,
		MANUAL
	}

	private static RoutineManager instance;

	private Context context;
	private JSONObject phaseDictionaries;
	private HashMap<String, Routine> defaultRoutines = new HashMap<String, Routine>();

	private RoutineManager(Context context) {
		this.context = context.getApplicationContext();
		String archive = FileUtil.readFromFile(this.context, archiveFileName);
		if (archive != null) {
			phaseDictionaries = JSONUtils.getJSONObjectFromString(archive);
		}
		if (phaseDictionaries == null) {
			phaseDictionaries = new JSONObject();
		}
	}

	public static synchronized RoutineManager getInstance(Context context) {
		if (instance == null) {
			instance = new RoutineManager(context);
		}
		return instance;
	}

	public static RoutineTimingMode getRoutineTimingMode(Context context) {
		String mode = context.getSharedPreferences(TIMING_PREFS, Context.MODE_PRIVATE)
				.getString(TIMING_MODE_KEY, RoutineTimingMode.AUTOMATIC.name());
		return RoutineTimingMode.valueOf(mode);
	}

	/**
	 * "intervals_2" gives "2"; an id without an underscore has no level and gives null.
	 */
	public static String getLevelStringForFullId(String fullId) {
		if (fullId == null || fullId.lastIndexOf('_') < 0) {
			return null;
		}
		return fullId.substring(fullId.lastIndexOf('_') + 1);
	}

	/**
	 * "intervals_2" gives "intervals"; an id without an underscore gives null.
	 */
	public static String getBaseStringForFullId(String fullId) {
		if (fullId == null || fullId.lastIndexOf('_') < 0) {
			return null;
		}
		return fullId.substring(0, fullId.lastIndexOf('_'));
	}

	public synchronized void addRoutinePhaseFromDictionary(JSONObject phaseDictionary, String phaseId) {
		if (phaseDictionary == null || phaseId == null) {
			return;
		}
		JSONUtils.put(phaseDictionaries, phaseId, phaseDictionary);
		save();
	}

	/**
	 * Null when no phase is stored under the id.
	 */
	public synchronized RoutinePhase loadRoutinePhaseById(String phaseId) {
		if (phaseId == null) {
			return null;
		}
		JSONObject phaseDictionary = JSONUtils.getJSONObject(phaseDictionaries, phaseId);
		if (phaseDictionary == null) {
			return null;
		}
		RoutinePhase phase = new RoutinePhase();
		phase.fromJson(phaseDictionary);
		return phase;
	}

	/**
	 * The levels stored for a base id, sorted, e.g. "1", "2", "3" for intervals_1 to intervals_3.
	 */
	public synchronized ArrayList<String> getLevelsForRoutinePhase(String baseId) {
		ArrayList<String> levels = new ArrayList<String>();
		Iterator<String> keys = phaseDictionaries.keys();
		while (keys.hasNext()) {
			String phaseId = keys.next();
			if (baseId.equals(getBaseStringForFullId(phaseId))) {
				levels.add(getLevelStringForFullId(phaseId));
			}
		}
		Collections.sort(levels);
		return levels;
	}

	/**
	 * A null routine (none of its phases found) is not kept.
	 */
	public synchronized void addDefaultRoutine(Routine routine, String name) {
		if (routine != null && name != null) {
			defaultRoutines.put(name, routine);
		}
	}

	public synchronized void clear() {
		phaseDictionaries = new JSONObject();
		defaultRoutines.clear();
		FileUtil.deleteFile(context, archiveFileName);
	}

	private void save() {
		DebugLog.i(TAG, "saving " + phaseDictionaries.length() + " routine phases");
		FileUtil.writeToFile(context, archiveFileName, phaseDictionaries.toString());
	}
}
