/*
 * Shows a celebration screen for one workout, listing the all-time records it set. onCreate reads
 * the "workoutId" and "workoutType" extras, colors the header by workout type, asks
 * ActivityBestsList for the achievements, and writes them into the row pairs listed in textViews.
 * The AndyAnimation is instantiated in onCreate and started on every window focus change. Both the
 * Done item and the up button simply finish.
 */
package com.elvalio.app.activity.workout;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.widgets.AndyAnimation;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.List;

public class NewAchievementMetActivity extends BaseActivity
{
	
	AndyAnimation andy;
	
	String workoutId;
	WorkoutTypeDef workoutTypeDef;

	/**
	 * Cell ids in left/right pairs for five rows: row i uses indices 2i (measure) and 2i+1
	 * (description).
	 */
	int[] textViews = {
			R.id.row1_left,
			R.id.row1_right,
			R.id.row2_left,
			R.id.row2_right,
			R.id.row3_left,
			R.id.row3_right,
			R.id.row4_left,
			R.id.row4_right,
			R.id.row5_left,
			R.id.row5_right,
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.achievement );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setTitle( "" );

		TextView titleText = (TextView) findViewById( R.id.text_view );
		titleText.setText( R.string.a_new_record );
		
		andy = (AndyAnimation) findViewById(R.id.andy_test);
		andy.instantiate();

		workoutId = getIntent().getExtras().getString( "workoutId" );
		workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(
				getIntent().getExtras().getInt( "workoutType" ), 0 );

		((TextView) findViewById( R.id.title_text )).setText( workoutTypeDef.getDisplayTitle() );

		findViewById( R.id.title_image )
				.setBackgroundResource( ElvalioWorkoutTypes.getWhiteWorkoutIconForWorkoutType( this, workoutTypeDef ) );
		findViewById( R.id.title_row ).setBackgroundColor( ColorUtil
				.getColorForWorkoutType( workoutTypeDef.getWorkoutType(), false ) );

		List<ActivityBests.Achievement> achievements = ActivityBestsList.getInstance( this ).evaluateAchievementsForWorkout( workoutId, ActivityBestsList.ActivityBestsType.ALL_TIME );
		// With more than five achievements, only four rows are filled and the fifth row's right
		// cell reads "and more". For example, 7 achievements give 4 rows plus the marker, and 3
		// give 3 rows.
		boolean showAndMore = achievements.size() > 5 ? true : false;
		
		int max = Math.min( achievements.size(), (showAndMore ? 4 : 5) );
		for ( int i = 0; i < max; i++ ) {
			ActivityBests.Achievement a = achievements.get( i );
			TextView leftTv = (TextView) findViewById( textViews[(i * 2)] );
			TextView rightTv = (TextView) findViewById( textViews[(i * 2) + 1] );
			// Only rows that receive an achievement are made visible here. The left cell takes the
			// workout type's color.
			leftTv.setVisibility( View.VISIBLE );
			rightTv.setVisibility( View.VISIBLE );
			leftTv.setTextColor( ColorUtil.getColorForWorkoutType( workoutTypeDef.getWorkoutType(), false ) );

			leftTv.setText( a.getBestMeasure() );
			rightTv.setText( a.getDescription() );
		}
		
		if (showAndMore) {
			// Index 9 is the right cell of the fifth row; its left cell is left untouched.
			TextView rightTv = (TextView) findViewById( textViews[9] );
			rightTv.setTextColor( ColorUtil.getColorForWorkoutType( workoutTypeDef.getWorkoutType(), false ) );
			rightTv.setText( R.string.and_more );
			rightTv.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The animation is started on every focus change, whether the window gains focus or loses
		// it.
		andy.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Id 0 is the Done item. The method returns true without calling super.
    	menu.add( Menu.NONE, 0, Menu.NONE, getString( R.string.done ) ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			this.finish();
    			return false;
    		case 0:
    			// Done button
	    		this.finish();
    			break;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }

}
