/*
 * Turns a press-and-hold on a view into repeated clicks: one at once on touch down, then after
 * 1000 ms one every intervalDelay ms (50 by default) until the gesture ends. onTouch returns true
 * for every event, so the view's own touch handling never sees them.
 */
package com.quavidor.dl2000;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchAccelerateListener implements View.OnTouchListener {
	private View mView;
	private Handler mHandler = new Handler();
	private int initialDelay = 1000;
	private int intervalDelay;
	private View.OnClickListener mListener;
	
	public TouchAccelerateListener(View.OnClickListener listener, int intervalDelay) {
		this.intervalDelay = intervalDelay;
		mListener = listener;
	}
	
	public TouchAccelerateListener(View.OnClickListener listener) {
		this(listener, 50);
	}

	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	switch (event.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    			v.setPressed(true);
	    			mView = v;
	    			// Clears any leftover repeat, so two presses never stack two repeating chains.
	    			mHandler.removeCallbacks(handlerRunnable);
	    			mHandler.postDelayed(handlerRunnable, initialDelay);
	    			mListener.onClick(v);
	    			break;
	    		// Moving keeps the hold going; every other action ends it.
	    		case MotionEvent.ACTION_MOVE:
	    			break;
	    		default:
	    			mHandler.removeCallbacks(handlerRunnable);
	    			v.setPressed(false);
	    			mView = null;
	    			break;
    		}
    		
    		return true;
    	}
    	
    // Repeats the click at the interval delay while the view is held down
    private Runnable handlerRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("TouchAccelerateListener", "handlerClick");
			// Rescheduled before the click, so each interval counts from the start of a run; held
			// 1.2 s at 50 ms gives clicks at 0, 1000, 1050, 1100, 1150 and 1200 ms.
			mHandler.postDelayed(this, intervalDelay);
			mListener.onClick(mView);
		}
	};
}
