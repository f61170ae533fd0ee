/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

/**
 * Title, message and up to two buttons. A button reports to the target fragment's
 * ISimpleDialogListener with the request code, else to the activity's, then closes the dialog.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive_button";
	private static final String ARG_NEGATIVE = "negative_button";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		if (args == null) {
			return builder;
		}
		builder.setTitle(args.getString(BaseDialogBuilder.ARG_TITLE));
		builder.setMessage(args.getString(ARG_MESSAGE));
		if (args.getString(ARG_POSITIVE) != null) {
			builder.setPositiveButton(args.getString(ARG_POSITIVE), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onPositiveButtonClicked(getTargetRequestCode());
					}
					dismiss();
				}
			});
		}
		if (args.getString(ARG_NEGATIVE) != null) {
			builder.setNegativeButton(args.getString(ARG_NEGATIVE), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onNegativeButtonClicked(getTargetRequestCode());
					}
					dismiss();
				}
			});
		}
		return builder;
	}

	private ISimpleDialogListener getDialogListener() {
		if (getTargetFragment() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getTargetFragment();
		}
		if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	public Button getNeutralButton() {
		return getView() == null ? null : (Button) getView().findViewById(R.id.sdl__neutral_button);
	}

	public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {
		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager, SimpleDialogFragment.class);
		}

		@Override
		protected SimpleDialogBuilder self() {
			return this;
		}

		public SimpleDialogBuilder setMessage(String message) {
			mArgs.putString(ARG_MESSAGE, message);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(String text) {
			mArgs.putString(ARG_POSITIVE, text);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(String text) {
			mArgs.putString(ARG_NEGATIVE, text);
			return this;
		}
	}
}
