/*
 * Implements the Apache HttpClient CookieStore on a private SharedPreferences file. Each cookie is
 * stored under its name as a JSON string of its value, domain, path and optional expiry.
 * getCookies rebuilds BasicClientCookie objects from every entry on each call. All methods lock
 * the instance, and clearExpired reads through getCookies and removes the matching names in one
 * edit.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in SharedPreferences, one entry per cookie name, so that a cookie added
 * through one instance is read by every later one.
 */
public class PreferencesCookieStore implements CookieStore {

	private static final String COOKIE_PREFS = "CookiePrefsFile";

	private final SharedPreferences cookiePrefs;

	public PreferencesCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) {
			return;
		}
		// An expired cookie deletes any stored cookie of the same name instead of being saved.
		if (cookie.isExpired(new Date())) {
			cookiePrefs.edit().remove(cookie.getName()).apply();
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			if (cookie.getExpiryDate() != null) {
				// Stored as epoch milliseconds; a session cookie has no expiry entry.
				json.put("expiry", cookie.getExpiryDate().getTime());
			}
			// Keyed by name only, so cookies with the same name but a different domain or path
			// replace each other.
			cookiePrefs.edit().putString(cookie.getName(), json.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
			try {
				// An entry that is not valid JSON is skipped, and its stack trace is printed.
				JSONObject json = new JSONObject((String) entry.getValue());
				BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), json.optString("value"));
				// JSONObject drops keys put with a null value, and isNull is true for a missing
				// key, so a stored null comes back as null rather than the text "null".
				cookie.setDomain(json.isNull("domain") ? null : json.getString("domain"));
				cookie.setPath(json.isNull("path") ? null : json.getString("path"));
				if (json.has("expiry")) {
					cookie.setExpiryDate(new Date(json.getLong("expiry")));
				}
				cookies.add(cookie);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cookies;
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// isExpired compares each saved expiry with the given date; cookies without an expiry
		// never count as expired.
		for (Cookie cookie : getCookies()) {
			if (cookie.isExpired(date)) {
				editor.remove(cookie.getName());
				cleared = true;
			}
		}
		// All removals are committed together in one apply.
		editor.apply();
		return cleared;
	}

	@Override
	public synchronized void clear() {
		cookiePrefs.edit().clear().apply();
	}
}
