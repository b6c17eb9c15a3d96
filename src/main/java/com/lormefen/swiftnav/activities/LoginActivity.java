/*
 * onCreate pre-fills the user name and creates apiHandler on the main thread; login checks the
 * fields and connectivity, then runs a Basic-auth GET on a new thread through HTTPRequestHelper.
 * The reply text comes back to apiHandler, which treats an all-digit text as the attendee id,
 * stores it with the credentials and opens EditProfileActivity, and shows the failure dialog for
 * anything else.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;

/**
 * The event login: shows the help page its data URI names (content://login/help_login.html),
 * checks the user name and password with the event server, which answers the account's attendee
 * id, then stores them and opens profile editing.
 */
public class LoginActivity extends Activity implements Constants {
	private static final int DIALOG_VALIDATE = 1;
	private static final int DIALOG_AUTH_FAILED = 2;
	private static final int DIALOG_NOT_ONLINE = 3;

	private EditText userTxt;
	private EditText passTxt;
	/**
	 * Created in onCreate on the main thread, so its handleMessage may show dialogs and start
	 * activities.
	 */
	private Handler apiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);
		userTxt = (EditText) findViewById(R.id.username);
		passTxt = (EditText) findViewById(R.id.password);
		// The same 3 is passed to saveUserAndPassword, so the name read here is the one stored
		// after a login.
		userTxt.setText(EventDataManager.username(this, 3));
		Uri helpPage = getIntent().getData();
		if (helpPage != null) {
			((WebView) findViewById(R.id.login_webview)).loadUrl("file:///android_asset/" + helpPage.getLastPathSegment());
		}

		apiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Trimming lets "42\n" match as 42; matches needs the whole text to be digits, so
				// "Access denied", "Error - 401 Unauthorized" and an empty body all fail.
				String response = msg.getData().getString("RESPONSE").trim();
				// the account's attendee id, or "Access denied" or an "Error - " text
				if (!response.matches("\\d+")) {
					Log.e("AAPS_NBC", "login refused: " + response);
					showDialog(DIALOG_AUTH_FAILED);
				} else {
					EventDataManager.saveUserAndPassword(LoginActivity.this, userTxt.getText().toString(),
							passTxt.getText().toString(), response, 3);
					startActivity(new Intent(LoginActivity.this, EditProfileActivity.class));
				}
			}
		};
	}

	public void login(View v) {
		final String user = userTxt.getText().toString();
		final String pass = passTxt.getText().toString();
		// Either field empty shows the validation dialog and sends nothing.
		if (user.length() == 0 || pass.length() == 0) {
			showDialog(DIALOG_VALIDATE);
		} else if (!Utils.isOnline(this)) {
			showDialog(DIALOG_NOT_ONLINE);
		} else {
			final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
			// Android does not allow network calls on the main thread, hence the separate thread;
			// the result returns only through apiHandler.
			new Thread() {
				@Override
				public void run() {
					// No extra headers; the credentials travel in the Basic header that
					// performRequest adds.
					new HTTPRequestHelper(responseHandler).performGet("https://demo.eventapp.example/api/login?cid=13",
							user, pass, new HashMap<String, String>());
				}
			}.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_VALIDATE:
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_login_validate_title)
					.setMessage(R.string.dialog_login_validate_msg).setPositiveButton("Ok", null).create();
		case DIALOG_AUTH_FAILED:
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_auth_failed_title)
					.setMessage(R.string.dialog_auth_failed_msg).setPositiveButton("Ok", null).create();
		case DIALOG_NOT_ONLINE:
			return Utils.createOfflineDialog(this);
		}
		// An unknown id yields no dialog.
		return null;
	}
}
