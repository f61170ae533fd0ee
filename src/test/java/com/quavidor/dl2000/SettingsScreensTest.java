/*
 * Tests each settings screen of AdminActivity. open shows a fragment through
 * onEditSettingsSelected, and the test changes values with tap or click and checks what went out
 * with sent or Harness.bursts. leave pops the back stack so the fragment saves, and a new
 * DatabaseHandler then reads the stored rows. Dialogs are found by tag with Harness.dialog and
 * answered with press, and simulations are checked through the pattern recorded by Robolectric's
 * Vibrator shadow and the tick label after Harness.idleFor. The leash tests also follow the
 * defaultLeash preference, which the leash button on the main admin screen reads.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.click;
import static com.quavidor.dl2000.Harness.dialog;
import static com.quavidor.dl2000.Harness.idle;
import static com.quavidor.dl2000.Harness.press;
import static com.quavidor.dl2000.Harness.sent;
import static com.quavidor.dl2000.Harness.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.quavidor.dl2000.db.ArousalSetting;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.LeashSetting;
import com.quavidor.dl2000.db.PulseSetting;
import com.quavidor.dl2000.db.PulseTimerSetting;
import com.quavidor.dl2000.db.SilentCommandSetting;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private static AdminActivity open(Fragment screen) {
		// A DL2000 is attached so the transmit buttons have a device to write to.
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		a.onEditSettingsSelected(screen);
		idle();
		return a;
	}

	/** Leaves the screen, which saves it. */
	private static void leave(AdminActivity a) {
		// popBackStackImmediate removes the fragment at once; idle then runs posted work, so the
		// reads that follow see the saved rows.
		a.getSupportFragmentManager().popBackStackImmediate();
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Types a name into the shown name dialog and confirms it. */
	private static void type(AdminActivity a, String text) {
		// Expects the name dialog to be showing under the tag StyledDialogFragment.
		DialogFragment dialog = dialog(a, "StyledDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.editText1)).setText(text);
		press(dialog, R.id.sdl__positive_button);
	}

	private static long[] vibration(Context context) {
		// The last pattern handed to the system vibrator, as recorded by Robolectric's shadow.
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	@Test
	public void pulseSettingsUnlockAfterTheSafetyTestThenSaveAndTransmit() {
		AdminActivity a = open(new PulseSettingsFragment());
		// Without safetyTestCompleted, the pulse controls lie under the pulse1_popup_disabled
		// cover.
		assertEquals(View.VISIBLE, a.findViewById(R.id.pulse1_popup_disabled).getVisibility());
		// Locked, a tap where a stepper is lands on the cover.
		Harness.tapOnScreen(a, R.id.pulse1_on_add);
		// tapOnScreen touches the stepper's screen position instead of clicking the view, so the
		// cover takes the touch and the on time stays at 3.
		assertEquals("3", text(a.getWindow().getDecorView(), R.id.pulse1_on_value));

		// The flag is set and the screen is shown again, so the new fragment reads it and the
		// cover is gone.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("safetyTestCompleted", true).commit();
		a.onEditSettingsSelected(new PulseSettingsFragment());
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.pulse1_popup_disabled).getVisibility());

		Harness.tapOnScreen(a, R.id.pulse1_on_add);
		tap(a, R.id.pulse3_reps_minus);
		tap(a, R.id.pulse3_reps_minus);
		// One add raised pulse 1's on time from 3 to 4, and two minus taps left pulse 3's reps at
		// 1.
		assertEquals("4", text(a.getWindow().getDecorView(), R.id.pulse1_on_value));
		assertEquals("1", text(a.getWindow().getDecorView(), R.id.pulse3_reps_value));

		click(a, R.id.pulse_transmit_to_device);
		// Transmit first asks for confirmation, and nothing is sent until the dialog's positive
		// button is pressed.
		assertTrue(Harness.bursts().isEmpty());
		press(dialog(a, "SimpleDialogFragment"), R.id.sdl__positive_button);
		// The edited values are in the packet: the on time 4 at index 3 and pulse 3's reps 1 at
		// the last index.
		assertTrue(sent(0x1E, 9, 20, 4, 3, 1, 15, 15, 1, 7, 7, 1));

		click(a, R.id.pulse_test_high);
		assertTrue(sent(0x03));

		click(a, R.id.btn_safety_guide);
		Intent guide = shadowOf(a).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), guide.getComponent().getClassName());
		// The safety guide opens ManualActivity at the page named in the page extra.
		assertEquals("20101215205637247.htm", guide.getStringExtra("page"));
		click(a, R.id.btn_safety_minitest);
		assertEquals(SafetyTestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		leave(a);
		// Rows follow screen order: index 0 is pulse 1 and index 2 is pulse 3.
		List<PulseSetting> saved = new DatabaseHandler(a).getPulseSettings();
		assertEquals(4, saved.get(0).getOnTime());
		assertEquals(1, saved.get(2).getReps());
	}

	@Test
	public void pulseTimerSettingsChangeSaveAndTransmit() {
		AdminActivity a = open(new PulseTimerSettingsFragment());
		tap(a, R.id.pulse_timer_2_activations_add);
		tap(a, R.id.pulse_timer_2_interval_add);
		// Timer 2 gets one more activation, one more interval step and pulse level 3 from its
		// third radio button.
		click(a, R.id.pulse_timer_2_radio_3);

		click(a, R.id.pulse_timer_2_transmit);
		assertTrue(sent(0x1E, 4, 12, 3, 4, 0, 4));
		// The enable and disable buttons each send a single byte, checked here for timers 2 and 3.
		click(a, R.id.pulse_timer_2_enable);
		assertTrue(sent(0x12));
		click(a, R.id.pulse_timer_3_disable);
		assertTrue(sent(0x10));

		leave(a);
		// Timer 2 is row index 1; the edits are saved as level 3, 4 activations and interval 2.
		PulseTimerSetting saved = new DatabaseHandler(a).getPulseTimerSettings().get(1);
		assertEquals(3, saved.getPulseLevel());
		assertEquals(4, saved.getActivations());
		assertEquals(2, saved.getInterval());
	}

	@Test
	public void arousalSettingsChangeSimulateSaveAndTransmit() {
		AdminActivity a = open(new ArousalSettingsFragment());
		tap(a, R.id.arousal_pattern_1_on_add);
		tap(a, R.id.arousal_pattern_1_off_subtract);
		tap(a, R.id.arousal_pattern_1_interval_add);
		// The interval is shown as hours, minutes and seconds: the saved 500.5 s is 8 m 20.5 s,
		// displayed as 21 s.
		assertEquals("0 h 8 m 21 s", text(a.getWindow().getDecorView(), R.id.arousal_pattern_1_interval_value_calculated));

		click(a, R.id.arousal_pattern_1_transmit);
		// The edited on time 71 is at index 3 of the transmitted packet.
		assertTrue(sent(0x1E, 6, 60, 71, 2, 10, 8, 0x03, 0xE9));
		// The enable view toggles: the first tap sends 0x09 and the second sends 0x10.
		tap(a, R.id.arousal_pattern_1_enable);
		assertTrue(sent(0x09));
		tap(a, R.id.arousal_pattern_1_enable);
		assertTrue(sent(0x10));

		click(a, R.id.arousal_pattern_3_simulate);
		DialogFragment simulate = dialog(a, "SimulateDialogFragment");
		// The neutral button starts the simulation, which vibrates with the third row's stored
		// vibrator pattern.
		press(simulate, R.id.sdl__neutral_button);
		ArousalSetting third = new DatabaseHandler(a).getArousalSettings().get(2);
		assertArrayEquals(third.getVibratorPattern(), vibration(a));
		// After 550 ms of idle time the label reads Tick: 2.
		Harness.idleFor(50 + 500);
		assertEquals("Tick: 2", text(simulate.getView(), R.id.simulate_tick_view));
		// Pressing neutral while running stops the run and relabels the button Restart.
		press(simulate, R.id.sdl__neutral_button);
		assertEquals("Restart", text(simulate.getView(), R.id.sdl__neutral_button));
		// restarted before the stopped run's next tick: one run, counted from the start
		press(simulate, R.id.sdl__neutral_button);
		Harness.idleFor(50 + 500);
		assertEquals("Tick: 2", text(simulate.getView(), R.id.simulate_tick_view));
		// Back ends the run with the dialog
		TextView ticks = (TextView) simulate.getView().findViewById(R.id.simulate_tick_view);
		// Cancelling must stop the ticking: 1000 ms later the label still reads Tick: 2.
		simulate.getDialog().cancel();
		Harness.idleFor(1000);
		assertEquals("Tick: 2", ticks.getText().toString());

		leave(a);
		ArousalSetting saved = new DatabaseHandler(a).getArousalSettings().get(0);
		// The on time was saved as 71 after one add and the off time as 2.0 after one subtract.
		assertEquals(71, saved.getOnTime());
		assertEquals(2.0, saved.getOffTime(), 0);
		assertEquals(500.5, saved.getInterval(), 0);
	}

	@Test
	public void silentCommandPatternsRenameSimulateTempoAndTransmit() {
		AdminActivity a = open(new SilentCommandSettingsFragment());
		ListView list = (ListView) a.findViewById(R.id.silent_command_listview);
		// The list is measured and laid out by hand so its row views exist to be clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		// Child 1 holds the row for pattern 1, as the 1 - Door title check below shows.
		View first = list.getChildAt(1);

		ViewGroup pattern = (ViewGroup) first.findViewById(R.id.silent_command_pattern_layout);
		// The pattern row has 24 step views; clicking index 23 sets the last step, so the saved
		// pattern ends in 1.
		pattern.getChildAt(23).performClick();

		first.findViewById(R.id.silent_command_title).performClick();
		type(a, "Door");
		// Laid out again so the row is rebound with the new title.
		list.layout(0, 0, 1080, 4000);
		assertEquals("1 - Door", text(list.getChildAt(1), R.id.silent_command_title));

		tap(a, R.id.silent_command_tempo_add);
		// One add raises the tempo from 100 to 101.
		assertEquals("101", text(a.getWindow().getDecorView(), R.id.silent_command_tempo_value));

		list.getChildAt(1).findViewById(R.id.silent_command_list_view_item_simulate).performClick();
		DialogFragment simulate = dialog(a, "SimulateDialogFragment");
		press(simulate, R.id.sdl__neutral_button);
		// With tempo 101 each step lasts 101 ms: 1111 0000 1, then 14 zeroes and a final 1, gives
		// 4×101 on, 4×101 off, 101 on, 14×101 = 1414 off and 101 on, after a 0 start delay.
		assertArrayEquals(new long[] { 0, 404, 404, 101, 1414, 101 }, vibration(a));
		// 30 × 101 ms covers all 24 steps, so the run ends at Tick: 24 and offers Restart.
		Harness.idleFor(101 * 30);
		assertEquals("Tick: 24", text(simulate.getView(), R.id.simulate_tick_view));
		assertEquals("Restart", text(simulate.getView(), R.id.sdl__neutral_button));
		press(simulate, R.id.sdl__negative_button);

		click(a, R.id.silent_command_transmit_to_device);
		List<byte[]> bursts = Harness.bursts();
		assertEquals(3, bursts.size());
		// The pattern goes out in three bursts: bytes 0xF0 0x80 0x01 are 11110000 10000000
		// 00000001, the first 24-step pattern bit for bit, and byte 11 of the third burst holds
		// the tempo.
		assertArrayEquals(Harness.bytes(0x1E, 11, 29, 0xF0, 0x80, 0x01, 0xF0, 0xA0, 0x00), java.util.Arrays.copyOf(bursts.get(0), 9));
		assertEquals(101, bursts.get(2)[11]);

		leave(a);
		SilentCommandSetting saved = new DatabaseHandler(a).getSilentCommandSettings().get(0);
		assertEquals("Door", saved.getTitle());
		assertEquals("111100001000000000000001", saved.getPattern());
		assertEquals(101, saved.getTempo());
	}

	@Test
	public void leashSettingsLoadNewRenameDefaultEnableAndDelete() {
		AdminActivity a = open(new LeashSettingsFragment());
		View root = a.getWindow().getDecorView();
		// Confine to PC is shown first and cannot be deleted; the delete button's colour while
		// disabled is kept for comparison.
		assertEquals("Confine to PC", text(root, R.id.leash_title));
		assertFalse(a.findViewById(R.id.leash_delete).isEnabled());
		int disabledLook = ((ColorDrawable) a.findViewById(R.id.leash_delete).getBackground().getCurrent()).getColor();

		// Item 2 of the load list is House.
		click(a, R.id.leash_load);
		((ListView) dialog(a, "ListDialogFragment").getView().findViewById(R.id.sdl__listview)).performItemClick(null, 2, 2);
		idle();
		assertEquals("House", text(root, R.id.leash_title));

		click(a, R.id.leash_new);
		type(a, "Garden");
		assertEquals("Garden", text(root, R.id.leash_title));
		// A new leash can be deleted, and the delete button then looks different from its disabled
		// state.
		assertTrue(a.findViewById(R.id.leash_delete).isEnabled());
		assertNotEquals(disabledLook, ((ColorDrawable) a.findViewById(R.id.leash_delete).getBackground().getCurrent()).getColor());

		click(a, R.id.leash_title);
		type(a, "Yard");
		tap(a, R.id.leash_grace_ticks_subtract);

		// Toggling default on the new leash, renamed Yard, stores its key leash_custom_1.
		click(a, R.id.leash_toggle_default);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("leash_custom_1", prefs.getString("defaultLeash", ""));

		click(a, R.id.leash_toggle_simulation);
		click(a, R.id.leash_enable);
		// Enabling sends the leash packet with the grace ticks, now 14 after one subtract, at
		// index 4.
		assertTrue(sent(0x1F, 30, 27, 20, 14, 1));
		click(a, R.id.leash_disable);
		assertTrue(sent(0x20));

		leave(a);
		// The new leash is row index 3, after the three rows that remain once it is deleted.
		LeashSetting saved = new DatabaseHandler(a).getLeashSettings().get(3);
		assertEquals("Yard", saved.getTitle());
		assertEquals(14, saved.getGraceTicks());

		a.onEditSettingsSelected(new LeashSettingsFragment());
		idle();
		// Item 3 of the load list is the new custom leash.
		click(a, R.id.leash_load);
		((ListView) dialog(a, "ListDialogFragment").getView().findViewById(R.id.sdl__listview)).performItemClick(null, 3, 3);
		idle();
		click(a, R.id.leash_delete);
		press(dialog(a, "SimpleDialogFragment"), R.id.sdl__positive_button);
		// After the delete the screen falls back to Confine to PC.
		assertEquals("Confine to PC", text(a.getWindow().getDecorView(), R.id.leash_title));
		assertEquals(3, new DatabaseHandler(a).getLeashSettings().size());
	}

	@Test
	public void viewingAnotherLeashKeepsTheDefault() {
		AdminActivity a = open(new LeashSettingsFragment());
		// Toggling default on the first leash shown stores leash_preset1; loading another leash
		// only changes what is displayed.
		click(a, R.id.leash_toggle_default);
		click(a, R.id.leash_load);
		((ListView) dialog(a, "ListDialogFragment").getView().findViewById(R.id.sdl__listview)).performItemClick(null, 2, 2);
		idle();
		assertEquals("House", text(a.getWindow().getDecorView(), R.id.leash_title));
		assertEquals("leash_preset1", PreferenceManager.getDefaultSharedPreferences(a).getString("defaultLeash", ""));
	}

	@Test
	public void deletingTheDefaultLeashClearsTheDefault() {
		AdminActivity a = open(new LeashSettingsFragment());
		click(a, R.id.leash_new);
		type(a, "Porch");
		click(a, R.id.leash_toggle_default);
		click(a, R.id.leash_delete);
		press(dialog(a, "SimpleDialogFragment"), R.id.sdl__positive_button);
		// Deleting the default leash stores an empty string rather than removing the key, since a
		// removed key would return the fallback x.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("defaultLeash", "x"));

		leave(a);
		click(a, R.id.btn_leash);
		// With no default leash, the leash button shows No leash selected.
		assertEquals("No leash selected", text(dialog(a, "SimpleDialogFragment").getView(), R.id.sdl__title));
	}

	@Test
	public void ledColoursArePickedStoredAndTransmitted() {
		AdminActivity a = Harness.startAdmin(StandInDevice.DL2000);
		click(a, R.id.btn_settings);
		click(a, R.id.btn_led_settings);
		View swatch = a.findViewById(R.id.led_setting_pulse_2_color);
		// Pulse 2's swatch starts at its stored colour, -622081.
		assertEquals(-622081, ((ColorDrawable) swatch.getBackground()).getColor());

		click(a, R.id.led_setting_pulse_2_button);
		DialogFragment picker = dialog(a, "ColorPickerDialogFragment");
		ColorPicker wheel = (ColorPicker) picker.getView().findViewById(R.id.picker);
		wheel.setColor(0xFF00C000);
		// The colour is read back from the wheel, and that value, not 0xFF00C000, is used in every
		// check that follows.
		int picked = wheel.getColor();
		press(picker, R.id.sdl__positive_button);
		assertEquals(picked, ((ColorDrawable) swatch.getBackground()).getColor());

		click(a, R.id.led_transmit_data);
		// The second LED's colour goes out as its red, green and blue bytes from shifts and masks,
		// with alpha dropped.
		assertTrue(sent(0x1E, 6, 83, 0xFF, 0xFF, 0xFF, (picked >> 16) & 0xFF, (picked >> 8) & 0xFF, picked & 0xFF));
		assertTrue(sent(0x1E, 6, 89, 0xFF, 0x3F, 0x3F, 0xFF, 0xFF, 0xFF));

		leave(a);
		// Pulse 2's LED is row index 1, saved with the picked colour.
		assertEquals(picked, new DatabaseHandler(a).getLEDSettings().get(1).getColor());
	}
}
