/*
 * Syncs feed definitions from the server into local storage through dManager. The Handler passes
 * the response under "RESPONSE" to parseJSONresult with the key "feed". setFieldsOfObject turns
 * each object into a Feed and updates or inserts it according to whether its id is already in
 * dbIDs. A successful parse always reports true to updaterDone, whatever foundChanges holds.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Feed;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedsUpdater extends AsyncUpdater implements Constants{
	public FeedsUpdater(Activity cxt, String lastUpdateSetting, String url, long interval){
		super(cxt, lastUpdateSetting, url, interval, "feeds", false);
		caller = new WeakReference<Activity>(cxt);
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_PARSE_SUCCEEDED:
					// Unlike the other updaters, this does not check foundChanges, so a parse that
					// changed nothing still reports true.
					updaterDone(true);
					break;
				
				case MSG_PARSE_FAILED:
					Log.d("AAPS_NBC", "Feed JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				
				default:
					String bundleResult = msg.getData().getString("RESPONSE");
					parseJSONresult(bundleResult, "feed");
					break;
				}
			}
		};
	}
	/**
	 * If a record lacks an integer "id" or any required field, it is logged and returns UNCHANGED,
	 * and the remaining records are still processed.
	 */
	protected int setFieldsOfObject(JSONObject thisObj){
        int result = UNCHANGED;
    	try{
			int thisID = thisObj.getInt("id");
    		Feed feed = createFeedFromJSON(thisObj, thisID);
    		if (feed == null) {	// an item missing a field is skipped
    			result = UNCHANGED;
    		} else if(dbIDs.contains(new Integer(thisID))){
    			Log.d("AAPS_NBC", "update existing feed: " + thisID);
    			dManager.updateFeed(feed);
    			result = UPDATED;
    		}else{
    			dManager.insertFeed(feed);
    			result = ADDED;
    		}
		}catch (JSONException je){
    		Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    	}
    	return result;
    	
	}
	/**
	 * url, category, description, account and password are all required; a missing one makes
	 * getString throw, and null is returned so the feed is skipped.
	 */
	private Feed createFeedFromJSON(JSONObject jsonObj, int jsonID){
    	
		Feed feedObj = new Feed();
		feedObj.serverId = jsonID;
    	try{
    		feedObj.feedURL = jsonObj.getString("url");
    		feedObj.category = jsonObj.getString("category");
    		feedObj.details = jsonObj.getString("description");
    	 	feedObj.account = jsonObj.getString("account");
    	 	feedObj.passwd = jsonObj.getString("password");
    		
    	}catch (JSONException je){
    		Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
    		feedObj = null;
    	}
    	return feedObj;
	}

}
