/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Collects a dialog's arguments and its target, then shows a new fragment of the given class.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
	static final String ARG_TITLE = "title";

	protected final Bundle mArgs = new Bundle();
	private final Context mContext;
	private final FragmentManager mFragmentManager;
	private final Class<? extends BaseDialogFragment> mClass;
	private Fragment mTargetFragment;
	private int mRequestCode;

	BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> clazz) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mClass = clazz;
	}

	protected abstract T self();

	public T setTitle(String title) {
		mArgs.putString(ARG_TITLE, title);
		return self();
	}

	public T setTargetFragment(Fragment fragment, int requestCode) {
		mTargetFragment = fragment;
		mRequestCode = requestCode;
		return self();
	}

	public DialogFragment show() {
		DialogFragment fragment = (DialogFragment) Fragment.instantiate(mContext, mClass.getName(), mArgs);
		if (mTargetFragment != null) {
			fragment.setTargetFragment(mTargetFragment, mRequestCode);
		}
		fragment.show(mFragmentManager, mClass.getSimpleName());
		return fragment;
	}
}
