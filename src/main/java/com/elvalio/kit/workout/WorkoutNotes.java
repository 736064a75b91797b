/*
 * Holds the user's notes for one workout and converts them to and from JSON: free text, four
 * integer scores, and optional manual overrides for calories, distance and elapsed seconds.
 * fromJson fills the fields from a JSONObject, while toJson and toJsonStream write the same keys,
 * to a JSONObject or through a Gson JsonWriter. A null override means "not edited": the
 * is...Edited checks test for null, and both writers omit null overrides. The override getters
 * parse the stored strings each time they are called and return zero when unset or unparseable.
 */
package com.elvalio.kit.workout;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.json.JSONObject;

public class WorkoutNotes
{
    static final private String TAG = "WorkoutNotes";

    public String title;
    public String comments;
    public int rating;
    public int intensity;
    public int mood;
    public int weather;

    /**
     * These overrides are kept as strings, and null marks that no manual value was entered.
     */
    public String calories;
    public String distance;
    public String elapsedSeconds;

    public WorkoutNotes() {

        title = "";
        comments = "";
        rating = 0;
        intensity = 0;
        mood = 0;
        weather = 0;
        calories = null;
        distance = null;
        elapsedSeconds = null;
    }

    /**
     * This constructor does not chain to the no-argument one, so a null json leaves title and
     * comments null rather than "", with all scores at zero.
     */
    public WorkoutNotes(JSONObject noteJson) {
        this.fromJson(noteJson);
    }

    public void fromJson(JSONObject json) {

        if (json == null) {
            DebugLog.e(TAG, "Notes json is null..");
            return;
        }

        // Text fields pass through decodeStringForJSON on read, mirroring the encodeStringForJSON
        // used by both writers.
        title = StringUtil.decodeStringForJSON(JSONUtils.getString(json,"title"));
        comments = StringUtil.decodeStringForJSON(JSONUtils.getString(json,"comments"));
        rating = JSONUtils.getInt(json,"rating");
        intensity = JSONUtils.getInt(json,"intensity");
        mood = JSONUtils.getInt(json,"mood");
        weather = JSONUtils.getInt(json,"weather");
        calories = JSONUtils.getString(json,"calories");
        elapsedSeconds = JSONUtils.getString(json,"elapsedSeconds");

        // Distance comes from the first key present among "distance", "footpodDistance" and
        // "miles", but the writers emit only "distance", so an older key is rewritten on the next
        // save. If none of the three is present, distance keeps its previous value, unlike the
        // other fields, which are always reassigned.
        if (json.has("distance")) {
            distance = JSONUtils.getString(json, "distance");
        } else if (json.has("footpodDistance")) {
            distance = JSONUtils.getString(json, "footpodDistance");
        } else if  (json.has("miles")) {
            distance = JSONUtils.getString(json, "miles");
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json,"title", StringUtil.encodeStringForJSON(title));
        JSONUtils.put(json,"comments", StringUtil.encodeStringForJSON(comments));
        JSONUtils.put(json,"rating", rating);
        JSONUtils.put(json,"intensity", intensity);
        JSONUtils.put(json,"mood", mood);
        JSONUtils.put(json,"weather", weather);

        if (calories != null) {
            JSONUtils.put(json,"calories", calories);
        }

        if (distance != null) {
            JSONUtils.put(json, "distance", distance);
        }

        if (elapsedSeconds != null) {
            JSONUtils.put(json, "elapsedSeconds", elapsedSeconds);
        }

        // Every toJson call logs the full object, indented by 3.
        DebugLog.d(TAG, JSONUtils.toString(json, 3));

        return json;
    }

    /**
     * Writes the same keys in the same order as toJson; the caller owns the writer and must have
     * it positioned where a value may be written.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {

        writer.beginObject();
            writer.name("title").value(StringUtil.encodeStringForJSON(title));
            writer.name("comments").value(StringUtil.encodeStringForJSON(comments));
            writer.name("rating").value(rating);
            writer.name("intensity").value(intensity);
            writer.name("mood").value(mood);
            writer.name("weather").value(weather);

            if (calories != null) {
                writer.name("calories").value(calories);
            }

            if (distance != null) {
                writer.name("distance").value(distance);
            }

            if (elapsedSeconds != null) {
                writer.name("elapsedSeconds").value(elapsedSeconds);
            }

        writer.endObject();
    }

    /**
     * Only the title, the comments and the four scores count. Notes whose only content is
     * calories="250" still report empty, because the overrides are not checked.
     */
    public boolean isEmpty()
    {
        boolean result = true;
        if ((title != null) && (!title.equals(""))) {
            result = false;
        } else if ((comments != null) && (!comments.equals(""))) {
            result = false;
        } else if (rating != 0) {
            result = false;
        } else if (intensity != 0) {
            result = false;
        } else if (mood != 0) {
            result = false;
        } else if (weather != 0) {
            result = false;
        }
        return result;
    }

    public boolean isCaloriesEdited()
    {
        return (calories != null);
    }

    /**
     * A value such as "abc" returns 0 and logs an error, the same result as an unset value, so
     * only isCaloriesEdited tells an explicit zero apart from no override.
     */
    public float getCaloriesEdited()
    {
        float result = 0.0f;
        if (calories != null) {
            try {
                result = Float.parseFloat(calories);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
            }
        }
        return result;
    }

    public boolean isDistanceEdited()
    {
        return (distance != null);
    }

    /**
     * The stored string is treated as miles: isStandard false converts it with milesToKilometers,
     * and true returns it unchanged. An unparseable string yields 0 either way.
     */
    public float getDistanceEdited(boolean isStandard)
    {
        float result = 0.0f;
        if (distance != null) {
            try {
                result = Float.parseFloat(distance);
                if (isStandard == false) {
                    result = UnitsUtil.milesToKilometers(result);
                }
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
            }
        }
        return result;
    }

    public boolean isElapsedSecondsEdited()
    {
        return (elapsedSeconds != null);
    }

    /**
     * Parsed as a whole number, so "12.5" fails Integer.parseInt and returns 0 with a logged
     * error.
     */
    public int getElapsedSecondsEdited()
    {
        int result = 0;
        if (elapsedSeconds != null) {
            try {
                result = Integer.parseInt(elapsedSeconds);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
            }
        }
        return result;
    }
}
