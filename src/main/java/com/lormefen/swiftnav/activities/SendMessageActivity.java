/*
 * Lets the user write a message to a server-side id and posts it over HTTP without blocking the
 * UI. handleIntent reads the id and type from a content URI with path /send_msg, stores them in
 * serverId and msgType, and pre-fills the text for the two known types. The send button checks
 * connectivity, then sendMessage posts from a new thread. Replies come back through apiHandler on
 * the main thread, where an "error:" prefix shows the error dialog and "sent" closes the activity.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;

public class SendMessageActivity extends Activity implements Constants {
	// static items
	private static final String TAG = "SendMessage";
	/**
	 * Dialog ids passed to showDialog and turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_NOT_ONLINE = 2;

	// ui components and api response handler
	private Handler apiHandler;
	private EditText msgText = null;
	private Button sendButton = null;
	// message data
	private String msgType = null;
	/**
	 * Stays -1 until a valid intent arrives; sendMessage needs an id above zero, so sending before
	 * that shows the error dialog.
	 */
	private int serverId = -1;
	// helper items
	private Activity caller = this;
	// thread control
	private boolean queryCancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);

		msgText = (EditText) findViewById(R.id.message);

		sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isOnline(caller)) {
					sendMessage(msgText.getText().toString(), msgType, serverId);
				} else {
					caller.showDialog(DIALOG_NOT_ONLINE);
				}
			}
		});

		// Created on the main thread, so handleMessage runs there even though the request runs on
		// a worker thread. It expects a string under the key "RESPONSE".
		apiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String response = msg.getData().getString("RESPONSE");
				if (response.startsWith("error:")) {
					Log.e(TAG, response);
					caller.showDialog(DIALOG_ERROR);
				} else {
					handleApiResponse(response);
				}
			}
		};

		// Runs after msgText is assigned, because handleIntent may write the pre-filled text into
		// it.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Updating the stored intent makes later getIntent calls return this one; serverId and
		// msgType change only if the new URI carries a valid id.
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The worker thread checks this flag only before it starts the post, so a request already
		// in flight still finishes and reports to apiHandler.
		queryCancelled = true;

		removeDialog(DIALOG_ERROR);
		removeDialog(DIALOG_NOT_ONLINE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR:
			dialog = createErrorDialog();
			break;
		case DIALOG_NOT_ONLINE:
			dialog = Utils.createOfflineDialog(this);
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	// Intent helper functions
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		if (detailUri != null && "content".equalsIgnoreCase(detailUri.getScheme())) {
			String idString = detailUri.getQueryParameter("id");
			// make sure we have an id and a path we recognize
			if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/send_msg")) {
				// grab the id and prepare the message if it is not negative
				int id = Integer.parseInt(idString);
				// Zero passes this check but is refused by sendMessage. For example, ?id=0 sets
				// serverId to 0, and pressing send then shows the error dialog.
				if (id >= 0) {
					Log.d(TAG, "prepare message for: " + idString);
					serverId = id;
					msgType = detailUri.getQueryParameter("type");
					// Any other type is still stored in msgType but leaves the text box as it is.
					if ("req_meeting".equals(msgType)) {
						Log.d(TAG, "send meeting request");
						msgText.setText("I would like to request a meeting while I am at ASCRS*ASOA 2011 ");
					} else if ("req_literature".equals(msgType)) {
						Log.d(TAG, "send literature request");
						msgText.setText("Please send literature on the following topics ");
					}
				} else {
                    Log.e(TAG, "no sponsor ID found, can't send message");
				}
			} else {
				Log.e(TAG, "bad intent parameters: "+detailUri.getEncodedPath());
				
			}
		} else {
			Log.e(TAG, "bad intent scheme: "+(detailUri != null ? detailUri.getScheme() : null));
		}
	}

	// handle api responses
	private void handleApiResponse(String msg) {
		Log.d(TAG, "response: " + msg);
		// Matched without regard to case; any other reply is only logged and the activity stays
		// open.
		if (msg.equalsIgnoreCase("sent")) {
			finish();
		} else {
			Log.e(TAG, "unknown message response in SendMessageActivity");
		}
	}

	// ui code
	// error message
	private Dialog createErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_msg_title));
		builder.setMessage(R.string.dialog_msg_error);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return builder.create();
	}

	private void sendMessage(final String msg, final String type, final int id) {
		final String userEmail = EventDataManager.username(this, -1);
		// With no positive id or no stored user email, nothing is sent and only the error dialog
		// appears.
		if (id > 0 && userEmail != null && userEmail.length() > 0) {
			// construct our handler response
			final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
			// make network query request
			Thread thread = new Thread() {
				@Override
				public void run() {
					if (!queryCancelled) {
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
						
						// create headers HashMap
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Accept", "text/html");
						
						// create params as a HashMap
						HashMap<String, String> values = new HashMap<String, String>();
						values.put("sender", userEmail);
						values.put("slug", String.valueOf(id));
						values.put("event", String.valueOf(13));
						values.put("msg", msg);
						// Only "req_literature" maps to "literature"; every other type, including
						// null or "req_meeting", is sent as "meet".
						if ("req_literature".equals(type)) {
							values.put("type", "literature");
						} else {
							values.put("type", "meet");
						}

						helper.performPost("http://api.example:8080/attendee_msg/", "", "", headers, values);
					}
				}
			};
			thread.start();
		} else {
			showDialog(DIALOG_ERROR);
		}
	}
}
