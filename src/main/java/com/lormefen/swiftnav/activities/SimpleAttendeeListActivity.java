/*
 * Shows a searchable list of attendee names from the premium database and opens a message page for
 * the tapped attendee, or the login screen if no name is saved. onCreate wires the row click and
 * the search box and starts a background updater. onResume creates dMgr and calls updateListData,
 * which builds a fresh adapter whose filter provider turns typed text into new queries through the
 * same dMgr. The text watcher and filter provider rely on onResume having run first.
 * updateFinished rebuilds the list when the updater reports new data, and onPause closes the
 * adapter's cursor and drops the adapter.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

public class SimpleAttendeeListActivity extends ListActivity implements AsyncUpdater.OnUpdateListener{
	
	/**
	 * Gives the anonymous TextWatcher a way to reach the activity's list view.
	 */
	private final ListActivity thisList = this;
	private DataManager dMgr;
	
	private SimpleCursorAdapter adapter;
	private EditText searchText;
	private AsyncUpdater fetchResults;
	private TextView loadingMsg;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // Window features must be requested before setContentView adds content, so this order is
	    // required.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.attendee_list);
	    ((TextView) findViewById(R.id.attendee_search_text)).setHint(R.string.attendee_search_hint);
	    
	    loadingMsg = (TextView) findViewById(android.R.id.empty);
	    
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		if(position>=0) {
	    			// get the selected SQL row's values
	    			Cursor c = (Cursor) parent.getItemAtPosition(position);
	    			// Passes the row's serverId column, not the adapter's row id, to the message
	    			// form.
	    			showMsgForm(c.getInt(c.getColumnIndex("serverId")));
	    		}
	    	}
	    });
	    searchText = (EditText) findViewById(R.id.attendee_search_text);
	    searchText.addTextChangedListener(new TextWatcher() {
	    	@Override
	    	public void afterTextChanged(Editable s) {
	    	}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		Log.d("SimpleAttendees", "text changed: " + s.toString());
	    		// Opens the premium DB again before filtering, because updateListData calls
	    		// cleanUp on API levels below Honeycomb.
	    		if (dMgr.openPremiumDB()) {
		    		SimpleCursorAdapter filterAdapter = (SimpleCursorAdapter)thisList.getListView().getAdapter();
		    		// Filter.filter runs the query on a worker thread, so the count logged next is
		    		// the row count from before this filter's results are published.
		    		filterAdapter.getFilter().filter(s);
		    		Log.d("SimpleAttendees", "filtered rows: " + filterAdapter.getCount());
	    		} else {
	    			Log.e("Attendees", "Unable to open premium db for filtering");
	    		}
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	}
	    });
	    fetchResults = DataManager.getSimpleAttendeesUpdater(this);
	    // A true return turns on the title-bar spinner; updateFinished turns it off.
	    if (fetchResults.update()) {
	    	setProgressBarIndeterminateVisibility(true);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		try {
			if (adapter != null) {
				// Dropping the adapter makes the next updateListData build a new one. An adapter
				// with no cursor throws here, and the catch logs it.
				adapter.getCursor().close();
				adapter = null;
			}
		} catch (Exception e) {
			Log.d("Attendees", "error in onPause()");
		}
		finally {
			// This local DataManager shadows the dMgr field, so cleanUp runs on a new instance
			// rather than the field.
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp(); 
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates a new DataManager on every resume, before updateListData and the filter
		// callbacks use it.
		dMgr = new DataManager(this);
		updateListData();
	}

	
	/**
	 * Runs the attendee query for the text typed into the search box
	 */
	private final class AttendeeFilterProvider implements FilterQueryProvider {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Each constraint produces a new cursor, which replaces the adapter's cursor when the
			// filter publishes its results.
			return dMgr.getSimpleAttendeesCursor(constraint.toString());
		}
		
	}

	/**
	 * If no results in the list, show an empty loading msg
	 */
	private void checkForEmpty() {
		ListAdapter lAdapter = getListView().getAdapter();
		// Only the message text changes, and only when an adapter exists and has zero rows.
		// Visibility is left as it is.
		if(lAdapter != null && lAdapter.getCount() == 0) {
			loadingMsg.setText(R.string.list_empty_favorites);
		}
	}

	/* (non-Javadoc)
	 * @see com.lormefen.swiftnav.models.updaters.AsyncUpdater.OnUpdateListener#updateFinished(boolean)
	 */
	@Override
	public void updateFinished(boolean foundNewData) {
		setProgressBarIndeterminateVisibility(false);
		if (foundNewData) {
			updateListData();
		}
	}
	
	/**
	 * Open the message form for the selected attendee, or the login screen if no user is saved.
	 * @param attendeeId
	 */
	private void showMsgForm(int attendeeId) {
		Log.d("SimpleAttendee","open: "+ attendeeId);
		// An empty saved username sends the user to the login screen instead of the message form.
		String sender = EventDataManager.username(this, 13);
		if (sender.length() > 0) {
			// Uri.encode escapes the sender except for '@'. For example, "a b@c" becomes
			// "a%20b@c".
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://lormefen.example:8080" + "/attendee_msg/"+attendeeId + "/" + Uri.encode(sender, "@")));
			Utils.trackPageViews("/SimpleAttendees/"+attendeeId);
			startActivity(i);
		} else {
			Intent i = new Intent(this, SimpleLoginActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Refresh the data from the DB
	 */
	private void updateListData() {
		// If the DB cannot be opened, the current adapter and list are left unchanged.
		if(dMgr.openPremiumDB()) {
			try {
				// Closes the old cursor before a new adapter replaces it.
				if (adapter != null && adapter.getCursor() != null) {
					adapter.getCursor().close();
				}
				Cursor dbCursor = dMgr.getSimpleAttendeesCursor("");
				
				// Binds only the full_name column to the row's title view.
				adapter = new SimpleCursorAdapter(	this, R.layout.attendee_row, dbCursor,
						new String[] {"full_name"},
						new int[] {R.id.attendee_row_title});
				adapter.setFilterQueryProvider(new AttendeeFilterProvider());
				setListAdapter(adapter);
			} catch(SQLException e) {
				Log.v("Attendees", "Finance sql error: " + e);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
			} catch(Exception ex) {
				Log.v("Attendees", "Finance error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, ex.getLocalizedMessage()));
			}
			finally {
				// Runs after both success and failure, so an empty result or an error state still
				// updates the message.
				checkForEmpty();
				// Before API 11 (Honeycomb), close the database
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					dMgr.cleanUp(); 
				}
			}
		}
	}


}
