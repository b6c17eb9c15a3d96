/*
 * Loads the detail record for one premium sponsor: its blurb, industry, logo, links and
 * representative ids. It saves them through dManager. Premium sponsors get a URL and a Handler
 * that passes the reply to the inherited parser. Non-premium sponsors get neither; instead a
 * delayed AbortedUpdate reports completion with no changes. update() sends a request when the
 * sponsor was never fetched, when its details are empty, or when the interval has passed.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This update adds Representative details to each sponsor_item in the database
 * 
 */
public class SponsorUpdater extends AsyncUpdater implements Constants {
	private final static String TAG = "SponsorUpdater";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'kk:mm:'00Z'");
	private Sponsor sponsor;

	public SponsorUpdater(Activity cxt, Sponsor spons) {
		super(cxt, null, "", 3600L, "sponsor", true);
		this.caller = new WeakReference<Activity>(cxt);
		// For a non-premium sponsor the sponsor field stays null and jsonURL stays empty, so
		// update() returns false.
		if (spons.premium) {
			this.sponsor = spons;
			jsonURL = "http://demo.eventhost.example/sponsor_json.php?sponsorID="
					+ sponsor.slug + "&eventID=13";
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
		} else {
			// non-premium sponsors have no details, so finish right away
			new Handler().postDelayed(new AbortedUpdate(), 200);
		}
	}

	@Override
	public boolean update() {
		boolean updated = true;
		if (sponsor != null && jsonURL.length() >= 20) {
			Log.d("AAPS_APP", "opening sponsor URL: " + jsonURL);
			if (sponsor.lastUpdateDate == 0) {
				performRequest();
			} else {
				// update the fields if they are empty or if updateInterval is
				// passed
				if (sponsor.details.length() == 0
						&& sponsor.logoFileName.length() == 0
						&& sponsor.web_url.length() == 0) {
					// need full update
					Log.i("SponsorUpdater",
							"details are empty, updating");
					performRequest();
				} else if (sponsor.lastUpdateDate
						+ (1000L * updateInterval) < System
						.currentTimeMillis()) {
					// update interval has passed
					Log.e("AAPS_APP", "Need to add timestamp: " + jsonURL);
					performRequest();
				} else {
					Log.d(TAG, "no need for update yet: "
							+ Utils.toSessionTime(sponsor.lastUpdateDate));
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
		Log.d(TAG, "setFieldsOfObject()");
		if (thisObj != null) {
			int length = thisObj.length();
			try {
				if (length > 1) {
					if (!thisObj.isNull("blurb")) {
						sponsor.details = thisObj.getString("blurb");
					} else {
						sponsor.details = "";
					}
					if (!thisObj.isNull("industry")) {
						sponsor.industry = thisObj.getString("industry");
					} else {
						sponsor.industry = "";
					}
					String url = "";
					if (!thisObj.isNull("logo_url")) {
						url = thisObj.getString("logo_url");
					}
					if (!url.startsWith("http://") && !url.startsWith("https://") && url.length() > 0) {
						// relative logo paths need the server address
						url = "http://demo.eventhost.example" + url;
					}
					sponsor.logoFileName = url;
					if (!thisObj.isNull("blog_url")) {
						sponsor.blog_url = thisObj.getString("blog_url");
					} else {
						sponsor.blog_url = "";
					}
					if (!thisObj.isNull("homepage_url")) {
						sponsor.web_url = thisObj.getString("homepage_url");
					} else {
						sponsor.web_url = "";
					}

					// the JSON now returns relationships as objects
					JSONObject repsObj = thisObj.optJSONObject("representatives");	// null when none
					if (repsObj == null || repsObj.length() <= 0) {
						// no representatives were found for this sponsor
						Log.e("AAPS_APP", "repsObj was empty");
					} else {
						// Representative ids are the key names, and each key's value is read only
						// for the log line.
						JSONArray ids = repsObj.names();
						for (int i = 0; i < ids.length(); i++) {
							int id = ids.getInt(i);
							if (id > 0) {
								// Representatives are only added here. Ids the reply no longer
								// lists stay on the sponsor.
								sponsor.addRep(id);
								Log.d("AAPS_APP",
										"added rep "
												+ repsObj.getString(ids
														.getString(i)));
							} else {
								Log.e("AAPS_APP",
										"error finding rep ID: "
												+ ids.getString(i));
							}
						}
					}
					// The timestamp is set before saving, so the interval in update() counts from
					// this parse.
					sponsor.lastUpdateDate = System.currentTimeMillis();
					dManager.updateSponsor(sponsor);
					result = UPDATED;
				}
			} catch (JSONException je) {
				Log.e(TAG, "error updating sponsor detail: " + je.getMessage());
			}
		}
		return result;
	}

	/**
	 * AbortedUpdate clears jsonURL and reports no changes. Callers waiting on updaterDone
	 * therefore finish even when no request is sent.
	 */
	class AbortedUpdate implements Runnable {
		@Override
		public void run() {
			jsonURL = null;
			updaterDone(false);
		}
	}
}
