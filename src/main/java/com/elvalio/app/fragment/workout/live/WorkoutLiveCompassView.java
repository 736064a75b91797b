/*
 * Fragment page of the live workout screen that shows a compass rose turned to the device heading,
 * the current GPS position in degrees, minutes and seconds, and the course over ground.
 * Accelerometer and magnetic-field listeners are registered in onResume and removed in onPause.
 * onSensorChanged drops events unless onSelected(true) has been called, so the heading updates
 * only while the page is selected. Each accepted event stores the latest reading of its sensor
 * into gravityData or magneticData, and updateHeading then recomputes the heading from both.
 * refresh, driven by the host, fills in position and course from the presenter and applies day or
 * night colours with the matching compass image.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.Locale;

public class WorkoutLiveCompassView extends Fragment implements WorkoutFragment, SensorEventListener {

    private static final String TAG = "WorkoutLiveCompassView";

    /**
     * Jitter filter: a new azimuth within this many degrees of the one last shown is replaced by
     * the old value. For example, with last 10.0, a new 11.2 keeps 10.0, while a new 11.6 moves to
     * 11.6.
     */
    private static final double MINIMUM_DEGREE_CHANGE = 1.5;

    private LinearLayout compassLayout;
    private TextView directionTextView;
    private ImageView compassImageView;
    private WorkoutPresenter workout;
    private Button infoButton;
    private SensorManager sensorManager;
    private TextView locationTextView;
    private TextView courseTextView;

    private WorkoutView.WorkoutViewListener listener;
    /**
     * These hold the latest x, y and z readings and are overwritten in place. Both start at zero,
     * so getRotationMatrix reports failure until each sensor has delivered a usable reading.
     */
    private float[] gravityData = new float[3];
    private float[] magneticData = new float[3];
    /**
     * The azimuth last shown, in the -180 to 180 degree range that getOrientation yields. It
     * starts at 0 and always holds the value after filtering.
     */
    private double lastDegrees;

    /**
     * Set only by onSelected. Sensor events are still delivered while the fragment is resumed, but
     * they are ignored until this is true.
     */
    private boolean sensorUpdatesEnabled = false;

    // Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume and onPause depend on this being set here, before the fragment first resumes.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_live_compass, container, false);

        setupViews(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors report to the same listener at the UI rate, and onSensorChanged tells them
        // apart by sensor type.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.i(TAG, "unregistering sensor listeners");
        // Unregistering by listener alone removes it from both sensors at once.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(View v) {
        directionTextView = v.findViewById(R.id.workout_live_compass_current_data);
        compassImageView = v.findViewById(R.id.workout_live_compass_image);
        locationTextView = v.findViewById(R.id.workout_live_compass_location);
        courseTextView = v.findViewById(R.id.workout_live_compass_current_course);
        infoButton = v.findViewById(R.id.workout_live_compass_info_button);
        // The info button is hidden again on every setup, including after setOrientation.
        infoButton.setVisibility(View.INVISIBLE);
        compassLayout = v.findViewById(R.id.workout_live_compass_layout);
    }

    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSeriesType(int seriesType) {}

    public void setDataModel(WorkoutPresenter model) {
        workout = model;
    }

    @Override
    public void setDaylightMode(boolean isDaylightEnabled) {}

    @Override
    public void setOrientation(int orientation) {
        LinearLayout content = (LinearLayout)this.getView();
        if (content != null) {
            content.removeAllViews();

            View.inflate(this.getActivity(), R.layout.workout_live_compass, content);
            setupViews(content);
        }
    }

    public void refresh() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Position and course are written before the colours. This call returns early without
        // touching the text when there is no fix.
        updateLocation();

        boolean isDaylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        if(isDaylight) {
            compassLayout.setBackgroundColor(Color.WHITE);
            directionTextView.setTextColor(Color.BLACK);
            locationTextView.setTextColor(Color.BLACK);
            courseTextView.setTextColor(Color.BLACK);
            compassImageView.setImageResource(R.drawable.workout_compass_day);

        }
        else {
            compassLayout.setBackgroundColor(Color.BLACK);
            directionTextView.setTextColor(Color.WHITE);
            locationTextView.setTextColor(Color.WHITE);
            courseTextView.setTextColor(Color.WHITE);
            compassImageView.setImageResource(R.drawable.workout_compass_night);
        }
    }

    @Override
    public void onSelected(boolean isSelected) {
        DebugLog.i(TAG, "Compass View: isSelected = " + isSelected);
        sensorUpdatesEnabled = isSelected;
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isActive, boolean isNewProfile) {}

    @Override
    public void onAccuracyChanged(Sensor sen, int unit) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!sensorUpdatesEnabled) {
            return;
        }

       DebugLog.i(TAG, "onSensorChanged(): "+ event.sensor.getName());

        // Store accelerometer (gravity) and magnetic field sensor readings
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                for (int i =0; i < 3; i++){
                    gravityData[i] = event.values[i];
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                for (int i =0; i < 3; i++){
                    magneticData[i] = event.values[i];
                }
                break;
        }

        // Runs for each accepted event from either sensor and combines the new reading with the
        // last stored reading of the other sensor.
        updateHeading();
    }

    private void updateHeading() {
        float[] rotationMatrix = new float[9];
        float[] orientationData = new float[3];

        // The inclination matrix is not needed, so null is passed. Failure, for example before
        // both sensors have reported, skips the update and leaves the compass as it was.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, null,
                gravityData, magneticData);

        if (!success) {
            DebugLog.i(TAG, "getRotationMatrix() Failed");
            return;
        }

        int rotationX = SensorManager.AXIS_X;
        int rotationY = SensorManager.AXIS_Y;

        // The device axes are remapped to the current display rotation so that the azimuth follows
        // the top of the screen as the user sees it. At ROTATION_0 the axes stay unchanged.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                rotationX = SensorManager.AXIS_Y;
                rotationY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                rotationX = SensorManager.AXIS_MINUS_X;
                rotationY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                rotationX = SensorManager.AXIS_MINUS_Y;
                rotationY = SensorManager.AXIS_X;
                break;
            default:
                break;
        }

        float[] outDataMatrix = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, rotationX, rotationY, outDataMatrix);
        SensorManager.getOrientation(outDataMatrix, orientationData);
        // Azimuth from radians to degrees
        double degrees = orientationData[0] * 57.29578F;

        // The comparison is against the held value. A slow drift that adds up to 1.5 degrees or
        // more therefore moves the compass in a single step.
        if (Math.abs(degrees - lastDegrees) < MINIMUM_DEGREE_CHANGE) {
            degrees = lastDegrees;
        }

        updateCompassView(degrees);
        // Negative azimuths are shown as 360 plus the value, so -90 is shown as "270° W". The
        // number is rounded to whole degrees using the default locale.
        directionTextView.setText(String.format("%1.0f° %s", (degrees>=0 ? degrees : 360+degrees), getDirectionFromDegrees(degrees)));

        lastDegrees = degrees;
    }

    private void updateLocation() {
       // With no fix yet, the position and course texts keep whatever they showed before.
       if(workout.getCurrentCoordinate() == null) {
           return;
       }

        Location coordinate = workout.getCurrentCoordinate();
        double latitude = coordinate.getLatitude();
        double longitude = coordinate.getLongitude();
        // -1.0 marks a missing bearing. Location bearings lie from 0 up to but not including 360,
        // so the marker cannot clash with a real bearing.
        double bearing = -1.0;
        if(coordinate.hasBearing()) {
            bearing = coordinate.getBearing();
        }

        String latText = formatDecimalToDMS(latitude);
        // Only values strictly above zero get N or E, so a coordinate of exactly 0.0 is labelled S
        // or W.
        String directionLat = (latitude > 0.0) ? "N" : "S";

        String longText = formatDecimalToDMS(longitude);
        String directionLong = (longitude > 0.0) ? "E" : "W";

        String currentLocationText = String.format("%s %s, %s %s", latText, directionLat, longText, directionLong);
        locationTextView.setText(currentLocationText);

        String bearingDir = "N/A";
        if (bearing != -1.0) {
            // Locale.US keeps a dot as the decimal separator. A bearing of 200.0 becomes "200.0°
            // S".
            bearingDir = String.format(Locale.US,"%.1f° %s", bearing, getDirectionFromDegrees(bearing));
        }
        courseTextView.setText(String.format(getString(R.string.current_course), bearingDir));
    }

    /**
     * Formats the absolute value as degrees, minutes and seconds. The caller adds the hemisphere
     * letter. For example, 37.7749 gives 135989.64 seconds, rounded to 135990, which is 37
     * degrees, 46 minutes and 30 seconds, shown as 37°46'30''.
     */
    private String formatDecimalToDMS(double decimal) {
        double absDecimal = Math.abs(decimal);

        // Whole seconds are rounded before the value is split, so minutes and seconds never show
        // 60. For example, 0.99999 gives 3599.964 seconds, which rounds to 3600 and is shown as
        // 1°0'0''.
        long roundedSeconds = Math.round(absDecimal * 3600.0);
        float remain = roundedSeconds / 3600;
        float totalSeconds = roundedSeconds % 3600;
        float minutes = (float) Math.floor(totalSeconds / 60.0f);
        float seconds = Math.round(totalSeconds - 60.0f * minutes);

        return String.format(Locale.US, "%.0f°%.0f'%.0f''", remain, minutes, seconds);
    }

    private void updateCompassView(double degrees) {
        // The image turns against the heading. At a heading of 90 it is rotated 270 degrees
        // clockwise, so the drawn north points to the left of the screen, toward real north.
        compassImageView.setRotation(360.0f - (float) degrees);
    }

    /**
     * -1.0 returns an empty string to match the missing-bearing marker. After negative values are
     * wrapped into 0 to 360, adding 22 shifts eight 45-degree sectors so each point's range
     * roughly straddles it. For example, 340 becomes 362 and then 2, giving N; 100 becomes 122,
     * giving E; and -45 becomes 315 and then 337, giving NW.
     */
    private String getDirectionFromDegrees(double degrees) {
        if (degrees == -1.0) return "";

        if (degrees < 0) degrees = 360 + degrees;

        degrees += 22.0;

        if (degrees >= 360)
            degrees = degrees - 360.0;

        String direction = "";
        if (degrees < 45) // N
            direction = "N";
        else if (degrees < 90) // NE
            direction = "NE";
        else if (degrees < 135) // E
            direction = "E";
        else if (degrees < 180) // SE
            direction = "SE";
        else if (degrees < 225) // S
            direction = "S";
        else if (degrees < 270) // SW
            direction = "SW";
        else if (degrees < 315) // W
            direction = "W";
        else if (degrees < 360) // NW
            direction = "NW";

        return direction;
    }
}
