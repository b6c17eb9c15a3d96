package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.lormefen.HTTPRequestHelper;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON data from a server URL in a background thread and stores the found items
 * in the local database through the setFieldsOfObject / readJsonStream hooks.
 * 
 * This class first performs a GET request, then calls a handler which handles the response.
 * The response is parsed into JSONObjects for easier value parsing.
 */
public class AsyncUpdater implements Constants {

	private static String TAG = "AsyncUpdater";

	/** The activity notified once the update has finished
	 */
	protected WeakReference<Activity> caller;

    /**
     * Every instance of AsyncUpdater includes its own local instance of DataManager, used for
     * storing the data returned from the server. This instance is cleaned up in updaterDone().
     */
    protected DataManager dManager;

    /** Receives the HTTP response and parse result messages
     */
    protected Handler handler;
    /**
     * rawJSON and jsonEntity are set by parseJSONresult before a parse thread starts; that thread
     * reads them.
     */
    private Thread parseThread;
    private String rawJSON;
    private String jsonEntity;
    
    /** Server path prepended to relative premium JSON URLs.
     */
    private static String currentPremiumEventServerPath = null;
    
    /** Stores the URL to the desired JSON update
     */
    protected String jsonURL;
    protected Context dbContext;
    private String currTable;
    
    protected long updateInterval;
    
    /** stores the name of the Android shared prefs "last update" var
     */
    protected String lastUpdateSettingName;
    
    /** Stores the IDs of the local table's items. */
    protected List<Integer> dbIDs;

    /** whether to access for premium data or general data
     */
    protected boolean isPremium = false;
    
    /**
     * The result, <code>true</code> if the update found new data. 
     */
    protected boolean foundChanges = false;
    
    /** Report back the results:
     */
    public interface OnUpdateListener {
    	public void updateFinished(boolean newData);
    }
    
    /** Report the result of a given update call.
     */
    public static final int MSG_PARSE_SUCCEEDED = 1;
    public static final int MSG_PARSE_FAILED = 2;
    public static final int MSG_GET_SUCCEEDED = 0;
    
    /**
     * Checked by the request thread, both parse threads and the report methods. Once it is set, no
     * message is sent and the listener is not called.
     */
    public boolean updateCancelled = false;
    
    // Possible outcomes of parsing an entity
    protected static final int UNCHANGED = 0;
    protected static final int ADDED = 1;
    protected static final int UPDATED = 2;
    protected static final int DELETED = 3;
    
    /**
     * Creates a new instance of AsyncUpdater
     * 
     * @param cxt The context
     * @param lastUpdateSetting The name of the Android shared prefs "last update" var
     * @param url The url to retrieve json data. For premium events a path only is prefixed
     *        with the current event server.
     * @param interval The time until a new update should be searched for
     * @param tableName The table in which to store data
     * @param premium Whether to search and store for premium or not
     */
    public AsyncUpdater(Context cxt, String lastUpdateSetting, String url, long interval, String tableName, boolean premium) {

        dbContext = cxt;
        lastUpdateSettingName = lastUpdateSetting;
        currTable = tableName;
        
        updateInterval = interval;
        
        dManager = new DataManager(cxt);
        dbIDs = new ArrayList<Integer>();
        
        isPremium = premium;
        if (premium) {
        	// Static, so the default server path is shared by every later premium instance.
        	if (AsyncUpdater.currentPremiumEventServerPath == null) {
        		// fall back to the default event server
        		AsyncUpdater.currentPremiumEventServerPath = "http://demo.eventserver.example";
        	}
        	if (AsyncUpdater.currentPremiumEventServerPath != null) {
            	// A URL starting with "http" (including "https") is used as is. Anything else is
            	// taken as a path, e.g. "/sessions.json" becomes the server path followed by
            	// "/sessions.json".
            	if ((url != null) && (url.length() > 3) && ("http".equals(url.substring(0, 4)))) {
            		this.jsonURL = url;
            	} else {
            		this.jsonURL = AsyncUpdater.currentPremiumEventServerPath + url;
            	}
        	} else {
        		Log.e(TAG, "could not find a current premium event");
        		this.jsonURL = null;
        	}
        } else {
        	this.jsonURL = url;
    	}
        Log.d("AAPS_NBC", "json url: " + this.jsonURL);

        // Existing IDs are loaded only when a fetch is due, so the deletion pass after parsing has
        // local IDs to compare against.
        if ((this.jsonURL != null) && (lastUpdateSettingName != null) &&
            Utils.updateTimeHasCome(dbContext, lastUpdateSettingName, updateInterval)) {
        	getExistingIDs();
        }
    }

