/*
 * Dialog that reports how a workout's assessment ended. onCreate colors the title row by workout
 * type and picks the animation pose and title from whether the assessment completed. setUpDetails
 * then either shows the failure message and hides both result rows, or fills up to two label and
 * value rows from the assessment results. The animation is instantiated in onCreate and started
 * only on a window focus change.
 */
package com.elvalio.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.widgets.AndyAnimation;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.AssessmentResults;
import com.elvalio.kit.workout.Workout;

public class AssessmentResultsView extends Dialog{

	private AndyAnimation andy;
	private TextView title;
	private Button doneButton;
	private AssessmentResults results;
	private Workout workout;
	
	public AssessmentResultsView(Context context, Workout workout) {
		super(context);
		this.workout = workout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; the platform rejects
		// feature requests once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.assessment_results_view);
		AppAnalyticsManager.getInstance().trackPageView("/assessmentResultsView");
		title = (TextView) findViewById(R.id.assessment_results_title);
		andy = (AndyAnimation) findViewById(R.id.assessment_results_andy);
		doneButton = (Button) findViewById(R.id.assessment_results_done_button);
		doneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				cancel();
			}});
		
		TableRow tr = (TableRow) findViewById(R.id.title_row);
		tr.setBackgroundColor(ColorUtil.getColorForWorkoutType(workout.getWorkoutType(), false));
				
		if (workout.isAssessmentCompleted()) {
			andy.setType("black_bg");
			title.setText(R.string.assessment_complete);
		} else {
			andy.setType("hands_at_side");
			title.setText(R.string.assessment_incomplete);
		}
		andy.instantiate();
		setUpDetails();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, gaining or losing, so start is called again each time.
		andy.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	void setUpDetails() {
		results = workout.getAssessmentResults();
		TextView headerTitle = (TextView) findViewById(R.id.title_text);
		headerTitle.setText(workout.getRoutineDef().getName());
		if (!workout.isAssessmentCompleted()) {
			String reason = results.getStrFailureReason();
		// A reason such as "Signal lost" gives "...not completed. Signal lost. It is still
		// logged..."; a null reason leaves a lone "." in its place.
		String msg = String.format("Sorry, the assessment was not completed. %s It is still logged as a workout.", reason == null ? "." : reason+".");
			TableRow tr;
			tr = (TableRow) findViewById(R.id.assessment_incomplete);
			tr.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.text_assessment_incomplete);
			tv.setText(String.format("%s\n%s", msg, ""));
			tr = (TableRow) findViewById(R.id.row1_title);
			tr.setVisibility(View.GONE);
			tr = (TableRow) findViewById(R.id.row1_data);
			tr.setVisibility(View.GONE);
			tr = (TableRow) findViewById(R.id.row2_title);
			tr.setVisibility(View.GONE);
			tr = (TableRow) findViewById(R.id.row2_data);
			tr.setVisibility(View.GONE);
		} else {
			TextView [] tvs = new TextView [4];
			tvs[0] = (TextView) findViewById(R.id.row1_title_text);
			tvs[1] = (TextView) findViewById(R.id.row1_data_text);
			tvs[2] = (TextView) findViewById(R.id.row2_title_text);
			tvs[3] = (TextView) findViewById(R.id.row2_data_text);
			
			int fitnessLevel = results.getFitnessLevel();
			float lthr = results.getLthr();
			float vo2max = results.getVO2Max();
			float maxHr = results.getMaxHR();
			// cur is the next free slot in tvs; each metric takes two slots, a label then its
			// value, so only the first two positive metrics in the order fitness level, VO2 max,
			// lactate threshold, max heart rate are shown. With no fitness level, VO2 max 45.5,
			// threshold 160 and max HR 190, cur reaches 4 after the threshold and max HR is
			// skipped.
			int cur = 0;
			if (fitnessLevel > 0) { 
				tvs[cur++].setText(R.string.fitness_level);
				// Fitness levels are 1-based, so level 3 reads index 2 of the entries array; a
				// level above the array length would throw.
				String fl = getContext().getResources().getStringArray(R.array.pref_fitness_level_entries)[fitnessLevel-1];
				tvs[cur++].setText(fl);
			} 
			if (vo2max > 0 && cur < 4) {
				tvs[cur++].setText(R.string.vo2_max);
				String vo2max_str = String.format("%.2f", vo2max);
				tvs[cur++].setText(vo2max_str);
			}
			if (lthr > 0 && cur < 4) {
				tvs[cur++].setText(R.string.lactate_threshold);
				String lthr_str = String.format("%.2f", lthr);
				tvs[cur++].setText(lthr_str);
			}
			if (maxHr > 0 && cur < 4) {
				tvs[cur++].setText(R.string.max_heart_rate);
				String maxHr_str = String.format("%.2f", maxHr);
				tvs[cur++].setText(maxHr_str);
			}
		
		}
	}
}
