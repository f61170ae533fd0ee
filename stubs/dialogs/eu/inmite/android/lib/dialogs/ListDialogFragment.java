/*
 * Stand-in for the eu.inmite.android.lib.dialogs library (not served by any registry): only the
 * members this app calls.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A titled list. A picked item reports its text and position to the target fragment's
 * IListDialogListener, else to the activity's, then closes the dialog.
 */
public class ListDialogFragment extends BaseDialogFragment {
	private static final String ARG_ITEMS = "items";

	public static ListDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new ListDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		final String[] items = getArguments().getStringArray(ARG_ITEMS);
		ListView list = new ListView(getActivity());
		list.setId(R.id.sdl__listview);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IListDialogListener listener = null;
				if (getTargetFragment() instanceof IListDialogListener) {
					listener = (IListDialogListener) getTargetFragment();
				} else if (getActivity() instanceof IListDialogListener) {
					listener = (IListDialogListener) getActivity();
				}
				if (listener != null) {
					listener.onListItemSelected(items[position], position);
				}
				dismiss();
			}
		});
		return builder.setTitle(getArguments().getString(BaseDialogBuilder.ARG_TITLE)).setView(list);
	}

	public static class ListDialogBuilder extends BaseDialogBuilder<ListDialogBuilder> {
		ListDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager, ListDialogFragment.class);
		}

		@Override
		protected ListDialogBuilder self() {
			return this;
		}

		public ListDialogBuilder setItems(String[] items) {
			mArgs.putStringArray(ARG_ITEMS, items);
			return this;
		}
	}
}
