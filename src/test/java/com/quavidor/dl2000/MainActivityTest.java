/*
 * Checks how MainActivity reacts to an attached device and how it reads server replies. The attach
 * tests go through StandInDevice, and ShadowDl2000UsbConnection records the packets MainActivity
 * writes while it opens the device. parseMessages is called directly as a static method, with no
 * activity built.
 */
package com.quavidor.dl2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.quavidor.dl2000.util.DLMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void dl2000AttachOpensBasicFunctions() {
		UsbDevice device = StandInDevice.attach(RuntimeEnvironment.getApplication(), StandInDevice.DL2000);
		MainActivity main = Harness.startMain();
		// Granting permission makes MainActivity open the device, write its set-up packets and
		// start the next activity.
		StandInDevice.grantPermission(main, device);

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("deviceType", 0));
		// The last byte is given as 5 | 0x28, which is 0x2D.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x82, 0x00, 0x30));
		assertTrue(ShadowDl2000UsbConnection.wrote(0x82, 0x03, 5 | 0x28));

		ActivityController<AdminActivity> admin = Robolectric.buildActivity(AdminActivity.class, next).setup();
		assertNotNull(admin.get().findViewById(R.id.btn_pulse1));
		// a rotation keeps the one screen
		admin.recreate();
		// After recreate the fragment manager holds exactly one fragment, so the screen's fragment
		// is not added a second time on top of the restored one.
		assertEquals(1, admin.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void chronoVaultAttachOpensTheChronoVaultScreen() {
		AdminActivity admin = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof ChronovaultSettingsFragment);
		assertNotNull(admin.findViewById(R.id.btn_chronovault_engage_timer));
	}

	@Test
	public void pingRepliesAreReadIntoMessages() {
		// ERRORCODE 0 and a JSON array inside MESSAGES, with trailing spaces, give one message;
		// its comment, absent from the JSON, reads as an empty string.
		List<DLMessage> messages = MainActivity.parseMessages("<ERRORCODE>0</ERRORCODE><MESSAGES>[{\"sender\": \"Mistress\","
				+ " \"sender_id\": \"7\", \"action\": \"boxtimer\", \"param\": \"m\", \"param2\": \"5\"}]</MESSAGES>   ");
		assertEquals(1, messages.size());
		DLMessage message = messages.get(0);
		assertEquals("Mistress 7 boxtimer m 5", message.sender + " " + message.sender_id + " " + message.action + " "
				+ message.param + " " + message.param2);
		assertEquals("", message.comment);
		// A nonzero error code, plain error text and truncated JSON each give an empty list rather
		// than an exception.
		assertTrue(MainActivity.parseMessages("<ERRORCODE>1</ERRORCODE>").isEmpty());
		assertTrue(MainActivity.parseMessages("Unable to retrieve web page. URL may be invalid.").isEmpty());
		assertTrue(MainActivity.parseMessages("<MESSAGES>[{\"sender\": </MESSAGES>").isEmpty());
	}
}