    /** Starts a request if the update interval has passed or the local table is empty.
     * @return true if a request was started, false otherwise
     */
    public boolean update() {
        boolean result = false;

        // A fetch that is not yet due still runs if the local table is empty. With no setting
        // name, this branch is skipped and every call fetches.
        if ((lastUpdateSettingName != null) &&
                !Utils.updateTimeHasCome(dbContext, lastUpdateSettingName, updateInterval)) {
            if (isJSONTableEmpty()) {
                Log.i(TAG, "getting all values since local table is empty");
                Log.d(TAG, "jsonURL: " + jsonURL);
                performRequest();
                result = true;
            } else {
                Log.d(TAG, "no need for update yet");
            }
        } else if (this.jsonURL != null) {
            // ask the server only for changes since the last update
            if (isPremium && !currTable.equalsIgnoreCase("locations")) {
                if (jsonURL.contains("?")) {
                    jsonURL += "&last_checked_at=" + Utils.toServerDate(Utils.getLastUpdateTime(dbContext, lastUpdateSettingName));
                } else {
                    jsonURL += "?last_checked_at=" + Utils.toServerDate(Utils.getLastUpdateTime(dbContext, lastUpdateSettingName));
                }
                Log.d(TAG, lastUpdateSettingName + " jsonURL: " + jsonURL);
            }
            performRequest();
            result = true;
        } else {
            Log.e(TAG, "jsonURL is null, can't update");
        }

        return result;
    }

    /**
     * Connects to the premium or the general database. Make sure you call closeDB after your db work.
     */
    public boolean openDB() {
        // Must be paired with closeDB. The same flag picks the database for every read and delete
        // in this class.
        return isPremium ? dManager.openPremiumDB() : dManager.openDB();
    }

    /**
     * Disconnects from the database. This should be called after calling openDB.
     *
     * @see #openDB()
     */
    public void closeDB() {
        // Does nothing once updaterDone has released dManager.
        if (dManager != null) {
            dManager.cleanUp();
        }
    }

    /**
     * Checks if the json table is empty or not, to determine whether we need to fetch values always
     *
     * @return true, if the table is empty<br>false, otherwise
     */
    private boolean isJSONTableEmpty() {
        // A database that cannot be opened counts as empty. Either way the update time is reset,
        // so the next update() fetches everything.
        boolean result = false;
        if (openDB()) {
            int count = dManager.getTableItemsCount(currTable, isPremium);
            closeDB();
            if (count > 0) {
                Log.d(TAG, "found items for " + currTable);
            } else {
                result = true;
            }
        } else {
            Log.e(TAG, "error opening local database");
            result = true;
        }
        
        if (result) {
            Utils.resetUpdateTime(dbContext, lastUpdateSettingName);
        }
        return result;
    }

