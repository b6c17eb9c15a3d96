/*
 * The starting text goes in the box with a trailing space. sendTweet trims and length-checks the
 * text, takes the stored token or signs in and saves the new one, then posts the status form from
 * a new thread with an OAuth header; the reply comes back to a Handler made on the main thread,
 * which shows a toast and closes the screen on success.
 */
package com.lormefen.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.nbc_2013.R;
import com.lormefen.util.Utils;
import com.twitter.signin.TwitterSignIn;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;

/**
 * Posts a tweet. The data URI is the starting text, e.g. the event hashtag or "RT @user text".
 * Without a stored token the user is signed in first.
 */
public class TwitterStatusActivity extends Activity {
	private static final int MAX_LENGTH = 140;

	private EditText statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_status);
		statusText = (EditText) findViewById(R.id.tweet);
		Uri start = getIntent().getData();
		if (start != null) {
			statusText.setText(start.toString() + " ");
		}
	}

	public void sendTweet(View v) {
		final String status = statusText.getText().toString().trim();
		// Exactly 140 characters after trimming is accepted; 141 shows the too-long toast and
		// sends nothing.
		if (status.length() > MAX_LENGTH) {
			Toast.makeText(this, R.string.twitter_msg_too_long, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> token = Utils.getTwitterToken(this);
		if (token == null) {
			token = TwitterSignIn.signIn(this);
			Utils.saveTwitterToken(this, token);
		}
		final String accessToken = token.get("token");
		final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any reply not starting with "Error - ", an empty body included, counts as sent.
				if (msg.getData().getString("RESPONSE").startsWith("Error - ")) {
					Toast.makeText(TwitterStatusActivity.this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TwitterStatusActivity.this, R.string.twitter_msg_sent, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "OAuth oauth_token=\"" + accessToken + "\"");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("status", status);
				// Empty user and password mean performRequest adds no Basic header, so the OAuth
				// header is the only credential.
				new HTTPRequestHelper(responseHandler).performPost("https://api.twitter.com/1.1/statuses/update.json", "", "", headers, params);
			}
		}.start();
	}
}
