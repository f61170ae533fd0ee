package com.quavidor.dl2000.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavidor.dl2000.StandInServer;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerCommTest {
	private final List<String> calls = new ArrayList<>();

	private void reply(ServerComm.ServerCallback listener, String page) {
		new FetchPageAsyncTask(listener, new CookieManager()).onPostExecute(page);
	}

	@Test
	public void eachReplyReachesTheCallbackOfItsListener() {
		ServerComm.LoginCallback login = new ServerComm.LoginCallback() {
			public void onLoginSuccess(String result) { calls.add("login"); }
			public void onLoginFailure(ServerComm.DLError error) { calls.add("login " + error); }
		};
		reply(login, "<ERRORCODE>0</ERRORCODE>");
		reply(login, "<ERRORCODE>1</ERRORCODE>");
		reply(login, "Unable to retrieve web page. URL may be invalid. http://localhost:1/login.php");
		reply(new ServerComm.LogoutCallback() {
			public void onLogoutSuccess() { calls.add("logout"); }
		}, "<ERRORCODE>0</ERRORCODE>");
		ServerComm.FetchDrillsCallback drills = result -> calls.add("drills " + result);
		reply(drills, "<ERRORCODE>0</ERRORCODE><DRILLS>{}</DRILLS>");
		reply(drills, "<ERRORCODE>1</ERRORCODE>");
		ServerComm.ReportDrillFinishedCallback finished = new ServerComm.ReportDrillFinishedCallback() {
			public void onReportSuccess(String result) { calls.add("finished " + result); }
			public void onReportFailure() { calls.add("finished failed"); }
		};
		reply(finished, "<ERRORCODE>0</ERRORCODE><STUB>42</STUB>");
		reply(finished, "<ERRORCODE>1</ERRORCODE>");
		reply((ServerComm.PingCallBack) result -> calls.add("ping " + result), "<MESSAGES>[]</MESSAGES>");
		ServerComm.OwnerLoginCallback owner = new ServerComm.OwnerLoginCallback() {
			public void onOwnerLoginSuccess(String flavor) { calls.add("owner " + flavor); }
			public void onOwnerLoginFailure(String error) { calls.add("owner error " + error); }
		};
		reply(owner, "<ERRORCODE>0</ERRORCODE><FL>L000000000001</FL>");
		reply(owner, "<ERRORCODE>1</ERRORCODE><ERROR>Unknown device owner</ERROR>");
		reply(owner, "Unable to retrieve web page. URL may be invalid. http://localhost:1/ownerlogin.php");
		reply((ServerComm.AppStartCallback) result -> calls.add("start " + result), "News");
		reply((ServerComm.OrbWidgetCallback) result -> calls.add("widget " + result), "<div/>");
		reply(null, "<ERRORCODE>0</ERRORCODE>");

		assertEquals(Arrays.asList("login", "login INVALID_CREDENTIALS", "login INVALID_CREDENTIALS", "logout",
				"drills <ERRORCODE>0</ERRORCODE><DRILLS>{}</DRILLS>", "finished 42", "finished failed",
				"ping <MESSAGES>[]</MESSAGES>", "owner lite", "owner error Unknown device owner",
				"owner error Unable to retrieve web page. URL may be invalid. http://localhost:1/ownerlogin.php", "start News",
				"widget <div/>"), calls);
	}

	@Test
	public void theSessionCookieIsKeptUntilTheServerEndsIt() throws Exception {
		StandInServer.start();
		try {
			CookieManager cookies = new CookieManager();
			FetchPageAsyncTask fetch = new FetchPageAsyncTask(null, cookies);
			assertTrue(fetch.doInBackground(StandInServer.url() + "login.php?username=demo&password=demo")
					.startsWith("<ERRORCODE>0</ERRORCODE>"));
			assertTrue(fetch.doInBackground(StandInServer.url() + "ping.php").startsWith("<ERRORCODE>0</ERRORCODE>"));
			assertTrue(new FetchPageAsyncTask(null, new CookieManager()).doInBackground(StandInServer.url() + "ping.php")
					.startsWith("<ERRORCODE>1</ERRORCODE>"));
			assertEquals("<ERRORCODE>0</ERRORCODE>", fetch.doInBackground(StandInServer.url() + "logout.php"));
			assertTrue(fetch.doInBackground(StandInServer.url() + "ping.php").startsWith("<ERRORCODE>1</ERRORCODE>"));
		} finally {
			StandInServer.stop();
		}
	}

	@Test
	public void theSettingsReportCarriesEveryListWithItsNames() throws Exception {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		report r = new report();
		r.reporttype = ServerComm.REPORT_SETTOKNOWNSTATE;
		r.pulses = db.getPulseSettings();
		r.silentcom = db.getSilentCommandSettings();
		r.arousal = db.getArousalSettings();
		r.leashModeActive = true;
		r.leashpresets = db.getLeashSettings();
		r.pulsetimers = db.getPulseTimerSettings();
		r.orbsettings = db.getChronovaultSettings();
		JSONObject json = new JSONObject(ServerComm.toJson(r));
		assertEquals(2, json.getInt("reporttype"));
		assertTrue(json.getBoolean("leashModeActive"));
		assertEquals("pulse_high_power", json.getJSONArray("pulses").getJSONObject(2).getString("description"));
		assertEquals(7, json.getJSONArray("pulses").getJSONObject(2).getInt("onTime"));
		assertEquals("Report to PC", json.getJSONArray("silentcom").getJSONObject(8).getString("title"));
		assertEquals(500, json.getJSONArray("arousal").getJSONObject(0).getDouble("interval"), 0);
		assertEquals("House", json.getJSONArray("leashpresets").getJSONObject(2).getString("title"));
		assertEquals(9, json.getJSONArray("pulsetimers").getJSONObject(2).getInt("activations"));
		assertTrue(json.getJSONObject("orbsettings").getBoolean("dimLedOnBattery"));
	}
}
