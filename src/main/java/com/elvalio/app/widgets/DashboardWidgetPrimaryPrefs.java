/*
 * Fills one of four slots in a primary dashboard row with an icon, a tint and a live workout
 * value. Which metric goes in the slot depends on the workout's location, its type code and
 * whether a heart sensor is enabled. A caller builds it with the target DashboardWidgetPrimary and
 * a slot number, passes a WorkoutPresenter through setDataModel, and then calls update each time
 * the display should refresh. update sets the base text color and then dispatches to one of four
 * setUp methods, each of which switches on the stored slot and writes the image, colors, value
 * text and usually the units into the widget. The widget and slot are fixed at construction; only
 * the presenter can be swapped.
 */
package com.elvalio.app.widgets;

import android.graphics.Color;

import com.elvalio.app.R;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Manages dashboard widget Primary row, 1/4 display
 */

public class DashboardWidgetPrimaryPrefs {
	private static final String TAG = "DashboardWidgetPrefs";
	/**
	 * Presenter read by update and by every setUp method. It stays null until setDataModel is
	 * called, and none of those methods check for null.
	 */
	private WorkoutPresenter workout;
	
	/**
	 * Slot numbers matched by each setUp switch. A position outside 1 to 4 matches no case, so
	 * every setUp method leaves the widget untouched for it.
	 */
	static final int POSITION_FIRST = 1;
	static final int POSITION_SECOND = 2;
	static final int POSITION_THIRD = 3;
	static final int POSITION_FOURTH = 4;
	
	private DashboardWidgetPrimary widget;
	private int position;
	
	/**
	 * position is expected to be one of the POSITION constants; it is not checked here.
	 */
	public DashboardWidgetPrimaryPrefs(DashboardWidgetPrimary widget, int position) {
		this.widget = widget;
		this.position = position;
	}

	/**
	 * Replacing the presenter affects only later update calls; values already written into the
	 * widget stay until the next update.
	 */
	public void setDataModel(WorkoutPresenter workout) {
		this.workout = workout;
	}

