/*
 * Builds the share text for a finished workout in the formats used for Facebook, Twitter and
 * email, reading its type, notes, time, distance, calories and BPM and RPM averages from the
 * Workout. Every method is static and independent, and each assembles its string piece by piece,
 * adding optional lines only when the matching value or reading count is above zero. Branding,
 * hashtags, titles and link targets vary with the app build reported by AppBuild.
 */
package com.elvalio.kit.social;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutTypeDef;

public class WorkoutDescriptions {

    public static String getDescriptionForFacebook(Workout workout) {
        String description = "";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();
        // Built-in types are matched by numeric code to a fixed sentence, and a code not listed
        // adds nothing, leaving only the newline; other type definitions use their display title
        // instead.
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {
            int workoutType = workoutTypeDef.getWorkoutType();
            if (workoutType == 128) {
                description += String.format( "I ran for " + workout.getElapsedTime());
            }
            else if (workoutType == 256) {
                description += String.format( "I walked for " + workout.getElapsedTime());
            }
            else if (workoutType == 512) {
                description += String.format( "I hiked for " + workout.getElapsedTime());
            }
            else if (workoutType == 2) {
                description += String.format( "I biked for " + workout.getElapsedTime());
            }
            else if (workoutType == 1 || workoutType == 1024) {
                description += String.format( "I worked out for " + workout.getElapsedTime());
            }
            else if (workoutType == 4) {
                description += String.format( "I did a Spinning workout for " + workout.getElapsedTime());
            }
        }
        else {
            description += String.format( "I did a %s workout for %s",  workoutTypeDef.getDisplayTitle(), workout.getElapsedTime());
        }
        description += "\n";
        return description;
    }

    public static String getPropertiesForFacebook(Workout workout, boolean useMiles) {
        String properties = "";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();
        // The date line always comes first; the distance, calories and RPM lines follow only when
        // their values are positive.
        properties += "Date: " + workout.getShortDate() + "\n";

        if (workout.getTotalDistanceValue() > 0) {
            // useMiles only picks the label; the number comes from getTotalDistance unchanged, so
            // the line reads miles: followed by that value.
            properties += useMiles ? "miles" : "km";
            properties += ": " +workout.getTotalDistance() + "\n";
        }

        if (workout.getCaloriesValue() > 0) {
            properties += "Calories: " + workout.getCalories() + "\n";
        }

        if (workout.getNumRpmReadings() > 0) {
            // Written without a trailing newline, unlike the lines above.
            properties += "RPM: " + workout.getAvgRPM();
        }

        return properties;
    }

    public static String getTextForTwitter(Workout workout) {
        String text = "";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();
        text += workoutTypeDef.getDisplayTitle() + ": ";
        // The notes title is optional; a null or empty title is skipped, so the text goes straight
        // from the type title to the time.
        String title = workout.getNotes().title;
        if (title != null && !title.equals("")) {
            text += workout.getNotes().title + " ";
        }


        String elapsedTime = workout.getElapsedTime();
        // A leading zero is removed together with the character after it; e.g. 0:25:10 becomes
        // 25:10.
        if (elapsedTime.startsWith("0")) {
            text += elapsedTime.substring(2, elapsedTime.length()) + ", ";
        }
        else {
            text += elapsedTime + ", ";
        }

        if (workout.getCaloriesValue() > 0) {
            text+= workout.getCalories() + " cal, ";
        }

        // The hashtag depends on the build; the share URL always ends the text.
        if (AppBuild.isISpinBuild()) {
            text += "#spinninghq ";
        }
        else {
            text += "#elvalio ";
        }

        text += workout.getShareUrl();
        return text;
    }

