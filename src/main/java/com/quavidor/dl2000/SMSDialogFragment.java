/*
 * Shows a dialog with three text fields for approved phone numbers and saves them on Save. The
 * fields are prefilled from the default shared preferences under the keys "sms1" to "sms3", and
 * Save writes all three back under the same keys. The static show method creates and displays the
 * dialog. build inflates the layout and binds the fields that onClick later reads, so build must
 * have run before any button is pressed.
 */
package com.quavidor.dl2000;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class SMSDialogFragment extends SimpleDialogFragment implements View.OnClickListener {

	private static final String TAG = "SMSDialogFragment";

	/**
	 * Attaches an empty argument bundle and shows the dialog through the activity's support
	 * fragment manager, tagged with TAG.
	 */
	public static void show(FragmentActivity fragmentActivity) {

		SMSDialogFragment frag = new SMSDialogFragment();

		Bundle args = new Bundle();
		frag.setArguments(args);

		frag.show(fragmentActivity.getSupportFragmentManager(), TAG);
	}

	/**
	 * These are assigned in build and read in onClick, so they stay null until the dialog has been
	 * built.
	 */
	EditText etSms1;
	EditText etSms2;
	EditText etSms3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sms, null);

		etSms1 = (EditText) layout.findViewById(R.id.et_sms_1);
		etSms2 = (EditText) layout.findViewById(R.id.et_sms_2);
		etSms3 = (EditText) layout.findViewById(R.id.et_sms_3);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A key that is missing from preferences gives an empty field rather than an error.
		etSms1.setText(prefs.getString("sms1", ""));
		etSms2.setText(prefs.getString("sms2", ""));
		etSms3.setText(prefs.getString("sms3", ""));

		builder.setTitle("Approved phone numbers");
		builder.setView(layout);
		// Both buttons route to this fragment's onClick, which tells them apart by the library's
		// button view ids.
		builder.setPositiveButton("Save", this);
		builder.setNegativeButton("Close", this);

		return builder;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			// All three fields are saved even when empty, so a cleared field stores an empty
			// string rather than removing the key.
			case R.id.sdl__positive_button:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sms1", etSms1.getText().toString());
				editor.putString("sms2", etSms2.getText().toString());
				editor.putString("sms3", etSms3.getText().toString());
				// commit writes synchronously, so the numbers are stored before the dialog is
				// dismissed.
				editor.commit();
				dismiss();
				break;

			case R.id.sdl__negative_button:
				dismiss();
				break;
		}

	}
}
