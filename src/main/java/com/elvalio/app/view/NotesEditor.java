/*
 * Dialog that edits a saved workout's notes (title, comments, four ratings, tags) and, behind a
 * More button, its distance, calories, duration and activity type. onCreate sets the layout, then
 * setUpWidgets fills every widget from the Workout, which keeps the original values until onSave
 * copies the edits in. haveNotesChanged compares each widget with the Workout, and both Save and
 * the back-press prompt use it. Duration pickers and the activity selector sit in AlertDialogs
 * built on first use and reused afterwards. The save task reports through the onSave callbacks,
 * which post UI work to a Handler, update the stored workout and notify the listener.
 */
package com.elvalio.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.widgets.ActivitySelector;
import com.elvalio.app.widgets.NotesIntensitySelector;
import com.elvalio.app.widgets.NotesMoodSelector;
import com.elvalio.app.widgets.NotesRatingSelector;
import com.elvalio.app.widgets.NotesWeatherSelector;
import com.elvalio.app.widgets.NumberPicker;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.asynctasks.SaveWorkoutTask;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the SaveWorkoutTask callback target and the ActivitySelector delegate, so the
 * task and the selector call back into this same instance.
 */
public class NotesEditor extends Dialog implements SaveWorkoutTask.SaveWorkoutTaskInterface, ActivitySelector.DigifitActivitySelectorDelegate
{
	private static final String TAG = "NotesEditor";
	
	/**
	 * The unit preference sets the distance hint and decides whether a typed distance is treated
	 * as kilometers and converted to miles before saving.
	 */
	private Profile profile;

	// When any of these are set, the check for "any changes made" works
	private EditText edit_title;
	private EditText edit_comments;
	private NotesRatingSelector rating_selector;
	private NotesIntensitySelector intensity_selector;
	private NotesMoodSelector mood_selector;
	private NotesWeatherSelector weather_selector;
	private EditText edit_tags;
	/**
	 * Set by any text change in the tags field, even one that ends with the original text; only
	 * when it is set does onSave rebuild the workout's tags.
	 */
	private boolean tagsChanged = false;

	private InputMethodManager imm;
	private WorkoutView.WorkoutViewListener listener;
	/**
	 * Set by onSaveError; it forces haveNotesChanged to return true, so a later save is attempted
	 * even when no field differs from the workout.
	 */
	private boolean connectionError = false;
	
	/**
	 * Bound to the looper of the thread that constructs this dialog; onSaveFinished and
	 * onSaveError post their UI work through it instead of running it directly in the callback.
	 */
	private Handler handler = new Handler();
	
	private Workout workout;
	
	private ScrollView scroll;
	private Button moreButton;
	
	private ActivitySelector workoutTypeSelector;
	private AlertDialog workoutTypeSelectorDialog;
	private LinearLayout workoutTypeSelectorDialogLayout;
	private ImageView workoutTypeSelectorImageView;
	private TextView workoutTypeSelectorTextView;
	/**
	 * Activity type picked in the selector; it starts as the workout's own type and is written to
	 * the workout only in onSave.
	 */
	private WorkoutTypeDef currentActivityDefinition;
	
	private EditText workoutDistance;
	private EditText workoutCalories;
	
	private AlertDialog workoutDurationDialog;
	private LinearLayout workoutDurationDialogLayout;
	private TextView workoutDurationTextView;
	private NumberPicker workoutDurationHours;
	private NumberPicker workoutDurationMinutes;
	private NumberPicker workoutDurationSeconds;
	/**
	 * Duration in seconds last confirmed with Set, or zeroed by Reset; Cancel puts the pickers
	 * back to this value.
	 */
	private int workoutDurationSetSeconds;
		
