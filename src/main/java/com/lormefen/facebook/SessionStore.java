/*
 * save and restore share the KEY entry of the nbc_2013_prefs file, so a token saved after login is
 * read back into a new session on a later start.
 */
package com.lormefen.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token in the app's preferences between runs.
 */
public class SessionStore {
	private static final String KEY = "facebookToken";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE).edit();
		editor.putString(KEY, session.getAccessToken());
		// commit writes at once and returns whether the write succeeded.
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		// With nothing stored the session gets a null token, and isSessionValid decides the
		// result.
		session.setAccessToken(context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE).getString(KEY, null));
		return session.isSessionValid();
	}
}
