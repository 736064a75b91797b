/*
 * Fills one of four dashboard slots with an icon, colours, metric values and unit labels read from
 * a WorkoutPresenter. The update method first applies a daylight or normal border and black or
 * white text from the profile. It then picks a layout method: an indoor location or a workout
 * without outdoor support gets the cardio layout, and otherwise the workout type code decides.
 * Each layout method switches on the slot position, and outside the cardio layout most slots also
 * branch on whether a heart sensor is enabled. setDataModel must be called before update, because
 * every layout reads the stored presenter.
 */
package com.elvalio.app.widgets;

import android.graphics.Color;

import com.elvalio.app.R;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Each instance is bound to one widget and one slot for its whole life; only the presenter can be
 * replaced.
 */
public class DashboardWidgetPrefs {
	
	/**
	 * Slot indices matched by every layout switch; any other position makes the layout methods
	 * write nothing, though update still sets the border and base text colour.
	 */
	static final int POSITION_FIRST = 1;
	static final int POSITION_SECOND = 2;
	static final int POSITION_THIRD = 3;
	static final int POSITION_FOURTH = 4;
	
	private static final String TAG = "DashboardWidgetPrefs";
	
	/**
	 * Target of all writes; its context is also used to look up the profile and sensor-list
	 * singletons on each call.
	 */
	private DashboardWidget widget;
	/**
	 * Stays null until setDataModel is called, so update and the layout methods fail with a
	 * NullPointerException before then.
	 */
	private WorkoutPresenter workout;
	/**
	 * Fixed at construction; it selects which metric set each layout method writes.
	 */
	private int position;

	public DashboardWidgetPrefs(DashboardWidget widget, int position) {
		this.widget = widget;
		this.position= position;
	}
	public void setDataModel(WorkoutPresenter workout) {
		this.workout = workout;
	}
	public void update() {
		// The daylight setting picks the border drawable here and the base text colour on the next
		// statement, so both always switch together.
		int background_id = (Profile.getInstance(widget.getContext()).isDaylightEnabled())
		? R.drawable.dashboard_widget_border_daylight
		: R.drawable.dashboard_widget_border;
		int textColor = (Profile.getInstance(widget.getContext()).isDaylightEnabled()) 
		? Color.BLACK
		: Color.WHITE;
		widget.setBackgroundResource(background_id);
        // This runs before the layout method, which then recolours the primary text and units per
        // slot; the secondary views keep this black or white base colour.
        setTextColors(textColor);      
        
        // Either check alone forces the cardio layout whatever the type code; for example, a run
        // (128) with an indoor location shows heart rate in slot one without consulting the heart
        // sensor.
        boolean isIndoorMode = workout.isLocationIndoors();
        boolean isIndoorType = workout.supportsOutdoor()==false;
        if(isIndoorMode || isIndoorType) {
        	setUpCardioDashboard();
        }
        else
        {
	        // Codes 1 and 4 share the cardio layout with indoor workouts, and any code not listed
	        // falls through to the generic layout.
	        switch (workout.getWorkoutType()) {
	        case 128: // run
	        case 256: // walk
	        case 512: // hike
	        	setUpRunHikeWalkDashboard();
	        	break;
	        case 2:
	        	setUpBikeDashboard();
	        	break;
	        case 1:
	        case 4:
	        	setUpCardioDashboard();
	        	break;
	        default:
	        	setUpOtherDashboard();
	        	break;
	        }
        }
	}
	
	/**
	 * sets the text color of the widget's text views
	 * @param textcolor_id
	 */
	void setTextColors(int textcolor_id){
		// All eight text views get the colour, including the secondary ones that no layout method
		// recolours.
		widget.primaryText.setTextColor(textcolor_id);
		widget.primaryUnits.setTextColor(textcolor_id);
		widget.secondaryLeftText.setTextColor(textcolor_id);
		widget.secondaryLeftUnits.setTextColor(textcolor_id);
		widget.secondaryCenterText.setTextColor(textcolor_id);
		widget.secondaryCenterUnits.setTextColor(textcolor_id);
		widget.secondaryRightText.setTextColor(textcolor_id);
		widget.secondaryRightUnits.setTextColor(textcolor_id);
	}
	
	/**
	 * Delegates to the widget, which re-inflates its content, so update is needed afterwards to
	 * fill in values again.
	 */
	public void setOrientation(int orientation) {
		widget.setOrientation(orientation);
	}
	
