/*
 * Shows a finished workout's summary: a header time, a "view online" button that opens the
 * workout's share URL, and a two-column grid of stat labels above their values.
 * setupSummaryStatsTable collects only the stats with meaningful values into an insertion-ordered
 * map, then lays out each pair of entries as two TableRows, labels on the first and values on the
 * second. The presenter must be set before onCreateView; if it is null, the listener is asked to
 * close, or an analytics event is recorded when there is no listener. refresh reruns the same
 * three setup steps that onCreateView runs.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HistoricalSummaryStatsView extends Fragment implements WorkoutFragment {
	private static final String TAG = "WorkoutSummaryStatsView";

	/**
	 * Each row pair holds up to two stats side by side.
	 */
	private static final int COLS = 2;

    private static final Typeface TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

	/**
	 * Zone fill colours in descending zone order, 5 down to -1. textColorIndex advances once per
	 * row pair, and from the eighth row pair the colours repeat.
	 */
	private static final int[] TEXT_COLOR = new int[7];

	static {
		TEXT_COLOR[0] = ColorUtil.getChartZoneFillColor(5);
		TEXT_COLOR[1] = ColorUtil.getChartZoneFillColor(4);
		TEXT_COLOR[2] = ColorUtil.getChartZoneFillColor(3);
		TEXT_COLOR[3] = ColorUtil.getChartZoneFillColor(2);
		TEXT_COLOR[4] = ColorUtil.getChartZoneFillColor(1);
		TEXT_COLOR[5] = ColorUtil.getChartZoneFillColor(0);
		TEXT_COLOR[6] = ColorUtil.getChartZoneFillColor(-1);
	}

	/**
	 * Static, so it is shared across instances; it is recomputed on every table build as the entry
	 * count rounded up to even, which equals twice the number of row pairs.
	 */
	private static int ROWS;

	private final int TEXT_SIZE_HEADER = 20;
	private final int TEXT_SIZE_DATA = 45;

	private int seriesType;

	private WorkoutView.WorkoutViewListener listener;
	private WorkoutPresenter workout;


	/**
	 * Bound in onCreateView; the setup methods assume they are non-null.
	 */
	ScrollView scrollView;
    ImageView webButtonImage;
    TextView webButtonText;
	TextView headerTime;
	TableLayout table;
	
	public HistoricalSummaryStatsView() {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	//---Resource Creation--------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View vl = inflater.inflate(R.layout.workout_historical_summarystats, container, false);
		scrollView = (ScrollView) vl.findViewById(R.id.summarystats_scrollview);
        webButtonImage = (ImageView) vl.findViewById(R.id.view_web_button_image);
		webButtonText = (TextView) vl.findViewById(R.id.view_web_button_text);
		headerTime = (TextView) vl.findViewById(R.id.summarystats_header_time);
		table = (TableLayout) vl.findViewById(R.id.summarystats_table);

		// Setup is skipped because every setup method reads workout.
		if (workout == null) {
			DebugLog.e(TAG,"workout null");
			if (listener != null) listener.close();
            else {
                AppAnalyticsManager analyticsManager = AppAnalyticsManager.getInstance(ElvalioApplication.get());
                analyticsManager.trackEvent("Error","Android Crash","Workout Viewer: summary stats view listener and workout null.",0);
            }
			return vl;
		}
		// Order matters only in that all three need the views bound above and a non-null workout.
		setupHeaderAndButtons();
		setupSummaryStatsTable();
		setWebButtonClickListener();
		return vl;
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

	//---View Interaction---------------------------------------------

	public void setupHeaderAndButtons() {
		scrollView.setVerticalScrollBarEnabled(false);
		headerTime.setText(workout.getTime());
        webButtonText.setText(R.string.view_online);
		webButtonImage.setImageResource(R.drawable.elvalio_appicon);
	}

	public void setupSummaryStatsTable() {
		// Clearing first lets refresh rebuild the grid instead of appending a second copy.
		table.removeAllViews();
		// LinkedHashMap keeps insertion order, so the grid follows the order of the checks below;
		// a repeated label would overwrite its earlier value in place.
		Map<String,String> materials = new LinkedHashMap<String,String>();
		
		if (workout.getElapsedTimeValue() > 0) {
			materials.put(getString(R.string.duration), workout.getElapsedTime());
		}
		if (workout.getTotalDistanceValue() > 0) {
            // The presenter's placeholder string is shown as 0.00 when the numeric distance is
            // positive.
            if (workout.getTotalDistance().equals("-.--")) {
                materials.put(getString(R.string.distance), "0.00");
            } else {
                materials.put(getString(R.string.distance), workout.getTotalDistance());
            }
		}else if (workout.isLocationIndoors()) {
			materials.put(getString(R.string.distance_), getString(R.string.na));
		}
		
		if (workout.getAvgBPM() > 0) {
			materials.put(getString(R.string.bpm_avg_label), "" + Math.round(workout.getAvgBPM()));
		}
		if (workout.getMaxBPM() > 0) {
			materials.put(getString(R.string.bpm_max_label), "" + Math.round(workout.getMaxBPM()));
		}

		// Types 2, 1 and 4 get speed, cadence and power stats; run/walk/hike types get pace and
		// step data instead.
		if (workout.getWorkoutType() == 2
				|| workout.getWorkoutType() == 1
				|| workout.getWorkoutType() == 4) {

			if (workout.getAvgSpeedValue() > 0) {
				// Only the label depends on the unit preference; the value string comes from the
				// presenter as is.
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard())
					materials.put(getString(R.string.mph_avg), workout.getAvgSpeed());
				else
					materials.put(getString(R.string.kph_avg), workout.getAvgSpeed());
			}

			if (workout.getMaxMPHValue() > 0) {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard())
					materials.put(getString(R.string.mph_max), workout.getMaxMPH());
				else
					materials.put(getString(R.string.kph_max), workout.getMaxMPH());
			}

			if (workout.getAvgRPM() > 0) {
				materials.put(getString(R.string.rpm_avg), Integer.toString(Math.round(workout.getAvgRPM())));
			}

			if (workout.getMaxRPM() > 0) {
				materials.put(getString(R.string.rpm_max), Integer.toString(Math.round(workout.getMaxRPM())));
			}

			if (workout.getAvgWatts() > 0) {
				materials.put(getString(R.string.watts_avg), Integer.toString(Math.round(workout.getAvgWatts())));
			}

			if (workout.getMaxWatts() > 0) {
				materials.put(getString(R.string.watts_max), Integer.toString(Math.round(workout.getMaxWatts())));
			}
		}else if(workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){

			if (workout.getAvgSpeedValue() > 0) {
				materials.put(getString(R.string.pace_avg), workout.getAvgSpeed());
			}else if(workout.isLocationIndoors()){
				materials.put(getString(R.string.pace), getString(R.string.na));
			}

			// Type 128 reports strides instead of steps; both branches add the same SPM entry.
			if(workout.getWorkoutType() != 128){

				if (workout.getSteps() > 0) {
					materials.put(getString(R.string.steps), "" + workout.getSteps());
				}

				if (workout.getSPM() > 0) {
					// Two decimals, formatted with the default locale, unlike the calorie
					// percentages below, which force Locale.US.
					materials.put(getString(R.string.spm), String.format("%3.2f", workout.getSPM()));
				}
			}else{

				if (workout.getStrides() > 0) {
					materials.put(getString(R.string.strides), "" + workout.getStrides());
				}

				if (workout.getSPM() > 0) {
					materials.put(getString(R.string.spm), String.format("%3.2f", workout.getSPM()));
				}
			}
		}

		// The calories_ label is used when there is neither heart data nor a manual entry; the
		// layout loop attaches the estimate dialog to labels containing that string.
		if (!workout.getCalories().equals("0")) {
			if ((!workout.hasHeartData()) && (!workout.isManualEntry()))
				materials.put(getString(R.string.calories_), workout.getCalories());
			else
				materials.put(getString(R.string.calories), workout.getCalories());
			
			// A zero fat-calorie value triggers evaluateCalories once before it is checked again.
			if (workout.getFatCalories() == 0) workout.evaluateCalories();
			if (workout.getFatCalories() > 0) {
				materials.put(getString(R.string.fatcal), String.format(Locale.US,"%1.0f", workout.getFatCalories()));
				// Fat and carb shares split the total: 150 fat calories out of 500 gives "30" and
				// "70".
				materials.put(getString(R.string.fat_pct),String.format(Locale.US,"%1.0f", 100.0f * workout.getFatCalories()/ workout.getCaloriesValue()));
				materials.put(getString(R.string.carb_pct),String.format(Locale.US,"%1.0f", 100.0f * (1.0f - workout.getFatCalories()/ workout.getCaloriesValue())));
			}
		}
		
		if (!workout.getAverageCaloriesPerMinute().equals("0")) {
			materials.put(getString(R.string.cpm_avg), workout.getAverageCaloriesPerMinute());
		}

		if (workout.hasElevationData() && !workout.isLocationIndoors()) {
			// The sentinel is in feet and is converted for metric profiles, so it matches the unit
			// of the altitude max value (−999999 ft ≈ −304799.7 m); the comparison is exact float
			// equality.
			float TMININT = -999999f;
			if (!Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) TMININT = UnitsUtil.feetToMeters(TMININT);
			if (workout.getAltitudeMaxValue() != TMININT) materials.put(getString(R.string.elev_ascent), workout.getAltitudeAscent());
			if (workout.getAltitudeMaxValue() != TMININT) materials.put(getString(R.string.elev_descent), workout.getAltitudeDescent());
		}

		if (table.getChildCount() > 0) return;

		if (materials.size() % 2 > 0)
			ROWS = materials.size() + 1;
		else
			ROWS = materials.size();

		TextView[][] textViewArray = new TextView[ROWS][COLS];
		TableRow[] rowArray = new TableRow[ROWS];

        int col = 0;
        int row = 0;
		int textColorIndex = 0;
		// One-based index of the current entry, used to flush a half-filled final pair.
		int ix = 1;
        int padding = 10*(int)getResources().getDisplayMetrics().density;
	    for (Map.Entry<String, String> set : materials.entrySet()) {
	    	String key = set.getKey();
	    	String value = set.getValue();
	    	
	    	// Both rows of a pair are created at column 0; only the value row gets bottom padding,
	    	// which separates the pairs.
	    	if (col == 0) {
				rowArray[row] = new TableRow(getActivity());
				rowArray[row+1] = new TableRow(getActivity());
                rowArray[row+1].setPadding(0, 0, 0, padding);
			}

			textViewArray[row][col] = new TextView(getActivity());
			textViewArray[row+1][col] = new TextView(getActivity());
			
			textViewArray[row][col].setTypeface(TEXT_STYLE);
			textViewArray[row+1][col].setTypeface(TEXT_STYLE);
			
			textViewArray[row][col].setTextSize(TEXT_SIZE_HEADER);
			textViewArray[row+1][col].setTextSize(TEXT_SIZE_DATA);
			
			textViewArray[row][col].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textViewArray[row+1][col].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textViewArray[row][col].setTextColor(FDTheme.getTextColor());
			textViewArray[row][col].setText(key);
			
			// The colour index advances once per pair, so the third pair uses TEXT_COLOR[2] and
			// the eighth wraps back to TEXT_COLOR[0].
			textViewArray[row+1][col].setTextColor(TEXT_COLOR[textColorIndex % TEXT_COLOR.length]);
			textViewArray[row+1][col].setText(value);

			if (key.contains(getString(R.string.calories_)))
				setCalorieClickListener(textViewArray[row][col], textViewArray[row+1][col]);

			rowArray[row].addView(textViewArray[row][col]);
			rowArray[row+1].addView(textViewArray[row+1][col]);
			
			// With 3 entries, the second entry fills column 1 and flushes rows 0 and 1; the third
			// starts rows 2 and 3 and, being last, flushes them with one cell each.
			if (col == COLS-1 || ix == materials.size()) {
				table.addView(rowArray[row]);
	            table.addView(rowArray[row+1]);
	            col = 0;
	            row += 2;
	            textColorIndex++;
			} else {
	            col ++;
			}
			ix ++;
	    }
	}

	/**
	 * The same listener goes on the label and the value, so tapping either one opens the
	 * calorie-estimate alert.
	 */
	void setCalorieClickListener(TextView labelTextView, TextView valueTextView) {
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String calorieLabel = getActivity().getString(R.string.calorie_estimates);
				String encouragement = getActivity().getString(R.string.calorie_estimates_encouragement);
				AlertUtil.show(getActivity(), getString(R.string.calorie_estimates), String.format("%s\n\n%s", calorieLabel, encouragement), null);
			}
		};

		labelTextView.setOnClickListener(clickListener);
		valueTextView.setOnClickListener(clickListener);
	}

	@Override
	public void setDaylightMode(boolean daylightMode) {

	}
	@Override
	public void setOrientation(int orientation) {
	}

    public void setWebButtonClickListener(){
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// UTM query parameters are appended after a "?" to the presenter's share URL, and
            	// the click is tracked before the browser intent starts.
            	String finalShareUrl = String.format("%s?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewonmydigifit", workout.getShareUrl());

            	AppAnalyticsManager.getInstance().trackEvent("ButtonClick","viewOnMyDigifit","",0);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalShareUrl));
                getActivity().startActivity(i);
            }
        };
        webButtonText.setOnClickListener(clickListener);
        webButtonImage.setOnClickListener(clickListener);
    }

	@Override
	public void refresh() {
		// Like onCreateView, this needs the bound views and a non-null workout.
		DebugLog.i(TAG, "refreshWidgets()");
		setupHeaderAndButtons();
		setupSummaryStatsTable();
        setWebButtonClickListener();
	}

	@Override
	public void onActiveWorkoutSnapshot(WSnapshot wSnapshot, boolean b, boolean showUserNotification) {
	}

	@Override
	public void onSelected(boolean selected) {
	}

}
