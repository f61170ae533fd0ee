/*
 * Robolectric tests of the ChronoVault screen of AdminActivity, started with
 * StandInDevice.CHRONOVAULT. They press buttons, toggles and picker keys, advance the clock with
 * Harness.idleFor, and check the frames in ShadowDl2000UsbConnection, the countdown and elapsed
 * texts, toasts and the progress bar. Status replies from the device are queued with enqueueRead
 * before the press that reads them. One test calls the private time formatter directly through
 * reflection.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.bytes;
import static com.quavidor.dl2000.Harness.click;
import static com.quavidor.dl2000.Harness.dialog;
import static com.quavidor.dl2000.Harness.idle;
import static com.quavidor.dl2000.Harness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChronovaultTest {
	/**
	 * The six unit toggles, from smallest to largest, checked together as one group.
	 */
	private static final int[] UNITS = { R.id.toggle_chronovault_second, R.id.toggle_chronovault_minute,
			R.id.toggle_chronovault_hour, R.id.toggle_chronovault_day, R.id.toggle_chronovault_week,
			R.id.toggle_chronovault_month };

	private static String text(AdminActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Unlike BasicFunctionsTest.shown this does not idle, so a caller that needs a pending
	 * transaction to have run must idle first.
	 */
	private static Fragment screen(AdminActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals text, or null if there is
	 * none. Buttons are TextViews too, so this finds picker keys by their labels.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void openCloseClearAndDayButtonsWithinTheirGuards() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.btn_chronovault_open);
		click(a, R.id.btn_chronovault_close);
		click(a, R.id.btn_chronovault_clear_timer);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x83));
		assertTrue(ShadowDl2000UsbConnection.wrote(0x80));
		// Clearing the timer is expected to send 0x84 with eight zeros.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x84, 0, 0, 0, 0, 0, 0, 0, 0));

		// No timer: a day can be neither added nor removed.
		ShadowDl2000UsbConnection.reset();
		click(a, R.id.btn_chronovault_add_day);
		click(a, R.id.btn_chronovault_sub_day);
		// With no timer engaged, neither day button writes anything.
		assertTrue(ShadowDl2000UsbConnection.written().isEmpty());

		click(a, R.id.btn_chronovault_engage_timer);
		click(a, R.id.btn_chronovault_sub_day);
		// Before a day has been added, taking one off writes no 0x87.
		assertFalse(ShadowDl2000UsbConnection.wrote(0x87));
		click(a, R.id.btn_chronovault_add_day);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x86));
		assertTrue(text(a, R.id.textview_chronovault_countdown).startsWith("Countdown: 1d "));
		click(a, R.id.btn_chronovault_sub_day);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x87));
		// After one day is added and removed again, the countdown shows no day part.
		assertFalse(text(a, R.id.textview_chronovault_countdown).contains("d "));
	}

	@Test
	public void engagedTimerCountsDown() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.btn_chronovault_engage_timer);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x84, 1, 5, 0, 0, 0, 0, 0, 0));
		Harness.idleFor(2000);
		// After 2000 ms the countdown, the elapsed text and the bar are all read from the running
		// timer.
		assertEquals("Countdown: 4s", text(a, R.id.textview_chronovault_countdown));
		assertEquals("Elapsed: 2s", text(a, R.id.textview_chronovault_elapsed));
		assertEquals(40, ((ProgressBar) a.findViewById(R.id.progress_timer)).getProgress());
		// TextProgressBar.getText must agree with the bar's progress, so the same 40 is expected
		// to read "40%".
		assertEquals("40%", ((TextProgressBar) a.findViewById(R.id.progress_timer)).getText());
	}

	@Test
	public void theCountdownGoesOnAfterTheAppIsResumed() {
		// The controller is kept so the test can pause and resume the activity.
		ActivityController<AdminActivity> admin = Harness.startAdminController(StandInDevice.CHRONOVAULT);
		AdminActivity a = admin.get();
		click(a, R.id.btn_chronovault_engage_timer);
		Harness.idleFor(1000);
		admin.pause();
		Harness.idleFor(1000);
		// Paused, the countdown stands still; resumed, it goes on.
		assertEquals("Countdown: 5s", text(a, R.id.textview_chronovault_countdown));
		admin.resume();
		Harness.idleFor(1000);
		assertEquals("Countdown: 2s", text(a, R.id.textview_chronovault_countdown));
	}

	@Test
	public void anIdleBoxHasNoTimerToAddADayTo() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.btn_chronovault_add_day);
		// A fresh box has nothing engaged, so adding a day writes no 0x86.
		assertFalse(ShadowDl2000UsbConnection.wrote(0x86));
	}

	@Test
	public void unitTogglesActAsOneGroupAndTheNumberPickerSetsTheAmount() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.toggle_chronovault_hour);
		click(a, R.id.toggle_chronovault_hour);
		for (int unit : UNITS) {
			// A second click on hour leaves it checked, and every other unit stays off.
			assertEquals(unit == R.id.toggle_chronovault_hour, ((ToggleButton) a.findViewById(unit)).isChecked());
		}

		click(a, R.id.btn_chronovault_open_after);
		// The number picker is a child fragment of the shown screen, under the tag number_dialog.
		DialogFragment picker = (DialogFragment) screen(a).getChildFragmentManager().findFragmentByTag("number_dialog");
		withText(picker.getView(), "1").performClick();
		// Keys 1 and then 2 make 12; the set button confirms it.
		withText(picker.getView(), "2").performClick();
		picker.getView().findViewById(R.id.set_button).performClick();
		idle();
		assertEquals("Open after: 12", text(a, R.id.chronovault_open_after_spinner));

		click(a, R.id.btn_chronovault_engage_timer);
		// The amount 12 is expected in the frame the box receives once the timer is engaged.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x84, 1, 0, 0, 12, 0, 0, 0, 0));
	}

	@Test
	public void pickedDateSetsTheEndOfTheTimer() {
		// This sets the JVM's default time zone, so day boundaries are in UTC; it stays set for
		// any later tests in the same process.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.btn_chronovault_pick_date);
		CalendarDatePickerDialog calendar = null;
		// Takes the last CalendarDatePickerDialog among the child fragments; if none is found,
		// calendar stays null and the test fails with NullPointerException.
		for (Fragment f : screen(a).getChildFragmentManager().getFragments()) {
			if (f instanceof CalendarDatePickerDialog) calendar = (CalendarDatePickerDialog) f;
		}
		// The app's clock is Robolectric's.
		Calendar in3Days = Calendar.getInstance();
		in3Days.setTimeInMillis(ShadowSystem.currentTimeMillis());
		in3Days.add(Calendar.DAY_OF_MONTH, 3);
		// The picker's day handler is called directly instead of tapping a cell.
		calendar.onDayOfMonthSelected(in3Days.get(Calendar.YEAR), in3Days.get(Calendar.MONTH),
				in3Days.get(Calendar.DAY_OF_MONTH));
		// done confirms the picked day; idle lets the result reach the screen.
		calendar.getView().findViewById(R.id.done).performClick();
		idle();

		click(a, R.id.btn_chronovault_engage_timer);
		// The clock stands just after midnight, so midnight three days on is three days away.
		assertEquals("Countdown: 3d 0s", text(a, R.id.textview_chronovault_countdown));
		// The box gets the time from now to that midnight.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x84, 1, 59, 59, 23, 2, 0, 0, 0));
	}

	@Test
	public void ownerLockoutNeedsTheShownCodeAndAnAdequateCountdown() {
		AdminActivity a = Harness.startAdmin(StandInDevice.CHRONOVAULT);
		click(a, R.id.btn_chronovault_owner_lockout);
		DialogFragment lockout = dialog(a, "OwnerLockoutDialogFragment");
		String shown = ((TextView) lockout.getView().findViewById(R.id.orb_lockout_random_number)).getText().toString();
		// The code is the last space-separated word of the shown text.
		String code = shown.substring(shown.lastIndexOf(' ') + 1);
		EditText entry = (EditText) lockout.getView().findViewById(R.id.orb_lockout_edittext);

		entry.setText("123");
		press(lockout, R.id.sdl__positive_button);
		// A wrong code gives a toast and the dialog stays open.
		assertEquals("Numbers do not match", ShadowToast.getTextOfLatestToast());
		assertNotNull(dialog(a, "OwnerLockoutDialogFragment"));

		// The device reports 1 s left on its timer: too short.
		entry.setText(code);
		ShadowDl2000UsbConnection.enqueueRead(bytes(0, 1, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0));
		press(lockout, R.id.sdl__positive_button);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Countdown time not sufficient"));
		// With too little time left, no 0x89 is written.
		assertFalse(ShadowDl2000UsbConnection.wrote(0x89));

		// The dialog is opened again and its shown number read afresh before it is entered.
		click(a, R.id.btn_chronovault_owner_lockout);
		lockout = dialog(a, "OwnerLockoutDialogFragment");
		shown = ((TextView) lockout.getView().findViewById(R.id.orb_lockout_random_number)).getText().toString();
		((EditText) lockout.getView().findViewById(R.id.orb_lockout_edittext)).setText(shown.substring(shown.lastIndexOf(' ') + 1));
		// A different status reply is queued, and with it the lockout goes ahead and 0x89 is
		// written.
		ShadowDl2000UsbConnection.enqueueRead(bytes(0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0));
		press(lockout, R.id.sdl__positive_button);
		assertTrue(ShadowDl2000UsbConnection.wrote(0x89));
	}

	@Test
	public void timesAreShownInTheirLargestUnits() throws Exception {
		// Reflection reaches the private formatter, so renaming it or changing its parameter
		// breaks this lookup with NoSuchMethodException.
		Method format = ChronovaultSettingsFragment.class.getDeclaredMethod("getFormattedTimeString", long.class);
		format.setAccessible(true);
		ChronovaultSettingsFragment screen = new ChronovaultSettingsFragment();
		long day = 86400000L;
		// 90061000 = 86400000 + 3600000 + 60000 + 1000, one of each unit from a day down to a
		// second.
		assertEquals("1d 1h 1m 1s", format.invoke(screen, 90061000L));
		// Exactly one day is expected as "24h 0s", not as "1d".
		assertEquals("24h 0s", format.invoke(screen, day));
		// Two 30-day months, one week and 1 ms are expected as "2m 1w 0s"; the single millisecond
		// does not show.
		assertEquals("2m 1w 0s", format.invoke(screen, 2 * 30 * day + 7 * day + 1));
		// Zero is expected as "0s", not as an empty string.
		assertEquals("0s", format.invoke(screen, 0L));
	}
}
