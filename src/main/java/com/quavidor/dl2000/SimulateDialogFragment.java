/*
 * Shows a dialog that plays a stored silent-command or arousal vibration pattern and counts ticks
 * on screen while it runs. A show method packs the setting into the arguments under its key. build
 * reads the setting back, sets the title and wires a Start/Stop toggle and a Close button.
 * Starting vibrates the whole pattern once and posts a SimulationRunnable, which reposts itself
 * and updates the tick text for as long as isSimRunning is true. Stopping only clears that flag
 * and cancels the vibration, so the runnable ends itself on its next run.
 */
package com.quavidor.dl2000;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavidor.dl2000.db.ArousalSetting;
import com.quavidor.dl2000.db.Setting;
import com.quavidor.dl2000.db.SilentCommandSetting;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class SimulateDialogFragment extends SimpleDialogFragment 
								implements View.OnClickListener {
	private static final String TAG = "SimulateDialogFragment";
	
	/**
	 * Filled in build from whichever key the arguments carry; startSimulation and the runnable
	 * read it, so build must run before either.
	 */
	private Setting setting;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so every tick runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Looked up in onAttach; start and stop both use it, so neither may run before the fragment is
	 * attached.
	 */
	Vibrator vibrator;
	private TextView tickView;
	
	/**
	 * Read by the runnable on every run: once it is false, the next run stops instead of
	 * reposting.
	 */
	private boolean isSimRunning;
	
	private SimulationRunnable mRunnable;
	private CountDownTimer mTimer;
	
	
	public static void show(FragmentActivity activity, ArousalSetting arousalSetting) {
		SimulateDialogFragment frag = new SimulateDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("ArousalSetting", arousalSetting);
		frag.setArguments(args);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}
	
	public static void show(FragmentActivity activity, SilentCommandSetting silentCommandSetting) {
		SimulateDialogFragment frag = new SimulateDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("SilentCommandSetting", silentCommandSetting);
		frag.setArguments(args);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
				
		return v;
	}
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// With neither key present, setting stays null and no title is set.
		if (getArguments().containsKey("SilentCommandSetting")) {
			setting = getArguments().getParcelable("SilentCommandSetting");
			builder.setTitle("Simulating " + ((SilentCommandSetting)setting).getTitle());
		} else if (getArguments().containsKey("ArousalSetting")) {
			setting = getArguments().getParcelable("ArousalSetting");
			builder.setTitle("Simulating...");
		}
		
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_simulate, null);
		
		tickView = (TextView) layout.findViewById(R.id.simulate_tick_view);
		builder.setView(layout);
		
		// A single button toggles the run; startSimulation and stopSimulation relabel it Stop and
		// Restart.
		builder.setNeutralButton("Start", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSimRunning) stopSimulation();
				else startSimulation();
			}
		});
		builder.setNegativeButton("Close", this);
		
		return builder;
	}
	
	private void startSimulation() {
		// A tick still pending from a run stopped just before is dropped, and each run gets a new
		// runnable, so it counts from the start.
		mHandler.removeCallbacks(mRunnable);
		mRunnable = new SimulationRunnable(setting);
		
		// The repeat index -1 plays the whole pattern once; the on-screen ticks keep their own
		// timing alongside it.
		if (setting instanceof SilentCommandSetting)
			vibrator.vibrate(((SilentCommandSetting)setting).getVibratorPattern(), -1);
		else if (setting instanceof ArousalSetting)
			vibrator.vibrate(((ArousalSetting)setting).getVibratorPattern(), -1);
		
		mHandler.post(mRunnable);
		getNeutralButton().setText("Stop");
		isSimRunning = true;
	}
	
	private void stopSimulation() {
		// The button is checked for null because this also runs from onDismiss and from the
		// runnable, not only from a button press.
		if (getNeutralButton() != null)
			getNeutralButton().setText("Restart");
		vibrator.cancel();
		isSimRunning = false;
	}
	
    /**
     * Drives the tick display for one run; a fresh instance per start means its counters begin at
     * zero.
     */
    private class SimulationRunnable implements Runnable {		
		boolean isOff = true;
		private int mTick;
		private int mReps = 0;
		private int mCount = 0;
		
		private Setting mSetting;
		
		public SimulationRunnable(Setting setting) {
			super();
			this.mSetting = setting;
		}

		@Override
		public void run() {
			if (mSetting instanceof SilentCommandSetting) simulateSilentCommand((SilentCommandSetting)setting);
			else if (mSetting instanceof ArousalSetting) simulateArousal((ArousalSetting)setting);
			
		}
		
		private void simulateSilentCommand(SilentCommandSetting silentCommandSetting) {
			Log.i(TAG,""+mTick);
			// Shows Tick: 1 to Tick: 24, one per tempo delay; the 25th run, or any run after a
			// stop, resets mTick and stops. With a tempo of 500, the last tick appears 11500 ms
			// after the first.
			if (isSimRunning && mTick < 24) {
				tickView.setText("Tick: "+(mTick+1));
				mHandler.postDelayed(this, silentCommandSetting.getTempo());
				mTick++; 
			} else {
				mTick = 0;
				stopSimulation();
			}
		}
		
		private void simulateArousal(ArousalSetting arousalSetting) {
			
			// The first run only waits the on time without counting; after that a tick is counted
			// every 500 ms with no upper limit, until isSimRunning goes false.
			if (isSimRunning) {
				// If the pattern is currently in its 'off' state...
				 if (isOff) {
	             	// ...leave it and wait the on time before checking again
	             	 mHandler.postDelayed(this, arousalSetting.getOnTime());
	             	 isOff = false;
	             } else {
	             	 // Otherwise count a tick and check again after half a second
	             	 mTick++;
	             	 tickView.setText("Tick: "+mTick);
	             	mHandler.postDelayed(this, 500);
	             }

			} else {
					// Reached once the run was stopped from outside; the counters go back to zero.
					stopSimulation();
					mTick = 0;
					mReps = 0;
					mCount = 0;
			}
		}
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Close ends the simulation before dismissing; onDismiss then stops it again and drops
			// the pending tick.
			case R.id.sdl__negative_button:
				stopSimulation();
				dismiss();
				break;
			default: break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Back or a tap outside ends the simulation too, and its pending tick is dropped.
		stopSimulation();
		mHandler.removeCallbacks(mRunnable);
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored here, the first point where an Activity is at hand, so it is set before the
		// dialog can start a run.
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		super.onAttach(activity);
	}
	
	/**
	 * Shows 0 to 23 with no "Tick:" prefix: it increments after showing, so when tick reaches 24
	 * it stops at once instead of waiting one more tempo.
	 */
	private Runnable silentCommandRunnable = new Runnable() {
		private int tick;
		@Override
		public void run() {
			Log.i(TAG,""+tick);
			tickView.setText(""+tick);
			tick++;
			if (isSimRunning && tick < 24) {
				SilentCommandSetting silentCommandSetting = (SilentCommandSetting) setting;
				mHandler.postDelayed(this, silentCommandSetting.getTempo());
			} else {
				tick = 0;
				stopSimulation();
			}
		}
	};

}
