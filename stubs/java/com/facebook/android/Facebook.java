// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): authorize() signs the user in at
// once, with no dialog, and hands the session's access token to the listener.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
	}

	private String accessToken;

	/**
	 * Signs in at once, with no dialog, unlike the SDK's login prompt.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "stand-in-token";
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}
}
