/*
 * Shows one workout statistic as a title line above a larger value line. The MetricId chooses what
 * to show, and the numbers are read from a WorkoutSummary. A caller sets the metric id and the
 * summary, optionally a title override, and then calls refresh, which formats the value and writes
 * both lines; nothing changes on screen until refresh runs. Text sizes are picked once at
 * construction from the isTablet resource. Unusable data is shown as dashes instead of a number.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.LiveRoutine;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.Locale;

/**
 * Two line statistic view
 */
public class MetricView extends LinearLayout {
	private static final String TAG = "MetricView";
	
	/**
	 * Labels in the same order as the MetricId constants, so index i in this array names the
	 * constant with ordinal i.
	 */
	public static String[] getMetricIdChoices() { return new String[] {"Distance", "Calories", "Calories Per Minute", "BPM", "Avg BPM", "Duration"}; }

	public enum MetricId {
		METRIC_ID_DISTANCE,
		METRIC_ID_CALORIES,
		METRIC_ID_CALORIES_PER_MINUTE,
		METRIC_ID_BPM,
		METRIC_ID_AVGBPM,
		METRIC_ID_DURATION
	}
	
	/**
	 * Title and value sizes in dip, chosen in setup by the isTablet boolean resource.
	 */
	private static final int METRIC_VIEW_TITLE_SIZE_PHONE = 14;
	private static final int METRIC_VIEW_TITLE_SIZE_TABLET = 18;
	private static final int METRIC_VIEW_VALUE_SIZE_PHONE = 32;
	private static final int METRIC_VIEW_VALUE_SIZE_TABLET = 40;

    LiveRoutine routine;
	WorkoutSummary workoutSummary;
	TextView title;
	TextView value;
	MetricId metricId;
	/**
	 * When set, replaces the default title for every metric. For calories, distance and duration
	 * it is upper-cased like the default; for the other metrics it is shown as given.
	 */
	String titleOverride;
	
