/*
 * Subclasses supply the other RequestListener callbacks, and only onIOException is handled here.
 */
package com.lormefen.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;

import java.io.IOException;

/**
 * A Graph request listener that only has to handle the reply; a failed request is logged.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	/**
	 * The failure reaches the log only; no caller is told.
	 */
	public void onIOException(IOException e) {
		Log.e("AAPS_NBC", "Facebook request failed: " + e.getMessage());
	}
}
