/*
 * Holds one value per cookie name, in the order first seen. storeCookies folds each response's
 * Set-Cookie headers into the map, and setCookies joins the map into a single Cookie header for
 * the next request. Both are synchronized because several requests can be in flight at once.
 */
package com.quavidor.dl2000.util;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies the server sets (the session id among them) and sends them back with every
 * later request. Shared by all FetchPageAsyncTasks of one ServerComm.
 */
public class CookieManager {
	/**
	 * Keyed by name alone, so a cookie set again under the same name replaces the old value and
	 * keeps its place in the header.
	 */
	private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

	/**
	 * Adds the stored cookies to a request that is not connected yet.
	 */
	public synchronized void setCookies(HttpURLConnection conn) {
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
			// Pairs are joined in map order, as in "a=1; b=2".
			if (header.length() > 0) header.append("; ");
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		// With nothing stored no Cookie header is added. HttpURLConnection.setRequestProperty
		// throws IllegalStateException once the connection is open, so this must come before
		// connecting.
		if (header.length() > 0) conn.setRequestProperty("Cookie", header.toString());
	}

	/**
	 * Takes the Set-Cookie headers of a response; a cookie that has expired is dropped.
	 */
	public synchronized void storeCookies(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// The status line comes back under a null key; equalsIgnoreCase(null) is false, so it
			// is skipped along with every other header.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
			for (String value : header.getValue()) {
				for (HttpCookie cookie : HttpCookie.parse(value)) {
					// A cookie sent with Max-Age=0 counts as expired, so a server can delete a
					// stored cookie this way.
					if (cookie.hasExpired()) mCookies.remove(cookie.getName());
					else mCookies.put(cookie.getName(), cookie.getValue());
				}
			}
		}
	}
}
