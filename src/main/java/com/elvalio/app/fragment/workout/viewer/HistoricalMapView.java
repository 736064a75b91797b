/*
 * Builds, in code, a RelativeLayout holding a GestureMapView with three toggle buttons above it,
 * and forwards the fragment's lifecycle calls to the map view. The map arrives asynchronously in
 * onMapReady, which wraps it in a WorkoutMap; the route is drawn in onMapLoaded from the presenter
 * set earlier through setDataModel, and only then does isWorkoutSet turn true. Until then each
 * toggle undoes its own click. Taps from the gesture view go to WorkoutMap, single taps only while
 * scrolling is off and double taps only while it is on.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;
import com.elvalio.app.view.GestureMapView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutMap;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * The whole route of a finished workout on a map, with start, end, distance or split markers and
 * the point of the highest heart rate. Toggles over the map unlock scrolling, switch to satellite
 * view and switch between distance and split markers.
 */
public class HistoricalMapView extends Fragment implements WorkoutFragment, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GestureMapView.OnGestureMapViewListener {

    private static final String TAG = "HistoricalMapView";

    /**
     * Created in onCreateView and driven by this fragment's lifecycle calls, which a MapView needs
     * in order to work.
     */
    private GestureMapView mapView;
    /**
     * Null until onMapReady; the tap handlers check for that.
     */
    private WorkoutMap workoutMap;
    private WorkoutView.WorkoutViewListener listener;
    /**
     * Must be set through setDataModel before the map loads, since onMapLoaded draws it.
     */
    private WorkoutPresenter workout;
    private RelativeLayout mapLayout;

    private int seriesType;
    /**
     * False until the route is drawn; while it is false the toggles refuse every change.
     */
    private boolean isWorkoutSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLayout = new RelativeLayout(getActivity());
        mapLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mapView = new GestureMapView(getActivity());
        mapLayout.addView(mapView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the map, so the toggles are drawn above it.
        addToggles();

        // The saved state is passed on so the map view can restore its own state.
        mapView.onCreate(savedInstanceState);
        // The map is delivered later to onMapReady; the listener routes gestures to onSingleTap
        // and onDoubleTap.
        mapView.getMapAsync(this);
        mapView.setListener(this);

        return mapLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        DebugLog.i(TAG, "onMapReady()");
        workoutMap = new WorkoutMap(getActivity(), googleMap);
        // The route is drawn once the map has loaded, because the camera fit needs the map's size.
        googleMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        DebugLog.i(TAG, "onMapLoaded()");
        // The whole route is drawn in one call; only after it do the toggles act on the map.
        workoutMap.showHistoricalWorkout(workout);
        isWorkoutSet = true;
    }

    private void addToggles() {
        final ToggleButton lockToggle = new ToggleButton(getActivity());
        final ToggleButton satelliteToggle = new ToggleButton(getActivity());
        final ToggleButton lapsToggle = new ToggleButton(getActivity());

        ToggleButton[] toggles = {lockToggle, satelliteToggle, lapsToggle};
        for (ToggleButton toggle : toggles) {
            // Text is cleared for the on, off and current state, so only the background drawable
            // shows.
            toggle.setText("");
            toggle.setTextOn("");
            toggle.setTextOff("");
        }
        lockToggle.setBackgroundResource(R.drawable.map_lock_toggle);
        satelliteToggle.setBackgroundResource(R.drawable.map_satellite_toggle);
        lapsToggle.setBackgroundResource(R.drawable.map_laps_toggle);

        // Sizes are converted from dp by DensityTool while the margins are raw pixels; the lock
        // toggle is 58 by 50 dp at the top left.
        RelativeLayout.LayoutParams lockLayout = new RelativeLayout.LayoutParams(DensityTool.adjustToDensity(getActivity(), 58.0f), DensityTool.adjustToDensity(getActivity(), 50.0f));
        lockLayout.topMargin = 10;
        lockLayout.leftMargin = 10;
        lockLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lockLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The satellite toggle sits at the top right, 140 by 35 dp.
        RelativeLayout.LayoutParams satelliteLayout = new RelativeLayout.LayoutParams(DensityTool.adjustToDensity(getActivity(), 140.0f), DensityTool.adjustToDensity(getActivity(), 35.0f));
        satelliteLayout.topMargin = 10;
        satelliteLayout.rightMargin = 5;
        satelliteLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        satelliteLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The laps toggle sits at the bottom right, the same size as the satellite toggle.
        RelativeLayout.LayoutParams lapsLayout = new RelativeLayout.LayoutParams(DensityTool.adjustToDensity(getActivity(), 140.0f), DensityTool.adjustToDensity(getActivity(), 35.0f));
        lapsLayout.bottomMargin = 10;
        lapsLayout.rightMargin = 5;
        lapsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lapsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lockToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checked means the map scrolls.
                if (isWorkoutSet) {
                    workoutMap.setScrollingEnabled(lockToggle.isChecked());
                } else {
                    // ToggleButton flips its checked state before onClick runs, so flipping it
                    // back undoes the tap while the route is not yet drawn.
                    lockToggle.setChecked(!lockToggle.isChecked());
                }
            }
        });
        satelliteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isWorkoutSet) {
                    workoutMap.setSatelliteModeOn(satelliteToggle.isChecked());
                } else {
                    satelliteToggle.setChecked(!satelliteToggle.isChecked());
                }
            }
        });
        lapsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checked shows distance markers, unchecked the split markers.
                if (isWorkoutSet) {
                    workoutMap.setDistanceOn(lapsToggle.isChecked());
                    // Only the marker switch is followed by redraw, so the markers are drawn again
                    // in the chosen kind.
                    workoutMap.redraw();
                } else {
                    lapsToggle.setChecked(!lapsToggle.isChecked());
                }
            }
        });

        mapLayout.addView(lockToggle, lockLayout);
        mapLayout.addView(satelliteToggle, satelliteLayout);
        mapLayout.addView(lapsToggle, lapsLayout);
    }

    @Override
    public void onSingleTap(float x, float y) {
        // Taps go to the map only while scrolling is locked, as in the live map.
        if (workoutMap != null && !workoutMap.isScrollingEnabled()) {
            workoutMap.handleSingleClick(x, y);
        }
    }

    @Override
    public void onDoubleTap(float x, float y) {
        // Double taps go to the map only while scrolling is on, the opposite of single taps.
        if (workoutMap != null && workoutMap.isScrollingEnabled()) {
            workoutMap.handleDoubleClick(x, y);
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean goalFlag, boolean live) {
        // DO NOTHING
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void setSeriesType(int type) {
        this.seriesType = type;
    }

    /**
     * The route is drawn once in onMapLoaded, so refresh leaves the map as it is.
     */
    @Override
    public void refresh() {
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
