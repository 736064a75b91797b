package com.elvalio.kit.sensors.android;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.location.GPSDataInterface;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AndroidSensorLocation
 * Collects the location readings from the GPS (if we are not in simulation mode)
 * or generates locations if in simulation mode.  Accepted readings are stored
 * in the class data structure 'gpsLocations' and passed on to the registered listeners.
 * 
 * The continuous GPS readings are also collected into blocks of readings to smooth things, which is controlled
 * by various calls.  A block of readings is determined by the # readings and/or a window of time.  The reasoning
 * is if the GPS gives a lot of readings, and we just took an average of the ones in 1 second, that would make it
 * harder to view in a UI by throwing the average out of sync with what the person is doing.
 * With multiple readings, reports should be saying something several seconds (or read commands) old anyways, and 
 * this helps them see a clearer average of the last few readings.
 */
public class AndroidSensorLocation extends AndroidSensor implements LocationListener, GPSDataInterface, GpsStatus.Listener {
	private static final String TAG = "AndroidSensorLocation";
	private static final String LOG_NAME = "gps";
	
	public static final float LBS_ACCURACYFILTER_MIN = 15f; 
	public static final float LBS_ACCURACYFILTER_MAX = 250f; 
	public static final float LBS_ACCURACYFILTER_NOGPSRADIO = 250f;
	public static final float LBS_ACCURACYFILTER_RAISEINCREMENT = 10f;
	public static final float LBS_VERTICALACCURACYFILTER_MIN = 0f;

	/**
	 * This mirrors accuracyInMeters only through setAccuracyInMeters() and
	 * raiseGPSAccuracyFilter(). It is shared by all instances, so the last writer wins.
	 */
	private static int currentGpsAccuracyMeters;  // static to be accessible to other static classes
		
	// Attributes ...
	LocationManager gpsLocManager;		
	ArrayList<Location> gpsLocations;
	private ArrayList<AndroidSensorLocationListener> aryListeners;
	
	int totalLocationReadings;
	
	float accumulatedDistanceInMeters;
	float totalSpeed;
	int verticalAccuracyInMeters;
	float GPSSignalQualityLevel;
	
	int readingsSinceLastSnapshot;
	int readingsPerWindow; 						// typical number
	int secondsPerWindow;						// typical seconds to include
	
	Location lastGoodLocation;
	int accuracyInMeters; 							// set to 50 in constructor
	
	int skipInitialReadings;
	
	boolean lastReadingPoorAccuracy;  // set when the last reading was rejected, so getMph() and getElevation() fall back instead of smoothing over recent readings
	
	float lastReasonableElevationReading; // for zero paces, it will fall back to last reported elevation
		
	Timer  timerSignalCheck; // signal check timer, started in startRun()
	float timeSinceLastGoodLocation;
	
	float reasonableSpeedFilter; // e.g. 50mph
	
	public static int getCurrentGPSAccuracyMeters() {
		return currentGpsAccuracyMeters;
	}
		
	
	// Methods ...
	public AndroidSensorLocation(Context applicationContext) {
				
		super(applicationContext);

        // Acquire a reference to the system Location Manager
        this.gpsLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	
		gpsLocations = new ArrayList<Location>();
		
		aryListeners = new ArrayList<AndroidSensorLocationListener>();
		
		GPSSignalQualityLevel = 0;
        this.skipInitialReadings = 0;
        
        this.lastGoodLocation = null;
		
        readingsSinceLastSnapshot = 0;
		// Starting out as poor makes getMph() and getElevation() take their fallback branches
		// until a reading is accepted. getMph() returns -1 when the window is empty.
		lastReadingPoorAccuracy = true;
				
		// TODO: these might be made values set by caller later
		this.secondsPerWindow = 15; 
		this.readingsPerWindow = 10; 
		
		// accuracy filter is set to it's beginning setting, it will decrease gradually over time to the final setting
		this.accuracyInMeters = 50;
		
		
		this.reasonableSpeedFilter = 85; // default is 85mph
		
		timerSignalCheck = new Timer();

		timeSinceLastGoodLocation = 0;
	}

	
	/**
	 * Override parent class
	 */
	protected void startSensor() {
				startRun();
	}

	/**
	 * Override parent class
	 */
	protected void stopSensor() {
		stopRun();
	}

	/**
	 * Overrides parent class
	 */
	@Override
	protected void timerRunMethod() {
		// Only do the timer part if config to do so
		DeviceConfig config = DeviceConfig.getInstance(context);
		// In simulation mode, generated locations go through onLocationChanged(), so they pass the
		// same filters as real ones. Outside simulation mode this timer does nothing.
		if (config.isSimulationMode())
	    {
		    // When generating sim data, just return it right back as if it were real time
			this.onLocationChanged(AndroidSensorLocationSimData.getInstance().generateNextSimulatorSequence());
			return;
	    }
	}


