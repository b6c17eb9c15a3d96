/*
 * Downloads the full session list and keeps the session table in step with it. readJsonStream
 * walks a Gson token stream and collects each flat item into a map. At END_OBJECT it converts the
 * map to a JSONObject and records its id. setFieldsOfObject then inserts or updates the row,
 * choosing by whether the id is already in dbIDs. Afterwards, every stored id the server did not
 * return is deleted. The database is opened before reading and closed on every exit path.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements an async updater for the session data
 *
 */
public class SessionsUpdater extends AsyncUpdater implements Constants {
	/**
	 * kk is the hour of day from 1 to 24. The seconds and zone are literal "00Z" text, so only
	 * date, hour and minute are parsed from start_time and end_time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'kk:mm:'00Z'");

	public SessionsUpdater(Activity cxt, String lastUpdateSetting, String url,
			long interval) {
		super(cxt, lastUpdateSetting, url, interval, "session", true);
		this.caller = new WeakReference<Activity>(cxt);
		// The default branch is last, so its missing break cannot fall through. It passes the raw
		// reply text to parseJSONresult.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PARSE_SUCCEEDED:
					if (foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED:
					Log.d("AAPS_APP", "Sessions JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				default:
					Bundle b = msg.getData();
					String bundleResult = b.getString("RESPONSE");

					parseJSONresult(bundleResult, "");
				}
			}
		};
	}

	/**
	 * Reads the session list from a Gson stream, stores each session and
	 * deletes the stored sessions that the server no longer returns.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected int readJsonStream(JsonReader jr) throws IOException {
		boolean foundEnd = false;
		int addedIDs = 0, updatedIDs = 0, deletedIDs = 0;
		List<Integer> serverIDs = new ArrayList<Integer>();
		JSONObject thisObj;
		String lastName = null;

		// create an empty Map of objects
		Map<String, Comparable> obj = new LinkedHashMap<String, Comparable>();

		// Without a setting name nothing is read and serverIDs stays empty. This also skips the
		// deletion pass below.
		if (lastUpdateSettingName != null) {
			openDB();
			while (!foundEnd) {
				// Cancellation is checked before every token. The database is closed before
				// returning 0.
				if (updateCancelled) {
					closeDB();
					return 0;
				}
				JsonToken token = jr.peek();
				switch (token) {
				case BEGIN_ARRAY:
					jr.beginArray();
					break;
				case END_ARRAY:
					jr.endArray();
					break;
				// The reader is flat. Every BEGIN_OBJECT starts a new map and every END_OBJECT
				// converts the current one, so items are expected to be objects of plain values.
				case BEGIN_OBJECT:
					jr.beginObject();
					obj = new LinkedHashMap<String, Comparable>();
					break;
				case END_OBJECT:
					jr.endObject();
					try {
						thisObj = new JSONObject(obj);
						// each object should have an id
						serverIDs.add(new Integer(thisObj.getInt("id")));
						// An item holding only an id still counts as present and protects its row
						// from deletion, but no fields are written.
						if (thisObj.length() > 1) {
							// this is not a simple object, it has
							// fields
							int result = setFieldsOfObject(thisObj);
							switch (result) {
							case ADDED:
								addedIDs++;
								break;
							case UPDATED:
								updatedIDs++;
								break;
							default:
								break;
							}
						}
					} catch (JSONException je) {
						Log.e("SessionsUpdater", "JSONObject parse error: "
								+ obj.toString());
					}
					break;
				case NAME:
					lastName = jr.nextName();
					break;
				case STRING:
					if (lastName != null) {
						obj.put(lastName, jr.nextString());
					}
					break;
				case NUMBER:
					if (lastName != null) {
						// Numbers are read as text and boxed as Long; for example, 42 becomes 42L.
						// JSONObject.getInt later narrows this for the id.
						obj.put(lastName, new Long(jr.nextString()));
					}
					break;
				case BOOLEAN:
					boolean value = jr.nextBoolean();
					if (lastName != null) {
						if (value) {
							obj.put(lastName, new Boolean(true));
						} else {
							obj.put(lastName, new Boolean(false));
						}
					}
					break;
				case NULL:
					jr.nextNull();
					if (lastName != null) {
						obj.put(lastName, null);
					}
					break;
				case END_DOCUMENT:
					Log.d("gson", "EOD");
					foundEnd = true;
					break;
				default:
					break;
				}
			}
		}
		// check if there are records in the database
		// that do not have a match in the serverIDs
		if (serverIDs.size() > 0 && dbIDs != null) {
			Iterator<Integer> itr = dbIDs.iterator();
			while (itr.hasNext()) {
				if (updateCancelled) {
					closeDB();
					// When cancelled partway through, deletions already made are not included in
					// the returned count.
					return (addedIDs + updatedIDs);
				}
				Integer thisInt = itr.next();
				// Ids of zero or below are never deleted.
				if (!serverIDs.contains(thisInt) && thisInt > 0) {
					Log.d("AAPS_APP",
							"delete sessions ID " + thisInt.toString());
					this.dManager
							.deleteItem("session", thisInt.longValue(), true);
					deletedIDs++;
				}
			}
		}
		closeDB();
		Log.d("AAPS_APP", "added " + addedIDs + ", updated " + updatedIDs
				+ ", deleted " + deletedIDs);
		// The sum of all changes. 0 means nothing was added, updated or deleted.
		return (addedIDs + updatedIDs + deletedIDs);
	}

	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = UNCHANGED;
		// we have an object with multiple name/value pairs
		try {
			int thisID = thisObj.getInt("id");
			Session session = createSessionFromJSON(thisObj, thisID);
			if (session == null) {	// an item missing a field is skipped
				result = UNCHANGED;
			} else if (dbIDs.contains(new Integer(thisID))) {
				dManager.updateSession(session);
				result = UPDATED;
			} else {
				dManager.insertSession(session);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error getting JSON id: " + je.getMessage());
		}
		return result;
	}

	private Session createSessionFromJSON(JSONObject jsonObj, int jsonID) {
		Session sessionObj = new Session();
		sessionObj.serverId = jsonID;
		try {
			sessionObj.eventId = 3;
			// The required fields use getString, which throws when a field is missing. The whole
			// session then becomes null and is skipped. The optional fields below are read only
			// when present and not null.
			sessionObj.name = jsonObj.getString("long_name");
			sessionObj.slug = jsonObj.getString("slug");
			sessionObj.date = Utils.parseEventDateToTimestamp(
					jsonObj.getString("date"), false);
			sessionObj.startTime = Utils.fromServerDate(
					jsonObj.getString("start_time"), dateFormat);
			sessionObj.endTime = Utils.fromServerDate(
					jsonObj.getString("end_time"), dateFormat);
			if (!jsonObj.isNull("room")) {
				sessionObj.room = jsonObj.getString("room");
			}
			if (!jsonObj.isNull("track")) {
				sessionObj.track = jsonObj.getString("track");
			}
			if (!jsonObj.isNull("session_type")) {
				sessionObj.sessionType = jsonObj.getString("session_type");
			}
			if (!jsonObj.isNull("twitter_tag")) {
				sessionObj.twitterTag = jsonObj.getString("twitter_tag");
			}
			if (!jsonObj.isNull("filter")) {
				sessionObj.filter = jsonObj.getString("filter");
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error setting fields: " + je.getMessage());
			sessionObj = null;
		}
		return sessionObj;
	}
}
