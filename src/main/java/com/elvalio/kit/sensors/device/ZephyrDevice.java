package com.elvalio.kit.sensors.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.FootPodDistanceItem;
import com.elvalio.kit.sensors.dataelement.FootPodSpeedItem;
import com.elvalio.kit.sensors.dataelement.FootPodStrideCountItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;

import java.util.ArrayList;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class ZephyrDevice implements ElvalioDeviceInterface {
    
	private final static String TAG = "ZephyrDevice";
	
	BTClient zephyrClient;
	ConnectedListener connListener;
	private BluetoothDevice mDevice;
	private BluetoothAdapter mBluetoothAdapter;
    
    // Boolean for each of these sensor types
    boolean powerActive, bpmActive, speedActive, distanceActive, cadenceActive, footPodActive, locationActive;

    boolean connected = false;
    boolean hasReceivedSensorData = false;
    
    private static final int HEART_RATE = 0x100;
    private static final int INSTANT_SPEED = 0x101;
    private static final String HEART_RATE_KEY = "hr_key";
    private static final String INSTANT_SPEED_KEY = "instant_speed_key";
    
    int zephyrHeartRate = 0;
    double zephyrInstantSpeed = 0;
    
    private volatile boolean disconnected = false;
        
    /**
     * With no Looper given, this Handler is bound to the thread that constructs ZephyrDevice, so
     * the two fields below are written on that thread rather than on the Bluetooth threads that
     * send the messages.
     */
    private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			// the data sent through bundle is got here as a msg 
			// check what type of data
			switch(msg.what){
			// The HEART_RATE and INSTANT_SPEED codes and their bundle keys must match what
			// ConnectedListener sends; any other code is ignored.
			case HEART_RATE:
				//update the heart_rate
				zephyrHeartRate = msg.getData().getInt(HEART_RATE_KEY);
				DebugLog.i(TAG, "Zephyr Heart Rate Info is " + zephyrHeartRate);
				break;
			case INSTANT_SPEED:
				//update the instant_speed
				zephyrInstantSpeed = msg.getData().getDouble(INSTANT_SPEED_KEY);
				DebugLog.i(TAG, "Zephyr Speed Info is: " + zephyrInstantSpeed);
				break;
			default:
				break;
			}
		}
	};
    
    public ZephyrDevice(Context context) {
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Initializes a Bluetooth adapter.
    }
    
    /**
     * This only checks that Bluetooth is on. It does not open a link; it just sets connected so
     * callers may proceed.
     */
    public boolean connectAccessory() {
    	DebugLog.i(TAG, "connectAccessory() called:");
    	// Ensures Bluetooth is enabled on the device.
    	if (!mBluetoothAdapter.isEnabled()) {
    		connected = false;
    		errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled_please_enable);
            return false;
        }
    	connected = true;
        return true;
    }
    
    
	
    // Make sure bluetooth is present and turned on.
    public boolean isDeviceEnabled() {
    	// Both checks can set errorInfo. When the adapter is null, the second check is skipped, so
    	// errorInfo then holds the not-supported message.
    	boolean status = true;
    	if (mBluetoothAdapter == null) {
    		DebugLog.i(TAG, "BLUETOOTH NOT SUPPORTED ON THIS DEVICE!");
    		errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_supported_on_this_device);
    		status = false;
    	}
    	
    	if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
    		DebugLog.i(TAG, "Bluetooth not enabled");
    		errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled);
    		status = false;
    	}
    	return status;
    }
    
    String errorInfo;
    public String getErrorInfo() {
    	return errorInfo;
    }
    
    @Override
    public void startForWorkout(ArrayList<ActiveSensor> sensors, int workoutOptions) {
    	DebugLog.i(TAG, "startForWorkout");
    	if (sensors == null)
    		return;
    	for (int ii=0; ii < sensors.size(); ii++) {
    		ActiveSensor sensor = sensors.get(ii);
    		// Type 1 is the heart rate sensor
    		if (sensor.getType() == 1) {
    			mDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
    			connect();
    		}
    	}
    }
    
    public void connect() {
    	DebugLog.i(TAG, "connect() : running connection in a thread");
		new Thread(new Runnable() {
			public void run() {
			    	// Retries every 2 seconds until a client reports connected or disconnect()
			    	// sets the volatile flag. Only reconnectLostSensor clears the flag, so otherwise
			    	// after disconnect() this loop exits at once.
			    	while(!disconnected && zephyrClient == null) {
				        //Instantiate the Zephyr object; it connects outside the lock, so disconnect() does not wait for it
				    	BTClient client = new BTClient(mBluetoothAdapter, mDevice.getAddress());
				synchronized(ZephyrDevice.this) {
				    	if(disconnected || zephyrClient != null) {
				    		client.Close();
				    		break;
				    	}
				    	zephyrClient = client;
				    	
				    	//Register the listener for connection. Connection events will be captured by this listener
				    	connListener = new ConnectedListener(mHandler);
				    	zephyrClient.addConnectedEventListener(connListener);
			
				        //If genuine Zephyr device, it will proceed
				        if(zephyrClient.IsConnected()) {
				        	DebugLog.i(TAG, "Starting Connection");
				        	
				        	//Start I/O threads on the streams
				        	zephyrClient.start();
				        } else {
				        	DebugLog.e(TAG, "Unable To Connect");
				        	// Nulling the client is what keeps the loop going for another attempt.
				        	zephyrClient = null;
				        	try {
				        		// Wait 2 seconds, and try again
								ZephyrDevice.this.wait(2000);
							} catch (InterruptedException e) { /* Do nothing */ }
				        }
			    	}
		    	}
			}
		}).start();
    }
    
    public void disconnect() {
    	DebugLog.i(TAG, "disconnect() called:");
    	disconnected = true;
    	// The client is closed, both references are dropped and connected ends false.
    	synchronized(ZephyrDevice.this) {
    		if( zephyrClient != null) {
    			// Remove the listeners from the Zephyr so that nothing else occurs
    			zephyrClient.removeConnectedEventListener(connListener);
    			
		    	//Clean up
	    		// Clean up I/O streams
			    zephyrClient.Close();
		    	// Null the connListener variable
		    	connListener = null;
		    	
		    	//Cleanup references explicitly
		    	zephyrClient = null;
    		}
    	}
    	connected = false;
    }    
    
    public boolean isConnected() {
    	return connected;
    }
    
    public boolean hasReceivedSensorData() {
    	return hasReceivedSensorData;
    }
    
    public int getConnectionType() {
    	return 5;
    }    
    public void retryConnection() {
    	DebugLog.i(TAG, "retryConnection()");
    }
    
    /**
     * The flag disconnect() sets is cleared again, so the new connect() keeps trying.
     */
    public void reconnectLostSensor(ActiveSensor sensor) {
    	DebugLog.i(TAG, "reconnectLostSensor()");
    	disconnect();
    	hasReceivedSensorData = false;
    	disconnected = false;
    	connect();
    }
    
    // Check to see if a time period has passed where we have not received data.
    private static final long MAXIMUM_TIME_BETWEEN_PACKETS = 12000;  // 12 seconds
    static long lastPacketReceivedTime; // Time the last packet was received
    
    /**
     * lastPacketReceivedTime is static and starts at 0, so until the first packet arrives the gap
     * is huge and the heart rate is forced to 0. For example, a packet at t and a poll at t+13000
     * gives 13000 > 12000, so the heart rate is zeroed.
     */
    private void checkZephyrConnectionStatus() {
        //Check if timer expired.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastPacket = currentTime - lastPacketReceivedTime;

        if (timeSinceLastPacket > MAXIMUM_TIME_BETWEEN_PACKETS) {
            // No packets have been received in max time, assume zephyr disconnected.
            DebugLog.i(TAG, "Zephyr packet has not been received within last " + MAXIMUM_TIME_BETWEEN_PACKETS/1000L + " seconds. Connection Lost!");
            zephyrHeartRate = 0;
        }
    }
    
    // Data collection from sensor
    public void setBPMActive(boolean value) {
    	bpmActive = value;
    }    
    public void setCadenceActive(boolean value) {
    	cadenceActive = value;
    }
    public void setSpeedActive(boolean value) {
    	speedActive = value;
    }
    public void setPowerActive(boolean value) {
    	powerActive = value;
    }            
    
    // Data collection from algorithmic sensors
    public void setFootPodActive(boolean value) {
    	footPodActive = value;
    }
    public void setDistanceActive(boolean value) {
    	distanceActive = value;
    }
    public void setLocationActive(boolean value) {
    	locationActive = value;
    }    

    // Data Collection
    public boolean isBPMActive() {
    	return bpmActive;
    }
    public boolean isCadenceActive() {
    	return cadenceActive;
    }    
    public boolean isSpeedActive() {
    	return speedActive;
    }
    public boolean isPowerActive() {
    	return powerActive;
    }       

    // Data Collection
    public boolean isFootPodActive() {
    	return footPodActive;
    }
    public boolean isDistanceActive() {
    	return distanceActive;
    }
    public boolean isLocationActive() {
    	return locationActive;
    }    
    	
    // Update data from sensor by polling
    public SpeedItem getSpeed() {
    	return null;
    }
    public PowerItem getPower() {
    	return null;
    }
    /**
     * A reading above 0 marks the device as connected and as having sent data. A 0 reading leaves
     * both flags as they were. Until the 12 second gap passes, the last heart rate is returned
     * again unchanged.
     */
    public BPMItem getBPM() 	{
    	BPMItem item = new BPMItem();
    	checkZephyrConnectionStatus();
    	int bpm = zephyrHeartRate;
    	if (bpm > 0) {
    		connected = true;
    		hasReceivedSensorData = true;
    	}
        DebugLog.i(TAG, "BPM: " + bpm);
    	item.setDataValue(bpm);
    	return item;
    }    
    public CadenceItem getCadence() {
    	return null;
    }
    public FootPodSpeedItem getFootPodSpeed() {
    	return null;
    }
    public FootPodDistanceItem getFootPodDistance() {
    	return null;
    }
    public FootPodStrideCountItem getFootPodStrideCount() {
    	return null;
    }
    public LocationItem getLocation() {
    	return null;
    }
        
    // Status and Control of Sensor
    public boolean doesSupportLocation() { return false; }
    public boolean doesSupportSpeed() { return false; }
    public boolean doesSupportBPM() { return true; }
    public boolean doesSupportPower() { return false; }
    public boolean doesSupportCadence() { return false; }
    public boolean doesSupportFootPodSpeed() { return false; }
    public boolean doesSupportFootPodDistance() { return false; }
    public boolean doesSupportFootPodStrideCount() { return false; }
    public boolean doesSupportGPS() { return false; }
    
    public String getDeviceName() { return "ZephyrDevice"; }

    public int getConnectionState() { return 0; }
    
    /**
     * Only type 1 is accepted, which matches the only type that startForWorkout connects.
     */
    public boolean doesSupportSensorType(int type) { 
    	if (type == 1)
    		return true;
    	else
    		return false;
    }       

    @Override
    public void raiseGPSAccuracyFilter() {}

    @Override
    public void setBikeWheelCircumferenceInFeet(float circumference) {}

    @Override
    public void setGPSAccuracyFilter(int filter) {}

    @Override
    public void setGPSSmoothingWindow(int window) {}

    @Override
    public void setReasonableSpeedFilter(float speed) {}

    /**
     * Being static, the listener holds no reference to ZephyrDevice. It passes readings only
     * through the handler it is given.
     */
    private static class ConnectedListener extends ConnectListenerImpl {
    	/**
    	 * Only packets with this message ID are parsed for heart rate and speed.
    	 */
    	private static final int HR_SPD_DIST_PACKET = 0x26;
        private ConnectListenerImpl.HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();
        private Handler handler;
		public ConnectedListener(Handler handler) {
			super(handler, null);
			this.handler = handler;
		}
		
		@Override
        public void Connected(ConnectedEvent<BTClient> eventArgs) {
            DebugLog.i(TAG, "Connected to " + eventArgs.getSource().getDevice().getName());
            //Use this object to enable or disable the different Packet types
            ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
            //Registering the packet listener
            _protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
            	@Override
                public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
            		// Every packet refreshes the timestamp, whatever its ID, so packets of other
            		// types also keep the heart rate from being zeroed by
            		// checkZephyrConnectionStatus.
            		lastPacketReceivedTime = System.currentTimeMillis();
                    ZephyrPacketArgs msg = eventArgs.getPacket();
                    if (HR_SPD_DIST_PACKET == msg.getMsgID()) {
                        byte [] DataArray = msg.getBytes();
                        
                        int HRate = HRSpeedDistPacket.GetHeartRate(DataArray);
                        // Masking keeps the value in 0..255, so a byte read as negative, such as
                        // -76, becomes 180.
                        HRate = HRate & 0xFF;  // Heart rate is unsigned 8-bit
                        
                        Message text1 = handler.obtainMessage(HEART_RATE);
                        Bundle b1 = new Bundle();
                        b1.putInt(HEART_RATE_KEY, HRate);
                        text1.setData(b1);
                        handler.sendMessage(text1);
                        
                        // The speed goes in its own bundle. The handler reads only
                        // INSTANT_SPEED_KEY for it.
                        double instantSpeed = HRSpeedDistPacket.GetInstantSpeed(DataArray);
                        Message text2 = handler.obtainMessage(INSTANT_SPEED);
                        Bundle b2 = new Bundle();
                        b2.putDouble(INSTANT_SPEED_KEY, instantSpeed);
                        text2.setData(b2);
                        handler.sendMessage(text2);                        
                    }
                }
            });
        }		
	}
}
