/*
 * Shows and edits four LED colours held in the first four entries of a list loaded from
 * DatabaseHandler. Each of four buttons opens ColorPickerDialogFragment for one entry. The chosen
 * colour comes back through onColorChanged, and refreshData then repaints the swatches. Colours
 * are written back on pause, and a fifth button sends the whole list over the USB link.
 */
package com.quavidor.dl2000;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.LEDSetting;

import java.util.List;

public class LedSettingsFragment extends Fragment implements View.OnClickListener, ColorPickerDialogFragment.LEDColorChangedListener {

	private final static String TAG = "LedSettingsFragment";
	/**
	 * Positions 0 to 2 are the three pulse colours and position 3 is the pager colour. onClick,
	 * onColorChanged and refreshData all index the list this way, so it needs at least four
	 * entries.
	 */
	List<LEDSetting> settings;
	
	public LedSettingsFragment() {
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_led_settings, container, false);

		Button b1 = (Button)root.findViewById(R.id.led_setting_pulse_1_button);
		b1.setOnClickListener(this);
		
		Button b2 = (Button)root.findViewById(R.id.led_setting_pulse_2_button);
		b2.setOnClickListener(this);
		
		Button b3 = (Button)root.findViewById(R.id.led_setting_pulse_3_button);
		b3.setOnClickListener(this);
		
		Button b4 = (Button)root.findViewById(R.id.led_setting_pager_button);
		b4.setOnClickListener(this);	
		
		Button b5 = (Button)root.findViewById(R.id.led_transmit_data);
		b5.setOnClickListener(this);
		return root;
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DatabaseHandler db = new DatabaseHandler(LedSettingsFragment.this.getActivity());
		settings = db.getLEDSettings();
		// The view exists at this point, so refreshData can paint the swatches from the loaded
		// colours.
		refreshData();
	}

	

	@Override
	public void onPause() {
		save();
		super.onPause();
	}

	/**
	 * Each colour is stored under its description as the decimal string of its ARGB int. For
	 * example, opaque white, 0xFFFFFFFF, is stored as "-1".
	 */
	private void save() {
		DatabaseHandler db = new DatabaseHandler(LedSettingsFragment.this.getActivity());
		for(LEDSetting s : settings){
			db.update(s.getDescription(), Integer.toString(s.getColor()));
		}
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.led_setting_pulse_1_button:
			ColorPickerDialogFragment.show(LedSettingsFragment.this.getActivity(), settings.get(0), this);
			break;
		case R.id.led_setting_pulse_2_button:
			ColorPickerDialogFragment.show(LedSettingsFragment.this.getActivity(), settings.get(1), this);
			break;
		case R.id.led_setting_pulse_3_button:
			ColorPickerDialogFragment.show(LedSettingsFragment.this.getActivity(), settings.get(2), this);
			break;
		case R.id.led_setting_pager_button:
			ColorPickerDialogFragment.show(LedSettingsFragment.this.getActivity(), settings.get(3), this);
			break;
		case R.id.led_transmit_data:
			// Sends the colours held in memory, including ones not yet saved.
			MyApplication.getUSBComm().transmitLedColors(settings);
			break;
		}
	}


	@Override
	public void onColorChanged(String whichSetting, int color) {
		Log.i(TAG, whichSetting + " || "+color);
		// whichSetting is compared with the four descriptions in order, and the first match takes
		// the colour. If none matches, nothing changes, but the swatches are still repainted.
		if(whichSetting == settings.get(0).getDescription()){
			settings.get(0).setColor(color);
		}
		else if(whichSetting == settings.get(1).getDescription()){
			settings.get(1).setColor(color);
		}
		else if(whichSetting == settings.get(2).getDescription()){
			settings.get(2).setColor(color);
		}
		else if(whichSetting == settings.get(3).getDescription()){
			settings.get(3).setColor(color);
		}
		refreshData();
	}
	
	public void refreshData(){
		int color = Color.WHITE;
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        Log.i(TAG, alpha+", "+red+", "+green+", "+blue);
        // Each swatch shows its setting's colour. getView must be non-null here, so this works
        // only after onCreateView.
        getView().findViewById(R.id.led_setting_pulse_1_color).setBackgroundColor(settings.get(0).getColor());
        getView().findViewById(R.id.led_setting_pulse_2_color).setBackgroundColor(settings.get(1).getColor());
        getView().findViewById(R.id.led_setting_pulse_3_color).setBackgroundColor(settings.get(2).getColor());
        getView().findViewById(R.id.led_setting_pager_color).setBackgroundColor(settings.get(3).getColor());
	}
	
}
