/*
 * Custom LinearLayout that inflates a fixed ten-row notes layout and fills it with a workout-type
 * header and a list of achievement rows. Callers hand it the achievement list first and the
 * workout type second; setting the type builds the header text and icon and immediately renders
 * everything through setup. Each row pairs a left cell showing the best measure with a right cell
 * showing its description. The row after the last achievement carries the all-time-best label in
 * the workout type's color.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.List;

/**
 * view class for the achievement notes view (top view on my bests)
 */
public class AchievementNotes extends LinearLayout {
    /**
     * Row ids indexed in step with rightTextViews, so index i addresses both cells of one row; the
     * length of ten caps how many rows can be shown.
     */
    private int[] leftTextViews = {
            R.id.row1_left,
            R.id.row2_left,
            R.id.row3_left,
            R.id.row4_left,
            R.id.row5_left,
            R.id.row6_left,
            R.id.row7_left,
            R.id.row8_left,
            R.id.row9_left,
            R.id.row10_left
    };

    private int[] rightTextViews = {
            R.id.row1_right,
            R.id.row2_right,
            R.id.row3_right,
            R.id.row4_right,
            R.id.row5_right,
            R.id.row6_right,
            R.id.row7_right,
            R.id.row8_right,
            R.id.row9_right,
            R.id.row10_right
    };

    /**
     * Must be set, and non-null, before setWorkoutType, because that call renders straight away
     * and setup reads the list's size.
     */
    private List<ActivityBests.Achievement> achievements;
    private String workoutString;
    private int imageResource;
    private WorkoutTypeDef workoutType;

    public AchievementNotes(Context context) {
        super(context);
        inflate(context, R.layout.notes_achievements_layout, this);
    }

    public AchievementNotes(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.notes_achievements_layout, this);
    }

    /**
     * Only stores the list; nothing is redrawn until setWorkoutType runs.
     */
    public void setAchievements(List<ActivityBests.Achievement> achievements) {
        this.achievements = achievements;
    }

    /**
     * Derives everything setup needs from the type: the title is the localized prefix string
     * followed by the type's display title, and the icon comes from the app's workout-type lookup.
     * Calling it again re-renders with the current achievements.
     */
    public void setWorkoutType(WorkoutTypeDef workoutType) {
        this.workoutType = workoutType;
        this.workoutString = getContext().getString(R.string.my_best_) + workoutType.getDisplayTitle();
        this.imageResource = ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), workoutType);
        setup();
    }

    private void setup() {
        Resources resources = getResources();
        // The workout-type icon is placed to the left of the title text.
        Drawable topImage = ResourcesCompat.getDrawable(resources, imageResource, null);
        ((TextView) findViewById(R.id.workout_type_title)).setCompoundDrawablesWithIntrinsicBounds(topImage, null, null, null);
        ((TextView) findViewById(R.id.workout_type_title)).setText(workoutString);
        ((TextView) findViewById(R.id.workout_type_title)).setTextColor(ColorUtil.getColorForWorkoutType(workoutType.getWorkoutType(), false));

        // Fills rows 0 to count-1, then uses row index count for the all-time-best label. With an
        // empty list the label lands in the first row, and its left cell is left invisible.
        int count = Math.min(achievements.size(), leftTextViews.length - 1);
        // Example: with 3 achievements count is 3, rows 0 to 2 get data and row 3 the label; with
        // 12, count is capped at 9, rows 0 to 8 get data, row 9 the label, and the last three
        // achievements are not shown.
        for (int i = 0; i < count; i++) {
            ActivityBests.Achievement achievement = achievements.get(i);

            TextView leftTextView = (TextView) findViewById(leftTextViews[i]);
            TextView rightTextView = (TextView) findViewById(rightTextViews[i]);
            // Rows past count are never touched, so cells set by an earlier call keep their old
            // text and visibility.
            leftTextView.setVisibility(VISIBLE);
            rightTextView.setVisibility(VISIBLE);
            leftTextView.setText(achievement.getBestMeasure());
            rightTextView.setText(achievement.getDescription());
        }

        (findViewById(leftTextViews[count])).setVisibility(INVISIBLE);
        // The label cell uses the same workout-type color as the title so the header and label
        // match.
        findViewById(rightTextViews[count]).setVisibility(VISIBLE);
        ((TextView) findViewById(rightTextViews[count])).setText(R.string.all_time_best);
        ((TextView) findViewById(rightTextViews[count])).setTextColor(ColorUtil.getColorForWorkoutType(workoutType.getWorkoutType(), false));
    }
}
