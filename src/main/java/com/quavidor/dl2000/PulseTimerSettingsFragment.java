/*
 * Edits three pulse timers, each with an activation count, an interval and a pulse level chosen in
 * a radio group. They are loaded as a list from DatabaseHandler in onActivityCreated and saved
 * back in onPause. Add, subtract, transmit, enable and disable buttons feed onClick, which changes
 * one list entry or sends a command through USBComm and then redraws all values with updateValues.
 * Radio group changes go to onCheckedChanged, which stores the chosen level on the matching entry.
 * Each timer's transmit button sends only that timer, tagged with its index 0, 1 or 2.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.PulseTimerSetting;
import com.quavidor.dl2000.util.USBComm;

import java.util.List;

public class PulseTimerSettingsFragment extends Fragment implements OnClickListener, OnCheckedChangeListener {

	
	/**
	 * Set from MyApplication in onActivityCreated; the transmit, enable and disable clicks use it.
	 */
	private USBComm usbComm;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching to container; this view is what updateValues later reaches
		// through getView.
		View view = inflater.inflate(R.layout.fragment_pulse_timer_settings,
				container, false);

		final TextView pulse1ActivationsAdd = (TextView) view
				.findViewById(R.id.pulse_timer_1_activations_add);
		// Add and subtract buttons get only a TouchAccelerateListener built on this fragment, so
		// their ids reach onClick through that listener.
		pulse1ActivationsAdd
				.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse1ActivationsSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_1_activations_subtract);
		pulse1ActivationsSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse1IntervalAdd = (TextView) view
				.findViewById(R.id.pulse_timer_1_interval_add);
		pulse1IntervalAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse1IntervalSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_1_interval_subtract);
		pulse1IntervalSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse1Transmit = (TextView) view
				.findViewById(R.id.pulse_timer_1_transmit);
		pulse1Transmit.setOnClickListener(this);

		// Enable and disable do not read the stored settings; each sends a single timer command
		// through USBComm.
		final TextView pulse1Enable = (TextView) view
				.findViewById(R.id.pulse_timer_1_enable);
		pulse1Enable.setOnClickListener(this);

		final TextView pulse1Disable = (TextView) view
				.findViewById(R.id.pulse_timer_1_disable);
		pulse1Disable.setOnClickListener(this);

		final TextView pulse2ActivationsAdd = (TextView) view
				.findViewById(R.id.pulse_timer_2_activations_add);
		pulse2ActivationsAdd
				.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse2ActivationsSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_2_activations_subtract);
		pulse2ActivationsSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse2IntervalAdd = (TextView) view
				.findViewById(R.id.pulse_timer_2_interval_add);
		pulse2IntervalAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse2IntervalSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_2_interval_subtract);
		pulse2IntervalSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse2Transmit = (TextView) view
				.findViewById(R.id.pulse_timer_2_transmit);
		pulse2Transmit.setOnClickListener(this);

		final TextView pulse2Enable = (TextView) view
				.findViewById(R.id.pulse_timer_2_enable);
		pulse2Enable.setOnClickListener(this);

		final TextView pulse2Disable = (TextView) view
				.findViewById(R.id.pulse_timer_2_disable);
		pulse2Disable.setOnClickListener(this);

		
		final TextView pulse3ActivationsAdd = (TextView) view
				.findViewById(R.id.pulse_timer_3_activations_add);
		pulse3ActivationsAdd
				.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse3ActivationsSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_3_activations_subtract);
		pulse3ActivationsSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse3IntervalAdd = (TextView) view
				.findViewById(R.id.pulse_timer_3_interval_add);
		pulse3IntervalAdd.setOnTouchListener(new TouchAccelerateListener(this));
		final TextView pulse3IntervalSubtract = (TextView) view
				.findViewById(R.id.pulse_timer_3_interval_subtract);
		pulse3IntervalSubtract
				.setOnTouchListener(new TouchAccelerateListener(this));

		final TextView pulse3Transmit = (TextView) view
				.findViewById(R.id.pulse_timer_3_transmit);
		pulse3Transmit.setOnClickListener(this);

		final TextView pulse3Enable = (TextView) view
				.findViewById(R.id.pulse_timer_3_enable);
		pulse3Enable.setOnClickListener(this);

		final TextView pulse3Disable = (TextView) view
				.findViewById(R.id.pulse_timer_3_disable);
		pulse3Disable.setOnClickListener(this);
		
		
		// All three level groups share this fragment as listener and are told apart by group id in
		// onCheckedChanged.
		RadioGroup pulse1Level = (RadioGroup) view
				.findViewById(R.id.pulse_timer_1_level);
		pulse1Level.setOnCheckedChangeListener(this);
		RadioGroup pulse2Level = (RadioGroup) view
				.findViewById(R.id.pulse_timer_2_level);
		pulse2Level.setOnCheckedChangeListener(this);
		RadioGroup pulse3Level = (RadioGroup) view
				.findViewById(R.id.pulse_timer_3_level);
		pulse3Level.setOnCheckedChangeListener(this);

		return view;
	}

	/**
	 * Index 0, 1 and 2 hold timers 1, 2 and 3; the list needs at least three entries for
	 * updateValues and onClick.
	 */
	List<PulseTimerSetting> settings;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The title is set on the host activity each time this fragment's activity is created.
		this.getActivity().setTitle("Pulse Timer Settings");
		// Loading must come before updateValues, which reads the list; checking radio buttons
		// there can also fire onCheckedChanged, which needs settings already set.
		DatabaseHandler db = new DatabaseHandler(getActivity());
		settings = db.getPulseTimerSettings();
		updateValues();
		
		usbComm = MyApplication.getUSBComm();
	}

	@Override
	public void onPause() {
		// Writes edits, level choices included, to the database whenever the fragment leaves the
		// foreground.
		save();
		super.onPause();
	}

	private void save() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		for (PulseTimerSetting setting : settings) {
			db.updateSetting(setting);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.pulse_timer_1_activations_add:
			settings.get(0).incrementActivations();
			break;
		case R.id.pulse_timer_1_activations_subtract:
			settings.get(0).decrementActivations();
			break;

		case R.id.pulse_timer_1_interval_add:
			settings.get(0).incrementInterval();
			break;
		case R.id.pulse_timer_1_interval_subtract:
			settings.get(0).decrementInterval();
			break;
		// Sends only timer 1's setting with index 0; timers 2 and 3 use indexes 1 and 2.
		case R.id.pulse_timer_1_transmit:
			usbComm.transmitPulseTimerSettings(settings.get(0), 0);
			break;
		// Each timer's enable button sends its own constant: low for timer 1, medium for timer 2
		// and high for timer 3. Every disable button sends the same TIMER_OFF.
		case R.id.pulse_timer_1_enable:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_LOW, false);
			break;
		case R.id.pulse_timer_1_disable:
			usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			break;
			
			

		case R.id.pulse_timer_2_activations_add:
			settings.get(1).incrementActivations();
			break;
		case R.id.pulse_timer_2_activations_subtract:
			settings.get(1).decrementActivations();
			break;

		case R.id.pulse_timer_2_interval_add:
			settings.get(1).incrementInterval();
			break;
		case R.id.pulse_timer_2_interval_subtract:
			settings.get(1).decrementInterval();
			break;
		case R.id.pulse_timer_2_transmit:
			usbComm.transmitPulseTimerSettings(settings.get(1), 1);
			break;
			
		case R.id.pulse_timer_2_enable:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_MED, false);
			break;
		case R.id.pulse_timer_2_disable:
			usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			break;
			

		case R.id.pulse_timer_3_activations_add:
			settings.get(2).incrementActivations();
			break;
		case R.id.pulse_timer_3_activations_subtract:
			settings.get(2).decrementActivations();
			break;

		case R.id.pulse_timer_3_interval_add:
			settings.get(2).incrementInterval();
			break;
		case R.id.pulse_timer_3_interval_subtract:
			settings.get(2).decrementInterval();
			break;
		case R.id.pulse_timer_3_transmit:
			usbComm.transmitPulseTimerSettings(settings.get(2), 2);
			break;
			
		case R.id.pulse_timer_3_enable:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_HIGH, false);
			break;
		case R.id.pulse_timer_3_disable:
			usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			break;
			

		default:
			break;
		}
		// Refreshes all displayed values after any case, including sends that change no setting.
		updateValues();
	}

	/**
	 * Looks up the checked button in the activity's view tree and makes the level one more than
	 * its position in the group, so the first button gives 1 and the third gives 3; the group's id
	 * then picks which setting receives it.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// find which radio button is selected
		int pulseLevel = group.indexOfChild(this.getActivity()
				.findViewById(checkedId)) + 1;
		// Groups with any other id fall to default and change nothing.
		switch (group.getId()) {
		case R.id.pulse_timer_1_level:
			settings.get(0).setPulseLevel(pulseLevel);
			break;
		case R.id.pulse_timer_2_level:
			settings.get(1).setPulseLevel(pulseLevel);
			break;
		case R.id.pulse_timer_3_level:
			settings.get(2).setPulseLevel(pulseLevel);
			break;
		default:
			break;
		}
	}

	/**
	 * Levels are stored from 1, so getChildAt uses the level minus one; for example, a level of 2
	 * checks the second button. The level must lie between 1 and the group's child count.
	 */
	private void updateValues() {
		PulseTimerSetting timerSetting1 = settings.get(0);
		PulseTimerSetting timerSetting2 = settings.get(1);
		PulseTimerSetting timerSetting3 = settings.get(2);
		
		
		// When a button becomes checked, onCheckedChanged is notified and writes back the level it
		// was drawn from, so redrawing leaves the settings as they were.
		RadioGroup level1Group = (RadioGroup) getView().findViewById(
				R.id.pulse_timer_1_level);
		((RadioButton) level1Group.getChildAt(timerSetting1.getPulseLevel() - 1))
				.setChecked(true);
		RadioGroup level2Group = (RadioGroup) getView().findViewById(
				R.id.pulse_timer_2_level);
		((RadioButton) level2Group.getChildAt(timerSetting2.getPulseLevel() - 1))
				.setChecked(true);
		RadioGroup level3Group = (RadioGroup) getView().findViewById(
				R.id.pulse_timer_3_level);
		((RadioButton) level3Group.getChildAt(timerSetting3.getPulseLevel() - 1))
				.setChecked(true);

		
		((TextView) getView().findViewById(R.id.pulse_timer_1_activations_value))
				.setText(Integer.toString(timerSetting1.getActivations()));
		((TextView) getView().findViewById(R.id.pulse_timer_1_interval_value))
				.setText(Integer.toString(timerSetting1.getInterval()));
		((TextView) getView().findViewById(R.id.pulse_timer_2_activations_value))
				.setText(Integer.toString(timerSetting2.getActivations()));
		((TextView) getView().findViewById(R.id.pulse_timer_2_interval_value))
				.setText(Integer.toString(timerSetting2.getInterval()));
		((TextView) getView().findViewById(R.id.pulse_timer_3_activations_value))
				.setText(Integer.toString(timerSetting3.getActivations()));
		((TextView) getView().findViewById(R.id.pulse_timer_3_interval_value))
				.setText(Integer.toString(timerSetting3.getInterval()));
	
	
	}
}
