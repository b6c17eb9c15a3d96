/*
 * Shows a searchable list of conference sessions that can be filtered by track, session type and
 * day, and opens a detail screen for the row that is tapped. On every resume, handleIntent reads
 * the track and time from the intent's content URI. updateListData then asks DataManager for a
 * cursor and swaps it into SessionsCursorAdapter. The three filter dialogs and the search box
 * share the fields currTrack, currType and currTime. Picking a radio item only stores the choice;
 * the list is requeried when OK is pressed or Enter is typed. The adapter puts a date header above
 * the first row of each day and caches that decision for each row.
 */
package com.lormefen.swiftnav.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

import java.net.URLDecoder;

public class SessionsActivity extends ListActivity implements Constants {
  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog; the activity caches each
   * built dialog by id until removeDialog is called for it.
   */
  private static final int DIALOG_TRACKS = 1;
  private static final int DIALOG_TYPES = 2;
  private static final int DIALOG_TIMES = 3;
  
  private static final int MAX_CHAR_LENGTH = 128;
  
  private SessionsCursorAdapter eventsAdapter;
  private TextView loadingMsg;
  
  private EditText filterText = null;
  
  /**
   * Labels and slugs for the track dialog, kept in the same order so the checked item maps to the
   * slug stored in currTrack; both stay null until a view_track URI or the track button loads
   * them.
   */
  private CharSequence[] currTracks = null;
  private CharSequence[] currTrackSlugs = null;
  /**
   * Slug of the chosen track; handleIntent sets "view_all" when the intent has no content URI,
   * which is the value that lets updateListData use the unfiltered query.
   */
  private String currTrack = "";
  /**
   * -1 means no item is checked when the track dialog opens, which is also what findCurTrackOffset
   * returns when there is no match.
   */
  private int currTrackOffset = -1;
  
  /**
   * An empty string means no type filter is applied.
   */
  private String currType = "";
  private int currTypeOffset = -1;
  private CharSequence[] currTypeSlugs = null;  // Idea is have list match order of related string array for dialog
  
  /**
   * Day filter taken from currTimeValues or the intent's time parameter; any negative value means
   * no day filter.
   */
  private int currTime = -1;
  private int currTimeOffset = -1;
  private int[] currTimeValues = null;
  
