/*
 * Edits three stored patterns, each with on time, off time, repetitions, count and interval,
 * through plus, minus and enable buttons routed to one onClick. The settings list is loaded from
 * DatabaseHandler in onActivityCreated, and index 0, 1 and 2 serve patterns 1, 2 and 3, so it must
 * hold at least three entries. Each click changes the in-memory setting, then updateValues redraws
 * all three patterns, and onPause writes every setting back. Transmit sends one pattern with its
 * index over the shared USBComm, simulate opens a dialog on it, and each enable button toggles a
 * timer command.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavidor.dl2000.db.ArousalSetting;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.util.USBComm;

import java.util.List;

public class ArousalSettingsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Each holder caches the five value views of one pattern; they are filled in onCreateView and
	 * read by updateValues.
	 */
	private ArousalSettingView arousalSetting1 = new ArousalSettingView();
	private ArousalSettingView arousalSetting2 = new ArousalSettingView();
	private ArousalSettingView arousalSetting3 = new ArousalSettingView();
	
	private TextView enableButton1;
	private TextView enableButton2;
	private TextView enableButton3;
	/**
	 * Toggle state for each enable button; it starts false in each new fragment instance and is
	 * never stored, so the first press after the screen opens always sends the level command.
	 */
	private boolean arousal1Enabled;
	private boolean arousal2Enabled;
	private boolean arousal3Enabled;
	
	/**
	 * Loaded once in onActivityCreated, changed in place by onClick and written back by save;
	 * entry i belongs to pattern i + 1.
	 */
	List<ArousalSetting> settings;
	
	private USBComm usbComm;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_arousal_settings, container, false);
        
        int[] clickableViews = {
        	R.id.arousal_pattern_1_on_add,
        	R.id.arousal_pattern_1_on_subtract,
        	R.id.arousal_pattern_1_off_add,
        	R.id.arousal_pattern_1_off_subtract,
        	R.id.arousal_pattern_1_reps_add,
        	R.id.arousal_pattern_1_reps_subtract,
        	R.id.arousal_pattern_1_count_add,
        	R.id.arousal_pattern_1_count_subtract,
        	R.id.arousal_pattern_1_enable,
        	
        	R.id.arousal_pattern_2_on_add,
        	R.id.arousal_pattern_2_on_subtract,
        	R.id.arousal_pattern_2_off_add,
        	R.id.arousal_pattern_2_off_subtract,
        	R.id.arousal_pattern_2_reps_add,
        	R.id.arousal_pattern_2_reps_subtract,
        	R.id.arousal_pattern_2_count_add,
        	R.id.arousal_pattern_2_count_subtract,
        	R.id.arousal_pattern_2_enable,

        	R.id.arousal_pattern_3_on_add,
        	R.id.arousal_pattern_3_on_subtract,
        	R.id.arousal_pattern_3_off_add,
        	R.id.arousal_pattern_3_off_subtract,
        	R.id.arousal_pattern_3_reps_add,
        	R.id.arousal_pattern_3_reps_subtract,
        	R.id.arousal_pattern_3_count_add,
        	R.id.arousal_pattern_3_count_subtract,
        	R.id.arousal_pattern_3_enable
        };

        // Each id in the array must be a TextView or the cast throws. No click listener is set on
        // these ids here, so their onClick cases depend on the listener object built with this
        // fragment.
        for (int viewId : clickableViews)
        	((TextView)view.findViewById(viewId)).setOnTouchListener(new TouchAccelerateListener(this));
        
        // Interval buttons get a listener built with an extra argument of 3, unlike the other plus
        // and minus buttons.
        view.findViewById(R.id.arousal_pattern_1_interval_add).setOnTouchListener(new TouchAccelerateListener(this, 3));
        view.findViewById(R.id.arousal_pattern_1_interval_subtract).setOnTouchListener(new TouchAccelerateListener(this, 3));
        
        view.findViewById(R.id.arousal_pattern_2_interval_add).setOnTouchListener(new TouchAccelerateListener(this, 3));
        view.findViewById(R.id.arousal_pattern_2_interval_subtract).setOnTouchListener(new TouchAccelerateListener(this, 3));
        
        view.findViewById(R.id.arousal_pattern_3_interval_add).setOnTouchListener(new TouchAccelerateListener(this, 3));
        view.findViewById(R.id.arousal_pattern_3_interval_subtract).setOnTouchListener(new TouchAccelerateListener(this, 3));
        
		// Simulate and transmit use a plain click listener.
		view.findViewById(R.id.arousal_pattern_1_simulate).setOnClickListener(this);
		view.findViewById(R.id.arousal_pattern_1_transmit).setOnClickListener(this);

		view.findViewById(R.id.arousal_pattern_2_simulate).setOnClickListener(this);
		view.findViewById(R.id.arousal_pattern_2_transmit).setOnClickListener(this);

		view.findViewById(R.id.arousal_pattern_3_simulate).setOnClickListener(this);
		view.findViewById(R.id.arousal_pattern_3_transmit).setOnClickListener(this);
		
		// The calculated interval views are not cached here; updateValues finds them through
		// getView on every redraw.
		arousalSetting1.onTimeView = (TextView) view.findViewById(R.id.arousal_pattern_1_on_value);
		arousalSetting1.offTimeView = (TextView) view.findViewById(R.id.arousal_pattern_1_off_value);
		arousalSetting1.repsView = (TextView) view.findViewById(R.id.arousal_pattern_1_reps_value);
		arousalSetting1.countView = (TextView) view.findViewById(R.id.arousal_pattern_1_count_value);
		arousalSetting1.intervalView = (TextView) view.findViewById(R.id.arousal_pattern_1_interval_value);
		
		arousalSetting2.onTimeView = (TextView) view.findViewById(R.id.arousal_pattern_2_on_value);
		arousalSetting2.offTimeView = (TextView) view.findViewById(R.id.arousal_pattern_2_off_value);
		arousalSetting2.repsView = (TextView) view.findViewById(R.id.arousal_pattern_2_reps_value);
		arousalSetting2.countView = (TextView) view.findViewById(R.id.arousal_pattern_2_count_value);
		arousalSetting2.intervalView = (TextView) view.findViewById(R.id.arousal_pattern_2_interval_value);
		
		arousalSetting3.onTimeView = (TextView) view.findViewById(R.id.arousal_pattern_3_on_value);
		arousalSetting3.offTimeView = (TextView) view.findViewById(R.id.arousal_pattern_3_off_value);
		arousalSetting3.repsView = (TextView) view.findViewById(R.id.arousal_pattern_3_reps_value);
		arousalSetting3.countView = (TextView) view.findViewById(R.id.arousal_pattern_3_count_value);
		arousalSetting3.intervalView = (TextView) view.findViewById(R.id.arousal_pattern_3_interval_value);
		
        enableButton1 = (TextView) view.findViewById(R.id.arousal_pattern_1_enable);
        enableButton2 = (TextView) view.findViewById(R.id.arousal_pattern_2_enable);
        enableButton3 = (TextView) view.findViewById(R.id.arousal_pattern_3_enable);
        
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// By now onCreateView has returned the view, so getView is non-null for the lookups in
		// updateValues.
		DatabaseHandler db = new DatabaseHandler(getActivity());
		 
        // Reading all settings
        settings = db.getArousalSettings();
		
		// updateValues does not touch usbComm, so drawing before it is fetched is fine; a click
		// that reaches transmit or enable needs it set.
		updateValues();
		
		usbComm = MyApplication.getUSBComm();
	}

	@Override
	public void onPause() {
		// Saving on every pause persists edits when the fragment is replaced or the app leaves the
		// foreground, not only when the user finishes.
		save();
		super.onPause();
	}
	
	/**
	 * Writes all settings each time, changed or not, through a new DatabaseHandler.
	 */
	private void save() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		for (ArousalSetting setting : settings) {
	 		db.updateSetting(setting);
	 	}
	}
	
	private void updateValues() {
		// On time, reps and count print as ints, while off time and interval go through
		// Double.toString, so 3 prints as "3.0" and 2.5 as "2.5".
		arousalSetting1.onTimeView.setText(Integer.toString(settings.get(0).getOnTime()));
		arousalSetting1.offTimeView.setText(Double.toString(settings.get(0).getOffTime()));
		arousalSetting1.repsView.setText(Integer.toString(settings.get(0).getReps()));
		arousalSetting1.countView.setText(Integer.toString(settings.get(0).getCount()));
		arousalSetting1.intervalView.setText(Double.toString(settings.get(0).getInterval()));
		((TextView) getView().findViewById(R.id.arousal_pattern_1_interval_value_calculated))
			.setText(convertSecondsToTime((int) (settings.get(0).getInterval() + 0.5)));
		
		arousalSetting2.onTimeView.setText(Integer.toString(settings.get(1).getOnTime()));
		arousalSetting2.offTimeView.setText(Double.toString(settings.get(1).getOffTime()));
		arousalSetting2.repsView.setText(Integer.toString(settings.get(1).getReps()));
		arousalSetting2.countView.setText(Integer.toString(settings.get(1).getCount()));
		arousalSetting2.intervalView.setText(Double.toString(settings.get(1).getInterval()));
		((TextView) getView().findViewById(R.id.arousal_pattern_2_interval_value_calculated))
			.setText(convertSecondsToTime((int) (settings.get(1).getInterval() + 0.5)));
		

		arousalSetting3.onTimeView.setText(Integer.toString(settings.get(2).getOnTime()));
		arousalSetting3.offTimeView.setText(Double.toString(settings.get(2).getOffTime()));
		arousalSetting3.repsView.setText(Integer.toString(settings.get(2).getReps()));
		arousalSetting3.countView.setText(Integer.toString(settings.get(2).getCount()));
		arousalSetting3.intervalView.setText(Double.toString(settings.get(2).getInterval()));
		((TextView) getView().findViewById(R.id.arousal_pattern_3_interval_value_calculated))
			.setText(convertSecondsToTime((int) (settings.get(2).getInterval() + 0.5)));
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds with no day part: 3725 gives hours 1,
	 * remainder 125, minutes 2, seconds 5, so "1 h 2 m 5 s"; 90000 gives "25 h 0 m 0 s".
	 */
	private String convertSecondsToTime(int secs) {
		int hours = secs / 3600,
	        remainder = secs % 3600,
	        minutes = remainder / 60,
	        seconds = remainder % 60;

		return String.format("%d h %d m %d s", hours, minutes, seconds); 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
    	super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onClick(View v) {
		// Limits on each increment and decrement are enforced by ArousalSetting, not here.
		Log.i("click", "Click");
		// Every case, and any unmatched id, falls through to updateValues, so transmit, simulate
		// and enable also redraw all values.
		switch(v.getId()) {
		case R.id.arousal_pattern_1_on_add:
			settings.get(0).incrementOnTime();
			break;
		case R.id.arousal_pattern_1_on_subtract:
			settings.get(0).decrementOnTime();
			break;
		case R.id.arousal_pattern_1_off_add:
			settings.get(0).incrementOffTime();
			break;
		case R.id.arousal_pattern_1_off_subtract:
			settings.get(0).decrementOffTime();
			break;
		case R.id.arousal_pattern_1_reps_add:
			settings.get(0).incrementReps();
			break;
		case R.id.arousal_pattern_1_reps_subtract:
			settings.get(0).decrementReps();
			break;
		case R.id.arousal_pattern_1_count_add:
			settings.get(0).incrementCount();
			break;
		case R.id.arousal_pattern_1_count_subtract:
			settings.get(0).decrementCount();
			break;
		case R.id.arousal_pattern_1_interval_add:
			settings.get(0).incrementInterval();
			break;
		case R.id.arousal_pattern_1_interval_subtract:
			settings.get(0).decrementInterval();
			break;
		case R.id.arousal_pattern_1_transmit:
			// The second argument is the zero-based slot of the pattern, matching its index in
			// settings.
			usbComm.transmitArousalSettings(settings.get(0), 0);
			break;
		case R.id.arousal_pattern_1_simulate:
			// The dialog receives the live setting object, so it reflects edits not yet saved.
			SimulateDialogFragment.show(getActivity(), settings.get(0));
			break;
		case R.id.arousal_pattern_1_enable:
			enableArousal(1);
			break;
			
		case R.id.arousal_pattern_2_on_add:
			settings.get(1).incrementOnTime();
			break;
		case R.id.arousal_pattern_2_on_subtract:
			settings.get(1).decrementOnTime();
			break;
		case R.id.arousal_pattern_2_off_add:
			settings.get(1).incrementOffTime();
			break;
		case R.id.arousal_pattern_2_off_subtract:
			settings.get(1).decrementOffTime();
			break;
		case R.id.arousal_pattern_2_reps_add:
			settings.get(1).incrementReps();
			break;
		case R.id.arousal_pattern_2_reps_subtract:
			settings.get(1).decrementReps();
			break;
		case R.id.arousal_pattern_2_count_add:
			settings.get(1).incrementCount();
			break;
		case R.id.arousal_pattern_2_count_subtract:
			settings.get(1).decrementCount();
			break;
		case R.id.arousal_pattern_2_interval_add:
			settings.get(1).incrementInterval();
			break;
		case R.id.arousal_pattern_2_interval_subtract:
			settings.get(1).decrementInterval();
			break;
		case R.id.arousal_pattern_2_transmit:
			usbComm.transmitArousalSettings(settings.get(1), 1);
			break;
		case R.id.arousal_pattern_2_simulate:
			SimulateDialogFragment.show(getActivity(), settings.get(1));
			break;
		case R.id.arousal_pattern_2_enable:
			enableArousal(2);
			break;
			
		case R.id.arousal_pattern_3_on_add:
			settings.get(2).incrementOnTime();
			break;
		case R.id.arousal_pattern_3_on_subtract:
			settings.get(2).decrementOnTime();
			break;
		case R.id.arousal_pattern_3_off_add:
			settings.get(2).incrementOffTime();
			break;
		case R.id.arousal_pattern_3_off_subtract:
			settings.get(2).decrementOffTime();
			break;
		case R.id.arousal_pattern_3_reps_add:
			settings.get(2).incrementReps();
			break;
		case R.id.arousal_pattern_3_reps_subtract:
			settings.get(2).decrementReps();
			break;
		case R.id.arousal_pattern_3_count_add:
			settings.get(2).incrementCount();
			break;
		case R.id.arousal_pattern_3_count_subtract:
			settings.get(2).decrementCount();
			break;
		case R.id.arousal_pattern_3_interval_add:
			settings.get(2).incrementInterval();
			break;
		case R.id.arousal_pattern_3_interval_subtract:
			settings.get(2).decrementInterval();
			break;
		case R.id.arousal_pattern_3_transmit:
			usbComm.transmitArousalSettings(settings.get(2), 2);
			break;
		case R.id.arousal_pattern_3_simulate:
			SimulateDialogFragment.show(getActivity(), settings.get(2));
			break;
		case R.id.arousal_pattern_3_enable:
			enableArousal(3);
			break;
		}
		updateValues();
	}
	
	/**
	 * Levels 1..3 send LOW, MED or HIGH when that level's flag is false, or TIMER_OFF when it is
	 * true; other levels send nothing. Each press flips that level's flag, so the next press of
	 * the same button sends the other command.
	 */
	private void enableArousal(int arousalLevel) {
		switch (arousalLevel) {
		case 1:
			if(arousal1Enabled)
				usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			else 
				usbComm.SingleByteBurst(USBComm.TIMER_VIB_LOW, false);
			// The three flags are independent, so after pressing level 1 a press on level 2 still
			// sends MED rather than TIMER_OFF.
			arousal1Enabled = !arousal1Enabled;
			break;
		case 2:
			if (arousal2Enabled)
				usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			else
				usbComm.SingleByteBurst(USBComm.TIMER_VIB_MED, false);
			arousal2Enabled = !arousal2Enabled;
			break;
		case 3:
			if (arousal3Enabled)
				usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			else
				usbComm.SingleByteBurst(USBComm.TIMER_VIB_HIGH, false);
			arousal3Enabled = !arousal3Enabled;
			break;
		}		
	}
	
	/**
	 * Plain holder with no logic; being an inner class, each instance is tied to its fragment.
	 */
	private class ArousalSettingView {
		TextView onTimeView;
		TextView offTimeView;
		TextView repsView;
		TextView countView;
		TextView intervalView;
	}
}