	public void startRun() {
		
		DebugLog.i(TAG, "inside startRun()", LOG_NAME);
		DebugLog.i(TAG, "reasonableSpeedFilter: " + reasonableSpeedFilter, LOG_NAME);
		
        GPSSignalQualityLevel = 0;

		// Register for simple location updates from the GPS
		try {
			
			// With a minimum time of 0 and a minimum distance of 0, every fix is delivered.
			// Updates arrive on the calling thread's Looper. Calling from a thread without a
			// Looper throws a RuntimeException, which the last catch logs.
			gpsLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
			gpsLocManager.addGpsStatusListener(this);

			DebugLog.i(TAG, "requesting location updates", LOG_NAME);
			
			DebugLog.i(TAG, "Starting timer to keep track of elapsed time between good locations", LOG_NAME);
			if (timerSignalCheck == null) {
				timerSignalCheck = new Timer();
			}
			timerSignalCheck.scheduleAtFixedRate(new TimerTask() {
				// This runs on the Timer's own thread. Listeners therefore receive quality
				// callbacks from this thread as well as from the location callback thread.
				public void run() {
					timerSignalCheck();
				}
			}, new java.util.Date(),1000);
		}
		
		// Could not register a listener: log it and tell the listeners
		catch (IllegalArgumentException e) {
			DebugLog.i(TAG, "IllegalArgumentException: " + e.getMessage(), LOG_NAME);
			notifyFailed(e.getMessage());
		}
		catch (SecurityException e) {
			DebugLog.i(TAG, "SecurityException: " + e.getMessage(), LOG_NAME);
			notifyFailed(e.getMessage());
		}
		catch (RuntimeException e) {
			DebugLog.i(TAG, "RuntimeException: " + e.getMessage(), LOG_NAME);
		}
	}

	public void stopRun() {		
		// No need for locations - no matter what

		DebugLog.i(TAG, "stopUpdates called: ", LOG_NAME);
		this.gpsLocManager.removeUpdates(this);
		// Throws for apps targeting Android 12+; startRun() then never added the listener either.
		try {
			this.gpsLocManager.removeGpsStatusListener(this);
		}
		catch (UnsupportedOperationException e) {
			DebugLog.i(TAG, "UnsupportedOperationException: " + e.getMessage(), LOG_NAME);
		}

		// stop the timer
		if (timerSignalCheck != null) {
			timerSignalCheck.cancel();
			timerSignalCheck = null;
		}
	}



	private synchronized void timerSignalCheck() {
		// TODO: not sure what time interval we want to do this with
		// currently every 5 seconds
		
		timeSinceLastGoodLocation += 1;
		// The counter advances by 1 every second and only ever holds whole numbers, so the float
		// modulo is exact. The level drops every 5 ticks. From 100 it reaches 0 after 20 drops,
		// which is 100 s without a new location.
		if ( (timeSinceLastGoodLocation % 5) == 0 ) {
			// Reduces GPSSignalQualityLevel by 5 and notifies listeners every 5 seconds
			
			// normalize signal level at 100 if > 100
			if (GPSSignalQualityLevel > 100)
				GPSSignalQualityLevel = 100;

			GPSSignalQualityLevel -= 5;
			if (GPSSignalQualityLevel < 0)
				GPSSignalQualityLevel = 0;

			// notify listeners with the last location (if any) at this signal level
			if (gpsLocations.size() > 0) {
				notifyNewQualityLocationReading(getLastReading(), GPSSignalQualityLevel);
			}
			else {
				notifyNewQualityLocationReading(null, GPSSignalQualityLevel);
			}

		}
	}


	public synchronized void addListener(AndroidSensorLocationListener listener) {
		aryListeners.add(listener);
	}

	
	public synchronized void removeListener(AndroidSensorLocationListener listener) {
		aryListeners.remove(listener);		
	}
	
	
	void notifyFailed(String failure) {
		for (int i=0; i<aryListeners.size(); i++) {
			AndroidSensorLocationListener listener = aryListeners.get(i);
			if (listener != null) {
				listener.locationSensorDidReceiveError(failure);
			}
		}		
	}
	
	
	void notifyNewLocationReading(Location loc) {
		for (int i=0; i<aryListeners.size(); i++) {
			AndroidSensorLocationListener listener = aryListeners.get(i);
			if (listener != null) {
				listener.locationSensorDidReceiveReading(loc);
			}
		}
	}


	void notifyNewQualityLocationReading(Location loc, float quality) {
		for (int i=0; i<aryListeners.size(); i++) {
			AndroidSensorLocationListener listener = aryListeners.get(i);
			if (listener != null) {
				listener.locationSensorDidReceiveQualityReading(loc, quality, timeSinceLastGoodLocation);
			}
		}
	}



	// required to implement GPSDataInterface
	public float getAccumulatedDistanceInMiles() { 
		return UnitsUtil.metersToMiles(accumulatedDistanceInMeters);		
	}
	
	
	
