/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Told which item of a list dialog was picked: its text and its position.
 */
public interface IListDialogListener {
	void onListItemSelected(String value, int number);
}
