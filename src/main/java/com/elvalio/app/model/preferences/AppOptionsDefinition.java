/*
 * Holds app-wide options as plain package-private fields that Gson fills from the bundled JSON,
 * the archive or server payloads and writes back out. AppDefinition keeps one base instance and
 * one optional customized instance.
 */
package com.elvalio.app.model.preferences;

import java.util.List;

@SuppressWarnings({"used by json"})
/* package */ class AppOptionsDefinition {
    boolean autoPause;
    int autoPauseWaitSeconds;
    boolean bluetoothAutoOff;
    boolean darkTheme;
    boolean liveTracking;
    List<String> sensorIds;
    boolean zoneLocalNotifications;
    boolean zoneAudioAlert;
    boolean zoneVisualAlert;
    boolean zoneTransitionPrompt;

    int zoneTransitionPreTransitionSeconds;
    int zoneTransitionDurationSeconds;
    boolean pushNotificationsGroupFeedActivity;
    boolean pushNotificationsAppUpdates;
    boolean pushNotificationsGroupLiveTrackingActivity;
    boolean pushNotificationsGoalsAndAchievements;
    boolean pushNotificationsDailyActivity;
    boolean pushNotificationsDailyActivitySummary;
}
