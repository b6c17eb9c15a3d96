/*
 * Edits the signed-in attendee's profile for event 3. onCreate reads the stored user id, wires the
 * form, the save and reset buttons and the Facebook login; onResume fills the form from the
 * premium database. Saving writes the attendee locally, then posts the form to the server on a
 * background thread, and the reply comes back through apiHandler, which picks the dialog to show.
 * A Facebook sign-in fetches name, link, picture and first work entry, and fills only the fields
 * that are still empty. Dialogs are shown by id, and requestError carries the text for the error
 * dialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lormefen.HTTPRequestHelper;
import com.lormefen.facebook.BaseRequestListener;
import com.lormefen.facebook.LoginButton;
import com.lormefen.facebook.SessionEvents;
import com.lormefen.facebook.SessionStore;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.util.Utils;

import java.util.HashMap;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity implements Constants {
	
	/**
	 * Read once at the start of the save thread and set in onDestroy, so a thread that has already
	 * passed that check still posts.
	 */
	public boolean queryCancelled = false;
	/**
	 * The activity itself, used inside anonymous classes for showDialog and for looking up stored
	 * credentials.
	 */
	private Activity caller = this;
	/**
	 * Built in onCreate on the main thread, so handleMessage runs on the UI thread even though the
	 * HTTP reply is produced on the save thread.
	 */
	protected Handler apiHandler;
	/**
	 * Text of the error dialog; set it before showDialog(DIALOG_ERROR), because onPrepareDialog
	 * copies it into the dialog on every show.
	 */
	private String requestError = null;
	
	/**
	 * Stays -1 while no user id is stored; onResume loads only ids above zero, and saveProfile
	 * refuses ids below zero.
	 */
	private int userId = -1;
	private static final String TAG = "EditProfileActivity";
	
	// hang on to all the data user provided so it can be saved on submit
	EditText first;
	EditText last;
	EditText facebook;
	EditText user_title;
	EditText employer;
	
	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog maps each one to its builder method.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_AUTH_FAILED = 2;
	private static final int DIALOG_SAVED = 3;
	private static final int DIALOG_VALIDATE = 4;
	private static final int DIALOG_NOT_ONLINE = 5;
	/**
	 * Stays null until a Facebook profile response arrives; when set, it is stored on the attendee
	 * and sent as facebook_photo_url.
	 */
	private String facebookPhotoUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);
		// The stored id comes back as a string for event 3, the same event id used for the record
		// and credentials in saveProfile; an empty string leaves userId at -1, and any other value
		// must be a decimal integer.
		String savedId = EventDataManager.userId(this, 3);
		if (savedId.length() > 0) {
			userId = Integer.parseInt(savedId);
		}
		
		// The order of the checks matters. A reply starting with "Error - " wins even if it also
		// contains "Access denied". substring(8) strips that 8-character prefix, e.g. "Error -
		// timeout" becomes "timeout".
		apiHandler = new Handler() {
			@Override  
	       	 public void handleMessage(Message msg) {
				String response = msg.getData().getString("RESPONSE");
				if (response.startsWith("Error - ")) {
					Log.e("AAPS_NBC", response);
					requestError = response.substring(8);
					caller.showDialog(DIALOG_ERROR);
				} else if (response.contains("Access denied")) {
					// credentials were rejected by the server
					caller.showDialog(DIALOG_AUTH_FAILED);
				} else {
					handleApiResponse(response); // shows the saved message
				}
			}
		};
		
		first = (EditText)findViewById(R.id.first_name);
		last = (EditText)findViewById(R.id.last_name);
		facebook = (EditText)findViewById(R.id.facebook);
		user_title = (EditText)findViewById(R.id.title);
		employer = (EditText)findViewById(R.id.company);
		
		final View updateButton = findViewById(R.id.save_profile_button);
    	updateButton.setOnClickListener(new View.OnClickListener() {
    		 public void onClick(View v) {
    			 // When offline, nothing is saved, not even to the local database; only the
    			 // offline dialog appears.
    			 if (Utils.isOnline(caller)) {
    				 saveProfile();
    			 } else {
    				 caller.showDialog(DIALOG_NOT_ONLINE);
    			 }
    		 }
    	});
    	
    	final View resetButton = findViewById(R.id.reset_login_button);
    	resetButton.setOnClickListener(new View.OnClickListener() {
    		 public void onClick(View v) {
    			 // Clears the stored username and password, then closes this screen.
    			 deleteSavedID();
    		 }
    	});
    	
    	mLoginButton = (LoginButton) findViewById(R.id.facebook_button);
		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// The saved session is restored before the auth listener is registered and the button is
		// initialised with the requested permissions.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(new FacebookAuthListener());
		
		mLoginButton.init(mFacebook, PERMISSIONS);

    	
	 	Utils.trackPageViews("/NetworkMe/EditProfile");
    	// checkIntent only logs the intent's data URI; the form is filled in onResume.
    	checkIntent(getIntent());
    	
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		Log.d(TAG, "new intent");
		// Replaces the stored intent so later getIntent calls return the newest one.
		setIntent(newIntent);
		checkIntent(newIntent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so stored values overwrite anything typed but not saved, though
		// only for fields whose stored value is non-null. Ids of zero or below go to the error
		// dialog.
		if (userId > 0) {
			DataManager dMgr = new DataManager(EditProfileActivity.this);
	    	if (dMgr.openPremiumDB()) {
    			Attendee user = dMgr.getAttendee(userId);
    			if (user != null) {
    		        EditText temp = (EditText)findViewById(R.id.first_name);
    		        if (user.first_name != null) {
    		        	temp.setText(user.first_name);
    		        }
    		        temp = (EditText)findViewById(R.id.last_name);
    		        if (user.last_name != null) {
    		        	temp.setText(user.last_name);
    		        }
    		        temp = (EditText)findViewById(R.id.company);
    		        if (user.company != null) {
    		        	temp.setText(user.company);
    		        }
    		        temp = (EditText)findViewById(R.id.title);
    		        if (user.title != null) {
    		        	temp.setText(user.title);
    		        }
    		        temp = (EditText)findViewById(R.id.co_website);
    		        if (user.co_url != null) {
    		        	temp.setText(user.co_url);
    		        }
    		        temp = (EditText)findViewById(R.id.user_website);
    		        if (user.web_url != null) {
    		        	temp.setText(user.web_url);
    		        }
    		        temp = (EditText)findViewById(R.id.linkedin);
    		        if (user.linkedin_page != null) {
    		        	temp.setText(user.linkedin_page);
    		        }
    		        temp = (EditText)findViewById(R.id.facebook);
    		        if (user.facebook_page != null) {
    		        	temp.setText(user.facebook_page);
    		        }
    		        temp = (EditText)findViewById(R.id.twitter);
    		        if (user.twitter_name != null) {
    		        	temp.setText(user.twitter_name);
    		        }
    		        temp = (EditText)findViewById(R.id.contact_info);
    		        if (user.contact_info != null) {
    		        	temp.setText(user.contact_info);
    		        }
    		        temp = (EditText)findViewById(R.id.blurb);
    		        if (user.details != null) {
    		        	temp.setText(user.details);
    		        }
    		        CheckBox temp2 = (CheckBox)findViewById(R.id.check_hidden);
    		        // Checkboxes are always set from the stored booleans, unlike the text fields.
    		        temp2.setChecked(user.hidden);
    		        temp2 = (CheckBox)findViewById(R.id.check_messages);
    		        temp2.setChecked(user.messages);
    				
    			} else {
    				// Only the text is stored here; no dialog is shown on this path.
    				requestError = "Unable to load saved profile, but you can update it here";
    			}
    			// Releases the database after reading; the form keeps the copied values.
    			dMgr.cleanUp();
	    	} else {
				requestError = "Unable to load your profile";
	    		showDialog(DIALOG_ERROR);
				Log.e("AAPS_NBC", "cant open premium database");
			}
		} else {
			requestError = "Unable to load your profile";
			caller.showDialog(DIALOG_ERROR);
			Log.e("AAPS_NBC", "no saved user id ");
		}
	}
	
	@Override
	protected void onDestroy() {  
		super.onDestroy();  
		queryCancelled = true; // in case a paused connection is current
		// Drops the managed dialogs so they are not kept past this activity.
		removeDialog(DIALOG_ERROR);
		removeDialog(DIALOG_AUTH_FAILED);
		removeDialog(DIALOG_SAVED);
		removeDialog(DIALOG_NOT_ONLINE);
		
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Log.d("AAPS_NBC", "onCreateDialog");
        // Called only the first time an id is shown; later shows reuse the same dialog, so text
        // that changes must be set in onPrepareDialog.
        switch(id) {
        case DIALOG_ERROR:
            return createErrorDialog();
        case DIALOG_AUTH_FAILED:
        	return createAuthFailedDialog();
        case DIALOG_SAVED:
        	return createSavedDialog();
        case DIALOG_VALIDATE:
        	return createValidateDialog();
        case DIALOG_NOT_ONLINE:
        	return createOfflineDialog();	
        default:
            break;
        }
        // Unknown ids produce no dialog.
        return null;

    }
    
    /**
     * The message taken here is only the first one; onPrepareDialog refreshes it before each later
     * show.
     */
    private Dialog createErrorDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Error");
    	builder.setMessage(requestError);
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	return builder.create();
    }
    
    /**
     * Title and message come from string resources, and Ok just dismisses; the saved, validate and
     * offline dialogs below follow the same pattern.
     */
    private Dialog createAuthFailedDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.dialog_auth_failed_title));
	    	builder.setMessage(getString(R.string.dialog_auth_failed_msg));
	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	
	    	return builder.create();
    }
    
    private Dialog createSavedDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_profile_saved_title));
    	builder.setMessage(getString(R.string.dialog_profile_saved_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	return builder.create();
    }
    
    private Dialog createValidateDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_profile_validate_title));
    	builder.setMessage(getString(R.string.dialog_profile_validate_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	return builder.create();
    }
    
    private Dialog createOfflineDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.dialog_offline_title));
    	builder.setMessage(getString(R.string.dialog_offline_msg));
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	return builder.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_ERROR:
        	AlertDialog dlg = (AlertDialog)dialog;
        	dlg.setMessage(requestError);
            break;
        default:
            break;
        }
    }

	private void checkIntent(Intent intent) {
		Uri scheme = intent.getData();
		if (scheme != null && scheme.toString().length() > 0) {
			// Compares case-insensitively against the whole URI string; both branches only log.
			if (scheme.toString().equalsIgnoreCase("saved_token")) {
				Log.d(TAG, "LinkedIn authorized, get profile");
			} else {
				Log.d(TAG, "checkIntent returned "+scheme.toString());
			}
		}
	}
	
	/**
	 * Fills name, title and employer only where the field is blank, so typed text is kept. The
	 * photo URL always replaces facebookPhotoUrl, and the toast is shown even when no field
	 * changed.
	 */
	private void updateProfileFromSocialService(String fname, String lname, String photo, String fbook, String lnkdin, String company, String work_title) {
		// update the view, but don't overwrite anything the user might have typed
        if (first.getText() == null || first.getText().toString().length() == 0) {
        	first.setText(fname);
        }
        if (last.getText() == null || last.getText().toString().length() == 0) {
        	last.setText(lname);
        }
		
        if (user_title.getText() == null || user_title.getText().toString().length() == 0) {
        	user_title.setText(work_title);
        }
        if (employer.getText() == null || employer.getText().toString().length() == 0) {
        	employer.setText(company);
        }
        
        facebookPhotoUrl = photo;

		Toast.makeText(this, getString(R.string.linkedin_msg_auth), Toast.LENGTH_SHORT).show();
	
	}
	
	private void handleApiResponse(String msg) {
		Log.d("AAPS_NBC", "msg: "+msg);
		// Any reply that is neither an error nor an access-denied message counts as a successful
		// save.
		caller.showDialog(DIALOG_SAVED);
		
	}
	
	private void deleteSavedID() {
		EventDataManager.forgetUserAndPassword(this);
		finish();
		
	}
	
	private void saveProfile() {
		// Checks run in order: a missing id, then a blank first or last name. Either one stops the
		// save before anything is written.
		if (userId < 0) {
			requestError = "Unable to determine user ID; please log in again";
			showDialog(DIALOG_ERROR);
		} else if (first.getText() == null || first.getText().toString().length() <= 0 || last.getText() == null || last.getText().toString().length() <= 0) {
			caller.showDialog(DIALOG_VALIDATE);
		} else {  // save or update the profile record
			final Attendee user = new Attendee();
			user.first_name = first.getText().toString();
			user.last_name = last.getText().toString();
	    	// Milliseconds since the epoch, taken at the moment of saving.
	    	user.lastUpdateDate = System.currentTimeMillis();
	    	// Text fields that are blank keep the Attendee defaults, because getUserValues copies
	    	// only non-empty text.
	    	getUserValues(user);
			DataManager dMgr = new DataManager(EditProfileActivity.this);
			// Update or insert depends on whether a row for userId already exists. If the database
			// cannot be opened, the local write is skipped but the post below still goes out.
			if (dMgr.openPremiumDB()) {
				Attendee prevUser = dMgr.getAttendee(userId);
				user.userId = userId;
				user.eventId = 3;
				if (prevUser != null) {
			    	dMgr.updateAttendee(user);
				} else { // a profile record should already have been created
					dMgr.insertAttendee(user);
				}
				dMgr.cleanUp();
			} 

			// Ties the HTTP reply to apiHandler, so the result reaches handleMessage on the UI
			// thread as a message with a RESPONSE string.
			ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(apiHandler);
			
			// save
			Thread queryThread = new Thread() {
				public void run() {
					if(!queryCancelled) {
						String apiURL = "https://demo.eventapp.example/api/update_profile?cid=13";
						Log.d("AAPS_NBC", "apiURL = "+apiURL);
						HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
				    	HashMap<String,String> extra_headers = new HashMap<String,String>();
				    	extra_headers.put("Accept","text/html");
						
						// body parameters of the profile update
						HashMap<String, String> param = new HashMap<String,String>();
						// Keys use the server's nested user[...] form names; values come from the
						// attendee just built, so blank fields carry whatever getUserValues left
						// in them.
						param.put("user[first_name]", user.first_name);
						param.put("user[last_name]", user.last_name);
						param.put("user[profile_attributes][affiliation]", user.company);
						param.put("user[profile_attributes][affiliation_url]", user.co_url);
						param.put("user[profile_attributes][homepage_url]", user.web_url);
						param.put("user[profile_attributes][linkedin_profile_url]", user.linkedin_page);
						param.put("user[profile_attributes][facebook_profile_url]", user.facebook_page);
						param.put("user[twitter_name]", user.twitter_name);
						param.put("user[profile_attributes][contact_info]", user.contact_info);
						param.put("user[profile_attributes][blurb]", user.details);
						param.put("user[profile_attributes][title]", user.title);
						if (facebookPhotoUrl != null) {
							param.put("user[profile_attributes][facebook_photo_url]", facebookPhotoUrl);
						}
						// Booleans are sent as "1" or "0"; both keys are always present.
						if (user.hidden) {  
							param.put("user[hidden]", "1");
						} else {
							param.put("user[hidden]","0");
						}
						if (user.messages) {
							param.put("user[private_messages_allowed]", "1");
						} else {
							param.put("user[private_messages_allowed]", "0");
						}
						// Authenticates with the stored event-3 username and password looked up
						// through caller.
						helper.performPost(apiURL, EventDataManager.username(caller, 3), EventDataManager.password(caller, 3), extra_headers, param);
	               }
				}
			};
			queryThread.start();
    	}

	}
	
	/**
	 * Text is copied only when it is non-empty, so clearing a field does not clear the attendee's
	 * value. Checkboxes are always copied.
	 */
	private void getUserValues(Attendee user) {
		// update the user data object with fields from the View
		if (facebookPhotoUrl != null) {
	    	user.facebook_photo = facebookPhotoUrl;
		}
        EditText temp = (EditText)findViewById(R.id.company);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.company = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.title);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.title = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.co_website);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.co_url = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.user_website);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.web_url = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.linkedin);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.linkedin_page = temp.getText().toString();
        }
        // Uses the field cached in onCreate, which is the same R.id.facebook view.
        if (facebook.getText() != null && facebook.getText().toString().length() > 0) {
        	user.facebook_page = facebook.getText().toString();
        }
        temp = (EditText)findViewById(R.id.twitter);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.twitter_name = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.contact_info);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.contact_info = temp.getText().toString();
        }
        temp = (EditText)findViewById(R.id.blurb);
        if (temp.getText() != null && temp.getText().toString().length() > 0) {
        	user.details = temp.getText().toString();
        }
        CheckBox tempB = (CheckBox)findViewById(R.id.check_hidden);
        if (tempB.isChecked()) {
        	user.hidden = true;
        } else {
        	user.hidden = false;
        }
        tempB = (CheckBox)findViewById(R.id.check_messages);
        if (tempB.isChecked()) {
        	user.messages = true;
        } else {
        	user.messages = false;
        }
		
	}
	
	// FACEBOOK
	private static final String[] PERMISSIONS =
			new String[] {"user_work_history"};

    /**
     * Set up in onCreate; mAsyncRunner issues the profile request after a successful login.
     */
    private LoginButton mLoginButton;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    /**
     * Registered in onCreate; on success it asks for only the listed fields of "me", and the reply
     * goes to FacebookRequestListener.
     */
    public class FacebookAuthListener implements SessionEvents.AuthListener {
    	@Override
		public void onAuthSucceed() {
    		Log.d("AAPS_NBC", "Facebook login succeeeded");
    		
    		Bundle params = new Bundle();
    	    params.putString("fields", "first_name,last_name,link,work,picture");
    	    mAsyncRunner.request("me", params, new FacebookRequestListener());
		}

		@Override
		public void onAuthFail(String error) {
			// A failed login is only logged; the form is left unchanged.
			Log.d("AAPS_NBC", "Login Failed: " + error);
		}
    }
    
    /**
     * Parses the profile reply and hands the values to updateProfileFromSocialService through
     * runOnUiThread, since that method changes views.
     */
    public class FacebookRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response) {

            try {
                // process the response here
            	JSONObject json = Util.parseJson(response);
            	// optString returns "" for missing keys, and updateProfileFromSocialService treats
            	// "" like any other value.
            	final String first_name = json.optString("first_name");
            	final String last_name = json.optString("last_name");
            	final String photo_path = json.optString("picture");
            	final String facebook_path = json.optString("link");

            	// employer name and position title from the first work entry
            	String temp_title = null;
            	String temp_employer = null;
            	JSONArray work_array = json.optJSONArray("work");
            	// Only the first work entry is read. If it lacks a position or employer, that
            	// value stays null.
            	if (work_array != null && work_array.length() > 0){
            		JSONObject first_work = work_array.getJSONObject(0);
            		JSONObject employer_obj = first_work.optJSONObject("employer");
            		JSONObject position_obj = first_work.optJSONObject("position");
            		if (position_obj != null) {
            			temp_title = position_obj.optString("name");
            		}
            		if (employer_obj != null) {
            			temp_employer = employer_obj.optString("name");
            		}
            	}
            	final String work_title = temp_title;
            	final String employer = temp_employer;
        		
            	runOnUiThread(new Runnable() {
            	    public void run() {
            	    	// An empty string is passed for the LinkedIn value, since this reply has
            	    	// none.
            	    	updateProfileFromSocialService(first_name, last_name, photo_path, facebook_path, "", employer, work_title);
            	    }
            	});

            } catch (JSONException e) {
                // On a parse error or a Facebook error, the reply is only logged and the form is
                // left unchanged.
                Log.w("AAPS_NBC", "JSON Error in response");
            } catch (FacebookError e) {
            	Log.w("AAPS_NBC", "Facebook Error: " + e.getMessage());
            }
        }
    }


}
