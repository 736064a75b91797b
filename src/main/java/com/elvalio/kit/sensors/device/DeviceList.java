/*
 * Builds the ordered list of device backends: AndroidDevice, BTDevice and ZephyrDevice always, and
 * BLEDevice only when the LE support check passes. It walks that list with one shared cursor:
 * getFirstDevice resets it to 0, and each getNextDevice advances it and returns null past the end.
 */
package com.elvalio.kit.sensors.device;

import android.content.Context;

import com.elvalio.kit.bluetooth.BluetoothLeService;

import java.util.ArrayList;

public class DeviceList {
	
	private ArrayList<ElvalioDeviceInterface> devices;
	private int iterator;
	
	public DeviceList(Context context) {

		devices = new ArrayList<ElvalioDeviceInterface>();
		iterator = 0;
		
		generateDeviceList(context);
	}

	public void generateDeviceList(Context context){

		addDevice(new AndroidDevice(context));
		addDevice(new BTDevice(context));
		addDevice(new ZephyrDevice(context));

		if(BluetoothLeService.checkStandardLeSupport(context)) {
			addDevice(new BLEDevice(context));
		}
	}
	
	public void addDevice(ElvalioDeviceInterface device){
		devices.add(device);
	}
	
	public ElvalioDeviceInterface getFirstDevice(){

		iterator = 0;
		if(!devices.isEmpty()){
			return devices.get(0);
		}
		
		return null;
	}
	
	public ElvalioDeviceInterface getNextDevice(){
		iterator++;
		// With four devices, the third getNextDevice after getFirstDevice gives iterator 3 and
		// returns index 3. The fourth gives 4 >= 5, which is false, so it returns null. Without
		// getFirstDevice, the first call returns index 1.
		if(devices.size() >= (iterator+1)){
			return devices.get(iterator);
		}
		return null;
	}

}
