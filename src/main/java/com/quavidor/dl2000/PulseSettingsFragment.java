/*
 * Shows and edits three pulse settings, each with an on time, an off time and a repetition count.
 * They are loaded as a list from DatabaseHandler in onActivityCreated and written back in every
 * onPause. Bar headers, add and minus buttons, safety buttons, test icons and the transmit button
 * all lead into onClick. onClick changes one entry of the shared settings list or acts on the USB
 * link, then redraws every value with updateValues. Editing overlays stay visible until onResume
 * finds the safety test recorded in the default preferences, and transmitting asks for
 * confirmation before sending all three settings through USBComm.
 */
package com.quavidor.dl2000;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.PulseSetting;
import com.quavidor.dl2000.util.USBComm;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

/**
 * Implements ISimpleDialogListener so the transmit confirmation dialog, which targets this
 * fragment, can call back into it.
 */
public class PulseSettingsFragment extends Fragment implements OnClickListener,
		ISimpleDialogListener {

	private static final String TAG = "PulseSettingsFragment";
	/**
	 * Reset to false on every onActivityCreated; the unlock check in onResume reads the preference
	 * into a local variable of the same name, not into this field.
	 */
	private static boolean safetyTestCompleted;
	/**
	 * Taken from MyApplication in onActivityCreated, so the test and transmit actions depend on
	 * that call having run.
	 */
	private USBComm usbComm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching to container; this view is what getView later returns to
		// setCustomizable and updateValues.
		View view = inflater.inflate(R.layout.fragment_pulse_settings,
				container, false);

		// Tapping one of the three bars shows or hides that pulse's text and value layouts in
		// onClick.
		RelativeLayout pulse1Bar = (RelativeLayout) view
				.findViewById(R.id.pulse1_bar);
		LinearLayout pulse2Bar = (LinearLayout) view
				.findViewById(R.id.pulse2_bar);
		LinearLayout pulse3Bar = (LinearLayout) view
				.findViewById(R.id.pulse3_bar);

		pulse1Bar.setOnClickListener(this);
		pulse2Bar.setOnClickListener(this);
		pulse3Bar.setOnClickListener(this);

		final TextView btnMiniTest = (TextView) view
				.findViewById(R.id.btn_safety_minitest);
		btnMiniTest.setOnClickListener(this);
		final TextView btnSafetyGuide = (TextView) view
				.findViewById(R.id.btn_safety_guide);
		btnSafetyGuide.setOnClickListener(this);

		final TextView pulse1OnAdd = (TextView) view
				.findViewById(R.id.pulse1_on_add);
		// Each add and minus button gets its own TouchAccelerateListener built on this fragment
		// and no click listener, so their cases in onClick are reached only through that listener.
		pulse1OnAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse1OnMinus = (TextView) view
				.findViewById(R.id.pulse1_on_minus);
		pulse1OnMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse1OffAdd = (TextView) view
				.findViewById(R.id.pulse1_off_add);
		pulse1OffAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse1OffMinus = (TextView) view
				.findViewById(R.id.pulse1_off_minus);
		pulse1OffMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse1RepsAdd = (TextView) view
				.findViewById(R.id.pulse1_reps_add);
		pulse1RepsAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse1RepsMinus = (TextView) view
				.findViewById(R.id.pulse1_reps_minus);
		pulse1RepsMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse2OnAdd = (TextView) view
				.findViewById(R.id.pulse2_on_add);
		pulse2OnAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse2OnMinus = (TextView) view
				.findViewById(R.id.pulse2_on_minus);
		pulse2OnMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse2OffAdd = (TextView) view
				.findViewById(R.id.pulse2_off_add);
		pulse2OffAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse2OffMinus = (TextView) view
				.findViewById(R.id.pulse2_off_minus);
		pulse2OffMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse2RepsAdd = (TextView) view
				.findViewById(R.id.pulse2_reps_add);
		pulse2RepsAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse2RepsMinus = (TextView) view
				.findViewById(R.id.pulse2_reps_minus);
		pulse2RepsMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse3OnAdd = (TextView) view
				.findViewById(R.id.pulse3_on_add);
		pulse3OnAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse3OnMinus = (TextView) view
				.findViewById(R.id.pulse3_on_minus);
		pulse3OnMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse3OffAdd = (TextView) view
				.findViewById(R.id.pulse3_off_add);
		pulse3OffAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse3OffMinus = (TextView) view
				.findViewById(R.id.pulse3_off_minus);
		pulse3OffMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse3RepsAdd = (TextView) view
				.findViewById(R.id.pulse3_reps_add);
		pulse3RepsAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse3RepsMinus = (TextView) view
				.findViewById(R.id.pulse3_reps_minus);
		pulse3RepsMinus.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulseTransmitToDevice = (TextView) view
				.findViewById(R.id.pulse_transmit_to_device);
		pulseTransmitToDevice.setOnClickListener(this);

		// The three test icons send a single burst at low, medium or high level at once, without
		// the confirmation used for transmit.
		final ImageView pulseTestLow = (ImageView) view
				.findViewById(R.id.pulse_test_low);
		pulseTestLow.setOnClickListener(this);

		final ImageView pulseTestMed = (ImageView) view
				.findViewById(R.id.pulse_test_med);
		pulseTestMed.setOnClickListener(this);

		final ImageView pulseTestHigh = (ImageView) view
				.findViewById(R.id.pulse_test_high);
		pulseTestHigh.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// Settings must be loaded before updateValues, which reads entries 0, 1 and 2, so the list
		// needs at least three entries; getView already works here because onCreateView ran first.
		DatabaseHandler db = new DatabaseHandler(getActivity());
		settings = db.getPulseSettings();
		updateValues();

		// Each time the activity is created, editing is locked again; onResume, which runs after
		// this, unlocks it only if the preference is set.
		safetyTestCompleted = false;
		setCustomizable(safetyTestCompleted);

		usbComm = MyApplication.getUSBComm();

	}

	/*
	 * Sets non-editable (to edit, complete test) and editable (tests
	 * completed) screens based on whether the safety test has been completed.
	 */
	private void setCustomizable(boolean isTestCompleted) {

		// Only pulse 1's values layout is enabled or disabled here; for pulses 2 and 3 only the
		// overlay visibility changes.
		TextView pulse1Popup = (TextView) getView().findViewById(
				R.id.pulse1_popup_disabled);
		TextView pulse2Popup = (TextView) getView().findViewById(
				R.id.pulse2_popup_disabled);
		TextView pulse3Popup = (TextView) getView().findViewById(
				R.id.pulse3_popup_disabled);
		RelativeLayout pulse1Values = (RelativeLayout) getView().findViewById(
				R.id.pulse1_values_layout);
		if (isTestCompleted) {
			pulse1Popup.setVisibility(View.GONE);
			pulse2Popup.setVisibility(View.GONE);
			pulse3Popup.setVisibility(View.GONE);
			pulse1Values.setEnabled(true);
		} else {
			pulse1Popup.setVisibility(View.VISIBLE);
			pulse2Popup.setVisibility(View.VISIBLE);
			pulse3Popup.setVisibility(View.VISIBLE);
			pulse1Values.setEnabled(false);
		}

	}

	@Override
	public void onPause() {
		// Saving before super.onPause writes the in-memory edits to the database whenever the
		// fragment leaves the foreground, including when SafetyTestActivity or ManualActivity is
		// started from here.
		save();
		super.onPause();
	}

	/**
	 * Unlocks editing once the safety test has been recorded as completed in
	 * the default preferences.
	 */
	@Override
	public void onResume() {
		// Reading the preference on each resume means that returning from SafetyTestActivity picks
		// up a freshly stored result; a false value leaves the current state as it is rather than
		// relocking.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean safetyTestCompleted = prefs.getBoolean("safetyTestCompleted",
				false);
		if (safetyTestCompleted) {
			setCustomizable(true);
		}
		super.onResume();
	}

	/**
	 * Issues one updateSetting call per list entry through a new DatabaseHandler each time save
	 * runs.
	 */
	private void save() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		for (PulseSetting setting : settings) {
			db.updateSetting(setting);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Index 0, 1 and 2 belong to pulse 1, 2 and 3; the list is filled in onActivityCreated and
	 * changed in place by onClick.
	 */
	List<PulseSetting> settings;

	/**
	 * Concatenating with an empty string turns each getter result into the text shown in the nine
	 * value fields.
	 */
	private void updateValues() {
		((TextView) getView().findViewById(R.id.pulse1_on_value)).setText(""
				+ settings.get(0).getOnTime());
		((TextView) getView().findViewById(R.id.pulse1_off_value)).setText(""
				+ settings.get(0).getOffTime());
		((TextView) getView().findViewById(R.id.pulse1_reps_value)).setText(""
				+ settings.get(0).getReps());

		((TextView) getView().findViewById(R.id.pulse2_on_value)).setText(""
				+ settings.get(1).getOnTime());
		((TextView) getView().findViewById(R.id.pulse2_off_value)).setText(""
				+ settings.get(1).getOffTime());
		((TextView) getView().findViewById(R.id.pulse2_reps_value)).setText(""
				+ settings.get(1).getReps());

		((TextView) getView().findViewById(R.id.pulse3_on_value)).setText(""
				+ settings.get(2).getOnTime());
		((TextView) getView().findViewById(R.id.pulse3_off_value)).setText(""
				+ settings.get(2).getOffTime());
		((TextView) getView().findViewById(R.id.pulse3_reps_value)).setText(""
				+ settings.get(2).getReps());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.pulse1_bar:
			// isShown also checks ancestors, so the text layout alone decides the current state
			// and the values layout is set to match it.
			if (((LinearLayout) getView().findViewById(
					R.id.pulse1_text_layout)).isShown()) {
				((LinearLayout) getView().findViewById(R.id.pulse1_text_layout))
						.setVisibility(View.GONE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse1_values_layout)).setVisibility(View.GONE);
			} else {
				((LinearLayout) getView().findViewById(R.id.pulse1_text_layout))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse1_values_layout)).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pulse2_bar:
			if (((LinearLayout) getView().findViewById(
					R.id.pulse2_text_layout)).isShown()) {
				((LinearLayout) getView().findViewById(R.id.pulse2_text_layout))
						.setVisibility(View.GONE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse2_values_layout)).setVisibility(View.GONE);
			} else {
				((LinearLayout) getView().findViewById(R.id.pulse2_text_layout))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse2_values_layout)).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pulse3_bar:
			if (((LinearLayout) getView().findViewById(
					R.id.pulse3_text_layout)).isShown()) {
				((LinearLayout) getView().findViewById(R.id.pulse3_text_layout))
						.setVisibility(View.GONE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse3_values_layout)).setVisibility(View.GONE);
			} else {
				((LinearLayout) getView().findViewById(R.id.pulse3_text_layout))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) getView().findViewById(
						R.id.pulse3_values_layout)).setVisibility(View.VISIBLE);
			}
			break;

		// These ids arrive only through TouchAccelerateListener; any step size or bounds come from
		// the PulseSetting methods, and the updateValues call after the switch shows the result.
		case R.id.pulse1_on_add:
			settings.get(0).incrementOnTime();
			break;
		case R.id.pulse1_on_minus:
			settings.get(0).decrementOnTime();
			break;

		case R.id.pulse1_off_add:
			settings.get(0).incrementOffTime();
			break;
		case R.id.pulse1_off_minus:
			settings.get(0).decrementOffTime();
			break;

		case R.id.pulse1_reps_add:
			settings.get(0).incrementReps();
			break;
		case R.id.pulse1_reps_minus:
			settings.get(0).decrementReps();
			break;

		case R.id.pulse2_on_add:
			settings.get(1).incrementOnTime();
			break;
		case R.id.pulse2_on_minus:
			settings.get(1).decrementOnTime();
			break;

		case R.id.pulse2_off_add:
			settings.get(1).incrementOffTime();
			break;
		case R.id.pulse2_off_minus:
			settings.get(1).decrementOffTime();
			break;

		case R.id.pulse2_reps_add:
			settings.get(1).incrementReps();
			break;
		case R.id.pulse2_reps_minus:
			settings.get(1).decrementReps();
			break;

		case R.id.pulse3_on_add:
			settings.get(2).incrementOnTime();
			break;
		case R.id.pulse3_on_minus:
			settings.get(2).decrementOnTime();
			break;

		case R.id.pulse3_off_add:
			settings.get(2).incrementOffTime();
			break;
		case R.id.pulse3_off_minus:
			settings.get(2).decrementOffTime();
			break;

		case R.id.pulse3_reps_add:
			settings.get(2).incrementReps();
			break;
		case R.id.pulse3_reps_minus:
			settings.get(2).decrementReps();
			break;

		// setTargetFragment with request code 1 makes the dialog report its buttons to this
		// fragment's listener methods, which do not check the code.
		case R.id.pulse_transmit_to_device:
			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager()).setTitle("Transmit Pulse Information.")
					.setMessage("Transmitting Pulse Information. Are you sure you want to continue?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, 1).show();
			break;

		case R.id.btn_safety_guide:
			Intent showSafetyGuide = new Intent(getActivity(),
					ManualActivity.class);
			// Opens ManualActivity with a page name passed in the page extra.
			showSafetyGuide.putExtra("page", "20101215205637247.htm");
			startActivity(showSafetyGuide);
			break;

		case R.id.btn_safety_minitest:
			Intent startSafetyTest = new Intent(getActivity(),
					SafetyTestActivity.class);
			startActivity(startSafetyTest);
			break;

		case R.id.pulse_test_low:
			usbComm.SingleByteBurst(USBComm.LEVEL_LOW, false);
			break;

		case R.id.pulse_test_med:
			usbComm.SingleByteBurst(USBComm.LEVEL_MED, false);
			break;

		case R.id.pulse_test_high:
			usbComm.SingleByteBurst(USBComm.LEVEL_HIGH, false);
			break;

		default:
			break;
		}
		// Runs after every case, including bar toggles and USB sends, so the value fields match
		// the settings list after each click.
		updateValues();
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Sends the three settings together in list order, using the current in-memory values,
		// which may not have been saved to the database yet.
		usbComm.transmitPulseSettings(settings.get(0), settings.get(1), settings.get(2));
	}

	/**
	 * Cancel does nothing beyond closing the dialog; the settings stay as edited.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}
}
