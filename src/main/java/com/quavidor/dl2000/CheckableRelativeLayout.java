/*
 * Keeps a checked flag and, while it is set, adds state_checked to the view's drawable state.
 * setChecked and toggle refresh the drawable state only on a real change, which makes the
 * framework call onCreateDrawableState again and pick up the flag.
 */
package com.quavidor.dl2000;

import android.content.Context;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a checked state that shows in its drawable state, so a background
 * selector with state_checked can tell on from off.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean mChecked;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One slot more than asked for, because mergeDrawableStates writes the checked state into
		// this same array and needs room for it.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
