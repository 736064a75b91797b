/*
 * Shows a workout's assessment results as rows and lets the user copy them into the profile. A row
 * is built only for each nonzero result (fitness rank, VO2 max, lactate threshold, max heart rate,
 * resting heart rate), plus a row for heart zones when the results yield a zone set. Each row
 * shows the result, the current profile value and a set button. A set button calls showAlert,
 * which records an ALERT_TAG value in currentDialog; the fragment's own onClick then runs the
 * matching save, may open the profile or zone screen, and rebuilds the rows. setDataModel must run
 * before onCreateView, because view creation reads the workout at once.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.app.activity.targetzones.ZoneActivity;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.AssessmentResults;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.Locale;

/**
 * Lists a workout's assessment results next to the current profile values,
 * each with a button to apply the result to the profile.
 */
public class HistoricalAssessmentView extends Fragment implements WorkoutFragment,DialogInterface.OnClickListener
{
	// ALERT MENU
	public static final int							ALERT_TAG_SET_ALL_PROFILE			= 1;
	/**
	 * showAlert stores these tags in currentDialog and onClick uses them to pick the save action,
	 * so each value must stay distinct.
	 */
	public static final int							ALERT_TAG_SET_V02MAX_PROFILE		= 2;
	public static final int							ALERT_TAG_SET_FITRANK_PROFILE		= 3;
	public static final int							ALERT_TAG_SET_LTHR_PROFILE			= 4;
	public static final int							ALERT_TAG_SET_MHR_PROFILE			= 5;
	public static final int							ALERT_TAG_SET_RHR_PROFILE			= 6;
	public static final int							ALERT_TAG_SET_HR_ZONES				= 7;
	public static final int							ALERT_TAG_SET_PACE_ZONES			= 8;
	private static final String 					TAG 								= "HistoricalAssessmentView";	

	TextView 										footer;
	LinearLayout 									assessmentLayout;
	Button											setAllButton;

	/**
	 * Re-read from the workout on every addItemsToLayout, so after a refresh the dialog handlers
	 * act on the latest results.
	 */
	AssessmentResults								results;
	Profile											profile;
	
	/**
	 * The first set is built from the assessment; the second is the profile's default zone set,
	 * looked up by its id, for side-by-side display.
	 */
	TargetHeartZoneSet								tempAssessmentHeartZoneSet,currentHeartZoneSet;
	
	private WorkoutPresenter 						workout;
	private WorkoutView.WorkoutViewListener 		listener;
	/**
	 * currentDialog holds the tag of the dialog shown most recently. All dialogs share one
	 * listener, so this field is the only record of what a button press should save.
	 */
	private int										seriesType,currentDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched here because addItemsToLayout reads the profile, and onCreate runs before
		// onCreateView.
		profile = Profile.getInstance(getActivity());

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		
		View view = inflater.inflate(R.layout.workout_historical_assessment, container, false);
		
		footer = (TextView)view.findViewById(R.id.workout_assessment_view_footer);	
		// The workout must already be set through setDataModel, or this dereference fails.
		footer.setText(workout.getRoutineDef().getName());
		
