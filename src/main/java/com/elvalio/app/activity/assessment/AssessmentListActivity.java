/*
 * Lists the fitness assessments that fit the workout type passed in the ViewType extra, and opens
 * AssessmentLaunchActivity for the one tapped. The list is built once in onCreate by filtering all
 * routine definitions on workout type, assessment flag, a special case for one routine id and the
 * profile's unit system. Each resume rebuilds the adapter and, when cardio assessments are not
 * enabled, shows an upgrade dialog that closes this screen either way. A result of 254 from the
 * launch screen means a workout started, so this activity passes that result on and finishes.
 */
package com.elvalio.app.activity.assessment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;

public class AssessmentListActivity extends BaseActivity {

	private static final String TAG = "AssessmentListActivity";

	/**
	 * Filled once in onCreate by setUpAssessmentData and read by the adapter and the click
	 * handler.
	 */
	private ArrayList<RoutineDef> data = new ArrayList<RoutineDef>();

	private ListView listView;
	private AssessmentListAdapter adapter;

	private WorkoutTypeDef workoutType;

	private RoutineDefinitions routineDefinitions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_list);

		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.fitness_assessments);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.assessment_list_view);
		this.workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"), 0);
		this.routineDefinitions = RoutineDefinitions.getInstance();

		setUpAssessmentData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/assessmentList");

		adapter = new AssessmentListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice goes through the RoutineDefinitions singleton, which
				// AssessmentLaunchActivity reads, while the workout type goes through the ViewType
				// extra.
				RoutineDefinitions.getInstance().setSelectedRoutine(data.get(position));
				Intent i = new Intent(getApplicationContext(), AssessmentLaunchActivity.class);
				i.putExtra("ViewType", workoutType.getWorkoutType());
				startActivityForResult(i, 253);
			}
		});

		// Checked on every resume, so the upgrade dialog shows again each time the screen comes
		// back while the privilege is off.
		if (!ElvalioAppPrivileges.isCardioAssessmentsEnabled(getApplicationContext())) {
			DebugLog.i(TAG, "Cardio Assessments are DISABLED");
			AlertUtil.showWithCancel(
					this,
					this.getString(R.string.in_app_upgrades),
					this.getString(R.string.upgrade_required_to_use_fitness_assessments),
					this.getString(R.string.proceed_to_in_app_upgrades),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
							startActivity(new Intent(AssessmentListActivity.this, MyUpgradesActivity.class));
							finish();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					}
			);
		} else {
			DebugLog.i(TAG, "Cardio Assessments are ENABLED");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// if an assessment was launched, finish this activity
		if (requestCode == 253 && resultCode == 254) {
			setResult(resultCode);
			finish();
		}

	}

	private void setUpAssessmentData() {

		// Logic to handle which assessments get displayed
		for (RoutineDef routineDef : this.routineDefinitions.getRoutinesArray()) {

			// Routines with workout type 1 are kept for every current workout type, along with
			// those that match it.
			int workoutTypeId = routineDef.getWorkoutType();

			if (workoutTypeId == this.workoutType.getWorkoutType() || workoutTypeId == 1) {

				if (routineDef.isAssessment()) {

					// For current workout types 128 and 2, the routine with id CP30CardioAssess is
					// left out.
					if (!((this.workoutType.getWorkoutType() == 128 ||
							this.workoutType.getWorkoutType() == 2) &&
							routineDef.getId().equals("CP30CardioAssess"))) {

						// skip the walking assessment whose unit of measure doesn't match the profile's
						if (!(this.workoutType.isWorkoutTypeDefinitionRunWalkHike() && (
								(Profile.getInstance(this).isUnitOfMeasureStandard() && routineDef.getId().equals(String.format("%s%d", "RockportWalkingAssessMetric", workoutTypeId))) ||
										(!Profile.getInstance(this).isUnitOfMeasureStandard() && routineDef.getId().equals(String.format("%s%d", "RockportWalkingAssess", workoutTypeId)))
						))) {
							// A routine is added only if it passes every filter: it matches the
							// workout type, it is an assessment, and it is not excluded by the
							// checks above.
							data.add(routineDef);
						}
					}

				}

			}
		}

	}

	/**
	 * Reads the outer activity's data list directly, so it reflects whatever setUpAssessmentData
	 * collected.
	 */
	private class AssessmentListAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public AssessmentListAdapter() {
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RoutineDef routineDef = data.get(position);

			View row;
			ViewHolder holder;

			// New rows are inflated and given a ViewHolder tag; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				row = inflater.inflate(R.layout.assessment_list_item, null);
				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			if (routineDef.getName() != null) {
				holder.getPrimaryText().setText(routineDef.getName());
				// Splits the duration into minutes and zero-padded seconds, so 95 seconds shows as
				// "1:35 min".
				holder.getSecondaryText().setText(String.format("%d:%02d min",
						routineDef.getDurationInSeconds() / 60,
						routineDef.getDurationInSeconds() % 60));
			}
			// The icon depends on the activity's workout type, not on the routine, so every row
			// shows the same image.
			holder.getWorkoutImage().setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getApplicationContext(), workoutType));

			return row;
		}

	}

	/**
	 * Looks up each child view on first use and caches it, so later calls for a recycled row skip
	 * findViewById.
	 */
	private class ViewHolder {

		private ImageView workoutImage = null;
		private TextView primaryText = null;
		private TextView secondaryText = null;

		private View row;

		public ViewHolder(View row) {
			this.row = row;
		}

		ImageView getWorkoutImage() {
			if (this.workoutImage == null) {
				this.workoutImage = (ImageView) row.findViewById(R.id.assessment_list_item_image_icon);
			}

			return this.workoutImage;
		}

		TextView getPrimaryText() {
			if (this.primaryText == null) {
				this.primaryText = (TextView) row.findViewById(R.id.assessment_list_item_primary_text);
			}

			return this.primaryText;
		}

		TextView getSecondaryText() {
			if (this.secondaryText == null) {
				this.secondaryText = (TextView) row.findViewById(R.id.assessment_list_item_secondary_text);
			}

			return this.secondaryText;
		}

	}

}