	public void clearAccumulatedDistance() {	
		accumulatedDistanceInMeters = 0;	
	}
	

	
	public float getMph() {
		// this could return current mph, but really it returns average mph for last 3 seconds, if there were multiple whatever to average.  If there were no readings recently, then send back previous reading
		float mphToRet = -1;
		
		if (readingsSinceLastSnapshot > 0)     // still have a current good reading to average
		{
			mphToRet = calcAvgMphForRecentWindow();
			
			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 
			DebugLog.i(TAG, String.format("getMph (smoothing) : speed value: %f readings in last 3 secs:%d, %d readings in recent window", mphToRet, readingsSinceLastSnapshot, numReadingsInSmoothingWindow), LOG_NAME);
		}
		else if (readingsSinceLastSnapshot == 0 && (lastReadingPoorAccuracy == false))   // still had a recent good reading, so do the overall data window smoothing
		{
			mphToRet = calcAvgMphForRecentWindow();
			
			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 
			DebugLog.i(TAG, String.format("getMph (smoothing): speed value: %f no readings in last 3 secs, last was good accuracy, %d readings in recent window", mphToRet, numReadingsInSmoothingWindow), LOG_NAME);
		}
		else {
			// if we don't have any recent readings and the last reading was poor, average the smoothing window if it has readings
			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 
			if (numReadingsInSmoothingWindow > 0)
				mphToRet = calcAvgMphForRecentWindow();
			else
				mphToRet = -1;

			DebugLog.i(TAG, String.format("getMph (smoothing): speed value: %f no readings in last 3 secs, last was poor accuracy, %d readings in recent window", mphToRet, numReadingsInSmoothingWindow), LOG_NAME);
		}

		
		// Resetting here makes each call report the readings that arrived since the previous call.
		// getElevation() reads this counter without resetting it, so call it before getMph() to
		// see the same snapshot. getDebugString() also calls getMph() and therefore resets the
		// counter.
		readingsSinceLastSnapshot = 0;  // reset for next time created
		return mphToRet;
	}


	
	
	
	public float getElevation() {
		// this could return current elevation, but really it returns average elevation for last 3 seconds, if there were multiple whatever to average.  If there were no readings recently, then send back previous reading
		float elevationToRet = -999999;
		
		// Apply the smoothing from the past if there are still readings available, or the last reading was good
		if (readingsSinceLastSnapshot > 0) {
			elevationToRet = calcAvgElevationForRecentWindow();
			// The -999999 marker comes from calcAvgElevationForRecentWindow() when no included
			// reading has an altitude. In that case the last kept value is
			// reported instead.
			if (elevationToRet == -999999)
				elevationToRet = lastReasonableElevationReading;
			lastReasonableElevationReading = elevationToRet;

			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 

			DebugLog.i(TAG, String.format("getElevation (smoothing) : altitude value: %f readings in last 3 secs:%d, %d readings in recent window", elevationToRet, readingsSinceLastSnapshot, numReadingsInSmoothingWindow), LOG_NAME);
		}
		else if (readingsSinceLastSnapshot == 0 && lastReadingPoorAccuracy == false) {
			elevationToRet = calcAvgElevationForRecentWindow();
			lastReasonableElevationReading = elevationToRet;

			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 
			DebugLog.i(TAG, String.format("getElevation (smoothing): altitude value: %f no readings in last 3 secs, last was good accuracy, %d readings in recent window", elevationToRet, numReadingsInSmoothingWindow), LOG_NAME);
		}
		else {
			// last reading was poor, fall back to the last reasonable elevation
			elevationToRet = lastReasonableElevationReading;

			int numReadingsInSmoothingWindow = (int)getNumReadingsForRecentWindow(); 
			DebugLog.i(TAG, String.format("getElevation (smoothing): altitude value: %f no readings in last 3 secs, last was poor accuracy, %d readings in recent window", elevationToRet, numReadingsInSmoothingWindow), LOG_NAME);
		}
		
		return elevationToRet;
	}

	
	
	
	/**
	 * This is an alias of getMph(), which already resets the snapshot counter.
	 */
	public float getMphAndReset() {
		return getMph();				
	}
	
	
	
	
	public float minutesPerMile() {
		float minutesPerMile = 0;
		
		float distanceInMiles = UnitsUtil.metersToMiles(getDistanceForRecentWindow());
		
		float secondsPeriod = getSecondsForRecentWindow();
		
		if (distanceInMiles > 0) {
			// This uses the straight-line distance and the time span of the last readingsPerWindow
			// readings. For example, 0.5 mi over 300 s gives 5 / 0.5 = 10 min per mile. It returns
			// 0 when there is no distance.
			minutesPerMile = (secondsPeriod / 60) / distanceInMiles;
		}
		
		return minutesPerMile;
	}


	// alias, so clients can be more explicit their usage is resetting.  for now there is no difference
	public float minutesPerMileAndReset() {
		float mpmToReturn = minutesPerMile();
		return mpmToReturn;
	}



