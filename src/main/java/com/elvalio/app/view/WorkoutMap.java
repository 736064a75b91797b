package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implementation of a workout map.
 */
public class WorkoutMap {
	
	private static final String TAG = "WorkoutMap";

    public static final int MAP_DATAMODE_LIVE           = 0;
    public static final int MAP_DATAMODE_HISTORICAL     = 1;

	public static final int STREET_LEVEL_ZOOM 	        = 18;
    /**
     * Used both to shrink the marker step and to turn the mile labels into km.
     */
    public static final float KM_PER_MILE               = 1.609344f;

	private GoogleMap googleMap;
    private Context context;
    private WorkoutPresenter workout;
    private ArrayList<WSnapshot> snapshotArray;
    private Paint circlePaint = new Paint();
    private Paint textPaint = new Paint();

    private boolean routeViewMode, singleClick, distanceOn;
    private int dataMode;
    private double minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;

    private static final int MAP_MARK_TEXT_SIZE = 16;
    private static final int MAP_MARKER_SIZE    = 26;

    private static final int TYPE_MILE_MARKER       = 0;
    private static final int TYPE_SPLIT_MARKER      = 1;
    private static final int TYPE_START_MARKER      = 2;
    private static final int TYPE_RESOURCE_MARKER   = 3;

    /**
     * Constructor
     * 
     * @param context
     */
	public WorkoutMap(Context context, GoogleMap googleMap) {
        // Holding the application context keeps the map from keeping an Activity alive.
        this.context = context.getApplicationContext();
        this.googleMap = googleMap;
        this.snapshotArray = new ArrayList<WSnapshot>();
        setDataMode(MAP_DATAMODE_HISTORICAL);
        setRouteViewMode(true);
        setDistanceOn(false);
        setScrollingEnabled(false);
        // Start with inverted boundaries so the first valid snapshot sets them.
        maxLat = -90.0;
        maxLon = -180.0;
        minLat =  90.0;
        minLon =  180.0;
	}
	
