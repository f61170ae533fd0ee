/*
 * Builds a GET address for each server page from the serverUrl base and the name/value pairs
 * given, then runs it in a new FetchPageAsyncTask. Every task shares this object's CookieManager,
 * so the session cookie that login sets goes with each later request. Callers pass a callback of
 * the sub-interface that matches the reply, and sendReport passes none. sendReport also gathers
 * the stored settings from DatabaseHandler and the leash flag from USBComm into one JSON document.
 */
package com.quavidor.dl2000.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quavidor.dl2000.MyApplication;
import com.quavidor.dl2000.db.ChronovaultSetting;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.Setting;
import com.quavidor.dl2000.db.report;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the vendor web server. Each runs in a FetchPageAsyncTask that shares this object's
 * cookies, so every request after login carries the session. The server's address is the
 * "serverUrl" setting in the default SharedPreferences.
 */
public class ServerComm {
	/**
	 * Values for sendReport's reportType, sent as the report's reporttype field.
	 */
	public static final int REPORT_GETLOCALSETTINGS = 1;
	public static final int REPORT_SETTOKNOWNSTATE = 2;

	private static final String DEFAULT_SERVER_URL = "http://www.app-vendor.example/";

	public enum DLError {
		INVALID_CREDENTIALS
	}

	/**
	 * FetchPageAsyncTask picks the reply's handling from the sub-interface a listener implements.
	 */
	public interface ServerCallback {
	}

	public interface LoginCallback extends ServerCallback {
		void onLoginSuccess(String result);
		void onLoginFailure(DLError error);
	}

	public interface LogoutCallback extends ServerCallback {
		void onLogoutSuccess();
	}

	public interface FetchDrillsCallback extends ServerCallback {
		void onFetchDrillsSuccess(String result);
	}

	public interface ReportDrillFinishedCallback extends ServerCallback {
		void onReportSuccess(String result);
		void onReportFailure();
	}

	public interface PingCallBack extends ServerCallback {
		void onPingResponse(String result);
	}

	public interface OwnerLoginCallback extends ServerCallback {
		void onOwnerLoginSuccess(String flavor);
		void onOwnerLoginFailure(String error);
	}

	public interface AppStartCallback extends ServerCallback {
		void onSuccess(String result);
	}

	public interface OrbWidgetCallback extends ServerCallback {
		void onSuccess(String result);
	}

	private final Context mContext;
	/**
	 * One per ServerComm, so requests made through the same instance share the session.
	 */
	private final CookieManager mCookieManager = new CookieManager();

	public ServerComm(Context context) {
		mContext = context;
	}

	/**
	 * The address of one page on the server.
	 */
	public String getUrl(String page) {
		// Read on every call, so a changed serverUrl applies to the next request. Page names are
		// appended directly, so a stored address must end with a slash, as the default does.
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("serverUrl", DEFAULT_SERVER_URL) + page;
	}

	/**
	 * Fetches a page with the given name/value pairs as its query.
	 */
	private void request(ServerCallback callback, String page, String... params) {
		StringBuilder url = new StringBuilder(getUrl(page));
		try {
			// params are alternating names and values. An odd count throws
			// ArrayIndexOutOfBoundsException, only values are URL-encoded, and String.valueOf
			// turns a null value into "null". For example, login("a b", "x&y", cb) fetches
			// login.php?username=a+b&password=x%26y.
			for (int i = 0; i < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		// AsyncTask.execute runs tasks one at a time, so requests from this object complete in the
		// order they were made.
		new FetchPageAsyncTask(callback, mCookieManager).execute(url.toString());
	}

	public void appStart(AppStartCallback callback) {
		request(callback, "appstart.php");
	}

	public void login(String username, String password, LoginCallback callback) {
		request(callback, "login.php", "username", username, "password", password);
	}

	public void logout(LogoutCallback callback) {
		request(callback, "logout.php");
	}

	/**
	 * The reply holds the commands the owner has queued for this session since the last ping.
	 */
	public void ping(PingCallBack callback) {
		request(callback, "ping.php");
	}

	public void ownerLogin(String username, String password, OwnerLoginCallback callback) {
		request(callback, "ownerlogin.php", "username", username, "password", password);
	}

	public void getScheduledDrills(String username, String password, FetchDrillsCallback callback) {
		request(callback, "drills.php", "username", username, "password", password);
	}

	public void reportDrillFinished(int assignmentId, String username, String password, String date,
			ReportDrillFinishedCallback callback) {
		request(callback, "drillfinished.php", "asid", String.valueOf(assignmentId),
				"username", username, "password", password, "date", date);
	}

	/**
	 * Sends the local settings to the owner who asked for them (senderId).
	 */
	public void sendReport(String senderId, int reportType) {
		// A new DatabaseHandler is made for each report.
		DatabaseHandler db = new DatabaseHandler(mContext);
		report r = new report();
		r.reporttype = reportType;
		r.pulses = db.getPulseSettings();
		r.silentcom = db.getSilentCommandSettings();
		r.arousal = db.getArousalSettings();
		// The flag is read from the shared USBComm at the moment the report is built.
		r.leashModeActive = MyApplication.getUSBComm().leashModeActive;
		r.leashpresets = db.getLeashSettings();
		r.pulsetimers = db.getPulseTimerSettings();
		r.orbsettings = db.getChronovaultSettings();
		// No callback is given, so nothing in this object handles the reply.
		request(null, "report.php", "to", senderId, "data", toJson(r));
	}

	/**
	 * Each settings list becomes an array of objects; a JSONException from put is rethrown
	 * unchecked, so callers need no handler.
	 */
	static String toJson(report r) {
		JSONObject json = new JSONObject();
		try {
			json.put("reporttype", r.reporttype);
			json.put("pulses", toJson(r.pulses));
			json.put("silentcom", toJson(r.silentcom));
			json.put("arousal", toJson(r.arousal));
			json.put("leashModeActive", r.leashModeActive);
			json.put("leashpresets", toJson(r.leashpresets));
			json.put("pulsetimers", toJson(r.pulsetimers));
			json.put("orbsettings", toJson(r.orbsettings));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static JSONArray toJson(List<? extends Setting> settings) throws JSONException {
		JSONArray array = new JSONArray();
		for (Setting setting : settings) {
			array.put(toJson(setting));
		}
		return array;
	}

	private static JSONObject toJson(Setting setting) throws JSONException {
		// setting.toJson must return the text of a JSON object; any description key already in it
		// is overwritten by getDescription.
		return new JSONObject(setting.toJson()).put("description", setting.getDescription());
	}

	/**
	 * @param open true when the ChronoVault was opened, false when it was closed
	 */
	public void reportChronoVaultOpenClose(ServerCallback callback, boolean open) {
		// String.valueOf(boolean) sends the text "true" or "false".
		request(callback, "orbopenclose.php", "open", String.valueOf(open));
	}

	/**
	 * @param dayChanged true when the running timer was moved by a day
	 */
	public void reportChronoVaultTimer(ServerCallback callback, boolean dayChanged, ChronovaultSetting settings) {
		// Start and end are sent as the decimal text of what ChronovaultSetting returns.
		request(callback, "orbtimer.php", "daychanged", String.valueOf(dayChanged),
				"start", String.valueOf(settings.getStartTime()), "end", String.valueOf(settings.getEndTime()));
	}

	/**
	 * The reply is the HTML that shows this session's ChronoVault on a web page.
	 */
	public void getOrbWidgetURL(OrbWidgetCallback callback) {
		request(callback, "orbwidget.php");
	}
}