	public float getSecondsFromReadings() {
		float returnValue = 0;
		
		if (getNumberReadings() >= 2 ) {			
			// This spans from the oldest queued reading to the newest. It is 0 until two readings
			// are queued.
			Location firstReading = getReading(0);
			Location lastReading = getLastReading();
			
			Date firstDate = new Date(firstReading.getTime());
			float seconds = DateUtil.timeIntervalSinceDate(new Date(lastReading.getTime()), firstDate);
			
			returnValue = seconds;
		}
		
		return returnValue;
	}


	
	
	// for debugging purposes
	public String getInfoReading(int i) {
		String info = "";
		Location loc = getReading(i);

		if (loc != null) {
			info += String.format("lat:%.2f long:%.2f\n", loc.getLatitude(), loc.getLongitude());
			info += String.format("HAccurracy:%.2f\n", loc.getAccuracy());
			info += String.format("course:%.2f\n", loc.getBearing());
			info += String.format("api speed:%.2f\n\n", loc.getSpeed());

			// add the distance from the previous reading
			if (i > 0)
				info += String.format("distance :%.5f\n\n", getReading(i-1).distanceTo(loc));
		}
	
		return info;
	}
		
	
	public Location getLastReading() {
		if (gpsLocations.size() > 0)
			return gpsLocations.get(gpsLocations.size()-1);
		else 
			return null;
	}
	
	
	
	public int getNumberReadings() {
		return gpsLocations.size();
	}
	
	
	public Location getReading(int index) {
		return gpsLocations.get(index);
	}
	
	
	
	public int getNumberReadingsSinceLastSnapshot() {
		return readingsSinceLastSnapshot;
	}
	

	
	/**
	 * Does not reset on stop or start
	 */
	public int getTotalLocationReadings() {
		return totalLocationReadings;
	}
	

	
	public synchronized void addLocationReadingToQueue(Location newLoc, float distance) {
					
		totalLocationReadings++;
				
		readingsSinceLastSnapshot++;
		
		// TODO: might want to later try to average certain number of recent together
		// to calc avgSpeed and add to queue
		gpsLocations.add(newLoc);
		
	    
		// Listeners are notified before the distance is added. A listener that reads
		// getAccumulatedDistanceInMiles() inside the callback gets the total without this segment.
		notifyNewLocationReading(newLoc);

		accumulatedDistanceInMeters += distance;

	}
	
	
	
	public String getDebugString(){
		
		String toRetString = "";
		
		toRetString += String.format("tot distance(meters): %.2f\n", accumulatedDistanceInMeters);  
		toRetString += String.format("distance in block: %.2f\n", UnitsUtil.metersToMiles(getDistanceForRecentWindow()));
		toRetString += String.format("time in block: %.2f\n", getSecondsForRecentWindow());
		toRetString += String.format("mph: %.2f\n", getMph());
		toRetString += String.format("pace: %.2f\n", minutesPerMile());

		return toRetString;
	}
	
	
	
	public float getSecondsForRecentWindow() {
		float returnValue = 0;
		
		int numberReadings = getNumberReadings();
		
		if (numberReadings >= 2 ) {
			// This covers the last readingsPerWindow readings, so the default of 10 spans 9
			// intervals between the first and last reading. With fewer readings, it starts at
			// index 0.
			int firstReadingToUse = numberReadings - getReadingsPerWindow();
			if (firstReadingToUse < 0) 
				firstReadingToUse = 0;
			
			Location firstReading = getReading(firstReadingToUse);
			Location lastReading = getLastReading();
			
			Date firstDate = new Date(firstReading.getTime());
			float seconds = DateUtil.timeIntervalSinceDate(new Date(lastReading.getTime()), firstDate);
			
			returnValue = seconds;
		}
		
		return returnValue;
	}
	
	
	
