/*
 * Collects a username, stores it through EventDataManager and finishes, which returns to whichever
 * screen started it. onCreate and onResume both rebuild the layout through handleIntent, each time
 * refilling the field with the saved name. An empty entry shows the managed validation dialog
 * instead of saving.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;

/**
 * Show a Login view for the simple Attendee Module
 */
public class SimpleLoginActivity extends Activity implements Constants {
	/**
	 * Dialog id passed to showDialog, matched in onCreateDialog and removed in onDestroy.
	 */
	private static final int DIALOG_VALIDATE = 1;
	
	private Activity caller = this;
	private EditText userTxt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		handleIntent(getIntent());
	}

	/**
	 * The intent is not read, so every call rebuilds the whole login screen.
	 */
	private void handleIntent(Intent intent) {
		setupLoginScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the managed dialog so the activity no longer keeps it after destruction.
		removeDialog(DIALOG_VALIDATE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_VALIDATE:
				dialog = createValidateDialog();
				break;
			default:
				// Unknown ids produce no dialog.
				dialog = null;
		}
		return dialog;
	}
	
	private void setupLoginScreen() {
		setContentView(R.layout.login_simple_view);
		userTxt = (EditText) findViewById(R.id.username);
		// Prefills the field with the currently saved name.
		userTxt.setText(EventDataManager.username(this, -1));
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkEventAccount(userTxt.getText().toString());
			}
		});
	}
	
	private void checkEventAccount(String user) {
		// Only null or zero-length input is rejected, so whitespace-only names are saved.
		if (user == null || user.length() == 0) {
			showDialog(DIALOG_VALIDATE);
			return;
		}
		int eventId = 3; // the simple event id
		EventDataManager.saveUserAndPassword(caller, user, "nopass", "0", eventId);
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before finishing so it does not stay on screen over the previous
		// activity.
		imm.hideSoftInputFromWindow(userTxt.getWindowToken(), 0);
		finish();
	}

	private Dialog createValidateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_login_validate_title));
		builder.setMessage(getString(R.string.dialog_login_validate_email_msg));
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling only closes the dialog, which leaves the user on the form to try
				// again.
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
