package com.quavidor.dl2000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user does: starts it with the stand-in device attached, taps views, and
 * reads back the radio bursts that reached the device.
 */
final class Harness {
	private Harness() {
	}

	static void idle() {
		// Runs every task already due on the main looper without moving its clock; tasks posted
		// with a delay wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while the app's requests run. */
	static void waitFor(BooleanSupplier condition) {
		// Counted in real sleeps: the clocks seen here are Robolectric's, which stand still.
		for (int waited = 0; ; waited += 20) {
			// The condition is checked after each idle and before any sleep, so one that already
			// holds returns at once; waited counts only sleeps, so the timeout comes after just
			// over 30 s of sleeping.
			idle();
			if (condition.getAsBoolean()) return;
			if (waited > 30_000) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted sleep fails the test instead of ending the wait quietly.
				throw new AssertionError(e);
			}
		}
	}

	/** Stores the app user's login. */
	static void setUser(String username, String password) {
		// commit() writes synchronously, so an activity built next reads these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", username).putString("password", password).commit();
	}

	static void idleFor(long millis) {
		// Advances the main looper's clock by the given time and runs each task that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Where the app finds the vendor server: nothing listens there unless a test starts the stand-in. */
	static String serverUrl = "http://localhost:1/";

	/** Starts the app's launcher activity, pointed at serverUrl. */
	static MainActivity startMain() {
		// Written before the activity is built, so its first requests go to serverUrl.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverUrl", serverUrl).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts MainActivity with a device attached and returns the activity its attach opened. */
	static AdminActivity startAdmin(int productId) {
		return startAdminController(productId).get();
	}

	/** As startAdmin, with the controller that pauses and resumes the activity. */
	static ActivityController<AdminActivity> startAdminController(int productId) {
		// The device is attached before MainActivity starts; granting permission afterwards makes
		// MainActivity open it and start the next activity.
		UsbDevice device = StandInDevice.attach(RuntimeEnvironment.getApplication(), productId);
		MainActivity main = startMain();
		StandInDevice.grantPermission(main, device);
		// Building AdminActivity from the intent MainActivity started, extras included, repeats
		// the launch it asked for.
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<AdminActivity> admin = Robolectric.buildActivity(AdminActivity.class, next).setup();
		idle();
		// Drops the packets written during attach and start-up, so later bursts() and sent() calls
		// see only what follows.
		ShadowDl2000UsbConnection.reset();
		return admin;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** A short tap on a view driven by a TouchAccelerateListener. */
	static void tap(View view) {
		// A zero hold leaves the looper clock unchanged between down and up, so no long press
		// fires; (0, 0) is the view's own top-left corner.
		touch(view, 0, 0, 0);
	}

	static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	/** A short tap where the view is on the screen, given to its window: a view on top of it takes it. */
	static void tapOnScreen(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's centre in window coordinates goes to the root view, so normal hit-testing
		// lets whichever view lies on top receive it.
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
	}

	/** A press held past the long-press time, then released. */
	static void hold(View view) {
		// 1000 ms on the looper clock, dispatched as one down and one up.
		touch(view, 0, 0, 1000);
	}

	/** A press at the given point of the view, held for the given time, and its release. */
	private static void touch(View view, float x, float y, long heldMillis) {
		// Both events use the press time as their down time, and the up event's time is read after
		// the hold, so it lies heldMillis later.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (heldMillis > 0) idleFor(heldMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The dialog fragment shown under the given tag. */
	static DialogFragment dialog(FragmentActivity activity, String tag) {
		// Idles first so a pending fragment transaction is committed before the lookup; a tag with
		// no fragment gives null.
		idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Presses a button of a shown dialog. */
	static void press(DialogFragment dialog, int buttonId) {
		dialog.getView().findViewById(buttonId).performClick();
		idle();
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		// Each int keeps only its low 8 bits, so 0x86 becomes the byte -122 and 0x186 would also
		// become -122.
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}

	/**
	 * The payloads of the radio bursts written so far: a short one is one 0x86 packet, a long one
	 * is the data register writes between its begin (0x87) and end (0x92) packets.
	 */
	static List<byte[]> bursts() {
		List<byte[]> bursts = new ArrayList<>();
		List<Byte> longBurst = null;
		for (byte[] p : ShadowDl2000UsbConnection.written()) {
			// Masked with 0xff so packet types above 0x7f compare correctly against the int
			// constants.
			int first = p[0] & 0xff;
			if (first == 0x86) {
				// A short burst's payload is everything after the packet's first three bytes.
				bursts.add(Arrays.copyOfRange(p, 3, p.length));
			} else if (first == 0x87 && p.length == 1) {
				longBurst = new ArrayList<>();
			} else if (longBurst != null && first == 0x82 && p[1] == 0x20) {
				longBurst.add(p[2]);
			} else if (longBurst != null && first == 0x92) {
				byte[] b = new byte[longBurst.size()];
				for (int i = 0; i < b.length; i++) b[i] = longBurst.get(i);
				bursts.add(b);
				longBurst = null;
			}
		}
		return bursts;
	}

	/** Whether exactly this burst was sent. */
	static boolean sent(int... payload) {
		// Rebuilds every burst on each call and compares whole payloads, so sent(0x01) does not
		// match a longer payload that starts with 0x01.
		for (byte[] b : bursts()) if (Arrays.equals(b, bytes(payload))) return true;
		return false;
	}
}
