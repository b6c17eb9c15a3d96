/*
 * Static helpers keep one set of event login values (username, password, user id) and a timezone
 * offset in the private "nbc_2013_prefs" preferences file. Readers return stored values with fixed
 * defaults, and each writer commits synchronously and logs a failure instead of throwing.
 */
package com.lormefen.swiftnav.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormefen.swiftnav.Constants;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EventDataManager implements Constants {
	
	public static String username(Activity ctx, int eventId) {
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		String name = settings.getString("eventUsername", "");
		// Readers never return null: an absent key yields the "" default, and this check maps a
		// stored null to "" as well.
		if(name == null) {
			name = "";
		}
		return name;
	}
	
	public static String password(Activity ctx, int eventId) {
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		String password = settings.getString("eventPassword", "");
		if(password == null) {
			password = "";
		}
		return password;
	}
	
	public static String userId(Activity ctx, int eventId) {
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		String id = settings.getString("eventUserId", "");
		if(id == null) {
			id = "";
		}
		return id;
	}
	
	public static void saveUserAndPassword(Activity ctx, String username, String password, String userId, int eventId) {
		// Only username and password must be non-empty; userId is written without any check.
		if(username != null && username.length() > 0 && password != null && password.length() > 0) {
			SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("eventUsername", username);
			editor.putString("eventPassword", password);
			editor.putString("eventUserId", userId);
			// commit() writes at once and returns false on failure, which is only logged.
			if(!editor.commit()) {
				Log.e("AAPS_NBC", "error in saveUserAndPassword");
			}
		} else {
			Log.e("AAPS_NBC", "missing values for saveUserAndPassword");
		}
	}
	
	public static void forgetUserAndPassword(Activity ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Once these keys are removed, the three readers return "" again.
		editor.remove("eventUsername");
		editor.remove("eventPassword");
		editor.remove("eventUserId");
		if(!editor.commit()) {
			Log.e("AAPS_NBC", "error in forgetUserAndPassword");
		}
	}
	
	public static void saveCurrentTimezone(Activity ctx) {
		//store timezone offset so we know if the user changed timezones
		TimeZone currZone = SimpleTimeZone.getDefault();
		// The raw offset ignores daylight saving, so a zone five hours behind UTC stores -18000000
		// in both summer and winter.
		int offsetMillis = currZone.getRawOffset();
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("eventUserTimezone", offsetMillis);
		if(!editor.commit()) {
			Log.e("AAPS_NBC", "error in saveCurrentTimezone");
		}
	}
	
	public static int readSavedTimezone(Activity ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		return settings.getInt("eventUserTimezone", -1);	//default to -1 so that it indicates first time so we don't do the timezone creds reset 
	}

}