	public float getDistanceForRecentWindow() {
		float returnValue = 0;
		
		int numberReadings = getNumberReadings();
		
		if (numberReadings >= 2 ) {			

			int firstReadingToUse = numberReadings - getReadingsPerWindow();
			if (firstReadingToUse < 0) 
				firstReadingToUse = 0;
			
			Location firstReading = getReading(firstReadingToUse);
			Location lastReading = getLastReading();

			float distance = firstReading.distanceTo(lastReading);
			
			returnValue = distance;
		}
		
		return returnValue;
	}
	
	
	public float getNumReadingsForRecentWindow() {
		int totalReadings = getNumberReadings();
		
		if (totalReadings == 0)
			return 0;
		
		int secondsPerWindow = getSecondsPerWindow();
		Date dateBeginningOfWindow = new Date();
		// The window start is now minus 15 s minus secondsPerWindow, which is 30 s by default. The
		// device clock is compared with the GPS fix times.
		DateUtil.addTimeInterval(dateBeginningOfWindow, -15000);
		DateUtil.addTimeInterval(dateBeginningOfWindow, -(secondsPerWindow*1000));
				
		int recordsToInclude = 0;
		
		for (int i=totalReadings-1; i>=0; i--) {
			Location loc = getReading(i);
			Date gpsDate = new Date( loc.getTime() );
			
			// This assumes the readings are queued in time order. The first reading older than the
			// window start ends the count.
			if (dateBeginningOfWindow.compareTo(gpsDate) > 0) 
				break;
			
			recordsToInclude++;
		}
				
		return recordsToInclude;  
	}
	
	
	public int getReadingsPerWindow() {
		return readingsPerWindow;
	}

	
	public void setReadingsPerWindow(int readingsPerWindow) {
		this.readingsPerWindow = readingsPerWindow;
	}

	
	public int getSecondsPerWindow() {
		return secondsPerWindow;
	}

	
	public void setSecondsPerWindow(int secondsPerWindow) {
		this.secondsPerWindow = secondsPerWindow;
	}

	
	public int getAccuracyInMeters() {
		return accuracyInMeters;
	}

	
	public void setAccuracyInMeters(int accuracyInMeters) {
		this.accuracyInMeters = accuracyInMeters;
		currentGpsAccuracyMeters = accuracyInMeters;
	}

	
	public void raiseGPSAccuracyFilter() {
		// TODO: maybe ramp this as well
		
		// only need to do this at low levels, don't need to be ramping up the high end
		if (accuracyInMeters >= 250) {
			return;
		}
		
		if (accuracyInMeters >= 100) {
			accuracyInMeters += LBS_ACCURACYFILTER_RAISEINCREMENT;
		}
		else {
			accuracyInMeters += LBS_ACCURACYFILTER_RAISEINCREMENT;
			DebugLog.i(TAG, String.format("accuracy filter raised to %d", accuracyInMeters), LOG_NAME);
		}
		
		currentGpsAccuracyMeters = accuracyInMeters;
	}

	
	public void setReasonableSpeedFilter(float speedFilter) {
		DebugLog.i(TAG, String.format("reasonability speed filter set to %f", speedFilter), LOG_NAME);
		reasonableSpeedFilter = speedFilter;
	}


