/*
 * Runs a full data refresh on a button press as a chain of asynchronous updaters, each started
 * only after the previous one calls back updateFinished. The order is locations, sessions, each
 * session's details, sponsors, each premium sponsor's details, attendees, then each attendee's
 * details. curUpdater names the step in progress and, with curIDs and curIDposition, tells
 * updateFinished which updater to start next. One DataManager, opened when the chain starts,
 * serves every step and is released in onDestroy.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

import java.util.List;

public class PreloadActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants {
	
	/**
	 * Updater currently running; onDestroy cancels and closes it.
	 */
	private AsyncUpdater fetchResults;
	
	private DataManager dMgr;
	
	/**
	 * Current step of the chain; holds none before the chain starts and after it ends.
	 */
	private String curUpdater = "none";
	
	/**
	 * IDs for the detail step in progress, indexed by curIDposition for the one being fetched.
	 */
	private List<Integer> curIDs;
	
	private TextView mText;
	
	private int curIDposition;
	
	private Session session;
	
	private Sponsor sponsor;
	
	private Attendee attendee;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preload_view);
		mText = (TextView)findViewById(R.id.preloadTxt);
		dMgr = new DataManager(this);
		final View preloadBtn = findViewById(R.id.preloadBtn);
		preloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPreloader();
			}
		});
	}
	
	@Override
    public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if (fetchResults != null) {
			// Flags the running updater as cancelled and closes its database before the shared
			// DataManager is released below.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if (dMgr != null) {
			dMgr.cleanUp();
			dMgr = null;
		}
	}
	
	/**
	 * Starts the chain with the locations list; nothing starts if the premium database can't be
	 * opened.
	 */
	private void startPreloader() {
		curUpdater = "locations";
		mText.append("\nStarting " + curUpdater + " updater");
		if (dMgr.openPremiumDB()) {
			resetLastUpdateTime("lastLocationUpdateDate");
			fetchResults = DataManager.getPremiumLocationsUpdater(this);
			if (fetchResults != null) {
				if (fetchResults.update()) {
					setProgressBarIndeterminateVisibility(true);
				}
			}
		}
	}
	
	/**
	 * Writes 0 under the given key in the app's private preferences before a list updater is
	 * created; commit() stores it synchronously, so the value is in place by the next line.
	 */
	private void resetLastUpdateTime(String propName) {
		final SharedPreferences settings = getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(propName, 0);
		editor.commit();
	}
	
	/**
	 * Starts the chain's next updater. One that starts nothing (its data is still fresh) moves
	 * the chain on at once.
	 */
	private void runStep(AsyncUpdater updater) {
		fetchResults = updater;
		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		} else {
			// Called directly, so a step that starts nothing advances the chain through a nested
			// call instead of a callback.
			updateFinished(false);
		}
	}

	/**
	 * Advances the chain past the step just finished. A list step reads the stored IDs and starts
	 * details for index 0. A detail step increments curIDposition and either fetches the next ID
	 * or moves to the next list. With 3 session IDs the three callbacks bring positions 1, 2 and
	 * 3, and at 3, equal to the size, the sponsors list starts. A list with no IDs starts nothing,
	 * which ends the chain there.
	 */
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS_NBC","finished " + curUpdater + " JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		if (curUpdater.equalsIgnoreCase("sessions")) {
			// got all sessions, now fetch the details of each one in turn
			curIDs = dMgr.getAllIDs("session", true);
			if (curIDs.size() > 0) {
				mText.append("\nUpdating session details: " + curIDs.size());
				curUpdater = "session_detail";
				curIDposition = 0;
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				session = dMgr.getSession(curIDs.get(curIDposition).intValue());
				runStep(DataManager.getSessionUpdater(this, session));
			}
		} else if (curUpdater.equalsIgnoreCase("session_detail")) {
			curIDposition++;
			if (curIDposition < curIDs.size()) {
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				session = dMgr.getSession(curIDs.get(curIDposition).intValue());
				runStep(DataManager.getSessionUpdater(this, session));
			} else {
				mText.append("\nFinished session details, getting sponsors");
				curUpdater = "sponsors";
				resetLastUpdateTime("lastSponsorUpdateDate");
				runStep(DataManager.getSponsorsUpdater(this));
			}
		} else if (curUpdater.equalsIgnoreCase("sponsors")) {
			curIDs = dMgr.getAllIDs("sponsor", true);
			if (curIDs.size() > 0) {
				curUpdater = "sponsor_detail";
				curIDposition = 0;
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				sponsor = dMgr.getSponsor(curIDs.get(curIDposition).intValue());
				// Only premium sponsors have details to fetch; the others are passed over by
				// calling updateFinished directly, which advances curIDposition.
				if (sponsor.premium) {
					runStep(DataManager.getSponsorUpdater(this, sponsor));
				} else {
	            	updateFinished(false); // no details to fetch, move on to the next sponsor
				}
			}
		} else if (curUpdater.equalsIgnoreCase("sponsor_detail")) {
			curIDposition++;
			if (curIDposition < curIDs.size()) {
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				sponsor = dMgr.getSponsor(curIDs.get(curIDposition).intValue());
				if (sponsor.premium) {
					runStep(DataManager.getSponsorUpdater(this, sponsor));
				} else {
					updateFinished(false); // no details to fetch, move on to the next sponsor
				}
			} else {
				mText.append("\nFinished sponsor details, getting attendees");
				curUpdater = "attendees";
				resetLastUpdateTime("lastAttendeeUpdateDate");
				runStep(DataManager.getAttendeesUpdater(this));
			}
		} else if (curUpdater.equalsIgnoreCase("attendees")) {
			curIDs = dMgr.getAllIDs("attendee", true);
			if (curIDs.size() > 0) {
				curUpdater = "attendee_detail";
				curIDposition = 0;
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				attendee = dMgr.getAttendee(curIDs.get(curIDposition).intValue());
				runStep(DataManager.getAttendeeUpdater(this, attendee));
			}
		} else if (curUpdater.equalsIgnoreCase("attendee_detail")) {
			curIDposition++;
			if (curIDposition < curIDs.size()) {
				Log.d("AAPS_NBC","get details for " + String.valueOf(curIDs.get(curIDposition)));
				attendee = dMgr.getAttendee(curIDs.get(curIDposition).intValue());
				runStep(DataManager.getAttendeeUpdater(this, attendee));
			} else {
				mText.append("\nFinished attendee details, all done");
				// After this, a later callback matches no branch.
				curUpdater = "none";
			}
		} else if (curUpdater.equalsIgnoreCase("locations")) {
			// locations is the first step, started by startPreloader.
			mText.append("\nFinished getting all locations, getting sessions");
			curUpdater = "sessions";
			resetLastUpdateTime("lastSessionUpdateDate");
			runStep(DataManager.getSessionsUpdater(this));
		} else if (curUpdater.equalsIgnoreCase("events")) {
			mText.append("\nFinished getting events");
		}
	}

}