		setAllButton = (Button)view.findViewById(R.id.workout_assessment_view_set_all_button);
		setAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSaveAllToProfileAlert();
				
			}
		});
		
	
		assessmentLayout = (LinearLayout)view.findViewById(R.id.assessment_layout);
	
		addItemsToLayout();
		
		return view;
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
	 * Each result adds a row only when it is nonzero. Rows go in at index itemCount, which goes up
	 * by one per row, so they keep this fixed order with no gaps. For example, with a fitness rank
	 * of 0 and a nonzero VO2 max, the VO2 max row takes index 0.
	 */
	private void addItemsToLayout() {
		TextView item,itemValue,itemCurrent;
		LinearLayout layout;
		int itemCount=0;
		
		results = workout.getAssessmentResults();
	
		
		tempAssessmentHeartZoneSet = results.createHeartZones((Workout) workout);
		
		currentHeartZoneSet = TargetHeartZoneSetList.getInstance(getActivity()).getZoneSetById(profile.getDefaultHeartRateZoneSetId());
		
		// A row's result colour is picked by its index modulo 4. With all six rows present, row
		// index 4 (resting HR) wraps back to green, and index 5 (zones) is red.
		int colors[] = {ColorUtil.getWidgetColorGreen(), ColorUtil.getWidgetColorRed(),ColorUtil.getWidgetColorOrange(), ColorUtil.getWidgetColorBlue() };
		

		if( results.getFitRank()!=0)
		{
			layout = inflateNewAssessmentResultItem();

			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(getString(R.string.fitrank));
			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			itemValue.setText(""+results.getFitRank());
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			// When the profile has no fitness rank string, the current value shown is the fitness
			// level times ten: level 5 shows "50".
			itemCurrent.setText((profile.getFitRank()==null) ? ""+(profile.getFitnessLevelInt()*10) : profile.getFitRank());

			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						showSaveFitnessRankToProfileAlert();
					
				}
			});
			
			assessmentLayout.addView(layout,itemCount++);
			
		
			
		}	
		if( results.getVO2Max()!=0)
		{
			layout = inflateNewAssessmentResultItem();
			
			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(getString(R.string.vo2_max));
			
	
			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			// The result is rounded to the nearest whole number for display, so 47.6 shows as
			// "48". The same applies to the rows below.
			itemValue.setText(""+Math.round(results.getVO2Max()));
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			itemCurrent.setText(profile.getVO2Max());
			
			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						showSaveVO2MaxToProfileAlert();
					
				}
			});
			
			assessmentLayout.addView(layout,itemCount++);
		
		}
		if( results.getLthr()!=0)
		{
			layout = inflateNewAssessmentResultItem();
			
			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(R.string.lthr);
			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			itemValue.setText(""+Math.round(results.getLthr()));
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			itemCurrent.setText(profile.getLactateThreshold());
			
			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						showSaveLTHRToProfileAlert();
					
				}
			});
			
			assessmentLayout.addView(layout,itemCount++);
			
			
		}
		if( results.getMaxHR()!=0)
		{
			layout = inflateNewAssessmentResultItem();
			
			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(getString(R.string.max_hr));

			

			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			itemValue.setText(""+Math.round(results.getMaxHR()));
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			itemCurrent.setText(profile.getHeartRateMax());
			
			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						showSaveMHRToProfileAlert();
					
				}
			});
			
			assessmentLayout.addView(layout,itemCount++);
		}
		if( results.getRestingHR()!=0)  
		{
			layout = inflateNewAssessmentResultItem();
			
			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(getString(R.string.resting_heart_rate));
			
	
			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			itemValue.setText(""+Math.round(results.getRestingHR()));
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			itemCurrent.setText(profile.getHeartRateSitting());
			
			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSaveRHRToProfileAlert();
					
				}
			});
			
			assessmentLayout.addView(layout,itemCount++);
		}
		// This row depends on createHeartZones returning a set rather than on a nonzero number.
		if( tempAssessmentHeartZoneSet!=null)
		{	
			layout = inflateNewAssessmentResultItem();
			
			item = (TextView) layout.findViewById(R.id.workout_assessment_view_item_type);
			item.setText(R.string.hr_zones);
			
			itemValue = (TextView) layout.findViewById(R.id.workout_assessment_view_item_result);
			// Both ranges cast BPM values to int, which truncates them: a min of 92.7 and a max of
			// 185.2 show as "92-185".
			itemValue.setText(String.format(Locale.US,"%d-%d",(int) tempAssessmentHeartZoneSet.getMinBPM(), (int) tempAssessmentHeartZoneSet.getMaxBPM()));
			itemValue.setTextColor(colors[itemCount%colors.length]);
			
			itemCurrent = (TextView) layout.findViewById(R.id.workout_assessment_view_item_current);
			itemCurrent.setText(String.format(Locale.US,"%d-%d", (int) currentHeartZoneSet.getMinBPM(), (int) currentHeartZoneSet.getMaxBPM()));
			
			Button setButton = (Button) layout.findViewById(R.id.workout_assessment_view_item_set_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSaveHeartZonesAlert();
					
				}
			});
			
			// itemCount is not incremented here because no row follows.
			assessmentLayout.addView(layout,itemCount);
		}
		
	}

	/**
	 * Runs from the set-all button. Confirming it saves every result at once through saveToProfile
	 * in onClick.
	 */
	void showSaveAllToProfileAlert() 	
	{
	DebugLog.i(TAG,"showSaveAlltoProfileAlert");
	showAlert(ALERT_TAG_SET_ALL_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_all_of_your_assessment_results),getString(R.string.set_and_show_profile));
			
	}
	void showSaveVO2MaxToProfileAlert() 	
	{
	DebugLog.i(TAG,"showSaveV02ToProfileAlert");
	showAlert(ALERT_TAG_SET_V02MAX_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_your_vo2max_assessment_results_to_your_profile),getString(R.string.set_and_show_profile));
			
	}
	
	void showSaveFitnessRankToProfileAlert() 
	{
	DebugLog.i(TAG,"showSaveFitnessRankToProfileAlert");
	showAlert(ALERT_TAG_SET_FITRANK_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_your_fitness_level_assessment_results_to_your_profile),getString(R.string.set_and_show_profile));
	
	}	
	
	void showSaveLTHRToProfileAlert() 
	{
	DebugLog.i(TAG,"saveLTHRToProfile");
	showAlert(ALERT_TAG_SET_LTHR_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_your_lactate_threshold_assessment_results_to_your_profile),getString(R.string.set_and_show_profile));
		
	
	}	

	void showSaveMHRToProfileAlert() 
	{
	DebugLog.i(TAG,"saveMHRToProfile");
	showAlert(ALERT_TAG_SET_MHR_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_your_maximum_heart_rate_assessment_results_to_your_profile),getString(R.string.set_and_show_profile));
	
	
	}	

	void showSaveRHRToProfileAlert() 
	{
	DebugLog.i(TAG,"saveRHRToProfile");
	showAlert(ALERT_TAG_SET_RHR_PROFILE,getString(R.string.save_to_profile),getString(R.string.apply_your_resting_heart_rate_assessment_results_to_your_profile),getString(R.string.set_and_show_profile));
	
	
	}	

	void showSaveHeartZonesAlert() 
	{
	DebugLog.i(TAG,"saveHeartZones");
	
	// The zone dialog has its own title and neutral label, because its neutral button opens the
	// zone screen instead of the profile.
	showAlert(ALERT_TAG_SET_HR_ZONES,getString(R.string.create_zones),getString(R.string.create_new_heart_rate_zones_based_on_your_assessment),getString(R.string.set_and_show_zones));
	
	
	}	


	
	
	/**
	 * currentDialog is set before the dialog appears so that onClick can tell which result to
	 * save. All three buttons report to this fragment: positive saves and stays, neutral saves and
	 * then navigates, and negative does nothing.
	 */
	private void showAlert(int alertType, String title, String message,
			String neutralText) {
		currentDialog = alertType;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setMessage(message)
		.setPositiveButton(R.string.set_and_return, this)
		.setNeutralButton(neutralText, this)
		.setNegativeButton(R.string.cancel,this);
		
		builder.show();

		
		
	}

	/**
	 * Saving happens before any navigation, so the opened screen sees the new values. The rows are
	 * rebuilt afterwards so the "current" column reflects the save.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();
		
		
		// Both the positive and the neutral button save, and they differ only in the navigation
		// below.
		if(which == AlertDialog.BUTTON_POSITIVE || which == AlertDialog.BUTTON_NEUTRAL)
		{
			switch(currentDialog)
			{
				case ALERT_TAG_SET_ALL_PROFILE:
					DebugLog.i(TAG, "Save All");
					results.saveToProfile((Workout) workout);
					break;
				case ALERT_TAG_SET_V02MAX_PROFILE:
					DebugLog.i(TAG, "Save VO2Max");
					results.saveVO2ToProfile();
					break;
				case ALERT_TAG_SET_FITRANK_PROFILE:
					DebugLog.i(TAG, "Save FitRank");
					results.saveFitnessLevelToProfile();
					break;
				case ALERT_TAG_SET_LTHR_PROFILE:
					DebugLog.i(TAG, "Save LTHR");
					results.saveLTHRToProfile();
					break;

				case ALERT_TAG_SET_MHR_PROFILE:
					DebugLog.i(TAG, "Save MHR");
					results.saveMHRToProfile();
					break;
				case ALERT_TAG_SET_RHR_PROFILE:
					DebugLog.i(TAG, "Save Resting Heart Rate");
					results.saveRHRToProfile();
					break;	
				case ALERT_TAG_SET_HR_ZONES:
					DebugLog.i(TAG, "Save Heart Zones");
					results.saveHeartZones((Workout) workout);
					break;
				
			}
			
			
			
		}
		
		if(which == AlertDialog.BUTTON_NEUTRAL)
		{
			Intent intent;
					
			// Every single-value tag and the set-all tag open the profile screen. Only the zone
			// tag opens the zone screen.
			if(currentDialog != ALERT_TAG_SET_HR_ZONES)
			{
				DebugLog.i(TAG, "Start Profile Activity");
				intent = new Intent(getActivity(),MyProfileActivity.class);
				
			}
			else
			{
				DebugLog.i(TAG, "Start CustomZones Activity");
				intent = new Intent(getActivity(),ZoneActivity.class);
				Bundle zoneBundle = new Bundle();
				// The zone screen receives the id from results.getHrzId() under this key, so it
				// can open that zone set.
				zoneBundle.putString("target_zone_activity_bundle_id", results.getHrzId());
				intent.putExtras(zoneBundle);
				
				
				
			}
			getActivity().startActivity(intent);
		}
		// Any press other than cancel has saved something, so the rows are rebuilt to show the new
		// profile values.
		if(which != AlertDialog.BUTTON_NEGATIVE)
		{	
			refresh();
		}
		
	}
	private LinearLayout inflateNewAssessmentResultItem()
	{
		LayoutInflater inflater = (LayoutInflater) getActivity().
		       getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The item is inflated with no parent, so the root's layout attributes in the item layout
		// are not applied. addView gives it default parameters instead.
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.workout_historical_assessment_item, null);
		
		return layout;
		
	}
	/**
	 * The data is historical, so live snapshots are ignored.
	 */
	@Override
	public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean goalFlag, boolean live) 
	{
			// DO NOTHING
				
	}
	@Override
	public void setListener(WorkoutView.WorkoutViewListener listener) 
	{
		this.listener = listener;
	}
	
		

	
	
	@Override
	public void setDataModel(WorkoutPresenter workout) {
		this.workout = workout;
		
	}
	@Override
	public void setSeriesType(int type) {
		seriesType = type;
		
		
	}
	/**
	 * Clears and rebuilds every row, re-reading the results and both zone sets. It needs
	 * onCreateView to have run, because assessmentLayout is assigned there.
	 */
	@Override
	public void refresh() {
		
		DebugLog.i(TAG, "refreshWidgets()");
		assessmentLayout.removeAllViews();
		addItemsToLayout();
		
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
