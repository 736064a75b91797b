/*
 * Turns a Workout's snapshots into a configured ChartView: it chooses titles, the x-axis time span
 * and the interaction flags from the data mode, then builds one series (heart rate, pace, speed or
 * elevation) with y-axis limits, a default view and its data points. The caller must call
 * setChart, setWorkout and setDataMode before createChart, because createChart and every series
 * builder dereference the chart and the workout without checks. During a live workout, addSnapshot
 * appends single points, and updateChartForWorkoutDuration widens the default x window and refits
 * the y axis, throttled through lastYAxisUpdate. Heart-rate series also get colored zone bands
 * from the workout's zone set, or from the profile's default set when the workout has none.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Color;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.chart.ChartSeries.ChartDataPoint;
import com.elvalio.kit.chart.ChartSeries.ChartSeriesInfo;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.MathUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;

import java.util.ArrayList;

public class ChartAdapter {
    /**
     * The data mode sets the x span in setUpTableData and decides rolling display and tap-to-zoom;
     * dragging and pinching are enabled only in HISTORICAL.
     */
    public final static int CHART_DATAMODE_LIVE = 0;
    public final static int CHART_DATAMODE_HISTORICAL = 1;
    public final static int CHART_DATAMODE_RECOVERY_LIVE = 2;
    public final static int CHART_DATAMODE_RECOVERY_HISTORICAL = 3;
    public final static int CHART_DATAMODE_HOMESCREEN = 4;

	/**
	 * Passed to setMinimumPixelsBetweenPoints on every series this adapter builds.
	 */
	static public final int WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS = 1; 
	
	/**
	 * Keys for looking up a series' ChartSeriesInfo in the chart; the BPM and RECOVERY series
	 * types both use GRAPH_SETID_BPM.
	 */
	public static final String GRAPH_SETID_BPM = "bpmData";
	public static final String GRAPH_SETID_PACE = "paceData";
	public static final String GRAPH_SETID_SPEED = "speedData";
	public static final String GRAPH_SETID_POWER = "powerData";
	public static final String GRAPH_SETID_ELEVATION = "elevationData";
	public static final String GRAPH_SETID_RPM = "rpmData";

	/**
	 * Picked in createChart; setUpTableData builds no series for AUTOMATIC, CADENCE or POWER, so
	 * those charts get axes only.
	 */
	public static final int WORKOUTCHART_SERIESTYPE_AUTOMATIC = 0;
    public static final int WORKOUTCHART_SERIESTYPE_BPM = 1;
    public static final int WORKOUTCHART_SERIESTYPE_RECOVERY = 2;
    public static final int WORKOUTCHART_SERIESTYPE_PACE = 3;
    public static final int WORKOUTCHART_SERIESTYPE_SPEED = 4;
    public static final int WORKOUTCHART_SERIESTYPE_CADENCE = 5;
    public static final int WORKOUTCHART_SERIESTYPE_POWER = 6;
    public static final int WORKOUTCHART_SERIESTYPE_ELEVATION = 7;
    
	/**
	 * Has to be set through setChart before any create, add or update call; no method here checks
	 * it for null.
	 */
	private ChartView chart = null;
	
	/**
	 * Holds the application context rather than the context passed to the constructor, so the
	 * adapter does not keep a screen-level context alive.
	 */
	private Context context;
	private Workout workout;
	private int dataMode;
	private int seriesType;

	/**
	 * Elapsed minutes at the last y-axis refit; starts at 0, and updateChartForWorkoutDuration
	 * refits again only once more than 0.1 minute (6 s) has passed since.
	 */
	private float lastYAxisUpdate;

	private static final String TAG = "ChartAdapter";

    /**
     * The data mode starts as HISTORICAL and seriesType starts at 0 (AUTOMATIC) until createChart
     * sets it.
     */
    public ChartAdapter(Context ctx) {
    	context = ctx.getApplicationContext();
    	
    	dataMode = CHART_DATAMODE_HISTORICAL;
    }
    
    public void setChart(ChartView chartView) {
    	this.chart = chartView;
    }
    public ChartView getChart() {
    	return this.chart;
    }
    
    public void setSeriesType(int type) {
    	this.seriesType = type;
    }
    public int getSeriesType() {
    	return this.seriesType;
    }
    public void setDataMode(int mode) {
    	this.dataMode = mode;
    }
    public int getDataMode() {
    	return this.dataMode;
    }
    

    /**
     * Title and units labels are set only for pace, speed, elevation and historical recovery; BPM
     * and live recovery keep whatever labels the chart already has. Text sizes are
     * density-adjusted: 65 for pace and speed, 45 for elevation, 55 for recovery.
     */
    public void createChart(int seriesType) {
    	setSeriesType(seriesType);
    	if (this.seriesType == WORKOUTCHART_SERIESTYPE_PACE)	{
			this.chart.setTitleLabel(ElvalioApplication.get().getString(R.string.pace));
			this.chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65));
			this.chart.setUnitsLabel(String.format("min %s", workout.getFootPodSpeedTitle())); 
			this.chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20));
			
			this.chart.showGradientBackground(true);
		}
		else if (this.seriesType == WORKOUTCHART_SERIESTYPE_SPEED) {
			this.chart.setTitleLabel(ElvalioApplication.get().getString(R.string.speed));
			this.chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65));
			this.chart.setUnitsLabel(workout.getMPHTitle()); 
			this.chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20));
			
			this.chart.showGradientBackground(true);
		}
		else if (this.seriesType == WORKOUTCHART_SERIESTYPE_ELEVATION) {
			this.chart.setTitleLabel(ElvalioApplication.get().getString(R.string.elevation));
			this.chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 45));
			this.chart.setUnitsLabel(workout.getAltitudeUnitsTitle()); 
			this.chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20));
			
			this.chart.showGradientBackground(true);
		}
    	else if (this.seriesType == WORKOUTCHART_SERIESTYPE_RECOVERY && (this.dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL)) {
			this.chart.setTitleLabel(ElvalioApplication.get().getString(R.string.recovery));
			this.chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 55));
    	}
   
        // Rolling display is allowed only in the two live modes but is switched off at the start;
        // zooming around the last point is allowed only in LIVE.
        this.chart.setShouldAllowRollingDisplay(this.dataMode == CHART_DATAMODE_LIVE || this.dataMode == CHART_DATAMODE_RECOVERY_LIVE);
        this.chart.setRollingDisplayMode(false);
        this.chart.setTapToZoomAroundLastPoint(this.dataMode == CHART_DATAMODE_LIVE);

        setUpTableData();
    }
 
    /**
     * Works out the visible x range in minutes from the data mode, then hands off to the series
     * builder. In LIVE at 30 elapsed minutes the max is 30 + max(6, 10) = 40, and at 100 minutes
     * it is 100 + 20 = 120. In HISTORICAL, 50 minutes gives 54, and anything under about 0.93
     * minutes is clamped to 1. Recovery modes always show 2 minutes.
     */
    void setUpTableData() { 
		float maxOnScreenMinutes = 1;
		float minOnScreenMinutes = 0;

		float workoutElapsedMinutes = workout.getElapsedSeconds() / 60f;

		if (this.dataMode == CHART_DATAMODE_LIVE)
			maxOnScreenMinutes = workoutElapsedMinutes + Math.max(workoutElapsedMinutes * 0.2f, 10);
		else if (this.dataMode == CHART_DATAMODE_RECOVERY_LIVE || this.dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL)	// last minute+
			maxOnScreenMinutes = 2;
		else		// HISTORICAL, HOMESCREEN
			maxOnScreenMinutes = Math.max(1, workoutElapsedMinutes * 1.08f );
		
		// do x axis labels first 
		float xUnitIncrement = ChartView.getLabelIncrement(maxOnScreenMinutes - minOnScreenMinutes, true, 0);
		
		// Alpha 1 of 255, so the screen background is black and almost fully transparent.
		this.chart.setScreenBackgroundColor(Color.argb(1, 0, 0, 0));

		// X Axis params (time)
		this.chart.setXAxisLabelIncrement(xUnitIncrement);
		this.chart.setXAxisMin(minOnScreenMinutes);
		this.chart.setXAxisMax(maxOnScreenMinutes);

		// The limits are set to the same values as the visible range, so the initial x span is
		// also the allowed span.
		this.chart.setXMinLimit(minOnScreenMinutes);
		this.chart.setXMaxLimit(maxOnScreenMinutes);
		
		this.chart.setXAxisLabelColor(Color.WHITE);
		this.chart.setGridLineWidth(1f);
		
		switch(this.getSeriesType()) {
			case WORKOUTCHART_SERIESTYPE_BPM:			
			case WORKOUTCHART_SERIESTYPE_RECOVERY:
				createHeartSeries(); 
				break;
			case WORKOUTCHART_SERIESTYPE_PACE:
				createPaceSeries();
				break;
			case WORKOUTCHART_SERIESTYPE_SPEED:
				createSpeedSeries();
				break;
			case WORKOUTCHART_SERIESTYPE_POWER:
				break;
			case WORKOUTCHART_SERIESTYPE_ELEVATION:
				createElevationSeries();
				break;
		}
		// Redraws only after the series builder has set the ranges and added all the points.
		this.chart.redrawChart();
    }
    
    /**
     * Uses the recovery snapshots for the RECOVERY type and the workout snapshots otherwise. It
     * styles a white line, derives the y range from the heart-zone set, may lower the default
     * minimum, adds zone bands, and then plots one point per snapshot.
     */
    void createHeartSeries() {
    	DebugLog.i(TAG, "Creating Heart Series");
    	
    	ArrayList<WSnapshot> snapshots = null;
    	if (seriesType == WORKOUTCHART_SERIESTYPE_RECOVERY)
    		snapshots = workout.getRecoverySnapshotArray();
    	else 
    		snapshots = workout.getSnapshotArray();

    	int n = snapshots.size();
  
    	// The homescreen chart is static: no zone labels and no tapping, dragging or pinching. The
    	// pinching call below also evaluates to false in this mode.
    	if (this.dataMode == CHART_DATAMODE_HOMESCREEN) {
    		this.chart.setShowZoneLabels(false);
    		this.chart.enableTapToZoom(false);
    		this.chart.enableDragging(false);
    		this.chart.enablePinching(false);
    	}
    	
		this.chart.showHorGrid(false);
		this.chart.showVerGrid(false);
        this.chart.setDrawSmoothed(false);
        this.chart.setEnableXAxisDrag(this.dataMode == CHART_DATAMODE_HISTORICAL);
        this.chart.enablePinching(this.dataMode == CHART_DATAMODE_HISTORICAL);

		this.chart.setSmoothingSpan(0);
		
		this.chart.setBackgroundColor(Color.BLACK);
		
		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_BPM);
		
		seriesInfo.lineColor = Color.WHITE;
		seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
		seriesInfo.legendColor = Color.WHITE;
		seriesInfo.labelColor = Color.WHITE;
		seriesInfo.isPrimary = true;
		seriesInfo.suppressXAxisLabels = (this.dataMode == CHART_DATAMODE_HOMESCREEN);
		seriesInfo.suppressYAxisLabels = (this.dataMode == CHART_DATAMODE_HOMESCREEN);
		
		TargetHeartZoneSet hrZone = getHeartRateZoneForWorkout();		
		float maxBPM = hrZone.getMaxBPM();
		float minBPM = hrZone.getMinBPM();
		// Digifit zones scale from the maximum. With maxBPM 190, the limits are 50..228, the view
		// is 95..209 and the labels step by 19. Other zone sets use fixed offsets: limits 50..220,
		// view max 200, and default min = min(114, minBPM).
		if (hrZone.isDigifitZones()) {
			seriesInfo.yMinLimit = 50;
			seriesInfo.yMaxLimit = 1.2f * maxBPM;
			seriesInfo.yMin = maxBPM * 0.5f;
			seriesInfo.yMax = maxBPM * 1.1f;			
			seriesInfo.labelUnitIncrement = (maxBPM * 0.1f);
			seriesInfo.yMinDefault = seriesInfo.yMin;
			seriesInfo.yMaxDefault = seriesInfo.yMax;
		}
		else {
			seriesInfo.yMinLimit = 50;
			seriesInfo.yMaxLimit = 30f + maxBPM;
			seriesInfo.yMin = 50;
			seriesInfo.yMax = 10f + maxBPM;
			seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMax - seriesInfo.yMin, false, 0);
			seriesInfo.yMinDefault =  Math.min(maxBPM * 0.6f, minBPM);
			seriesInfo.yMaxDefault = seriesInfo.yMax;			
		}
		
		// lower the default minimum when many readings fall below it
		if (n > 10) {
			WSnapshot s1 = snapshots.get(n - 1);
			WSnapshot s0 = snapshots.get(0);
			if (s1.getElapsedSeconds() - s0.getElapsedSeconds() > 10) {
				int nUnder = 0;
				float maxPace =0;
				float rangingSpeed = Float.MAX_VALUE;
				for (int i = 0; i < n; i++){
					WSnapshot s = snapshots.get(i);
					float speed = s.getCurrBPM();
					maxPace = Math.max(maxPace, s.getCurrBPM());
					if (s.getCurrBPM() > 0)
						rangingSpeed = Math.min(rangingSpeed, s.getCurrBPM());
					if (s.getCurrBPM() < seriesInfo.yMinDefault && s.getCurrBPM() > 0)
						nUnder++;
				}
				
				if ((float)nUnder / (float)n > 0.25)
					seriesInfo.yMinDefault = Math.max(seriesInfo.yMinLimit, rangingSpeed);
					
			}
		}
		
		// The view starts at the default range in both branches, which replaces the digifit yMin
		// and yMax set earlier.
		seriesInfo.yMin = seriesInfo.yMinDefault;
		seriesInfo.yMax = seriesInfo.yMaxDefault;
		
		seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
		
		setupChartZoneLabels(seriesInfo, false);
		
		// lastY is seeded with the first positive BPM, so leading zero readings plot at that value
		// instead of 0. Every later non-positive reading repeats the previous valid one.
		float lastY = getFirstBPMValue(snapshots);
		for (int i = 0; i < n; i++) {
			WSnapshot snapshot = snapshots.get(i);
			float minutes = snapshot.getElapsedSeconds() / 60f;
			float bpm = 0;
			if (seriesInfo != null)       {        		
				bpm = snapshot.getCurrBPM();
				if (bpm <= 0)
					bpm = lastY;
				else 
					lastY = bpm;
				ChartDataPoint point = ChartDataPoint.createWithX(minutes, bpm);
				this.chart.addDataPoint(point, seriesInfo.setId);
			}
		}
    }
    
    /**
     * Styles a smoothed pace series, chooses ranges by unit system and workout type, widens them
     * when much of the data lies above the default max, and then adds the points.
     */
    void createPaceSeries() {    	
    	ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
    	int n = snapshots.size();
    	
		this.chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
		this.chart.showHorGrid(true);
		this.chart.showVerGrid(false);
        this.chart.setDrawSmoothed(true);
        
        this.chart.setEnableXAxisDrag(this.dataMode == CHART_DATAMODE_HISTORICAL);
        this.chart.enablePinching(this.dataMode == CHART_DATAMODE_HISTORICAL);
        
		this.chart.setSmoothingSpan(10);
		
		boolean conversionNeeded = false;
		// Workout types 256 and 512 use the wider ranges below.
		if (	workout.getWorkoutType() == 256 ||
				workout.getWorkoutType() == 512) {
			conversionNeeded = true;
		}
		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_PACE);
		
		// In the standard unit system without the 256/512 types, the view is 4..18 with labels
		// every 2, inside limits of 4..60.
		if (Profile.getInstance(context).isUnitOfMeasureStandard())
        {
			if (conversionNeeded) {
				seriesInfo.yMinLimit = 4;
				seriesInfo.yMaxLimit = 60;
				seriesInfo.yMinDefault = 10;
				seriesInfo.yMaxDefault = 40;
				seriesInfo.labelUnitIncrement = 10;
			}
			else {
				seriesInfo.yMinLimit = 4;
				seriesInfo.yMaxLimit = 60;
				seriesInfo.yMinDefault = 4;
				seriesInfo.yMaxDefault = 18;
				seriesInfo.labelUnitIncrement = 2;
			}
        }
        else
        {
        	if (conversionNeeded) {
				seriesInfo.yMinLimit = 3;
				seriesInfo.yMaxLimit = 40;
				seriesInfo.yMinDefault = 3;
				seriesInfo.yMaxDefault = 30;
				seriesInfo.labelUnitIncrement = 5;				
        	}
        	else {
				seriesInfo.yMinLimit = 3;
				seriesInfo.yMaxLimit = 40;
				seriesInfo.yMinDefault = 3;
				seriesInfo.yMaxDefault = 12;
				seriesInfo.labelUnitIncrement = 1;
        	}
        }
		// Counts paces above the default max but below 50. If they are more than 25% of all
		// snapshots, the default max becomes max(yMaxLimit, highest pace) capped at 60, and the
		// label step is recomputed. With a yMaxLimit of 60 the result is always 60.
		if (n > 10) {	// check for drift
			WSnapshot s1 = snapshots.get(n - 1);
			WSnapshot s0 = snapshots.get(0);
			if (s1.getElapsedSeconds() - s0.getElapsedSeconds() > 10) {
				int nUnder = 0;
				float maxPace =0;
				float minPace = 0;
				for (int i = 0; i < n; i++) {
					WSnapshot s = snapshots.get(i);
					
					float speed;
					// Legacy or current pace depending on the workout, in the profile's unit
					// system; this matches the plotting loop below.
					if (workout.checkLegacySpeedSupport())
						speed = s.getPaceLegacy(Profile.getInstance(context).isUnitOfMeasureStandard());
					else 
						speed = s.getPace(Profile.getInstance(context).isUnitOfMeasureStandard());
					
					maxPace = Math.max(maxPace, speed);
					minPace = Math.max(minPace, speed);
					if (speed > seriesInfo.yMaxDefault && speed < 50)
						nUnder++;
				}
				
				if ((float)nUnder / (float)n > 0.25 ) {
					seriesInfo.yMaxDefault = (float)Math.min(60, Math.max(seriesInfo.yMaxLimit, maxPace));
					seriesInfo.yMinDefault = (float)Math.max(4, Math.min(seriesInfo.yMinLimit, minPace));
					seriesInfo.yMaxLimit = Math.max(seriesInfo.yMaxDefault, seriesInfo.yMaxLimit);
					seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMaxDefault - seriesInfo.yMinDefault, true, 0);
				}
			}
		}
		seriesInfo.yMin = seriesInfo.yMinDefault;
		seriesInfo.yMax = seriesInfo.yMaxDefault;
		// Pace labels are formatted as time values.
		seriesInfo.isLabelUnitTimeBased = true;

    	float lastY = 0;
		for (int i = 0; i < n; i++) {
			WSnapshot snapshot = snapshots.get(i);
			float minutes = snapshot.getElapsedSeconds() / 60f;
			float currSpeed = 0;
			// In LIVE mode each snapshot goes through addSnapshotForSeries instead. There,
			// negative paces are dropped rather than carried forward, and getPace is used even for
			// legacy-speed workouts.
			if (this.dataMode == CHART_DATAMODE_LIVE) {
				addSnapshotForSeries(snapshot, seriesType);
				continue;
			}
			
			if (seriesInfo != null)       {
				if (workout.checkLegacySpeedSupport())
					currSpeed = snapshot.getPaceLegacy(Profile.getInstance(context).isUnitOfMeasureStandard());
				else 
					currSpeed = snapshot.getPace(Profile.getInstance(context).isUnitOfMeasureStandard());

				// A negative pace repeats the previous valid value; before the first valid value
				// that is 0.
				if (currSpeed < 0)
					currSpeed = lastY;
				else 
					lastY = currSpeed;
		        
				ChartDataPoint point = ChartDataPoint.createWithX(minutes, currSpeed);
				this.chart.addDataPoint(point, seriesInfo.setId);
			}
		}
		
		// Styling is applied after the points are added, to the same ChartSeriesInfo object the
		// chart holds.
		seriesInfo.lineColor = ColorUtil.getDigifitBlue();
		seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
		seriesInfo.legendColor = Color.WHITE;
		seriesInfo.labelColor = Color.WHITE;
		
		seriesInfo.isPrimary = true;
		seriesInfo.suppressHighestLabel = true;
		seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    
    /**
     * Speed always uses a default view of 0..40 inside limits of 0..80, with labels every 5,
     * because both unit branches set the same values. A negative speed repeats the previous valid
     * value, starting from 0.
     */
    void createSpeedSeries() {    	
    	ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
    	int n = snapshots.size();
    	
		this.chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
		this.chart.showHorGrid(true);
		this.chart.showVerGrid(false);
        this.chart.setDrawSmoothed(true);
        
        this.chart.setEnableXAxisDrag(this.dataMode == CHART_DATAMODE_HISTORICAL);
        this.chart.enablePinching(this.dataMode == CHART_DATAMODE_HISTORICAL);
        
		this.chart.setSmoothingSpan(15);
		
		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_SPEED);
		
		if (Profile.getInstance(context).isUnitOfMeasureStandard())
        {
			seriesInfo.yMinLimit = 0;
			seriesInfo.yMaxLimit = 80;
			seriesInfo.yMinDefault = 0;
			seriesInfo.yMaxDefault = 40;
			seriesInfo.labelUnitIncrement = 5;
        }
        else
        {
			seriesInfo.yMinLimit = 0;
			seriesInfo.yMaxLimit = 80;
			seriesInfo.yMinDefault = 0;
			seriesInfo.yMaxDefault = 40;
			seriesInfo.labelUnitIncrement = 5;				
        }
		seriesInfo.yMin = seriesInfo.yMinDefault;
		seriesInfo.yMax = seriesInfo.yMaxDefault;
		seriesInfo.isLabelUnitTimeBased = true;
		
    	float lastY = 0;
		for (int i = 0; i < n; i++) {
			WSnapshot snapshot = snapshots.get(i);
			float minutes = snapshot.getElapsedSeconds() / 60f;
			float currSpeed = 0;
			if (seriesInfo != null)       {
				currSpeed = snapshot.getBikeSpeed(Profile.getInstance(context).isUnitOfMeasureStandard());

				if (currSpeed < 0)
					currSpeed = lastY;
				else 
					lastY = currSpeed;
		        
				ChartDataPoint point = ChartDataPoint.createWithX(minutes, currSpeed);
				this.chart.addDataPoint(point, seriesInfo.setId);
			}
		}
		
		seriesInfo.lineColor = ColorUtil.getDigifitBlue();
		seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
		seriesInfo.legendColor = Color.WHITE;
		seriesInfo.labelColor = Color.WHITE;
		
		seriesInfo.isPrimary = true;
		seriesInfo.suppressHighestLabel = true;
		seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    
    /**
     * Points are added before the range is set, because the elevation y range comes from the
     * altitudes seen. Readings at or below -1000 are left out, not carried forward.
     */
    void createElevationSeries() {    	
    	ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
    	int n = snapshots.size();
    
		this.chart.setGridBackgroundColor(Color.BLACK);
		this.chart.showHorGrid(true);
		this.chart.showVerGrid(false);
        this.chart.setDrawSmoothed(true);
        
        this.chart.setEnableXAxisDrag(this.dataMode == CHART_DATAMODE_HISTORICAL);
        this.chart.enablePinching(this.dataMode == CHART_DATAMODE_HISTORICAL);
        
		this.chart.setSmoothingSpan(15);
		this.chart.setDrawRawData(true);
		
		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_ELEVATION);
		
		// The starting values lie outside any accepted altitude range in the opposite direction,
		// so the first valid reading replaces both.
		float minAlt = 30000;
		float maxAlt = -30000;
		int nValid = 0;
		for (int i = 0; i < n; i++) {
			WSnapshot snapshot = snapshots.get(i);
			float minutes = snapshot.getElapsedSeconds() / 60f;
			float altitude = 0;

			if (seriesInfo != null)       {
				altitude = snapshot.getAltitudeInUnits(Profile.getInstance(context).isUnitOfMeasureStandard());
				if (altitude > -1000) {
					ChartDataPoint point = ChartDataPoint.createWithX(minutes, altitude);
					chart.addDataPoint(point, seriesInfo.setId);
					
					maxAlt = Math.max(maxAlt, altitude);
					minAlt = Math.min(minAlt, altitude);
					nValid++;
				}
			}
		}
		
		// With more than 10 valid readings, the range fits the data, rounded through MathUtil with
		// a step of 50, and the limits equal the defaults, so the view cannot extend past the
		// data's range. Otherwise fixed fallback bounds of -1000..27000 are used.
		if (nValid > 10){
			seriesInfo.yMinDefault = MathUtil.roundDownToNearest(minAlt, 50);
			seriesInfo.yMaxDefault = MathUtil.roundUpToNearest(maxAlt, 50);
			seriesInfo.yMinLimit = seriesInfo.yMinDefault; 
			seriesInfo.yMaxLimit = seriesInfo.yMaxDefault;

		}
		else {	// defaults
			seriesInfo.yMinLimit = -1000;
			seriesInfo.yMaxLimit = 27000;
			seriesInfo.yMinDefault = 0;
			seriesInfo.yMaxDefault = 2000;
			seriesInfo.labelUnitIncrement = 200;
		}

		seriesInfo.yMin = seriesInfo.yMinDefault;
		seriesInfo.yMax = seriesInfo.yMaxDefault;
		
		
		// The label step is recomputed here from the final range and the chart height, which
		// replaces the 200 set in the fallback branch.
		seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMax - seriesInfo.yMin, false, chart.getHeight());		
		seriesInfo.isLabelUnitTimeBased = false;
		
		seriesInfo.lineColor = ColorUtil.getDigifitBlue();
		seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
		seriesInfo.legendColor = Color.WHITE;
		seriesInfo.labelColor = Color.WHITE;
		
		seriesInfo.isPrimary = true;
		seriesInfo.suppressHighestLabel = true;
		seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }
     
    public void redrawChart() {
    	this.chart.redrawChart();
    }
    
	/**
	 * Called as a workout progresses to grow the default x window and to refit the y axis at most
	 * once per 0.1 minute. The recovery branch needs at least one recovery snapshot, because it
	 * reads the last element.
	 */
	public void updateChartForWorkoutDuration() {
    	DebugLog.i(TAG, "updateChartForWorkoutDuration()");

		if (this.dataMode == CHART_DATAMODE_RECOVERY_LIVE || this.dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL) {
			this.chart.setXMinDefault(0);
			this.chart.setXMaxDefault(2);
			
			ArrayList<WSnapshot> recoverySnapshots = workout.getRecoverySnapshotArray();	
			WSnapshot lastSnapshot = recoverySnapshots.get(recoverySnapshots.size() - 1);
			if (lastSnapshot != null) {
				float elapsedMinutes = lastSnapshot.getElapsedSeconds() / 60f;
				if (elapsedMinutes > this.lastYAxisUpdate + 0.1) {
					chart.adjustYAxisToZoomAndSpan();
					this.lastYAxisUpdate = elapsedMinutes;
				}				
			}
		}
		else {
			// The default x window grows with the workout: 40 elapsed minutes gives max(10, 46) =
			// 46, and the minimum is 10 minutes.
			float elapsedMinutes = workout.getElapsedSeconds() / 60f;
			
			this.chart.setXMinDefault(0);
			this.chart.setXMaxDefault(Math.max(10, elapsedMinutes * 1.15f));
			
			if (elapsedMinutes > this.lastYAxisUpdate + 0.1) {
				if (workout.getWorkoutType() == 256 ||
						 workout.getWorkoutType() == 512) {
					// For types 256 and 512 the BPM defaults follow the workout's own range. A min
					// of 92 and a max of 171 give bpmLow 87 and bpmHigh 176, which MathUtil then
					// rounds with steps of 5 and 10. bpmHigh is always at least bpmLow + 10.
					int bpmLow = (int) Math.max(50, (float)workout.getMinBPM()-5);
					int bpmHigh = (int) Math.max(bpmLow + 10, (float)workout.getMaxBPM() + 5);
					
					ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_BPM);
					
					if (seriesInfo != null) {
						seriesInfo.yMinDefault = MathUtil.roundDownToNearest(bpmLow, 5f);
						seriesInfo.yMaxDefault = MathUtil.roundUpToNearest(bpmHigh, 10f);
						DebugLog.i(TAG, String.format("Updating chart axis: %1.1f, %1.1f", seriesInfo.yMinDefault, seriesInfo.yMaxDefault));
					}
				}	

				chart.adjustYAxisToZoomAndSpan();
				this.lastYAxisUpdate = elapsedMinutes;
			}
			// The x axis is refit on every call; only the y refit is throttled.
			chart.adjustXAxisToZoomAndSpan();
		}
    }
    
    /**
     * Changes only the visible range and the label step; the limits stay as they are and nothing
     * is redrawn.
     */
    void updateXAxis(float min, float max) {
		float xUnitIncrement = ChartView.getLabelIncrement(max - min, true, 0);
		
		this.chart.setXAxisLabelIncrement(xUnitIncrement);
		this.chart.setXAxisMin(min);
		this.chart.setXAxisMax(max);

		DebugLog.i(TAG, String.format("updateXAxis() : %1.1f, %1.1f", min, max));
    }
    
    /**
     * The cast truncates the float maximum toward zero, so 5.9 becomes 5.
     */
    int getXAxisMax() {
    	return (int) this.chart.getXAxisMax();
    }
    
    public Workout getWorkout() {
		return this.workout;
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}
    	
    /**
     * Appends the snapshot to the series chosen in createChart; the caller has to redraw the
     * chart.
     */
    public void addSnapshot(WSnapshot snapshot) {
    	addSnapshotForSeries(snapshot, this.seriesType);
    }
    
    /**
     * Filters each reading before plotting: BPM must be above 30 (stricter than the greater-than-0
     * test in createHeartSeries), pace and speed must be at least 0, and altitude must be above
     * -1000. Rejected readings are skipped with no carry-forward. Other series types add nothing.
     */
    void addSnapshotForSeries(WSnapshot snapshot, int series) {
		float minutes = snapshot.getElapsedSeconds() / 60f;

    	if (series == WORKOUTCHART_SERIESTYPE_BPM || series == WORKOUTCHART_SERIESTYPE_RECOVERY) {
	       	float currBPM = snapshot.getCurrBPM();
	       	if (currBPM > 30.0f) {
	    		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_BPM); 
	    		ChartDataPoint point = ChartDataPoint.createWithX(minutes, currBPM);
	    		this.chart.addDataPoint(point, seriesInfo.setId);
	       	}
    	}
    	else if (series == WORKOUTCHART_SERIESTYPE_PACE) {	    	
	       	float pace = snapshot.getPace(Profile.getInstance(this.context).isUnitOfMeasureStandard());
	       	if (pace >= 0) {
	    		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_PACE);
	    		ChartDataPoint point = ChartDataPoint.createWithX(minutes, pace);
	    		this.chart.addDataPoint(point, seriesInfo.setId);
	       	}
    	}
    	else if (series == WORKOUTCHART_SERIESTYPE_ELEVATION) {
	       	float altitude = snapshot.getAltitudeInUnits(Profile.getInstance(this.context).isUnitOfMeasureStandard());
	       	if (altitude > -1000) {
	    		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_ELEVATION);
	    		ChartDataPoint point = ChartDataPoint.createWithX(minutes, altitude);
	    		this.chart.addDataPoint(point, seriesInfo.setId);
	       	}
    	}
    	else if (series == WORKOUTCHART_SERIESTYPE_SPEED) {
	       	float speed = snapshot.getBikeSpeed(Profile.getInstance(this.context).isUnitOfMeasureStandard());
	       	if (speed >= 0) {
	    		ChartSeriesInfo seriesInfo = this.chart.getSeriesInfo(GRAPH_SETID_SPEED);
	    		ChartDataPoint point = ChartDataPoint.createWithX(minutes, speed);
	    		this.chart.addDataPoint(point, seriesInfo.setId);
	       	}
    	}   	
    }
    
    /**
     * Rebuilds the zone bands from scratch: one band below the zone set's minimum, up to five
     * target zones, a band from maxBPM to 1.1 × maxBPM, and a top band up to 300. With maxBPM 190
     * the last two are 190..209 and 209..300.
     */
    public void setupChartZoneLabels(ChartSeriesInfo seriesInfo, boolean highlightDanger) {
		seriesInfo.clearZones();
		
		TargetHeartZoneSet hrZone = getHeartRateZoneForWorkout();		
		
		float maxBPM = hrZone.getMaxBPM();
		float minBPM = hrZone.getMinBPM();
		
		String dangerLabel = "";
		// The warning text appears only for digifit zone sets; other sets get an unlabeled danger
		// band.
		if (hrZone.isDigifitZones())
			dangerLabel = "WARNING: ABOVE VO2 MAX";
		
		int[] zoneFillColors = new int[6];
		int[] zoneLabelColors = new int[6];
		
		// Colors 0 to 4 are for the target zones; color 5 is for the danger and top bands.
		for (int i = 0; i < 6; i++){
			zoneFillColors[i] = ColorUtil.getChartZoneFillColor(i);
			zoneLabelColors[i] = ColorUtil.getChartZoneLabelColor(i);
		}
		
		int zoneBelowFillColor = ColorUtil.getChartZoneFillColor(-1);
		int zoneBelowLabelColor = ColorUtil.getChartZoneFillColor(-1);
		seriesInfo.addZone("", 0, minBPM, zoneBelowFillColor, zoneBelowLabelColor);
		
		for (int zone = 0; zone < 5; zone++) {
			TargetHeartZone targetZone = hrZone.getTargetHeartZone(zone);

			if (targetZone != null) {
				String zoneLabel = targetZone.getDesc();
				// A missing description, or the literal text "null", falls back to "Zone n"
				// numbered from 1.
				if (zoneLabel == null)
					zoneLabel = "Zone " + (zone+1);
				else if (zoneLabel.equals("null"))
					zoneLabel = "Zone " + (zone+1);
						
				// Zone bounds are truncated to whole BPM.
				seriesInfo.addZone(zoneLabel, (int) targetZone.getMinBPM(), (int) targetZone.getMaxBPM(), zoneFillColors[zone], zoneLabelColors[zone]);
			}
		}
		float topBPM = maxBPM * 1.1f;
		seriesInfo.addZone(dangerLabel, maxBPM, topBPM, zoneFillColors[5], zoneLabelColors[5]);
		// The top band uses the danger label color as its fill.
		seriesInfo.addZone("", topBPM, 300, zoneLabelColors[5], zoneLabelColors[5]);
    }
    /**
     * Returns the first positive BPM in order, or 0 when none is positive; createHeartSeries uses
     * it to fill the leading gaps.
     */
    float getFirstBPMValue(ArrayList<WSnapshot> snapshots) {
    	int n = snapshots.size();
    	
    	for (int i = 0; i < n; i++) {
    		WSnapshot snapshot = snapshots.get(i);
    		if (snapshot.getCurrBPM() > 0)
    			return snapshot.getCurrBPM();
    	}
    
    	return 0;
    }
    
	/**
	 * The workout's own zone set comes first; if it has none, the set is looked up by the
	 * profile's default zone-set id.
	 */
	TargetHeartZoneSet getHeartRateZoneForWorkout() {
		TargetHeartZoneSet hrZones = workout.getTargetHeartZoneSet();
		
		if (hrZones == null) {
	    	String heartRateZoneSetID = null;
	    	heartRateZoneSetID = Profile.getInstance(context).getDefaultHeartRateZoneSetId();
	    	DebugLog.i(TAG, "Getting Heart Rate Zone with id: " + heartRateZoneSetID);
	    	hrZones = TargetHeartZoneSetList.getInstance(context).getZoneSetById(heartRateZoneSetID);
		}

		return hrZones;
    }

}