  private long lastRowDate = 0;
  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    // Request window features before setting the content view
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.filtered_sessions_list);
    
    // The list's empty view also shows the loading and error text; checkForEmpty hides it once
    // rows arrive.
    loadingMsg = (TextView)findViewById(android.R.id.empty);
    filterText = (EditText)findViewById(R.id.search_box);
    filterText.setHint(R.string.search_sessions_hint);
    filterText.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean eaten = false;
        // Enter runs the search with the box's text combined with the active filters and hides the
        // keyboard. Returning true consumes the key so the EditText does not also handle it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
          updateListData(filterText.getText().toString());
          
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
          getListView().setSelected(false);
          
          eaten = true;
        }
        return eaten;
      }
    });
    
    // Starts without a cursor; the first one arrives from onResume through handleIntent and
    // updateListData.
    eventsAdapter = new SessionsCursorAdapter(this, null);
    setListAdapter(eventsAdapter);
    
    // Load data for filters
    Resources res = getResources();
    // The time and type dialogs index these arrays with the row chosen from the session_times and
    // session_types lists, so each array must list its entries in the same order as the matching
    // label list.
    currTimeValues = res.getIntArray(R.array.session_time_ints);
    TypedArray types = res.obtainTypedArray(R.array.session_type_slugs);
    
    currTypeSlugs = new CharSequence[types.length()];
    for (int i = 0; i < types.length(); ++i) {
        currTypeSlugs[i] = types.getText(i);
    }
    
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {  // Protect from NewView
          Cursor c = (Cursor)parent.getItemAtPosition(position);
          // Columns are found by name, so the session cursor must expose serverId and name
          // columns.
          loadSessionDetail(c.getInt(c.getColumnIndex("serverId")),
                             c.getString(c.getColumnIndex("name")));
        }
      }
    });
    
    Button trackButton = (Button)findViewById(R.id.track_button);
    trackButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (currTrack.equalsIgnoreCase("view_all") || !currTrack.contains("_")) {
          // This is the From All section, need to load data
          Log.d("AAPS_NBC", "chose view_all track, rebuild tracks arrays");
          // Without removeDialog, showDialog would reuse the cached dialog built from the old
          // arrays and offset instead of the arrays rebuilt below.
          removeDialog(DIALOG_TRACKS);
          DataManager dMgr = new DataManager(SessionsActivity.this);
          // currTrack is passed to both lookups; findCurTrackOffset then finds it in the new slugs
          // so the dialog opens with it checked, or with nothing checked if it is absent.
          currTracks = dMgr.getTracksArray(SessionsActivity.this, currTrack);
          currTrackSlugs = dMgr.getTrackSlugsArray(SessionsActivity.this, currTrack, false);
          currTrackOffset = findCurTrackOffset();
        }
        showDialog(DIALOG_TRACKS);
      }
    });
    
    Button typeButton = (Button)findViewById(R.id.type_button);
    typeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDialog(DIALOG_TYPES);
      }
    });
    
    Button timeButton = (Button)findViewById(R.id.time_button);
    timeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDialog(DIALOG_TIMES);
      }
    });
  }
  
  @Override
  protected void onNewIntent(Intent newIntent) {
    // Only stores the new intent; onResume then hands it to handleIntent, so a relaunch with a
    // different URI applies its filters.
    setIntent(newIntent);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Closes the adapter's cursor and calls DataManager cleanUp while paused; onResume requeries,
    // so the list is rebuilt on return.
    this.setProgressBarIndeterminateVisibility(false);
    
    try {
      if (eventsAdapter != null && eventsAdapter.getCursor() != null)
        eventsAdapter.getCursor().close();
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
    getWindow().setTitle(getString(R.string.sessions_view));
    // The intent's filters are applied again and the list is requeried on every resume, not only
    // on first launch.
    handleIntent(getIntent());
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    this.setProgressBarIndeterminateVisibility(false);
    filterText = null;
    currTracks = null;
    currTrackSlugs = null;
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
    // The help item logs a page view and opens InfoView on the bundled sessions help page; ids not
    // handled here go to the default options handler.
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
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
      case DIALOG_TRACKS:
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
          .setTitle(R.string.session_track_prompt)
          .setSingleChoiceItems(currTracks, currTrackOffset, new DialogInterface.OnClickListener() {
            // Choosing a track only records its slug; the list is requeried when OK is pressed.
            public void onClick(DialogInterface dialog, int whichButton) {
              // Remember the chosen track
              currTrackOffset = whichButton;
              // The bounds check covers a currTrackSlugs array shorter than currTracks; an
              // out-of-range index is logged and currTrack keeps its previous value.
              if (currTrackOffset >= 0 && currTrackOffset < currTrackSlugs.length)
                  currTrack = (String) currTrackSlugs[currTrackOffset];
              else
                  Log.e("AAPS_NBC", "track index out of bounds: " + currTrackOffset);
            }
          })
          .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking ok
              updateListData(filterText.getText().toString());
            }
          })
          .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking cancel
            }
          })
          .create();
        break;
      case DIALOG_TYPES:
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
          .setTitle(R.string.session_type_prompt)
          .setSingleChoiceItems(R.array.session_types, currTypeOffset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Remember the chosen type
              currTypeOffset = whichButton;
              // Maps the dialog row to the slug at the same index, e.g. row 2 gives
              // currTypeSlugs[2].
              currType = (String) currTypeSlugs[currTypeOffset];
            }
          })
          .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking ok
              updateListData(filterText.getText().toString());
            }
          })
          .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking cancel
            }
          })
          .create();
        break;
      case DIALOG_TIMES:
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
          .setTitle(R.string.session_day_prompt)
          .setSingleChoiceItems(R.array.session_times, currTimeOffset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Remember the chosen time
              currTimeOffset = whichButton;
              // E.g. choosing the second day row stores currTimeValues[1] in currTime.
              currTime = currTimeValues[currTimeOffset];
            }
          })
          .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking ok
              updateListData(filterText.getText().toString());
            }
          })
          .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clicking cancel
            }
          })
          .create();
        break;
    }
    return dialog;
  }
  
  // Custom Methods
  private void handleIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null && uri.getScheme().equalsIgnoreCase("content")) {
      // Parse and store track and time if they exist in Intent, otherwise use default of "all"
      Log.d("AAPS_NBC", "SessionsActivity path: " + uri.getEncodedPath());
      String track = uri.getQueryParameter("title");
      if (track != null && uri.getEncodedPath().equalsIgnoreCase("/view_track")) {
        Log.d("AAPS_NBC", "load tracks: " + track);
        currTrack = URLDecoder.decode(track);
        DataManager dMgr = new DataManager(this);
        currTracks = dMgr.getTracksArray(this, currTrack);
        currTrackSlugs = dMgr.getTrackSlugsArray(this, currTrack, false);
        currTrackOffset = findCurTrackOffset();
      }
    } else {
      // An intent with no content URI resets the track filter to "view_all"; the type and time
      // filters keep their values.
      currTrack = "view_all";
    }
    String time = uri != null ? uri.getQueryParameter("time") : null;
    // A time that is not a number, such as "abc", clears the day filter to -1 and does not fail
    // the load.
    if (time != null && uri.getEncodedPath().equalsIgnoreCase("/view_time")) {
      try {
        currTime = Integer.parseInt(time);
      } catch (NumberFormatException ne) {
        currTime = -1;
      }
    }
    DataManager dMgr = new DataManager(this);
    dMgr.cleanUp();
    
    // The list reloads with an empty search string, whatever the search box currently holds.
    updateListData("");
  }
  
  /**
   * Runs a case-insensitive linear search of currTrackSlugs for currTrack. It returns the first
   * matching index, or -1 when the slugs are null or no entry matches.
   */
  private int findCurTrackOffset() {
    int offset = -1;
    if (currTrackSlugs != null) {
      for (int i = 0; i < currTrackSlugs.length; i++) {
        if (currTrack.equalsIgnoreCase(currTrackSlugs[i].toString())) {
          offset = i;
          break;
        }
      }
    }
    return offset;
  }
  
  /**
   * Hides the message view once the cursor has at least one row; with no cursor or zero rows it
   * leaves the view's visibility as it was.
   */
  private void checkForEmpty() {
    // Handle showing No Rows
    if (eventsAdapter != null && eventsAdapter.getCursor() != null) {
      if (eventsAdapter.getCursor().getCount() > 0)
        loadingMsg.setVisibility(View.GONE);
    }
  }
  
  private void updateListData(String searchTxt) {
    // The old cursor is closed and let go before the database is even opened, so a failed load
    // leaves the list empty rather than holding a closed cursor.
    if (eventsAdapter != null && eventsAdapter.getCursor() != null)
      eventsAdapter.changeCursor(null);
    
    DataManager dMgr = new DataManager(this);
    // If the premium database does not open, no query runs and the list stays with no cursor.
    if (dMgr.openPremiumDB()) {
      try {
        // Build new cursor and reset existing one to load in new content
        Cursor dbCursor;
        // The unfiltered query is used only when the track is view_all, no type is chosen and no
        // day is set. Any single filter, such as view_all with type "" and time 2, switches to
        // getSessionsCursor, which receives all three filters and the search text.
        if (currTrack.equalsIgnoreCase("view_all") && currType.length() == 0 && currTime < 0) {
          Log.v("AAPS_NBC", "AllSessions Search");
          dbCursor = dMgr.getAllSessionsCursor(searchTxt);
        } else {
          Log.v("AAPS_NBC", "Sessions Track Search");
          dbCursor = dMgr.getSessionsCursor(currTrack, currType, currTime, searchTxt);
        }
        // The adapter's changeCursor also reallocates rowStates to the new row count, so header
        // decisions are recomputed for the new rows.
        eventsAdapter.changeCursor(dbCursor);
        getListView().setVisibility(View.VISIBLE);
      } catch (SQLException loE) {
        Log.v("AAPS_NBC", "SessionsActivity sql error: " + loE);
        getListView().setVisibility(View.GONE);
        loadingMsg.setVisibility(View.VISIBLE);
        loadingMsg.setText(getString(R.string.error_loading_msg, loE.getLocalizedMessage()));
      } catch (Exception e) {
        Log.v("AAPS_NBC", "SessionsActivity error: " + e);
        getListView().setVisibility(View.GONE);
        loadingMsg.setVisibility(View.VISIBLE);
        loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
      } finally {
        checkForEmpty();
        // On Honeycomb and later, cleanUp is not run here; it waits for onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
          dMgr.cleanUp();
      }
    }
  }
  
  private void loadSessionDetail(final int item, final String title) {
    Intent i = new Intent(this, SessionDetailActivity.class);
    i.setData(Uri.parse("content://session/view_detail?id=" + item));
    
    Utils.trackPageViews("/Sessions/" + title.replace(' ', '_'));
    startActivity(i);
  }
  
  // View holder to anchor all views per row together
  private static class SessionViewHolder {
    /**
     * Day value of the bound row, compared with the row above to decide whether a header is shown.
     */
    public long rowDate;
    /**
     * Builders are reused across binds and cleared with setLength(0), so no new builder is made
     * for each row.
     */
    public StringBuilder timeBuilder;
    public StringBuilder titleBuilder;
    
    public TextView header;
    public TextView timeView;
    public TextView titleView;
    
    public SessionViewHolder() {
      titleBuilder = new StringBuilder();
      timeBuilder = new StringBuilder();
    }
  }
  
  /**
   * Binds session rows and shows a date header on the first row of each day. rowStates holds one
   * cached header decision per cursor position and is sized to the cursor's row count.
   */
  private static class SessionsCursorAdapter extends CursorAdapter {
    /**
     * STATE_UNKNOWN is 0, the default value in a new int array, so every row starts out
     * uncomputed.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;
    
    /**
     * Fixed column positions in the session cursor for the title, start time, day and end time.
     */
    private static final int CURSOR_TITLE = 2;
    private static final int CURSOR_TIME = 3;
    private static final int CURSOR_DATE = 4;
    private static final int CURSOR_END_TIME = 5;
    
    private final CharArrayBuffer headerBuffer = new CharArrayBuffer(MAX_CHAR_LENGTH);
    private int[] rowStates;
    
    // Constructor
    public SessionsCursorAdapter(Context context, Cursor c) {
      super(context, c);
      
      rowStates = (c == null) ? null : new int[c.getCount()];
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
      
      // States from the previous cursor would not match the new rows, so a fresh array is made on
      // every cursor change.
      rowStates = (cursor == null) ? null : new int[cursor.getCount()];
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View row = LayoutInflater.from(context).inflate(R.layout.session_row, parent, false);
      SessionViewHolder holder = new SessionViewHolder();
      
      holder.header = (TextView) row.findViewById(R.id.date_header);
      holder.timeView = (TextView) row.findViewById(android.R.id.text1);
      holder.titleView = (TextView) row.findViewById(android.R.id.text2);
      
      // Storing the holder as the row's tag lets bindView reach the three TextViews without
      // calling findViewById on every bind.
      row.setTag(holder);
      return row;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      SessionViewHolder holder = (SessionViewHolder) view.getTag();
      boolean needHeader = false;
      int pos = cursor.getPosition();
      
      holder.rowDate = cursor.getLong(CURSOR_DATE);
      
      // Start the time text with the session start time
      holder.timeBuilder.setLength(0);
      // The time text is the start time, then " - ", then an end time taken from the title string
      // or from the end-time column.
      holder.timeBuilder.append(Utils.toSessionTime(cursor.getLong(CURSOR_TIME)));
      // Parse combined time and title
      holder.titleBuilder.setLength(0);
      String combo = cursor.getString(CURSOR_TITLE);
      // A title of "10:30~Panel" splits into two parts: the title becomes "Panel" and " - 10:30"
      // is appended to the time. With more "~", as in "10:30~Q~A", everything after the first "~"
      // ("Q~A") is the title. Without "~", the whole string is the title and the end time comes
      // from CURSOR_END_TIME.
      String[] parts = combo.split("~");
      if (parts.length > 1) {
        if (parts.length == 2)
          holder.titleBuilder.append(parts[1]);
        else
          holder.titleBuilder.append(combo.substring(parts[0].length()+1));
        holder.timeBuilder.append(" - " + parts[0]);
      } else {
        holder.timeBuilder.append(" - " + Utils.toSessionTime(cursor.getLong(CURSOR_END_TIME)));
        holder.titleBuilder.append(combo);
      }
      holder.timeView.setText(holder.timeBuilder);
      holder.titleView.setText(holder.titleBuilder);
      
      // Decide whether this row starts a new day section
      switch (rowStates[pos]) {
        case STATE_SECTIONED_CELL:
          needHeader = true;
          break;
        case STATE_REGULAR_CELL:
          needHeader = false;
          break;
        default:
          // Computing data
          if (pos == 0) {
            needHeader = true;
          } else {
            // Reading the previous row moves the shared cursor, so it is moved back to pos before
            // returning; otherwise the caller would continue from the wrong row.
            cursor.moveToPosition(pos -1);
            long lastDate = cursor.getLong(CURSOR_DATE);
            
            if (lastDate != holder.rowDate)
              needHeader = true;
            // Return cursor to original state
            cursor.moveToPosition(pos);
          }
          rowStates[pos] = needHeader ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
          break;
      }
      
      if (needHeader) {
        holder.header.setText(Utils.toSessionHeaderDate(holder.rowDate));
        holder.header.setVisibility(View.VISIBLE);
      } else {
        // Row views are recycled, so the header has to be hidden explicitly when a row does not
        // need one.
        holder.header.setVisibility(View.GONE);
      }
      
    }
    
  }
  
}
