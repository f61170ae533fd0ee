/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog whose whole content (title, message, custom view and buttons) is the fragment's own
 * view, made by the Builder that build() fills in.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return build(new Builder(getActivity())).create();
	}

	protected abstract Builder build(Builder initialBuilder);

	public static class Builder {
		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private String mPositiveText, mNegativeText, mNeutralText;
		private View.OnClickListener mPositiveListener, mNegativeListener, mNeutralListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setPositiveButton(String text, View.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, View.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(String text, View.OnClickListener listener) {
			mNeutralText = text;
			mNeutralListener = listener;
			return this;
		}

		View create() {
			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
			root.setPadding(pad, pad, pad, pad);
			addText(root, R.id.sdl__title, mTitle, 20);
			addText(root, R.id.sdl__message, mMessage, 16);
			if (mView != null) {
				root.addView(mView);
			}
			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setId(R.id.sdl__button_panel);
			addButton(buttons, R.id.sdl__negative_button, mNegativeText, mNegativeListener);
			addButton(buttons, R.id.sdl__neutral_button, mNeutralText, mNeutralListener);
			addButton(buttons, R.id.sdl__positive_button, mPositiveText, mPositiveListener);
			root.addView(buttons);
			return root;
		}

		private void addText(LinearLayout root, int id, CharSequence text, int sizeSp) {
			if (text == null) {
				return;
			}
			TextView view = new TextView(mContext);
			view.setId(id);
			view.setText(text);
			view.setTextSize(sizeSp);
			root.addView(view);
		}

		private void addButton(LinearLayout panel, int id, String text, View.OnClickListener listener) {
			if (text == null) {
				return;
			}
			Button button = new Button(mContext);
			button.setId(id);
			button.setText(text);
			button.setOnClickListener(listener);
			// Each label keeps its whole width on one line; the weight shares out what is left.
			button.setSingleLine(true);
			panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
