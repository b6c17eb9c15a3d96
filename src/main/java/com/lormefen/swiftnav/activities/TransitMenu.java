/*
 * Shows five transit options as rows, each with a label and a left-side icon. Tapping a row opens
 * a matching screen or an external web page and records a page view. onCreate starts a feed
 * updater whose finish callback hides the progress indicator, and onDestroy cancels it and closes
 * its database.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

public class TransitMenu extends ListActivity
implements AsyncUpdater.OnUpdateListener, Constants {
	/**
	 * items, icons and the *_IDX constants are matched by row position, so any reordering has to
	 * change all three together.
	 */
	private String[] items = {"Airport Departures", "Public Transit",
			"Traffic Info", "Shuttle Buses", "Directions & Parking"};
	private int[] icons = {R.drawable.airport_icon, R.drawable.transit_icon,
			R.drawable.traffic_icon, R.drawable.bus_icon,
			R.drawable.yield_icon};
	
	private static final int AIRPORT_IDX = 0;
	private static final int TRANSIT_IDX = 1;
	private static final int TRAFFIC_IDX = 2;
	private static final int SHUTTLE_IDX = 3;
	private static final int INFO_IDX = 4;
	
	private AsyncUpdater fetchResults;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.transit_menu);

		setListAdapter(new IconicAdapter());

		fetchResults = DataManager.getFeedUpdater(this);
		// A true result means a fetch was started; updateFinished turns the indicator off.
		if (fetchResults.update()) {
            setProgressBarIndeterminateVisibility(true);
		}
	}
	
	 @Override
	 public void onPause() {
		 super.onPause();
		 // Hides the indicator while the screen is not in front, even if the update is still
		 // running.
		 setProgressBarIndeterminateVisibility(false);
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 setProgressBarIndeterminateVisibility(false);
		 if (fetchResults != null) {
			 fetchResults.updateCancelled = true;
			 fetchResults.closeDB();
		 }
	 }
	 
	 @Override
	 public String toString() {
		 return("Transit");
	 }

	 @Override
	 public void updateFinished(boolean foundChanges) {
		 Log.d("AAPS_NBC", "finished JSON at "+ SystemClock.elapsedRealtime());
		 setProgressBarIndeterminateVisibility(false);
	 }
	 
	 class IconicAdapter extends ArrayAdapter<String> {
		 IconicAdapter() {
			 // Backed by items, so the list has one row per label.
			 super(TransitMenu.this, R.layout.transit_row, items);
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 LayoutInflater inflater = getLayoutInflater();
			 // convertView is ignored, so every call inflates a fresh row.
			 View row = inflater.inflate(R.layout.transit_row, parent, false);
			 TextView label = (TextView) row.findViewById(R.id.label);
			 label.setText(items[position]);
			 // The icon goes on the left; zeros leave the other sides empty.
			 label.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);

			 return row;
		 }
	 }

	 @Override
	 public void onListItemClick(ListView list, View view, int position, long id) {
		 Intent i = null;
		 
		 switch (position) {
			 case AIRPORT_IDX:
				 i = new Intent(this, TransitRssActivity.class);
				 // The content URI's id parameter tells TransitRssActivity to show the airport
				 // alerts table.
				 i.setData(Uri.parse("content://transit/view_feed?id=airport") );		// Intent to RSS, gets clicked URI and opens it in Web Browser
				 Utils.trackPageViews("/Transit/Airport");
				 break;
			 case TRANSIT_IDX:
				 Utils.trackPageViews("/Transit/MTA");
				 // These two rows hand a web address to whatever app handles ACTION_VIEW.
				 i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sdmts.com/index.asp") );
				 break;
			 case TRAFFIC_IDX:
				 Utils.trackPageViews("/Transit/Traffic");
				 i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://traffic.calit2.net/sd/1.jsp") );
				 break;
			 case SHUTTLE_IDX:
				 i = new Intent(this, ShuttleBusActivity.class);
				 Utils.trackPageViews("/Transit/Shuttle");
				 break;
			 case INFO_IDX:
				 i = new Intent(this, TransportActivity.class);
				 Utils.trackPageViews("/Transit/Overview");
				 break;
		 }

		 // Guards against positions outside the five cases, which would leave i null.
		 if (i != null) {
		      startActivity(i);
		 }
	 }
}
