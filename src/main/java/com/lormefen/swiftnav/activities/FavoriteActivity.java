/*
 * Lists the user's favorites from the local database; tapping a row opens the detail screen
 * matching its category. onResume builds a cursor adapter only when none exists, and onPause
 * closes its cursor and drops the adapter, so each resume runs a fresh query. The list's empty
 * view shows either a no-favorites message or the load error text.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

public class FavoriteActivity extends ListActivity implements Constants {

	private static final int MENU_EDIT = Menu.FIRST;
	/**
	 * The only item added to the menu; it finishes this screen.
	 */
	private static final int MENU_HOME = MENU_EDIT+1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The window feature is requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.favorite_list);
		
		loadingMsg = (TextView) findViewById(android.R.id.empty);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Each row's cursor supplies category, serverId and title. Categories match
				// case-insensitively, and an unknown category does nothing.
				if (position >= 0) {
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					String category = c.getString(c.getColumnIndex("category"));
					if (category.equalsIgnoreCase("attendee")) {
						loadPersonDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
					} else if (category.equalsIgnoreCase("session")) {
						loadSessionDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
					} else if (category.equalsIgnoreCase("sponsor")) {
						loadSponsorDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
					} else if (category.equalsIgnoreCase("businesses")) {
						loadBusinessDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("title")));
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);		
		try {
			if (adapter != null) {
		        // Closing the cursor and clearing adapter makes the next updateListData query
		        // again.
		        adapter.getCursor().close();
				adapter = null;
			}
 		} catch (Exception e) {
			Log.d("AAPS_NBC", "error in onPause()");
		} finally {
			// A fresh DataManager's cleanUp runs whether or not closing the cursor threw.
			DataManager dMgr = new DataManager(FavoriteActivity.this);
			dMgr.cleanUp();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    updateListData();
	}
	
	@Override
	public String toString() {
		return "Favorite";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_HOME, 0, R.string.menu_main);
	    return true;
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, including ones not handled here.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case MENU_HOME:
			finish();
			break;
		}
		return true;
	}

	private SimpleCursorAdapter adapter;
	private TextView loadingMsg;
	
	private void checkForEmpty() {
		ListAdapter lAdapter = getListView().getAdapter();
        // Only changes the text; ListActivity decides when the empty view is visible. With no
        // adapter the load failed and its error text stays.
        if (lAdapter != null && lAdapter.getCount() == 0) {
        	loadingMsg.setText(R.string.list_empty_favorites);
        }
	}
	
	private void updateListData() {

		DataManager dMgr = new DataManager(FavoriteActivity.this);
		// Skips the reload while an adapter exists; if the database does not open, nothing
		// changes.
		if (adapter == null && dMgr.openDB()) {
			try {
				Cursor dbCursor = dMgr.getFavorites();
				// bind the title and details columns to the two text views of each row
				adapter = new SimpleCursorAdapter(this, R.layout.favorite_row, dbCursor, new String[] { "title", "details"},
					new int[] { android.R.id.text1, android.R.id.text2 });
				setListAdapter(adapter);

			} catch (SQLException e) {
				Log.v("AAPS_NBC", "Favorites sql error: "+e);
				// On failure the list is hidden and the empty view shows the error text with the
				// exception's message.
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
			} catch (Exception e) {
				Log.v("AAPS_NBC", "Favorites error: "+e);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
			} finally {
				// Runs after both success and failure; after a failure the adapter is null, so the
				// error text stays.
				checkForEmpty();
				// Below Honeycomb the database is released right away; from Honeycomb on it stays
				// open for the adapter's cursor.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					dMgr.cleanUp(); // HC needs to hold this reference
				}
			}
		}
	}
	
	private void loadSessionDetail(int sessionId, String sessionTitle) {
		Intent i = new Intent(this, SessionDetailActivity.class);
		// Each launcher passes the id in the data URI and logs a page view with spaces turned into
		// underscores, e.g. a session titled "Big Talk" logs "/Sessions/Big_Talk".
		i.setData(Uri.parse("content://session/view_detail?id=" + sessionId));
		Utils.trackPageViews("/Sessions/"+sessionTitle.replace(' ', '_'));
		startActivity(i);
	}
	
	private void loadPersonDetail(int userId, String fullName) {
		Intent i = new Intent(this, PersonDetailActivity.class);
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		Utils.trackPageViews("/Attendees/"+fullName.replace(' ', '_'));
		startActivity(i);
	}
	
	private void loadBusinessDetail(int busId, String title) {
		Intent i = new Intent(this, BusinessDetailActivity.class);
		i.setData(Uri.parse("content://nearby/view_detail?id=" + busId));
		Utils.trackPageViews("/Nearby/"+title.replace(' ', '_'));
		startActivity(i);
	}
	
	private void loadSponsorDetail(int sponsId, String title) {
		Intent i = new Intent(this, SponsorActivity.class);
		// Sponsors use the venue URI and a "/Venue/" page path.
		i.setData(Uri.parse("content://venue/view_detail?id=" + sponsId));
		Utils.trackPageViews("/Venue/"+title.replace(' ', '_'));
		startActivity(i);
	}

}
