/*
 * Syncs business listings from the server into local storage through dManager. The Handler passes
 * the response under "RESPONSE" to parseJSONresult with the key "business". When the parse
 * succeeds and something changed, it first refreshes the business search icons and then reports
 * true through updaterDone. For each object, setFieldsOfObject builds a Business and updates or
 * inserts it depending on whether its id is already in dbIDs.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Business;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessesUpdater extends AsyncUpdater implements Constants{
	public BusinessesUpdater(Activity cxt, String lastUpdateSetting, String url, long interval){
		super(cxt, lastUpdateSetting, url, interval, "businesses", false);
		caller = new WeakReference<Activity>(cxt);
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_PARSE_SUCCEEDED:
					if(foundChanges){
						// The icons are refreshed only when the parse changed something and the
						// database can be opened; if either check fails, the step is skipped and
						// the run still reports true.
						if((dManager != null) && dManager.openDB()){
							//need to update business search icons
							dManager.updateBusinessSearchIcons(caller.get());
						}
						updaterDone(true);
					}else{
						updaterDone(false);
					}
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS_NBC", "Business JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					Log.d("AAPS_NBC", "got HTTP response at " + SystemClock.elapsedRealtime());
					parseJSONresult(bundleResult, "business");
					break;
				}
			}
		};
	}
	/**
	 * The outcome follows the id, not the content: an id already in dbIDs always counts as
	 * UPDATED, even if the fields are identical.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
    	try{
			int thisID = thisObj.getInt("id");
    		Business bus = createBusinessFromJSON(thisObj, thisID);
    		if (bus == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(new Integer(thisID))){
    			Log.d("AAPS_NBC", "update existing business: " + thisID);
    			dManager.updateBusiness(bus);
    			result = UPDATED;
    		}else{
    			dManager.insertBusiness(bus);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;
    	
	}
	/**
	 * title, subtitle, category and description are required. logo_file_name must also be present,
	 * but a value whose text reads "null", in any letter case, leaves logoFileName unset. Any
	 * missing required field returns null and the record is skipped.
	 */
	private Business createBusinessFromJSON(JSONObject jsonObj, int jsonID){
    	
		Business busObj = new Business();
		busObj.serverId = jsonID;
    	try{
    		busObj.title = jsonObj.getString("title");
    		busObj.subtitle = jsonObj.getString("subtitle");
    		busObj.category = jsonObj.getString("category");
    		busObj.details = jsonObj.getString("description");
    		if(!jsonObj.getString("logo_file_name").equalsIgnoreCase("null")){
    			busObj.logoFileName = jsonObj.getString("logo_file_name");
    		}
	    	if(!jsonObj.isNull("latitude")){
	    		// Coordinates are stored as whole millionths of a degree, so 37.4220 becomes
	    		// 37422000; the cast drops any digits beyond the sixth decimal.
	    		busObj.latitude = (int)(jsonObj.getDouble("latitude") * 1E6);
	    	}
	    	if(!jsonObj.isNull("longitude")){
	    		busObj.longitude = (int)(jsonObj.getDouble("longitude") * 1E6);
	    	}
	    	if(!jsonObj.isNull("logo_height")){
	    		busObj.logoHeight = jsonObj.getInt("logo_height");
	    	}
	    	if(!jsonObj.isNull("premium")){
	    		busObj.premium = jsonObj.getBoolean("premium");
	    	}
	    	
	    	// Every synced record starts with favorite set to false, so an update writes false
	    	// over the stored value as well.
	    	busObj.favorite = false;
	    	
    		
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		busObj = null;
    	}
    	return busObj;
	}

}
