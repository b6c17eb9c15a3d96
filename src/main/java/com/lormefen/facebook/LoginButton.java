/*
 * init must be called before a click does anything, since only it sets the click listener, and the
 * button must sit in an Activity for the cast in the click handler to hold.
 */
package com.lormefen.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;

/**
 * The Facebook login button of the profile screen: a click signs in with the given permissions,
 * stores the session and tells the SessionEvents listeners.
 */
public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Facebook facebook, final String[] permissions) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				facebook.authorize((Activity) getContext(), permissions, new Facebook.DialogListener() {
					// The token is saved before the listeners run, so a listener that reads
					// SessionStore finds it.
					public void onComplete(Bundle values) {
						SessionStore.save(facebook, getContext());
						SessionEvents.onLoginSuccess();
					}
				});
			}
		});
	}
}
