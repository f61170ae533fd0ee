/*
 * Lets the user pick a color for one LEDSetting and hands the result to the fragment that opened
 * the dialog. show parcels the setting into the arguments and sets the caller as target; build
 * reads it back, starts the picker at its current color and shows that same color as the old
 * center beside the new choice. Select calls onColorChanged on the target with the setting's
 * description and the chosen color, then dismisses; if the target does not implement
 * LEDColorChangedListener, Select does nothing and the dialog stays. Cancel dismisses without
 * reporting.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quavidor.dl2000.db.LEDSetting;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class ColorPickerDialogFragment extends SimpleDialogFragment {
	private static final String TAG = "ColorPickerDialogFragment";
	
	/**
	 * Implemented by the target fragment; the description tells it which of its settings the color
	 * belongs to.
	 */
	interface LEDColorChangedListener {
		void onColorChanged(String description, int color);
	}
	
	public static void show(FragmentActivity activity, LEDSetting setting, Fragment callbackFragment) {
		ColorPickerDialogFragment frag = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		// Arguments survive recreation of the dialog, so build after a rotation reads the same
		// setting.
		args.putParcelable("LEDSetting", setting);
		frag.setArguments(args);
		frag.setTargetFragment(callbackFragment, 0);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        LinearLayout layout = 
        		(LinearLayout) LayoutInflater.from(getActivity())
        			.inflate(R.layout.dialog_color_picker, null);
        final ColorPicker picker = (ColorPicker) layout.findViewById(R.id.picker);
        final SVBar svBar = (SVBar) layout.findViewById(R.id.svbar);
        
        // Links the bar to the picker so changes on the bar alter the picker's color.
        picker.addSVBar(svBar);
        
        // Set values from LEDSetting object
        final LEDSetting setting = getArguments().getParcelable("LEDSetting");
        Log.i(TAG, Integer.toString(setting.getColor()));
        picker.setColor(setting.getColor());	//Set current color
        // The old center keeps the starting color visible so the user can compare it with the new
        // choice.
        picker.setOldCenterColor(setting.getColor());	//In case of cancel
        picker.setShowOldCenterColor(true);
        
        builder.setPositiveButton("Select", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null && targetFragment instanceof LEDColorChangedListener) {
                	((LEDColorChangedListener)targetFragment).onColorChanged(setting.getDescription(), picker.getColor());
                    dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setTitle("Select color");
        builder.setView(layout);
        return builder;
    }
}
