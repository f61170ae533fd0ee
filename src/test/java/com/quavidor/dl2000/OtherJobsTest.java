/*
 * Covers the smaller features: approved SMS numbers saved through a dialog, the debug screen's
 * buttons, the shake service that sends pulses, the ongoing notification that reopens the remote,
 * and a dialog that copies text to the clipboard. Tests that need the device start from
 * Harness.startAdmin, so bursts() and sent() count only what the feature under test wrote. Dialogs
 * are found by tag through Harness.dialog, which idles first so that showing them has completed.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.click;
import static com.quavidor.dl2000.Harness.dialog;
import static com.quavidor.dl2000.Harness.press;
import static com.quavidor.dl2000.Harness.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

	@Test
	public void approvedSmsNumbersAreSavedAndShown() {
		MainActivity main = Harness.startMain();
		shadowOf(main).clickMenuItem(R.id.action_change_sms);
		DialogFragment sms = dialog(main, "SMSDialogFragment");
		int[] fields = { R.id.et_sms_1, R.id.et_sms_2, R.id.et_sms_3 };
		// Field i gets a number ending in i, so the third field holds the number ending in 2.
		for (int i = 0; i < 3; i++) ((EditText) sms.getView().findViewById(fields[i])).setText("+3160000000" + i);
		press(sms, R.id.sdl__positive_button);
		// The positive button saves each field to preferences, the third under "sms3".
		assertEquals("+31600000002", PreferenceManager.getDefaultSharedPreferences(main).getString("sms3", ""));

		shadowOf(main).clickMenuItem(R.id.action_change_sms);
		sms = dialog(main, "SMSDialogFragment");
		// Reopening the dialog fills its fields from the saved values.
		assertEquals("+31600000001", ((EditText) sms.getView().findViewById(R.id.et_sms_2)).getText().toString());
	}

	@Test
	public void debugButtonsSayWhichWasClicked() {
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		int[] buttons = { R.id.btn_debug_1, R.id.btn_debug_2, R.id.btn_debug_3, R.id.btn_debug_4, R.id.btn_debug_5,
				R.id.btn_debug_6, R.id.btn_debug_7, R.id.btn_debug_8, R.id.btn_debug_9, R.id.btn_debug_10 };
		// The expected texts, in button order, are exactly as the activity writes them; each click
		// replaces the previous text.
		String[] words = { "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eigth", "Ninth", "Tenth" };
		for (int i = 0; i < buttons.length; i++) {
			click(debug, buttons[i]);
			assertEquals(words[i] + " button clicked",
					((TextView) debug.findViewById(R.id.debug_textview)).getText().toString());
		}
	}

	private static void shake(SensorManager sensors, Sensor accelerometer, long startNanos) {
		// Six readings of 15 on the x axis, 60 ms apart in nanosecond timestamps, so one shake
		// spans 300 ms of sensor time from startNanos.
		for (int i = 0; i < 6; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { 15, 0, 0 }).setTimestamp(startNanos + i * 60_000_000L).build());
		}
	}

	@Test
	public void shakeSendsOneLowPulseASecondWhileEnabled() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must be registered before the service is created, so the service can
		// find it.
		shadowOf(sensors).addSensor(accelerometer);
		// started again while it runs, as AdminActivity does on each create
		ServiceController<ShakeSensorService> running = Robolectric.buildService(ShakeSensorService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		// The second startCommand must leave one running service, which has gone to the foreground
		// with its ongoing notification.
		ShakeSensorService service = running.get();
		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		assertEquals("Shake to shock mode active", shadowOf(ongoing).getContentTitle());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Shaking sends pulses only while this preference is true.
		prefs.edit().putBoolean("shakePulseEnabled", true).commit();
		// Robolectric's clock starts at 0, a moment that counts as a shake just heard.
		Harness.idleFor(1001);
		// Shakes at 0 s and 1 s of sensor time, with the looper clock at 1001 ms, send only one
		// burst, the one-byte payload 0x01.
		shake(sensors, accelerometer, 0);
		shake(sensors, accelerometer, 1_000_000_000L);
		assertEquals(1, Harness.bursts().size());
		assertTrue(sent(0x01));

		Harness.idleFor(1001);
		shake(sensors, accelerometer, 2_000_000_000L);
		assertEquals(2, Harness.bursts().size());

		// After the preference is turned off, a shake one looper second later sends nothing, so
		// the count stays at 2.
		prefs.edit().putBoolean("shakePulseEnabled", false).commit();
		Harness.idleFor(1001);
		shake(sensors, accelerometer, 3_000_000_000L);
		assertEquals(2, Harness.bursts().size());
		running.destroy();
		// Destroying the service must release the wake lock it took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void ongoingNotificationReopensTheRemote() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		// updateNotification posts notification id 1, flagged only as ongoing, with the given
		// text.
		a.updateNotification("DL2000", "Remote session active");
		Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags);
		assertEquals("Remote session active", shadowOf(n).getContentText());

		// The notification's saved intent builds a new AdminActivity; after a pause and resume,
		// its back stack has one entry and shows BasicFunctionsFragment.
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		AdminActivity reopened = Robolectric.buildActivity(AdminActivity.class, reopen).setup().pause().resume().get();
		Harness.idle();
		assertEquals(1, reopened.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(reopened.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BasicFunctionsFragment);
	}

	@Test
	public void widgetDialogCopiesItsText() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		// show needs the activity and the fragment currently in content_frame.
		ChronovaultWidgetDialogFragment.show(a, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		DialogFragment widget = dialog(a, "ChronovaultWidgetDialogFragment");
		String text = ((TextView) widget.getView().findViewById(R.id.chronovault_widget_text)).getText().toString();
		// The positive button copies the dialog's text to the clipboard and dismisses it, so a
		// later lookup by its tag gives null.
		press(widget, R.id.sdl__positive_button);
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(dialog(a, "ChronovaultWidgetDialogFragment"));
	}
}
