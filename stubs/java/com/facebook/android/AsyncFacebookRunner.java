// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): request() does a real HTTPS GET
// of the Graph path on a worker thread and hands the reply text to the listener.
package com.facebook.android;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncFacebookRunner {

	/**
	 * Unlike the SDK's listener, this one has no onFacebookError, onFileNotFoundException or
	 * onMalformedURLException callbacks, so only an IOException reaches it.
	 */
	public interface RequestListener {
		public void onComplete(String response);
		public void onIOException(IOException e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final RequestListener listener) {
		final Uri.Builder url = Uri.parse("https://graph.facebook.com/" + graphPath).buildUpon();
		for (String key : params.keySet()) {
			url.appendQueryParameter(key, params.getString(key));
		}
		if (facebook.getAccessToken() != null) {
			url.appendQueryParameter("access_token", facebook.getAccessToken());
		}
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					in.close();
					listener.onComplete(body.toString("UTF-8"));
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