    public static String getDescriptionForEmail(Workout workout, boolean useMiles, boolean includeOnlineLink) {
        // Starts with a single break; a non-empty title replaces it with the title wrapped in
        // breaks.
        String summary = "<br />";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();

        String title = workout.getNotes().title;
        if (title != null && !title.equals("")) {
            summary = "<br />" + workout.getNotes().title + "<br />";
        }
        String comments = workout.getNotes().comments;
        // Comments get a blank line after them; with only a title, one extra break gives the same
        // spacing, e.g. the title Hill day alone yields <br />Hill day<br /><br />.
        if (comments != null && !comments.equals("")) {
            summary += workout.getNotes().comments + "<br /><br />";
        }
        else if (title != null && !title.equals("")) {
            summary += "<br />";
        }
        // Same type-to-sentence mapping as the Facebook description, ending each sentence with an
        // HTML break instead of a newline.
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {
            int workoutType = workoutTypeDef.getWorkoutType();
            if (workoutType == 128) {
                summary += "I ran for " + workout.getElapsedTime() + "<br />";
            }
            else if (workoutType == 256) {
                summary += "I walked for " + workout.getElapsedTime() + "<br />";
            }
            else if (workoutType == 512) {
                summary += "I hiked for " + workout.getElapsedTime() + "<br />";
            }
            else if (workoutType == 2) {
                summary += "I biked for " + workout.getElapsedTime() + "<br />";
            }
            else if (workoutType == 1 || workoutType == 1024) {
                summary += "I worked out for " + workout.getElapsedTime() + "<br />";
            }
            else if (workoutType == 4) {
                summary += "I did a Spinning workout for " + workout.getElapsedTime() + "<br />";
            }
        }
        else {
            summary += String.format( "I did a %s workout for %s<br />",  workoutTypeDef.getDisplayTitle(), workout.getElapsedTime());
        }

        if (workout.getTotalDistanceValue() > 0) {
            summary += workout.getTotalDistance() + " " + (useMiles ? "miles" : "km") + "<br />";
        }

        if (workout.getCaloriesValue() > 0) {
            summary += workout.getCalories() + " calories burned<br />";
        }
        // Both BPM lines depend on the same count, so the average and the maximum appear together
        // or not at all.
        if (workout.getBpmReadCount() > 0) {
            summary += Math.round(workout.getAvgBPM()) + " avg BPM<br />";
        }
        if (workout.getBpmReadCount() > 0) {
            summary += Math.round(workout.getMaxBPM()) + " max BPM<br />";
        }
        if (workout.getNumRpmReadings() > 0) {
            summary += Math.round(workout.getAvgRPM()) + " avg RPM<br />";
        }
        // The date is always written, even when no optional line above was added.
        summary += workout.getShortDate() + "<br />";

        // One branded footer link per build; the first matching check wins.
        if (AppBuild.isISpinBuild()) {
            summary += String.format( "<a href=\"%s\">Spinning Tracker&reg;</a><br /><br />", "http://cycletrack.example");
        }
        else if (AppBuild.isBeColoradoBuild()) {
            summary += String.format( "<a href=\"%s\">Be Colorado. Move.&reg;</a><br /><br />", "http://partner.example/?utm_medium=email&utm_campaign=inapp-share&utm_content=partner-share&utm_source=email");
        }
        else {
            summary += String.format( "<a href=\"%s\">Elvalio&reg;</a><br /><br />", "http://workouts.example");
        }

        // The online link needs all three conditions: sharing permitted, a share id assigned, and
        // the caller asking for it.
        if (workout.sharePermission && workout.shareId != null && includeOnlineLink ) {
            summary += "View Online<br />";
            String shareUrl = workout.getShareUrl();
            if (AppBuild.isISpinBuild()) {
                summary += String.format("<a href=\"%s\">%s</a>", shareUrl, shareUrl);
            }
            else if (AppBuild.isBeColoradoBuild()) {
                summary += String.format("<a href=\"%s\">%s</a>", shareUrl, shareUrl);
            }
            else {
                summary += String.format("<a href=\"%s\">%s</a>", shareUrl, shareUrl);
            }
        }

        return summary;
    }

    public static String getTitleForEmail(Workout workout) {
        // A null or empty title falls back to a fixed results title for each build.
        String title = workout.getNotes().title;
        if (title != null && !title.equals("")) {
            if (AppBuild.isISpinBuild()) {
                return String.format("Spinning Workout | %s", title);
            }
            else if (AppBuild.isBeColoradoBuild()) {
                return String.format("BeColorado Workout | %s", title);
            }
            return String.format("Elvalio Workout | %s", title);
        }
        else {
            if (AppBuild.isISpinBuild()) {
                return "Spinning Workout Results";
            }
            else if (AppBuild.isBeColoradoBuild()) {
                return "BeColorado Workout Results";
            }
            return "Elvalio Workout Results";
        }
    }

    public static String getTitleForFacebook(Workout workout) {
        String title = workout.getNotes().title;
        // A non-empty notes title is used as it is, with no build prefix, unlike getTitleForEmail.
        if (title != null && !title.equals("")) {
            return workout.getNotes().title;
        }
        else {
            if (AppBuild.isISpinBuild()) {
                return "Spinning Workout Results";
            }
            else if (AppBuild.isBeColoradoBuild()) {
                return "BeColorado Workout Results";
            }
            return "Elvalio Workout Results";
        }
    }

    public static String getCaptionForFacebook() {
        String caption = "";
        // The caption is a fixed web address for two builds and the app name otherwise.
        if (AppBuild.isISpinBuild()) {
            caption = "cycletrack-app.example";
        }
        else if (AppBuild.isBeColoradoBuild()) {
            caption = "partner.example/start/";
        }
        else {
            caption =  AppBuild.getAppName();
        }
        return caption;
    }
}
