/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Told which button of a simple dialog was pressed, with the dialog's request code.
 */
public interface ISimpleDialogListener {
	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);

	void onNeutralButtonClicked(int requestCode);
}
