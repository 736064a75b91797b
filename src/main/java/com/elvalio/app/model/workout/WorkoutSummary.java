/*
 * Holds one workout entry as strings and string maps and exposes them as typed values, parsing
 * numbers and flags on every call instead of storing parsed results. The description and summary
 * maps may be null or lack keys; each numeric or flag getter then falls back to 0 or false instead
 * of throwing, and the text getters return null.
 */
package com.elvalio.app.model.workout;

import java.util.Date;
import java.util.Map;

public class WorkoutSummary {

    private String id;
    private String shareId;
    private String isCompletedAssessment;
    /**
     * Stored as text; only the exact string "True" counts as true.
     */
    private String manual;

    private Date date;

    private Map<String, String> description;
    private Map<String, String> summary;

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }


    public boolean isManual() {
        // The comparison is case sensitive, so "true", "TRUE" and null all give false.
        return manual == null ? false : manual.equals("True");
    }

    public String getShareId() {
        return shareId;
    }

    public boolean isCompletedAssessment() {
        return isCompletedAssessment == null ? false : isCompletedAssessment.equals("True");
    }

    public String getTitle() {
        return description == null ? null : description.get("title");
    }

    public String getComments() {
        return description == null ? null : description.get("comments");
    }

    public String getCalories() {
        return summary == null ? null : summary.get("calories");
    }

    public String getDistance() {
        return summary == null ? null : summary.get("distance");
    }

    public int getElapsedSeconds() {
        if (summary == null)
            return 0;

        try {
            // A missing key hands null to parseInt, which throws NumberFormatException, so an
            // absent value also returns 0.
            return Integer.parseInt(summary.get("elapsedSeconds"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getActivityType() {
        if (summary == null)
            return 0;

        try {
            return Integer.parseInt(summary.get("ecomodule"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Derives calories per minute from the calories and elapsedSeconds entries: 300 calories over
     * 1800 seconds gives 1800 / 60 = 30 minutes and 300 / 30 = 10.0.
     */
    public float getCaloriesPerMinute() {
        if (summary == null)
            return 0.0f;

        try {
            // Float.parseFloat throws NullPointerException when calories is missing, while
            // Integer.parseInt throws NumberFormatException for a missing elapsedSeconds, so both
            // exception types are caught.
            float calories = Float.parseFloat(summary.get("calories"));
            int elapsedSeconds = Integer.parseInt(summary.get("elapsedSeconds"));

            // Requiring both values to be positive avoids dividing by zero minutes; zero or
            // negative inputs fall through to 0.
            if (calories > 0 && elapsedSeconds > 0) {
                return calories / (elapsedSeconds / 60f);
            }
        } catch (NumberFormatException | NullPointerException e) {
            // fall back to zero
        }

        return 0.0f;
    }

    public boolean hasHeartData() {
        if (summary == null)
            return false;

        String beats = summary.get("totalBeats");

        if (beats == null)
            return false;

        try {
            // Heart data counts as present only when totalBeats parses to a positive integer; "0"
            // or non-numeric text gives false.
            return Integer.parseInt(beats) > 0 ? true : false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean hasMapData() {
        // check lat/long
        if (summary == null)
            return false;

        String lat = summary.get("startLat");
        String lon = summary.get("startLon");

        if (lat == null || lon == null)
            return false;

        double latValue;
        double lonValue;

        try {
            latValue = Double.parseDouble(lat);
            lonValue = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            return false;
        }

        // Coordinates equal to -1 or exactly 0 are treated as no location, so a value of "0.0" or
        // "-1" in either field makes the map unavailable.
        if (latValue == -1 || latValue == 0)
            return false;

        if (lonValue == -1 || lonValue == 0)
            return false;

        return true;
    }

}