	// gets last reading, and checks if it is there, and if it has location info in it
	public boolean haveGottenValidReading() {
		Location loc = getLastReading();
		// A fix lying exactly on the equator or the prime meridian is treated as having no
		// position.
		if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
			return true;
		}
		return false;
	}

	
	/**
	 * Returns true reading time is too long ago to be live
	 * @param newLocation
	 * @return
	 */
	public boolean isReadingFromPriorCache(Location newLocation) {
			// if this was the first location reading, and it was more than 1 hour ago, then we know it was a cached one, not live one
		if (gpsLocations.size() == 0) {
			Date firstLocationDate = new Date( newLocation.getTime() );
			if (DateUtil.timeIntervalSinceDate(new Date(), firstLocationDate) >= 3600) {
				return true;
			}
		}
		
		return false;
	}

	
	
	/**
	 * Checks whether the speed needed to move from the last good location to this one
	 * is below the reasonable speed filter (gps can act wild)
	 * @param distanceFromLastGoodLocationInMeters
	 * @return
	 */
	public boolean isDistanceToNewLocationHumanlyPossible(Location newLocation, float distanceFromLastGoodLocationInMeters ) {
		
		// This value is in hours, whatever the name says. The long millisecond gap is divided by
		// 1000 and then by 3600 in float math. For example, 5000 ms
		// becomes 5 s, which is 0.00139 h. The caller at 946 guarantees that lastGoodLocation is
		// non-null.
		float timeInSeconds = (newLocation.getTime() - lastGoodLocation.getTime())/1000f/60f/60f;
		float distanceMiles = UnitsUtil.metersToMiles(distanceFromLastGoodLocationInMeters);
		// If the fixes have the same time, the gap is 0 hours, so mph comes out
		// infinite or NaN. Either value fails the check below, so the reading is rejected.
		// Example: 100 m in 5 s is 0.0621 mi / 0.00139 h, about 44.7 mph, which passes the default
		// of 85.
		float mph = distanceMiles/timeInSeconds;
		
		DebugLog.i(TAG, "Distance in Miles this reading: " + distanceMiles, LOG_NAME);
		DebugLog.i(TAG, "MPH for this reading: " + mph, LOG_NAME);
		
		if (mph < reasonableSpeedFilter ) {
			return true;
		}
		
		DebugLog.i(TAG, String.format("discarded reading, mph of %f since last location > reasonability filter %f", mph,reasonableSpeedFilter), LOG_NAME);

		return false;
	}
	
	
	public float calcAvgMphForRecentWindow() {
		DebugLog.i(TAG, "calcAvgMphForRecentWindow()", LOG_NAME);

		int totalReadings = getNumberReadings();
		
		if (totalReadings <= 1)
			return 0;
		
		// calc based on readings for the current window
		
		int secondsPerWindow = getSecondsPerWindow();
		Date dateBeginningOfWindow = new Date();
		DebugLog.i(TAG, "dateBeginningOfWindow before: " + dateBeginningOfWindow.toString(), LOG_NAME);
		DateUtil.addTimeInterval(dateBeginningOfWindow, -15000);
		DateUtil.addTimeInterval(dateBeginningOfWindow, -(secondsPerWindow*1000));
		DebugLog.i(TAG, "dateBeginningOfWindow with window: " + dateBeginningOfWindow.toString(), LOG_NAME);
        
		
		int recordsToInclude = 0;
		
		// The loop walks back from the newest reading and stops at the first one older than the
		// window start. If exactly one reading is inside the window, the next older one is taken
		// as well, so there is a segment to measure. Example with a 30 s window and readings at
		// -40, -35 and -10 s: -10 and -35 are used and -40 stops the loop. With no reading inside
		// the window, nothing is included and the speed is 0.
		for (int i=totalReadings-1; i>=0; i--) {
			Location loc = getReading(i);
			Date gpsDate = new Date( loc.getTime() );
			
			if (dateBeginningOfWindow.compareTo(gpsDate) > 0) {
				
				if (recordsToInclude == 1) {
					DebugLog.i(TAG, "calcAvgMph : only one reading in window, so using one from before the window", LOG_NAME);
				}
				else {
					break;
				}
			}
			
			recordsToInclude++;
		}
		
		DebugLog.i(TAG, "recordsToInclude:" + recordsToInclude, LOG_NAME);
				
		// use the previous x readings during the window
		// if there was only one within this period, it also takes the one before the window
		int firstindex = totalReadings - recordsToInclude;
		
		if (firstindex < 0) firstindex = 0;

		DebugLog.i(TAG, String.format("GPSRunner: calcAvgMph : firstindex: %d out of total %d", firstindex, totalReadings), LOG_NAME);

		float distance = 0;
		float secondsTotal = 0;
		
		// Distance is summed segment by segment along the path. getDistanceForRecentWindow()
		// instead measures a straight line from the first reading to the last.
		for (int i=firstindex; i < totalReadings-1; i++) {
			Location loc1 = getReading(i);
			Location loc2 = getReading(i+1);
			
			if (loc1 != null && loc2 != null) {
				distance += UnitsUtil.metersToMiles(loc1.distanceTo(loc2));
								
				Date date1 = new Date(loc1.getTime()); 
				Date date2 = new Date(loc2.getTime()); 
				float seconds = DateUtil.timeIntervalSinceDate(date2, date1);
				
				secondsTotal += seconds;
								
				// print out the details of both locations if only two
				if (recordsToInclude == 2) {
					DebugLog.i(TAG, String.format("calcavgMPH : only 2 readings, 1st lat:%.2f long:%.2f 2nd lat:%.2f long:%.2f distance %.2f time %.2f",
													loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude(),
													distance, secondsTotal), LOG_NAME);
				}
			}			
		}
	
		DebugLog.i(TAG, "distanceInMiles:" + distance + "... timeInSeconds: " + secondsTotal, LOG_NAME);
		
		return calcMph(distance, secondsTotal);
	}

	
	public float calcAvgElevationForRecentWindow() {
		DebugLog.i(TAG, "calcAvgElevationForRecentWindow()", LOG_NAME);

		int totalReadings = getNumberReadings();
		
		if (totalReadings <= 1) {
	        Location currentLocation = getLastReading();
	        if (currentLocation != null && currentLocation.hasAltitude()) {
	        	return (float)currentLocation.getAltitude();
	        }
	        else {
	        	return -999999;
	        }
		}

		// calc based on readings for the current window

		int secondsPerWindow = getSecondsPerWindow();
		Date dateBeginningOfWindow = new Date();
		DebugLog.i(TAG, "dateBeginningOfWindow before: " + dateBeginningOfWindow.toString(), LOG_NAME);
		DateUtil.addTimeInterval(dateBeginningOfWindow, -15000);
		DateUtil.addTimeInterval(dateBeginningOfWindow, -(secondsPerWindow*1000));
		DebugLog.i(TAG, "dateBeginningOfWindow with window: " + dateBeginningOfWindow.toString(), LOG_NAME);


		int recordsToInclude = 0;

		for (int i=totalReadings-1; i>=0; i--) {
			Location loc = getReading(i);
			Date gpsDate = new Date( loc.getTime() );

			if (dateBeginningOfWindow.compareTo(gpsDate) > 0) {
				if (recordsToInclude == 1) {
					DebugLog.i(TAG, "calcAvgElevation : only one reading in window, so using one from before the window", LOG_NAME);
				}
				else {
					break;
				}
			}

			recordsToInclude++;
		}

		DebugLog.i(TAG, "recordsToInclude:" + recordsToInclude, LOG_NAME);

		// use the previous x readings during the window
		// if there was only one within this period, it also takes the one before the window
		int firstindex = totalReadings - recordsToInclude;
		if (firstindex < 0) firstindex = 0;

		DebugLog.i(TAG, String.format("GPSRunner: calcAvgElevation : firstindex: %d out of total %d", firstindex, totalReadings), LOG_NAME);

        int altitudeReadings = 0;

		float totalAltitude = 0;
		// This is the mean altitude over the included readings that have an altitude. Readings
		// without one are left out of both the sum and the count.
		for (int i=firstindex; i < totalReadings; i++) {
			Location loc = getReading(i);

			if (loc != null && loc.hasAltitude()) {
				totalAltitude += (float)loc.getAltitude();
                altitudeReadings++;
			}
		}

		DebugLog.i(TAG, "totalAltitude:" + totalAltitude + "... altitudeReadings: " + altitudeReadings, LOG_NAME);

		if (altitudeReadings == 0)
			return -999999;

		return totalAltitude / altitudeReadings;
	}

	
	
	
	
	public static int getDistanceInMilesBetween(Location loc1, Location loc2)
	{	
		float meters = loc1.distanceTo(loc2);
		// The result is truncated to whole miles, so 1.9 miles becomes 1.
		int miles  = (int)UnitsUtil.metersToMiles(meters);	
		return miles;
	}
	
	
	
	/**
	 * Simply checks if reading meets filter level, not whether it was reasonable to have moved that far since last location
	 * 
	 * @return boolean
	 */
	private boolean readingPassesHorizontalAccuracyFilter(float accuracyThisReading) {
		
		int accuracyThreshold = getAccuracyInMeters();
		DebugLog.i(TAG, "readingPassHorizontalAccuracyFilter() accuracyThresholdInMeters: " + accuracyThreshold, LOG_NAME);
		DebugLog.i(TAG, "readingPassHorizontalAccuracyFilter() accuracyThisReading: " + accuracyThisReading, LOG_NAME);

		if (accuracyThisReading <= accuracyThreshold) {
			return true;
		}
		
		return false;
	}
	

	
	/**
	 * Note: is called even if poor accuracy, reading will be reported back as being too low, so no problem
	 * 
	 * @param accuracyThisReading
	 */
	private void adjustHorizontalAccuracyFilter(float accuracyThisReading) {
		
		DebugLog.i(TAG, "adjustHorizontalAccuracyFilter(): accuracyThisReading: " + accuracyThisReading, LOG_NAME);

	    // there is no dynamic adjusting at the very low range, going to leave filter down there permanently
		
		// It has a limit on it's minimum, but if within range, then just shift it half way to the current reading
		float accuracyThreshold = getAccuracyInMeters();
		
		if (accuracyThreshold > LBS_ACCURACYFILTER_MIN ) {
			
			// if threshold is at least 2x the current reading, then lower it by taking avg of them
			if (accuracyThreshold >= 2*accuracyThisReading)
			{
				// The threshold moves halfway toward the reading and is clamped at 15. With
				// repeated 10 m readings it goes 50, 30, 20, 15. At 20, the condition 20 >= 2*10
				// still holds, giving 15. Once the threshold is at 15, the guard at 872 stops
				// further lowering.
				int newAccuracyThreshold = (int)((accuracyThreshold+accuracyThisReading)/2);
				
				if (newAccuracyThreshold < LBS_ACCURACYFILTER_MIN)
					newAccuracyThreshold = (int)LBS_ACCURACYFILTER_MIN;
				
				setAccuracyInMeters(newAccuracyThreshold);
				
				DebugLog.i(TAG, "adjustHorizontalAccuracyFilter() adjusting accuracy threshold to : " + newAccuracyThreshold, LOG_NAME);
			}
			else
			{
				DebugLog.i(TAG, "adjustHorizontalAccuracyFilter() not adjusting accuracy threshold", LOG_NAME);
			}
		}
	}

	
	
	
    
    /** 
     * Handles a new location: reports signal quality, then filters the reading by accuracy,
     * prior cache and reasonable speed before adding it to the queue.
     */
    public synchronized void onLocationChanged(Location loc) {
    	DebugLog.i(TAG, "onLocationChanged()", LOG_NAME);

    	// Quality is the threshold as a percentage of this reading's accuracy. A 50 m threshold
    	// with 25 m accuracy gives 200, and an accuracy of 0 gives infinity. Only
    	// timerSignalCheck() clamps the value to 100. The quality is sent before any filtering, so
    	// listeners also see readings that are later rejected.
    	GPSSignalQualityLevel = (100 * getAccuracyInMeters()) / loc.getAccuracy();
        notifyNewQualityLocationReading(loc, GPSSignalQualityLevel);

		long milliseconds = System.currentTimeMillis();

		// The flag is cleared before any checks run. The cache return at 934 therefore leaves it
		// false even though nothing is stored.
		lastReadingPoorAccuracy = false;

    	double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();

		if (loc.hasSpeed()) {
			float gpsSpeed = loc.getSpeed();
			DebugLog.i(TAG, "GPS Speed (m/s) = " + gpsSpeed, LOG_NAME);
		}


		// This branch rejects a reading only when it has no accuracy and both latitude and
		// longitude are out of range. Any other reading goes on to the cache, accuracy and speed
		// filters.
		if (!loc.hasAccuracy() && (latitude > 90 || latitude < -90) && (longitude > 180 || longitude < -180))
		{
			notifyFailed("gps bad accuracy");
			
			lastReadingPoorAccuracy = true;
			
			float accuracyThisReading = loc.getAccuracy();
			
			DebugLog.i(TAG, String.format("lat: %f long: %f accuracy %f accuracy check failed", loc.getLatitude(), loc.getLongitude(), accuracyThisReading), LOG_NAME);
		}

		else {
            // make sure the data was  not from a prior cached location from last time GPS was used on device, which likely has different accuracy
            if (isReadingFromPriorCache(loc)) {
            	return;
            }

            float accuracyThisReading = loc.getAccuracy();
            DebugLog.i(TAG, String.format("lat: %f long: %f accuracy %f", loc.getLatitude(), loc.getLongitude(), accuracyThisReading), LOG_NAME);

            // a dynamic adjustment to how tight accuracy threshold is
            adjustHorizontalAccuracyFilter(accuracyThisReading);

            if (readingPassesHorizontalAccuracyFilter(accuracyThisReading)) {

    	        // wait for a second location reading to arrive to try the humanly reasonable filter before adding the first location
    	        if (lastGoodLocation != null) {

    	            float distance = lastGoodLocation.distanceTo(loc);

    	        	// reasonability filter
    	            if ( isDistanceToNewLocationHumanlyPossible(loc, distance) == false ) {
    	                lastReadingPoorAccuracy = true;  // keeps getMph() and getElevation() from averaging over recent readings
    	                return;
    	            }

    	            addLocationReadingToQueue(loc, distance);
    	        }

    	        timeSinceLastGoodLocation = 0;
    	        lastGoodLocation = loc;
            }
	        else {
	            DebugLog.i(TAG, "discarded reading, poor accuracy", LOG_NAME);
				lastReadingPoorAccuracy = true;
	        }
    	}

		DebugLog.i(TAG, "TOTAL TIME TO PROCESS NEW LOCATION: " + (System.currentTimeMillis()-milliseconds) + " milliseconds", LOG_NAME);
    }

    
    
    
    public void onProviderDisabled(String provider) {
    	DebugLog.i(TAG, "LOCATIONLISTENER: onProviderDisabled(): " + provider, LOG_NAME);
    }
    
    
    
    public void onProviderEnabled(String provider) {
    	DebugLog.i(TAG, "LOCATIONLISTENER: onProviderEnabled(): " + provider, LOG_NAME);
    }
    
    
    
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	DebugLog.i(TAG, "LOCATIONLISTENER: onStatusChanged(): " + provider + " status = " + status + " Extras: " + extras, LOG_NAME);
    }
    
    
    public void onGpsStatusChanged(int event) 
    {
    	String stringToLog = "gps_status_changed " + event;

    	switch (event) {
    	case GpsStatus.GPS_EVENT_FIRST_FIX:

    		// Passing null makes the manager allocate a new GpsStatus on each call.
    		GpsStatus status = gpsLocManager.getGpsStatus(null); //null means uses current
    		int time = status.getTimeToFirstFix();

    		stringToLog = "gps_status_changed Gps Event First Fix: time to first = " + time;    	    		

    		break;

    	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

    		int numSatsVisible = 0;

    		GpsStatus gpsStatus = gpsLocManager.getGpsStatus( null );  //null means uses current

    		// Only satellites used in the current fix are counted, not every satellite in view.
    		for (GpsSatellite satellite : gpsStatus.getSatellites()) 
    		{
    			if (satellite.usedInFix()) 
    			{
    				numSatsVisible += 1;
    			}					
    		}

    		stringToLog = "gps_status_changed Event Satellite Status: num of sats = " + numSatsVisible;

    		break;

    	case GpsStatus.GPS_EVENT_STARTED:

    		stringToLog = "gps_status_changed Gps Event Started";
    		break;

    	case GpsStatus.GPS_EVENT_STOPPED:

    		stringToLog = "gps_status_changed Gps Event Stopped";
    		break;    	    	
    	}    	

    	DebugLog.i(TAG, "onGpsStatusChanged(): event = " + stringToLog);
    }
    

    
    /**
     * 
     * @param distance, in miles
     * @param secondsTotal
     * @return mph
     */
    public float calcMph(float distance, float secondsTotal)
    {
    	float mph = 0;
    	
    	// Example: 0.5 miles over 300 s is 0.0833 h, which gives 6 mph. A zero or negative time
    	// gives 0.
    	float timeInHours = secondsTotal/60/60;
    	
    	if (timeInHours > 0)
    	{
    		mph = (float)distance/timeInHours;
    	}
    	
    	return mph;
    }
	
	

	public interface AndroidSensorLocationListener {
		/**
		 * 
		 * @param loc 
		 * @param quality
		 * @param signalCheck
		 */
	    public void locationSensorDidReceiveQualityReading(Location loc, float quality, float signalCheck);	   

	    public void locationSensorDidReceiveReading(Location newLocation);

		public void locationSensorDidReceiveError(String errorMessage);
	}


}
