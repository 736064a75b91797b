/*
 * Shows how long a finished workout spent below, inside and above each of five heart-rate zones,
 * as a pie chart, a table and a total time. setDataModel must be called before the view is
 * created, because onCreateView goes straight into setupViews, which reads the workout. setupViews
 * fills the zone map from the workout's snapshots first; the pie chart then reads its wedges from
 * that map, and the table is given the same map. setOrientation re-inflates the same layout into
 * the existing root and runs the whole setup again.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.view.PieChartView;
import com.elvalio.app.view.TimeInZonesTable;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HistoricalTimeInZonesView extends Fragment implements WorkoutFragment
{
    private static final String TAG = "HistoricalTimeInZonesView";
	
	private WorkoutPresenter workout;
	/**
	 * Filled under the TimeInZonesTable.TEXT keys, but the pie chart looks entries up with the
	 * strings from getZoneKeyForZoneIndex, so the two sets of keys must match.
	 */
	private Map<String, TimeInZonesTable.ZoneData> timeZoneDictionary;
	
	private WorkoutView.WorkoutViewListener listener;
	
	private PieChartView pieChart;
	private TimeInZonesTable table;
	private TextView totalDuration;

	
	
	//
	// Lifecycle
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int layoutId = R.layout.workout_historical_timeinzones;
		View v = inflater.inflate(layoutId, container, false);

		this.setupViews(v);

		return v;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
	//
	// Setup
	//
	
	private void setupViews(View v)
	{
		this.table = (TimeInZonesTable) v.findViewById(R.id.workout_timeinzones_table);
		this.pieChart = (PieChartView) v.findViewById(R.id.workout_timeinzones_pie_chart);
		this.totalDuration = (TextView) v.findViewById(R.id.workout_timeinzones_totaltime);

		// The workout must already be set through setDataModel by this point.
		this.totalDuration.setText(this.workout.getFinalSnapshotTime());
		
		// Must run before setupPieChart and table.setup, because both read the map built here.
		setupTimeInZonesDictionary();
		setupPieChart();
		
		this.table.setup(this.timeZoneDictionary);
	}
	
	private void setupTimeInZonesDictionary()
	{
		this.timeZoneDictionary = new HashMap<String, TimeInZonesTable.ZoneData>();
		
		ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
		int numSnapshots = snapshots.size();
		
		// Initialize heart rate zones based on Zone set
		TargetHeartZoneSet heartZoneSet = workout.getTargetHeartZoneSet();
		
		// If there was no targetZoneSet associated with this workout
		// have to use the default
		if( heartZoneSet == null )
		{
			DebugLog.e(TAG, "Zoneset from workout is null");
			String id = Profile.getInstance(getActivity()).getDefaultHeartRateZoneSetId();
			
			heartZoneSet = TargetHeartZoneSetList.getInstance(getActivity()).getZoneSetById(id);
			
			DebugLog.i(TAG, String.format("Grabbed default zoneset with name:%s and id:%s ", heartZoneSet.getName(), heartZoneSet.getId()));
		}
		
		
		// The zone set must hold at least five zones, indices 0 to 4. The (int) cast drops any
		// fraction of a bound, so 119.9 becomes 119.
		int min1 = (int) heartZoneSet.getTargetHeartZone(0).getMinBPM();
		int min2 = (int) heartZoneSet.getTargetHeartZone(1).getMinBPM();
		int min3 = (int) heartZoneSet.getTargetHeartZone(2).getMinBPM();
		int min4 = (int) heartZoneSet.getTargetHeartZone(3).getMinBPM();
		int min5 = (int) heartZoneSet.getTargetHeartZone(4).getMinBPM();
		int max5 = (int) heartZoneSet.getTargetHeartZone(4).getMaxBPM();
		
		float totalBelow    = 0;
		float total1        = 0;
		float total2        = 0;
		float total3        = 0;
		float total4        = 0;
		float total5        = 0;
		float totalAbove    = 0;

		// Walk though the snapshots - total up elapsed time in each zone
		if( numSnapshots > 0 )
		{
			// Each interval between two snapshots is credited to the zone of the later snapshot's
			// heart rate, and the first snapshot only marks the start. With a single snapshot the
			// loop never runs and every total stays 0.
			WSnapshot prevSnapshot = snapshots.get(0);
			for (int i = 1; i < numSnapshots; ++i)
			{
				WSnapshot currSnapshot = snapshots.get(i);
				
				int secs = currSnapshot.getElapsedSeconds() - prevSnapshot.getElapsedSeconds(); // get change (elapsed secs)
				// Rounding decides edge cases: with min2 = 120, a reading of 119.6 rounds to 120
				// and counts as zone 2. Snapshots at 30 s and 35 s then add 5 seconds to total2.
				int heartRate = Math.round(currSnapshot.getCurrBPM());
				
				// A zone's lower bound is inclusive and its upper bound exclusive, except zone 5,
				// where max5 is also inclusive. With min1 = 100, a rate of 99 counts as below and
				// 100 counts as zone 1.
				if (heartRate < min1)
				{
					// below zones
					totalBelow += secs;
				}
				else if (heartRate < min2)
				{
					// In Zone 1
					total1 += secs;
				}
				else if (heartRate < min3)
				{
					// In Zone 2
					total2 += secs;
				}
				else if (heartRate < min4)
				{
					// In Zone 3
					total3 += secs;
				}
				else if (heartRate < min5)
				{
					// In Zone 4
					total4 += secs;
				}
				else if (heartRate <= max5)
				{
					// In Zone 5
					total5 += secs;
				}
				else
				{
					// above zone's
					totalAbove += secs;
				}
		
				prevSnapshot = currSnapshot;
			}
		}

		// The differences add up to the last snapshot's elapsed time minus the first's, so this is
		// the span the snapshots cover.
		float totalSecs = totalBelow + total1 + total2 + total3 + total4 + total5 + totalAbove;
		
		// A bound of -1 marks an open end, which getZoneData turns into "> min" or "< max".
		// TEXT[0] receives the time above the zones and TEXT[6] the time below them.
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[0],	getZoneData(totalAbove, 	max5, 	-1,			totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[1],	getZoneData(total5, 	min5, 	max5,		totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[2],	getZoneData(total4, 	min4, 	min5,		totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[3],	getZoneData(total3, 	min3, 	min4, 		totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[4],	getZoneData(total2, 	min2, 	min3,		totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[5],	getZoneData(total1, 	min1, 	min2,		totalSecs));
		this.timeZoneDictionary.put(TimeInZonesTable.TEXT[6],	getZoneData(totalBelow, -1,		min1,		totalSecs));
	}
	
	
	private void setupPieChart()
	{
		// The chart is a square one third of the screen width; a 1080-pixel-wide screen gives 360
		// by 360.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = width / 3;

		this.pieChart.setLayoutParams(new LinearLayout.LayoutParams(height, height));
		
		// Wedges are laid end to end starting at 270 degrees. Each sweep is its share of 360, so a
		// zone at 25% sweeps 90 degrees and the next wedge starts at 360.
		float sum = 270;
		
		// Indices 0 to 6 run Below, Zone 1 to Zone 5, Above. The colour index passed is one lower,
		// so Below uses -1 and Above uses 5.
		for( int index = 0; index < 7 ; index++ )
		{
			TimeInZonesTable.ZoneData zoneData = getZoneDataByZoneIndex(index);
			
			float sweep = 360 * zoneData.durationPercent / 100.f;
			
			PieChartView.PieWedge wedge = PieChartView.PieWedge.create(sum, sweep, ColorUtil.getChartZoneFillColor(index-1));
					
			this.pieChart.addDataPoint(wedge);
			
			sum += sweep;
		}
	}
	
	
	/**
	 * Index 0 gives "Below", 1 to 5 give "Zone n", and 6 or more give "Above". A negative index
	 * falls into the middle branch, so -1 gives "Zone -1". Locale.US keeps the digit in ASCII
	 * form.
	 */
	private String getZoneKeyForZoneIndex(int index)
	{
		String zoneKey = "";
		
		if( index == 0 )
		{
			zoneKey = "Below";
		}
		else if( index < 6 )
		{
			zoneKey = String.format(Locale.US, "Zone %d", index);
		}
		else
		{
			zoneKey = "Above";
		}
		
		return zoneKey;
	}
	
	/**
	 * Returns null when the map has no entry under the built key.
	 */
	private TimeInZonesTable.ZoneData getZoneDataByZoneIndex(int index)
	{
		String title = getZoneKeyForZoneIndex(index);

		TimeInZonesTable.ZoneData data = this.timeZoneDictionary.get(title);
		
		return data;
	}
	
	
	/**
	 * The duration is truncated to whole seconds for display and storage, while the percent uses
	 * the untruncated value. A min or max of -1 selects the open-ended range text. For example,
	 * 300 s out of 1200 s gives 25.0, and a total of 0 gives 0 instead of dividing by zero.
	 */
	private TimeInZonesTable.ZoneData getZoneData( float duration, float min, float max, float total) 
	{
		TimeInZonesTable.ZoneData data = new TimeInZonesTable.ZoneData();
		
		data.duration = (long)duration;
		data.durationFormatted= StringUtil.formatSeconds((int)data.duration, false, false);
		data.minBPM = min;
		data.maxBPM = max;
		
		if( min == -1 )
		{
			data.rangeDesc = String.format("< %1.0f", max);
		}
		else if( max == -1 )
		{
			data.rangeDesc = String.format("> %1.0f", min);
		}
		else
		{
			data.rangeDesc = String.format("%1.0f - %1.0f", min, max);
		}
		
		if( total > 0 )
		{
			data.durationPercent = 100.f * duration / total;
		}
		else
		{
			data.durationPercent = 0;
		}
		
		return data;
	}

	
	
	
	//
	// Interface
	//
	
	@Override public void setListener(WorkoutView.WorkoutViewListener listener)
	{
		this.listener = listener;
	}
	
	@Override 
	public void setDaylightMode(boolean daylight)
	{
		// This data view does not support daylight mode
	}
	
	@Override 
	public void setDataModel(WorkoutPresenter workout)
	{
		this.workout = workout;
	}
	
	@Override
	public void refresh()
	{
	    
	}
	
	@Override 
	public void onActiveWorkoutSnapshot(WSnapshot snap, boolean active, boolean masterDevice)
	{
	}
	
	@Override
	public void onSelected(boolean selected)
	{
	}
	
	
	@Override 
	public void setOrientation(int orientation)
	{
		// getView is null before onCreateView and after the view is destroyed, and then nothing
		// happens. The cast requires the layout's root to be a LinearLayout.
		LinearLayout rootView = (LinearLayout) this.getView();
		if( rootView != null )
		{
			rootView.removeAllViews();
			
			int layoutId = R.layout.workout_historical_timeinzones;
			
			// Passing rootView as the parent attaches the new layout inside it, so setupViews can
			// find the fresh child views through rootView.
			View.inflate(getActivity(), layoutId, rootView);
			
			this.setupViews(rootView);
		}
	}
	
	@Override 
	public void setSeriesType(int seriesType)
	{
		
	}
}
