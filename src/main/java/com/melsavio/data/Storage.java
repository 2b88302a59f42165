/*
 * Keeps small string values in Android SharedPreferences, split across three preference files for
 * food entries, user profile fields and app settings. saveToPref and getFromPref do all single-key
 * reads and writes, and the per-area helpers only choose the file. saveUserInfo writes a whole
 * profile plus a default_id entry in one commit, which MCUser later reads back key by key.
 */
package com.melsavio.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsavio.user.UserBase;

public class Storage {

	private static final String FOOD_PREF_FILENAME = "food_prefs";
	private static final String USER_PREF_FILENAME = "user_prefs";
	private static final String SETTINGS_PREF_FILENAME = "melsavio";
	
	private static final String DEFAULT_ID_KEY = "default_id";
	private static final String SETTING_DEVICE_OFFERED = "device_offered";
	private static final String SETTING_SERVER = "server";

	public static void saveToPref(Context context, String filename, String key, String value) {

		// A null context or key makes this a silent no-op, so callers get no sign that nothing was
		// saved.
		if (context == null || key == null)
			return;

		// Null is stored as the empty string, so a later getFromPref returns "" rather than null
		// for this key.
		if (value == null) {
			value = "";
		}

		SharedPreferences Prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefData = Prefs.edit();

		prefData.putString(key, value);

		// commit writes synchronously on the calling thread and returns once the value has been
		// written.
		prefData.commit();

	}

	public static String getFromPref(Context context, String filename, String key) {

		String ret = null;

		if (context == null || key == null)
			return ret;

		SharedPreferences Prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

		ret = Prefs.getString(key, null);

		return ret;
	}

	public static void saveUserInfo(Context context, UserBase user) {

		if (context == null || user == null)
			return;

		// The profile is always saved under the ID "100", which also becomes the default_id
		// written below.
		String ID = "100";
		user.setID(ID);

		SharedPreferences Prefs = context.getSharedPreferences(USER_PREF_FILENAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefData = Prefs.edit();

		String[] KEYS = { "id", "name", "age", "sex", "phonenum", "email", "qq", "weibo", "password" };

		String[] VALUES = { user.getID(), user.getNickname(), String.valueOf(user.getAge()),
				String.valueOf(user.getSex()), user.getPhoneNum(),
				user.getEmail(), user.getQQ(), user.getWeibo(), user.getPassword() };

		for (int n = 0; n < KEYS.length; n++) {

			// A null value skips its key, so whatever an earlier save left under that key stays in
			// the file.
			if (KEYS[n] == null || VALUES[n] == null)
				continue;

			prefData.putString(KEYS[n], VALUES[n]);
		}

		String defaultID = user.getID();
		prefData.putString(DEFAULT_ID_KEY, defaultID);

		prefData.commit();
	}

	public static String getDefaultUserID(Context context) {
		String ret = getFromPref(context, USER_PREF_FILENAME, DEFAULT_ID_KEY);

		// An empty stored ID, as saveToPref writes for a null value, counts the same as no ID at
		// all.
		if (ret != null && ret.length() > 0)
			return ret;

		return null;
	}

	public static String getUserInfo(Context context, String key) {

		return getFromPref(context, USER_PREF_FILENAME, key);

	}

	public static void saveFoodInfo(Context context, String key, String value) {
		saveToPref(context, FOOD_PREF_FILENAME, key, value);
	}

	public static String getFoodInfo(Context context, String key) {

		return getFromPref(context, FOOD_PREF_FILENAME, key);

	}

	public static void saveSetting(Context context, String key, String value) {
		saveToPref(context, SETTINGS_PREF_FILENAME, key, value);
	}

	public static String getSetting(Context context, String key) {

		return getFromPref(context, SETTINGS_PREF_FILENAME, key);

	}

	/**
	 * Where the "server" setting is set (e.g. "http://127.0.0.1:8080"), it takes the place of the
	 * url's scheme and host; unset, the url stands.
	 */
	public static String getServerURL(Context context, String url) {
		String server = getSetting(context, SETTING_SERVER);
		if (server == null || server.length() == 0)
			return url;

		// The pattern matches a letters-only scheme, "://" and all text up to the first slash;
		// only that prefix is swapped, so the path stays. A url without such a prefix comes back
		// unchanged.
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
	}

	public static void setDeviceOffered(Context context) {
		saveSetting(context, SETTING_DEVICE_OFFERED, "1");
	}

	public static boolean isDeviceOffered(Context context) {

		String ret = getSetting(context, SETTING_DEVICE_OFFERED);
		// Any stored value, even an empty string, counts as offered.
		return (ret != null);
	}
}
