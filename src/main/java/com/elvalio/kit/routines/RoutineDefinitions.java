/*
 * Loads the bundled routine definitions once, on the first getInstance call, parsing the raw
 * resource into a list of RoutineDef objects. It also holds the definition the user picked for the
 * next workout. Nothing here reloads or resets the list after that first load.
 */
package com.elvalio.kit.routines;

import android.content.res.Resources;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The routines and assessments bundled with the app (raw resource routine_definitions, a
 * "routines" array of RoutineDef objects), and the one the user picked for the next workout.
 */
public class RoutineDefinitions {
	private static final String TAG = "RoutineDefinitions";

	private static RoutineDefinitions instance;

	private ArrayList<RoutineDef> routines = new ArrayList<RoutineDef>();
	private RoutineDef selectedRoutine;

	private RoutineDefinitions() {
		Resources res = ElvalioApplication.get().getResources();
		// Lines are joined with newlines so that the whole resource reaches the JSON parser as one
		// string.
		InputStream inputStream = res.openRawResource(R.raw.routine_definitions);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			DebugLog.e(TAG, "IOException: " + e);
		}

		JSONArray jsonRoutines = JSONUtils.getJSONArray(JSONUtils.getJSONObjectFromString(text.toString()), "routines");
		// A null array ends the loop at once, leaving the list empty rather than failing.
		for (int i = 0; jsonRoutines != null && i < jsonRoutines.length(); i++) {
			JSONObject jsonRoutine = JSONUtils.getJSONObjectFromArray(jsonRoutines, i);
			routines.add(new RoutineDef(jsonRoutine));
		}
		DebugLog.i(TAG, "loaded " + routines.size() + " routines");
	}

	/**
	 * Synchronized so that two first callers do not both parse the resource.
	 */
	public static synchronized RoutineDefinitions getInstance() {
		if (instance == null) {
			instance = new RoutineDefinitions();
		}
		return instance;
	}

	/**
	 * The live list, not a copy, so a change made by one caller is seen by every later caller.
	 */
	public ArrayList<RoutineDef> getRoutinesArray() {
		return routines;
	}

	/**
	 * Null means the next workout runs without a routine.
	 */
	public RoutineDef getSelectedRoutine() {
		return selectedRoutine;
	}

	public void setSelectedRoutine(RoutineDef routine) {
		selectedRoutine = routine;
	}
}
