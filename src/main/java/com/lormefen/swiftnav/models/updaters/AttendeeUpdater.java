/*
 * Fetches the detail record for a single Attendee and writes it back through dManager. The
 * constructor builds the request URL from the attendee's userId and installs a Handler. The
 * Handler's default branch takes the response text stored under "RESPONSE" and passes it to
 * parseJSONresult. The parse-succeeded and parse-failed messages end the run through updaterDone,
 * which gets true only when foundChanges is set. update() decides whether a request is sent at
 * all, and setFieldsOfObject copies the parsed fields onto the same attendee object the
 * constructor received.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.util.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeUpdater extends AsyncUpdater implements Constants{
	private static final String TAG = "AttendeeUpdater";
	/**
	 * The instance passed to the constructor is changed in place, so any caller holding it sees
	 * the new detail fields once the parse has run.
	 */
	private Attendee attendee;
	
	public AttendeeUpdater(Activity cxt, Attendee att){
		// The setting key is null and the URL empty because the URL is built just below from the
		// attendee, so att must be non-null or construction fails at attendee.userId.
		super(cxt, null, "", 14400, "attendee", true);
		attendee = att;
		//eventID is hardcoded here
		jsonURL = "http://demo.eventapp.example/attendee_json.php?userID=" + attendee.userId +
			"&eventID=13";
		// A WeakReference lets the Activity be collected while a request is still pending.
		caller = new WeakReference<Activity>(cxt);
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_PARSE_SUCCEEDED:
					if(foundChanges){
						updaterDone(true);
					}else{
						updaterDone(false);
					}
					break;
				
				case MSG_PARSE_FAILED:
					Log.d(TAG, "Sessions JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					parseJSONresult(bundleResult, "");
					break;
				}
			}
		};
	}
	/**
	 * Returns true only when a request was started. A lastUpdateDate of 0 means the attendee was
	 * never fetched, so the request goes out unconditionally. Otherwise it goes out only after
	 * updateInterval seconds have passed, and the last check time is added to the query. For
	 * example, with the 14400 passed in the constructor, an attendee last updated at time t ms is
	 * refetched only once the clock passes t + 14,400,000 ms.
	 */
	public boolean update(){
		boolean updating = false;
		if(attendee != null){
			if(attendee.lastUpdateDate == 0){
				performRequest();
				updating = true;
			}else if((attendee.lastUpdateDate + (updateInterval * 1000))
					< System.currentTimeMillis()){
				jsonURL += "&last_checked_at=" + Utils.toServerDate(attendee.lastUpdateDate);
				performRequest();
				updating = true;
			}else{
				Log.d(TAG, "no need for update yet: " + Utils.toEventDate(attendee.lastUpdateDate, true));
			}
		}
		return updating;
	}
  /**
   * Works only when the object has more than one key; a smaller object leaves the attendee
   * untouched and returns UNCHANGED. Each optional field that is absent or JSON null is reset to
   * an empty string rather than keeping its old value. On success lastUpdateDate is refreshed,
   * which restarts the interval that update() checks, and the row is saved. A JSONException
   * partway through leaves the fields set so far changed in memory but saves nothing.
   */
  protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
		Log.d(TAG, "setFieldsOfObject()");
        if(thisObj != null){
        	int length = thisObj.length();
        	try{
	        	if(length > 1){
					if(!thisObj.isNull("blurb")){
						attendee.details = thisObj.getString("blurb");
						}else{
							attendee.details = "";
						}
					if(!thisObj.isNull("affiliation_url")){
						attendee.co_url = thisObj.getString("affiliation_url");
						}else{
							attendee.co_url = "";
						}
					if(!thisObj.isNull("homepage_url")){
						attendee.web_url = thisObj.getString("homepage_url");
						}else{
							attendee.web_url = "";
						}
					if(!thisObj.isNull("blog_url")){
						attendee.blog_url = thisObj.getString("blog_url");
						}else{
							attendee.blog_url = "";
						}
					if(!thisObj.isNull("facebook_photo")){
						attendee.facebook_photo = thisObj.getString("facebook_photo");
						}else{
							attendee.facebook_photo = "";
						}
					if(!thisObj.isNull("facebook_profile_url")){
						attendee.facebook_page = thisObj.getString("facebook_profile_url");
						}else{
							attendee.facebook_page = "";
						}
					if(!thisObj.isNull("twitter_name")){
						attendee.twitter_name = thisObj.getString("twitter_name");
						}else{
							attendee.twitter_name = "";
						}
					if(!thisObj.isNull("contact_info")){
						attendee.contact_info = thisObj.getString("contact_info");
						}else{
							attendee.contact_info = "";
						}
					if(!thisObj.isNull("linkedin_profile_url")){
						attendee.linkedin_page = thisObj.getString("linkedin_profile_url");
						}else{
							attendee.linkedin_page = "";
						}
					attendee.lastUpdateDate = System.currentTimeMillis();
					dManager.updateAttendee(attendee);
					result = UPDATED;
					
	       		}
        	}catch (JSONException je){
        		Log.e(TAG, "error updating attendee detail: " + je.getMessage());
        	}
        }
    	return result;
	}
}
