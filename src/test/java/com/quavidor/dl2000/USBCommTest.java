package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavidor.dl2000.util.DLMessage;
import com.quavidor.dl2000.util.USBComm;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USBCommTest {

	@Test
	public void aBurstSetsUpTheRadioRegistersFirst() {
		Harness.startAdmin(StandInDevice.DL2000);
		MyApplication.getUSBComm().SingleByteBurst(USBComm.PAGERBELL, false);
		List<byte[]> written = ShadowDl2000UsbConnection.written();
		assertEquals(4, written.size());
		assertArrayEquals(bytes(0x82, 0x0f, 0x27), written.get(0));
		assertArrayEquals(bytes(0x82, 0x01, 3), written.get(1));
		assertArrayEquals(bytes(0x82, 0x02, 0x40), written.get(2));
		assertArrayEquals(bytes(0x86, 3, 14, 0x04), written.get(3));
	}

	@Test
	public void transmitStrengthFollowsTheCountryAndFlavor() {
		String[][] cases = { { "USA", "lite", "5" }, { "THA", "pro", "7" }, { "DEU", "lite", "2" }, { "FRA", "pro", "3" },
				{ "CAN", "pro", "0" } };
		for (String[] c : cases) {
			USBComm usb = new USBComm(null);
			usb.enforceCountryLimitations(c[0], c[1]);
			assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), usb.getMaxTxStrength());
		}
	}

	@Test
	public void aTimerLengthIsSplitIntoItsUnits() {
		Harness.startAdmin(StandInDevice.CHRONOVAULT);
		long day = 24 * 3600_000L;
		MyApplication.getUSBComm().setOrbTimer(30 * day + 2 * 7 * day + 3 * day + 4 * 3600_000L + 5 * 60_000L + 6_000L);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x84, 1, 6, 5, 4, 3, 2, 1, 0));
		MyApplication.getUSBComm().setDemoMode(true);
		assertEquals("00-00-00-00-00-00", MyApplication.getUSBComm().getOrbUniqueId());
	}

	@Test
	public void remoteCommandsAreRefusedOverTheSpeedLimitOrWhenUnknown() {
		Harness.startAdmin(StandInDevice.DL2000);
		USBComm usb = MyApplication.getUSBComm();
		MainActivity.isOverSafetySpeedLimit = true;
		try {
			assertEquals("Message ignored - over safety speed limit!",
					usb.forwardSingleMessage(new DLMessage("owner", "7", "shock_3", "", "", "", "")));
		} finally {
			MainActivity.isOverSafetySpeedLimit = false;
		}
		assertTrue(ShadowDl2000UsbConnection.written().isEmpty());
		assertEquals("Invalid command", usb.forwardSingleMessage(new DLMessage("owner", "7", "explode", "", "", "", "")));

		usb.setDemoMode(true);
		assertEquals("Command not sent", usb.forwardSingleMessage(new DLMessage("owner", "7", "call", "", "", "", "")));
		assertTrue(ShadowDl2000UsbConnection.written().isEmpty());
	}
}
