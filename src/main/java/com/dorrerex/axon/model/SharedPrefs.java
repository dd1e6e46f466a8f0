/*
 * Process-wide wrapper over one private SharedPreferences file for string values.
 */
package com.dorrerex.axon.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
	
	private static SharedPreferences sharedPreferences = null;
	private static SharedPreferences.Editor sharedPreferencesEditor = null;
	private static String APP_PREFERENCES = "com.dorrerex.axon";
	
	// Tag names for values that will be stored
	public static String AXON_LOGIN_ID = "loginID";
	
	/**
	 * Must be called before setStringValue or getStringValue, which otherwise dereference null
	 * fields; later calls do nothing.
	 */
	public static void init(Context context) {
		if (sharedPreferences == null) {
			Context appContext = context.getApplicationContext();
			sharedPreferences = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit();
		}
	}

	public static void setStringValue(String key, String value) {
		sharedPreferencesEditor.putString(key, value);
		// commit writes synchronously and blocks the caller until the value is stored.
		sharedPreferencesEditor.commit();
	}

	public static String getStringValue(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}
}
