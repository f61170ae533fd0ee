/*
 * Replaces UsbDeviceConnection.bulkTransfer under Robolectric with an in-memory device: OUT
 * transfers are copied into a written list and IN transfers are served from a FIFO queue. The
 * state is static and shared by every connection, and it is guarded by the class lock, so the
 * app's worker threads and the test thread can use it together. @Resetter lets Robolectric clear
 * it between tests, and tests call reset themselves to drop traffic from setup.
 */
package com.quavidor.dl2000;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The stand-in device's side of the USB connection: it records every packet the app writes and
 * answers each read with a packet queued for it, or with zeroes.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowDl2000UsbConnection extends ShadowUsbDeviceConnection {
	private static final List<byte[]> written = new ArrayList<>();
	private static final ArrayDeque<byte[]> toRead = new ArrayDeque<>();

	@Resetter
	public static synchronized void reset() {
		written.clear();
		toRead.clear();
	}

	/** Queues the packet that the next read returns. */
	public static synchronized void enqueueRead(byte[] packet) {
		toRead.add(packet);
	}

	/** Every packet written so far, in order. */
	public static synchronized List<byte[]> written() {
		// Returns a copy, so callers can iterate while the app keeps writing.
		return new ArrayList<>(written);
	}

	/** Whether some written packet equals the given bytes. */
	public static boolean wrote(int... packet) {
		byte[] bytes = new byte[packet.length];
		// Ints are cast to bytes, so 0x83 matches the byte -125; Arrays.equals also needs equal
		// length, so a prefix of a packet never matches.
		for (int i = 0; i < packet.length; i++) bytes[i] = (byte) packet[i];
		for (byte[] w : written()) if (Arrays.equals(w, bytes)) return true;
		return false;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (ShadowDl2000UsbConnection.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				byte[] packet = toRead.poll();
				// The region is zeroed first, so a short queued packet is padded with zeroes and
				// an empty queue yields all zeroes; the full length is always returned.
				Arrays.fill(buffer, offset, offset + length, (byte) 0);
				if (packet != null) System.arraycopy(packet, 0, buffer, offset, Math.min(length, packet.length));
				return length;
			}
			// Copied so that later reuse of the app's buffer cannot change the recorded packet.
			written.add(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The offset-less overload goes through the same logic with offset 0.
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
