/*
 * Exposes app options through AppConfig, reading from the definition AppDefinition.getDefinition
 * returns at construction and writing changes back as the customized definition; favorite
 * activities come from ActivityTypeDefinitions.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AppPreferences implements AppConfig {

    private AppOptionsDefinition definition;


    public AppPreferences() {
        // Holds a reference to the effective object; later replacements in AppDefinition do not
        // reach this instance.
        definition = AppDefinition.getDefinition();
    }


    private void savePreferences() {
        AppDefinition.saveCustomizedDefinition(definition);
    }

    public boolean isValid() {
        return definition != null;
    }

    public List<ActivityConfig> favoriteActivities(boolean includeConfigurable) {
        List<ActivityTypeDefinition> typeDefinitionList = ActivityTypeDefinitions.getFavoriteActivities(includeConfigurable);
        List<ActivityConfig> activityPreferencesList = new ArrayList<ActivityConfig>();
        for(ActivityTypeDefinition definition: typeDefinitionList) {
            ActivityPreferences preferences = new ActivityPreferences(definition.id);
            activityPreferencesList.add(preferences);
        }
        return activityPreferencesList;
    }

    public boolean liveTrackingEnabled() {
        return definition.liveTracking;
    }

    /**
     * Mutates the held object, which may be the base definition, then saves it as the customized
     * one.
     */
    public void setLiveTrackingEnabled(boolean isEnabled) {
        definition.liveTracking = isEnabled;
        savePreferences();
    }
}
