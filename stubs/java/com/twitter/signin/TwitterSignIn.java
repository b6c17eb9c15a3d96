// Stand-in for the Twitter sign-in (a sign-in service, not rebuilt): it signs the device's user in
// at once, with no browser, as the stand-in account "nbc_attendee", whose access token is its
// name.
package com.twitter.signin;

import android.content.Context;

import java.util.HashMap;

public class TwitterSignIn {

	public static HashMap<String, String> signIn(Context context) {
		HashMap<String, String> token = new HashMap<String, String>();
		token.put("token", "nbc_attendee");
		token.put("secret", "stand-in");
		return token;
	}
}