	/**
	 * Call only after setDataModel. Everything is recomputed on each call, so a change in the
	 * presenter's type, in its location or in the sensor setting shows at the next update.
	 */
	public void update() {
		// White by default; daylight mode in the profile switches it to black.
		int textColor = Color.WHITE;
		
		// set text colors
		if (Profile.getInstance(widget.getContext()).isDaylightEnabled()) {
			textColor = Color.BLACK;
		}
		
		// Applied before the setUp methods, which then set the primary text and units colors again
		// through the widget's own setters, using the slot's tint.
		setTextColors(textColor);
		
		// set up dashboard
		if (workout.isLocationIndoors() || !workout.supportsOutdoor()) {
			// An indoor workout, or one whose presenter reports no outdoor support, always gets
			// the cardio layout whatever its type code.
			setUpCardioDashboard();
		} else {
			// Type codes 128, 256 and 512 share one layout, 2 gets the bike layout, and 1 and 4
			// get the cardio layout. Every other code falls to setUpOtherDashboard.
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
			}
		} 
	}
	
	/**
	 * Writes to the widget's primaryText and primaryUnits views directly, rather than through the
	 * widget setters the setUp methods use.
	 */
	void setTextColors(int color) {
		widget.primaryText.setTextColor(color);
		widget.primaryUnits.setTextColor(color);
	}
	
	/**
	 * Passes straight through to the widget; this class keeps no orientation state.
	 */
	public void setOrientation(int orientation) {
		widget.setOrientation(orientation);
	}
	
	// == Setup Dashboard ==================================================
	public void setUpCardioDashboard() {
		// The only layout that does not check the heart sensor. Slot 1 shows current BPM in red,
		// slot 2 BPM percent in blue, slot 3 elapsed time in orange and slot 4 calories in green.
		switch (position) {
		case POSITION_FIRST:
			widget.setImageView(R.drawable.widget_heart_icon_red);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
			
			widget.setPrimaryText(workout.getCurrBPM());
			widget.setPrimaryUnits(workout.getCurrBPMTitle());
			break;
		case POSITION_SECOND:
			widget.setImageView(R.drawable.widget_zone_icon_blue);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
			
			widget.setPrimaryText(workout.getBPMPercent());
			widget.setPrimaryUnits(workout.getBPMPercentTitle());
			break;
		case POSITION_THIRD:
			widget.setImageView(R.drawable.widget_clock_icon_orange);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
			
			widget.setPrimaryText(workout.getElapsedTime());
			break;
		case POSITION_FOURTH:
			widget.setImageView(R.drawable.widget_calorie_icon_green);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
			
			widget.setPrimaryText(workout.getCaloriesForZonePreference());
			widget.setPrimaryUnits(workout.getCaloriesTitle());
			break;
		}
	}
	
	public void setUpRunHikeWalkDashboard() {
		// With a heart sensor enabled, the slots read BPM, distance, elapsed time and speed.
		// Without one, heart rate drops out and the other values shift forward: elapsed time,
		// distance, speed and average speed. Slot 2 shows distance either way.
		switch (position) {
		case POSITION_FIRST:
			// The sensor setting is read from SensorList on every call rather than cached, so
			// toggling it changes the layout at the next update.
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_heart_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
			} else {
				widget.setImageView(R.drawable.widget_clock_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryText(workout.getElapsedTime());
			}
			break;
		case POSITION_SECOND:
			widget.setImageView(R.drawable.widget_location_icon_blue);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
			
			widget.setPrimaryText(workout.getTotalDistance());
			widget.setPrimaryUnits(workout.getTotalDistanceTitle());
			break;
		case POSITION_THIRD:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getElapsedTime());
			} else {
				// The icon follows the type code that routed update here: 128, 512 or 256, as
				// labeled in update's switch.
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_orange);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_orange);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_orange);
				}
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			}
			break;
		case POSITION_FOURTH:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				// Both branches pick the same green icon from the type code. Only the value
				// differs: current speed with a sensor, average speed without.
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_green);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_green);
				}
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			} else {
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_green);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_green);
				}
				
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getAvgSpeed());
				widget.setPrimaryUnits(workout.getAvgSpeedTitle());
			}
			break;
		}
	}
	
	public void setUpBikeDashboard() {
		// Uses the same slot shifting as the run/hike/walk layout, but with fixed bike icons in
		// slots 3 and 4 instead of icons chosen by type code.
		switch (position) {
		case POSITION_FIRST:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_heart_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
			} else {
				widget.setImageView(R.drawable.widget_clock_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				
				widget.setPrimaryText(workout.getElapsedTime());
			}
			break;
		case POSITION_SECOND:
			widget.setImageView(R.drawable.widget_location_icon_blue);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
			widget.setPrimaryText(workout.getTotalDistance());
			widget.setPrimaryUnits(workout.getTotalDistanceTitle());
			break;
		case POSITION_THIRD:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				
				widget.setPrimaryText(workout.getElapsedTime());
			} else {
				widget.setImageView(R.drawable.widget_bike_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			}
			break;
		case POSITION_FOURTH:
			// The icon is the same in both branches; the sensor setting only chooses between
			// current and average speed.
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_bike_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			} else {
				widget.setImageView(R.drawable.widget_bike_icon_green);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getAvgSpeed());
				widget.setPrimaryUnits(workout.getAvgSpeedTitle());
			}
			break;
		}
	}
	
	public void setUpOtherDashboard() {
		// Mirrors the run/hike/walk layout for type codes that have no layout of their own. Codes
		// other than 128, 512 and 256 fall back to the run icons in slots 3 and 4. For example, a
		// code such as 8 without a heart sensor shows elapsed time, distance, speed and average
		// speed, with run icons in the last two slots.
		switch (position) {
		case POSITION_FIRST:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_heart_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				
				widget.setPrimaryText(workout.getCurrBPM());
				widget.setPrimaryUnits(workout.getCurrBPMTitle());
			} else {
				widget.setImageView(R.drawable.widget_clock_icon_red);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorRed());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorRed());
				
				widget.setPrimaryText(workout.getElapsedTime());
			}
			break;
		case POSITION_SECOND:
			widget.setImageView(R.drawable.widget_location_icon_blue);
			widget.setPrimaryTextColor(ColorUtil.getWidgetColorBlue());
			widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorBlue());
			
			widget.setPrimaryText(workout.getTotalDistance());
			widget.setPrimaryUnits(workout.getTotalDistanceTitle());
			break;
		case POSITION_THIRD:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				widget.setImageView(R.drawable.widget_clock_icon_orange);
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				
				widget.setPrimaryText(workout.getElapsedTime());
			} else {
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_orange);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_orange);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_orange);
				} else {
					widget.setImageView(R.drawable.widget_run_icon_orange);
				}
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorOrange());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorOrange());
				
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			}
			break;
		case POSITION_FOURTH:
			if (SensorList.getInstance(widget.getContext()).isHeartSensorEnabled()) {
				// The final else means every type code sets an icon in this slot, in both sensor
				// branches.
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_green);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_green);
				} else {
					widget.setImageView(R.drawable.widget_run_icon_green);
				}
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				
				widget.setPrimaryText(workout.getSpeed());
				widget.setPrimaryUnits(workout.getSpeedTitle());
			} else {
				if (workout.getWorkoutType() == 128) {
					widget.setImageView(R.drawable.widget_run_icon_green);
				} else if (workout.getWorkoutType() == 512) {
					widget.setImageView(R.drawable.widget_hiker_icon_green);
				} else if (workout.getWorkoutType() == 256) {
					widget.setImageView(R.drawable.widget_walker_icon_green);
				} else {
					widget.setImageView(R.drawable.widget_run_icon_green);
				}
				
				widget.setPrimaryTextColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryUnitsColor(ColorUtil.getWidgetColorGreen());
				widget.setPrimaryText(workout.getAvgSpeed());
				widget.setPrimaryUnits(workout.getAvgSpeedTitle());
			}
			break;
		}
	}
}
