/*
 * Holds every setting of one activity type as package-private fields that other classes in this
 * package read and assign directly, with no getters or validation. A static configurable
 * definition with id -1 is built once when the class is first used, taking its title from a string
 * resource. The copy method makes a new definition from an existing one field by field;
 * ActivityPreferences uses it to seed a custom activity from definition 1024 before overwriting
 * its id, titles and custom flag.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;

import java.util.List;

/**
 * This is the data model for customizable activities.
 */
class ActivityTypeDefinition {

    /**
     * Id that marks the configurable definition; ActivityPreferences.getTitle skips the localized
     * string lookup for it and returns the stored title instead.
     */
    static final int CONFIGURABLE_DEFINITION_ID = -1;

    String title;
    String displayTitle;
    String titleId;
    String iconName;
    String grayIconName;
    String carouselIconName;
    String carouselPhotoName;
    String callToActionPhrase;
    String weblockerType;
    String type;
    String mode;
    /**
     * Activity type id; for a custom activity ActivityPreferences sets it to the workout type from
     * the workout type definition after copying.
     */
    int id;
    /**
     * Left false by copy, so a copied definition is only marked custom when the caller sets it, as
     * ActivityPreferences does.
     */
    boolean isCustom;

    int gfWorkoutActivityType;

    // indoor / outdoor location support
    boolean supportsIndoor;
    boolean supportsOutdoor;

    // supported sensors
    boolean supportsHRM;
    boolean supportsFootpod;
    boolean supportsBikeCadence;
    boolean supportsBikeSpeed;
    boolean supportsBikeSpeedCadence;
    boolean supportsPower;
    boolean supportsPedometer;
    boolean supportsBridge;

    boolean supportsGPS;
    boolean supportsLaps;
    boolean shouldTrackSpeed;
    boolean shouldTrackDistance;
    boolean shouldTrackRoute;

    // locomotion feet for walking, running, hiking. locomotion wheels
    //  for bike, spin bike, handcycle
    boolean usesLocomotionFeet;
    boolean usesLocomotionWheels;

    // primary activities
    boolean isPrimaryActivity;
    boolean usesHeartZones;
    float metForIntensityLevel1;
    float metForIntensityLevel2;
    float metForIntensityLevel3;
    float metForIntensityLevel4;
    float metForIntensityLevel5;
    String color;
    /**
     * Not carried over by copy, so a copied definition starts with a null dashboard list.
     */
    List<Dashboard> defaultDashboards;


    String defaultLocation;

    boolean defaultUsePace;

    int countdownSetting;

    /**
     * Neither cycle choice is carried over by copy, so both are null on a fresh copy.
     */
    CycleSetting outdoorCycleChoice;
    CycleSetting indoorCycleChoice;
    boolean dashboardAutoSwipe;
    boolean dashboardDaylightMode;
    /**
     * Read and written through ActivityPreferences.lockOrientation and setLockOrientation, which
     * saves the whole definition after each change.
     */
    String dashboardLockOrientation;
    String chartMetric1;
    String chartMetric2;
    int autoPauseSeconds;
    boolean pauseOnInterrupt;

    // zone alerts
    boolean zoneAlertsAudio;
    boolean zoneAlertsNotifications;
    boolean zoneAlertsVisual;
    int zoneAlertsVisualPromptPretransitionSeconds;
    int zoneAlertsVisualPromptDurationSeconds;

    // voice feedback
    boolean voiceFeedbackOn;
    String voiceFeedbackType;
    boolean voiceFeedbackZoneName;
    boolean voiceFeedbackZoneRange;
    int voiceFeedbackCalorieTrigger;
    int voiceFeedbackElapsedSecondsTrigger;
    float voiceFeedbackDistanceTrigger;
    boolean voiceFeedbackCurrentBPMSpoken;
    boolean voiceFeedbackCaloriesSpoken;
    boolean voiceFeedbackDistanceSpoken;
    boolean voiceFeedbackElapsedTimeSpoken;
    boolean voiceFeedbackSplitTimeSpoken;
    boolean voiceFeedbackSplitAvgPaceSpoken;

