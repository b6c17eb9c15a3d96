/*
 * Syncs event records from the server into local storage through dManager. The Handler passes the
 * response under "RESPONSE" to parseJSONresult with the key "event", and the succeeded and failed
 * messages end the run through updaterDone, which gets true only if foundChanges was set. For each
 * object, setFieldsOfObject builds an Event and updates or inserts it by checking its id against
 * dbIDs. Dates arrive as strings and are turned into timestamps through Utils.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Event;
import com.lormefen.util.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsUpdater extends AsyncUpdater implements Constants{
	public EventsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval){
		super(cxt, lastUpdateSetting, url, interval, "events", false);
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
					Log.d("AAPS_NBC", "Event JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					Log.d("AAPS_NBC", "got HTTP response at " + SystemClock.elapsedRealtime());
					parseJSONresult(bundleResult, "event");
					break;
				}
			}
		};
	}
	/**
	 * A missing or non-integer "id" is logged and gives UNCHANGED; the object is neither inserted
	 * nor updated.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
    	try{
			int thisID = thisObj.getInt("id");
    		Event event = createEventFromJSON(thisObj, thisID);
    		if (event == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(new Integer(thisID))){
    			Log.d("AAPS_NBC", "update existing event: " + thisID);
    			dManager.updateEvent(event);
    			result = UPDATED;
    		}else{
    			dManager.insertEvent(event);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;
    	
	}
	/**
	 * title, start_date, end_date, premium, description, twitter_tag and url are required; if any
	 * is missing, the method returns null and the event is skipped. The has_* flags and
	 * floor_map_file_name are tested with has(), not isNull(), so a key that is present with a
	 * JSON null value makes the getter throw and drops the whole event.
	 */
	private Event createEventFromJSON(JSONObject jsonObj, int jsonID){
    	
		Event eventObj = new Event();
		eventObj.serverId = jsonID;
    	try{
    		eventObj.title = jsonObj.getString("title");
    		// Start and end dates use the same parser with opposite boolean flags, so swapping the
    		// two calls changes the stored times.
    		eventObj.startDate = Utils.parseEventDateToTimestamp(
    				jsonObj.getString("start_date"), false);
    		eventObj.endDate = Utils.parseEventDateToTimestamp(
    				jsonObj.getString("end_date"), true);
    		eventObj.premium = jsonObj.getBoolean("premium");
	    	
    		if(jsonObj.has("has_attendees")) eventObj.hasAttendees = jsonObj.getBoolean("has_attendees");
    		if(jsonObj.has("has_sessions")) eventObj.hasSessions = jsonObj.getBoolean("has_sessions");
    		if(jsonObj.has("has_sponsors")) eventObj.hasSponsors = jsonObj.getBoolean("has_sponsors");
    		
    		eventObj.details = jsonObj.getString("description");
    		eventObj.twitterTag = jsonObj.getString("twitter_tag");
    		eventObj.websiteURL = jsonObj.getString("url");
    		if(jsonObj.has("floor_map_file_name")) eventObj.floormapFile = jsonObj.getString("floor_map_file_name");
    		
    		// favorite is always false on the built object, so an update writes false over the
    		// stored value.
    		eventObj.favorite = false;
    		
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		eventObj = null;
    	}
    	return eventObj;
	}

}
