/*
 * On start it registers as the USBComm listener, opens the device and sends an app start request
 * whose reply goes into the feed. The server switch logs in and then starts a ping loop on
 * mHandler; each reply is parsed into DLMessages and handed to USBComm.forwardMessages on a worker
 * thread, and the lines it returns are added to the feed on the UI thread. Turning the switch off
 * stops the loop and logs out only if the login had succeeded, which the connected flag records.
 * The options menu opens the other screens and a login dialog for either the user or a device
 * owner.
 */
package com.quavidor.dl2000;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.dl2000.util.DLMessage;
import com.quavidor.dl2000.util.ServerComm;
import com.quavidor.dl2000.util.USBComm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen. It opens the USB device and hands an attached one to AdminActivity, shows the
 * server's replies in a feed, and while the server switch is on pings the server for remote
 * commands, which it forwards to the device.
 */
public class MainActivity extends FragmentActivity implements USBComm.DeviceListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "MainActivity";
	/**
	 * Milliseconds between pings; each ping is posted without waiting for the reply to the one
	 * before.
	 */
	private static final int PING_INTERVAL = 5000;

	/**
	 * While true, USBComm refuses remote commands. Nothing measures the speed yet, so it stays
	 * false.
	 */
	public static boolean isOverSafetySpeedLimit;

	private USBComm usbComm;
	private ServerComm serverComm;
	private TextView feed;
	private ScrollView feedScroll;
	private Switch connectSwitch;
	/**
	 * True only from a successful login until the switch goes off; it decides whether turning off
	 * sends a logout.
	 */
	private boolean connected;
	/**
	 * Created on the UI thread, so posted pings run there; keeping them on one Handler lets
	 * removeCallbacks stop the loop.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		feed = (TextView) findViewById(R.id.textview_main_feed);
		feedScroll = (ScrollView) findViewById(R.id.scrollview_main_feed);
		connectSwitch = (Switch) findViewById(R.id.switch_connect_server);
		connectSwitch.setOnCheckedChangeListener(this);

		usbComm = MyApplication.getUSBComm();
		serverComm = MyApplication.getServerComm();

		// The attach arrives in onAttach once the user has granted the USB permission.
		usbComm.setDeviceListener(this);
		usbComm.openDevice();

		serverComm.appStart(new ServerComm.AppStartCallback() {
			@Override
			public void onSuccess(String result) {
				// trim removes the whitespace around the reply before it goes into the feed.
				addToFeed(result.trim());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the ping loop so it does not keep running after the activity is gone; no logout is
		// sent here.
		mHandler.removeCallbacks(pingRunnable);
		super.onDestroy();
	}

	@Override
	public void onAttach() {
		Intent admin = new Intent(this, AdminActivity.class);
		// AdminActivity receives the device type that USBComm reports, under the extra name
		// deviceType.
		admin.putExtra("deviceType", usbComm.getDeviceType());
		startActivity(admin);
	}

	@Override
	public void onDetach() {
		// USBComm already tells the user which device went away.
	}

	/**
	 * Appends one line, which may hold HTML markup, and scrolls to it.
	 */
	private void addToFeed(String line) {
		// Html.fromHtml renders markup in server replies, so a literal "<" in a reply must be
		// escaped to show.
		feed.append(Html.fromHtml(line));
		feed.append("\n");
		// Posted so it runs after the appended text has been laid out; scrolling at once would
		// stop short of the new line.
		feedScroll.post(new Runnable() {
			@Override
			public void run() {
				feedScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * The server switch: on logs in with the stored user and starts pinging, off stops and logs out.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			serverComm.login(prefs.getString("username", ""), prefs.getString("password", ""),
					new ServerComm.LoginCallback() {
				@Override
				public void onLoginSuccess(String result) {
					// A reply that arrives after the user switched off is dropped, so no ping loop
					// starts for a login that was cancelled.
					if (!connectSwitch.isChecked()) return;
					// The country of this login sets the device's limits (BasicFunctionsFragment).
					int start = result.indexOf("<COUNTRY>"), end = result.indexOf("</COUNTRY>");
					// Both tags must be present with the end after the start; otherwise the stored
					// country stays as it was. For "<COUNTRY>NL</COUNTRY>" it stores "NL".
					if (start > -1 && end > start) {
						prefs.edit().putString("countryAbbr", result.substring(start + "<COUNTRY>".length(), end)).commit();
					}
					connected = true;
					addToFeed("Connected to the server");
					// The first ping runs at once and each run schedules the next.
					mHandler.post(pingRunnable);
				}

				@Override
				public void onLoginFailure(ServerComm.DLError error) {
					addToFeed("Login failed: please check the username and password.");
					// Unchecking calls onCheckedChanged with false, which removes the pings and,
					// with connected still false, sends no logout.
					connectSwitch.setChecked(false);
				}
			});
		} else {
			// Removed before the logout so no ping goes out after the session is closed.
			mHandler.removeCallbacks(pingRunnable);
			if (connected) {
				connected = false;
				serverComm.logout(new ServerComm.LogoutCallback() {
					@Override
					public void onLogoutSuccess() {
						addToFeed("Disconnected from the server");
					}
				});
			}
		}
	}

	private final Runnable pingRunnable = new Runnable() {
		@Override
		public void run() {
			serverComm.ping(pingCallback);
			// Reposts itself, so the loop runs until removeCallbacks is called; pings do not wait
			// for earlier replies, so they overlap when the server takes longer than 5 s.
			mHandler.postDelayed(this, PING_INTERVAL);
		}
	};

	private final ServerComm.PingCallBack pingCallback = new ServerComm.PingCallBack() {
		@Override
		public void onPingResponse(String result) {
			final List<DLMessage> messages = parseMessages(result);
			// Most replies carry no commands, and then no task is started.
			if (messages.isEmpty()) return;
			// forwardMessages waits 1.7 s per message, so it runs off the UI thread.
			new AsyncTask<Void, Void, String[]>() {
				@Override
				protected String[] doInBackground(Void... params) {
					return usbComm.forwardMessages(messages);
				}

				@Override
				protected void onPostExecute(String[] lines) {
					for (String line : lines) {
						addToFeed(line);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Reads the commands of a ping reply: a JSON array of messages between MESSAGES tags. A reply
	 * without one gives no commands.
	 */
	static List<DLMessage> parseMessages(String result) {
		List<DLMessage> messages = new ArrayList<DLMessage>();
		int start = result.indexOf("<MESSAGES>");
		int end = result.indexOf("</MESSAGES>");
		// end < start also covers a missing closing tag, where end is -1; a reply with
		// "<MESSAGES>" but no "</MESSAGES>" therefore gives no commands.
		if (start < 0 || end < start) return messages;
		try {
			// For "<MESSAGES>[{\"action\":\"x\"}]</MESSAGES>" this gives one DLMessage with action
			// "x"; optString returns "" for every key that is missing.
			JSONArray array = new JSONArray(result.substring(start + "<MESSAGES>".length(), end));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				messages.add(new DLMessage(o.optString("sender"), o.optString("sender_id"),
						o.optString("action"), o.optString("date"), o.optString("comment"),
						o.optString("param"), o.optString("param2")));
			}
		} catch (JSONException e) {
			// Messages read before the unreadable entry are still returned.
			Log.e(TAG, "Unreadable ping reply", e);
		}
		return messages;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_admin:
			startActivity(new Intent(this, AdminActivity.class));
			return true;
		case R.id.action_change_user:
			showLoginDialog("Change user", false);
			return true;
		case R.id.action_set_device_owner:
			showLoginDialog("Set device owner", true);
			return true;
		case R.id.action_conditioning:
			startActivity(new Intent(this, ConditioningActivity.class));
			return true;
		case R.id.action_drill_definition:
			// Opens the page in whatever app handles the link; the base address is the serverUrl
			// setting that ServerComm.getUrl reads.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serverComm.getUrl("drilldefinition.php"))));
			return true;
		case R.id.action_change_sms:
			SMSDialogFragment.show(this);
			return true;
		case R.id.action_show_dl2000_manual:
			startActivity(new Intent(this, ManualActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for a username and password. The user's own are stored for the server switch and the
	 * drills; a device owner's are checked by the server, whose answer sets the flavor.
	 */
	private void showLoginDialog(String title, final boolean deviceOwner) {
		View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
		final EditText username = (EditText) view.findViewById(R.id.username);
		final EditText password = (EditText) view.findViewById(R.id.password);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the user's own stored credentials are filled in; the device owner's fields start
		// empty.
		if (!deviceOwner) {
			username.setText(prefs.getString("username", ""));
			password.setText(prefs.getString("password", ""));
		}
		new AlertDialog.Builder(this).setTitle(title).setView(view)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String user = username.getText().toString();
				String pass = password.getText().toString();
				if (!deviceOwner) {
					// Stored and nothing is sent now; the server switch and the drills read them
					// later.
					prefs.edit().putString("username", user).putString("password", pass).commit();
					return;
				}
				serverComm.ownerLogin(user, pass, new ServerComm.OwnerLoginCallback() {
					@Override
					public void onOwnerLoginSuccess(String flavor) {
						// The flavor is stored exactly as the server returned it.
						prefs.edit().putString("flavor", flavor).commit();
						addToFeed("Device owner set (" + flavor + ")");
					}

					@Override
					public void onOwnerLoginFailure(String error) {
						Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).show();
	}
}