    // laps
    boolean lapScreen;
    String lapTriggerType;
    float lapDistanceTrigger;
    int lapTimeMinutesTrigger;

    // lap alerts
    boolean lapAlertVibrate;
    boolean lapAlertChime;
    boolean lapAlertPopup;
    boolean lapAlertLocalNotification;

    String analyticsPageName;

    /**
     * Shared single instance for the configurable entry; because it is static and mutable, any
     * change to its fields is seen by every reader.
     */
    static ActivityTypeDefinition configurableDefinition;
    static {
        // Runs once when the class is initialized and reads a string resource through
        // ElvalioApplication.get(), so the application must already be available before this class
        // is first touched.
        configurableDefinition = new ActivityTypeDefinition();
        // The literal -1 matches CONFIGURABLE_DEFINITION_ID, so the getTitle check in
        // ActivityPreferences treats this entry as configurable.
        configurableDefinition.id = -1;
        configurableDefinition.title = ElvalioApplication.get().getString(R.string.try_something_new);
        configurableDefinition.iconName = "DFITOtherIcon";
        configurableDefinition.carouselPhotoName = "ActivityImage_Other.jpg";

    }

    /**
     * Make a copy of an activity
     * @param definition the activity type definition to copy
     * @return the copied activity type definition
     */
    static ActivityTypeDefinition copy(ActivityTypeDefinition definition) {
        // Starts from a new instance, so every field the copy below does not assign keeps its Java
        // default: false for isCustom and null for defaultDashboards, outdoorCycleChoice and
        // indoorCycleChoice. A null argument fails with a NullPointerException on the first field
        // read.
        ActivityTypeDefinition copy = new ActivityTypeDefinition();
        copy.id = definition.id;
        copy.type = definition.type;
        copy.mode = definition.mode;
        copy.analyticsPageName = definition.analyticsPageName;
        // Strings are immutable, so sharing the same title and name references between original
        // and copy is enough for them to change independently when fields are reassigned.
        copy.title = definition.title;
        copy.titleId = definition.titleId;
        copy.displayTitle = definition.displayTitle;
        copy.callToActionPhrase = definition.callToActionPhrase;
        copy.weblockerType = definition.weblockerType;
        copy.carouselIconName = definition.carouselIconName;
        copy.carouselPhotoName = definition.carouselPhotoName;
        copy.iconName = definition.iconName;
        copy.grayIconName = definition.grayIconName;
        copy.defaultLocation = definition.defaultLocation;
        copy.gfWorkoutActivityType = definition.gfWorkoutActivityType;
        copy.color = definition.color;
        copy.metForIntensityLevel1 = definition.metForIntensityLevel1;
        copy.metForIntensityLevel2 = definition.metForIntensityLevel2;
        copy.metForIntensityLevel3 = definition.metForIntensityLevel3;
        copy.metForIntensityLevel4 = definition.metForIntensityLevel4;
        copy.metForIntensityLevel5 = definition.metForIntensityLevel5;
        copy.supportsIndoor = definition.supportsIndoor;
        copy.supportsOutdoor = definition.supportsOutdoor;
        copy.supportsHRM = definition.supportsHRM;
        copy.supportsFootpod = definition.supportsFootpod;
        copy.supportsBikeCadence = definition.supportsBikeCadence;
        copy.supportsBikeSpeed = definition.supportsBikeSpeed;
        copy.supportsBikeSpeedCadence = definition.supportsBikeSpeedCadence;
        copy.supportsPower = definition.supportsPower;
        copy.supportsPedometer = definition.supportsPedometer;
        copy.supportsBridge = definition.supportsBridge;
        copy.supportsGPS = definition.supportsGPS;
        copy.supportsLaps = definition.supportsLaps;
        copy.shouldTrackRoute = definition.shouldTrackRoute;
        copy.shouldTrackSpeed = definition.shouldTrackSpeed;
        copy.shouldTrackDistance = definition.shouldTrackDistance;
        copy.usesLocomotionFeet = definition.usesLocomotionFeet;
        copy.usesLocomotionWheels = definition.usesLocomotionWheels;
        // The primary flag is copied too, so a custom activity seeded from definition 1024 starts
        // as a favorite exactly when that definition is one.
        copy.isPrimaryActivity = definition.isPrimaryActivity;
        copy.usesHeartZones = definition.usesHeartZones;
        copy.defaultUsePace = definition.defaultUsePace;
        copy.countdownSetting = definition.countdownSetting;
        copy.autoPauseSeconds = definition.autoPauseSeconds;
        copy.pauseOnInterrupt = definition.pauseOnInterrupt;
        copy.dashboardAutoSwipe = definition.dashboardAutoSwipe;
        copy.dashboardDaylightMode = definition.dashboardDaylightMode;
        copy.dashboardLockOrientation = definition.dashboardLockOrientation;
        copy.chartMetric1 = definition.chartMetric1;
        copy.chartMetric2 = definition.chartMetric2;
        copy.zoneAlertsAudio = definition.zoneAlertsAudio;
        copy.zoneAlertsNotifications = definition.zoneAlertsNotifications;
        copy.zoneAlertsVisual = definition.zoneAlertsVisual;
        copy.zoneAlertsVisualPromptPretransitionSeconds = definition.zoneAlertsVisualPromptPretransitionSeconds;
        copy.zoneAlertsVisualPromptDurationSeconds = definition.zoneAlertsVisualPromptDurationSeconds;
        // Voice feedback settings, including the on flag that ActivityPreferences toggles, are
        // copied one to one, so a new custom activity inherits the seed's spoken cues and
        // triggers.
        copy.voiceFeedbackOn = definition.voiceFeedbackOn;
        copy.voiceFeedbackType = definition.voiceFeedbackType;
        copy.voiceFeedbackZoneName = definition.voiceFeedbackZoneName;
        copy.voiceFeedbackZoneRange = definition.voiceFeedbackZoneRange;
        copy.voiceFeedbackCalorieTrigger = definition.voiceFeedbackCalorieTrigger;
        copy.voiceFeedbackElapsedSecondsTrigger = definition.voiceFeedbackElapsedSecondsTrigger;
        copy.voiceFeedbackDistanceTrigger = definition.voiceFeedbackDistanceTrigger;
        copy.voiceFeedbackCurrentBPMSpoken = definition.voiceFeedbackCurrentBPMSpoken;
        copy.voiceFeedbackCaloriesSpoken = definition.voiceFeedbackCaloriesSpoken;
        copy.voiceFeedbackDistanceSpoken = definition.voiceFeedbackDistanceSpoken;
        copy.voiceFeedbackElapsedTimeSpoken = definition.voiceFeedbackElapsedTimeSpoken;
        copy.voiceFeedbackSplitTimeSpoken = definition.voiceFeedbackSplitTimeSpoken;
        copy.voiceFeedbackSplitAvgPaceSpoken = definition.voiceFeedbackSplitAvgPaceSpoken;
        copy.lapScreen = definition.lapScreen;
        copy.lapTriggerType = definition.lapTriggerType;
        copy.lapDistanceTrigger = definition.lapDistanceTrigger;
        copy.lapTimeMinutesTrigger = definition.lapTimeMinutesTrigger;
        copy.lapAlertVibrate = definition.lapAlertVibrate;
        copy.lapAlertChime = definition.lapAlertChime;
        copy.lapAlertPopup = definition.lapAlertPopup;
        copy.lapAlertLocalNotification = definition.lapAlertLocalNotification;
        // The result is not saved here; callers persist it themselves, as ActivityPreferences does
        // through saveCustomizedDefinition.
        return copy;
    }
}
