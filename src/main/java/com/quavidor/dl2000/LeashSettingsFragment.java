/*
 * Edits a list of leash settings loaded from DatabaseHandler and shows one of them at a time
 * through currentSettingIndex. Plus and minus views change the current setting's five values in
 * memory, and the list dialog changes the index. Text dialogs rename a setting or add a new one.
 * Each change ends in updateValues, which redraws the fields and the default checkbox. onPause
 * writes every setting in the list back to the database, and the chosen default leash is kept in
 * shared preferences.
 */
package com.quavidor.dl2000;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.LeashSetting;

import eu.inmite.android.lib.dialogs.IListDialogListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ListDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

public class LeashSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
			IListDialogListener, StyledDialogFragment.EditDialogListener, ISimpleDialogListener {

	private TextView leashSignal1Value;
	private TextView leashSignal2Value;
	private TextView leashSignal3Value;
	private TextView leashGraceTicksValue;
	private TextView leashTxStrengthValue;
	private TextView leashTitle;
	
	/**
	 * Position in settings of the leash being shown and edited. Every handler reads settings
	 * through this index, so it must stay within the list's bounds.
	 */
	private int currentSettingIndex;
	
	/**
	 * Loaded in onActivityCreated and kept in memory, so edits reach the database only when save
	 * runs.
	 */
	private List<LeashSetting> settings;
	
	private final static String TAG = "LeashSettingsFragment";
	
	/**
	 * Set in onActivityCreated before the first updateValues call, which reads it to decide
	 * whether to tick the default checkbox.
	 */
	SharedPreferences sharedPrefs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_leash_settings, container, false);

		int[] clickViews = { R.id.leash_signal_level_1_add, R.id.leash_signal_level_1_subtract, 
							 R.id.leash_signal_level_2_add, R.id.leash_signal_level_2_subtract, 
							 R.id.leash_signal_level_3_add, R.id.leash_signal_level_3_subtract, 
							 R.id.leash_grace_ticks_add, R.id.leash_grace_ticks_subtract, 
							 R.id.leash_tx_strength_add, R.id.leash_tx_strength_subtract};
		// These views get a TouchAccelerateListener holding this fragment instead of a click
		// listener, yet onClick still has a case for each of their ids.
		for (int id : clickViews) {
			root.findViewById(id).setOnTouchListener(
					new TouchAccelerateListener(this));
		}
		
		
		int[] clickableViews = {R.id.leash_title, R.id.leash_load, R.id.leash_new, 
					R.id.leash_delete, R.id.leash_copy_to_remote, R.id.leash_enable,
					R.id.leash_disable};
		
		for (int id : clickableViews) {
			root.findViewById(id).setOnClickListener(this);
		}
		
		((CheckBox)root.findViewById(R.id.leash_toggle_default)).setOnCheckedChangeListener(this);
		
		
		// Kept as fields so updateValues can refresh them directly. The title and the checkboxes
		// are instead looked up through getView on each call.
		leashSignal1Value = (TextView)root.findViewById(R.id.leash_signal_level_1_value);
		leashSignal2Value = (TextView)root.findViewById(R.id.leash_signal_level_2_value);
		leashSignal3Value = (TextView)root.findViewById(R.id.leash_signal_level_3_value);
		leashGraceTicksValue = (TextView)root.findViewById(R.id.leash_grace_ticks_value);
		leashTxStrengthValue = (TextView)root.findViewById(R.id.leash_tx_strength_value);
		
		return root;
	}
	
	

	@Override
	public void onPause() {
		// Saved before the superclass call, so edits made since the last pause reach the database
		// while the activity is still attached.
		save();
		super.onPause();
	}



	/**
	 * Writes every setting in the list through one DatabaseHandler, changed or not. It needs
	 * settings to have been loaded by onActivityCreated.
	 */
	private void save() {
		DatabaseHandler db = new DatabaseHandler(LeashSettingsFragment.this.getActivity());
		for(LeashSetting s : settings){
			db.updateSetting(s);
		}
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(LeashSettingsFragment.this.getActivity());
		
		DatabaseHandler db = new DatabaseHandler(LeashSettingsFragment.this.getActivity());
		// The view exists at this point, so updateValues can use getView. The list must hold at
		// least one setting, because index 0 is read at once.
		settings = db.getLeashSettings();
		currentSettingIndex = 0;
		updateValues();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void updateValues(){
		
		leashSignal1Value.setText(Integer.toString(settings.get(currentSettingIndex).getSignalLevel1()));
		leashSignal2Value.setText(Integer.toString(settings.get(currentSettingIndex).getSignalLevel2()));
		leashSignal3Value.setText(Integer.toString(settings.get(currentSettingIndex).getSignalLevel3()));
		leashGraceTicksValue.setText(Integer.toString(settings.get(currentSettingIndex).getGraceTicks()));
		leashTxStrengthValue.setText(Integer.toString(settings.get(currentSettingIndex).getTxStrength()));
		
		((TextView)getView().findViewById(R.id.leash_title)).setText(settings.get(currentSettingIndex).getTitle());
		
		// Delete is enabled only from index 3 on, so the first three settings can't be removed.
		// For example, index 2 disables the button and index 3 enables it.
		if(currentSettingIndex>2){
			getView().findViewById(R.id.leash_delete).setEnabled(true);
		} else {
			getView().findViewById(R.id.leash_delete).setEnabled(false);
		}
		
		LeashSetting s = settings.get(currentSettingIndex);
		Log.d("Leash name", s.getDescription()+"    "+sharedPrefs.getString("defaultLeash", ""));
		// The default leash is stored by description, not by title or index, and "" means none is
		// set.
		// Shown without the listener, so only the user's own tick changes the stored default.
		((CheckBox)getView().findViewById(R.id.leash_toggle_default)).setOnCheckedChangeListener(null);
		if(sharedPrefs.getString("defaultLeash", "").equals(s.getDescription())){
			((CheckBox)getView().findViewById(R.id.leash_toggle_default)).setChecked(true);
		} else {
			((CheckBox)getView().findViewById(R.id.leash_toggle_default)).setChecked(false);

		}
		((CheckBox)getView().findViewById(R.id.leash_toggle_default)).setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		// Read before the switch so each value case changes the shown setting in place. The change
		// is stored only when save runs.
		LeashSetting s = settings.get(currentSettingIndex);
		
		switch (v.getId()) {
		case R.id.leash_title:
			// The result returns through onEditTitleChanged, where request code 2 renames the
			// current setting.
			StyledDialogFragment.show(LeashSettingsFragment.this.getActivity(), 2, 
					"Edit name", settings.get(currentSettingIndex).getTitle(), this, 0);
			break;
		case R.id.leash_signal_level_1_add:
			s.incrementSignalLevel1();
			break;
		case R.id.leash_signal_level_1_subtract:
			s.decrementSignalLevel1();
			break;
		case R.id.leash_signal_level_2_add:
			s.incrementSignalLevel2();
			break;
		case R.id.leash_signal_level_2_subtract:
			s.decrementSignalLevel2();
			break;
		case R.id.leash_signal_level_3_add:
			s.incrementSignalLevel3();
			break;
		case R.id.leash_signal_level_3_subtract:
			s.decrementSignalLevel3();
			break;
		case R.id.leash_grace_ticks_add:
			s.incrementGraceTicks();
			break;
		case R.id.leash_grace_ticks_subtract:
			s.decrementGraceTicks();
			break;
		case R.id.leash_tx_strength_add:
			s.incrementTxStrength();
			break;
		case R.id.leash_tx_strength_subtract:
			s.decrementTxStrength();
			break;
		case R.id.leash_load:
			// Titles are listed in the same order as settings, so the position that
			// onListItemSelected receives can be used directly as the new index.
			String[] titles = new String[settings.size()];
			for(int i = 0; i<settings.size(); i++){
				titles[i] = settings.get(i).getTitle();
			}
			
			ListDialogFragment.createBuilder(getActivity(), getFragmentManager())
								.setTitle("Select a leash setting")
								.setItems(titles)
								.setTargetFragment(this, 0)
								.show();
			break;
		case R.id.leash_new:
			// In onEditTitleChanged, request code 1 adds a new leash under the entered name.
			StyledDialogFragment.show(LeashSettingsFragment.this.getActivity(), 
					1, "Enter leash name", this);
			break;
		case R.id.leash_enable:
			CheckBox simToggle = ((CheckBox)getView().findViewById(R.id.leash_toggle_simulation));
			// Sends the current setting, including edits not yet saved, together with whether the
			// simulation box is ticked.
			MyApplication.getUSBComm().enableLeashMode(s, simToggle.isChecked());
			break;
		case R.id.leash_disable:
			MyApplication.getUSBComm().disableLeashMode();
			break;
		case R.id.leash_delete:
			// Request code 3 confirms the deletion in onPositiveButtonClicked
			SimpleDialogFragment.createBuilder(LeashSettingsFragment.this.getActivity(), 
							LeashSettingsFragment.this.getFragmentManager())
			.setTitle("Confirm Delete")
			.setMessage("Are you sure you want to delete this leash?")
			.setPositiveButtonText("Yes")
			.setNegativeButtonText("Cancel")
			.setTargetFragment(this, 3)
			.show();
			
			break;
		default:
			break;
		}
		// Runs after every case, so value changes show at once. For the dialog cases it only
		// redraws the current values, and the dialog's own callback refreshes again later.
		updateValues();

	}


	@Override
	public void onListItemSelected(String value, int number) {
		// number is the position in the titles array built in onClick, which follows the order of
		// settings.
		currentSettingIndex = number;
		updateValues();
	}



	@Override
	public void onPositiveButtonClicked(int requestCode, String inputText) {
		// No op.  Not used.
	}



	@Override
	public void onCancelled() {
		// No op.  Not used.
	}



	@Override
	public void onEditTitleChanged(int requestCode, String newTitle) {

		// An empty name is ignored, both for a new leash and for a rename.
		if(newTitle.length()>0){
			switch(requestCode){
			case 1:
				DatabaseHandler db = new DatabaseHandler(LeashSettingsFragment.this.getActivity());
				// The new record is added at the end and becomes the current one: with four
				// settings, it lands at index 4. Its title is set only in memory until save runs.
				settings.add(db.createLeash());
				currentSettingIndex = settings.size()-1;
				settings.get(currentSettingIndex).setTitle(newTitle);
				updateValues();
				break;
			case 2:
				settings.get(currentSettingIndex).setTitle(newTitle);
				updateValues();
				break;
			default:	
			}
			
			
		}
		
	}



	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch(requestCode){
		case 3:
			DatabaseHandler db = new DatabaseHandler(LeashSettingsFragment.this.getActivity());
			// Removed from the database and the list, then the view returns to the first setting.
			// Delete is only enabled from index 3, so index 0 still exists. Unticking the box first
			// clears the stored default when it is the leash being deleted.
			((CheckBox)getView().findViewById(R.id.leash_toggle_default)).setChecked(false);
			db.deleteLeash(settings.get(currentSettingIndex));
			settings.remove(currentSettingIndex);
			currentSettingIndex = 0;
			updateValues();
			break;
		default:	
		}
	}



	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
		
	}



	@Override
	public void onNeutralButtonClicked(int requestCode) {
		
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the default checkbox is handled here. updateValues detaches this listener while it
		// sets the box, so only a user tick or the delete path reaches this code.
		switch(buttonView.getId()){
		case R.id.leash_toggle_default:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LeashSettingsFragment.this.getActivity());
			// The box is ticked only while the current leash is the default, so unticking it
			// clears the stored default by writing an empty string. commit writes the change
			// before returning.
			if(isChecked) {
				LeashSetting s = settings.get(currentSettingIndex);
				prefs.edit().putString("defaultLeash", s.getDescription()).commit();
			} else {
				prefs.edit().putString("defaultLeash", "").commit();
			}
			break;
		}
		
	}
	
	
}
