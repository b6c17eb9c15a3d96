/*
 * Stores the attendee list from the server. The Handler passes the reply text to the inherited
 * parser. For each parsed object, setFieldsOfObject builds a SimpleAttendee and then updates or
 * inserts it, choosing by whether its id is already in dbIDs.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.SimpleAttendee;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAttendeesUpdater extends AsyncUpdater implements Constants {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'kk:mm:'00Z'");

	public SimpleAttendeesUpdater(Activity cxt, String lastUpdateSetting,
			String url, long interval) {
		super(cxt, lastUpdateSetting, url, interval, "simple_attendee", true);
		this.caller = new WeakReference<Activity>(cxt);
		// Success reports foundChanges to updaterDone, while a failure logs and reports false. Any
		// other message carries the reply text under the key "RESPONSE".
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
					Log.d("AAPS_APP", "SimpleAttendees JSON parse failed: "
							+ msg.obj);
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

	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = UNCHANGED;
		// we have an object with multiple name/value pairs
		try {
			// An object without an id throws here and is skipped with an UNCHANGED result.
			int thisID = thisObj.getInt("id");
			SimpleAttendee attendee = createSimpleAttendeeFromJSON(thisObj, thisID);
			// A null attendee means a required name field was missing, so nothing is written.
			if (attendee == null) {	// an item missing a field is skipped
				result = UNCHANGED;
			} else if (dbIDs.contains(new Integer(thisID))) {
				dManager.updateSimpleAttendee(attendee);
				result = UPDATED;
			} else {
				dManager.insertSimpleAttendee(attendee);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error getting JSON id: " + je.getMessage());
		}
		return result;
	}

	private SimpleAttendee createSimpleAttendeeFromJSON(JSONObject jsonObj,
			int jsonID) {
		SimpleAttendee attendeeObj = new SimpleAttendee();
		// The server id becomes userId, and that is the key matched against dbIDs.
		attendeeObj.userId = jsonID;
		try {
			attendeeObj.eventId = 3;
			// first_name and last_name are required, and a missing one makes the whole attendee
			// null. The reply's affiliation is stored as company, and absent optional fields keep
			// their defaults.
			attendeeObj.first_name = jsonObj.getString("first_name");
			attendeeObj.last_name = jsonObj.getString("last_name");
			if (!jsonObj.isNull("affiliation")) {
				attendeeObj.company = jsonObj.getString("affiliation");
			}
			if (!jsonObj.isNull("title")) {
				attendeeObj.title = jsonObj.getString("title");
			}
			if (!jsonObj.isNull("photo_url")) {
				attendeeObj.photo_url = jsonObj.getString("photo_url");
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error setting fields: " + je.getMessage());
			attendeeObj = null;
		}
		return attendeeObj;
	}
}
