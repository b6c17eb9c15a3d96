/*
 * Syncs the attendee list. Each JSON object in the response becomes an Attendee that is updated
 * when its id is already in dbIDs and inserted otherwise. The Handler carries the async flow: the
 * raw response under "RESPONSE" goes to parseJSONresult, and the succeeded and failed messages
 * finish the run through updaterDone, which gets true only if foundChanges was set.
 * setFieldsOfObject is the per-object step and reports UNCHANGED, UPDATED or ADDED.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Attendee;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesUpdater extends AsyncUpdater implements Constants{
	private final SimpleDateFormat dateFormat;
	public AttendeesUpdater(Activity cxt, String lastUpdateSetting, String url, long interval){
		super(cxt, lastUpdateSetting, url, interval, "attendee", true);
		caller = new WeakReference<Activity>(cxt);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:'00Z'");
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
					Log.d("AAPS_NBC", "Attendees JSON parse failed: " + msg.obj);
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
	 * The server "id" becomes the attendee's userId. If "id" is missing or not an integer, the
	 * catch logs the error and UNCHANGED is returned, the same result as a record that lacks a
	 * required name.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
		try{
			int thisID = thisObj.getInt("id");
    		Attendee attendee = createAttendeeFromJSON(thisObj, thisID);
    		if (attendee == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(new Integer(thisID))){
    			dManager.updateAttendee(attendee);
    			result = UPDATED;
    		}else{
    			dManager.insertAttendee(attendee);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;

	}
	/**
	 * first_name and last_name are required; if either is missing, getString throws, the method
	 * returns null, and the caller skips the record. The other fields are read only when present
	 * and non-null, so otherwise they keep the defaults of a new Attendee.
	 */
	private Attendee createAttendeeFromJSON(JSONObject jsonObj, int jsonID){
    	
		Attendee attendeeObj = new Attendee();
		attendeeObj.userId = jsonID;
    	try{
    		attendeeObj.eventId = 3;//event id, hardcoded
    		attendeeObj.first_name = jsonObj.getString("first_name");
    		attendeeObj.last_name = jsonObj.getString("last_name");
    		if(!jsonObj.isNull("affiliation")) attendeeObj.company = jsonObj.getString("affiliation");
    		if(!jsonObj.isNull("title")) attendeeObj.title = jsonObj.getString("title");
    		if(!jsonObj.isNull("photo_url")) attendeeObj.photo_url = jsonObj.getString("photo_url");
    		if(!jsonObj.isNull("hidden")) attendeeObj.hidden = jsonObj.getBoolean("hidden");
    		if(!jsonObj.isNull("private_messages")) attendeeObj.messages = jsonObj.getBoolean("private_messages");
			
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		attendeeObj = null;
    	}
    	return attendeeObj;
	}

}
