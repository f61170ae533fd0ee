/*
 * Robolectric tests that start AdminActivity through Harness with StandInDevice.DL2000, click its
 * views and check the frames written to ShadowDl2000UsbConnection through Harness.sent, along with
 * checked states, preferences, dialogs and the fragment shown in content_frame.
 * ShadowDl2000UsbConnection.reset clears what has been written, so a test resets just before a
 * click whose frame it checks.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.click;
import static com.quavidor.dl2000.Harness.dialog;
import static com.quavidor.dl2000.Harness.idle;
import static com.quavidor.dl2000.Harness.press;
import static com.quavidor.dl2000.Harness.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicFunctionsTest {

	/**
	 * The cast means every mode button must be a CheckableRelativeLayout.
	 */
	private static boolean checked(AdminActivity a, int id) {
		return ((CheckableRelativeLayout) a.findViewById(id)).isChecked();
	}

	private static Fragment shown(AdminActivity a) {
		// Idles first so that pending fragment transactions have run before the lookup.
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void everyButtonSendsItsCommand() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		// Each pair is a button and the first byte expected from one click. Buttons listed twice
		// toggle, so their second click is expected to send the second byte.
		int[][] buttons = { { R.id.btn_reset, 0x00 }, { R.id.btn_freeze, 0x23 }, { R.id.btn_freeze, 0x24 },
				{ R.id.btn_pager, 0x04 }, { R.id.btn_pulse1, 0x01 }, { R.id.btn_pulse2, 0x02 },
				{ R.id.btn_pulse3, 0x03 }, { R.id.btn_timer1, 0x11 }, { R.id.btn_timer2, 0x12 },
				{ R.id.btn_timer3, 0x13 }, { R.id.btn_timer, 0x10 }, { R.id.btn_arousal1, 0x09 },
				{ R.id.btn_arousal2, 0x0A }, { R.id.btn_arousal3, 0x0B }, { R.id.btn_arousal, 0x10 },
				{ R.id.btn_psa, 0x19 }, { R.id.btn_psa, 0x1A }, { R.id.btn_canine, 0x14 }, { R.id.btn_canine, 0x18 } };
		for (int[] button : buttons) {
			// Cleared for each button so sent only sees this click's frame; otherwise a byte from
			// an earlier button could pass the check.
			ShadowDl2000UsbConnection.reset();
			click(a, button[0]);
			assertTrue("button " + a.getResources().getResourceEntryName(button[0]), sent(button[1]));
		}
		// arousal2 was clicked once in the loop; one more click is expected to leave the toggle's
		// label reading Disable.
		click(a, R.id.btn_arousal2);
		assertEquals("Disable", ((TextView) a.findViewById(R.id.tv_arousal_toggle)).getText().toString());
	}

	@Test
	public void modesToggleSurviveARestartFreezeAndReset() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		click(a, R.id.btn_psa);
		click(a, R.id.btn_canine);
		click(a, R.id.btn_manner_mode);
		click(a, R.id.btn_shake_pulse);
		assertTrue(checked(a, R.id.btn_psa) && checked(a, R.id.btn_canine) && checked(a, R.id.btn_manner_mode)
				&& checked(a, R.id.btn_shake_pulse));
		// Turning on shake pulse is expected to start ShakeSensorService.
		assertEquals(ShakeSensorService.class.getName(),
				shadowOf(a).getNextStartedService().getComponent().getClassName());

		// Manner mode adds its bit to the pulse commands.
		ShadowDl2000UsbConnection.reset();
		click(a, R.id.btn_pulse1);
		// 0x01 | 0x04 = 0x05, the pulse1 byte with the manner bit added.
		assertTrue(sent(0x05));

		// A separate AdminActivity built from scratch must show psa and manner mode checked, so
		// these states outlive the activity.
		AdminActivity restarted = Robolectric.buildActivity(AdminActivity.class).setup().get();
		assertTrue(checked(restarted, R.id.btn_psa) && checked(restarted, R.id.btn_manner_mode));

		click(restarted, R.id.btn_freeze);
		// The first freeze clears psa and shake pulse but keeps manner mode; the second one brings
		// psa back.
		assertFalse(checked(restarted, R.id.btn_psa) || checked(restarted, R.id.btn_shake_pulse));
		assertTrue(checked(restarted, R.id.btn_manner_mode));
		click(restarted, R.id.btn_freeze);
		assertTrue(checked(restarted, R.id.btn_psa));

		click(restarted, R.id.btn_reset);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertFalse(checked(restarted, R.id.btn_psa) || checked(restarted, R.id.btn_canine)
				|| checked(restarted, R.id.btn_shake_pulse));
		// Each default is the opposite of the expected value, so a missing key fails the assertion
		// rather than passing it.
		assertFalse(prefs.getBoolean("psaModeEnabled", true) || prefs.getBoolean("shakePulseEnabled", true));
		assertTrue(prefs.getBoolean("mannerModeEnabled", false));
	}

	@Test
	public void leashModeNeedsADefaultLeashThenPings() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		click(a, R.id.btn_leash);
		// With no defaultLeash stored, the click only shows a SimpleDialogFragment and leash mode
		// stays off.
		assertNotNull(dialog(a, "SimpleDialogFragment"));
		assertFalse(checked(a, R.id.btn_leash));

		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("defaultLeash", "leash_preset2").commit();
		click(a, R.id.btn_leash);
		assertTrue(checked(a, R.id.btn_leash));
		// The frame is expected to start with 0x1F, followed by the values of leash_preset2.
		assertTrue(sent(0x1F, 30, 27, 20, 15, 0));

		// Every grace period a ping goes out at the leash's transmit strength.
		Harness.idleFor(15 * 380);
		assertTrue(sent(0x21));
		// 0x28 | 3 evaluates to 0x2B.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x82, 0x03, 0x28 | 3));

		// A third click turns leash mode off with 0x20 and unchecks the button.
		click(a, R.id.btn_leash);
		assertTrue(sent(0x20));
		assertFalse(checked(a, R.id.btn_leash));
	}

	@Test
	public void silentCommandListSendsThePickedCommand() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		click(a, R.id.btn_silent_command);
		ListView list = (ListView) dialog(a, "ListDialogFragment").getView().findViewById(R.id.sdl__listview);
		// Ten commands are listed; clicking position 2 is expected to send 0x1B followed by that
		// index.
		assertEquals(10, list.getCount());
		list.performItemClick(null, 2, 2);
		assertTrue(sent(0x1B, 2));
	}

	@Test
	public void longPressYesOpensTheMatchingSettingsScreen() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		// safetyTestCompleted is stored before any button is held.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("safetyTestCompleted", true).commit();
		Object[][] cases = { { R.id.btn_pulse2, PulseSettingsFragment.class },
				{ R.id.btn_timer3, PulseTimerSettingsFragment.class }, { R.id.btn_arousal, ArousalSettingsFragment.class },
				{ R.id.btn_silent_command, SilentCommandSettingsFragment.class },
				{ R.id.btn_leash, LeashSettingsFragment.class } };
		for (Object[] c : cases) {
			// Each case holds the button, confirms, checks the fragment class, then pops back so
			// the next button is on screen again.
			Harness.hold(a.findViewById((Integer) c[0]));
			DialogFragment confirm = dialog(a, "SimpleDialogFragment");
			press(confirm, R.id.sdl__positive_button);
			assertEquals(c[1], shown(a).getClass());
			a.getSupportFragmentManager().popBackStackImmediate();
		}
		// Harness.bursts must be empty, so none of the holds sent a burst to the device.
		assertTrue(Harness.bursts().isEmpty());
	}

	@Test
	public void settingsButtonAndFiveLogoTaps() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		// Five taps on the logo are expected to start DebugActivity.
		for (int i = 0; i < 5; i++) click(a, R.id.logo);
		assertEquals(DebugActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.btn_settings);
		// The settings button is expected to put OtherSettingsFragment in content_frame.
		assertTrue(shown(a) instanceof OtherSettingsFragment);
	}
}