	/**
	 * sets up the dashboard widget for indoor mode, workouts without outdoor support
	 * and cardio workout types (sensor metrics)
	 */
	public void setUpCardioDashboard(){
		// Unlike the other layouts, this one never checks the heart sensor: slot one always shows
		// heart rate and slot two shows the heart-rate percentage.
		switch (position) {
			case POSITION_FIRST:
				widget.setImageView(R.drawable.widget_heart_icon_red) ;
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
				// Max and average BPM are cast to int, which truncates (142.7 becomes "142"), and
				// are joined to an empty string to produce the text.
				widget.setSecondaryLeftText("" + (int) workout.getMaxBPM());
				widget.setSecondaryLeftUnits(workout.getMaxBPMTitle());
				widget.setSecondaryRightText("" + (int) workout.getAvgBPM());
				widget.setSecondaryRightUnits(workout.getAvgBPMTitle());
				break;
			case POSITION_SECOND:
				widget.setImageView(R.drawable.widget_zone_icon_blue);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
				// Slot two sets only the primary value and units; the secondary fields are not
				// written here.
				widget.setPrimaryText(workout.getBPMPercent());
				widget.setPrimaryUnits(workout.getBPMPercentTitle());
				break;
			case POSITION_THIRD:
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				// Slot three sets the primary text only, with no units or secondary values
				// written.
				widget.setPrimaryText(workout.getElapsedTime());
				break;
			case POSITION_FOURTH:
				widget.setImageView(R.drawable.widget_calorie_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				// Calories use the zone-preference figures, with the running average on the left
				// and the rolling rate on the right.
				widget.setPrimaryText(workout.getCaloriesForZonePreference());
				widget.setPrimaryUnits(workout.getCaloriesTitle());
				widget.setSecondaryLeftText(workout.getAverageCaloriesPerMinuteForZonePreference());
				widget.setSecondaryLeftUnits(workout.getAverageCaloriesPerMinuteForZonePreferenceTitle());
				widget.setSecondaryRightText(workout.getRollingCaloriesPerMinuteForZonePreference());
				widget.setSecondaryRightUnits(workout.getRollingCaloriesPerMinuteForZonePreferenceTitle());
				break;
			default:
				break;
		}
	}
	
	/**
	 * sets up the dashboard widget for walk, run and hike workouts
	 *
	 */
	public void setUpRunHikeWalkDashboard(){
		// With a heart sensor, slots one and three show heart rate and elapsed time; without one
		// they shift to elapsed time and speed, and slot four drops from current speed to average
		// speed plus time of day.
		switch (position) {
		case POSITION_FIRST:
			// The sensor list is queried on every call, so enabling or disabling the sensor takes
			// effect at the next update.
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_heart_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
				widget.setSecondaryCenterText(workout.getBPMPercent());
				widget.setSecondaryCenterUnits(workout.getBPMPercentTitle());
			} else {
				// Without a sensor, slot one shows elapsed time in red, the colour slot one uses
				// for heart rate.
				widget.setImageView(R.drawable.widget_clock_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getElapsedTime());
				widget.setSecondaryCenterText(workout.getFootPodElapsedTimeForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getFootPodElapsedTimeForLastMileSplitTitle());
			}
			break;
		case POSITION_SECOND:
				widget.setImageView(R.drawable.widget_location_icon_blue);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
				widget.setPrimaryText(workout.getTotalDistance());
				widget.setPrimaryUnits(workout.getTotalDistanceTitle());
				// The centre line shows current-lap distance under the foot-pod split distance
				// label.
				widget.setSecondaryCenterText(workout.getCurrentLapDistanceString());
				widget.setSecondaryCenterUnits(workout.getFootPodDistanceForLastMileSplitTitle());
			break;
		case POSITION_THIRD:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getElapsedTime());
				widget.setSecondaryCenterText(workout.getFootPodElapsedTimeForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getFootPodElapsedTimeForLastMileSplitTitle());
			} else {
				// update reaches this method only for codes 128, 256 and 512, all covered by this
				// chain, so no else branch is needed when it is called that way.
				if(workout.getWorkoutType() == 128)
					widget.setImageView(R.drawable.widget_run_icon_orange);
				else if (workout.getWorkoutType() == 512 )
					widget.setImageView(R.drawable.widget_hiker_icon_orange);
				else if(workout.getWorkoutType() == 256 )
					widget.setImageView(R.drawable.widget_walker_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
				// The centre line shows current-lap pace under the foot-pod split speed label.
				widget.setSecondaryCenterText(workout.getCurrentLapPaceString());
				widget.setSecondaryCenterUnits(workout.getFootPodAvgSpeedForLastMileSplitTitle());
			}
			break;
		case POSITION_FOURTH:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				// The icon depends only on the type code here, so both sensor branches show the
				// same green icon.
				if (workout.getWorkoutType() == 128)
					widget.setImageView(R.drawable.widget_run_icon_green);
				else if (workout.getWorkoutType() == 512)
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				else if (workout.getWorkoutType() == 256)
					widget.setImageView(R.drawable.widget_walker_icon_green);

				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
				widget.setSecondaryLeftText(workout.getAvgSpeed());
				widget.setSecondaryLeftUnits(workout.getAvgSpeedTitle());
				// The right-hand value is the zone-preference calorie figure, labelled with the
				// plain calories title.
				widget.setSecondaryRightText(workout.getCaloriesForZonePreference());
				widget.setSecondaryRightUnits(workout.getCaloriesTitle());
			} else {
				if (workout.getWorkoutType() == 128)
					widget.setImageView(R.drawable.widget_run_icon_green);
				else if (workout.getWorkoutType() == 512)
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				else if (workout.getWorkoutType() == 256)
					widget.setImageView(R.drawable.widget_walker_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getAvgSpeed());
				widget.setPrimaryUnits(workout.getAvgSpeedTitle());
				// Time of day fills the centre line when no heart sensor frees space from the
				// heart-rate slots.
				widget.setSecondaryCenterText(workout.getTimeOfDay());
				widget.setSecondaryCenterUnits(workout.getTimeOfDayTitle());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * sets up the dashboard widget for bike workouts
	 *
	 */
	public void setUpBikeDashboard(){
		// The layout mirrors the run/walk/hike one, but the split values come from the biker
		// getters and the icons are always bike icons.
		switch (position) {
		case POSITION_FIRST:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_heart_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
				// With a sensor, slot one puts the percentage on the left and the truncated
				// average BPM on the right instead of using the centre line.
				widget.setSecondaryLeftText(workout.getBPMPercent());
				widget.setSecondaryLeftUnits(workout.getBPMPercentTitle());
				widget.setSecondaryRightText("" + (int) workout.getAvgBPM()  );
				widget.setSecondaryRightUnits(workout.getAvgBPMTitle());
			} else {
				widget.setImageView(R.drawable.widget_clock_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getElapsedTime());
				widget.setSecondaryCenterText(workout.getBikerElapsedTimeForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getBikerElapsedTimeForLastMileSplitTitle());
			}
			break;
		case POSITION_SECOND:
				widget.setImageView(R.drawable.widget_location_icon_blue);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
				widget.setPrimaryText(workout.getTotalDistance());
				widget.setPrimaryUnits(workout.getTotalDistanceTitle());
				// Unlike the run/walk/hike layout, the centre line shows the biker distance for
				// the last mile split, not the current lap.
				widget.setSecondaryCenterText(workout.getBikerDistanceForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getBikerDistanceForLastMileSplitTitle());
			break;
		case POSITION_THIRD:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getElapsedTime());
				widget.setSecondaryCenterText(workout.getBikerElapsedTimeForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getBikerElapsedTimeForLastMileSplitTitle());
			} else {
				widget.setImageView(R.drawable.widget_bike_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
				// Without a sensor, slot three shows current speed with the biker average speed
				// for the last mile split.
				widget.setSecondaryCenterText(workout.getBikerAvgSpeedForLastMileSplit());
				widget.setSecondaryCenterUnits(workout.getBikerAvgSpeedForLastMileSplitTitle());
			}
			break;
		case POSITION_FOURTH:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_bike_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
				widget.setSecondaryLeftText(workout.getAvgSpeed());
				widget.setSecondaryLeftUnits(workout.getAvgSpeedTitle());
				// Calories here come from getCalories, whereas the other layouts' slot four uses
				// the zone-preference figure.
				widget.setSecondaryRightText(workout.getCalories());
				widget.setSecondaryRightUnits(workout.getCaloriesTitle());
			} else {
				widget.setImageView(R.drawable.widget_bike_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getAvgSpeed());
				widget.setPrimaryUnits(workout.getAvgSpeedTitle());
				widget.setSecondaryCenterText(workout.getTimeOfDay());
				widget.setSecondaryCenterUnits(workout.getTimeOfDayTitle());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * sets up the dashboard widget for all other workout types
	 *
	 */
	public void setUpOtherDashboard(){
		// The slots match the run/walk/hike layout, but any type code can reach this method from
		// update's default case.
		switch (position) {
			case POSITION_FIRST:
				if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
					widget.setImageView(R.drawable.widget_heart_icon_red);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
					widget.setPrimaryText(workout.getCurrBPM());
					widget.setPrimaryUnits(workout.getCurrBPMTitle());
					widget.setSecondaryCenterText(workout.getBPMPercent());
					widget.setSecondaryCenterUnits(workout.getBPMPercentTitle());
				} else {
					widget.setImageView(R.drawable.widget_clock_icon_red);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
					widget.setPrimaryText(workout.getElapsedTime());
					widget.setSecondaryCenterText(workout.getFootPodElapsedTimeForLastMileSplit());
					widget.setSecondaryCenterUnits(workout.getFootPodElapsedTimeForLastMileSplitTitle());
				}
				break;
			case POSITION_SECOND:
					widget.setImageView(R.drawable.widget_location_icon_blue);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
					widget.setPrimaryText(workout.getTotalDistance());
					widget.setPrimaryUnits(workout.getTotalDistanceTitle());
					widget.setSecondaryCenterText(workout.getCurrentLapDistanceString());
					widget.setSecondaryCenterUnits(workout.getFootPodDistanceForLastMileSplitTitle());
				break;
			case POSITION_THIRD:
				if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
					widget.setImageView(R.drawable.widget_clock_icon_orange);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
					widget.setPrimaryText(workout.getElapsedTime());
					widget.setSecondaryCenterText(workout.getFootPodElapsedTimeForLastMileSplit());
					widget.setSecondaryCenterUnits(workout.getFootPodElapsedTimeForLastMileSplitTitle());
				} else {
					// The final else defaults to the run icon for type codes not in the
					// run/hike/walk chain.
					if(workout.getWorkoutType() == 128)
						widget.setImageView(R.drawable.widget_run_icon_orange);
					else if (workout.getWorkoutType() == 512)
						widget.setImageView(R.drawable.widget_hiker_icon_orange);
					else if(workout.getWorkoutType() == 256)
						widget.setImageView(R.drawable.widget_walker_icon_orange);
					else
						widget.setImageView(R.drawable.widget_run_icon_orange);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
					widget.setPrimaryText(workout.getSpeed());
					widget.setPrimaryUnits(workout.getSpeedTitle());
					widget.setSecondaryCenterText(workout.getCurrentLapPaceString());
					widget.setSecondaryCenterUnits(workout.getFootPodAvgSpeedForLastMileSplitTitle());
				}
				break;
			case POSITION_FOURTH:
				if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
					// Same chain as slot three but with green icons, again defaulting to the run
					// icon.
					if (workout.getWorkoutType() == 128)
						widget.setImageView(R.drawable.widget_run_icon_green);
					else if (workout.getWorkoutType() == 512)
						widget.setImageView(R.drawable.widget_hiker_icon_green);
					else if (workout.getWorkoutType() == 256)
						widget.setImageView(R.drawable.widget_walker_icon_green);
					else
						widget.setImageView(R.drawable.widget_run_icon_green);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
					widget.setPrimaryText(workout.getSpeed());
					widget.setPrimaryUnits(workout.getSpeedTitle());
					widget.setSecondaryLeftText(workout.getAvgSpeed());
					widget.setSecondaryLeftUnits(workout.getAvgSpeedTitle());
					widget.setSecondaryRightText(workout.getCaloriesForZonePreference());
					widget.setSecondaryRightUnits(workout.getCaloriesTitle());
				} else {
					if (workout.getWorkoutType() == 128)
						widget.setImageView(R.drawable.widget_run_icon_green);
					else if (workout.getWorkoutType() == 512)
						widget.setImageView(R.drawable.widget_hiker_icon_green);
					else if (workout.getWorkoutType() == 256)
						widget.setImageView(R.drawable.widget_walker_icon_green);
					else
						widget.setImageView(R.drawable.widget_run_icon_green);
					widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
					widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
					// Without a heart sensor, average speed becomes the primary value and time of
					// day fills the centre line.
					widget.setPrimaryText(workout.getAvgSpeed());
					widget.setPrimaryUnits(workout.getAvgSpeedTitle());
					widget.setSecondaryCenterText(workout.getTimeOfDay());
					widget.setSecondaryCenterUnits(workout.getTimeOfDayTitle());
				}
				break;
			default:
				break;
		}
	}
}