	public NotesEditor(Context context, Workout cWorkout, WorkoutView.WorkoutViewListener cListener)
	{
		super(context);
		workout = cWorkout;
		currentActivityDefinition = workout.getWorkoutTypeDef();
		listener = cListener;
		profile = Profile.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppAnalyticsManager.getInstance().trackPageView("/workoutResultsNotesEditor");
		
		// hide the dialog title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature request just above has to come before setContentView, because
		// Android rejects window features once content has been set.
		setContentView(R.layout.notes_editor);
		// ADJUST_RESIZE shrinks the window while the keyboard is open, so the scroll view can
		// still reach fields that would otherwise be covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Assigns edit_title and every other widget field, so it must run before the focus calls
		// below and before any listener reads the widgets.
		setUpWidgets();

		// start with the title selected and focused
		edit_title.setSelected(true);
		edit_title.requestFocus();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Sets up the editing widgets
	 */
	private void setUpWidgets()
	{
		/*
		 * Workout type image
		 */
		ImageView nteImageView = (ImageView) findViewById(R.id.notes_editor_workout_type_image);
		nteImageView.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), workout.getWorkoutTypeDef()));
		
		/*
		 * Save button
		 */
		Button saveButton = (Button) findViewById(R.id.notes_editor_save_button);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onSave();
			}
		});
		
		scroll = (ScrollView) findViewById(R.id.notes_editor_scrollview);
		// Touching the scroll area takes focus away from the title and comments fields.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {				
				if (edit_title.hasFocus()) {
					edit_title.clearFocus();
				}
				if (edit_comments.hasFocus()) {
					edit_comments.clearFocus();
				}
				// Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
				return false;
			}
		});

		/*
		 * Title editor
		 */
		edit_title = (EditText) findViewById(R.id.notes_editor_workout_title);
		edit_title.setText(workout.getNotes().title);
		edit_title.setSingleLine(true);
		edit_title.setSelectAllOnFocus(true);

		//
		// Workout Comments editor
		//
		edit_comments = (EditText) findViewById(R.id.notes_editor_workout_comments);
		edit_comments.setText(workout.getNotes().comments);
		edit_comments.setSingleLine(false);
		
		// Tapping anywhere in the comments row focuses the comments field; the keyboard is toggled
		// only when the title does not already have focus.
		findViewById(R.id.notes_editor_workout_comments_layout).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!edit_title.hasFocus())
				{
					imm.toggleSoftInput(0, 0);
				}
				
				edit_comments.requestFocus();
			}
		});

		/*
		 * Overall rating
		 */
		rating_selector = (NotesRatingSelector) findViewById(R.id.notes_editor_overall_rating);
		rating_selector.setRating(workout.getNotes().rating);

		/*
		 * Intensity rating
		 */
		intensity_selector = (NotesIntensitySelector) findViewById(R.id.notes_editor_intensity);
		intensity_selector.setRating(workout.getNotes().intensity);

		/*
		 * Mood rating
		 */
		mood_selector = (NotesMoodSelector) findViewById(R.id.notes_editor_mood);
		mood_selector.setRating(workout.getNotes().mood);

		/*
		 * Weather rating
		 */
		weather_selector = (NotesWeatherSelector) findViewById(R.id.notes_editor_weather);
		weather_selector.setRating(workout.getNotes().weather);

		// Tags
		edit_tags = (EditText) findViewById(R.id.notes_editor_workout_tags);
		edit_tags.setSingleLine(true);

		if (workout.hasTags())
		{
			// convert the array of tags
			String tagString = workout.getTags().toString();
			// Drops the first and last characters of the tags' string form; for a collection that
			// prints as [run, hill] the field shows run, hill, which onSave later splits on
			// commas.
			tagString = tagString.substring(1, tagString.length() - 1);
			edit_tags.setText(tagString);
		}

		edit_tags.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				DebugLog.i(TAG, "onTextChanged(): " + s);
				// Only marks the tags as changed; the text itself is read again in onSave.
				tagsChanged = true;
			}
		});
		
		/*
		 * Distance
		 */
		workoutDistance = (EditText) findViewById(R.id.notes_editor_workout_summary_edit_distance);
		workoutDistance.setHint(profile.isUnitOfMeasureStandard() ? "miles" : "kilometers");

		String totalDistance = workout.getTotalDistance();
		// The placeholder "-.--" means no distance, so the field shows 0.0 instead;
		// getShownTotalDistance applies the same mapping so an untouched field does not count as a
		// change.
		if ("-.--".equals(totalDistance))
			totalDistance = "0.0";
		workoutDistance.setText(totalDistance);

		((LinearLayout)findViewById(R.id.notes_editor_workout_summary_edit_distance_layout)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				workoutDistance.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});

		/*
		 * Calories
		 */
		workoutCalories = (EditText) findViewById(R.id.notes_editor_workout_summary_edit_calories);
		workoutCalories.setText(workout.getCalories());

		((LinearLayout)findViewById(R.id.notes_editor_workout_summary_edit_calories_layout)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				workoutCalories.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});

		/*
		 * Duration
		 */
		workoutDurationTextView = (TextView) findViewById(R.id.notes_editor_workout_summary_edit_duration);
		((LinearLayout)findViewById(R.id.notes_editor_workout_summary_edit_duration_layout)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showWorkoutDurationDialog();
			}
		});

		// The pickers are created here rather than in the duration dialog because
		// getCurrentDuration reads them from haveNotesChanged and onSave even if that dialog is
		// never opened.
		workoutDurationHours = new NumberPicker(getContext(), false);
		workoutDurationMinutes = new NumberPicker(getContext(), true);
		workoutDurationSeconds = new NumberPicker(getContext(), true);

		// Hours are limited to 0 to 12, so the pickers can show at most 12:59:59.
		workoutDurationHours.setRange(0, 12);
		workoutDurationMinutes.setRange(0, 59);
		workoutDurationSeconds.setRange(0, 59);

		workoutDurationHours.setUnitsText("Hours");
		workoutDurationMinutes.setUnitsText("Minutes");
		workoutDurationSeconds.setUnitsText("Seconds");

		int tempSeconds = workout.getElapsedTimeValue();
		workoutDurationSetSeconds = tempSeconds;
		// Splits the elapsed seconds into picker values; for example, 3725 seconds gives 1 hour,
		// (3725 / 60) % 60 = 2 minutes and 3725 % 60 = 5 seconds.
		workoutDurationHours.setValue(tempSeconds / 3600);
		workoutDurationMinutes.setValue((tempSeconds / 60) % 60);
		workoutDurationSeconds.setValue(tempSeconds % 60);

		// The label starts with the workout's own formatted time and changes only when Set or
		// Reset is pressed in the duration dialog.
		workoutDurationTextView.setText(workout.getElapsedTime());
		
		/*
		 * Workout Type Selector
		 */
		// Create an image view and text view that shows the current workout type selected
		workoutTypeSelectorImageView = (ImageView) findViewById(R.id.notes_editor_workout_summary_edit_workout_type_image);
		workoutTypeSelectorImageView.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), workout.getWorkoutTypeDef()));
		workoutTypeSelectorTextView = (TextView) findViewById(R.id.notes_editor_workout_summary_edit_workout_type_text);
		workoutTypeSelectorTextView.setText(workout.getWorkoutTypeDef().getDisplayTitle());
		((LinearLayout)findViewById(R.id.notes_editor_workout_summary_edit_workout_type_layout)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showWorkoutTypeSelectorDialog();
			}
		});
		// Build the ActivitySelector within a dialog
		workoutTypeSelector = new ActivitySelector(getContext(), false);
		workoutTypeSelector.setSelectionByWorkoutType(workout.getWorkoutTypeDef());
		// With this instance as delegate, selectorDidChange updates currentActivityDefinition as
		// the user moves through the selector.
		workoutTypeSelector.setDelegate(this);

		/*
		 * More button
		 */
		moreButton = (Button) findViewById(R.id.notes_editor_more_button);
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onMoreButton();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The save prompt appears only when at least one widget differs from the workout or a
		// previous save reported an error.
		if (haveNotesChanged()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setCancelable(false);
			builder.setTitle(R.string.notes);
			builder.setMessage(R.string.save_changes)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.dismiss();
			               onSave();
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       }).show();
		}
		super.onBackPressed();
	}

	/**
	 * The save button has been clicked. Check to see if we should save and, if so, do the save.
	 */
	private void onSave()
	{
		// Records in analytics whether Save was pressed with or without changes; with no changes
		// the rest of the method does nothing.
		AppAnalyticsManager.getInstance().trackPageView(String.format("/workoutResultsNotesEditorSave_%s", (haveNotesChanged()) ? "changesmade" : "nochangesmade"));
		
		// check if any notes editing has been performed or if an error has occured while saving
		if (haveNotesChanged())
		{
			// verifyData currently always returns true, so any detected change goes on to be
			// saved.
			if (verifyData())
			{
				// update the workout passed in all at once for safekeeping
				workout.getNotes().title = edit_title.getText().toString();
				workout.getNotes().comments = edit_comments.getText().toString();
				workout.getNotes().rating = rating_selector.getRating();
				workout.getNotes().intensity = intensity_selector.getRating();
				workout.getNotes().mood = mood_selector.getRating();
				workout.getNotes().weather = weather_selector.getRating();

				// Tags are rebuilt from the text only when the field was edited; otherwise the
				// workout keeps its existing tags.
				if (tagsChanged)
				{
					workout.clearTags();

					// Splits on commas and drops empty pieces after trimming; for example, " run,
					// ,hill " adds run and hill.
					for (String tag : edit_tags.getText().toString().split(","))
					{
						// trim white space
						tag = tag.trim();

						// only allow tags with length > 0
						if (tag.length() > 0)
						{
							// add the tag to the workout
							workout.addTag(tag);
						}
					}
				}
				
				DebugLog.i(TAG, "Duration inputted: " + getCurrentDuration());
				
				// Only a non-zero duration that differs from the workout is stored, so resetting
				// the pickers to 0:00:00 never writes zero seconds.
				if (getCurrentDuration() > 0 && getCurrentDuration() != workout.getElapsedTimeValue()) {
					workout.getNotes().elapsedSeconds = String.format(Locale.US, "%d", getCurrentDuration());
				}
				
				DebugLog.i(TAG, workoutDistance.getText().toString());
				// The comparison uses the displayed form, so leaving 0.0 in place for a workout
				// with no distance stores nothing.
				if (workoutDistance.getText().length() != 0 && !workoutDistance.getText().toString().equals(getShownTotalDistance())) {
					float distance = StringUtil.stringToFloat(workoutDistance.getText().toString());
					
					// A metric profile enters kilometers, which are converted so the stored
					// distance is always in miles.
					if (!profile.isUnitOfMeasureStandard()) {
						distance = UnitsUtil.kilometersToMiles(distance);
					}
					
					// Locale.US keeps a dot as the decimal separator whatever the device locale; a
					// value of 3.1 is stored as 3.10.
					workout.getNotes().distance = String.format(Locale.US, "%1.2f", distance);
				}
				
				DebugLog.i(TAG, workoutCalories.getText().toString());
				// Calories use the same rule as distance: stored as a two-decimal string only when
				// the text is non-empty and differs from the workout's value.
				if (workoutCalories.getText().length() != 0 && !workoutCalories.getText().toString().equals(workout.getCalories())) {
					workout.getNotes().calories = String.format(Locale.US, "%1.2f", StringUtil.stringToFloat(workoutCalories.getText().toString()));
				}
				
				// The activity type is written every time, even when it was not changed.
				workout.setWorkoutType(currentActivityDefinition);
				
				DebugLog.i(TAG, "TAGS: "+workout.getTags().toString());
				
				JSONObject json = new JSONObject();
				// The edits are sent as a description object built from the notes plus a separate
				// tags array.
				JSONUtils.put(json, "description", workout.getNotes().toJson());

				JSONArray jsonArray = new JSONArray(); 
				for (int i = 0; i < workout.getTags().size(); i++)
					jsonArray.put(StringUtil.encodeStringForJSON((String) workout.getTags().get(i)));
				JSONUtils.put(json, "tags", jsonArray);
				
				String changes = json.toString();
				// Removes the outer braces of the JSON object, so the task receives only the
				// member list, for example "description":{...},"tags":[...].
				changes = changes.substring(1, changes.length() - 1);

				mSaveTask = new SaveWorkoutTask(getContext(), this, workout);
				mSaveTask.setWorkoutEdits(changes);
				// The editor is dismissed right after the task starts; the task's callbacks still
				// reach this instance and its progress dialog.
				mSaveTask.execute();
				
				// dismiss the notes editor.  Dont wait until save done.
				dismiss();
			}
		}
	}
	
	/**
	 * More button pressed
	 */
	private void onMoreButton()
	{
		DebugLog.i(TAG, "onMoreButton()");
		
		// The More button is hidden once used, so the summary fields can only be revealed, not
		// hidden again.
		moreButton.setVisibility(View.GONE);
		
		LinearLayout editLayout = (LinearLayout) findViewById(R.id.notes_editor_workout_summary_edit_layout);
		editLayout.setVisibility(View.VISIBLE);
		
		// Posting the scroll lets it run after the newly visible layout has been measured, so the
		// scroll reaches the real bottom.
		scroll.post(new Runnable() { 
	        public void run() { 
	            scroll.fullScroll(ScrollView.FOCUS_DOWN); 
	        } 
		}); 
	}

	/**
	 * Check all of the rating, title, and duration widgets and see if any changes have been made. 
	 * @return true if any changes have been performed, otherwise false
	 */
	private boolean haveNotesChanged()
	{
		// Each widget is compared with the workout, and the text fields are compared as strings;
		// typing 0.00 where 0.0 was shown counts as a change.
		boolean haveNotesChanged =
			!edit_title.getText().toString().equals(workout.getNotes().title)
			|| !edit_comments.getText().toString().equals(workout.getNotes().comments)
			|| workout.getNotes().rating != rating_selector.getRating()
			|| workout.getNotes().intensity != intensity_selector.getRating()
			|| workout.getNotes().mood != mood_selector.getRating()
			|| workout.getNotes().weather != weather_selector.getRating()
			|| tagsChanged
			|| getCurrentDuration() != workout.getElapsedTimeValue()
			|| !workoutDistance.getText().toString().equals(getShownTotalDistance())
			|| !workoutCalories.getText().toString().equals(workout.getCalories())
			|| (currentActivityDefinition.getWorkoutType() != workout.getWorkoutType())
			|| connectionError ;
		
		return haveNotesChanged;
	}

	/**
	 * At present this does nothing, could perform checking on rating, adhering to style guide, etc.
	 * @return true if the data is valid
	 */
	private boolean verifyData()
	{
		DebugLog.i(TAG, "verifyData()");
		
		boolean verified = true;
		
		DebugLog.i(TAG, "Data Verified: " + verified);
		
		return verified;
	}
	
	private void showError(String title, String message)
	{
		AlertUtil.show(getContext(), title, message, null);
	}
	
	private void showWorkoutDurationDialog()
	{
		// The dialog is built once and then only re-shown, so the pickers keep whatever values
		// they held last.
		if (workoutDurationDialog == null)
		{
			workoutDurationDialogLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
			workoutDurationDialogLayout.setOrientation(LinearLayout.HORIZONTAL);
			workoutDurationDialogLayout.setLayoutParams(layoutParams);
	
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
			// All three pickers share one WRAP_CONTENT params object, and the horizontal layout
			// lines them up left to right.
			workoutDurationHours.setLayoutParams(layoutParams);
			workoutDurationMinutes.setLayoutParams(layoutParams);
			workoutDurationSeconds.setLayoutParams(layoutParams);
	
			workoutDurationDialogLayout.setGravity(Gravity.CENTER);
			workoutDurationDialogLayout.addView(workoutDurationHours);
			workoutDurationDialogLayout.addView(workoutDurationMinutes);
			workoutDurationDialogLayout.addView(workoutDurationSeconds);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(workoutDurationDialogLayout);
			builder.setTitle(R.string.set_workout_duration);
			builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();

					// Only Set updates the label. Cancel restores the pickers to the last set
					// value, and a save reads the pickers, not the label.
					workoutDurationSetSeconds = getCurrentDuration();
					workoutDurationTextView.setText(StringUtil.formatSeconds(getCurrentDuration(), false, false));
				}
			});
			builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					// Reset zeros the pickers, the confirmed value and the label together.
					resetDurationPickers();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Cancel discards any picker moves since the last Set or Reset by recomputing
					// hours, minutes and seconds from workoutDurationSetSeconds.
					workoutDurationHours.setValue(workoutDurationSetSeconds / 3600);
					workoutDurationMinutes.setValue((workoutDurationSetSeconds / 60) % 60);
					workoutDurationSeconds.setValue(workoutDurationSetSeconds % 60);
				}
			});
			
			workoutDurationDialog = builder.create();
			workoutDurationDialog.show();
		}
		else
		{
			workoutDurationDialog.show();
		}
	}
	
	private int getCurrentDuration()
	{
		// Recombines the picker values; 1 hour, 2 minutes and 5 seconds give 3600 + 120 + 5 =
		// 3725.
		return (workoutDurationHours.getValue() * 3600) + (workoutDurationMinutes.getValue() * 60) + workoutDurationSeconds.getValue();
	}
	
	private String getShownTotalDistance()
	{
		String totalDistance = workout.getTotalDistance();
		// "-.--" is the placeholder for no distance; the field shows "0.0" for it.
		return "-.--".equals(totalDistance) ? "0.0" : totalDistance;
	}
	
	private void resetDurationPickers()
	{
		workoutDurationHours.setValue(0);
		workoutDurationMinutes.setValue(0);
		workoutDurationSeconds.setValue(0);
		workoutDurationSetSeconds = 0;
		
		workoutDurationTextView.setText("0:00:00");
	}
	
	private void showWorkoutTypeSelectorDialog()
	{
		// Like the duration dialog, this one is built once so the selector keeps its position
		// between openings.
		if (workoutTypeSelectorDialog == null)
		{
			workoutTypeSelectorDialogLayout = new LinearLayout(getContext());
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			workoutTypeSelectorDialogLayout.setOrientation(LinearLayout.VERTICAL);
			workoutTypeSelectorDialogLayout.setLayoutParams(layoutParams);
			
			// The selector row height is 140 scaled by DensityTool, and the selector fills the
			// dialog's width.
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DensityTool.adjustToDensity(getContext(), 140.0f));
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			workoutTypeSelector.setLayoutParams(layoutParams);
			workoutTypeSelector.setFadingEdgeLength(0);
			workoutTypeSelector.setSpacing(0);
			workoutTypeSelector.setPadding(0, 10, 0, 10);
			
			workoutTypeSelectorDialogLayout.setGravity(Gravity.CENTER);
			workoutTypeSelectorDialogLayout.addView(workoutTypeSelector);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(workoutTypeSelectorDialogLayout);
			builder.setTitle(R.string.set_workout_type);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					DebugLog.i(TAG, "Set workout type selection");

					// OK only refreshes the row's image and text; the choice itself was already
					// recorded in selectorDidChange.
					int imageResourceByWorkoutType = ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), currentActivityDefinition);
					
					workoutTypeSelectorImageView.setImageResource(imageResourceByWorkoutType);
					workoutTypeSelectorTextView.setText(currentActivityDefinition.getDisplayTitle());
				}
			});
			// With no cancel button and cancelable set to false, the dialog can only be closed
			// with OK, so every choice made is reflected in the row.
			builder.setCancelable(false);
			
			workoutTypeSelectorDialog = builder.create();
			workoutTypeSelectorDialog.show();
		}
		else
		{
			workoutTypeSelectorDialog.show();
		}
	}

	/**
	 * Dialog that indicates the workout is being saved.
	 */
	private ProgressDialog progDialog;

	/**
	 * Object that performs the save
	 */
	private SaveWorkoutTask mSaveTask;

	public void onSaveStarted()
	{
    	// A new progress dialog is created for each save; its Cancel button leads to onCancelSave.
    	progDialog = new ProgressDialog(getContext());
		progDialog.setCancelable(false);
		progDialog.setTitle(R.string.notes);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getContext().getString(R.string.saving_));
		progDialog.setButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCancelSave();
			}
		});
		progDialog.show();
	}

	public void onSaveFinished()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Runs on the Handler's thread: it closes the progress dialog, confirms the save,
				// then stores the workout locally, using the local store when the id contains
				// "TID" and the cloud store otherwise.
				progDialog.dismiss();
				Toast.makeText(getContext(), R.string.notes_edited, Toast.LENGTH_SHORT).show();
				
				// after saving the workout title and comments to the server, update the local workout store
				// cloud workouts
				if (!workout.getWorkoutId().contains("TID")) {
					WorkoutHistory.getInstance(getContext()).updateCloudWorkout(workout);
				} else { //local workouts
					WorkoutHistory.getInstance(getContext()).updateLocalWorkout(workout);
				}
				
				// this will update the view
				listener.onRefreshViews();
			}
		});
	}

	public void onSaveCancelled()
	{
		// A cancellation reported by the task goes through the same path as the progress dialog's
		// Cancel button.
		onCancelSave();
	}

	public void onSaveError(String error)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Recording the error before dismissing makes haveNotesChanged report a change
				// later, so a retried save proceeds even without new edits.
				connectionError = true;

				onCancelSave();
				Toast.makeText(getContext(), R.string.connection_error_please_try_again, Toast.LENGTH_LONG).show();
				dismiss();
			}
		});
	}

	void onCancelSave()
	{
		progDialog.dismiss();
		
		// The task is cancelled and released only while it is still running; a task that has
		// already finished is left in place.
		if (mSaveTask != null && mSaveTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mSaveTask.cancel(true);
			mSaveTask = null;
		}
	}

	/*
	 * DigifitActivitySelectorDelegate
	 */
	public void selectorDidChange(ActivitySelector.DigifitActivityDefinition activity) {
		// A null selection is ignored, leaving the previous activity type in place.
		if (activity != null) {
			DebugLog.i(TAG, "selectorDidChange: " + activity.getTitle());
			currentActivityDefinition = activity.getWorkoutTypeDef();
		}
	}
	public void selectorDidSelect(ActivitySelector.DigifitActivityDefinition activity) {
		// Only logs; the chosen type is tracked through selectorDidChange.
		DebugLog.i(TAG, "homescreen: selectorDidSelect: " + activity);
	}
}
