package com.quavidor.dl2000;

import android.app.Application;
import android.content.IntentFilter;

import com.quavidor.dl2000.util.ServerComm;
import com.quavidor.dl2000.util.USBComm;

/**
 * Creates the shared USB and server helpers once per process and exposes them through static
 * getters.
 */
public class MyApplication extends Application {
	
	private static ServerComm serverComm;
	private static USBComm usbComm;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Make this available to all activities.
		usbComm = new USBComm(this);
		serverComm = new ServerComm(this);
		
		// To detect whenever any usb device has been *plugged out*.
      	IntentFilter filter = new IntentFilter();
      	filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
      	// Registered on the application context, so detach events arrive for the life of the
      	// process rather than of one activity.
      	registerReceiver(usbComm.usbReceiver, filter);          	            
	}

	public static ServerComm getServerComm() {
		return serverComm;
	}
	
	public static USBComm getUSBComm() {
		return usbComm;
	}
}
