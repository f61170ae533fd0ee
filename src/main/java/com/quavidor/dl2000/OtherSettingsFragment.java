/*
 * Inflates a screen with two buttons and routes each click: one has the host activity swap in a
 * LedSettingsFragment, the other starts ManualActivity.
 */
package com.quavidor.dl2000;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The settings reached from the basic functions screen: the LED colours and the manual.
 */
public class OtherSettingsFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_other_settings, container, false);
		view.findViewById(R.id.btn_led_settings).setOnClickListener(this);
		view.findViewById(R.id.btn_dl2000_manual).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The host activity must implement BasicFunctionsFragment.OnEditSettingsSelectedListener;
		// any other host makes the cast below throw ClassCastException.
		case R.id.btn_led_settings:
			// The host shows the LED screen in place of this one.
			((BasicFunctionsFragment.OnEditSettingsSelectedListener) getActivity())
					.onEditSettingsSelected(new LedSettingsFragment());
			break;
		case R.id.btn_dl2000_manual:
			startActivity(new Intent(getActivity(), ManualActivity.class));
			break;
		}
	}
}
