/*
 * Holds one health record (date, source, type, comments and a map of named measure strings)
 * together with its sync state: a server id, a temporary id made at construction, and an action
 * code where "A" marks an add and "U" an update. The measure-name constants are the keys of that
 * map. The static helper turns one day of activity data into such a map, which callers either pass
 * to the constructor for a new entry or merge into an existing entry through updateMeasures.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.app.util.SyncUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HealthEntry {
    public static final String kWLHealthEntryMeasureSteps = "steps";
    public static final String kWLHealthEntryMeasureCalories = "calories";
    public static final String kWLHealthEntryMeasureDistance = "distance";
    public static final String kWLHealthEntryMeasureFloors = "floors";
    public static final String kWLHealthEntryMeasureElevation = "elevation";
    public static final String kWLHealthEntryMeasureSecondsSleeping = "secondsSleeping";
    public static final String kWLHealthEntryMeasureCaloriesSleeping = "caloriesSleeping";
    public static final String kWLHealthEntryMeasureSecondsSedentary = "secondsSedentary";
    public static final String kWLHealthEntryMeasureCaloriesSedentary = "caloriesSedentary";
    public static final String kWLHealthEntryMeasureSecondsLightlyActive = "secondsLightlyActive";
    public static final String kWLHealthEntryMeasureCaloriesLightlyActive = "caloriesLightlyActive";
    public static final String kWLHealthEntryMeasureSecondsFairlyActive = "secondsFairlyActive";
    public static final String kWLHealthEntryMeasureCaloriesFairlyActive = "caloriesFairlyActive";
    public static final String kWLHealthEntryMeasureSecondsVeryActive = "secondsVeryActive";
    public static final String kWLHealthEntryMeasureCaloriesVeryActive = "caloriesVeryActive";
    public static final String kWLHealthEntryMeasureWoCalories = "wo_calories";
    public static final String kWLHealthEntryMeasureWoCount = "wo_count";

    /**
     * Server id; it stays null until setId is called, and id lookups in HealthEntryList skip
     * entries whose id is null.
     */
    private String id = null;
    private String tempId = null;
    private Date date = null;
    private String comments = null;
    private String source = null;
    private String type = null;
    private Map<String, String> measures = null;
    /**
     * message and code have no setters here and are only read through their getters;
     * HealthEntryList treats a code of "0" as a successful upload result.
     */
    private String message = null;
    private String code = null;
    private String action = null;

    public HealthEntry(Date date, String comments, String source, String type, Map<String, String> measures, String action) {
        // Each construction gets its own temp id from SyncUtil, so an upload result for a new
        // entry can be matched back to it by tempId before it has a server id.
        this.tempId = SyncUtil.constructUniqueTempId();
        this.date = date;
        this.comments = comments;
        this.source = source;
        this.type = type;
        this.measures = measures;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public Date getDate() {
        return date;
    }

    public String getComments() {
        return comments;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getMeasures() {
        return measures;
    }

    public String getAction() {
        return action;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Writes the same action field the constructor takes and isSyncTypeAdd and isSyncTypeUpdate
     * test.
     */
    public void setSyncType(String syncType) {
        this.action = syncType;
    }

    public boolean isSyncTypeAdd() {
        return (this.action != null && this.action.equals("A"));
    }

    public boolean isSyncTypeUpdate() {
        return (this.action != null && this.action.equals("U"));
    }

    public void clearSyncType() {
        this.action = null;
    }

    /**
     * Merges into the existing map instead of replacing it: keys absent from updatedMeasures keep
     * their old values, pairs with a null key or null value are skipped, and the entry's own
     * measures must already be non-null or put fails.
     */
    public void updateMeasures(Map<String, String> updatedMeasures) {
        for (Map.Entry<String, String> entry : updatedMeasures.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                measures.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static Map<String, String> syncMeasuresForDailyActivityEntry(DailyActivityEntry dailyActivityEntry) {
        int steps = dailyActivityEntry.getSteps();
        float activeEnergy = dailyActivityEntry.getActiveEnergy();
        float restingEnergy = dailyActivityEntry.getRestingEnergy();

        // The float additions are compound assignments, so each step truncates to int: active
        // 120.7 and resting 1500.6 give (int)(0 + 120.7) = 120, then (int)(120 + 1500.6) = 1620.
        // Negative or zero energies are left out of the total.
        int calories = 0;
        if (activeEnergy > 0) {
            calories += activeEnergy;
        }
        if (restingEnergy > 0) {
            calories += restingEnergy;
        }

        int activeMinutes = dailyActivityEntry.getActiveMinutes();

        Map<String, String> measures = new HashMap<>();
        measures.put(kWLHealthEntryMeasureSteps, "" + steps);
        measures.put(kWLHealthEntryMeasureCalories, "" + calories);
        // The raw energies are stored even when zero or negative, so they can disagree with the
        // total above; a float such as 120.7 is written as "120.7".
        measures.put(kWLHealthEntryMeasureCaloriesFairlyActive, "" + activeEnergy);
        measures.put(kWLHealthEntryMeasureCaloriesSedentary, "" + restingEnergy);
        // Minutes become seconds, e.g. 45 active minutes give "2700"; only five of the measure
        // keys are filled by this helper.
        measures.put(kWLHealthEntryMeasureSecondsFairlyActive, "" + (activeMinutes * 60));
        return measures;
    }
}