	/**
	 * Show a live workout.
	 * @param workout
	 */
	public void showLiveWorkout(WorkoutPresenter workout) {
        if (workout == null) return;
        this.workout = workout;

        // Live mode follows the last point at street zoom and draws nothing here. Drawing happens
        // as snapshots arrive through addSnapshot.
        setRouteViewMode(false);
        setDataMode(MAP_DATAMODE_LIVE);
        setDistanceOn(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        snapshotArray.clear();

        ArrayList<WSnapshot> snapshotList = workout.getSnapshotArray();
        if (snapshotList != null && snapshotList.size()>0){
            for (int i=0; i<snapshotList.size(); i++) {
                WSnapshot snapshot = (WSnapshot) snapshotList.get(i);

                // Only valid snapshots
                if (isValidSnapshot(snapshot)) {
                    snapshotArray.add(snapshot);
                    adjustMapBoundaries(snapshot);
                }
            }
        }
    }

	/**
	 * Show a historical workout.
	 * @param workout
	 */
	public void showHistoricalWorkout(WorkoutPresenter workout) {
        if (workout == null) return;
        this.workout = workout;

        snapshotArray.clear();
        // Start with inverted boundaries so the first valid snapshot sets them.
        maxLat = -90.0;
        maxLon = -180.0;
        minLat =  90.0;
        minLon =  180.0;

        // More than one split shows numbered split markers instead of distance markers.
        if (this.workout.getSplitsArray() != null && this.workout.getSplitsArray().size() > 1) {
            setDistanceOn(false);
        } else {
            setDistanceOn(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        ArrayList<WSnapshot> all_snapshot_array = workout.getSnapshotArray();

        DebugLog.d(TAG, "Snapshots size before removal of invalid coordinates: " + all_snapshot_array.size());
        for (int i=0; i<all_snapshot_array.size(); i++) {
            WSnapshot snapshot = (WSnapshot) all_snapshot_array.get(i);

            // Only valid snapshots
            if (isValidSnapshot(snapshot)) {
                snapshotArray.add(snapshot);

                // Extend the route boundaries with this snapshot.
                adjustMapBoundaries(snapshot);
            }
        }
        DebugLog.d(TAG, "Snapshots size after removal of invalid coordinates: " + snapshotArray.size());

        // Draw the historical workout
        redraw();
    }

	/**
	 * Redraw the map.
	 */
	public void redraw() {
		long startTime = System.currentTimeMillis();
		
		float distanceInMiles = 0;

		// With no snapshots, the map is left exactly as it was, without clearing.
		if (snapshotArray.size() <= 0) {
			DebugLog.i(TAG, "TOTAL TIME TO DRAW MAP: " + (System.currentTimeMillis() - startTime) + " ms");
			return;
		}
		
		// Clear every pin but don't make the user re-mark their spots
		clearOverlays();

		// Assumes getMiles is cumulative, so the last snapshot holds the total distance.
		int size = snapshotArray.size();
		distanceInMiles = snapshotArray.get(size-1).getMiles();

		int surface = dataMode;
		
		// determine separation distance
		float separationDistance = getMileMarkerSeparationDistance(distanceInMiles);
		
		final float CONVERSION = (Profile.getInstance(context).isUnitOfMeasureStandard())?1f : KM_PER_MILE;
		separationDistance /= CONVERSION;

		// Each marker is measured from the distance of the previous marker, not from whole units,
		// and the test is strict. A step of 1 can put markers at 1.02, then past 2.02.
		float lastMarkerDistance = 0;
			
        LatLng points[] = new LatLng[snapshotArray.size()];

		// Starts at the first snapshot and is replaced only by a strictly higher positive BPM, so
		// the first of equal maxima wins. If no BPM is positive, the marker is skipped below.
		WSnapshot maxHRSnapshot = snapshotArray.get(0);

		// Draw the markers
        for (int i = 0; i < snapshotArray.size(); i++) {
        	
        	WSnapshot snapshot = snapshotArray.get(i);
			
			float distance = snapshot.getMiles();
			
			// Determine the max BPM that occurred during the workout
			if (snapshot.getCurrBPM() > 0.0) {
				if (snapshot.getCurrBPM() > maxHRSnapshot.getCurrBPM()) {
					maxHRSnapshot = snapshot;
				}
			}
			
			double latitude = snapshot.getLatitude();
			double longitude = snapshot.getLongitude();

			points[i] = new LatLng(latitude, longitude);

			// Start marker.
			if (i == 0) {
			    Bitmap start_marker_bitmap = getMarker(TYPE_START_MARKER, String.format("%d", 0), 0);
			    googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
			            .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(start_marker_bitmap)));
            }

            // End marker.
            else if (i == snapshotArray.size()-1) {
                // Place an end marker unless the workout is live.
                if (dataMode != MAP_DATAMODE_LIVE) {
                    // Anchoring at the bottom-right corner puts that corner of the flag image on
                    // the final point.
                    googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .anchor(1.0f, 1.0f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_checkered_flag)));
                }
            }

            // Regular mile marker associated with distance of workout.
            else {
                // Distance markers appear when distanceOn is set, or when the workout has an
                // empty, non-null split list. Only interior points qualify, because the first and
                // last points get the start and end markers.
                if ((distanceOn || (workout.getSplitsArray() != null && workout.getSplitsArray().size() == 0))
                        && distance > (lastMarkerDistance + separationDistance)) {
                    Bitmap mile_marker_bitmap = getMarker(TYPE_MILE_MARKER, String.format("%d", (int) (distance * CONVERSION)), 0);
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(mile_marker_bitmap)));
                    lastMarkerDistance = distance;
                }
            }
        }

        // Splits / laps markers
        if (!distanceOn) {
            if (workout.getSplitsArray() != null && workout.getSplitsArray().size() != 0) {
                ArrayList<WSplit> split_array = workout.getSplitsArray();
                for (int i = 0; i < split_array.size(); i++) {
                    WSplit split = split_array.get(i);
                    // Type 4 splits get no marker but still use up a number, since the label is
                    // the list position plus one.
                    if (split.getType() != 4) {
                        Bitmap split_bitmap = getMarker(TYPE_SPLIT_MARKER, String.format("%d", i + 1), 0);
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(split.getLatitude(), split.getLongitude()))
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(split_bitmap)));
                    }
                }
            }
        }

        // Draw the route.
        PolylineOptions polylineOptions = new PolylineOptions();
        for (LatLng point : points) {
            polylineOptions.add(point);
        }
        googleMap.addPolyline(polylineOptions
                .color(ColorUtil.getMapRouteColor())
                .width(DensityTool.adjustToDensity(context, 7)));

		// Display max HR point
		if (maxHRSnapshot != null && maxHRSnapshot.getCurrBPM() > 0.00f) {
            final int BPM = (int) maxHRSnapshot.getCurrBPM();
            Bitmap hr_bitmap = getMarker(TYPE_RESOURCE_MARKER, String.format("%d", BPM), R.drawable.widget_heart_icon_red);
            // Anchoring at 0.75 height puts the lower part of the heart on the peak point.
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(maxHRSnapshot.getLatitude(), maxHRSnapshot.getLongitude()))
                    .snippet(String.format(Locale.US, "Maximum HR (%d) was reached here!", BPM))
                    .anchor(0.5f, 0.75f)
                    .icon(BitmapDescriptorFactory.fromBitmap(hr_bitmap)));
		}

		adjustRegionForMap();
		
		long totalTime = System.currentTimeMillis() - startTime;
		DebugLog.i(TAG, "TOTAL TIME TO DRAW MAP: " + totalTime + " ms");
	}

    /**
     * Return a marker on bitmap form.
     * @param type
     * @param text
     * @param resource_id
     * @return
     */
    private Bitmap getMarker(int type, String text, int resource_id) {
        final int SIZE = DensityTool.adjustToDensity(context, MAP_MARKER_SIZE);
        final int TEXT_SIZE = DensityTool.adjustToDensity(context, MAP_MARK_TEXT_SIZE);

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (type == TYPE_RESOURCE_MARKER) {
            // Resource markers just draw the resource bitmap centered.
            Bitmap pin_bitmap = BitmapFactory.decodeResource(context.getResources(), resource_id);
            // Integer offsets center the image. An image larger than SIZE gets negative offsets
            // and is clipped.
            canvas.drawBitmap(pin_bitmap, (canvas.getWidth()-pin_bitmap.getWidth())/2, (canvas.getHeight()-pin_bitmap.getHeight())/2, null);
        } else {
            if (type == TYPE_MILE_MARKER) {
                circlePaint.setColor(ColorUtil.getMapMileMarkerColor());
            } else {
                circlePaint.setColor(ColorUtil.getMapStartLapMarkerColor());
            }
            // A radius of half the width fills the square bitmap edge to edge.
            canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, circlePaint);
        }

        // Draw some text
        textPaint.setColor(Color.WHITE);
        // The shared text paint is reset on every call, because circle and text styling are reused
        // across markers.
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Baseline = center - (descent+ascent)/2. Ascent is negative, so ascent -15 and descent 4
        // give a baseline 5.5 px below center, which centers the glyphs vertically.
        canvas.drawText(text, canvas.getWidth()/2, (int)(canvas.getHeight()/2-(textPaint.descent()+textPaint.ascent())/2),textPaint);

        return bitmap;
    }

	/**
	 * Clear all the overlays.
	 */
	private void clearOverlays() {
        DebugLog.d(TAG, "clearOverlays()");
		googleMap.clear();
	}
	
	/**
     * Adjust map boundaries based on the points given.
     * 
     */
    private void adjustMapBoundaries(WSnapshot snapshot) {
        if (!isValidSnapshot(snapshot)) return;

		if (snapshot.getLatitude() > maxLat) {
			maxLat = snapshot.getLatitude();
		}
		if (snapshot.getLatitude() < minLat) {
			minLat = snapshot.getLatitude();
		}
		if (snapshot.getLongitude() > maxLon) {
			maxLon = snapshot.getLongitude();
		}
		if (snapshot.getLongitude() < minLon) {
			minLon = snapshot.getLongitude();
		}
	}

    /**
     * Adjust the map based on the current route.
     */
    public void adjustRegionForMap() {

        // Route view needs at least one snapshot to have gone through adjustMapBoundaries.
        // Otherwise the bounds are still inverted (south 90, north -90), and LatLngBounds rejects
        // them outside the try below.
        if (routeViewMode) {
            DebugLog.d(TAG, "Full route view");

            // Get the bounds for the markers. We use the known min and max latitude and longitude
            // that were determined during route processing.
            LatLngBounds bounds = new LatLngBounds(
                    new LatLng(minLat, minLon), // South west corner.
                    new LatLng(maxLat, maxLon)  // North east corner.
            );

            // Width and height is based on the screen resolution.
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            // For example, a screen 1080 px wide gives 270 px of padding.
            int padding = (int) (width * 0.25);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            try {
                // On failure the camera stays where it was, and drawing is unaffected.
                googleMap.animateCamera(cameraUpdate);
            } catch (Exception e) {
                DebugLog.e(TAG, "google maps: error animating camera. skipping for now.");
            }
        } else {
            // Centers the map at the last location for zoom view.
            DebugLog.d(TAG, "Last snapshot route view");
            int lastSnapshotLoc = snapshotArray.size();
            if (lastSnapshotLoc > 0) {
                centerMapAtSnapshot(snapshotArray.get(lastSnapshotLoc - 1));
            }
        }
    }

    /**
     * Center the map around a point.
     * @param snapshot
     */
    private void centerMapAtSnapshot(WSnapshot snapshot) {
        if (!isValidSnapshot(snapshot)) return;

        LatLng coordinate = new LatLng(snapshot.getLatitude(), snapshot.getLongitude());
        try {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, STREET_LEVEL_ZOOM));
        } catch (Exception e) {
            DebugLog.e(TAG, "google maps: error animating camera. skipping for now.");
        }
    }

    /**
     * Handle a double click on the map. Currently does nothing.
     * 
     * @param dx x-axis, relative to current display
     * @param dy y-axis, relative to current display
     */
	public void handleDoubleClick(float dx, float dy) {
	}
	
	/**
     * Handle a single click on the map: toggle between the full route view
     * and the last snapshot view, then redraw.
     * 
     * @param dx x-axis, relative to current display
     * @param dy y-axis, relative to current display
     */
	public void handleSingleClick(float dx, float dy) {
		// Clicks are ignored until a workout has been shown.
		if (workout == null) return;
		
		setRouteViewMode(!routeViewMode);
		redraw();
	}
	
	/**
	 * Add a snapshot.
	 * @param snapshot
	 */
	public void addSnapshot(WSnapshot snapshot) {
		DebugLog.i(TAG, "addSnapshot()");

        // Invalid points are never stored, so snapshotArray holds only valid coordinates.
        if (!isValidSnapshot(snapshot)) return;

        snapshotArray.add(snapshot);

        adjustMapBoundaries(snapshot);

        // Every accepted snapshot triggers a full clear and redraw, so the work grows with the
        // route length.
        if (workout != null) redraw();
	}

    /**
     * Check if the coordinates are valid.
     * @param snapshot
     * @return
     */
    private boolean isValidSnapshot(WSnapshot snapshot) {
        // -91 and -181 lie outside the valid coordinate ranges. A coordinate of exactly 0 on
        // either axis is also rejected, so points on the equator or prime meridian are dropped.
        return ((snapshot.getLatitude() != -91.0) && (snapshot.getLongitude() != -181.0) &&
                (snapshot.getLatitude() != 0.0)   &&  (snapshot.getLongitude() != 0.0));
    }

	/**
	 * Set the data mode.
	 * @param dataMode
	 */
	public void setDataMode(int dataMode) {
		this.dataMode = dataMode;
	}
	
	/**
	 * Set route view mode.
	 * @param isRouteViewMode
	 */
	public void setRouteViewMode(boolean isRouteViewMode) {
		this.routeViewMode = isRouteViewMode;
	}
	
	/**
	 * Set distance mode.
	 * @param distanceOn
	 */
	public void setDistanceOn(boolean distanceOn) {
		this.distanceOn = distanceOn;
	}


    /**
     * Check if the map is in scrolling mode.
     * @return
     */
    public boolean isScrollingEnabled() {
        return googleMap.getUiSettings().isScrollGesturesEnabled();
    }

	/**
	 * Set scrolling on/off.
	 * @param isOn
	 */
	public void setScrollingEnabled(boolean isOn) {
        googleMap.getUiSettings().setScrollGesturesEnabled(isOn);
	}
	
	/**
	 * Used to turn Satellite orthographic viewing of route on and off in real time.
	 * @param bSatelliteModeOn
	 */
	public void setSatelliteModeOn(boolean bSatelliteModeOn) {
        if (bSatelliteModeOn) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
	}
	
	/**
	 * Get the mile marker separation distance.
	 * @param distanceInMiles
	 * @return
	 */
	private float getMileMarkerSeparationDistance(float distanceInMiles) {
        float separation;

        // Upper bounds are exclusive: exactly 12 miles gives a 2 mile step, and 30 miles gives 3.
        if (distanceInMiles < 12.0) {
            // mile marks
            separation = 1.0f;
        } else if (distanceInMiles < 24.0) {
            // 2 mile marks
            separation = 2.0f;
        } else if (distanceInMiles < 36.0) {
            // 3 mile marks
            separation = 3.0f;
        } else if (distanceInMiles < 48.0) {
            // 4 mile marks
            separation = 4.0f;
        } else if (distanceInMiles < 64.0) {
            // 5 mile marks
            separation = 5.0f;
        } else if (distanceInMiles < 100.0) {
            // ten mile marks
            separation = 10.0f;
        } else if (distanceInMiles < 500.0) {
            // 20 mile marks
            separation = 20.0f;
        } else {
            // 500 miles or more uses a 50 mile step.
            separation = 50;
        }
		return separation;
	}

}
