/*
 * Runs as a foreground service that listens for phone shakes. When the "shakePulseEnabled"
 * preference is true, a shake sends a low-level single burst through the app's USB link, at most
 * once per second. onCreate prepares the sensor manager, a partial wake lock, a screen-off
 * receiver and the persistent notification. onStartCommand starts the shake detector and takes the
 * wake lock once, and onDestroy undoes these steps. When the screen turns off, the receiver
 * restarts the detector after a short delay.
 */
package com.quavidor.dl2000;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavidor.dl2000.util.USBComm;
import com.squareup.seismic.ShakeDetector;

public class ShakeSensorService extends Service implements ShakeDetector.Listener {

    public static final String TAG = ShakeSensorService.class.getName();

    private SensorManager mSensorManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Delay in milliseconds between the screen turning off and the detector being restarted.
     */
    public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
    /**
     * Time of the last accepted shake in milliseconds. It starts at 0, so the first shake is
     * accepted.
     */
    long lastShakeAt;
    private static final int NOTIFY_ID = 1;

    ShakeDetector mShakeDetector;

    @Override
    public void onCreate() {
        super.onCreate();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        // The receiver is registered here and unregistered in onDestroy, once per service
        // instance.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Cancel any existing notifications.
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancelAll();

        // Create persistant notification.
        Intent notIntent = new Intent(this, AdminActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendInt)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Shake to shock mode active")
                .setContentText("Click to change");

        Notification notify = builder.build();

        // Keeps the service in the foreground under notification id 1; tapping the notification
        // opens AdminActivity.
        startForeground(NOTIFY_ID, notify);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);

        // Stops the detector created in onStartCommand, then releases the wake lock taken there.
        mShakeDetector.stop();

        mWakeLock.release();

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A second start while running keeps the detector and wake lock it already has.
        if (mShakeDetector != null) return START_STICKY;

        mShakeDetector = new ShakeDetector(this);
        mShakeDetector.start(mSensorManager);

        mWakeLock.acquire();

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void hearShake() {

        // Example: with lastShakeAt at 5000, a shake at 5800 is dropped and one at 6001 is
        // accepted. The window is reset before the preference is checked, so a shake can reset it
        // even when no pulse is enabled.
        if (System.currentTimeMillis() - lastShakeAt > 1000) lastShakeAt = System.currentTimeMillis();
        // only allow shake once per second.
        else return;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean pulseOnShake = prefs.getBoolean("shakePulseEnabled", false);

        if (!pulseOnShake) {
            return;
        }

        // A NullPointerException here is taken to mean the USB link is gone. The service then
        // clears its notifications and stops itself.
        try {
            MyApplication.getUSBComm().SingleByteBurst(USBComm.LEVEL_LOW, false);
        } catch (NullPointerException np) {
            Log.i(TAG, "Main app not available anymore. Cleanup notifications and stop service.");

            // Cancel any existing notifications.
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancelAll();

            ShakeSensorService.this.stopSelf();
        }
    }


    public BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive("+intent+")");
            if (!intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                return;
            }

            // Restarts the detector from the main thread, where onReceive runs, 500 ms after the
            // screen turns off.
            Runnable runnable = new Runnable() {
                public void run() {
                    Log.i(TAG, "Runnable executing.");
                    mShakeDetector.stop();
                    mShakeDetector.start(mSensorManager);
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
        }
    };
}
