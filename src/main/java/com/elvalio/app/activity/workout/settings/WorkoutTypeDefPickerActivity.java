/*
 * Shows every workout type definition in a list, sorted by title, and returns the user's choice to
 * the calling activity. On each resume the list is reloaded from WorkoutTypeDefManager into the
 * shared data field, and the inner adapter reads that field directly for its count, items and
 * rows. Tapping type 1024 opens a dialog to name a new custom type; any other row goes straight to
 * handleSelection. handleSelection marks the type as a favorite, saves, and finishes with
 * RESULT_OK and the type and mode as extras. Back and the up arrow finish with RESULT_CANCELED,
 * and the single menu item opens WorkoutTypeListActivity.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Date;

public class WorkoutTypeDefPickerActivity extends BaseActivity {

	private static final String TAG = "WorkoutTypeDefPickerActivity";
	
	private ListView listView;
	
	private WorkoutTypeDefsCustomAdapter adapter;
	
	/**
	 * Current sorted list shown by the adapter; onResume and refreshList replace it wholesale, and
	 * the adapter reads whichever list was assigned last.
	 */
	ArrayList<WorkoutTypeDef> data;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.workout_type_list_activity);
		
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		
		getSupportActionBar().setTitle(R.string.choose_an_activity_type);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView)findViewById(R.id.workout_type_list_activity_list);
		
		// The shared layout's header text is hidden here; WorkoutTypeListActivity uses the same
		// layout and does not touch it.
		View headerTextView = findViewById(R.id.workout_type_list_activity_header_text);
		headerTextView.setVisibility(View.GONE);
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		AppAnalyticsManager.getInstance().trackPageView("/favoriteWorkoutTypesListing");

		
		WorkoutTypeDefManager.getInstance();
		
		// Data, adapter and click listener are rebuilt on every resume, so returning from
		// WorkoutTypeListActivity shows any favorites or custom types changed there.
		data = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
		
		// String.compareTo orders titles by UTF-16 code and is case-sensitive: "Running" sorts
		// before "cycling" because 'R' (82) is below 'c' (99). A null title would throw
		// NullPointerException.
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {

			@Override
			public int compare(WorkoutTypeDef lhs, WorkoutTypeDef rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
		
		adapter = new WorkoutTypeDefsCustomAdapter();
		
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
		    	DebugLog.i(TAG, "List position " + position + " clicked");
		    	
		        // The position indexes data directly, which matches the rows because getItem reads
		        // the same list with data.get(position).
		        WorkoutTypeDef workoutTypeDef = data.get(position);
		        
			    // 1024 is the "other" type, which prompts for a custom type name
			    if (workoutTypeDef.getWorkoutType() == 1024) {
			    	handleOtherWorkoutTypeAddition();
			    } else {
			    	handleSelection(workoutTypeDef);
			    }		    	
		    	
		    }

			
		});
		
		// Queries and sorts once more into data, then notifies the adapter that was just set.
		refreshList();
		
	}
	
	private void refreshList() {
		
		// Reassigning the field is enough for the adapter: getCount and getItem read data on every
		// call, so notifyDataSetChanged makes the ListView pick up the new list.
		data = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
		
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {

			@Override
			public int compare(WorkoutTypeDef lhs, WorkoutTypeDef rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});

		adapter.notifyDataSetChanged();
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

	
	}
	
	
	
	//------------------------------------
	//
	//  Menu
	//
	//------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The same value 0 is used as both item id and order; onOptionsItemSelected matches it
		// with case 0.
		int itemIndex = 0;
		
		MenuItem menuItem = menu.add(Menu.NONE,
                itemIndex,
                itemIndex,
                getString(R.string.add_remove));
		
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        
		case android.R.id.home:
			// Up is handled like back: the caller receives RESULT_CANCELED with no extras.
			setResult(RESULT_CANCELED);
			finish();
			// Returning false after finish keeps this event from reaching the superclass handler.
			return false;

		case 0: 
			// Opens the favorites editor on top of this picker; when it closes, this picker's
			// onResume reloads the list.
			Intent listIntent = new Intent(this, WorkoutTypeListActivity.class);
			startActivity(listIntent);
			break;

		}		
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public void onBackPressed() {
		// The result has to be set before super.onBackPressed finishes the activity, because the
		// result in place at that moment is the one delivered.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	
	
	
	
	private void handleOtherWorkoutTypeAddition(){
		
		// Prompt user to enter new type
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Single-line so the entered name cannot contain line breaks; the text is also trimmed
		// before use.
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		
		alert.setTitle(R.string.enter_workout_type);
		alert.setView(input);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

		  // After trimming, empty input (for example "   ") shows an error, and a title that
		  // matches an existing definition shows an "already exists" error. Only a new title
		  // creates a custom type, which is then selected and returned at once.
		  String value = input.getText().toString().trim();
		  if(value == null || value.equals("")){
			  AlertUtil.show(WorkoutTypeDefPickerActivity.this, getString(R.string.error), value + "Textfield Empty", null);
		  }else{
			
			  WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(value);
			  if(workoutTypeDef == null){
				  workoutTypeDef = WorkoutTypeDefManager.createNewCustomTypeNamed(value);
				  handleSelection(workoutTypeDef);	
			  }else{
				  AlertUtil.show(WorkoutTypeDefPickerActivity.this, getString(R.string.error), value + getString(R.string.already_exists), null);
			  }
			
		  }
			  
		  // The dialog is dismissed in every case; on success, handleSelection has already called
		  // finish.
		  dialog.dismiss();
		  }
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		    dialog.dismiss();
		  }
		});
		
		alert.show();
		
	
	}
	
	
	private void handleSelection(WorkoutTypeDef workoutTypeDef){
		
        // Favorite state is kept in two places, the per-type ActivityConfig and the WorkoutTypeDef
        // itself; both are set here so the list rows and the manager agree.
        ActivityConfig activityConfig = Config.activityConfig(workoutTypeDef.getWorkoutType());
		
		activityConfig.setFavoriteActivity(true);
	    workoutTypeDef.setFavorite(true);
	    // The selection time is stored on the definition before WorkoutTypeDefManager.save
	    // persists it.
	    workoutTypeDef.setLastSelectedDate(new Date());
	    WorkoutTypeDefManager.save();
	    Intent result = new Intent();
	    // The result intent carries the type under "workoutType" and the mode under "workoutMode".
	    result.putExtra("workoutType", workoutTypeDef.getWorkoutType());
	    result.putExtra("workoutMode", workoutTypeDef.getWorkoutMode());
	    setResult(RESULT_OK, result);
		finish();
	}

	
	/**
	 * Rows are built from the outer data field and from each type's ActivityConfig, not from any
	 * state held in the adapter.
	 */
	private class WorkoutTypeDefsCustomAdapter extends BaseAdapter {

		public WorkoutTypeDefsCustomAdapter() {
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

			return (long) position;

		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final WorkoutTypeDef workoutTypeDef = (WorkoutTypeDef)getItem(position);
			ActivityConfig activityConfig = Config.activityConfig(workoutTypeDef.getWorkoutType());
			
			View view = convertView;

			if (view == null) {
				
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.workout_type_list_item, null);
				view.setTag(new ViewHolder(view));
				
			}

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			ImageView recordIcon = viewHolder.getIcon();
		
			String carouselImageName = workoutTypeDef.getCarouselImageName();

			// getIdentifier looks the drawable up by name in this package and returns 0 when none
			// matches, which leaves the icon empty.
			int carouselImageId = getResources().getIdentifier(carouselImageName, "drawable", getPackageName());

			recordIcon.setImageResource(carouselImageId);
			
			String title = workoutTypeDef.getTitle();
			
			viewHolder.getName().setText(title);
			
			ImageView isFavoriteImage = viewHolder.getIsFavoriteImage();
			
			// The checkmark comes from ActivityConfig. The else branch clears it so that a
			// recycled row that showed a favorite does not keep its mark.
			if (activityConfig.isFavoriteActivity()) {
				DebugLog.i(TAG, "Row with name: " + workoutTypeDef.getTitle() + " is a favorite type def.");
				
				isFavoriteImage.setImageResource(R.drawable.notes_checkmark);
				
			}
			else {
				isFavoriteImage.setImageResource(0);
			}

			return view;

		}

	}

	
	/**
	 * Stored as each row's tag, it finds each of the three child views by id on first use and
	 * caches it, so recycled rows skip repeated lookups.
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
