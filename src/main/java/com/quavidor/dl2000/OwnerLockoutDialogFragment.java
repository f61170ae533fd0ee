/*
 * Asks the user to confirm an owner lock-out by retyping a random nine-digit code shown in the
 * dialog. build draws the code and attaches this fragment as the text watcher, so onTextChanged
 * updates numMatches on every edit. Proceed reads that flag and only on a match calls
 * onPositiveButtonClicked(0) on the target fragment given to show, then dismisses. If the target
 * is not an ISimpleDialogListener, Proceed does nothing at all.
 */
package com.quavidor.dl2000;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.Random;

public class OwnerLockoutDialogFragment extends SimpleDialogFragment implements TextWatcher {
	
	private static final String TAG = "OwnerLockoutDialogFragment";
	
	/**
	 * The bounds are inclusive, so the code always has nine digits.
	 */
	private int randomNum, maxNum = 999999999, minNum = 100000000;
	private boolean numMatches = false;
	
	public static void show(FragmentActivity activity, Fragment callbackFragment) {
		OwnerLockoutDialogFragment frag = new OwnerLockoutDialogFragment();
		frag.setTargetFragment(callbackFragment, 0);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{		
		LayoutInflater li = LayoutInflater.from(getActivity());
		LinearLayout orbLockoutDialogLayout = (LinearLayout) li.inflate(R.layout.dialog_owner_lockout, null);
		
		TextView randomNumber = (TextView) orbLockoutDialogLayout.findViewById(R.id.orb_lockout_random_number);
		
		// Generate a random number.
		Random rand = new Random();
		// The nextInt bound is 999999999 - 100000000 + 1 = 900000000, so draws of 0 to 899999999
		// shift up by minNum. Each call to build draws a new code.
		randomNum = rand.nextInt((maxNum - minNum) + 1) + minNum;
		randomNumber.setText("To agree and proceed, enter this code below: " + randomNum);
		
		EditText etRandomNumber = (EditText) orbLockoutDialogLayout.findViewById(R.id.orb_lockout_edittext);
		etRandomNumber.addTextChangedListener(this);
		
		builder.setPositiveButton("Proceed", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment targetFragment = getTargetFragment();
				
				// Without a listener target, Proceed neither calls back nor dismisses the dialog.
				if (targetFragment != null && targetFragment instanceof ISimpleDialogListener) {
					// Before proceeding, make sure everything looks good.
					if (numMatches) {
						((ISimpleDialogListener) targetFragment).onPositiveButtonClicked(0);
						dismiss();
					} else {
						Toast.makeText(getActivity(), "Numbers do not match", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		builder.setTitle("Owner Lock-out");
		
		builder.setView(orbLockoutDialogLayout);
		return builder;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!s.toString().equals("")) {
			try {
				// The text is compared as an int, not as a string, so "0" followed by the code
				// also matches. Text beyond the int range throws and counts as no match.
				if (Integer.parseInt(s.toString()) == randomNum) {
					numMatches = true;
				} else {
					numMatches = false;
				}
			} catch (NumberFormatException e) {
				// Input that is not a valid int can never match the code.
				numMatches = false;
			}
		} else {
			// An emptied field no longer matches.
			numMatches = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
