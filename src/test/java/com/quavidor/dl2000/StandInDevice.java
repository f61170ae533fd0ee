/*
 * Builds a UsbDevice with one HID-class interface holding an interrupt IN endpoint and an
 * interrupt OUT endpoint, then registers it with Robolectric's UsbManager shadow so the app can
 * find it. attach must run before the app looks for devices. grantPermission then sends the
 * broadcast the app waits for and runs the main looper so the receiver handles it before
 * returning.
 */
package com.quavidor.dl2000;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

/**
 * The stand-in DL2000 or ChronoVault: a USB device given to Robolectric's UsbManager, whose
 * permission answer is sent as the device's side would. Its connection is
 * ShadowDl2000UsbConnection.
 */
public final class StandInDevice {
	public static final int DL2000 = 0x1207;
	public static final int CHRONOVAULT = 0x1210;

	private StandInDevice() {
	}

	/** Plugs in a device with the given product id and grants the app's permission request. */
	public static UsbDevice attach(Context context, int productId) {
		// 0x81 has the direction bit set, so getDirection reports USB_DIR_IN and the connection
		// shadow serves reads on it; 0x01 is the OUT endpoint that writes go to.
		UsbEndpoint in = new UsbEndpoint(0x81, 3, 64, 1);
		UsbEndpoint out = new UsbEndpoint(0x01, 3, 64, 1);
		UsbInterface usbInterface = new UsbInterface(0, 0, "HID", 3, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		// Only productId differs between the two devices, and the product name string follows it.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B4, productId, 0, 0, 0,
				"Stand-in", productId == CHRONOVAULT ? "ChronoVault" : "DL2000", "1.0",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// true marks the device as already permitted in the shadow.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Sends the permission answer the app asked UsbManager for. */
	public static void grantPermission(Context context, UsbDevice device) {
		// The action must match the one the app's permission receiver listens for.
		context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Runs the main looper so the receiver has handled the grant before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
