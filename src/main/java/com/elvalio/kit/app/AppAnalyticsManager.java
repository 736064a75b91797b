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

	public boolean trackCustomVar(int index, String name, String value, int scope) {
		DebugLog.i(TAG, "var " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}
}
