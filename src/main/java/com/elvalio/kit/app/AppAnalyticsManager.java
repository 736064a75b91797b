package com.elvalio.kit.app;

import android.app.Application;

import com.elvalio.kit.development.DebugLog;

/**
 * Process-wide analytics front. Screens report the pages they show, the events the user causes
 * and the custom variables of the user; each activity starts tracking in onCreate and finishes
 * in onDestroy. No analytics service is bundled, so every hit goes to DebugLog.
 */
public class AppAnalyticsManager {

	private static final String TAG = "AppAnalyticsManager";

	/** Custom variable slots run from 1 to this number. */
	private static final int MAX_CUSTOM_VAR_INDEX = 5;

	private static AppAnalyticsManager instance;

	public static synchronized AppAnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AppAnalyticsManager();
		}
		return instance;
	}

	public static AppAnalyticsManager getInstance(Application application) {
		return getInstance();
	}

	public void startTrackingActivity(String activityName) {
		DebugLog.i(TAG, "start " + activityName);
	}

	public void finishTrackingActivity(String activityName) {
		DebugLog.i(TAG, "finish " + activityName);
	}

	public void trackPageView(String page) {
		DebugLog.i(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, long value) {
		DebugLog.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
	}

	/**
	 * Returns false when the slot index is outside 1..MAX_CUSTOM_VAR_INDEX or the name is empty.
	 */
	public boolean trackCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index > MAX_CUSTOM_VAR_INDEX || name == null || name.length() == 0) {
			return false;
		}
		DebugLog.i(TAG, "var " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}
}
