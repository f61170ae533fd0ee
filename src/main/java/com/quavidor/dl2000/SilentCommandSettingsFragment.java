/*
 * Lets the user edit the stored silent commands. Each list row shows a numbered title and a
 * pattern, and the list footer holds a shared tempo and a transmit button. onActivityCreated loads
 * the settings from DatabaseHandler and takes the tempo from the first entry. The adapter writes
 * pattern and title edits straight into those setting objects, and onClick copies the tempo into
 * every entry. save runs on every pause, writing each setting back and storing the tempo under
 * "silent_command_tempo".
 */
package com.quavidor.dl2000;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.SilentCommandSetting;

import java.util.List;

public class SilentCommandSettingsFragment extends Fragment implements BasicFunctionsFragment.OnEditSettingsSelectedListener, View.OnClickListener, StyledDialogFragment.EditDialogListener {

	private static final String TAG = "SilentCommandSettingsFragment";

	private BasicFunctionsFragment.OnEditSettingsSelectedListener mListener;
	/**
	 * Static, so all instances of this fragment share it; it is replaced each time
	 * onActivityCreated runs.
	 */
	private static SilentCommandAdapter mAdapter;
	/**
	 * Kept between 50 and 250 by onClick, and copied into every setting after each button press.
	 */
	private static int tempo;
	private ListView mListView;
	private List<SilentCommandSetting> settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_silent_command_settings, container, false);

		mListView = (ListView) view.findViewById(R.id.silent_command_listview);

		View listViewHeader = inflater.inflate(R.layout.silent_command_listview_header, null, false);
		LinearLayout listViewFooter = (LinearLayout) inflater.inflate(R.layout.silent_command_listview_footer, null, false);

		mListView.addHeaderView(listViewHeader, null, false);
		// Header and footer are added as non-selectable rows, and the adapter's own positions
		// start at 0 with the first setting.
		mListView.addFooterView(listViewFooter, null, false);

		((TextView) listViewFooter.findViewById(R.id.silent_command_tempo_add)).setOnTouchListener(new TouchAccelerateListener(this));
		((TextView) listViewFooter.findViewById(R.id.silent_command_tempo_subtract)).setOnTouchListener(new TouchAccelerateListener(this));

		// The transmit button lives in the footer just added, so it can be found through the list
		// view.
		mListView.findViewById(R.id.silent_command_transmit_to_device).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Notify system that this fragment has menu items.
		setHasOptionsMenu(true);

		getActivity().setTitle("Silent Command Settings");

		// Get data source for the list item(s)
		DatabaseHandler db = new DatabaseHandler(getActivity());
		settings = db.getSilentCommandSettings();

		// An empty settings list from the database makes get(0) throw here.
		tempo = settings.get(0).getTempo();

		// Initialize custom adapter
		mAdapter = new SilentCommandAdapter(getActivity(), settings);

		mListView.setAdapter(mAdapter);

		// getView is already available here because onActivityCreated runs after onCreateView.
		updateValues();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (BasicFunctionsFragment.OnEditSettingsSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnEditSettingsSelectedListener");
		}
	}

	@Override
	public void onPause() {
		// Saves on every pause, so edits are stored whenever the fragment leaves the screen.
		save();
		super.onPause();
	}

	public void save() {
		DatabaseHandler db = new DatabaseHandler(getActivity());
		// The adapter's list is the same object as settings, so the edits made through the adapter
		// are the ones saved.
		for (SilentCommandSetting setting : mAdapter.mData) {
			db.updateSetting(setting);
		}

		db.update("silent_command_tempo", String.valueOf(tempo));
	}

	@Override
	public void onEditSettingsSelected(Fragment fragment) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.silent_command_tempo_add:
				// Example: at 250 a press on add does nothing, and at 50 a press on subtract does
				// nothing.
				if (tempo < 250) {
					tempo++;
				}
				break;
			case R.id.silent_command_tempo_subtract:
				if (tempo > 50) {
					tempo--;
				}
				break;
			case R.id.silent_command_transmit_to_device:
				// Sends the current list, including any tempo copied in by earlier clicks; the
				// copy loop below runs only after sending.
				MyApplication.getUSBComm().transmitSilentCommandSettings(settings);
				break;
		}

		// Runs for every click: it refreshes the tempo label and copies the tempo into every
		// setting.
		updateValues();
		for (SilentCommandSetting setting : mAdapter.mData) {
			setting.setTempo(tempo);
		}
	}

	private void updateValues() {
		TextView tempoValue = (TextView) getView().findViewById(R.id.silent_command_tempo_value);
		tempoValue.setText(String.valueOf(tempo));
	}

	@Override
	public void onEditTitleChanged(int requestCode, String title) {

	}

	@Override
	public void onPositiveButtonClicked(int position, String title) {
		// Blank or whitespace-only titles are ignored. The position is the row index that was
		// passed when the edit dialog was opened.
		if (title.trim().length() > 0) {
			mAdapter.updateTitle(title, position);
		}
	}

	@Override
	public void onCancelled() {

	}

	private class SilentCommandAdapter extends ArrayAdapter<SilentCommandSetting> implements CommandPatternLayout.OnPatternChangedListener {

		private Context mContext;
		private List<SilentCommandSetting> mData;

		public SilentCommandAdapter(Context context, List<SilentCommandSetting> data) {
			super(context, R.layout.silent_command_list_view_item, data);
			mContext = context;
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final SilentCommandViewHolder viewHolder;

			// Row views are recycled, and the holder keeps their child views so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.silent_command_list_view_item, parent, false);

				viewHolder = new SilentCommandViewHolder();

				viewHolder.patternLayout = (CommandPatternLayout) convertView.findViewById(R.id.silent_command_pattern_layout);
				viewHolder.title = (TextView) convertView.findViewById(R.id.silent_command_title);
				viewHolder.simulate = (TextView) convertView.findViewById(R.id.silent_command_list_view_item_simulate);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SilentCommandViewHolder) convertView.getTag();
			}

			final SilentCommandSetting silentCommandData = mData.get(position);

			// Titles are numbered from 1, so position 0 shows "1 - " followed by the title.
			viewHolder.title.setText((position + 1) + " - " + silentCommandData.getTitle());

			viewHolder.patternLayout.setPattern(silentCommandData.getPattern());

			// Listeners are rebound on every call because a recycled view may last have shown a
			// different position.
			viewHolder.patternLayout.setOnPatternChangedListener(this, position);

			viewHolder.simulate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimulateDialogFragment.show(getActivity(), silentCommandData);
				}
			});

			viewHolder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StyledDialogFragment.show(getActivity(), 0, "Edit name", silentCommandData.getTitle(), SilentCommandSettingsFragment.this, position);
				}
			});

			// Only the first eight commands are editable.
			if (position < 8) {
				// Both branches set all three properties, so a recycled row never keeps the
				// editable state of its previous position.
				viewHolder.patternLayout.setCheckable(true);
				viewHolder.title.setClickable(true);
				viewHolder.title.setBackgroundResource(R.drawable.selector_spinner);
			} else {
				viewHolder.patternLayout.setCheckable(false);
				viewHolder.title.setClickable(false);
				viewHolder.title.setBackgroundResource(0);
			}

			return convertView;
		}

		@Override
		public void onPatternChanged(String pattern, int position) {
			// Changes the setting object in place; nothing reaches the database until save runs.
			mData.get(position).setPattern(pattern);
		}

		public void updateTitle(String title, int atPosition) {
			mData.get(atPosition).setTitle(title);
			// Redraws the list so the new title appears.
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the child views of one row and is stored as that row's tag.
	 */
	static class SilentCommandViewHolder {
		CommandPatternLayout patternLayout;
		TextView title;
		TextView simulate;
	}
}
