/*
 * Exercises the app's server connection end to end against StandInServer, which is started once
 * for the class and stopped after it. connect stores the user and attaches a device through
 * StandInDevice. It then starts MainActivity, grants USB permission, turns the server switch on
 * and waits for the feed, then clears the USB recorder so each test sees only its own traffic.
 * Tests push commands with StandInServer.send, advance time with Harness.idleFor and check three
 * outputs: lines in the main feed, packets in ShadowDl2000UsbConnection or Harness.bursts, and the
 * JSON text from reports.php. The menu tests drive the login dialogs and activity launches without
 * a device.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.bytes;
import static com.quavidor.dl2000.Harness.click;
import static com.quavidor.dl2000.Harness.sent;
import static com.quavidor.dl2000.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * One server serves every test in the class, so report text accumulates across tests; tests
	 * that check reports first take the text or its length to compare against.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/**
	 * Returns the whole feed text; tests poll it with waitFor because server and USB work finish
	 * asynchronously.
	 */
	private static String feed(MainActivity main) {
		return ((TextView) main.findViewById(R.id.textview_main_feed)).getText().toString();
	}

	/** Starts the app with a device attached and the server switch on, as demo. */
	private static MainActivity connect(int productId) {
		return connect("demo", productId);
	}

	/** As connect, for a user whose password is the username. */
	private static MainActivity connect(String user, int productId) {
		// The user name is stored as the password too, so this works only for accounts whose
		// password equals the name.
		Harness.setUser(user, user);
		UsbDevice device = StandInDevice.attach(RuntimeEnvironment.getApplication(), productId);
		final MainActivity main = Harness.startMain();
		StandInDevice.grantPermission(main, device);
		// The server switch is turned on only after the welcome line appears, so the device is
		// connected before the server login starts.
		waitFor(() -> feed(main).contains("Welcome to DL2000"));
		((Switch) main.findViewById(R.id.switch_connect_server)).setChecked(true);
		waitFor(() -> feed(main).contains("Connected to the server"));
		// Drops packets and queued reads from the connection steps, so the recorder holds only
		// what the test body causes; any read a test needs must be queued after connect returns.
		ShadowDl2000UsbConnection.reset();
		return main;
	}

	private static void login(MainActivity main, int menuItem, String username, String password) {
		// Opens the login dialog through the options menu; the latest AlertDialog is taken to be
		// that dialog.
		shadowOf(main).clickMenuItem(menuItem);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(username);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	@Test
	public void remoteCommandsReachTheDeviceAndTheFeed() throws Exception {
		final MainActivity main = connect(StandInDevice.DL2000);
		// Eight commands, the last of which must produce Invalid command; only the other seven are
		// checked in the feed and the packets. silentcmd carries its number 3 as the value
		// argument.
		String[][] commands = { { "shock_2", "" }, { "call", "" }, { "timer_1", "" }, { "psa", "" }, { "dog", "" },
				{ "silentcmd", "3" }, { "leash_off", "" }, { "jump", "" } };
		for (String[] command : commands) StandInServer.send(command[0], command[1], "");
		// Advances 5000 ms so the queued commands are fetched, then waits for the line caused by
		// the final command.
		Harness.idleFor(5000);
		waitFor(() -> feed(main).contains("Invalid command"));
		for (String line : new String[] { "Pulse level 2 (medium)", "Pager (summon)", "Pulse timer pattern 1",
				"Activate PSA", "Activate canine mode", "Silent command #3 [Untitled]", "Deactivate leash mode" }) {
			assertTrue(line, feed(main).contains("From Mistress : " + line));
		}
		// Packets are listed in the same order as the commands, minus jump, and each may match any
		// recorded burst; bytes(0x1B, 3) holds the silent command number from the value argument.
		for (byte[] burst : new byte[][] { bytes(0x02), bytes(0x04), bytes(0x11), bytes(0x19), bytes(0x14),
				bytes(0x1B, 3), bytes(0x20) }) {
			assertTrue(Harness.bursts().stream().anyMatch(b -> java.util.Arrays.equals(b, burst)));
		}

		StandInServer.send("getlocalsettings", "", "");
		StandInServer.send("setknown", "", "");
		Harness.idleFor(5000);
		waitFor(() -> feed(main).contains("Set to known settings query"));
		// Waits for the reporttype 2 report first, so the checks that follow see reports from both
		// queries; get's checked exception is rethrown as AssertionError because the lambda cannot
		// throw it.
		waitFor(() -> {
			try {
				return StandInServer.get("reports.php?user=demo").contains("\"reporttype\":2");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		String reports = StandInServer.get("reports.php?user=demo");
		assertTrue(reports.contains("\"to\": \"7\""));
		assertTrue(reports.contains("\"reporttype\":1"));
		assertTrue(reports.contains("\"description\":\"leash_preset1\""));

		((Switch) main.findViewById(R.id.switch_connect_server)).setChecked(false);
		// After switching off, a shock_3 sent to the server must not reach the feed even after 10
		// s of idle time, so polling must have stopped.
		waitFor(() -> feed(main).contains("Disconnected from the server"));
		StandInServer.send("shock_3", "", "");
		Harness.idleFor(10000);
		Harness.idle();
		assertFalse(feed(main).contains("Pulse level 3"));
	}

	@Test
	public void remoteChronoVaultCommandsDriveTheBoxAndAreReported() throws Exception {
		final MainActivity main = connect(StandInDevice.CHRONOVAULT);
		// Length of the reports text before this test, so later checks look only at what it adds;
		// substring(before - 1) also keeps the last character of the old text.
		final int before = StandInServer.get("reports.php?user=demo").length();
		// Reads are served first in first out, so this order pairs with the commands sent below;
		// the two timer commands get all-zero 64-byte packets. oneDay and twoDays differ only at
		// index 5 (1 vs 2).
		byte[] none = new byte[64];
		byte[] oneDay = bytes(0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0);
		byte[] twoDays = bytes(0, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 3, 0, 0);
		for (byte[] read : new byte[][] { oneDay, twoDays, twoDays, oneDay, none, none }) {
			ShadowDl2000UsbConnection.enqueueRead(read);
		}
		String[][] commands = { { "open", "", "" }, { "close", "", "" }, { "plusoneday", "", "" },
				{ "minusoneday", "", "" }, { "boxtimer", "m", "5" }, { "boxstoptimer", "", "" } };
		for (String[] command : commands) StandInServer.send(command[0], command[1], command[2]);
		Harness.idleFor(5000);
		waitFor(() -> feed(main).contains("Deactivate ChronoVault timer"));
		for (String line : new String[] { "Open ChronoVault", "Close ChronoVault", "+ 1 day", "- 1 day",
				"Set ChronoVault timer to 5 minute(s)" }) {
			assertTrue(line, feed(main).contains("From Mistress : " + line));
		}
		// Packets must match byte for byte: boxtimer m 5 has 1 at index 1 and 5 at index 3, and
		// boxstoptimer the same leading byte with zeroes.
		for (int[] packet : new int[][] { { 0x83 }, { 0x80 }, { 0x86 }, { 0x87 }, { 0x84, 1, 0, 5, 0, 0, 0, 0, 0 },
				{ 0x84, 0, 0, 0, 0, 0, 0, 0, 0 } }) {
			assertTrue(ShadowDl2000UsbConnection.wrote(packet));
		}
		waitFor(() -> {
			try {
				// Splitting on a marker that appears twice yields three pieces, so this asks for
				// exactly two daychanged true and two daychanged false reports, provided the text
				// does not end with the marker.
				String reports = StandInServer.get("reports.php?user=demo").substring(before - 1);
				return reports.contains("\"open\": true") && reports.contains("\"open\": false")
						&& reports.split("\"daychanged\": true").length == 3 && reports.split("\"daychanged\": false").length == 3;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void theChronoVaultScreenReportsAndCopiesTheWidget() throws Exception {
		MainActivity main = connect(StandInDevice.CHRONOVAULT);
		// Once the device is connected, MainActivity starts AdminActivity; that intent is reused
		// to build the screen under test.
		Intent admin = shadowOf(main).getNextStartedActivity();
		ActivityController<AdminActivity> screen = Robolectric.buildActivity(AdminActivity.class, admin).setup();
		AdminActivity a = screen.get();
		Harness.idle();
		String before = StandInServer.get("reports.php?user=demo");
		click(a, R.id.btn_chronovault_open);
		click(a, R.id.btn_chronovault_engage_timer);
		click(a, R.id.btn_chronovault_embed_widget);
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// The widget text arrives asynchronously, so the clipboard is polled until it has a clip.
		waitFor(() -> clipboard.hasPrimaryClip());
		String widget = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
		assertTrue(widget, widget.startsWith("<div class=\"chronovault-widget\">demo's ChronoVault: locked until "));
		// The reports went out before the widget request, in order.
		String added = StandInServer.get("reports.php?user=demo").substring(before.length() - 1);
		assertTrue(added, added.contains("\"open\": true") && added.contains("\"type\": \"timer\", \"daychanged\": false"));

		// leaving the screen before the reply comes: requests are answered in order
		click(a, R.id.btn_chronovault_embed_widget);
		// The screen is destroyed while its widget request is still open; a later request made
		// directly through getServerComm must still get its reply.
		screen.pause().stop().destroy();
		boolean[] answered = { false };
		// A one-element array lets the lambda set a flag that the waitFor condition reads.
		MyApplication.getServerComm().getOrbWidgetURL(reply -> answered[0] = true);
		waitFor(() -> answered[0]);
	}

	@Test
	public void anEuLoginSetsTheEuLimits() {
		// Logs in with another account whose password equals its name; the limits checked below
		// depend on that login.
		MainActivity main = connect("klara", StandInDevice.DL2000);
		AdminActivity a = Robolectric.buildActivity(AdminActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Makes leash_preset2 the default, so btn_leash starts that leash instead of reporting
		// that no leash is selected.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("defaultLeash", "leash_preset2").commit();
		click(a, R.id.btn_leash);
		// After each leash ping the transmit strength goes back to the country's lite limit.
		Harness.idleFor(15 * 380);
		// 15 * 380 = 5700 ms of idle time has passed; the write ending in 0x28 | 2 must appear and
		// the one ending in 0x28 | 5 must never appear.
		assertTrue(ShadowDl2000UsbConnection.wrote(0x82, 0x03, 0x28 | 2));
		assertFalse(ShadowDl2000UsbConnection.wrote(0x82, 0x03, 0x28 | 5));
	}

	@Test
	public void wrongCredentialsKeepTheSwitchOff() {
		// A wrong password for demo: the login must fail and the switch must be turned back off.
		Harness.setUser("demo", "wrong");
		final MainActivity main = Harness.startMain();
		Switch connect = (Switch) main.findViewById(R.id.switch_connect_server);
		connect.setChecked(true);
		waitFor(() -> feed(main).contains("Login failed"));
		assertFalse(connect.isChecked());
	}

	@Test
	public void menuLoginsStoreTheUserAndTheOwnersFlavor() {
		final MainActivity main = Harness.startMain();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		login(main, R.id.action_change_user, "demo", "demo");
		assertEquals("demo", prefs.getString("username", ""));
		assertEquals("demo", prefs.getString("password", ""));

		// A wrong owner password only shows a toast and stores no flavor; the correct one then
		// stores flavor lite.
		login(main, R.id.action_set_device_owner, "owner", "wrong");
		waitFor(() -> "Unknown device owner or wrong password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.contains("flavor"));
		login(main, R.id.action_set_device_owner, "owner", "secret");
		waitFor(() -> feed(main).contains("Device owner set (lite)"));
		assertEquals("lite", prefs.getString("flavor", ""));
	}

	@Test
	public void menuOpensEachScreen() {
		MainActivity main = Harness.startMain();
		// Each menu item is paired with the activity it must start; getNextStartedActivity
		// consumes the intent, so each check sees only the latest click.
		Object[][] items = { { R.id.action_admin, AdminActivity.class }, { R.id.action_conditioning, ConditioningActivity.class },
				{ R.id.action_show_dl2000_manual, ManualActivity.class } };
		for (Object[] item : items) {
			shadowOf(main).clickMenuItem((Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(main).clickMenuItem(R.id.action_drill_definition);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The drill definition item opens a VIEW intent on the server's drilldefinition.php.
		assertEquals(Harness.serverUrl + "drilldefinition.php", browser.getDataString());
	}
}
