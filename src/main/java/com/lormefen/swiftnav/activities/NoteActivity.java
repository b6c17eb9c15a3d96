/*
 * Lets the user type a note and stores it in the premium database. handleIntent reads a content
 * URI: its type parameter is kept for the note, and for a /save_note path with a numeric id of 0
 * or more that id becomes the note's server id. The send button calls saveNote, which saves only
 * non-empty text and then finishes with RESULT_OK.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Note;

public class NoteActivity extends Activity implements Constants {

	private final static String TAG = "Note";

	private EditText noteText = null;
	private Button sendButton = null;
	private String noteType = null;
	/**
	 * Stays -1 when no valid id arrives, e.g. for meeting or literature requests.
	 */
	private int serverId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_view);
		noteText = (EditText)findViewById(R.id.note);
		sendButton = (Button)findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveNote();
			}
		});
        handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent i) {
		setIntent(i);
		handleIntent(i);
	}

	private void handleIntent(Intent intent) {
		Uri dataUri = intent.getData();

		if (dataUri != null && dataUri.getScheme().equalsIgnoreCase("content")) {
			String idStr = dataUri.getQueryParameter("id");
			noteType = dataUri.getQueryParameter("type");
			// Request types only log here; noteType is still set, so a saved note carries that
			// type.
			if ("req_meeting".equals(noteType)) {
				Log.d(TAG, "send meeting request");
			} else if ("req_literature".equals(noteType)) {
				Log.d(TAG, "send literature request");
			} else if (idStr != null && dataUri.getEncodedPath().equalsIgnoreCase("/save_note")) {
				// A non-numeric id throws NumberFormatException.
				int id = Integer.parseInt(idStr);
				if (id >= 0) {
					Log.d("AAPS_NBC", "take a note for: " + idStr);
					serverId = id;
				}
			}
		}
	}	

	public void saveNote() {
		Log.d("AAPS_NBC", "saveNote");

		// insert the note into the premium database
		DataManager dMgr = new DataManager(this);

		String noteToSend = noteText.getText().toString();

		// Empty text or a premium database that won't open leaves the screen open with nothing
		// saved.
		if (dMgr != null &&
				noteToSend.length() > 0 &&
				dMgr.openPremiumDB()) {
			Note n = new Note();
			n.serverId = serverId;
			n.type = noteType;
			n.body = noteToSend;
			n.uploaded = false;
			dMgr.insertNote(n);
			dMgr.cleanUp();

			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
