/*
 * Lets the user mark or unmark workout types as favorites from a list of all definitions sorted by
 * title. onResume reads the current favorite count from the app config, fills the data field and
 * sets a new adapter; after that, handleSelection keeps the count in step instead of reading it
 * again. Each tap toggles the tapped type through handleSelection, which refuses to go below
 * ACTIVITY_CAROUSEL_MINIMUM favorites, saves through WorkoutTypeDefManager and redraws the list.
 * Tapping type 1024 first asks for a custom type name, creates the type and then toggles it like
 * any other.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkoutTypeListActivity extends BaseActivity {

	private static final String TAG = "WorkoutTypeListActivity";
	
	private ListView listView;
	
	private WorkoutTypeDefsCustomAdapter adapter;
	
	private ArrayList<WorkoutTypeDef> data;
	
    /**
     * Removal is refused while the favorite count is at or below this value.
     */
    private static final int ACTIVITY_CAROUSEL_MINIMUM = 5;
    
    /**
     * Set from Config in onResume, then changed only by the increments and decrements in
     * handleSelection.
     */
    private int numberOfFavoriteActivities;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.workout_type_list_activity);
		
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		
		getSupportActionBar().setTitle(R.string.manage_activity_types);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView)findViewById(R.id.workout_type_list_activity_list);
		
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		AppAnalyticsManager.getInstance().trackPageView("/favoriteWorkoutTypesListing");

		WorkoutTypeDefManager.getInstance();

		// The size of favoriteActivities(false) seeds the counter that handleSelection checks
		// against the minimum.
		numberOfFavoriteActivities = Config.appConfig().favoriteActivities(false).size();

		// This must run before the adapter is created, because on the first resume data is still
		// null and getCount would fail.
		refreshData();

		adapter = new WorkoutTypeDefsCustomAdapter();

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		        DebugLog.i(TAG, "List position " + position + " clicked");
		        
		        // The position maps into data the same way the adapter's getItem does.
		        WorkoutTypeDef workoutTypeDef = data.get(position);

			    // 1024 is the "other" type, which prompts for a custom type name
			    if (workoutTypeDef.getWorkoutType() == 1024) {
			    	handleOtherWorkoutTypeAddition();
			    } else {
			    	handleSelection(workoutTypeDef);
			    }		    

		    }
			
		});
		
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
				// Up closes the screen without setting a result; returning false skips the
				// superclass handler.
				finish();
				return false;

		}		
		
		return super.onOptionsItemSelected(item);
		
	}
	
	
	private void refreshData() {
		
		data = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
		
		// Uses the same case-sensitive title order as the picker. The adapter reads data on every
		// call, so reassigning it here and then calling refreshList is enough to show the new
		// list.
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {

			@Override
			public int compare(WorkoutTypeDef lhs, WorkoutTypeDef rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});

	}
	
	private void refreshList() {

		// This only redraws; a caller that needs new entries must call refreshData first.
		adapter.notifyDataSetChanged();
		
	}
	
	private void handleOtherWorkoutTypeAddition(){
		
		// Prompt user to enter new type
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		
		alert.setTitle("Enter Workout Type");
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

		  // After trimming, empty input or an existing title shows an error. A new title creates a
		  // custom type and reloads data so the new row exists, then toggles it through
		  // handleSelection, which also saves and redraws.
		  String value = input.getText().toString().trim();
		  if(value == null || value.equals("")){
			  AlertUtil.show(WorkoutTypeListActivity.this, "Error", value + "Textfield Empty", null);
		  }else{
			
			  WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(value);
			  if(workoutTypeDef == null){
				  workoutTypeDef = WorkoutTypeDefManager.createNewCustomTypeNamed(value);
				  refreshData();
				  handleSelection(workoutTypeDef);
			  }else{
				  AlertUtil.show(WorkoutTypeListActivity.this, "Error", value + " already exists.", null);
			  }
			
		  }
			  
		  // The dialog is dismissed whether or not a type was added.
		  dialog.dismiss();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		    dialog.dismiss();
		  }
		});
		
		alert.show();
		
	
	}
	
	
	/**
	 * Adding a favorite is always allowed. Removing one is allowed only above the minimum. At
	 * or below the minimum a toast is shown and nothing changes.
	 */
	private void handleSelection(WorkoutTypeDef workoutTypeDef){
		
        // Favorite state is read from ActivityConfig and written to both it and the
        // WorkoutTypeDef, so the two stay in agreement.
        ActivityConfig activityConfig = Config.activityConfig(workoutTypeDef.getWorkoutType());
        
        if (activityConfig.isFavoriteActivity()) {
        	// With the minimum of 5, a count of 6 allows removal and drops to 5. A further removal
        	// at 5 takes the else branch, shows the toast and changes nothing.
        	if(numberOfFavoriteActivities > ACTIVITY_CAROUSEL_MINIMUM){
			    activityConfig.setFavoriteActivity(false);
			    workoutTypeDef.setFavorite(false);
			    numberOfFavoriteActivities --;
        	}else{
                if(numberOfFavoriteActivities <= ACTIVITY_CAROUSEL_MINIMUM){
                	
                	Toast.makeText(this, 
                			R.string.carousel_requires_at_least_3_favorite_activity_types, 
                			Toast.LENGTH_LONG).show();
                	
                }else{
                	//something is broken somewhere along the way...the defManager program flow should have caught this...
			    	throw new RuntimeException("come on man.. double check and make sure the workout type defmanager isn't being instantiated with less than 3 favorites from the get go....");
			    }

        	}
			    
        
        }else{
        	// 	yes we want to make this a favorite type
		    	activityConfig.setFavoriteActivity(true);
	            workoutTypeDef.setFavorite(true);
	            // Adding has no upper bound; for example, 5 favorites become 6, which allows one
	            // later removal.
	            numberOfFavoriteActivities ++;
        	
        }

	    // Saves and redraws even after a refused removal; nothing changed in that case, so the
	    // rows look the same.
	    WorkoutTypeDefManager.save();
	    refreshList();

	}
	
	
	/**
	 * Reads the outer data field on every call, so a list reassigned by refreshData takes effect
	 * on the next notifyDataSetChanged.
	 */
	private class WorkoutTypeDefsCustomAdapter extends BaseAdapter {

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

			return (long) position;

		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final WorkoutTypeDef workoutTypeDef = (WorkoutTypeDef)getItem(position);
			ActivityConfig activityConfig = Config.activityConfig(workoutTypeDef.getWorkoutType());
			
			View row = convertView;

			if (row == null) {
				
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.workout_type_list_item, null);
				row.setTag(new ViewHolder(row));
				
			}

			ViewHolder viewHolder = (ViewHolder) row.getTag();

			ImageView recordIcon = viewHolder.getIcon();
		
			String carouselImageName = workoutTypeDef.getCarouselImageName();

			// getIdentifier returns 0 when no drawable has this name, and setImageResource(0) then
			// leaves the icon empty.
			int carouselImageId = getResources().getIdentifier(carouselImageName, "drawable", getPackageName());

			recordIcon.setImageResource(carouselImageId);
			
			String title = workoutTypeDef.getTitle();
			
			viewHolder.getName().setText(title);
			
			ImageView isFavoriteImage = viewHolder.getIsFavoriteImage();
			
			// The checkmark reflects ActivityConfig, which handleSelection toggles. Clearing it in
			// the else branch keeps recycled rows from showing a stale mark.
			if (activityConfig.isFavoriteActivity()) {
				DebugLog.i(TAG, "Row with name: " + workoutTypeDef.getTitle() + " is a favorite type def.");
				
				isFavoriteImage.setImageResource(R.drawable.notes_checkmark);
				
			}
			else {
				isFavoriteImage.setImageResource(0);
			}

			return row;

		}

	}

	
	/**
	 * Stored as the row's tag, it finds each child view by id on first use and then reuses it for
	 * every later bind of that row.
	 */
	private static class ViewHolder {

		private View row;

		private ImageView icon = null;
		private TextView name = null;
		private ImageView isFavorite = null;


		public ViewHolder(View row) {
			this.row = row;
		}


		public ImageView getIcon() {

			if (icon == null) {
				icon = (ImageView)row.findViewById(R.id.workout_type_list_item_icon);
			}

			return icon;

		}


		public TextView getName() {

			if (name == null) {
				name = (TextView)row.findViewById(R.id.workout_type_list_item_name);
			}

			return name;

		}
		
		
		public ImageView getIsFavoriteImage() {

			if (isFavorite == null) {
				isFavorite = (ImageView)row.findViewById(R.id.workout_type_list_item_is_favorite);
			}

			return isFavorite;

		}
		
	}

	
}
