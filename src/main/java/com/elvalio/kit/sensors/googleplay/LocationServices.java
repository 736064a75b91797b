/*
 * Tracks the device position through the Google Play fused location provider and exposes it
 * through GPSDataInterface as elevation, speed in mph and accumulated distance. startRun builds a
 * high-accuracy request and connects the client. Once connected, onConnected stores the last known
 * location on the profile and subscribes this object to updates. stopRun unsubscribes and
 * disconnects. Each update passes through onLocationChanged, which drops readings with no accuracy
 * or worse than 25 m and adds the distance from the previous accepted fix, so the getters reflect
 * the latest accepted reading.
 */
package com.elvalio.kit.sensors.googleplay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.location.GPSDataInterface;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.UnitsUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Acts as its own listener for connection events and location updates, so every callback works on
 * the fields below.
 */
public class LocationServices implements GPSDataInterface, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final static String TAG = "LocationServices";

    /**
     * Zero intervals ask the fused provider for updates as fast as it can deliver them, and a zero
     * displacement means updates are sent even when the device has not moved.
     */
    private static final int UPDATE_INTERVAL = 0;
    private static final int FASTEST_INTERVAL = 0;
    private static final int MINIMUM_MOVEMENT_THRESHOLD_METERS = 0;

    /**
     * Shared instance created lazily by getInstance; the constructor stays public, so separate
     * instances can still be made directly.
     */
    private static LocationServices locationServices;
    /**
     * Most recent fix that passed the accuracy filter in onLocationChanged; it is null until the
     * first one, which the getters treat as no data.
     */
    private Location lastLocation;
    /**
     * Time of that fix from SystemClock.elapsedRealtime, which counts from boot and does not jump
     * when the wall clock is changed.
     */
    private long lastLocationMillis;
    /**
     * Running sum of straight-line distances between consecutive accepted fixes, kept in meters
     * and converted only when read.
     */
    private float accumulatedDistanceInMeters;
    private boolean isGPSFixLost;

    private GoogleApiClient googleApiClient;
    /**
     * Built on each startRun and read by onConnected; while it is null, a connection does not
     * subscribe to updates.
     */
    private LocationRequest locationRequest;

    //***********************************
    //**  PUBLIC METHODS
    //***********************************

    /**
     * Class constructor
     */
    public LocationServices(Context context) {
        // Only builds the client; no connection is made until startRun.
        buildLocationClient(context);
    }

    /**
     * Creates a google api client for location services
     *
     * @param context Context
     */
    private void buildLocationClient(Context context) {
        if (googleApiClient == null) {
            // Registers this object for both connection success and failure, so onConnected or
            // onConnectionFailed runs when connect() finishes.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();
        }
    }

    //***********************************
    //**  GPSDataInterface methods
    //***********************************
    @Override
    public void startRun() {
        DebugLog.i(TAG, "start()");
        requestUpdates();
    }

    @Override
    public void stopRun() {
        DebugLog.i(TAG, "stop()");
        removeUpdates();
    }

    @Override
    public void raiseGPSAccuracyFilter() {

    }

    @Override
    public void setReasonableSpeedFilter(float maxDistance) {

    }

    /**
     * Request a location update for google location services
     */
    private void requestUpdates() {
        DebugLog.i(TAG, "requesting location updates");
        // connect() returns before the connection is made; the update subscription happens later
        // in onConnected, which reads the locationRequest built below.
        googleApiClient.connect();

        // Create the LocationRequest object
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(MINIMUM_MOVEMENT_THRESHOLD_METERS);
        // High accuracy priority combined with the zero intervals above asks for the most frequent
        // and most precise updates available.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        //**** Ensure that location services are enabled
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks Play services whether current device settings satisfy the request; the answer comes
        // back asynchronously through the callback below.
        PendingResult<LocationSettingsResult> result =
                com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        builder.setAlwaysShow(true);


        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates states = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Stops location updates for google location services
     */
    private void removeUpdates() {
        DebugLog.i(TAG, "removing location updates");
        // Unsubscribing needs a connected client; if the connection started by startRun has not
        // completed yet, this does nothing.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public float getElevation() {
        // Returns altitude in meters from the last accepted fix, or -999999 as a no-fix marker
        // that callers must check for.
        return ((lastLocation != null) ? (float) lastLocation.getAltitude() : -999999);
    }

    @Override
    public float getMph() {
        // Speed from the fix is in meters per second and is converted; -1 marks that no fix has
        // been accepted yet.
        return ((lastLocation != null) ? UnitsUtil.metersPerSecondToMPH(lastLocation.getSpeed()) : -1);
    }

    @Override
    public Location getLastReading() {
        return lastLocation;
    }

    @Override
    public float getAccumulatedDistanceInMiles() {
        // Returns the stored meters converted by UnitsUtil; the total only grows in
        // onLocationChanged and is reset by clearAccumulatedDistance.
        return UnitsUtil.metersToMiles(accumulatedDistanceInMeters);
    }

    @Override
    public void clearAccumulatedDistance() {
        // Leaves lastLocation in place, so the next fix still adds its distance from the previous
        // accepted one.
        accumulatedDistanceInMeters = 0;
    }

    //***********************************
    //**  ConnectionCallbacks methods
    //***********************************
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // check permission
        if (ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Either fine or coarse permission is enough to proceed; with neither, this returns
            // without storing a location or subscribing, so no updates arrive for this connection.
            return;
        }
        // retrieve fused last location
        Location lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        DebugLog.i(TAG, "Last known location retrieved: " + lastLocation);

        // set last location on profile
        Profile.getInstance(ElvalioApplication.get()).setLastLocation(lastLocation);

        // if location request is not null, request location updates
        if (locationRequest != null) {
            // Subscribing here rather than in requestUpdates means the client is already
            // connected; updates then arrive in onLocationChanged.
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs the cause code; no fields are reset.
        DebugLog.e(TAG, "onConnectionSuspended(): " + i);
    }

    //***********************************
    //**  OnConnectionFailedListener methods
    //***********************************
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs the result; without a connection onConnected never runs, so no updates are
        // requested.
        DebugLog.e(TAG, "onConnectionFailed(): " + connectionResult);
    }

    //***********************************
    //**  LocationListener methods
    //***********************************
    @Override
    public void onLocationChanged(Location location) {
        DebugLog.i(TAG, "Location retrieved: " + location);
        if (location == null) {
            DebugLog.e(TAG, "onLocationChanged(): location null. returning");
            return;
        }

        // Readings without an accuracy estimate are dropped, because the 25 m check below could
        // not be applied to them.
        if (!location.hasAccuracy()) {
            DebugLog.e(TAG, "onLocationChanged(): location does not have accuracy");
            return;
        }

        // Accuracy is a radius in meters; for example 30 is rejected, while 25 or less passes.
        if (location.getAccuracy() > 25) {
            DebugLog.e(TAG, "onLocationChanged(): bad location accuracy " + location.getAccuracy());
            return;
        }

        DebugLog.i(TAG, "onLocationChanged(): Provider = " + location.getProvider());
        // Each accepted fix clears the lost-fix flag.
        isGPSFixLost = false;
        // The first accepted fix only seeds lastLocation; each later one adds its distance from
        // the previous one, e.g. fixes 10 m and then 15 m apart give 25 m.
        if (lastLocation != null) {
            float distanceMeters = lastLocation.distanceTo(location);
            accumulatedDistanceInMeters += distanceMeters;
        }
        lastLocation = location;
        // Stamped after the distance step so the time matches the fix now held in lastLocation.
        lastLocationMillis = SystemClock.elapsedRealtime();
    }

    private void processLocation(Location location) {

    }

    //***********************************
    //**  GETTERS AND SETTERS
    //***********************************

    public static LocationServices getInstance(Context context) {
        // Created on the first call only; the context passed on later calls is ignored.
        if (locationServices == null) {
            locationServices = new LocationServices(context);
        }
        return locationServices;
    }
}
