/*
 * Adapts one activity type definition to the ActivityConfig interface, looking it up by id and,
 * when none exists, building and storing a custom one seeded from definition 1024 and the matching
 * workout type definition. Getters read fields of the held definition, and each setter changes one
 * field and then saves the whole definition again through
 * ActivityTypeDefinitions.saveCustomizedDefinition.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

/**
 * Activity preferences backed by an activity type definition
 */
public class ActivityPreferences implements ActivityConfig {

    private ActivityTypeDefinition definition;

    public ActivityPreferences(int activityTypeId) {
        definition = ActivityTypeDefinitions.getDefinition(activityTypeId);

        // No stored definition exists for this id, so a custom one is built from the workout type
        // definition fetched with this id and a second argument of 0.
        if (definition == null) {
            WorkoutTypeDef workoutDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(activityTypeId, 0);
            // activities not defined here start from a copy of definition 1024
            definition = ActivityTypeDefinition.copy(ActivityTypeDefinitions.getDefinition(1024));
            // The copy still carries id 1024 and its titles, so the id, both titles and the custom
            // flag are overwritten before the definition is saved.
            definition.id = workoutDef.getWorkoutType();
            definition.isCustom = true;
            definition.title = workoutDef.getTitle();
            definition.displayTitle = workoutDef.getDisplayTitle();
            // save over the null
            ActivityTypeDefinitions.saveCustomizedDefinition(definition);
        }
    }

    /**
     * Writes the whole held definition, not only the changed field; every setter below calls it
     * right after its single assignment.
     */
    private void savePreferences() {
        ActivityTypeDefinitions.saveCustomizedDefinition(definition);
    }

    /**
     * Let the caller know whether or not the definition exists
     * @return true if definition is valid
     */
    @Override
    public boolean isValid() {
        return definition != null;
    }

    @Override
    public int getId() {
        return definition.id;
    }

    @Override
    public String getTitle() {
        // provide localizable title for reserved workouts
        if (!isCustom() && getId() != ActivityTypeDefinition.CONFIGURABLE_DEFINITION_ID) {
            // Builds a string resource name from the id, so id 7 gives eco7; getIdentifier returns
            // 0 when no resource of that name exists.
            String key = "eco"+getId();
            int resId = ElvalioApplication.get().getResources().getIdentifier(key, "string", ElvalioApplication.get().getPackageName());
            // fall back to the stored title when there is no string resource
            if (resId != 0) {
                String title = ElvalioApplication.get().getString(resId);
                if (title != null) {
                    return title;
                }
            }
        }

        // Custom and configurable activities, and ids without a matching resource, all end here
        // with the stored title.
        return definition.title;
    }

    @Override
    public String getIconName() {
        return definition.iconName;
    }

    @Override
    public String getCarouselPhotoName() {
        return definition.carouselPhotoName;
    }

    @Override
    public boolean isCustom() {
        return definition.isCustom;
    }

    @Override
    public boolean isFavoriteActivity() {
        return definition.isPrimaryActivity;
    }

    /**
     * Maps the favorite flag onto isPrimaryActivity and persists it at once.
     */
    @Override
    public void setFavoriteActivity(boolean isPrimary) {
        definition.isPrimaryActivity = isPrimary;

        savePreferences();
    }

    @Override
    public boolean voiceFeedbackEnabled() {
        return definition.voiceFeedbackOn;
    }

    @Override
    public void setVoiceFeedbackEnabled(boolean isEnabled) {
        definition.voiceFeedbackOn = isEnabled;

        savePreferences();
    }

    @Override
    public String lockOrientation() {
        return definition.dashboardLockOrientation;
    }

    @Override
    public void setLockOrientation(final String lockOrientation) {
        definition.dashboardLockOrientation = lockOrientation;

        savePreferences();
    }

    /**
     * This check and the next five return false whatever the held definition contains.
     */
    @Override
    public boolean isWorkoutTypeDefinitionAnOriginalWorkoutType() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionBikeSpin() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionIndoorsOnly() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionOutdoorsOnly() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionRunWalkHike() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable() {
        return false;
    }
}
