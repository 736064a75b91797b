/*
 * Collects a workout that the user enters by hand and saves it. The workout type comes from the
 * "ViewType" intent extra, and the user fills in date, time, duration, distance, calories, heart
 * rates and notes ratings. onCreate builds a Workout flagged as a manual entry and binds the
 * widgets. Tapping a row either focuses its text field or opens a date, time or duration picker,
 * and the pickers write into currentDate and workoutDuration. The Save item runs verifyData,
 * copies every value into the Workout, estimates calories when none were given, adds the workout
 * to WorkoutHistory and starts a SaveWorkoutTask. That task's callbacks show progress, then open
 * WorkoutViewer or show an error, and close the screen. Back and up navigation ask before
 * discarding whenever isDataPresent finds any input.
 */
package com.elvalio.app.activity.workout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.widgets.NotesIntensitySelector;
import com.elvalio.app.widgets.NotesMoodSelector;
import com.elvalio.app.widgets.NotesRatingSelector;
import com.elvalio.app.widgets.NotesWeatherSelector;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.asynctasks.SaveWorkoutTask;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ManualEntryActivity extends BaseActivity implements SaveWorkoutTask.SaveWorkoutTaskInterface
{
	private static final String TAG = "ManualEntryActivity";
	
	/**
	 * Input method service used to toggle the soft keyboard when a row is tapped. It is fetched in
	 * onCreate, so it is null before then.
	 */
	InputMethodManager imm;
	
	/**
	 * Created in onCreate with the chosen type and the manual flag. onSaveButton fills it and
	 * hands the same instance to WorkoutHistory and SaveWorkoutTask.
	 */
	private Workout workout;
	private WorkoutTypeDef workoutType;
    private Profile profile;
	/**
	 * Start date and time of the workout. It begins as the moment the activity was created. The
	 * date listener replaces only year, month and day, and the time listener replaces only hour
	 * and minute, so each keeps the other's choice.
	 */
	private Date currentDate = new Date();
	/**
	 * Both formats follow the default locale. The date shows weekday, month and day without a
	 * year, and the time is 12-hour with AM/PM.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	/**
	 * Duration in seconds, set only by the duration picker. It stays 0 until then, and verifyData
	 * refuses to save while it is 0 or less.
	 */
	private int workoutDuration;
	
	private ImageView workoutTypeImage;
	private EditText workoutTitle;
	private TextView workoutDateTextView;
	private TextView workoutTimeTextView;
	private TextView workoutDurationTextView;
	private EditText workoutDistance;
	private EditText workoutCalories;
	private EditText workoutAvgHr;
	private EditText workoutMaxHr;
	private EditText workoutComments;
	private NotesRatingSelector workoutRating;
	private NotesIntensitySelector workoutIntensity;
	private NotesMoodSelector workoutMood;
	private NotesWeatherSelector workoutWeather;
	/**
	 * The pickers are kept in fields so each is built once, and so onConfigurationChanged can
	 * dismiss a visible one and show it again.
	 */
	private CalendarDatePickerDialogFragment datePicker;
	private RadialTimePickerDialogFragment timePicker;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
	    
	    setContentView( R.layout.manual_entry_activity );
	    
	    // Devices in testing mode run the calculator's unit tests each time this screen opens.
	    if (DeviceConfig.getInstance(this).isTestingMode()) {
		    CalculatorUtil.doUnitTests();
	    }
	    
	    if (getIntent().hasExtra( "ViewType" ))
	    {
		    // The integer extra is resolved to a type definition, always with 0 as the second
		    // argument.
		    int workoutTypeInt = getIntent().getExtras().getInt( "ViewType" );
		    workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition( workoutTypeInt, 0 );
	    }
	    else
	    {
		    // invalid
		    this.finish();
	    }
	    
	    getSupportActionBar().setTitle(R.string.manual_entry);
	    getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	    
	    profile = Profile.getInstance(getApplicationContext());
	    
	    imm = (InputMethodManager) ManualEntryActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	
	    // -----------------------------------------------------------------------------
	    // set workout object
	    workout = new Workout( getApplicationContext() );
	    workout.setWorkoutType( workoutType );
	    workout.setIsManualEntry( true );
	
	    // -----------------------------------------------------------------------------
	    // employee program warning
	
	    if (!AppBuild.isBeColoradoBuild()) {
		    // The employee program warning stays visible only when AppBuild.isBeColoradoBuild()
		    // returns true.
		    findViewById(R.id.manual_entry_activity_employee_program_warning).setVisibility(View.GONE);
	    }
	
	    // -----------------------------------------------------------------------------
	    // get widgets
	    
	    workoutTypeImage = (ImageView) findViewById(R.id.manual_entry_workout_type_image);
	    workoutTitle = (EditText) findViewById(R.id.manual_entry_workout_title);
	    workoutDateTextView = (TextView) findViewById(R.id.manual_entry_workout_date);
	    workoutTimeTextView = (TextView) findViewById(R.id.manual_entry_workout_time);
	    workoutDurationTextView = (TextView) findViewById(R.id.manual_entry_workout_duration);
	    
	    workoutDistance = (EditText) findViewById(R.id.manual_entry_workout_distance);
	    workoutCalories = (EditText) findViewById(R.id.manual_entry_workout_calories);
	    workoutAvgHr = (EditText) findViewById(R.id.manual_entry_workout_avg_hr);
	    workoutMaxHr = (EditText) findViewById(R.id.manual_entry_workout_max_hr);
	    workoutComments = (EditText) findViewById(R.id.manual_entry_workout_comments);
	    
	    workoutRating = (NotesRatingSelector) findViewById(R.id.manual_entry_workout_overall_rating);
	    workoutIntensity = (NotesIntensitySelector) findViewById(R.id.manual_entry_workout_intensity);
	    workoutMood = (NotesMoodSelector) findViewById(R.id.manual_entry_workout_mood);
	    workoutWeather = (NotesWeatherSelector) findViewById(R.id.manual_entry_workout_weather);
	    
	    // setUpWidgets reads the widget fields, the profile and the workout type set above, so it
	    // has to run last.
	    setUpWidgets();
    }
   
    @Override
    protected void onResume() {
   	    super.onResume();
    }
    
    @Override
    protected void onDestroy( ) {
	
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	DebugLog.i(TAG, "onBackPressed()");
    	
    	// A confirmation appears only when isDataPresent finds input. "Yes" closes the screen and
    	// "No" just dismisses the dialog; with no input the screen closes at once.
    	if (this.isDataPresent()) {
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle( R.string.manual_workout_entry );
		    alert.setMessage( R.string.discard_any_data_that_has_been_input )
				    .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
				    {
					    @Override
					    public void onClick( DialogInterface dialog, int which )
					    {
						    dialog.dismiss();
						    ManualEntryActivity.this.finish();
					    }
				    } )
				    .setNegativeButton( R.string.no, new DialogInterface.OnClickListener()
				    {
					    @Override
					    public void onClick( DialogInterface dialog, int which )
					    {
						    dialog.dismiss();
					    }
				    } ).show();
	    } else {
    		this.finish();
	    }
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item id 0 is the Save action that onOptionsItemSelected matches. It always shows in the
    	// action bar with its text.
    	menu.add( Menu.NONE, 0, Menu.NONE, getString( R.string.save ) ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		// Up is routed through onBackPressed so it gets the same discard prompt, and it returns
		// false without calling super.
		case android.R.id.home:
			onBackPressed();
			return false;
		// Save breaks out of the switch and still reaches the super call below.
		case 0:
			// Save button
			onSaveButton();
			break;
    	}
    	
		return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// A visible picker is dismissed and shown again through its show method, which reuses the
    	// stored fragment and its listener, so no date or time already chosen is lost.
    	if (datePicker != null && datePicker.isVisible()) {
		    datePicker.dismiss();
		    showDatePickerDialog();

	    }
		if (timePicker != null && timePicker.isVisible()) {
			timePicker.dismiss();
			showTimePickerDialog();
		}
    }
	    
    private void setUpWidgets() {
	    workoutTypeImage.setImageResource( ElvalioWorkoutTypes.getImageResourceByWorkoutType( this, workout
			    .getWorkoutTypeDef() ) );
	    
	    workoutTitle.setSingleLine( true );
	    // Selecting all on focus means typing replaces the default title instead of appending to
	    // it.
	    workoutTitle.setSelectAllOnFocus( true );
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_title_area)).setOnClickListener(
			    new View.OnClickListener()
	    {
		    @Override
		    public void onClick( View view )
		    {
			    // Tapping anywhere in the row focuses its field and toggles the keyboard, so a
			    // second tap can hide the keyboard again. The other text rows below follow the
			    // same pattern.
			    workoutTitle.requestFocus();
			    imm.toggleSoftInput(0, 0);
		    }
	    } );

	    ((LinearLayout) findViewById(R.id.manual_entry_workout_date_area)).setOnClickListener(
			    new View.OnClickListener()
	    {
		    @Override
		    public void onClick( View v )
		    {
			    showDatePickerDialog();
		    }
	    } );
	    // The date and time labels start from currentDate, which matches what gets saved if
	    // neither picker is used.
	    workoutDateTextView.setText(dateFormat.format(currentDate));
	    
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_time_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					    showTimePickerDialog();
				    }
			    } );
	    workoutTimeTextView.setText(timeFormat.format(currentDate));
	
	    workoutComments.setSingleLine( false );
	    workoutComments.setSelectAllOnFocus( true );
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_comments_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					    workoutComments.requestFocus();
					    imm.toggleSoftInput(0, 0);
				    }
			    } );
	    
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_duration_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					   showWorkoutDurationDialog();
				    }
			    } );

	    // The distance hint follows the profile's unit setting. onSaveButton converts kilometer
	    // entries to miles, so the workout always receives miles.
	    if (profile.isUnitOfMeasureStandard()) {
		    workoutDistance.setHint("miles");
	    } else {
		    workoutDistance.setHint("kilometers");
	    }
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_distance_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view ) {
					    workoutDistance.requestFocus();
					    imm.toggleSoftInput(0, 0);
				    }
			    } );
	    
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_calories_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					    workoutCalories.requestFocus();
					    imm.toggleSoftInput(0, 0);
				    }
			    } );
	    
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_avg_hr_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					    workoutAvgHr.requestFocus();
					    imm.toggleSoftInput(0, 0);
				    }
			    } );
	    
	    ((LinearLayout) findViewById(R.id.manual_entry_workout_max_hr_area)).setOnClickListener(
			    new View.OnClickListener()
			    {
				    @Override
				    public void onClick( View view )
				    {
					    workoutMaxHr.requestFocus();
					    imm.toggleSoftInput(0, 0);
				    }
			    } );
    }
    
	private void onSaveComplete() {
		DebugLog.i(TAG, "onSaveComplete()");
		// Opens the saved workout by its id, returns result code 254 to the caller, then closes
		// this screen.
		WorkoutViewer.launch( this, workout.getWorkoutId() );
		setResult( 254 );
		finish();
	}
    
    private void onSaveButton() {
    	DebugLog.i(TAG, "onSaveButton()");
	    // Nothing is written to the workout unless verifyData passes, and verifyData shows its own
	    // error alerts.
	    if (verifyData()) {
		    workout.setStartTime( currentDate );
		    // The UTC date string is derived from the start time set on the previous line, so
		    // these two calls must stay in this order.
		    workout.setDateUTC( DateUtil.formatDateUTC(workout.getStartTime()));
		    DebugLog.i( TAG, "Duration inputted: " + workoutDuration );
		    workout.setElapsedSeconds( workoutDuration );

		    DebugLog.i(TAG, workoutDistance.getText().toString());
		    // Optional fields left empty leave the workout's matching value as it was. The same
		    // check guards calories and both heart rates.
		    if (workoutDistance.getText().length() != 0) {
			    float distance = StringUtil.stringToFloat(workoutDistance.getText().toString());
			    if (!profile.isUnitOfMeasureStandard()) {
				    distance = UnitsUtil.kilometersToMiles(distance);
			    }
			    workout.setTotalDistanceValue(distance);
		    }
		    DebugLog.i(TAG, workoutCalories.getText().toString());
		    if (workoutCalories.getText().length() != 0) {
			    float cals = StringUtil.stringToFloat( workoutCalories.getText().toString() );
			    workout.setCalories( cals );
		    }
		    DebugLog.i(TAG, workoutAvgHr.getText().toString());
		    // The average heart rate is stored as a beat total paired with a read count of 1.0, so
		    // it counts as a single reading.
		    if (workoutAvgHr.getText().length() != 0) {
			    // verifyData has already parsed this text and range-checked it as a whole number
			    // from 20 to 300, so this parseInt does not throw. The same holds for the max
			    // heart rate below.
			    workout.setTotalBeats( Integer.parseInt( workoutAvgHr.getText().toString() ) );
			    workout.setBpmReadCount( 1.0f );
		    }
		    DebugLog.i(TAG, workoutMaxHr.getText().toString());
		    if (workoutMaxHr.getText().length() != 0) {
			    workout.setMaxBPM( Integer.parseInt( workoutMaxHr.getText().toString() ) );
		    }
		    
		    workout.addTag( "Manual" );
		    
		    // The title and comments are copied as typed, even when empty, together with the four
		    // selector ratings.
		    workout.getNotes().title = workoutTitle.getText().toString();
		    workout.getNotes().comments = workoutComments.getText().toString();
		    workout.getNotes().rating = workoutRating.getRating();
		    workout.getNotes().intensity = workoutIntensity.getRating();
		    workout.getNotes().mood = workoutMood.getRating();
		    workout.getNotes().weather = workoutWeather.getRating();
		    
		    workout.generateTempId();

		    // Calories are estimated only when none were entered or the entry is zero or negative.
		    // This has to come after the notes are copied, because calcCalories reads duration,
		    // distance and intensity from the workout.
		    if (workout.getCaloriesValue() <= 0f) {
			    calcCalories();
		    }

		    // The workout goes into WorkoutHistory before the background save starts. This
		    // activity is the task's listener and receives the callbacks at the end of the file.
		    WorkoutHistory.getInstance( getApplicationContext() ).addWorkout( workout );

		    SaveWorkoutTask sTask = new SaveWorkoutTask(ManualEntryActivity.this.getApplicationContext(), this, workout);
		    sTask.execute();
	    }
	}
    
    private void calcCalories() {
    	// Seconds are converted to minutes, so 5400 s gives 90.0.
    	float durationMin = workout.getElapsedSeconds() / 60f;
    	
	    Profile profile = Profile.getInstance( getApplicationContext() );
	    // The profile stores weight as a string in pounds. A value that does not parse as a float
	    // makes parseFloat throw NumberFormatException.
	    float weightLb = Float.parseFloat( profile.getWeight() );
	    float weightKg = UnitsUtil.poundsToKilograms( weightLb );

	    int fitnessLevel = profile.getFitnessLevelInt();
	    
	    // Speed stays 0 when no distance was entered. Otherwise it is distance per hour in miles:
	    // 6 miles over 90 minutes gives 6 / 1.5 = 4.
	    float speed = 0f;
	    if ( workout.getTotalDistanceValue() > 0f ) {
		    speed = workout.getTotalDistanceValue() / (durationMin / 60f);
	    }
                
        // The intensity comes from the notes that onSaveButton filled just before calling this
        // method.
        int intensity = workout.getNotes().intensity;
        float calories = CalculatorUtil.getCalories( workoutType.getWorkoutType(), durationMin, weightKg, fitnessLevel, speed, intensity );

	    DebugLog.i( TAG, String.format( "Manual Entry Estimated Calories: %f ", calories ) );

        workout.setCalories( calories );
    }
    
    private void showDatePickerDialog() {
	    // The picker is built on first use only. Its theme is chosen then and is not re-evaluated
	    // on later shows.
	    if (datePicker == null) {
		    datePicker = new CalendarDatePickerDialogFragment().setFirstDayOfWeek( Calendar.SUNDAY )
				    .setDoneText( "OK" )
				    .setCancelText( "Cancel" )
				    .setOnDateSetListener( new CalendarDatePickerDialogFragment.OnDateSetListener()
				    {
					    @Override
					    public void onDateSet( CalendarDatePickerDialogFragment dialog, int year,
					                           int monthOfYear, int dayOfMonth )
					    {
						    // Starting from currentDate keeps the time of day. Only year, month
						    // and day are replaced, and the month is zero-based, as Calendar
						    // expects.
						    Calendar cDate = Calendar.getInstance();
						    cDate.setTime( currentDate );
						    cDate.set( Calendar.YEAR, year );
						    cDate.set( Calendar.MONTH, monthOfYear );
						    cDate.set( Calendar.DAY_OF_MONTH, dayOfMonth );
						    
						    currentDate = cDate.getTime();
						    
						    workoutDateTextView.setText(dateFormat.format(currentDate));
					    }
				    } );

		    if (FDTheme.isDarkTheme()){
			    datePicker.setThemeDark();
		    } else {
			    datePicker.setThemeLight();
		    }
	    }

		datePicker.show(this.getSupportFragmentManager(), "manualEntryDatePicker");
	}
    
    private void showTimePickerDialog() {
	    if (timePicker == null) {
		    timePicker = new RadialTimePickerDialogFragment().setDoneText( "OK" )
				    .setCancelText( "Cancel" )
				    .setForced12hFormat()
				    .setOnTimeSetListener( new RadialTimePickerDialogFragment.OnTimeSetListener()
				    {
					    @Override
					    public void onTimeSet( RadialTimePickerDialogFragment dialog, int hourOfDay,
					                           int minute )
					    {
						    // Only the hour (0–23) and the minute are replaced, keeping the chosen
						    // date. The picker itself always displays a 12-hour face.
						    Calendar cdate = Calendar.getInstance();
						    cdate.setTime( currentDate );
						    cdate.set( Calendar.HOUR_OF_DAY, hourOfDay );
						    cdate.set( Calendar.MINUTE, minute );
						    currentDate = cdate.getTime();
						    workoutTimeTextView.setText(timeFormat.format(currentDate));
					    }
				    } );

		    if (FDTheme.isDarkTheme()){
			    timePicker.setThemeDark();
		    } else {
			    timePicker.setThemeLight();
		    }
	    }

		timePicker.show( this.getSupportFragmentManager(), "manualEntryTimePicker" );
	}
    
    private void showWorkoutDurationDialog() {
    	// Unlike the date and time pickers, a new duration picker is built on every tap and is not
    	// kept.
    	new HmsPickerBuilder()
                .setFragmentManager( getSupportFragmentManager() )
                .setStyleResId( FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker )
                .addHmsPickerDialogHandler( new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
                    @Override
                    public void onDialogHmsSet( int reference, boolean isNegative, int hours, int minutes, int seconds ) {

                      // Hours, minutes and seconds are combined into seconds: 1 h 15 min 30 s
                      // gives 3600 + 900 + 30 = 4530. The isNegative flag is not used.
                      workoutDuration = (hours * 3600) + (minutes * 60) + seconds;
			    
			    workoutDurationTextView.setText( StringUtil.formatSeconds( workoutDuration, false, false ) );
                    }
                } )
                .show();
	}
    
    private boolean isDataPresent() {
    	DebugLog.i(TAG, "isDataPresent()");
    	
    	// Any non-empty text field, a positive duration or a positive rating counts as input.
    	// Changing only the date or the time does not.
    	return (
			    workoutTitle.getText().length() > 0 ||
	    		workoutDuration > 0 ||
	    		workoutDistance.getText().length() > 0 ||
	    		workoutCalories.getText().length() > 0 ||
	    		workoutAvgHr.getText().length() > 0 ||
	    		workoutMaxHr.getText().length() > 0 ||
	    		workoutComments.getText().length() > 0 ||
	    		workoutRating.getRating() > 0 ||
	    		workoutIntensity.getRating() > 0 ||
	    		workoutMood.getRating() > 0 ||
	    		workoutWeather.getRating() > 0
	    );
    }
    
    private boolean verifyData() {
    	DebugLog.i(TAG, "verifyData()");

    	// Every check runs even after one fails, so several error alerts can appear for one save
    	// attempt.
    	boolean dataIsOK = true;
    	
    	if (workoutDuration <= 0) {
    		dataIsOK = false;
    		showError("Error", "You must enter a duration.");
    	}
    	
    	// Heart rates are optional. When present, each must be a whole number within 20–300
    	// inclusive: "19" fails the range check, "300" passes, and "72.5" gets the whole-number
    	// error.
    	if (workoutAvgHr.getText().length() > 0) {
    		try {
    			int avgHr = Integer.parseInt( workoutAvgHr.getText().toString() );
    			if (avgHr < 20 || avgHr > 300) {
	                dataIsOK = false;
	                showError( "Formatting Error: " + workoutAvgHr.getText().toString(), "Avg HR must be within valid range of 20 - 300." );
                }
            } catch (NumberFormatException  e) {
	            dataIsOK = false;
	            showError( "Formatting Error: " + workoutAvgHr.getText().toString(), "Avg HR must be whole number." );
            }
		}
    	
    	if (workoutMaxHr.getText().length() > 0) {
    		try {
    			int maxHr = Integer.parseInt( workoutMaxHr.getText().toString() );
			    if ( maxHr < 20 || maxHr > 300 ) {
				    dataIsOK = false;
				    showError( "Formatting Error: " + workoutMaxHr.getText().toString(), "Max HR must be within valid range of 20 - 300." );
			    }
		    } catch (NumberFormatException  e) {
			    dataIsOK = false;
			    showError( "Formatting Error: " + workoutMaxHr.getText().toString(), "Max HR must be whole number." );
		    }
		}
    	
    	DebugLog.i(TAG, "Data Verified: " + dataIsOK);
    	
    	return dataIsOK;
    }
    
    private void showError(String title, String message) {
    	AlertUtil.show( this, title, message, null );
    }

	@Override
	public void onSaveStarted()
	{
		// The progress dialog stays up until onSaveFinished or onSaveError dismisses it.
		AlertUtil.showProgress( this, null, getString( R.string.saving_workout ) );
	}

	@Override
	public void onSaveFinished()
	{
		// The work is posted with runOnUiThread, so dismissing the dialog and finishing the
		// activity run on the UI thread whichever thread the task reports from.
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				AlertUtil.dismissProgress();
				onSaveComplete();
			}
		} );
	}

	@Override
	public void onSaveError(final String errorMessage)
	{
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				AlertUtil.dismissProgress();
				// On failure the task's message is shown in a long toast and the screen closes
				// without opening the viewer.
				Toast.makeText( ManualEntryActivity.this, errorMessage, Toast.LENGTH_LONG ).show();
				finish();
			}
		} );
	}

	@Override
	public void onSaveCancelled()
	{

	}
}
