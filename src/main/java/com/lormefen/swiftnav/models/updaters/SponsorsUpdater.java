/*
 * Stores the sponsor list from the server. The Handler passes the reply text to the inherited
 * parser. For each parsed object, setFieldsOfObject builds a Sponsor and updates or inserts it,
 * choosing by whether its id is in dbIDs. Only list-level fields are set here; SponsorUpdater
 * fills in the details.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.premium.Sponsor;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements an async updater for the sponsor data
 *
 */
public class SponsorsUpdater extends AsyncUpdater implements Constants {

	public SponsorsUpdater(Activity cxt, String lastUpdateSetting, String url,
			long interval) {
		// "sponsor" names the table this updater works on, the same one SponsorUpdater writes
		// details to.
		super(cxt, lastUpdateSetting, url, interval, "sponsor", true);
		this.caller = new WeakReference<Activity>(cxt);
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
					Log.d("AAPS_APP", "Sponsors JSON parse failed: "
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
			Sponsor sponsor = createSponsorFromJSON(thisObj, thisID);
			if (sponsor == null) {	// an item missing a field is skipped
				result = UNCHANGED;
			} else if (dbIDs.contains(new Integer(thisID))) {
				dManager.updateSponsor(sponsor);
				result = UPDATED;
			} else {
				dManager.insertSponsor(sponsor);
				result = ADDED;
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error getting JSON id: " + je.getMessage());
		}
		return result;
	}

	private Sponsor createSponsorFromJSON(JSONObject jsonObj, int jsonID) {
		Sponsor sponsorObj = new Sponsor();
		sponsorObj.serverId = jsonID;
		try {
			sponsorObj.eventId = 3;
			sponsorObj.name = jsonObj.getString("name");
			sponsorObj.slug = jsonObj.getString("slug");
			// details, logoFileName and web_url start as empty strings. SponsorUpdater.update()
			// reads their lengths, and when all three are empty it requests the full details.
			sponsorObj.details = ""; // this gets filled by another Updater
			sponsorObj.logoFileName = "";
			sponsorObj.web_url = "";
			if (!jsonObj.isNull("booth")) {
				sponsorObj.booth = jsonObj.getString("booth");
			}
			// premium is set only when present and not null. It decides whether SponsorUpdater
			// fetches details or ends at once.
			if (!jsonObj.isNull("premium")) {
				sponsorObj.premium = jsonObj.getBoolean("premium");
			}
		} catch (JSONException je) {
			Log.e("AAPS_APP", "error setting fields: " + je.getMessage());
			sponsorObj = null;
		}
		return sponsorObj;
	}

}
