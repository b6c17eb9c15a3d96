/*
 * Syncs "basics" records from the server into local storage through dManager. The Handler passes
 * the response under "RESPONSE" to parseJSONresult together with the key "venue_page". It then
 * ends the run through updaterDone, which gets true only if foundChanges was set. For each parsed
 * object, setFieldsOfObject builds a Basic and updates or inserts it depending on whether its id
 * is already in dbIDs.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Basic;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicsUpdater extends AsyncUpdater implements Constants{
	public BasicsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval){
		super(cxt, lastUpdateSetting, url, interval, "basics", false);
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
					Log.d("AAPS_NBC", "Basic JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					parseJSONresult(bundleResult, "venue_page");
					break;
				}
			}
		};
	}
	/**
	 * An object without an integer "id", or without any of the required text fields, is logged and
	 * counted as UNCHANGED, so one bad record does not affect the others.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
    	try{
			int thisID = thisObj.getInt("id");
    		Basic basic = createBasicFromJSON(thisObj, thisID);
    		if (basic == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(new Integer(thisID))){
    			Log.d("AAPS_NBC", "update existing basic: " + thisID);
    			dManager.updateBasic(basic);
    			result = UPDATED;
    		}else{
    			dManager.insertBasic(basic);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;
    	
	}
	/**
	 * title, category and description are all required; a missing one makes getString throw, and
	 * null is returned so the record is skipped.
	 */
	private Basic createBasicFromJSON(JSONObject jsonObj, int jsonID){
    	
		Basic basicObj = new Basic();
		basicObj.serverId = jsonID;
    	try{
    		basicObj.title = jsonObj.getString("title");
    		basicObj.category = jsonObj.getString("category");
    		basicObj.details = jsonObj.getString("description");
    		
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		basicObj = null;
    	}
    	return basicObj;
	}

}