    /**
     * Performs the server-side GET for JSON data, calling the responseHandler when a response is
     * sent back to the handler.
     *
     * @see com.lormefen.HTTPRequestHelper#getResponseHandlerInstance
     */
    protected void performRequest() {
        // Built from the handler as it is now, so handler has to be assigned before update() is
        // called.
        ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(handler);

        new Thread() {
            @Override
            public void run() {
            	// Cancellation is checked only when the thread starts; a request already sent is
            	// not stopped.
            	if (!updateCancelled) {
	                // URLs of 10 characters or fewer are rejected without a request.
	                if ((jsonURL != null) && (jsonURL.length() > 10)) {
	                	HTTPRequestHelper h = new HTTPRequestHelper(responseHandler);
	                	HashMap<String, String> headers = new HashMap<String, String>();
	                	headers.put("Accept", "application/json");
	                	h.performGet(jsonURL, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER", headers);
	                } else {
	                    Log.e(TAG, "empty or bad jsonURL: " + jsonURL);
	                }
            	}
            }
        }.start();
    }
    
    /**
     * Wraps the raw JSON in an array if needed and parses it in a background thread. Session
     * data is written to a temporary file and read with the streaming JSONstreamReader, all
     * other data is parsed in memory by JSONparser.
     * 
     * @param result
     * @param jsonEntityName
     */
    protected void parseJSONresult(String result, String jsonEntityName) {

    	rawJSON = result;
        jsonEntity = jsonEntityName;
        // A single object is wrapped so both parsers always see an array, e.g. {"id":5} becomes
        // [{"id":5}].
        if (!rawJSON.startsWith("[")) {
        	StringBuilder sb = new StringBuilder(rawJSON.length() + 2);
        	sb.append("[").append(rawJSON).append("]");
        	rawJSON = sb.toString();
        }
        Log.d(TAG, "JSON size = " + rawJSON.length());
        
        // Session lists go through the file "tmp_session" and are parsed with the streaming
        // reader. All other data is parsed as a JSONArray in memory.
        if (currTable.equals("session") && (lastUpdateSettingName != null)) {
            Utils.writeStringToFile(dbContext, "tmp_" + currTable, rawJSON);
            Log.d("AAPS_NBC", "wrote tmp_" + currTable + ", start Gson");
            parseThread = new Thread(new JSONstreamReader(), "JSONstreamReader");
            parseThread.setPriority(Thread.NORM_PRIORITY);
            parseThread.start();
        } else {
            parseThread = new Thread(new JSONparser(), "JSONparser");
            parseThread.setPriority(Thread.NORM_PRIORITY);
            parseThread.start();
        }
    }

    /** Releases the DataManager and, unless the update was cancelled, informs the caller
     * of the result.
     */
    protected void updaterDone(boolean foundChanges) {
        // the manager has served its purpose, so get rid of it
        if (dManager != null) {
            // Clearing dManager makes later closeDB calls do nothing. The caller is dropped
            // whether or not it was notified, so the listener hears at most once.
            dManager.cleanUp();
            dManager = null;
        }

        Log.e(TAG, "updaterDone");
        
        // The referenced activity is cast to OnUpdateListener, so callers must implement it. An
        // activity already collected hears nothing.
        if (caller != null) {
        	if (!updateCancelled && caller.get() != null) {
        		((OnUpdateListener)caller.get()).updateFinished(foundChanges);
        	}
        	caller = null;
        }
    }

    /**
     * Subclass hook. It returns the number of changes, which is passed straight to reportSuccess.
     */
    @SuppressWarnings("unused")
    protected int readJsonStream(JsonReader reader) throws IOException {
        return 0;
    }

    /**
     * Subclass hook. It returns ADDED, UPDATED or another outcome; the default 0 is UNCHANGED and
     * is not counted.
     */
    @SuppressWarnings("unused")
    protected int setFieldsOfObject(JSONObject jObject) {
        return 0;
    }

    /**
     * Fills a list of all primary keys of the local (DB) table to be updated. IDs that the server
     * no longer returns are deleted after parsing. Resets the update time if the table is empty.
     */
    protected void getExistingIDs() {
        // Replaces dbIDs with the table's current primary keys. An empty table resets the update
        // time so the next run fetches everything.
        if (openDB()) {
            dbIDs = dManager.getAllIDs(currTable, isPremium);
            Log.d(TAG, "filled dbIDs: " + dbIDs.size());
            closeDB();
            if ((dbIDs == null) || (dbIDs.size() == 0)) {
                Utils.resetUpdateTime(dbContext, lastUpdateSettingName);
            }
        } else {
            Log.e(TAG, "error opening local database");
        }
        
    }
    
    /** Cancels the update and drops the caller.
     */
    public void clearCaller() {
    	updateCancelled = true;
    	caller = null;
    }

    /**
     * foundChanges is set even when cancelled; only the message is suppressed.
     */
    protected void reportSuccess(int updates) {
    	Log.d(TAG, "found changes: " + updates);
        if (updates > 0) {
            foundChanges = true;
        } else {
            foundChanges = false;
        }
    	if (!updateCancelled) {
    		handler.sendMessage(Message.obtain(handler, MSG_PARSE_SUCCEEDED));
    	}
    }
    
    protected void reportFailure(String msg) {
    	if (!updateCancelled) {
    		handler.sendMessage(Message.obtain(handler, MSG_PARSE_FAILED, msg));
    	}
    }
    
    /**
     * A private class, implementing the JSON parsing internally
     */
    private class JSONparser implements Runnable {
        
    	int i = -1;
        boolean succeeded;
        int addedIDs = 0, updatedIDs = 0, deletedIDs = 0, result = 0;
        String errMsg = null;
        List<Integer> serverIDs = new ArrayList<Integer>();

        public JSONparser() {
        	succeeded = false;
        }
        
        @Override
        public void run() {
        	if (!updateCancelled) {
	            JSONArray jArray = null;
	            JSONObject jObject = null;
	            try {
	                Log.d("AAPS_NBC", "using in-memory JSON parser");
	                jArray = new JSONArray(rawJSON);
	                Log.d(TAG, "parsed JSON, found " + jArray.length() + " at " + SystemClock.elapsedRealtime());
	                
	                // With a setting name this is a list update: every item's id is recorded and
	                // each item is stored. Without one it is a detail update of the first element
	                // only, counted only if the result is UPDATED.
	                if (lastUpdateSettingName != null) {
		                openDB();
		                // populate lists of ids found in json
		                for (i = 0; i < jArray.length(); i++) {
		                    if ((jsonEntity != null) && (jsonEntity.length() > 0)) {
		                        // With an entity name each element is a wrapper, e.g.
		                        // {"session":{"id":7,...}}, and the inner object is used.
		                        jObject = jArray.getJSONObject(i).getJSONObject(jsonEntity);
		                    } else {
		                        jObject = jArray.optJSONObject(i);
		                    }
		                    if (jObject != null) {
		                        // getInt throws JSONException if "id" is missing, which aborts the
		                        // whole parse and reports failure.
		                        serverIDs.add(new Integer(jObject.getInt("id")));
		                        // An object holding only its id is recorded, so it is not deleted,
		                        // but it is not written.
		                        if (jObject.length() > 1) {
		                        	switch (result = setFieldsOfObject(jObject)) {
		                        	case ADDED: 
		                        		addedIDs++;
		                        		break;
		                        	case UPDATED: 
		                        		updatedIDs++;
		                        		break;
		                        	}
		                        }
		                    } else {
		                        Log.e(TAG, "no JSON item at index: " + i);
		                    }
		                }
	                } else if (jArray.length() > 0) {
	                	if (jsonEntity.length() > 0) {
	                		jObject = jArray.getJSONObject(0).getJSONObject(jsonEntity);
	                	} else {
	                		jObject = jArray.optJSONObject(0);
	                	}
	                	if (jObject != null) {
	                		if (openDB()) {
	                			if ((result = setFieldsOfObject(jObject)) == UPDATED) {
	                				updatedIDs++;
	                			} else {
	                				Log.e(TAG, "detail update failed, result: " + result);
	                			}
	                			closeDB();
	                		}
	                	} else {
	                		Log.e(TAG, "no JSON item at index 0 in " + jArray);
	                	}
	                }
	                
	                // delete local items the server no longer returns
	                if ((serverIDs.size() > 0) && (dbIDs != null)) {
		                for (Iterator<Integer> itr = dbIDs.iterator(); itr.hasNext(); ) {
		                	Integer thisInt = itr.next();
		                	if (!serverIDs.contains(thisInt) && (thisInt.intValue() > 0)) {
		                		Log.d(TAG, "delete " + currTable + " ID " + thisInt.toString());
		                		dManager.deleteItem(currTable, thisInt.longValue(), isPremium);
		                		deletedIDs++;
		                	}
		                }
	                }
	                succeeded = true;
	            } catch (JSONException je) {
	            	errMsg = "json parse error: " + je.getMessage();
	            	succeeded = false;
	            } catch (Exception e) {
	            	errMsg = "error getting server data: " + e.getMessage();
	                succeeded = false;
	            } finally {
	                Log.d(TAG, "added " + addedIDs + ", updated " + updatedIDs + ", deleted " + deletedIDs);
	                
	                // Saved in finally, so a failed parse also starts a new update interval.
	                if (lastUpdateSettingName != null) {
		                // store the update time
		                Utils.saveUpdateTime(dbContext, lastUpdateSettingName);
	                }
	                // Closes whatever the list or detail branch opened, including after an
	                // exception.
	                closeDB();
	            }
	            
	            if (succeeded) {
		            // Example: 2 added + 1 updated + 3 deleted reports 6, which sets foundChanges
		            // to true.
		            reportSuccess(addedIDs + updatedIDs + deletedIDs);
	            } else {
	            	reportFailure(errMsg);
	            }
        	}
        }
    }

    /** Reads the temporary JSON file with the streaming parser.
     */
	private class JSONstreamReader implements Runnable {

        boolean succeeded;
        int result = 0;
        List<Integer> serverIDs = new ArrayList<Integer>();
        String errMsg = null;

        public JSONstreamReader() {
        	succeeded = false;
        }
        
        @Override
        public void run() {
        	if (!updateCancelled) {
	        	JsonReader reader = null;
	        	Log.d("AAPS_NBC", "using streaming JSON parser");
	            try {
	                FileInputStream in = dbContext.openFileInput("tmp_" + currTable);
	                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	                // The whole change count comes from the subclass's readJsonStream.
	                result = readJsonStream(reader);
	                reader.close();
	                succeeded = true;
	            } catch (FileNotFoundException fnfe) {
	                Log.e("AAPS_NBC", "tmp_" + currTable + " not found");
	            } catch (UnsupportedEncodingException uee) {
	                Log.e("AAPS_NBC", "UnsupportedEncodingException: " + uee.getMessage());
	            } catch (IOException ioe) {
	                Log.e("AAPS_NBC", "IOException: " + ioe.getMessage());
	            }

	            if (succeeded) {
	                // Unlike JSONparser, the update time is saved only after a successful read.
	                Utils.saveUpdateTime(dbContext, lastUpdateSettingName);
		            reportSuccess(result);
	            } else {
	            	reportFailure(errMsg);
	            }
        	}
        }
    }
}
