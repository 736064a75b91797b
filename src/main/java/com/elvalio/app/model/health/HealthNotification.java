package com.elvalio.app.model.health;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * A step or summary notification that was posted, or one that was not and why. Gson keeps these
 * in the HealthNotificationManager cache, so the fields are its file format. message holds the
 * text that was shown, or the reason the notification was not shown.
 */
public class HealthNotification {
    String healthEntryId;
    Date timestamp;
    String timeZone;
    String message;
    Map<String, String> measures;

    public HealthNotification(String healthEntryId, Date timestamp, String timeZone, String message, Map<String, String> measures) {
        this.healthEntryId = healthEntryId;
        this.timestamp = timestamp;
        this.timeZone = timeZone;
        this.message = message;
        this.measures = measures;
    }

    /**
     * Today's steps so far, greeted by the time of day, e.g. "Good afternoon! You have taken 4,512
     * steps so far today." Null when the measures hold no whole number of steps.
     */
    public static String getHealthMessage(Date date, Map<String, String> measures) {
        Integer steps = stepsOf(measures);
        if (steps == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting;
        if (hour < 12) {
            greeting = "Good morning!";
        } else if (hour < 17) {
            greeting = "Good afternoon!";
        } else {
            greeting = "Good evening!";
        }

        return String.format("%s You have taken %s steps so far today.", greeting, NumberFormat.getIntegerInstance().format(steps));
    }

    /**
     * Yesterday's steps, and calories when they are known, e.g. "Yesterday you took 8,204 steps and
     * burned 2,140 calories." The date is the day the summary is shown. Null when the measures hold
     * no whole number of steps.
     */
    public static String getSummaryMessage(Date date, Map<String, String> measures) {
        Integer steps = stepsOf(measures);
        if (steps == null) {
            return null;
        }

        NumberFormat format = NumberFormat.getIntegerInstance();
        String message = "Yesterday you took " + format.format(steps) + " steps";
        String calories = measures.get(HealthEntry.kWLHealthEntryMeasureCalories);
        if (calories != null) {
            try {
                message += " and burned " + format.format(Math.round(Double.parseDouble(calories))) + " calories";
            } catch (NumberFormatException e) {
                // the summary then tells the steps alone
            }
        }
        return message + ".";
    }

    private static Integer stepsOf(Map<String, String> measures) {
        if (measures == null || measures.get(HealthEntry.kWLHealthEntryMeasureSteps) == null) {
            return null;
        }
        try {
            return Integer.parseInt(measures.get(HealthEntry.kWLHealthEntryMeasureSteps));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
