/*
 * Shows a titled dialog with one text field, prefilled with an old title, and reports the typed
 * text or a cancel to the target fragment through EditDialogListener. show stores the request
 * code, titles and list position in the arguments and sets the target. build fills the view from
 * these, and onClick reads the field and picks the callback by request code. A target that does
 * not implement the listener gets no callback, but the dialog still closes.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class StyledDialogFragment extends SimpleDialogFragment 
								implements View.OnClickListener {
	private static final String TAG = "StyledDialogFragment";
	
	/**
	 * Implemented by the target fragment; each button press calls at most one of these methods.
	 */
	interface EditDialogListener {
		void onPositiveButtonClicked(int listItemPosition, String title);
		void onEditTitleChanged(int id, String newTitle);
		void onCancelled();
	}
	
	// a handy method to create and show our dialog
	// note that it internally builds and shows the dialog by itself
	public static void show(FragmentActivity activity, int requestCode, String dialogTitle, String editTitle, Fragment callbackFragment, int positionItem) {
		StyledDialogFragment frag = new StyledDialogFragment();
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putString("dialogTitle", dialogTitle);
		args.putString("oldTitle", editTitle);
		args.putInt("position", positionItem);
		frag.setTargetFragment(callbackFragment,0);
		frag.setArguments(args);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}
	
	/**
	 * Short form with an empty prefill and position 0.
	 */
	public static void show(FragmentActivity activity, int requestCode, String dialogTitle, Fragment callbackFragment) {
		show(activity, requestCode, dialogTitle, "", callbackFragment, 0);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		String dialogTitle = getArguments().getString("dialogTitle");
		String oldTitle = getArguments().getString("oldTitle");
		LinearLayout etLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit, null);
		EditText etView = (EditText) etLayout.findViewById(R.id.editText1);
		etView.append(oldTitle);
		builder.setTitle(dialogTitle);
		builder.setView(etLayout);

		builder.setPositiveButton("Confirm", this);
		builder.setNegativeButton("Cancel", this);

		return builder;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sdl__positive_button:
				// Read through getView, so the dialog_edit layout set in build must be inside this
				// fragment's view.
				String newTitle = ((EditText) getView().findViewById(R.id.editText1)).getText().toString();
				int position = getArguments().getInt("position");
				int requestCode = getArguments().getInt("requestCode");
				Fragment targetFragment = getTargetFragment();
				
				if (targetFragment != null && 
						targetFragment instanceof StyledDialogFragment.EditDialogListener) {
					// Request code 0 means a list item was confirmed and passes the stored
					// position; any other code is passed on as the id, so a show call with code 7
					// leads to onEditTitleChanged(7, text).
					if (requestCode == 0)
						((EditDialogListener) targetFragment).onPositiveButtonClicked(position, newTitle);
					else
						((EditDialogListener) targetFragment).onEditTitleChanged(requestCode, newTitle);
				}
				dismiss();
				break;
			case R.id.sdl__negative_button:
				// As with confirm, only a target that implements the listener is told.
				if (getTargetFragment() instanceof EditDialogListener)
					((EditDialogListener)getTargetFragment()).onCancelled();
				dismiss();
				break;
			default: break;
		}
	}

}
