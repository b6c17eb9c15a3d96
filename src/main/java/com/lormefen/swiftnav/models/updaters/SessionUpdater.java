/*
 * Fetches the detail record for one session and writes its blurb and speaker ids back to the
 * database through dManager. The constructor builds the request URL from the session slug and a
 * Handler. update() decides whether a request is needed at all. The Handler receives the reply and
 * passes the response text to the inherited parseJSONresult. setFieldsOfObject copies the parsed
 * fields into the shared session object, stamps lastUpdateDate and saves it. The status then
 * reaches updaterDone through the Handler's success or failure message.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This update adds the details and speakers of a single session to the database
 * 
 */
public class SessionUpdater extends AsyncUpdater implements Constants {
	private static final String TAG = "SessionUpdater";
	private Session session;

	public SessionUpdater(Activity cxt, Session sess) {
		// The empty URL passed up is replaced a few lines below. The request is therefore always
		// built from the session slug, never from a setting.
		super(cxt, null, "", 3600L, "session", true);
		this.session = sess;
		this.caller = new WeakReference<Activity>(cxt);
		// sess must not be null here, because its slug is read while building the URL.
		this.jsonURL = "http://demo.eventhost.example/session_json.php?sessionID="
				+ session.slug;
		// Any message other than the two parse results is taken to be a raw server reply. Its text
		// is expected in the Bundle under the key "RESPONSE".
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PARSE_SUCCEEDED:
					// updaterDone gets the foundChanges flag, so callers learn whether the parse
					// actually changed anything.
					if (foundChanges) {
						updaterDone(true);
					} else {
						updaterDone(false);
					}
					break;
				case MSG_PARSE_FAILED:
					Log.d(TAG, "Sessions JSON parse failed: " + msg.obj);
					updaterDone(false);
					break;
				default:
					Bundle b = msg.getData();
					String bundleResult = b.getString("RESPONSE");
					parseJSONresult(bundleResult, "");
					break;
				}
			}
		};
	}

	@Override
	public boolean update() {
		boolean updated = true;
		// A null session or a URL shorter than 20 characters makes update() return false without
		// sending a request.
		if (session != null && jsonURL.length() >= 20) {
			// A lastUpdateDate of 0 means the session has never been fetched, so it always gets a
			// full request.
			if (session.lastUpdateDate == 0) {
				performRequest();
			} else {
				// update the fields if they are empty or if updateInterval is
				// passed
				if (session.details == null || session.details.length() == 0) {
					// need full update
					performRequest();
				} else if (session.lastUpdateDate
						+ (1000L * updateInterval) < System
						.currentTimeMillis()) {
					// update interval has passed
					jsonURL += "&last_checked_at="
							+ Utils.toServerDate(session.lastUpdateDate);
					// updateInterval is in seconds and lastUpdateDate in milliseconds, hence the
					// factor of 1000. With an interval of 3600 and a last update at time t, a
					// request goes out only once the clock passes t + 3,600,000. The request then
					// carries last_checked_at so the server can limit its reply.
					performRequest();
				} else {
					Log.d(TAG, "no need for update yet: "
							+ Utils.toSessionTime(session.lastUpdateDate));
					// A false result means no request was made and the handler will receive
					// nothing.
					updated = false;
				}
			}
		} else {
			updated = false;
		}
		return updated;
	}

	@Override
	protected int setFieldsOfObject(JSONObject thisObj) {
		int result = UNCHANGED;
		if (thisObj != null) {
			int length = thisObj.length();
			try {
				// An object holding a single field carries no details, so it is ignored and the
				// result stays UNCHANGED.
				if (length > 1) {
					if (!thisObj.isNull("blurb")) {
						session.details = thisObj.getString("blurb");
					} else {
						// A null blurb is stored as an empty string. The next update() therefore
						// sees empty details and asks for a full request again.
						session.details = "";
					}

					// the speakers currently stored in the database for this
					// session
					List<Integer> speakers = dManager
							.getSessionSpeakersList(session.serverId);

					// the JSON now returns relationships as objects
					JSONObject speakersObj = thisObj.getJSONObject("speakers");
					// getJSONObject throws when "speakers" is missing, so that case ends in the
					// catch below. An empty object only logs and removes nothing from the stored
					// list.
					if (speakersObj == null || speakersObj.length() <= 0) {
						// no speakers were found for this session
						Log.e("AAPS_APP",
								"speakersObj was empty, remove all current speakers");
					} else {
						// Speaker ids are the key names of the object, and getInt converts each
						// numeric key. For example, {"12":"…","40":"…"} yields ids 12 and 40.
						JSONArray ids = speakersObj.names();
						for (int i = 0; i < ids.length(); i++) {
							int id = ids.getInt(i);
							if (id > 0) {
								session.addSpeaker(id);
								// remove this from the arraylist of current
								// speakers
								speakers.remove(new Integer(id));
							} else {
								Log.e("AAPS_APP",
										"error finding speaker ID: "
												+ ids.getString(i));
							}
						}
						// Entries still in the list are stored speakers that the reply no longer
						// names. They are only logged, not removed.
						if (speakers.size() > 0) {
							Log.e("AAPS_APP",
									"Remove some current speakers");
						}
					}
					// Stamping the time before saving makes the next update() measure its interval
					// from this successful parse.
					session.lastUpdateDate = System.currentTimeMillis();
					dManager.updateSession(session);
					result = UPDATED;
				}
			} catch (JSONException je) {
				// On a JSON error the result stays UNCHANGED. Fields already assigned above, such
				// as details, remain changed in the in-memory session.
				Log.e(TAG, "error updating session detail: " + je.getMessage());
			}
		}
		return result;
	}
}
