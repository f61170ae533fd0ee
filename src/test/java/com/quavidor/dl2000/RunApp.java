package com.quavidor.dl2000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the app under Robolectric with the stand-in
 * DL2000 attached and the vendor server stand-in running, prints what the main and admin screens
 * show and saves a picture of each in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	@Test
	public void run() throws Exception {
		StandInServer.start();
		try {
			Harness.setUser("demo", "demo");
			UsbDevice device = StandInDevice.attach(RuntimeEnvironment.getApplication(), StandInDevice.DL2000);
			final MainActivity main = Harness.startMain();
			// The feed is filled from the server's reply off the main looper, so wait until it has
			// text.
			Harness.waitFor(() -> ((TextView) main.findViewById(R.id.textview_main_feed)).length() > 0);
			show("main", main);

			StandInDevice.grantPermission(main, device);
			Intent next = shadowOf(main).getNextStartedActivity();
			AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
			Harness.idle();
			show("admin", admin);
		} finally {
			StandInServer.stop();
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ") ==");
		print(root);
		File dir = new File("target/screens");
		dir.mkdirs();
		// The bitmap takes the decor view's laid-out size; the qualifiers fix the screen at
		// 360x640 dp, with 2 px per dp at xhdpi.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect on the image.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getPath());
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children; multi-line text is
		// indented under its first line.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", "\n  "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
