/*
 * Hosts the admin screen in one content frame: onCreate picks a first fragment from the launch
 * intent's deviceType extra, and onEditSettingsSelected swaps in any fragment a child asks for,
 * adding a back-stack entry so Back returns to the previous one. updateNotification posts an
 * ongoing notification whose tap reopens this activity with an openRemote extra, which onResume
 * turns into a BasicFunctionsFragment pushed through that same replace path. onCreate also starts
 * ShakeSensorService when shake pulses are enabled and the isFrozen preference is false.
 */
package com.quavidor.dl2000;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AdminActivity extends FragmentActivity 
	implements BasicFunctionsFragment.OnEditSettingsSelectedListener {
	private static final String TAG = "AdminActivity";
	private static final int NOTIFY_ID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_admin);
	    
	    // The default here differs from the one used by the switch below, so a launch with no
	    // extra logs 45 while the switch takes case 1.
	    Log.i("DL2000", Integer.toString(getIntent().getIntExtra("deviceType", 45)));
	    
	    // Adds the first fragment only on a fresh start with an empty back stack, so a fragment
	    // restored after a rotation or pushed by onEditSettingsSelected is not covered again.
	    if (savedInstanceState == null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
	    	// A missing deviceType extra falls back to 1 and shows BasicFunctionsFragment; any
	    	// value other than 1 or 10 leaves the frame empty until a fragment is pushed.
	    	switch(getIntent().getIntExtra("deviceType", 1)) {
	    	case 1:
	    		// Add the fragment to the 'content_frame' FrameLayout
	    		getSupportFragmentManager().beginTransaction()
	    			.add(R.id.content_frame, new BasicFunctionsFragment()).commit();
	    		break;
	    	case 10:
	    		getSupportFragmentManager().beginTransaction()
	    			.add(R.id.content_frame, new ChronovaultSettingsFragment()).commit();
	    		break;
	    	default:
	    		break;
	    	}
	    }
	    
	    // onCreate runs again after a rotation, so this may call startService again; Android hands
	    // a second start to the running service instead of creating another instance.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if (prefs.getBoolean("shakePulseEnabled", false) && !prefs.getBoolean("isFrozen", false))
	    	startService(new Intent(this, ShakeSensorService.class));
	}
	
    @Override
    protected void onResume() {
    	// The extra is removed once it is handled, so only the first resume of this launch pushes
    	// a BasicFunctionsFragment.
    	if (getIntent().getBooleanExtra("openRemote", false)) {
    		getIntent().removeExtra("openRemote");
    		onEditSettingsSelected(new BasicFunctionsFragment());
    	}
    	super.onResume();
    }
    
    /**
     * Uses the fixed NOTIFY_ID, so each call replaces the one existing notification instead of
     * adding a new one.
     */
    public void updateNotification(String title, String text) {
    	Intent notificationIntent = new Intent(this, AdminActivity.class);
    	// CLEAR_TOP drops activities above an existing AdminActivity in its task, and SINGLE_TOP
    	// reuses that instance when it is on top instead of creating a new one.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	notificationIntent.putExtra("openRemote", true);
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0
    			, notificationIntent, 0);
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    	builder.setContentIntent(pendingIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(text);
    	Notification notification = builder.build();
    	// Marks the notification as ongoing so the user cannot swipe it away.
    	notification.flags = Notification.FLAG_ONGOING_EVENT;
    	NotificationManager notificationManager = 
        	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.notify(NOTIFY_ID, notification);
    }

	@Override
	public void onEditSettingsSelected(Fragment f) {
		Log.i(TAG, "onSettingsSelected");
		FragmentManager fm =  getSupportFragmentManager();
		fm.beginTransaction()
			.replace(R.id.content_frame, f)
			.addToBackStack("1")
			.commit();
		
	}
}
