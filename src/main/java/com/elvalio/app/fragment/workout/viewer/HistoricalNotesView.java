/*
 * Builds a scrolling page in code from a WorkoutPresenter that setDataModel hands in before the
 * view exists. onCreateView reads any stored all-time bests for this workout, then fill clears and
 * rebuilds every row: header with type icon and title, date and time, comments, tags, four
 * disabled selectors, up to nine achievements and an Edit button. refresh reruns fill when the
 * bests arrive through ActivityBestsList's listener and when the notes editor has saved, as long
 * as the view, workout and activity all exist. The editor gets the presenter cast to Workout
 * together with the listener from setListener.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.view.AchievementNotes;
import com.elvalio.app.view.NotesEditor;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.NotesIntensitySelector;
import com.elvalio.app.widgets.NotesMoodSelector;
import com.elvalio.app.widgets.NotesRatingSelector;
import com.elvalio.app.widgets.NotesWeatherSelector;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutNotes;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.List;

/**
 * The notes of a finished workout: title, date, comments, tags, the rating, intensity, mood and
 * weather selectors (shown, not editable), and the all-time bests the workout holds. Edit opens
 * the notes editor, which saves the workout and asks the viewer to refresh its pages.
 */
public class HistoricalNotesView extends Fragment implements WorkoutFragment {

    private static final String TAG = "HistoricalNotesView";

    /**
     * AchievementNotes has ten rows, and the row after the last achievement holds its label.
     */
    private static final int MAX_ACHIEVEMENTS = 9;

    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private int seriesType;

    private LinearLayout content;
    /**
     * Null until bests are found; fill shows no achievement block while it is null or empty.
     */
    private List<ActivityBests.Achievement> achievements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityTool.adjustToDensity(getActivity(), 12.0f);
        // Twelve dp on every side, converted to pixels by DensityTool.
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        // setDataModel must come before the view is created; without a workout the page stays
        // empty.
        if (workout != null) {
            loadAchievements();
            fill();
        }
        return scrollView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The stored all-time bests are read at once; when there are none yet they are fetched, and
     * the page is filled again when they arrive.
     */
    private void loadAchievements() {
        ActivityBests bests = ActivityBestsList.getInstance(getActivity()).getBests(ActivityBestsList.ActivityBestsType.ALL_TIME, null, null, new ActivityBestsList.ActivityBestsListener() {
            @Override
            public void onComplete(final ActivityBests bests) {
                // The page may have been left by the time the bests arrive; with no activity there
                // is nothing to post to, so the result is dropped.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // refresh then rebuilds the page only if the view and workout still
                            // exist.
                            achievements = bests.getAchievementsForWorkout(workout.getWorkoutId());
                            refresh();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                // On error the page keeps what it already shows, with no achievement block if none
                // were stored.
                DebugLog.e(TAG, "all-time bests not available");
            }
        }, false);
        // Stored bests are set before fill runs in onCreateView, so the first build already shows
        // them.
        if (bests != null) {
            achievements = bests.getAchievementsForWorkout(workout.getWorkoutId());
        }
    }

    /**
     * Rebuilds the page from the workout's current notes.
     */
    private void fill() {
        // Everything is removed first, so a second fill replaces the rows instead of adding a copy
        // below them.
        content.removeAllViews();
        int textColor = FDTheme.getTextColor();
        WorkoutNotes notes = workout.getNotes();

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView typeImage = new ImageView(getActivity());
        typeImage.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getActivity(), workout.getWorkoutTypeDef()));
        int imageSize = DensityTool.adjustToDensity(getActivity(), 48.0f);
        header.addView(typeImage, new LinearLayout.LayoutParams(imageSize, imageSize));
        // A null or empty title falls back to the workout type's display title.
        boolean hasTitle = notes != null && notes.title != null && notes.title.length() > 0;
        TextView title = addText(header, hasTitle ? notes.title : workout.getWorkoutTypeDef().getDisplayTitle(), 22, textColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // The left padding is a quarter of the 48 dp icon, about 12 dp, and separates the title
        // from the icon.
        title.setPadding(imageSize / 4, 0, 0, 0);
        content.addView(header);

        addText(content, workout.getDate() + "  " + workout.getTime(), 14, textColor);

        if (notes != null && notes.comments != null && notes.comments.length() > 0) {
            addText(content, notes.comments, 16, textColor);
        }
        if (workout.hasTags()) {
            // For example, tags run and hill give the text "[run, hill]", which is shown as "run,
            // hill".
            String tags = workout.getTags().toString();
            // Drops the brackets of the list's text form, as the notes editor does.
            addText(content, tags.substring(1, tags.length() - 1), 14, textColor);
        }

        // Without notes the four selectors are left out entirely rather than shown empty.
        if (notes != null) {
            NotesRatingSelector rating = new NotesRatingSelector(getActivity());
            rating.setRating(notes.rating);
            // addReadOnly disables the selector and every child view, so taps can't change the
            // shown value.
            addReadOnly(rating);
            NotesIntensitySelector intensity = new NotesIntensitySelector(getActivity());
            intensity.setRating(notes.intensity);
            addReadOnly(intensity);
            NotesMoodSelector mood = new NotesMoodSelector(getActivity());
            mood.setRating(notes.mood);
            addReadOnly(mood);
            NotesWeatherSelector weather = new NotesWeatherSelector(getActivity());
            weather.setRating(notes.weather);
            addReadOnly(weather);
        }

        if (achievements != null && !achievements.isEmpty()) {
            AchievementNotes achievementNotes = new AchievementNotes(getActivity());
            // At most MAX_ACHIEVEMENTS are passed on: 3 achievements stay 3, while 12 become the
            // first 9.
            achievementNotes.setAchievements(achievements.subList(0, Math.min(achievements.size(), MAX_ACHIEVEMENTS)));
            achievementNotes.setWorkoutType(workout.getWorkoutTypeDef());
            content.addView(achievementNotes);
        }

        Button editButton = new Button(getActivity());
        editButton.setText(R.string.edit);
        // The editor gets the listener from setListener; if setListener was never called, it gets
        // null.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter must be a Workout, or the cast throws.
                new NotesEditor(getActivity(), (Workout) workout, listener).show();
            }
        });
        content.addView(editButton);
    }

    private TextView addText(ViewGroup parent, String text, int sizeSp, int color) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        // The one-argument setTextSize takes sp, so the sizes follow the user's font scale.
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        parent.addView(textView);
        return textView;
    }

    private void addReadOnly(View selector) {
        setEnabled(selector, false);
        content.addView(selector);
    }

    /**
     * Recurses through every descendant, because disabling a ViewGroup alone leaves its children
     * enabled and clickable.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean goalFlag, boolean live) {
        // DO NOTHING
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void setSeriesType(int type) {
        this.seriesType = type;
    }

    /**
     * Called through the viewer after the notes editor saved, and when the bests arrive.
     */
    @Override
    public void refresh() {
        // Each check covers a different moment: content is null before onCreateView, workout
        // before setDataModel, and the activity after the fragment is detached.
        if (content != null && workout != null && getActivity() != null) {
            fill();
        }
    }

    @Override
    public void setDaylightMode(boolean daylight) {
    }

    @Override
    public void onSelected(boolean selected) {
    }

    @Override
    public void setOrientation(int orientation) {
    }
}
