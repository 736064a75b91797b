/*
 * Runs the sensors for a workout and feeds their readings to listeners. start stores the requested
 * sensor list, marks which devices serve which sensors and connects them, or in simulation mode
 * only stores the list, then schedules a repeating timer. Each timer tick is posted to a Handler
 * and, unless paused, either reads the active data from every device in the device list or emits
 * the next row of a built-in table, wrapping each batch in begin and end notifications. The stored
 * sensor list is shared state that the assignment, lookup and polling steps all read, so start
 * must run before sampling. stop cancels the timer and disconnects the devices.
 */
package com.elvalio.kit.sensors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.device.DeviceList;
import com.elvalio.kit.sensors.device.ElvalioDeviceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorService {
	private static final String TAG = "SensorService";
	
	private static Location lastKnownLocation;
	/**
	 * Result codes returned by start, startDevices and retrySensors; start also uses the not-ready
	 * code to decide whether sampling should run anyway.
	 */
	public static final int NDR_SUCCESS = 0;
	public static final int NDR_ERROR_DEVICE_NOT_READY = -1;
	public static final int NDR_ERROR_NO_SENSORS_ENABLED = -2;
	public static final int NDR_ERROR_ACCESSORY_CONNECTIONFAILED = -3;	
	/**
	 * Sampling period in seconds; it is also exposed through getReadingIntervalInSeconds.
	 */
	public static final int NDR_READING_INTERVAL_SECONDS = 3;
		
	float bikeWheelCircumferenceInFeet;
	/**
	 * Index of the next simulator table row; startSimulator resets it to 0 and
	 * generateNextSimulatorSequence wraps it after the last row.
	 */
	int currentSimulatorDataItem;
	/**
	 * Handed only to GPS-capable devices inside startDevices, so a change made after start does
	 * not reach devices that are already started; it stays 0 until the setter is called.
	 */
	float reasonableSpeedFilter;
	/**
	 * Listeners are called in registration order; the ArrayList allows duplicates, so a listener
	 * added twice is notified twice and removeListener drops only one entry.
	 */
	private List<SensorServiceListener> listeners = new ArrayList<SensorServiceListener>();	
	
	/**
	 * Null until start, startDevices or startSimulator stores the caller's list;
	 * assignActiveDevicesForSensors and getSensorForDeviceItem iterate it, so they throw
	 * NullPointerException before then.
	 */
	ArrayList<ActiveSensor> sensorsForWorkout;	
	DeviceConfig config;
	DeviceList deviceList;
    /**
     * Created with the service; stop cancels it and sets it to null, and scheduleSamplingTimer
     * creates a new one when needed.
     */
    Timer samplingTimer = new Timer();
    
    TimerTask samplingTask;    
    /**
     * Checked first in timerFunc; stop sets it, retrySensors sets it for the length of the retry,
     * and startDevices clears it.
     */
    boolean pause;
    /**
     * A Handler built without a Looper binds to the constructing thread, so the service must be
     * created on a thread that has a Looper, and every timerFunc call and sampling callback runs
     * on that thread.
     */
    final Handler mHandler = new Handler();    
    int timeLeftInExtendedPause;
    int allowedMissedPackets;
    int consecutivePacketsLost;
    
    /**
     * Counts devices rather than sensors: a disabled device that matches several sensors adds 1.
     */
    int numberOfDevicesNotReady = 0;
    

    public static Location getLastKnownLocation() {
		return lastKnownLocation;
	}

    /**
     * The service starts unpaused; no device is contacted until start.
     */
    public SensorService(Context context){    	
    	deviceList = new DeviceList(context);
    	config = DeviceConfig.getInstance(context);
    	pause = false;
    }
    
    public void addListener(SensorServiceListener toAdd) {
    	listeners.add(toAdd);
    }
    
    public void removeListener(SensorServiceListener toAdd) {
    	listeners.remove(toAdd);
    }
    
    /**
     * Opens one sampling batch, so listeners can treat the items that arrive between this call and
     * the matching end call as one reading.
     */
    public void notifyListenersOnBeginDataReceived(){
    	DebugLog.i(TAG, "notifyListenersOnBeginDataReceived()");
    	for (SensorServiceListener hl : listeners)
    		hl.onBeginDataReceived();
    }
    
    public void notifyListenersOnDataReceived(DeviceItem diDeviceItem){
    	DebugLog.i(TAG, "notifyListenersOnDataReceived()");
    	for (SensorServiceListener hl : listeners)
    		hl.onDataReceived(diDeviceItem);
    }
    
    public void notifyListenersOnEndDataReceived(){
    	DebugLog.i(TAG, "notifyListenersOnEndDataReceived()");
    	for (SensorServiceListener hl : listeners)
    		hl.onEndDataReceived();
    }
    
    /**
     * Worked cases: with three sensors and one disabled device, startDevices returns -1 with
     * numberOfDevicesNotReady 1, so sampling is still scheduled and -1 is returned; with a single
     * sensor, or with two devices not ready, -1 is returned and nothing is sampled. Simulation
     * mode always succeeds and starts sampling.
     */
    public int start(ArrayList<ActiveSensor> sensorsForWorkout){
    	// in simulation mode, don't try to start the sensors
    	int ret;
    	if(config.isSimulationMode()){
    		// simulation
    		startSimulator(sensorsForWorkout);
    		ret = NDR_SUCCESS;
    	}else{
    		ret = startDevices(sensorsForWorkout);
    	}
    	DebugLog.i(TAG, "startDevices(sensorsForWorkout) return code: " + ret);
    	if( ret == NDR_SUCCESS ){
    		this.scheduleSamplingTimer();
    	}
    	//if ret == -1 but only one of several devices was not ready, go ahead and sample anyway
    	if (ret == NDR_ERROR_DEVICE_NOT_READY && (sensorsForWorkout.size() > 1) && (numberOfDevicesNotReady == 1)) {
    		this.scheduleSamplingTimer();
    	}
    	return ret;
    }
    
    private void scheduleSamplingTimer(){
    	// Each call builds a new task; the task never samples directly but hands each tick to
    	// mHandler.
    	samplingTask = new TimerTask() {

            public void run() {
                // Thread.interrupted also clears the flag, so one interrupt skips a single tick
                // and later ticks post again.
                if (!Thread.interrupted()){
                	
                	// run the sampling on the handler's thread
                	mHandler.post(new Runnable() {
                        public void run() 
                        {
                           	// Runs on the Handler's thread rather than the Timer thread, so device
                           	// reads and listener callbacks stay on one thread.
                           	timerFunc();
                        }
                    });                	
                }
            }
        };
            
        // First run is immediate (delay 0), then every NDR_READING_INTERVAL_SECONDS × 1000 = 3000
        // ms. stop() cancels and clears samplingTimer; a cancelled java.util.Timer cannot be
        // scheduled again, so a new one is created here when needed.
        if (samplingTimer == null) samplingTimer = new Timer();
        samplingTimer.schedule(samplingTask, 0, NDR_READING_INTERVAL_SECONDS*1000);
        
    }
    
    /**
     * Each device whose connection type matches the sensor and that supports its type gets the
     * call, so more than one device can be asked to reconnect.
     */
    public void reconnectLostSensor(ActiveSensor sensor){    	
    	int deviceConnectionType;
    	int sensorType;
    	ElvalioDeviceInterface device = deviceList.getFirstDevice();
    	
    	for(;device != null; device = deviceList.getNextDevice()) {
    		deviceConnectionType = device.getConnectionType();
    		sensorType = sensor.getType();
	    	if (!((deviceConnectionType == sensor.getConnectionType())
	    			&& device.doesSupportSensorType(sensorType))) {
	    		continue;
	    	}
	    	DebugLog.i(TAG, "ElvalioDeviceInterface: retryingConnection()");
	    	device.reconnectLostSensor(sensor);
    	}
    }
    
    /**
     * Returns success in every case. A device is retried once for each workout sensor that matches
     * it, so a device serving two sensors gets retryConnection twice.
     */
    public int retrySensors(ArrayList<ActiveSensor> sensorsForWorkout){
    	
    	// Ticks that run during the retry skip polling.
    	pauseNetworkActivity(true);
    	
    	if(config.isSimulationMode()){
    		// simulation
    		pauseNetworkActivity(false);
    		return NDR_SUCCESS;
    	}
    	
    	int deviceConnectionType;
    	int sensorType;
    	ElvalioDeviceInterface device = deviceList.getFirstDevice();
    	
    	for(;device != null; device = deviceList.getNextDevice()) {
    		deviceConnectionType = device.getConnectionType();

    		// check if this device supports any of the enabled sensors
	    	for(ActiveSensor sensor: sensorsForWorkout){
	    		sensorType = sensor.getType();
	    		if (!((deviceConnectionType == sensor.getConnectionType())
	    			&& device.doesSupportSensorType(sensorType))) {
	    			continue;
	    		}
	    		DebugLog.i(TAG, "ElvalioDeviceInterface: retryingConnection()");
	    		device.retryConnection();
	    	} // end checking sensors
    	}
    	// Unpauses whatever the earlier value was, so calling this after stop leaves the pause
    	// flag cleared.
    	pauseNetworkActivity(false);
    	return NDR_SUCCESS;
    }
    
    public void pauseNetworkActivity(boolean pauseFlag){
    	// while paused, the sampling timer skips requesting data
    	DebugLog.i(TAG, "pauseNetworkActivity: " + pauseFlag);
    	pause = pauseFlag;    	
    }
    
    /**
     * Holds the same lock as requestDeviceData, so stop waits for a poll that is in progress
     * before cancelling and disconnecting.
     */
    public synchronized void stop(){
    	DebugLog.i(TAG, "stop() called: " );
    	// Set first so a tick that is already queued on the Handler returns without sampling.
    	pause = true;
        if (samplingTask != null){
        	DebugLog.i(TAG, "cancelling sampling task");
            samplingTask.cancel();
            samplingTask  = null;
        }      
        if (samplingTimer != null){
        	DebugLog.i(TAG, "cancelling sampling timer");
        	// purge drops cancelled tasks and cancel ends the timer thread; a cancelled
        	// java.util.Timer cannot take new tasks, which is why the field is cleared.
        	samplingTimer.purge();
            samplingTimer.cancel();
            samplingTimer = null;
        }
        // The simulator never connected anything, so in simulation mode only the timer is stopped.
        if (!config.isSimulationMode()){
        	DebugLog.i(TAG, "calling disconnect() on each device");
        	ElvalioDeviceInterface device = deviceList.getFirstDevice();
        	for(;device != null; device = deviceList.getNextDevice()) {
    			device.disconnect();
        	}
        }
    }
    
    /**
     * An empty list returns -2 before any device is touched, and then the pause flag is left
     * unchanged. Otherwise every device gathers the workout sensors whose connection type and
     * sensor type it accepts; a disabled device marks those sensors inactive, copies its error
     * info into them and is counted once as not ready.
     */
    public int startDevices(ArrayList<ActiveSensor> sensorsForWorkout){
    	
    	// Must be stored before assignActiveDevicesForSensors, which reads this field.
    	this.sensorsForWorkout = sensorsForWorkout;
    	// Reset per call, so the count describes only this start attempt.
    	numberOfDevicesNotReady = 0;
    	int activeSensorCount;
    	int deviceConnectionType;
    	int sensorType;
    	int numberOfActiveSensorsForDevice;
    	String deviceName;
    	int sensorConnectionType;
    	ElvalioDeviceInterface device;
    	
    	activeSensorCount = sensorsForWorkout.size();
    	
    	if (activeSensorCount <= 0) {
    		DebugLog.i(TAG, "No Sensors Enabled");
    		return NDR_ERROR_NO_SENSORS_ENABLED;
    	}
		
		// determine which devices are used for which sensors    	
    	assignActiveDevicesForSensors();
    	device = deviceList.getFirstDevice();
    	
    	// try to start every physical device for every sensor type for those set to active for each device.
    	// a device may be selected for both speed and cadence, or speed and distance.
    	// loop through all devices    	
    	for(;device != null; device = deviceList.getNextDevice()) {
    		deviceName = ((ElvalioDeviceInterface) device).getDeviceName();
    		DebugLog.i(TAG, "startDevices(): now processing " + deviceName);
        	// a connection can serve more than one sensor, so we check for every sensor that specified it
    		deviceConnectionType = ((ElvalioDeviceInterface)device).getConnectionType();
    		DebugLog.i(TAG, "startDevices(): deviceConnectionType: " + deviceConnectionType);
    		numberOfActiveSensorsForDevice = 0;
    		ArrayList<ActiveSensor> activeSensorsForDevice = new ArrayList<ActiveSensor>();
    		boolean foundSensorsForDevice = false;
    		boolean deviceNotReady = false;

    		ActiveSensor sensor;
    		// step through each active sensor defined for the workout
    		for ( int i = 0; i < activeSensorCount; i++ ){
    			sensor = sensorsForWorkout.get(i);
        		sensorType = sensor.getType();
        		DebugLog.i(TAG, "startDevices(): type: " + sensorType);
        		sensorConnectionType = sensor.getConnectionType();
        		DebugLog.i(TAG, "startDevices(): sensorConnectionType: " + sensorConnectionType);
	        	if ((deviceConnectionType != sensorConnectionType) ||
	        			(!((ElvalioDeviceInterface)device).doesSupportSensorType(sensorType))){
	        		DebugLog.i(TAG, "startDevices(): "+ deviceName + " DOES NOT support sensor: " + sensorConnectionType);
	        		continue;
	        	}
	        	//this device supports the sensor
	        	DebugLog.i(TAG, String.format("startDevices(): %s supports sensor %d", deviceName, sensorConnectionType));
	        	if (!((ElvalioDeviceInterface)device).isDeviceEnabled()){
	        		DebugLog.i(TAG, "startDevices: Device says physical device not paired/enabled");
	        		// device is disabled
	        		sensor.setIsActive(false); 
	        		sensor.setSensorErrorInfo(((ElvalioDeviceInterface)device).getErrorInfo());
	        		// count the devices that were not able to start
	        		if (!deviceNotReady) numberOfDevicesNotReady++;
	        		deviceNotReady = true;
	        		// The device is skipped; devices later in the list are still checked and
	        		// started.
	        		continue;
	        	}
	        	DebugLog.i(TAG, "startDevices: Physical device paired/enabled");
	        	
	        	foundSensorsForDevice = true;
	        	// The list and the count passed to startForWorkout always have the same size.
	        	activeSensorsForDevice.add(sensor);        	
        		numberOfActiveSensorsForDevice++;
    		} //end checking sensors for a device
    		DebugLog.i(TAG, "startDevices(): foundSensorsForDevice: " + foundSensorsForDevice);
    		// Devices that match no enabled sensor are neither started nor given the speed filter.
    		if (foundSensorsForDevice){
    			// The filter set through setReasonableSpeedFilter must be in place before start
    			// for it to reach the device here.
    			if (((ElvalioDeviceInterface)device).doesSupportGPS()) 
    				((ElvalioDeviceInterface)device).setReasonableSpeedFilter(reasonableSpeedFilter);
            	((ElvalioDeviceInterface)device).startForWorkout(activeSensorsForDevice, numberOfActiveSensorsForDevice);
    		}
    	} // end checking devices
   	
    	// Clears any pause, including one left by stop, before sampling is scheduled.
    	pauseNetworkActivity(false);
    	return numberOfDevicesNotReady > 0 ? NDR_ERROR_DEVICE_NOT_READY : NDR_SUCCESS;
    }
    
    public void setBikeWheelCircumferenceInFeet(float bikeWheelCircumferenceInFeet){
    	this.bikeWheelCircumferenceInFeet = bikeWheelCircumferenceInFeet;
    }
    
    
    /**
     * Stored and passed to GPS devices when they are started.
     * @param reasonableSpeedFilter
     */
    public void setReasonableSpeedFilter(float reasonableSpeedFilter){
    	this.reasonableSpeedFilter = reasonableSpeedFilter;
    }

    /**
     * Applies to the first GPS device only.
     */
    public void raiseGPSAccuracyFilter(){
    	ElvalioDeviceInterface gpsDevice;
    	
    	gpsDevice = this.deviceList.getFirstDevice();
    	for (; gpsDevice != null; gpsDevice = deviceList.getNextDevice()){
    		if (gpsDevice.doesSupportGPS()) break;
    	}    	
    	if(gpsDevice!=null)
    		gpsDevice.raiseGPSAccuracyFilter();
    	
    }
    
    /**
     * Applies to the first GPS device only.
     * @param gpsAccuracyFilterValue
     */
    public void setGPSAccuracyFilter(int gpsAccuracyFilterValue){
    	// Same search as raiseGPSAccuracyFilter: the first GPS-capable device gets the value, and
    	// nothing happens when there is none.
    	ElvalioDeviceInterface gpsDevice;
    	//lets get the first one off the device list
    	gpsDevice = this.deviceList.getFirstDevice();
    	for (; gpsDevice != null; gpsDevice = deviceList.getNextDevice()){
    		if (gpsDevice.doesSupportGPS()) break;
    	}    	
    	if(gpsDevice != null)
    		gpsDevice.setGPSAccuracyFilter(gpsAccuracyFilterValue);
    }

    /**
     * Applies to the first GPS device only.
     * @param gpsSmoothingWindowValue
     */
    public void setGPSSmoothingWindow(int gpsSmoothingWindowValue){
    	// Same first-GPS-device search; later GPS devices keep their own window.
    	ElvalioDeviceInterface gpsDevice;
    	//lets get the first one off the device list
    	gpsDevice = this.deviceList.getFirstDevice();
    	for (; gpsDevice != null; gpsDevice = deviceList.getNextDevice()){
    		if (gpsDevice.doesSupportGPS()) break;
    	}    	
    	if(gpsDevice != null)
    		gpsDevice.setGPSSmoothingWindow(gpsSmoothingWindowValue);
    }
    
    // called when devices are started
    public void assignActiveDevicesForSensors(){
    	
    	DebugLog.i(TAG, "assignActiveDevicesForSensors()");
    	ElvalioDeviceInterface diDevice;
    	boolean foundActiveDevice;
    	int deviceConnectionType;
    	// Throws if sensorsForWorkout is still null, so this must follow startDevices storing the
    	// list.
    	int activeSensorCount = sensorsForWorkout.size();
    	
    	// be sure all sensors are unassigned to a device
    	diDevice = deviceList.getFirstDevice();
    	for(;diDevice != null;){
        	diDevice.setBPMActive(false);
    		diDevice.setCadenceActive(false);
    		diDevice.setSpeedActive(false);
    		diDevice.setDistanceActive(false);
    		diDevice.setPowerActive(false);
    		diDevice.setFootPodActive(false);
    		diDevice.setLocationActive(false);
    		diDevice = deviceList.getNextDevice();
    	}
    	
    	// heart rate sensor; the last one in the list wins
    	foundActiveDevice = false;
    	// A -1 placeholder that is read only when a matching sensor was found.
    	deviceConnectionType = -1;
    	for (int i = 0; i < activeSensorCount; i++){
    		ActiveSensor activeSensor = sensorsForWorkout.get(i);
    		if (activeSensor.getType() != 1) continue;
    		foundActiveDevice = true;
    		deviceConnectionType = activeSensor.getConnectionType();
    	}
    	if(foundActiveDevice){
    		// heart monitor is active - find it in the registry and enable it
    		diDevice = deviceList.getFirstDevice();
			for(;diDevice != null; diDevice = deviceList.getNextDevice()) {
				if (diDevice.getConnectionType() == deviceConnectionType) {
					diDevice.setBPMActive(true);
					DebugLog.i(TAG, "activeDevicesForSensors: BPM active");
				}else{
					diDevice.setBPMActive(false);
				}
			}    	    	
    	}
    	
    	// speed/cadence, footpod or gps sensor. 
    	for (int i = 0; i < activeSensorCount; i++){
    		ActiveSensor activeSensor = sensorsForWorkout.get(i);
    		int type = activeSensor.getType();
    		if (!(type == 3 || 
    				type == 5 || 
    				type == 6 ||
    				type == 7)) continue;
    		deviceConnectionType = activeSensor.getConnectionType();
    		diDevice = deviceList.getFirstDevice();
    		for(;diDevice != null; diDevice = deviceList.getNextDevice()) {
				if (diDevice.getConnectionType() == deviceConnectionType) {
					diDevice.setSpeedActive(true);
					diDevice.setDistanceActive(true);
					DebugLog.i(TAG,String.format("activeDevicesForSensors: speed active from speed, speedcadence, footpod or gps conntype = %d", 
							deviceConnectionType));
				}  
    		}
		}    	
    	// Foot pod assignment; unlike heart rate, the break below makes the first type 6 sensor
    	// decide the connection type.
    	foundActiveDevice = false;
    	deviceConnectionType = -1;
    	for (int i = 0; i < activeSensorCount; i++){
    		ActiveSensor activeSensor = sensorsForWorkout.get(i);
    		int type = activeSensor.getType();
    		if (!(type == 6))
    				continue;
    		foundActiveDevice = true;
    		deviceConnectionType = activeSensor.getConnectionType();
			break;
    	}
    	if(foundActiveDevice){
    		// foot pod is active - find it in the registry and enable it
    		diDevice = deviceList.getFirstDevice();
			for(;diDevice != null; diDevice = deviceList.getNextDevice()) {
				if (diDevice.getConnectionType() == deviceConnectionType) {
					diDevice.setFootPodActive(true);
					DebugLog.i(TAG, "activeDevicesForSensors: footpod active");
				}else{
					diDevice.setFootPodActive(false);
				}
			}    	    	
    	}
    	
    	// The connection type found here is not used below; location goes to every device that
    	// supports it.
    	foundActiveDevice = false;
    	deviceConnectionType = -1;
    	for (int i = 0; i < activeSensorCount; i++){
    		ActiveSensor activeSensor = sensorsForWorkout.get(i);
    		int type = activeSensor.getType();
    		if (!(type == 7))
    				continue;
    		foundActiveDevice = true;
    		deviceConnectionType = activeSensor.getConnectionType();
			break;
    	}
    	if(foundActiveDevice){

    		//because we've cleared all sensor assignments, we're not going to worry about the connection id of the GPS sensor 
    		diDevice = deviceList.getFirstDevice();
			for(;diDevice != null; diDevice = deviceList.getNextDevice()) {
				if (diDevice.doesSupportLocation()) {
					DebugLog.i(TAG, "activeDevicesForSensors: GPS Location active");
					diDevice.setLocationActive(true);
				}else{
					diDevice.setLocationActive(false);
				}
			}    	    	
    	}    	    	
    }
    
    /**
     * The pause check comes first, so a paused or stopped service does no work on a tick.
     */
    void timerFunc() {    	
    	if(pause) return;
    	if(config.isSimulationMode()){
    		generateNextSimulatorSequence();
    	}else{
    		requestDeviceData();
    	}
    }
    
    /**
     * Picks a sensor type from the item's class and returns the first workout sensor of that type,
     * or null with an error log. A SpeedItem resolves to type 7 only on connection type 1; on any
     * other connection it keeps -1, which no sensor in the usual lists matches, so for example a
     * SpeedItem on connection 2 gets null. BPMItem always maps to type 1 and LocationItem to type
     * 7, whatever the connection.
     */
    ActiveSensor getSensorForDeviceItem(DeviceItem item, int connectionType) {
    	int sensorType = -1;
    	
    	if (item instanceof SpeedItem) {
    		if (connectionType == 1) {
        		sensorType = 7;
    		}
    	}
    	else if (item instanceof BPMItem) {
    		sensorType = 1;
    	}
    	else if (item instanceof LocationItem) {
    		sensorType = 7;
    	}
    	DebugLog.i(TAG, "getSensorForDeviceItem() sensor type: " + sensorType);
    	ActiveSensor sensor = null;
    	for (ActiveSensor activeSensor : sensorsForWorkout) {
    		if (activeSensor.getType() == sensorType) {
    			sensor = activeSensor;
    			break;
    		}
    	}
    	if (sensor == null) {
    		DebugLog.e(TAG, "Sensor is null. Active Sensors does not have a sensor for this device item."+item+" with connection type: "+connectionType);
    	}
    	return sensor;
    }
    
    /**
     * Holds the same lock as stop. Begin and end are sent even when no device is active. For each
     * device the reads go in a fixed order: heart rate, then speed, then location. The BPM and
     * speed items are used without a null check, and the attached sensor may be null.
     */
    synchronized void requestDeviceData() {    
    	DebugLog.i(TAG, "requestDeviceData()");
    	notifyListenersOnBeginDataReceived();
    	ElvalioDeviceInterface device = deviceList.getFirstDevice();
    	for(;device != null;){
    		int connectionType = device.getConnectionType();
			
			if(device.isBPMActive()){
				DebugLog.i(TAG, String.format("Device %d says active for heart rate data",((ElvalioDeviceInterface)device).getConnectionType()));
				BPMItem bpmItem = device.getBPM();
				bpmItem.setSensor(getSensorForDeviceItem(bpmItem, connectionType));
	    		notifyListenersOnDataReceived(bpmItem);
	    	}
    		if(device.isSpeedActive()){
				DebugLog.i(TAG, String.format("Device %d says active for speed data",((ElvalioDeviceInterface)device).getConnectionType()));
				SpeedItem speedItem = device.getSpeed();
				speedItem.setSensor(getSensorForDeviceItem(speedItem, connectionType));
	    		notifyListenersOnDataReceived(speedItem);    				
    		}
	    	if(device.isLocationActive()){    		
	    		DebugLog.i(TAG, String.format("Device %d says active for location data",((ElvalioDeviceInterface)device).getConnectionType()));
	    		LocationItem l = device.getLocation();
	    		// A null LocationItem is skipped for both the sensor lookup and the notification.
	    		if (l != null) l.setSensor(getSensorForDeviceItem(l, connectionType));
	    		Location coord;
		  		if (l !=null) { 
		  	 		if (l.getCurrentCoordinate()!=null) { 
		  	 			double dLat = l.getCurrentCoordinate().getLatitude();
		  	 			double dLon = l.getCurrentCoordinate().getLongitude(); 
		  	 			DebugLog.i(TAG,"requestDeviceData(): received LocationItem from an AndroidDevice");
		  	 			
		  	 		DebugLog.i(TAG,"requestDeviceData(): Latitude: " + dLat + " Longitude: " + dLon );
		  	 		}
		  	 		else {
		  	 			// A missing coordinate is replaced by an out-of-range one, so listeners
		  	 			// always get a non-null coordinate and can tell it apart from a real
		  	 			// position.
		  	 			coord = new Location("");
		  	 			coord.setLatitude(-91); //out-of-range marker; valid lat/long max is 90/180
		  	 			coord.setLongitude(-181);
		  	 			l.setCurrentCoordinate(coord);
		  	 		}
		  	 	}  
		  	 	
	    		if (l != null) {
	    			// Set on every location item before it is sent, whatever the device's distance
	    			// flag says.
	    			l.distanceActive = true;
	    			notifyListenersOnDataReceived(l);
	    		}
	    	}
	    	device = deviceList.getNextDevice();
    	}
    	
    	notifyListenersOnEndDataReceived();
    }

	/**
	**  Returns the sensors configured for the current workout.
	**/
	public ArrayList<ActiveSensor> getActiveSensors () {
		// Returns the stored reference, which is the list the caller passed to start, so changes
		// through it affect later lookups; it is null before start.
		return sensorsForWorkout;
	}
  	
  	/**
  	 * Resets playback to the first row and stores the sensors for getSensorForDeviceItem; no
  	 * device is contacted.
  	 */
  	void startSimulator(ArrayList<ActiveSensor> sensorsForWorkout){
  		currentSimulatorDataItem = 0;
  		this.sensorsForWorkout = sensorsForWorkout;
  		if(sensorsForWorkout.size() <= 0) return;
    	
    }
  	
  	// generates a sequence of numbers to simulate a short workout session
  	// columns used: 0 heart rate, 2 speed, 5 distance, 6 latitude, 7 longitude
  	void generateNextSimulatorSequence() {
     	
  		double [][] data = {{90,  70,  3, 100,6, 1/360D, 40.2500, -74.0500},{90,  70,  3, 100,6, 1/360D, 40.2501, -74.0500},
  				{92,  70,  3, 100,6, 1/360D, 40.2502, -74.0500},{93,  71,  3, 100,6, 1/360D, 40.2503, -74.0500},
  				{92,  72,  5, 100,6, 1/360D, 40.2504, -74.0500},{93,  73,  5, 100,5, 1/360D, 40.2504, -74.0500},
  				{94,  74,  5, 100,5, 1/360D, 40.2504, -74.0500},{96,  75,  5, 100,5, 1/360D, 40.2504, -74.0500},
  				{98,  76,  5, 100,5, 1/360D, 40.2504, -74.0500},{100, 77,  5, 100,5, 1/360D, 40.2504, -74.0500},
  				{102, 78,  5, 100,4, 1/360D, 40.2504, -74.0500},{104, 79,  5, 100,4, 1/360D, 40.2504, -74.0500},
  				{106, 80,  6, 100,4, 1/360D, 40.2504, -74.0500},{108, 81,  6, 100,4, 1/360D, 40.2504, -74.0500},
  				{110, 82,  6, 100,4, 1/360D, 40.2504, -74.0500},{112, 83,  6, 100,5.6, 1/360D, 40.2504, -74.0500},
  				{114, 84,  6, 100,5.6, 1/360D, 40.2504, -74.0500},{116, 85,  6, 100,5.6, 1/360D, 40.2504, -74.0500},
  				{117, 86,  7, 100,5.6, 1/360D, 40.2504, -74.0500},{120, 87,  7, 100,5.6, 1/360D, 40.2504, -74.0500},
  				{122, 88,  7, 100,6, 1/360D, 40.2504, -74.0500},{124, 89,  7, 100,6, 1/360D, 40.2501, -74.0500},
  				{126, 90,  7, 100,6, 1/360D, 40.2502, -74.0500},{128, 91,  7, 100,6, 1/360D, 40.2503, -74.0500},
  				{130, 92,  7, 100,6, 1/360D, 40.2504, -74.0500},{132, 93,  7, 100,6, 1/360D, 40.2504, -74.0500},
  				{134, 94,  7, 100,6, 1/360D, 40.2504, -74.0500},{136, 95,  7, 100,6, 1/360D, 40.2504, -74.0500},
  				{138, 96,  7, 100,6, 1/360D, 40.2504, -74.0500},{140, 97,  9, 100,6, 1/360D, 40.2504, -74.0500},
  				{142, 98,  9, 100,6, 1/360D, 40.2504, -74.0500},{144, 99,  9, 100,6, 1/360D, 40.2504, -74.0500},
  				{146, 100, 9, 100,6, 1/360D, 40.2504, -74.0500},{148, 100, 9, 100,6, 1/360D, 40.2504, -74.0500},
  				{150, 100, 9, 100,6, 1/360D, 40.2504, -74.0500},{152, 100, 9, 100,6, 1/360D, 40.2504, -74.0500},
  				{154, 100, 9, 100,6, 1/360D, 40.2504, -74.0500},{156, 100, 10,100,6, 1/360D, 40.2504, -74.0500},
  				{158, 100, 10,100,6, 1/360D, 40.2504, -74.0500},{160, 100, 10,100,6, 1/360D, 40.2504, -74.0500},
  				{160, 100, 10,100,6, 1/360D, 40.2504, -74.0500},{160, 98,  10,100,6, 1/360D, 40.2501, -74.0500},
  				{160, 96,  10,100,6, 1/360D, 40.2502, -74.0500},{160, 94,  10,100,6, 1/360D, 40.2503, -74.0500},
  				{160, 92,  10,100,6, 1/360D, 40.2504, -74.0500},{160, 90,  10,100,6, 1/360D, 40.2504, -74.0500},
  				{158, 88,  10,100,6, 1/360D, 40.2504, -74.0500},{156, 86,  5, 100,6, 1/360D, 40.2504, -74.0500},
  				{154, 84,  5, 100,6, 1/360D, 40.2504, -74.0500},{152, 82,  5, 100,6, 1/360D, 40.2504, -74.0500},
  				{150, 80,  5, 100,6, 1/360D, 40.2504, -74.0500},{148, 78,  5, 100,6, 1/360D, 40.2504, -74.0500},
  				{146, 76,  5, 100,6, 1/360D, 40.2504, -74.0500},{144, 74,  3, 100,6, 1/360D, 40.2504, -74.0500},
  				{144, 72,  3, 100,6, 1/360D, 40.2504, -74.0500},{142, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},
  				{140, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},{138, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},
  				{136, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},{130, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},
  				{126, 70,  3, 100,6, 1/360D, 40.2504, -74.0500},{122, 70,  2, 100,6, 1/360D, 40.2504, -74.0500},
  				{120, 70,  2, 100,6, 1/360D, 40.2504, -74.0500},{114, 70,  2, 100,6, 1/360D, 40.2504, -74.0500},
  				{110, 70,  2, 100,6, 1/360D, 40.2504, -74.0500},{100, 70,  2, 100,6, 1/360D, 40.2504, -74.0500},
  				{94,  70,  2, 100,6, 1/360D, 40.2504, -74.0500}
	  			};
  		
  		
  		// publish the datapoint to anyone listening.
  		notifyListenersOnBeginDataReceived();
    	ActiveSensor sensor;
  		BPMItem b = new BPMItem();
  		b.setDataValue((float) data[currentSimulatorDataItem][0]);
    	// getSensorForDeviceItem ignores the connection type for BPM items; it affects only speed
    	// items.
    	int bpmConnectionType = 2;
    	sensor = getSensorForDeviceItem(b, bpmConnectionType);
  		// A default ActiveSensor stands in when no workout sensor matches, so simulated items
  		// never carry a null sensor.
  		b.setSensor(sensor == null ? new ActiveSensor() : sensor);

  		
  		notifyListenersOnDataReceived(b);
  		
  		SpeedItem s = new SpeedItem();
  		s.setDataValue((float) data[currentSimulatorDataItem][2]);
    	// Connection type 1 is what lets the speed item resolve to a type 7 sensor; any other
    	// value would leave it with the default sensor.
    	int speedConnectionType = 1;
    	sensor = getSensorForDeviceItem(s, speedConnectionType);
  		s.setSensor(sensor == null ? new ActiveSensor() : sensor);

  		notifyListenersOnDataReceived(s);

    	LocationItem l = new LocationItem();
  		l.setDistanceActive(true);
  		// The location item's value comes from column 5, kept separate from the coordinates in
  		// columns 6 and 7.
  		l.setDataValue((float) data[currentSimulatorDataItem][5]);
  		Location coord = new Location("");
    		coord.setLatitude(data[currentSimulatorDataItem][6]);
    		coord.setLongitude(data[currentSimulatorDataItem][7]);
    		l.setCurrentCoordinate(coord);
    	int footPodConnectionType = 1;
    	sensor = getSensorForDeviceItem(l, footPodConnectionType);
  		l.setSensor(sensor == null ? new ActiveSensor() : sensor);

  		notifyListenersOnDataReceived(l);
          
        notifyListenersOnEndDataReceived();

  		// Wraps to 0 after the last row, so playback loops for as long as sampling runs.
  		currentSimulatorDataItem++;
  		if(currentSimulatorDataItem >= data.length)
  			currentSimulatorDataItem = 0;
  	}
  	
  	public static int getReadingIntervalInSeconds(){
    	return NDR_READING_INTERVAL_SECONDS;
    }
  	
  	/**
  	 * When driven by the sampling timer, the three callbacks arrive on the Handler's thread in
  	 * begin, data, end order, with zero or more data calls per batch.
  	 */
  	public interface SensorServiceListener
	{
  		abstract void onBeginDataReceived();    	
  		abstract void onDataReceived(DeviceItem di);
  		abstract void onEndDataReceived();  		
	}

}
