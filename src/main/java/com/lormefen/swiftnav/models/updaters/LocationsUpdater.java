/*
 * Syncs venue locations from the server into local storage through dManager. The premium flag
 * given to the constructor is passed to the base class and comes back as isPremium, which every
 * insert and update passes on so each write goes to the matching store. The Handler passes the
 * response under "RESPONSE" to parseJSONresult with the key "location" and ends the run through
 * updaterDone, which gets true only if foundChanges was set.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.VenueLocation;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsUpdater extends AsyncUpdater implements Constants{
	public LocationsUpdater(Activity cxt, String lastUpdateSetting, String url,
			long interval, boolean premium){
		super(cxt, lastUpdateSetting, url, interval, "locations", premium);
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
					Log.d("AAPS_NBC", "Location JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					Log.d("AAPS_NBC", "got HTTP response at " + SystemClock.elapsedRealtime());
					parseJSONresult(bundleResult, "location");
					break;
				}
			}
		};
	}
	/**
	 * A location whose id is already in dbIDs is updated and any other is inserted, both with the
	 * same isPremium value. A missing or non-integer "id" is logged and gives UNCHANGED.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
    	try{
			int thisID = thisObj.getInt("id");
    		VenueLocation loc = createLocationFromJSON(thisObj, thisID);
    		if (loc == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(Integer.valueOf(thisID))){
    			dManager.updateLocation(loc, isPremium);
    			result = UPDATED;
    		}else{
    			dManager.insertLocation(loc, isPremium);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;
    	
	}
	/**
	 * Only title is required. The other fields are read only when present and non-null.
	 * Coordinates, floor and type go through getInt, so a non-numeric value throws, null is
	 * returned, and the whole location is skipped.
	 */
	private VenueLocation createLocationFromJSON(JSONObject jsonObj, int jsonID){
    	
		VenueLocation locObj = new VenueLocation();
		locObj.serverId = jsonID;
    	try{
    		locObj.title = jsonObj.getString("title");
    		if(!jsonObj.isNull("description")) locObj.details = jsonObj.getString("description");
    		if(!jsonObj.isNull("logo_file_name")) locObj.logoFileName = jsonObj.getString("logo_file_name");
    		if(!jsonObj.isNull("x_coord")) locObj.xCoord = jsonObj.getInt("x_coord");
    		if(!jsonObj.isNull("y_coord")) locObj.yCoord = jsonObj.getInt("y_coord");
    		if(!jsonObj.isNull("floor")) locObj.floor = jsonObj.getInt("floor");
    		if(!jsonObj.isNull("type")) locObj.type = jsonObj.getInt("type");
    		
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		locObj = null;
    	}
    	return locObj;
	}

}
