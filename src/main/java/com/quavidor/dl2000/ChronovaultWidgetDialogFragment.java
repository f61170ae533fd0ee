/*
 * Shows a dialog with the text from dialog_chronovault_widget and a Copy button that puts that
 * text on the system clipboard as plain text. show sets the calling fragment as target, and Copy
 * acts only when that target exists and implements ISimpleDialogListener; otherwise the dialog
 * stays open. The interface is only checked and none of its methods is called. Close dismisses in
 * every case.
 */
package com.quavidor.dl2000;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class ChronovaultWidgetDialogFragment extends SimpleDialogFragment {
	private static final String TAG = "ChronovaultWidgetDialogFragment";
	
	public static void show(FragmentActivity activity, Fragment callbackFragment) {
		ChronovaultWidgetDialogFragment frag = new ChronovaultWidgetDialogFragment();
		// Request code 0; the target set here is what the Copy button checks before copying.
		frag.setTargetFragment(callbackFragment, 0);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // A null parent is passed because the builder places the layout through setView.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_chronovault_widget, null);
        final TextView widgetText = (TextView) layout.findViewById(R.id.chronovault_widget_text);
        builder.setPositiveButton("Copy", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null && targetFragment instanceof ISimpleDialogListener) {
                	ClipboardManager clipboard = 
                		(ClipboardManager) getActivity().getSystemService(
                				Context.CLIPBOARD_SERVICE);
                	ClipData clip = 
                			ClipData.newPlainText("Widget text", 
                			widgetText.getText().toString());
                	clipboard.setPrimaryClip(clip);
                	// Dismisses only after a copy, so Copy with no suitable target leaves the
                	// dialog showing.
                	dismiss();
                }
            }
        });
        builder.setNegativeButton("Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setTitle("Copy widget text?");
        builder.setView(layout);
        return builder;
    }
}
