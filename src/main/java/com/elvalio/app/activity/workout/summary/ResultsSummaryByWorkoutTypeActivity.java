/*
 * Shows totals and averages for one workout type over a chosen timeframe. onCreate reads the
 * workout type, the summary type index and the custom start and end calendars from intent extras,
 * then wires the four timeframe buttons and two date fields. It then calls onClick on the button
 * that matches the summary type, so the date labels and header are filled and a first query runs.
 * query asks ActivitySummaryList for a summary and shows a non-null direct return at once.
 * Listener results are applied on the UI thread, where a generation counter drops answers from
 * queries that a newer one has replaced. refresh stops the spinner and rebuilds both tables from
 * currentSummary, or clears them when it is null. Pull-to-refresh forces a download at most once
 * per 30 seconds, and an error resets that guard.
 */
package com.elvalio.app.activity.workout.summary;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class ResultsSummaryByWorkoutTypeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

	private static final String TAG = "ResultsSummaryByWorkoutTypeActivity";
	
    // Constants
	private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;
	
    // Widgets
	private TextView averagesTableHeaderText;
	/**
	 * These labels show the start and end of whichever timeframe is selected, not only the custom
	 * one, because every branch of onClick calls updateDateRanges.
	 */
	private TextView customStartDateTextView;
	private TextView customEndDateTextView;
	
	// Data
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Its getWorkoutType() value, turned into a string, is the key used to pick this type's data
	 * out of each summary.
	 */
	private WorkoutTypeDef workoutType;
	/**
	 * Null means the summary held no data for this type. refresh then empties both tables.
	 */
	private ActivitySummary.SummaryByWorkoutType currentSummary;
	private LinearLayout summaryTable;
	private LinearLayout averagesTable;
	/**
	 * Set by onClick to match the pressed button. Only CUSTOM lets the date fields open pickers.
	 */
	private ActivitySummaryList.ActivitySummaryType summaryType;
	/**
	 * query passes these two dates with summaryType for every timeframe. The month, year and
	 * all-time branches build their own calendars only for the labels and header, and leave these
	 * fields unchanged.
	 */
	private GregorianCalendar customStartDate;
	private GregorianCalendar customEndDate;
	/**
	 * Starts at 0, so the first pull-to-refresh always passes the 30-second guard.
	 */
	private long lastRefreshEpoch;
	/**
	 * Incremented by each query. Callbacks compare their captured value to it and ignore results
	 * when a newer query has started.
	 */
	private int queryGeneration;
	
	/**
	 * Indexed by the summaryType extra in onCreate, so its order must match ActivitySummaryType:
	 * month = 0, year = 1, all = 2, custom = 3.
	 */
	private int [] buttonIds = {R.id.results_timeframe_month, R.id.results_timeframe_year, R.id.results_timeframe_all, R.id.results_timeframe_custom};

	// Activity Methods
    	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.results_summary_by_workout_type);
		
    	// set title
		workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("workoutType"), 0);
        // The workout type's display title is appended directly to the string resource, with no
        // separator added here.
        getSupportActionBar().setTitle(getString(R.string.activity_summary) + workoutType.getDisplayTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.results_summary_swipe_refresh_layout);
		refreshLayout.setBackgroundColor(Color.TRANSPARENT);
		refreshLayout.setOnRefreshListener(this);
		
		// Both extras must be present and must be GregorianCalendar instances. query calls
		// getTime() on them for every timeframe, and the pickers read their fields.
		customStartDate = (GregorianCalendar)getIntent().getExtras().getSerializable("customStartDate");
		customEndDate = (GregorianCalendar)getIntent().getExtras().getSerializable("customEndDate");

		// setup tables
		this.summaryTable = (LinearLayout)findViewById(R.id.results_summary_by_workout_type_summary_table);
		this.averagesTable = (LinearLayout)findViewById(R.id.results_summary_by_workout_type_averages_table);
		averagesTableHeaderText = (TextView)findViewById(R.id.results_summary_by_workout_type_averages_table_header_text);

		// register for radio buttons
		findViewById(R.id.results_timeframe_month).setOnClickListener(this);
		findViewById(R.id.results_timeframe_year).setOnClickListener(this);
		findViewById(R.id.results_timeframe_all).setOnClickListener(this);
		findViewById(R.id.results_timeframe_custom).setOnClickListener(this);

		// Add onCLick listeners for custom (and inner date picker)
		findViewById(R.id.results_timeframe_custom_start_date).setOnClickListener(this);
		findViewById(R.id.results_timeframe_custom_end_date).setOnClickListener(this);
		customStartDateTextView = (TextView)findViewById(R.id.results_timeframe_custom_start_date_text);
		customEndDateTextView = (TextView)findViewById(R.id.results_timeframe_custom_end_date_text);
		
		// Get Summary Type and Query
		int summaryTypeTmp = getIntent().getExtras().getInt("summaryType");
		// An index outside the enum throws here. It must also be below 4 to be valid in buttonIds
		// on the next line.
		summaryType = ActivitySummaryList.ActivitySummaryType.values()[summaryTypeTmp];
		// The spinner is not running yet, so the refreshing guard in onClick lets this through.
		// The matching branch sets the labels and header, then queries; only the custom branch
		// forces a download.
		onClick(findViewById(buttonIds[summaryTypeTmp]));
    }

    @Override
    public void onResume() {
    	// This runs after the query started from onCreate and bumps the generation, so any later
    	// listener answer to that first query is ignored.
    	super.onResume();
    	
    	// Don't force download.
    	query(false);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            //Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // SwipeRefreshLayout.OnRefreshListener
    //
    
    // Will be called when a swipe-to-refresh event is triggered.
	// This function occurs on the UI thread, so it's safe to modifyUI directly.
	@Override
	public void onRefresh() {
        // Elapsed time is integer-divided into seconds. For example, 29,999 ms gives 29, which is
        // blocked, while 30,000 ms gives 30, which is allowed.
        if(((System.currentTimeMillis() - lastRefreshEpoch)/1000) >= PULL_TO_REFRESH_GUARD_SECONDS) {
    	    // The timestamp is taken before querying. onError sets it back to 0 so a failed
    	    // refresh can be retried at once.
    	    lastRefreshEpoch = System.currentTimeMillis();
    		query(true);
        }
        else {
        	// If refresh isn't allowed, end refresh. Otherwise, query will end the refresh.
        	refreshLayout.setRefreshing(false);
        }
	}
    
    // Query Methods
    
	private void query(boolean force) {
		DebugLog.i(TAG, "refresh()");
		// The generation is captured for the callbacks below. Example: query A gets 1 and query B
		// gets 2, so when A completes it sees 2 != 1 and drops its result, leaving the spinner
		// running for B.
		final int generation = ++queryGeneration;
		// Turning the spinner on also blocks all clicks in onClick until refresh or onError turns
		// it off.
		refreshLayout.setRefreshing(true);
		// A non-null return is displayed at once below. A result delivered to the listener is
		// displayed only if no newer query has started since.
		ActivitySummary summary = ActivitySummaryList.getInstance(this).getSummary(summaryType, customStartDate.getTime(), customEndDate.getTime(), new ActivitySummaryList.ActivitySummaryListener() {
			@Override
			public void onComplete(final ActivitySummary summary) {
				DebugLog.i(TAG, "onComplete()");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Drops results from queries that a newer query has replaced.
						if (generation != queryGeneration) return;
						currentSummary = summary.getSummaryByWorkoutType("" + workoutType.getWorkoutType());
                        refresh();
					}
				});
			}

			@Override
			public void onError() {
				DebugLog.i(TAG, "onError()");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stops the spinner on failure so that clicks work again.
						refreshLayout.setRefreshing(false);
						// Allow another "pull-to-refresh" to fire.
						lastRefreshEpoch = 0;
						Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, force);
		// When this is null, the spinner keeps running until the listener answers.
		if (summary != null) {
			currentSummary = summary.getSummaryByWorkoutType("" + workoutType.getWorkoutType());
			refresh();
		}
	}
	
	//
	// View.OnClickListener
	// This function occurs on the UI thread, so it's safe to modifyUI directly.
	//
	
	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		// Every click, including on the date fields and timeframe buttons, is ignored while a
		// query is in progress.
		if (refreshLayout.isRefreshing()) return;
		if (view.getId() == R.id.results_timeframe_custom_start_date) {
			// The date fields respond only in custom mode.
			if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM) return;
			
			// Show date selector
			DatePickerDialog datePicker = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar,  new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Built from the current time. Only the date and the hour, minute and second
					// fields are overwritten, so the millisecond field keeps the current value.
					GregorianCalendar selectedStart = new GregorianCalendar();
					selectedStart.set(Calendar.YEAR, year);
					selectedStart.set(Calendar.MONTH, monthOfYear);
					selectedStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					// Set the time for day start.
					selectedStart.set(Calendar.HOUR_OF_DAY, 0);
					selectedStart.set(Calendar.MINUTE, 0);
					selectedStart.set(Calendar.SECOND, 0);
					
					// Start must always be before end.
					if (selectedStart.before(customEndDate)) {
						// Accepted only when strictly before the current end. Picking the same day
						// as the end gives 00:00:00, which is earlier than the end's 23:59:59, so
						// it is accepted.
						customStartDate = selectedStart;
						updateDateRanges(customStartDate, customEndDate);
						updateAverageTableHeader(customStartDate, customEndDate);
						summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
						// Forces a download for the new range.
						query(true);
					} else {
						Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this, R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG).show();
					}
				}
			}, customStartDate.get(Calendar.YEAR), customStartDate.get(Calendar.MONTH), customStartDate.get(Calendar.DAY_OF_MONTH));
			datePicker.show();
		}
		else if (view.getId() == R.id.results_timeframe_custom_end_date) {
			if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM) return;
			
			// Show date selector
			DatePickerDialog datePicker = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					GregorianCalendar selectedEnd = new GregorianCalendar();
					selectedEnd.set(Calendar.YEAR, year);
					selectedEnd.set(Calendar.MONTH, monthOfYear);
					selectedEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					// Set the time for day end.
					selectedEnd.set(Calendar.HOUR_OF_DAY, 23);
					selectedEnd.set(Calendar.MINUTE, 59);
					selectedEnd.set(Calendar.SECOND, 59);
					
					// End must always be AFTER start.
					// It can be in the future if it remains after start.
					if (selectedEnd.after(customStartDate)) {
						// Accepted only when strictly after the current start. Picking the start's
						// own day gives 23:59:59, which is later than the start's 00:00:00, so it
						// is accepted.
						customEndDate = selectedEnd;
						updateDateRanges(customStartDate, customEndDate);
						updateAverageTableHeader(customStartDate, customEndDate);
						summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
						query(true);
					} else {
						Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this, R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG).show();
					}
				}
			}, customEndDate.get(Calendar.YEAR), customEndDate.get(Calendar.MONTH), customEndDate.get(Calendar.DAY_OF_MONTH));
			datePicker.show();
		}
		else {
			// Only the custom button forces a download. The month, year and all-time buttons let
			// the cache answer.
			boolean force = false;
			if (view.getId() == R.id.results_timeframe_month) {
				Calendar currentCal = Calendar.getInstance();
				// The range runs from midnight on the 1st of the current month to now.
				GregorianCalendar monthStart = new GregorianCalendar(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), 1, 0, 0, 0);
				GregorianCalendar todayEnd = new GregorianCalendar();
				updateDateRanges(monthStart, todayEnd);
				updateAverageTableHeader(monthStart, todayEnd);
				summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH;
			}
			else if (view.getId() == R.id.results_timeframe_year) {
				Calendar currentCal = Calendar.getInstance();
				// Month 0 is January, so the range runs from midnight on January 1 of this year to
				// now.
				GregorianCalendar yearStart = new GregorianCalendar(currentCal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
				GregorianCalendar todayEnd = new GregorianCalendar();
				updateDateRanges(yearStart, todayEnd);
				updateAverageTableHeader(yearStart, todayEnd);
				summaryType = ActivitySummaryList.ActivitySummaryType.THIS_YEAR;
			}
			else if (view.getId() == R.id.results_timeframe_all) {
				Calendar allStart = Calendar.getInstance();
				GregorianCalendar todayEnd = new GregorianCalendar();
				// With no workouts the start stays at now, so the header reads 0 days.
				WorkoutSummary firstWorkout = WorkoutHistory.getInstance(this).getTheFirstWorkout();
				if (firstWorkout != null) allStart.setTime(firstWorkout.startTime);
				else DebugLog.e(TAG, "first workout null in workout history.");
				// The first workout's start is truncated to midnight of that day.
				GregorianCalendar capAllStart = new GregorianCalendar(allStart.get(Calendar.YEAR), allStart.get(Calendar.MONTH), allStart.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				updateDateRanges(capAllStart, todayEnd);
				updateAverageTableHeader(capAllStart, todayEnd);
				summaryType = ActivitySummaryList.ActivitySummaryType.ALL_TIME;
			}
			else if (view.getId() == R.id.results_timeframe_custom) {
				GregorianCalendar now = new GregorianCalendar();
				// The custom button resets the end to now but keeps the stored start.
				customEndDate = now;
				updateDateRanges(customStartDate, customEndDate);
				updateAverageTableHeader(customStartDate, customEndDate);
				summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
				force = true;
			}
			// Reached by every timeframe branch. Any other view id also lands here and re-queries
			// with the current summaryType.
			query(force);
		}
	}

	private void updateDateRanges(Calendar start, Calendar end) {
		// Calendar months are zero-based, hence the + 1; a month field of 2 is shown as 3. Output
		// is month/day/year with no zero padding.
		customStartDateTextView.setText(String.format("%s/%s/%s", start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.YEAR)));
		customEndDateTextView.setText(String.format("%s/%s/%s", end.get(Calendar.MONTH) + 1, end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.YEAR)));
	}
	
	// Number of whole days between start and end, rounded towards 0.
	private void updateAverageTableHeader(Calendar start, Calendar end) {
		long deltaAbsDay = end.getTimeInMillis() - start.getTimeInMillis();
		// toDays truncates. Example: from 00:00 on the 1st to 18:00 on the 3rd is 2.75 days, shown
		// as 2. Math.abs keeps reversed ranges positive.
		long days = TimeUnit.MILLISECONDS.toDays(Math.abs(deltaAbsDay));
		averagesTableHeaderText.setText(String.format(getString(R.string.averages_d_days), (int)days));
	}

	// Alter UI
	
	private void refresh() {
		// The spinner stops whether or not there is data.
		refreshLayout.setRefreshing(false);
		if (currentSummary != null) {
			setupSummaryTable();
			setupAveragesTable();
		}
		else {
			// With no summary for this workout type, both tables are shown empty.
			summaryTable.removeAllViews();
			averagesTable.removeAllViews();
		}
	}

	private void setupSummaryTable() {
		summaryTable.removeAllViews();
		// Duration and calories are strings taken from the summary and displayed as they are. Only
		// distance is reformatted.
		summaryTable.addView(getSummaryTableItem(getString(R.string.activities), "" + currentSummary.total_workouts));
		summaryTable.addView(getSummaryTableItem(getString(R.string.distance), getDistanceFormattedForUnits(currentSummary.distance)));
		summaryTable.addView(getSummaryTableItem(getString(R.string.duration), currentSummary.duration));
		summaryTable.addView(getSummaryTableItem(getString(R.string.calories), currentSummary.calories));
	}

	private void setupAveragesTable() {
		averagesTable.removeAllViews();
		averagesTable.addView(getSummaryTableItem(getString(R.string.distance), getDistanceFormattedForUnits(currentSummary.distance_average)));
		averagesTable.addView(getSummaryTableItem(getString(R.string.duration), currentSummary.duration_average));
		averagesTable.addView(getSummaryTableItem(getString(R.string.calories), currentSummary.calorie_average));
	}

	// Always displays only two digits for precision - ex. 12.46

	private String getDistanceFormattedForUnits(String distanceRaw) {
		// A null distance shows "-". An unparseable one is logged and shown as "0.00".
		if (distanceRaw == null) return "-";
		float distance = 0.0f;
		try {
			distance = Float.parseFloat(distanceRaw);
		} catch (NumberFormatException e) {
			DebugLog.e(TAG, "formatting exception: " + e);
		}
		// The raw value is taken as miles. It is kept as-is for standard units, otherwise
		// converted to kilometres, then formatted to two decimals, so 3.5 becomes "3.50".
		float converted = Profile.getInstance(this).isUnitOfMeasureStandard() ? distance : UnitsUtil.milesToKilometers(distance);
		return String.format("%1.2f", converted);
	}
	
	private View getSummaryTableItem(String leftText, String rightText) {
		// Inflated without a parent. The caller adds it to a table.
		View item = View.inflate(this, R.layout.results_summary_table_item, null);
        ((TextView)item.findViewById(R.id.results_summary_table_item_left_text)).setText(leftText);
        ((TextView)item.findViewById(R.id.results_summary_table_item_right_text)).setText(rightText);
		return item;
	}
}
