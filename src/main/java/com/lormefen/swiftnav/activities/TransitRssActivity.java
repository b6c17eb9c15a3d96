/*
 * Lists alerts from one database table, refreshes them through an alerts updater, and opens an
 * item's link in an external viewer. handleIntent routes three kinds of intent. A search intent
 * filters the list by the query. A view intent forwards its URI and finishes. Otherwise, a content
 * URI with path /view_feed and an id picks the table, title and layout, then either starts the
 * updater or loads the list at once. Both loaders open a DataManager and swap in a new
 * SimpleCursorAdapter; on failure they show the error in the empty view, and they clean up either
 * way. Item clicks and search only act on the airport table.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;

public class TransitRssActivity extends ListActivity
implements TransitAlertsUpdater.OnRssUpdateListener, Constants {
	private static final int MENU_SEARCH = 0;
	private static final int MENU_HELP = 1;
	
	private TransitAlertsUpdater fetchResults;
	/**
	 * alertTableName picks the table for every query; sectionTitle becomes the window title in
	 * onResume.
	 */
	private String alertTableName, sectionTitle;
	/**
	 * The list's empty view, used for both the empty message and error text; it is looked up only
	 * when a content intent is handled.
	 */
	private TextView loadingMsg;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Defaults used until handleIntent reads a different id from the intent.
		sectionTitle = "Transit Alerts";
		alertTableName = "airport";
        // Must run before setContentView, which here happens only inside handleIntent.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        handleIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		setIntent(newIntent);
		Log.d("AAPS_NBC", "newIntent in transit Search");
		handleIntent(newIntent);
	}

	 @Override
	 public void onPause() {
		 super.onPause();
		 setProgressBarIndeterminateVisibility(false);
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 // Applied on every resume, because handleIntent may have changed sectionTitle since the
		 // last one.
		 getWindow().setTitle(sectionTitle);
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 setProgressBarIndeterminateVisibility(false);
		 if (fetchResults != null) {
			 // Stops a running update and closes its database once the activity is gone.
			 fetchResults.updateCancelled = true;
			 fetchResults.closeDB();
		 }
	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.transit_menu, menu);
		 return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean returnVal = true;
	     switch (item.getItemId()) {
	         case R.id.transit_search_menu:		// search the alerts
	         	onSearchRequested();
	             break;
	         case R.id.transit_help_menu:		// help is only logged
	        	 Log.d("AAPS_NBC", "Show help");
	             break;
	         case R.id.transit_menu_main:		// Transit Alerts home screen
	             finish();
	             break;
	         default:
	             // Any item not handled here goes to the default handling, and its result is
	             // returned.
	             returnVal = super.onOptionsItemSelected(item);
	             break;
	     }
	     return returnVal;
	 }
	
	 @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {
		 // Only airport rows react to taps; the link comes from the row cursor's url column.
		 if (alertTableName.equalsIgnoreCase("airport")) {
			 Cursor clickedObj = (Cursor) l.getItemAtPosition(position);
			 String url = clickedObj.getString(clickedObj.getColumnIndex("url"));
 			 // Values of 10 characters or fewer are rejected, for example an empty string or a
 			 // bare 7-character scheme prefix.
 			 if (url != null && url.length() > 10) {
 				 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
 				 startActivity(i);
 			     // The activity closes after the link is handed off.
 			     finish();
 			 } else {
 				 Log.e("AAPS_NBC", "bad url: "+ url);
 			 }
		 }
	 }
	 
  	private void handleIntent(Intent intent) {
  		Uri detailUri = intent.getData();

  		// The intent's action decides whether to filter the list, forward a single link, or load a
  		// feed table.
  		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
  			String userTxt = intent.getStringExtra(SearchManager.QUERY);
  			queryListData(userTxt);
  		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) ) {
  			if (detailUri != null) {
  				// The URI is passed unchanged to an external viewer, and this activity then
  				// closes.
  				if (detailUri.toString() != null && detailUri.toString().length() > 10) {
  					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUri.toString()));
  					startActivity(i);
  					finish();
  				}
  			} else {
  				Log.e("AAPS_NBC", "no URL to show for single RSS item");
  			}
  		} else {
  			if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
  				Log.d("AAPS_NBC", "found content Intent");
  				String idTag = detailUri.getQueryParameter("id");
  				// Content URIs with another path or no id parameter set no layout and load
  				// nothing.
  				if (idTag != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_feed")) {
  					alertTableName = idTag;
  					// An unrecognised id keeps the default title but is still used as the table
  					// name.
  					if (alertTableName.equalsIgnoreCase("airport")) {
  						sectionTitle = "Airport Departures";
  					} else if (alertTableName.equalsIgnoreCase("traffic")) {
  						sectionTitle = "Traffic Alerts";
  					} else if (alertTableName.equalsIgnoreCase("transit")) {
  						sectionTitle = "MBTA Alerts";
  					}
  					setContentView(R.layout.white_list);
  					loadingMsg = (TextView) findViewById(android.R.id.empty);
  					Log.d("AAPS_NBC","get alerts updater");

  					fetchResults = DataManager.getAlertsUpdater(this, alertTableName);
  					// If there is no updater, or no update is needed, the list loads from the
  					// database now; otherwise updateRssFinished loads it when the fetch ends.
  					if (fetchResults != null && fetchResults.update()) {
  						setProgressBarIndeterminateVisibility(true);
  					} else {
  						updateListData();
  					}
  				}
  			} else {
  				Log.e("AAPS_NBC", "Can't get RSS feed to show from the Intent");
  			}
  		}
  	}
	 
	 @Override 
	 public boolean onSearchRequested() {		// Search the airport Alerts list
		 if (alertTableName.equalsIgnoreCase("airport")) {
			 Bundle transitBundle = new Bundle();
			 // The table name travels as app data with the search request.
			 transitBundle.putString("table", alertTableName);
			 startSearch(null, false, transitBundle, false);
			 return true;
		 }
		 // Returning false means no search is started for tables other than airport.
		 return false;
	 }
	 
	 @Override
	 public void updateRssFinished(boolean foundAlerts) {		// refresh ListView with new incidents
		 Log.d("AAPS_NBC", "finished RSS at "+ SystemClock.elapsedRealtime());
		 setProgressBarIndeterminateVisibility(false);
		 // The list is reloaded only when the updater reports alerts; otherwise the current list
		 // stays.
		 if (foundAlerts) {
			 updateListData();
		 }
	 }
	 
	 private void checkForEmpty() {
		 // The empty message is shown only once an adapter exists and has no rows.
		 if (getListView().getAdapter() != null && getListView().getAdapter().getCount() == 0) {
			 loadingMsg.setText(R.string.list_empty);
		 }
	 }
	 
	 private void queryListData(String query) {
		 if (!query.startsWith("http://")) {		// Search for the Alert, load ListView
			 DataManager dMgr = new DataManager(this);
			 Log.d("AAPS_NBC", "queryListData()");
			 if (dMgr.openDB()) {
				 Log.v("AAPS_NBC", "opened DB for RSS list");
				 try {
					 // Cursor over the current table, filtered by the user's query.
					 Cursor dbCursor = dMgr.getAlertsSearchCursor(alertTableName, query, "title");
					 // Lets the activity manage the cursor's lifecycle on older platforms.
					 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {		// managed cursor only before Honeycomb
						 startManagingCursor(dbCursor);
					 }

					 // Maps the title and body columns into the two text views of each row.
					 ListAdapter adapter = new SimpleCursorAdapter(this,
							 R.layout.transit_rss_row, dbCursor,
							 new String[] {"title", "body"},
							 new int[] {R.id.text1, R.id.text2});

					 if (getListAdapter() != null) {		// the replaced list lets go of its cursor
					 	((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
					 }
					 setListAdapter(adapter);
				 } catch (SQLException sthrown) {
					 Log.v("AAPS_NBC", "TransitRssActivity sql error: " + sthrown);
					 getListView().setVisibility(View.GONE);
					 loadingMsg.setVisibility(View.VISIBLE);
					 loadingMsg.setText(getString(R.string.error_loading_msg, sthrown.getLocalizedMessage()));
				 } catch (Exception ethrown) {
					 Log.v("AAPS_NBC", "TransitRssActivity error: " + ethrown);
					 getListView().setVisibility(View.GONE);
					 loadingMsg.setVisibility(View.VISIBLE);
					 loadingMsg.setText(getString(R.string.error_loading_msg, ethrown.getLocalizedMessage()));
				 } finally {
					 // Runs after both success and failure, so the empty check and dMgr.cleanUp
					 // always happen.
					 checkForEmpty();
					 dMgr.cleanUp();
				 }
			 } else {
				 Log.e("AAPS_NBC", "unable to open the database");
			 }
		 }
	 }
	 
	 /**
	  * Same steps as queryListData, but the cursor covers the whole table with no search filter.
	  */
	 private void updateListData() {
		 DataManager dMgr = new DataManager(this);
		 Log.d("AAPS_NBC", "updateListData()");
		 if (dMgr.openDB()) {
			 Log.v("AAPS_NBC", "opened DB for RSS list");
			 try {
				 Cursor dbCursor = dMgr.getAlertsCursor(alertTableName, "title");
				 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {		// managed cursor only before Honeycomb
					 startManagingCursor(dbCursor);
				 }

				 ListAdapter adapter = new SimpleCursorAdapter(this,
						 R.layout.transit_rss_row, dbCursor,
						 new String[] {"title", "body"},
						 new int[] {R.id.text1, R.id.text2});

				 if (getListAdapter() != null) {		// the replaced list lets go of its cursor
				 	((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
				 }
				 setListAdapter(adapter);
			 } catch (SQLException sthrown) {
				 Log.v("AAPS_NBC", "TransitRssActivity sql error: " + sthrown);
				 getListView().setVisibility(View.GONE);
				 loadingMsg.setVisibility(View.VISIBLE);
				 loadingMsg.setText(getString(R.string.error_loading_msg, sthrown.getLocalizedMessage()));
			 } catch (Exception ethrown) {
				 Log.v("AAPS_NBC", "TransitRssActivity error: " + ethrown);
				 getListView().setVisibility(View.GONE);
				 loadingMsg.setVisibility(View.VISIBLE);
				 loadingMsg.setText(getString(R.string.error_loading_msg, ethrown.getLocalizedMessage()));
			 } finally {
				 checkForEmpty();
				 dMgr.cleanUp();
			 }
		 }
	 }
}
