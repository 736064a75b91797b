/*
 * Shows a live workout on a Google map, with three overlay toggles and either four dashboard
 * widgets or a compact overview of the workout icon, bpm or distance, and elapsed time.
 * onCreateView inflates the layout, binds it through setupViews and requests the map
 * asynchronously. onMapReady then creates workoutMap and registers onMapLoaded, which hands the
 * presenter to the map and sets isWorkoutSet; the toggles and the tap handlers wait on these two
 * steps. The dashboards receive whatever presenter workout holds when setupViews runs, so
 * setDataModel needs to come before onCreateView. setOrientation reinflates the layout and moves
 * the same mapView into it.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.view.GestureMapView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutMap;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.DashboardWidgetPrimary;
import com.elvalio.app.widgets.DashboardWidgetPrimaryPrefs;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("unused")
public class WorkoutLiveMapView extends Fragment implements WorkoutFragment, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GestureMapView.OnGestureMapViewListener {

    private final static String TAG = "WorkoutLiveMapView";

    /**
     * Created once in onCreateView and kept for the fragment's life; on an orientation change
     * setupViews moves this same instance into the newly inflated layout, so the map and its drawn
     * workout survive.
     */
    private GestureMapView mapView;
    /**
     * Null until onMapReady, and then kept, so every use outside the map callbacks checks for null
     * or waits on isWorkoutSet.
     */
    private WorkoutMap workoutMap;
    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;

    private RelativeLayout mapLayout;
    private LinearLayout dashboardLayout;
    private RelativeLayout mapOverview;
    private ImageView map_image;
    private TextView map_bpm;
    private TextView map_duration;

    /**
     * Assigned only when the layout contains all four dashboard widgets; otherwise they keep their
     * earlier values, which are null on the first setup.
     */
    private DashboardWidgetPrimaryPrefs dashboard_1;
    private DashboardWidgetPrimaryPrefs dashboard_2;
    private DashboardWidgetPrimaryPrefs dashboard_3;
    private DashboardWidgetPrimaryPrefs dashboard_4;

    private int seriesType;
    /**
     * Set true in onMapLoaded and never reset here; until then each toggle click is undone, so the
     * toggles cannot get ahead of a map that has no workout yet.
     */
    private boolean isWorkoutSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.workout_live_map, container, false);
        setupViews(view);

        // mapView is assigned after setupViews, so on this first pass setupViews skips its swap
        // branch and the inflated map view itself becomes mapView.
        mapView = (GestureMapView) view.findViewById(R.id.workout_live_map_map_view);
        // A MapView needs its host to forward lifecycle calls, starting with onCreate; the
        // lifecycle overrides below forward the rest in the same way.
        mapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady on this fragment.
        mapView.getMapAsync(this);
        mapView.setListener(this);

        return view;
    }

    /**
     * Binds the views of a freshly inflated layout; runs from onCreateView and again from
     * setOrientation after the root has been refilled.
     */
    void setupViews(View view) {
        mapOverview = (RelativeLayout) view.findViewById(R.id.workout_live_map_overview);

        map_image = (ImageView) view.findViewById(R.id.workout_live_map_image);
        map_bpm = (TextView) view.findViewById(R.id.workout_live_map_bpm);
        map_duration = (TextView) view.findViewById(R.id.workout_live_map_duration);

        mapLayout = (RelativeLayout) view.findViewById(R.id.workout_live_map_layout);
        // On a re-setup, the new layout's own map view is a placeholder: the kept mapView takes
        // over its layout params and its place, so the existing map fits the new layout.
        if(mapView != null) {
            View mapPlaceholder = view.findViewById(R.id.workout_live_map_map_view);
            mapView.setLayoutParams(mapPlaceholder.getLayoutParams());
            mapLayout.removeView(mapPlaceholder);
            mapLayout.addView(mapView);
        }

        // Runs after mapView has been added, so the overlay becomes a later child of mapLayout and
        // is drawn over the map.
        addToggles();

        DashboardWidgetPrimary dash_1 = (DashboardWidgetPrimary) view.findViewById(R.id.map_dashboard_1);
        DashboardWidgetPrimary dash_2 = (DashboardWidgetPrimary) view.findViewById(R.id.map_dashboard_2);
        DashboardWidgetPrimary dash_3 = (DashboardWidgetPrimary) view.findViewById(R.id.map_dashboard_3);
        DashboardWidgetPrimary dash_4 = (DashboardWidgetPrimary) view.findViewById(R.id.map_dashboard_4);
        // Layouts without the dashboard widgets are expected to carry the overview views instead;
        // refresh chooses its branch by checking the overview views.
        if(dash_1 != null && dash_2 != null && dash_3 != null && dash_4 != null) {
            dashboardLayout = (LinearLayout) view.findViewById(R.id.map_dashboard_layout);
            dashboard_1 = new DashboardWidgetPrimaryPrefs(dash_1, 1);
            dashboard_2 = new DashboardWidgetPrimaryPrefs(dash_2, 2);
            dashboard_3 = new DashboardWidgetPrimaryPrefs(dash_3, 3);
            dashboard_4 = new DashboardWidgetPrimaryPrefs(dash_4, 4);
            dashboard_1.setDataModel(workout);
            dashboard_2.setDataModel(workout);
            dashboard_3.setDataModel(workout);
            dashboard_4.setDataModel(workout);
        }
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
        mapView.onDestroy();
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
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        DebugLog.i(TAG, "onMapReady()");

        // workoutMap exists only from here on. Until then, snapshots are logged and dropped, and
        // the tap handlers do nothing.
        workoutMap = new WorkoutMap(getActivity(), googleMap);
        // setMyLocationEnabled throws SecurityException when location permission is missing; the
        // map still works, but the padding call below is then skipped as well.
        try {
            googleMap.setMyLocationEnabled(true);
            // The 35 dp top padding equals the height given to toggle2 in addToggles.
            googleMap.setPadding( 0, DensityTool.adjustToDensity(getActivity(), 35.0f), 0,0);
        } catch(SecurityException e) {
            DebugLog.e(TAG, "my location button click failed");
        }

        // after a short delay, move the camera to the profile's last known location
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Location lastLocation = Profile.getInstance(getActivity()).getLastLocation();
                    // The move happens only when the profile has a stored location; otherwise the
                    // camera stays at the map's default.
                    if(lastLocation != null && googleMap != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).zoom(10.0f).build();
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                } catch(Exception e) {
                    DebugLog.e(TAG, "exception setting last location in live map view: " + e);
                }
            }
        }, 1000);

        // keep waiting for the map to load, then set the live workout coords on the map
        googleMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        DebugLog.i(TAG, "onMapLoaded()");

        // workoutMap is never null here, because this callback is registered only after onMapReady
        // has created it.
        workoutMap.showLiveWorkout(workout);
        isWorkoutSet = true;
    }

    @Override
    public void refresh() {

        // Returns while the fragment is detached, since the colors and icon need the activity.
        if(getActivity() == null) return;
        int backColor, frontColor;

        // Daylight mode means a white background with black text, and the reverse otherwise.
        backColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.WHITE : Color.BLACK;
        frontColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.BLACK : Color.WHITE;

        mapLayout.setBackgroundColor(backColor);

        // if the map overview objects are null (not set), then we need to set the dashboard
        if(mapOverview == null || map_image == null || map_bpm == null || map_duration == null) {

            dashboardLayout.setBackgroundColor(backColor);
            dashboard_1.update();
            dashboard_2.update();
            dashboard_3.update();
            dashboard_4.update();

        } else {

            // otherwise show the custom map overview
            mapOverview.setBackgroundColor(backColor);

            // Needs workout to be set, as do the text lines below.
            int resId = ElvalioWorkoutTypes.getImageResourceByWorkoutType(getActivity(), workout.getWorkoutTypeDef());
            map_image.setImageResource(resId);

            map_bpm.setTextColor(frontColor);
            map_duration.setTextColor(frontColor);

            String bpmStr;

            // Only workout types 1 and 1024 can show a heart rate, and only when the presenter has
            // heart data; e.g. with a current value of 142 the text is "142 bpm", while without
            // heart data it is the total distance followed by its unit title.
            if (workout.getWorkoutType() == 1 || workout.getWorkoutType() == 1024) {
                bpmStr = workout.hasHeartData() ? workout.getCurrBPM() + " bpm" : String.format("%s %s", workout.getTotalDistance(), workout.getTotalDistanceTitle());
            } else {
                bpmStr = String.format("%s %s", workout.getTotalDistance(), workout.getTotalDistanceTitle());
            }

            map_bpm.setText(bpmStr);
            map_duration.setText(StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false));
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isPaused, boolean isPreview) {
        if(workoutMap != null) {
            workoutMap.addSnapshot(snapshot);
        } else {
            DebugLog.e(TAG, "map is null!");
        }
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
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;   // do not change displayed data now, when the user changes the series type
    }

    @Override
    public void onSelected(boolean visible) {

    }

    @Override
    public void setDaylightMode(boolean daylightMode) {
        // The argument is ignored; refresh reads the daylight setting from Profile.
        refresh();
    }

    @Override
    public void setOrientation(int orientation) {
        // Detaches the kept mapView from the old layout first, because a view that still has a
        // parent cannot be added to the new layout in setupViews.
        mapLayout.removeView(mapView);

        // remove views and recreate layout for new orientation
        LinearLayout rootView = (LinearLayout) getView();
        if(rootView != null) {
            rootView.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_map, rootView);
            setupViews(rootView);
        }
    }

    /**
     * Builds a full-size overlay with three icon-only toggles: a 58 x 50 dp one at top left, and
     * two 140 x 35 dp ones at top right and bottom right.
     */
    void addToggles() {

        RelativeLayout.LayoutParams toggle1_layout;
        RelativeLayout.LayoutParams toggle2_layout;
        RelativeLayout.LayoutParams toggle3_layout;

        final RelativeLayout  layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ToggleButton toggle1 = new ToggleButton(getActivity());
        final ToggleButton toggle2 = new ToggleButton(getActivity());
        final ToggleButton toggle3 = new ToggleButton(getActivity());

        // The texts are cleared because a ToggleButton otherwise shows its own on and off labels
        // over the background drawable.
        toggle1.setText("");
        toggle1.setTextOn("");
        toggle1.setTextOff("");
        toggle1.setBackgroundResource(R.drawable.map_lock_toggle);

        toggle2.setText("");
        toggle2.setTextOn("");
        toggle2.setTextOff("");
        toggle2.setBackgroundResource(R.drawable.map_satellite_toggle);

        toggle3.setText("");
        toggle3.setTextOn("");
        toggle3.setTextOff("");
        toggle3.setBackgroundResource(R.drawable.map_laps_toggle);

        toggle1_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, while the width and height go through DensityTool and replace
        // the WRAP_CONTENT given to the constructor.
        toggle1_layout.topMargin = 10;
        toggle1_layout.leftMargin = 10;
        toggle1_layout.width = DensityTool.adjustToDensity(getActivity(), 58.0f);
        toggle1_layout.height = DensityTool.adjustToDensity(getActivity(), 50.0f);
        toggle1_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toggle1_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        toggle2_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggle2_layout.topMargin = 10;
        toggle2_layout.rightMargin = 5;
        toggle2_layout.width = DensityTool.adjustToDensity(getActivity(), 140.0f);
        toggle2_layout.height = DensityTool.adjustToDensity(getActivity(), 35.0f);
        toggle2_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toggle2_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        toggle3_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggle3_layout.bottomMargin = 10;
        toggle3_layout.rightMargin = 5;
        toggle3_layout.width = DensityTool.adjustToDensity(getActivity(), 140.0f);
        toggle3_layout.height = DensityTool.adjustToDensity(getActivity(), 35.0f);
        toggle3_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toggle3_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        toggle1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isWorkoutSet) {
                    // A ToggleButton flips its checked state before onClick runs, so isChecked
                    // already holds the state the user picked.
                    if (toggle1.isChecked())
                        workoutMap.setScrollingEnabled(true);
                    else
                        workoutMap.setScrollingEnabled(false);
                } else {
                    // Flips the state back, so a click before the map has loaded leaves the toggle
                    // looking unchanged.
                    toggle1.setChecked(!toggle1.isChecked());
                }
            }
        });
        toggle2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isWorkoutSet) {
                    if (toggle2.isChecked())
                        workoutMap.setSatelliteModeOn(true);
                    else
                        workoutMap.setSatelliteModeOn(false);
                } else {
                    toggle2.setChecked(!toggle2.isChecked());
                }
            }
        });
        toggle3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isWorkoutSet) {

                    if (toggle3.isChecked()) {
                        // Of the three settings, only this one is followed by an explicit redraw
                        // of the map.
                        workoutMap.setDistanceOn(true);
                        workoutMap.redraw();
                    } else {
                        workoutMap.setDistanceOn(false);
                        workoutMap.redraw();
                    }
                } else {
                    toggle3.setChecked(!toggle3.isChecked());
                }
            }
        });

        layout.addView(toggle1, toggle1_layout);
        layout.addView(toggle2, toggle2_layout);
        layout.addView(toggle3, toggle3_layout);
        mapLayout.addView(layout);
    }

    @Override
    public void onSingleTap(float x, float y) {
        // Single taps reach the map only while scrolling is locked, and double taps only while it
        // is unlocked. Both do nothing until workoutMap has been created.
        if(workoutMap != null && !workoutMap.isScrollingEnabled()) {
            workoutMap.handleSingleClick(x, y);
        }
    }

    @Override
    public void onDoubleTap(float x, float y) {
        if(workoutMap != null && workoutMap.isScrollingEnabled()) {
            workoutMap.handleDoubleClick(x, y);
        }
    }
}