	public MetricView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Inflating into this view must come before setup, which looks up the two text views by
        // id; the other constructor keeps the same order.
        View.inflate(context, R.layout.activity_metric_view, this);
        setup();
	}

	public MetricView(Context context) {
		super(context);
        View.inflate(context, R.layout.activity_metric_view, this);
        setup();
	}
	
	private void setup() {
		title = (TextView) findViewById(R.id.activity_metric_view_title);
		value = (TextView) findViewById(R.id.activity_metric_view_value);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet? METRIC_VIEW_TITLE_SIZE_TABLET : METRIC_VIEW_TITLE_SIZE_PHONE);
		value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet? METRIC_VIEW_VALUE_SIZE_TABLET : METRIC_VIEW_VALUE_SIZE_PHONE);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onMetricClicked();
            }
        });
	}
	
	private void onMetricClicked() {
	}
	
	public void setRoutine(LiveRoutine routine) {
        this.routine = routine;
	}
	
	public void setWorkoutSummary(WorkoutSummary summary) {
		this.workoutSummary = summary;
	}
	
	public void setMetricId(MetricId metricId) {
		this.metricId = metricId;
	}
	
	public MetricId getMetricId() {
		return metricId;
	}
	
	public void setTitleOverride(String newTitle) {
		this.titleOverride = newTitle;
	}
	
	public void setTitle(String s) {
		title.setText(s);
	}
	
	public void setValue(String s) {
		value.setText(s);
	}
	
	public void setValue(SpannableString s) {
		value.setText(s);
	}
	
	public void refresh() {
		// Both fields must be set first; otherwise refresh only logs and leaves the old text in
		// place.
		if (metricId == null || workoutSummary == null) {
			DebugLog.e(TAG, "metric id is null");
			return;
		}
		
		// No-data marker for calories and distance; the BPM and average BPM cases treat zero as no
		// data instead.
		int NO_DATA_VAL = -1;
		float floatVal = 0;
		int intVal = 0;
		Profile profile;
		
		switch (metricId) {
		case METRIC_ID_BPM: {
				DebugLog.i(TAG, "refreshing bpm");
				
				// title
				String title = (titleOverride != null) ? titleOverride : "BPM";
				setTitle(title);
				
				// value
				floatVal = workoutSummary.totalBeats;
				String valStr = String.format(Locale.getDefault(), "%d", (int) floatVal);
				if (floatVal == 0) {
					valStr = "--";
				}
				setValue(valStr);
			}
			break;
			
		case METRIC_ID_AVGBPM: {
			DebugLog.i(TAG, "refreshing average bpm");
			
			// title
			String title = (titleOverride != null) ? titleOverride : "AVG BPM";
			setTitle(title);
			
			// value
			floatVal = (float) workoutSummary.totalBeats / (float) workoutSummary.elapsedSeconds;
			// Beats divided by elapsed seconds, truncated to an int: 300 beats over 150 s gives
			// 2.0 and shows "2". Zero seconds gives NaN or infinity from the float division
			// instead of an exception, and the check below turns that into dashes.
			String valStr = String.format(Locale.getDefault(), "%d", (int) floatVal);
			if (floatVal == 0 || Float.isNaN(floatVal) || Float.isInfinite(floatVal)) {
				valStr = "--";
			}
			setValue(valStr);
		}
		break;
		case METRIC_ID_CALORIES: {
				DebugLog.i(TAG, "refreshing calories");
				
				// title
				String title = getContext().getString(R.string.calories);
				title = (titleOverride != null) ? titleOverride : title;
				title = title.toUpperCase(Locale.getDefault());
				setTitle(title);
				
				// value
				floatVal = workoutSummary.calories;
				String valStr = String.format(Locale.getDefault(), "%d", (int) floatVal);
				if (floatVal == NO_DATA_VAL) {
					valStr = "--";
				}
				setValue(valStr);
			}
			break;
			
		case METRIC_ID_CALORIES_PER_MINUTE: {
			DebugLog.i(TAG, "refreshing calories per minute");
			
			// title
			String title = (titleOverride != null) ? titleOverride : "CPM";
			setTitle(title);
			
			// value
			floatVal = (float) workoutSummary.calories / ((float) workoutSummary.elapsedSeconds / 60.0f);
			// 120 calories over 600 s is 120 / 10 = 12.0, shown as "12.0". With zero seconds the
			// float division yields NaN or infinity instead of throwing, and the next check shows
			// dashes.
			String valStr = String.format(Locale.getDefault(), "%1.1f", floatVal);
			if (workoutSummary.calories == NO_DATA_VAL || Float.isNaN(floatVal) || Float.isInfinite(floatVal)) {
				valStr = "--";
			}
			setValue(valStr);
		}
		break;
		
		case METRIC_ID_DISTANCE: {
				DebugLog.i(TAG, "refreshing distance");
				
				// title
				String title = getContext().getString(R.string.distance);
				title = (titleOverride != null) ? titleOverride : title;
				title = title.toUpperCase(Locale.getDefault());
				setTitle(title);
				
				// value
				floatVal = workoutSummary.distance;
				profile = Profile.getInstance(getContext());
				// The summary distance is treated as miles and converted to kilometers only when
				// the profile is not set to standard units.
				if (!profile.isUnitOfMeasureStandard()) { // metric
					floatVal = (float) UnitsUtil.milesToKilometers(floatVal);
				}
				String valStr = String.format(Locale.getDefault(), "%1.1f", floatVal);
				// Compared against the raw summary value rather than the converted one, so the -1
				// marker is still recognised after a kilometer conversion.
				if (workoutSummary.distance == NO_DATA_VAL) {
					valStr = "--";
				}
				setValue(valStr);
			}
			break;

		case METRIC_ID_DURATION: {
				DebugLog.i(TAG, "refreshing elapsed time workout");
				
				// title
				String title = getContext().getString(R.string.duration);
				title = (titleOverride != null) ? titleOverride : title;
				title = title.toUpperCase(Locale.getDefault());
				setTitle(title);
				
				// value
				intVal = workoutSummary.elapsedSeconds;
				// The dashes remain when elapsed seconds are zero or negative.
				SpannableString valStr = new SpannableString("--:--");

				if (intVal > 0) {
					String s = getDurationString(intVal);
					valStr = new SpannableString(s);

					// shrink the unit letters
					char c;
					// Each 'h' and 'm' is drawn at 40% of the value size, so "1h 12m" keeps its
					// digits large.
					for (int i=0; i < s.length(); i++) {
						c = s.charAt(i);
						if (c == 'h' || c == 'm') {
							valStr.setSpan(new RelativeSizeSpan(0.4f), i, i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
				setValue(valStr);
			}
			break;
		}
	}
	
	
	/*
	 * Formatted duration of a workout given in seconds.
	 * examples 12 (0m), 100 (1m), 4321 (1h 12m)
	 */
	static String getDurationString(int seconds) {
		// Seconds from 1 to 59 still reach the branch below and give "0m"; only exactly zero
		// returns the bare "0".
		if (seconds == 0) {
			return "0";
		}
		
		// min counts all whole minutes, and min % 60 keeps the part beyond whole hours. For
		// example, 4321 s gives hours 1 and min 72, shown as "1h 12m".
		int hours = seconds / 3600;
		int min = seconds / 60;
		
		if (hours == 0) {
			return String.format(Locale.getDefault(), "%dm", min % 60);
		} else {
			// The minutes are zero-padded once hours appear: 3900 s gives hours 1 and min 65, so
			// it shows "1h 05m".
			if (hours < 10) {
				return String.format(Locale.getDefault(), "%01dh %02dm", hours, min % 60);
			} else {
				return String.format(Locale.getDefault(), "%02dh %02dm", hours, min % 60);
			}
		}
	}
}
