/*
 * Lists session tracks from the local database and opens the sessions screen for the track that is
 * tapped. On create it starts two DataManager updaters, one for tracks and one for sessions. When
 * updateFinished reports changes, the list is rebuilt from a fresh tracks cursor. The list is also
 * rebuilt on every resume, and its cursor is closed on pause. A tapped row's slug is URL-encoded
 * into a view_track URI and sent to SessionsActivity, or to PapersActivity for the "poster" slug.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SessionsMenuActivity extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
  private SimpleCursorAdapter adapter;
  private AsyncUpdater fetchResults;
  private AsyncUpdater tracksUpdater;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.white_list);
    
    tracksUpdater = DataManager.getTracksUpdater(this);
    // When update() returns true, the progress indicator is turned on; updateFinished turns it off
    // again.
    if (tracksUpdater.update())
      this.setProgressBarIndeterminateVisibility(true);
    
    // Both updaters are started and kept; onDestroy() cancels and closes both.
    fetchResults = DataManager.getSessionsUpdater(this);
    if (fetchResults.update())
      this.setProgressBarIndeterminateVisibility(true);

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {  // Protect from NewView
          Cursor c = (Cursor)parent.getItemAtPosition(position);
          // The tracks cursor must expose a slug column.
          loadSessionsTrack(c.getString(c.getColumnIndex("slug")));
        }
      }
    });
  }
  
  @Override
  public void onPause() {
    super.onPause();
    this.setProgressBarIndeterminateVisibility(false);
    
    try {
      if (adapter != null) {
        adapter.getCursor().close();
        // The adapter is dropped after its cursor is closed so updateListData builds a new one on
        // resume.
        adapter = null;
      }
    } catch (Exception e) {
      Log.d("AAPS_NBC", "error in onPause()");
    } finally {
      DataManager dMgr = new DataManager(this);
      dMgr.cleanUp();
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    updateListData();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    this.setProgressBarIndeterminateVisibility(false);
    if (fetchResults != null) {
      fetchResults.updateCancelled = true;
      fetchResults.closeDB();
    }
    if (tracksUpdater != null) {
      tracksUpdater.updateCancelled = true;
      tracksUpdater.closeDB();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.session_menu, menu);
    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean success = true;
    switch (item.getItemId()) {
      case R.id.session_menu_main:
        finish();
        break;
      case R.id.session_help_menu:
        Utils.trackPageViews("/Sessions/Help");
        Intent i = new Intent(this, InfoView.class);
        i.setData(Uri.parse("content://info/help_sessions.html"));
        startActivity(i);
        break;
      default:
          success = super.onOptionsItemSelected(item);
          break;
    }
    return success;
  }
  
  // Listener Implementation
  public void updateFinished(boolean foundChanges) {
    Log.d("AAPS_NBC", "finished JSON at " + SystemClock.elapsedRealtime());
    this.setProgressBarIndeterminateVisibility(false);
    if (foundChanges)
      updateListData();
  }
  
  // Custom Methods
  private void updateListData() {
    DataManager dMgr = new DataManager(this);
    if (dMgr.openPremiumDB()) {
      try {
        // Build new cursor and reset existing one to load in new content
        if (adapter != null)
          adapter.changeCursor(null);
        // The adapter maps the cursor's title column into text1 of each track_row.
        Cursor dbCursor = dMgr.getTracksCursor("");
        adapter = new SimpleCursorAdapter(this, R.layout.track_row, dbCursor, 
                new String[] { "title"},
                new int[] { R.id.text1 });
        setListAdapter(adapter);
      } catch (SQLException loE) {
        Log.v("AAPS_NBC", "SessionsMenuActivity sql error: " + loE);
        // TODO: Try to rebuild database, for now just show nothing
      } catch (Exception e) {
        Log.v("AAPS_NBC", "SessionsMenuActivity error: " + e);
      } finally {
        // cleanUp runs whether the query succeeded or threw.
        dMgr.cleanUp();
      }
    }
  }
  
  private void loadSessionsTrack(final String slug) {
    Intent i = null;
    if ("poster".equals(slug))
      i = new Intent(this, PapersActivity.class);
    else
     i = new Intent(this, SessionsActivity.class);
    try {
      i.setData(Uri.parse("content://sessions/view_track?title=" + URLEncoder.encode(slug, "UTF-8")));
    } catch (UnsupportedEncodingException eu) {
      i.setData(Uri.parse("content://sessions/view_track?title=" + slug.replace(' ', '_')));
    }
    Utils.trackPageViews("/Sessions/" + slug.replace(' ', '_'));
    startActivity(i);
  }
  
}
