/*
 * Shows a searchable, filterable list of papers from a local database, with a date header above
 * the first row of each day. Search text from the box and three filter choices held in fields
 * (topic, sub-topic, time) feed updateListData, which asks DataManager for a cursor and hands it
 * to SessionsCursorAdapter. The filter dialogs change those fields as soon as an item is tapped,
 * but the list reloads only when a dialog's confirm button is pressed, when Enter is pressed in
 * the search box, or on every resume through handleIntent, which may also set the time filter from
 * the intent's URI. The sub-topic dialog is rebuilt each time it opens, because its items depend
 * on the first two characters of the current topic slug. onPause closes the adapter's cursor and
 * asks DataManager to clean up.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Papers list/search view implemented
 */
public class PapersActivity extends ListActivity implements Constants {
	private static final int MAX_CHAR_LENGTH = 128;
	private EditText filterText = null;
	private SessionsCursorAdapter eventsAdapter;
	private TextView loadingMsg;
	
    private static final int DIALOG_TOPICS = 1;
    private static final int DIALOG_OTHER = 2;
    private static final int DIALOG_TIMES = 3;
	
	/**
	 * Topic slugs copied from the paper_topic_slugs resource; the topic dialog's tapped index is
	 * looked up here, so this array and the paper_topics labels must have the same length and
	 * order.
	 */
	private CharSequence[] currTopicSlugs = null;
    /**
     * "view_all" means no topic filter; for a real slug, its first two characters pick the
     * sub-topic list in altTopicSlugs.
     */
    private String currTopic = "view_all";
    /**
     * -1 leaves no item checked when the topic dialog is first built; afterwards it holds the last
     * tapped index.
     */
    private int currTopicOffset = -1;
    /**
     * Sub-topic slug or "view_all"; picking a different topic resets it to "view_all" because
     * sub-topics belong to one topic.
     */
    private String currAltTopic = "view_all";
    private int currAltTopicOffset = -1;
    private CharSequence[] currAltTopics = null;
    private CharSequence[] currAltTopicSlugs = null;
    /**
     * -1 means no time filter; updateListData treats any negative value that way, and handleIntent
     * falls back to -1 when the time parameter does not parse.
     */
    private int currTime = -1;
    private int currTimeOffset = -1;
    /**
     * Parallel to the paper_times labels: the label at index i in the time dialog filters by the
     * value at index i here.
     */
    private int[] currTimeValues = null;
	
    /**
     * Two-character topic prefix, such as "c_", to the sub-topic slugs under it in display order;
     * filled once by initializeTemplates.
     */
    Map<String, String[]> altTopicSlugs = new HashMap<String, String[]>();
    /**
     * Sub-topic slug to display name; several slugs share a name such as "Other" under different
     * prefixes, so lookups must go by slug, not by name.
     */
    Map<String, String> altTopics = new HashMap<String, String >();

	private long lastRowDate = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.filtered_sessions_list);
        // Find the text view which is used when there's no data to show
        loadingMsg = (TextView) findViewById(android.R.id.empty);

        // Initialize the text filter.
        filterText = (EditText) findViewById(R.id.search_box);
        filterText.setHint(R.string.search_papers_hint);
        // Enter runs the search with the current box text and hides the soft keyboard; only the
        // key-down event is handled, and any other key returns false so the EditText still
        // receives it.
        filterText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    updateListData(filterText.getText().toString());
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
                	getListView().setSelected(false);
                	handled = true;
                }
                return handled;
            }
        });

        // Create an empty adapter we will use to display the loaded data. 
        // We pass null for the cursor, then update it in onResume.
        eventsAdapter = new SessionsCursorAdapter(this, null);
        setListAdapter(eventsAdapter);
        
        // Fills the topic and sub-topic tables, which the dialogs read, before any button can open
        // them.
        initializeTemplates();
        
        // handle list item clicks: launch session detail
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			// The clicked row's cursor is already moved to that position; the detail needs the
    			// "serverId" and "name" columns, so every cursor fed to the adapter must provide
    			// them.
    			if (position >= 0) {
    				Cursor c = (Cursor)parent.getItemAtPosition(position);
    				loadSessionDetail(c.getInt(c.getColumnIndex("serverId")), c.getString(c.getColumnIndex("name")));
    			}
    		}     
        });

        // Choose Track button
        Button trackB = (Button)findViewById(R.id.track_button);
        trackB.setText(R.string.button_filter_topics);
        trackB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_TOPICS);
            }
        });

        // Type button
        Button typeButton = (Button)findViewById(R.id.type_button);
        typeButton.setText(R.string.button_filter_other);
        typeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d("AAPS_NBC", "rebuild altTopics array");
            	// Android caches a dialog by id after its first showDialog, so the cached
            	// sub-topic dialog is discarded to make onCreateDialog build it again with the
            	// lists of the current topic.
            	removeDialog(DIALOG_OTHER);

                // For "view_all" the prefix "vi" is not in altTopicSlugs, so both arrays come back
                // null.
                currAltTopics = getAltTopicsArray(currTopic);
                currAltTopicSlugs = getAltTopicSlugsArray(currTopic);
                // Rechecks the previous sub-topic against the new list; it stays checked only if
                // it belongs to the current topic, otherwise nothing is checked.
                currAltTopicOffset = findCurAltTopicOffset();
            	
            	showDialog(DIALOG_OTHER);
            }
        });
        
        // Time button
        Button dayButton = (Button)findViewById(R.id.time_button);
        // Unlike the other two buttons, this one keeps the text set in the layout.
        dayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_TIMES);
            }
        });
    }
 
    /**
     * Keeps the latest intent so that onResume() handles it.
     */
    @Override
    protected void onNewIntent(Intent newIntent){
    	setIntent(newIntent);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Clears the progress spinner so it does not stay shown while the activity is paused.
        setProgressBarIndeterminateVisibility(false);
        try {
         // The cursor is closed here because the list is reloaded from scratch on the next
         // onResume.
         if (eventsAdapter != null && eventsAdapter.getCursor() != null)
	      eventsAdapter.getCursor().close();
        }
        catch (Exception e) {
        	Log.d("AAPS_NBC", "error in onPause()");
        }
        finally {
        	// clean up
        	DataManager dMgr = new DataManager(this);
        	// Runs in the finally block, so DataManager cleanup happens even if closing the cursor
        	// throws.
        	dMgr.cleanUp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setTitle(getString(R.string.sessions_view));
        
        // Parse intent in case we got here from a search
        handleIntent(getIntent());
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        setProgressBarIndeterminateVisibility(false);
        filterText = null;
        currTopicSlugs = null;
        currAltTopics = null;
        currAltTopicSlugs = null;
    }

    /**
     * Loads the time values and topic slugs from resources and fills the two sub-topic maps; the
     * slugs listed per prefix below must all be keys of altTopics, or their dialog entries come
     * out null.
     */
    private void initializeTemplates() {
    	Resources res = getResources();
    	currTimeValues = res.getIntArray(R.array.paper_time_ints);

		// Copied into a CharSequence array so the topic dialog can compare and cast entries
		// without keeping the TypedArray.
		TypedArray topics = res.obtainTypedArray(R.array.paper_topic_slugs);
		currTopicSlugs = new CharSequence[topics.length()];
		for (int i = 0; i < topics.length(); i++) {
			currTopicSlugs[i] = topics.getText(i);
		}
		
		// populate sub-topic names
    	altTopics.put("a_01", "Biomarkers");
    	altTopics.put("a_02", "Cell-based Assay");
    	altTopics.put("a_03", "Dissolution Technologies");
    	altTopics.put("a_04", "BElectrophoresis, Electrochromatography");
    	altTopics.put("a_05", "High-throughput Analysis");
    	altTopics.put("a_06", "HPLC (Large Molecule)");
    	altTopics.put("a_07", "Hyphenated Methods - Large Molecule");
    	altTopics.put("a_08", "Immunoassay");
    	altTopics.put("a_09", "Method Validation");
    	altTopics.put("a_10", "Sample Preparation Strategies");
    	altTopics.put("a_11", "Spectroscopic Techniques");
    	altTopics.put("a_12", "Stability Programs");
    	altTopics.put("a_13", "Other");
    	altTopics.put("b_01", "Identification and Diagnostics");
    	altTopics.put("b_02", "Measurement");
    	altTopics.put("b_03", "Translational Research");
    	altTopics.put("c_01", "Apoptosis and Signal Transduction");
    	altTopics.put("c_02", "Biosimilars");
    	altTopics.put("c_03", "Characterization");
    	altTopics.put("c_04", "Design and Manufacture");
    	altTopics.put("c_05", "Effects of Fermentation, Cell Culture, Recovery");
    	altTopics.put("c_06", "Monoclonal Antibody");
    	altTopics.put("c_07", "Monoclonal Antibody Drug Conjugates");
    	altTopics.put("c_08", "Non-clinical Development and Toxicology");
    	altTopics.put("c_09", "Non-viral");
    	altTopics.put("c_10", "Physical Pharmacy");
    	altTopics.put("c_11", "Proteins and Peptides");
    	altTopics.put("c_12", "QC Issues and Design Space");
    	altTopics.put("c_13", "RNA");
    	altTopics.put("c_14", "Stability");
    	altTopics.put("c_15", "Stem Cells");
    	altTopics.put("c_16", "Vaccines");
    	altTopics.put("c_17", "Other");
    	altTopics.put("d_01", "Other");
    	altTopics.put("e_01", "Controlled Release Strategies");
    	altTopics.put("e_02", "Devices");
    	altTopics.put("e_03", "Nasal and Pulmonary");
    	altTopics.put("e_04", "Parental");
    	altTopics.put("e_05", "Passive Transmembrane Permeability Issues");
    	altTopics.put("e_06", "Targeted Drug Delivery and Prodrugs");
    	altTopics.put("e_07", "Transdermal");
    	altTopics.put("e_08", "Transporters - Related to Drug Delivery");
    	altTopics.put("e_09", "Other");
    	altTopics.put("f_01", "Drug Development for Specific Targets");
    	altTopics.put("f_02", "Drug Discovery");
    	altTopics.put("f_03", "Peptides, Oligonucleotides, Haptens");
    	altTopics.put("f_04", "Rational Drug Design");
    	altTopics.put("g_01", "Process");
    	altTopics.put("h_01", "Bioavailability");
    	altTopics.put("h_02", "Drug Distribution using Imaging");
    	altTopics.put("h_03", "Drug Interactions");
    	altTopics.put("h_04", "PK/ and PK/PD Modeling");
    	altTopics.put("h_05", "Preclinical");
    	altTopics.put("h_06", "Tissue Distribution & Microdialysis");
    	altTopics.put("i_01", "Biosimilars");

    	// The order of each slug array is the order of the sub-topic dialog's items, and the index
    	// tapped there is looked up in the same array.
    	String[] slugs = null;
    	// populate sub-topic slugs per topic prefix
    	slugs = new String[]  {"a_01", "a_02", "a_03", "a_04", "a_05", "a_06", "a_07", "a_08", "a_09", "a_10", "a_11", "a_12", "a_13"};
    	altTopicSlugs.put("a_", slugs);
    	slugs = new String[]  {"b_01", "b_02", "b_03"};
    	altTopicSlugs.put("b_", slugs);
    	slugs = new String[]  {"c_01", "c_02", "c_03", "c_04", "c_05", "c_06", "c_07", "c_08", "c_09", "c_10", "c_11", "c_12", "c_13", "c_14", "c_15", "c_16", "c_17"};
    	altTopicSlugs.put("c_", slugs);
    	slugs = new String[]  {"d_01"};
    	altTopicSlugs.put("d_", slugs);
    	slugs = new String[]  {"e_01", "e_02", "e_03", "e_04", "e_05", "e_06", "e_07", "e_08", "e_09"};
    	altTopicSlugs.put("e_", slugs);
    	slugs = new String[]  {"f_01", "f_02", "f_03", "f_04"};
    	altTopicSlugs.put("f_", slugs);
    	slugs = new String[]  {"g_01"};
    	altTopicSlugs.put("g_", slugs);
    	slugs = new String[]  {"h_01", "h_02", "h_03", "h_04", "h_05", "h_06"};
    	altTopicSlugs.put("h_", slugs);
    	slugs = new String[]  {"i_01"};
    	altTopicSlugs.put("i_", slugs);
    }
    
    /**
     * Turns the current topic's sub-topic slugs into display names in the same order. Example: a
     * topic slug starting with "b_" gives the three names for b_01, b_02 and b_03; a prefix with
     * no entry, such as the "vi" of "view_all", gives null.
     */
    private CharSequence[] getAltTopicsArray(String currTopic) {
    	CharSequence[] valArray = null;
    	
		String[] slugArray = altTopicSlugs.get(currTopic.substring(0, 2));
		if (slugArray != null) {
			valArray = new String[slugArray.length];
			for (int i=0; i < slugArray.length; ++i) {
				valArray[i] = altTopics.get(slugArray[i]);
			}
		}

		return valArray;
    }
    
	/**
	 * Same prefix lookup as getAltTopicsArray, returning the slugs themselves, so index i of both
	 * results refers to the same sub-topic.
	 */
	private CharSequence[] getAltTopicSlugsArray(String currTopic) {
		Log.d("AAPS_NBC", "get subtopic slugs for " + currTopic);
		return altTopicSlugs.get(currTopic.substring(0, 2));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.session_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		// Main closes this screen; Help records a page view and opens InfoView on a help page; any
		// other item goes to the superclass.
		switch (item.getItemId()) {
			case R.id.session_menu_main:
				finish();
				break;
			case R.id.session_help_menu:
				Utils.trackPageViews("/Sessions/Help");
				// launch info view for Sessions
				Intent infoIntent = new Intent(PapersActivity.this, InfoView.class);
				// InfoView receives the help page as the intent's data URI.
				infoIntent.setData(Uri.parse("content://info/help_sessions.html"));
				startActivity(infoIntent);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
    /**
     * Builds each filter dialog on its first showDialog. The topic and time dialogs are cached by
     * Android after that, so their checked items come from the offsets at build time and then from
     * the dialog's own state; only the sub-topic dialog is removed and rebuilt before each show.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_OTHER:
            dialog = new AlertDialog.Builder(
            		new ContextThemeWrapper(this, R.style.filterDialog))
                .setTitle(R.string.session_type_prompt)
                .setSingleChoiceItems(currAltTopics, currAltTopicOffset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stores the tapped index at once, even if the user later cancels.
                        currAltTopicOffset = whichButton;
                        // Only an index inside the current slug list changes the chosen sub-topic;
                        // anything else is logged and the old sub-topic kept.
                        if (currAltTopicOffset >= 0 && currAltTopicOffset < currAltTopicSlugs.length)
                        	currAltTopic = (String)currAltTopicSlugs[currAltTopicOffset];
                        else
                        	Log.e("AAPS_NBC", "altTopic index out of bounds: " + currAltTopicOffset);
                    }})
                .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirm reloads with the current search box text, so text filter and
                        // dialog filters are applied together.
                        updateListData(filterText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
                    // Cancel does not reload, but values set by taps in this dialog stay in the
                    // fields and apply at the next reload.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
            break;
        case DIALOG_TIMES:
            dialog = new AlertDialog.Builder(
            		new ContextThemeWrapper(this, R.style.filterDialog))
                .setTitle(R.string.session_day_prompt)
                .setSingleChoiceItems(R.array.paper_times, currTimeOffset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        currTimeOffset = whichButton;
                        // Turns the tapped label index into the time value used for filtering;
                        // this needs paper_time_ints to be at least as long as paper_times.
                        currTime = currTimeValues[currTimeOffset];
                    }})
                .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateListData(filterText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
            break;
        case DIALOG_TOPICS:
            dialog = new AlertDialog.Builder(
            		new ContextThemeWrapper(this, R.style.filterDialog))
                .setTitle(R.string.session_track_prompt)
                .setSingleChoiceItems(R.array.paper_topics, currTopicOffset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        currTopicOffset = whichButton;
                        // A sub-topic belongs to its topic, so another topic drops it.
                        if (!currTopic.contentEquals(currTopicSlugs[currTopicOffset])) {
                        	currAltTopic = "view_all";
                        }
                        currTopic = (String)currTopicSlugs[currTopicOffset];
                    }})
                .setPositiveButton(R.string.popup_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateListData(filterText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.popup_cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
            break;
        }
        return dialog;
    }
	
	/**
	 * Reads the intent left by onCreate or onNewIntent and reloads the list. A content URI resets
	 * the topic filter to "view_all". A time parameter is used only with the path "/view_time":
	 * "?time=3" sets currTime to 3, and a value that is not a number sets it to -1.
	 */
	private void handleIntent(Intent intent) {
        Uri detailUri = intent.getData();
        if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
        	Log.d("AAPS_NBC", "PapersActivity path: " + detailUri.getEncodedPath());
          	// default to all topics
        	currTopic = "view_all";
        }

        // by time
        String time = detailUri != null ? detailUri.getQueryParameter("time") : null;
        // Any other path, or no time parameter, keeps the current time filter.
        if (time != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_time")) {
        	try {
        		currTime = Integer.parseInt(time);
        	} catch (NumberFormatException e) {
        		currTime = -1;
        	}
        }
        
        // Cleans up before loading, then reloads with empty search text, so text left in the
        // search box does not filter the list after a resume.
        DataManager dMgr = new DataManager(this);
        dMgr.cleanUp();		
        updateListData("");
	}
	
	/**
	 * Finds currAltTopic in the current sub-topic slug list, ignoring case; returns -1 if the list
	 * is null or the slug is not in it, such as "view_all".
	 */
	private int findCurAltTopicOffset() {
		int listIndex = -1;
    	if(currAltTopicSlugs != null) {
    		for(int i=0; i<currAltTopicSlugs.length; i++) {
    			if(currAltTopic.equalsIgnoreCase(currAltTopicSlugs[i].toString())) {
    				listIndex = i;
    				break;
    			}
    		}
    	}
		return listIndex;
    }
	
	/**
	 * Only hides the empty-view message when the new cursor has rows; with zero rows or no cursor
	 * the message is left as it was.
	 */
	private void checkForEmpty() {
		// make sure loading msg is hidden
		if (eventsAdapter != null && eventsAdapter.getCursor() != null) {
			int count = eventsAdapter.getCursor().getCount();
			if (count > 0) 
				loadingMsg.setVisibility(View.GONE);
		}
	}

	// loads on the calling thread; called on every resume, so the data is refreshed each time
	private void updateListData(String searchTxt) {
		// changeCursor(null) closes the previous cursor and clears the cached header states before
		// the new query.
		if (eventsAdapter != null && eventsAdapter.getCursor() != null)
			eventsAdapter.changeCursor(null);
		
        DataManager dMgr = new DataManager(this);
        // If the database cannot be opened, nothing is loaded and the list stays empty.
        if (dMgr.openPremiumDB()) {
	       	Cursor dbCursor = null;
	        try {
	        	// apply any filters and pipe cursor into the list adapter
         		if (currTopic.equalsIgnoreCase("view_all") && currAltTopic.length() == 0 && currTime < 0) {
         			Log.v("AAPS_NBC", "All Papers Search");
                    dbCursor = dMgr.getAllPapersCursor(searchTxt);
	            }
	            else {
	            	// searching
                    Log.v("AAPS_NBC", "Papers Topic Search");
                    dbCursor = dMgr.getPapersCursor(currTopic, currAltTopic, currTime, searchTxt);
	            }
       	        // The new cursor also resizes rowStates, so date headers are worked out again for
       	        // the new rows.
       	        eventsAdapter.changeCursor(dbCursor);
       	        getListView().setVisibility(View.VISIBLE);
	        }
	        catch (SQLException e) {
	        	// On a database error the list is hidden and the empty view shows the error
	        	// message instead.
	        	Log.v("AAPS_NBC", "SessionsActivity sql error: " + e);
	        	getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
	        	loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
	        }
	        catch (Exception e) {
	        	Log.v("AAPS_NBC", "SessionsActivity error: " + e);
	        	getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
	        	loadingMsg.setText(getString(R.string.error_loading_msg, e.getLocalizedMessage()));
	        }
	        finally {
				// check for empty state
				checkForEmpty();
				// Before Honeycomb, DataManager cleanup runs right after each load; on later
				// versions it runs only from onPause and handleIntent.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					dMgr.cleanUp();
	        }
        }
	}
	
	/**
	 * Opens the detail screen for the given server id and records a page view named from the title
	 * with spaces turned into underscores, for example "Drug Discovery" becomes
	 * "/Sessions/Drug_Discovery".
	 */
	private void loadSessionDetail(int id, String title) {
        Intent intent = new Intent(this, SessionDetailActivity.class);
  		intent.setData(Uri.parse("content://session/view_detail?id=" + id));
        Utils.trackPageViews("/Sessions/" + title.replace(' ', '_'));
        startActivity(intent);
	}

	/**
	 * view holder for increased performance of Cursor rows
	 *
	 */
	private static class SessionViewHolder {
        /**
         * Views found once in newView and kept on the row through setTag, so bindView does not
         * call findViewById for every row.
         */
        public TextView timeView;
        public TextView titleView;
        public TextView header;
        /**
         * Date of the row being bound, compared with the previous row's date to decide whether a
         * header is shown.
         */
        public long rowDate;
        
		/**
		 * Reused for each bind; bindView clears both with setLength(0) before appending, so text
		 * from a recycled row never leaks into the next.
		 */
		public StringBuilder titleBuilder = new StringBuilder();
		public StringBuilder timeBuilder = new StringBuilder();
	}
	
    /**
     * Cursor adapter to view sessions list
     *
     */
    private static class SessionsCursorAdapter extends CursorAdapter {
    	
    	/**
    	 * STATE_UNKNOWN is 0, the default value of a new int array, so every row starts unknown
    	 * until bindView first works out its header.
    	 */
    	private static final int STATE_UNKNOWN = 0;
    	private static final int STATE_SECTIONED_CELL = 1;
    	private static final int STATE_REGULAR_CELL = 2;

    	private final CharArrayBuffer headerBuffer = new CharArrayBuffer(MAX_CHAR_LENGTH);
    	
    	/**
         * Column index for the title of the entry
         */
        private static final int CURSOR_TITLE = 2;

        /**
         * Column index for the start time
         */
        private static final int CURSOR_TIME = 3;
        
        /**
         * Column index for the day/date
         */
        private static final int CURSOR_DATE = 4;

        /**
         * Column index for the end time
         */
        private static final int CURSOR_END_TIME = 5;
        
        /**
         * Cached header state of each row; rebuilt whenever the cursor changes.
         */
        private int[] rowStates;

		public SessionsCursorAdapter(Context context, Cursor c) {
			super(context, c);
	        // Sized to the row count so each position gets one cached state; with a null cursor it
	        // stays null until changeCursor supplies one.
	        rowStates = c == null ? null : new int[c.getCount()];
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
	        // A new array on every cursor change drops states that belonged to the previous rows.
	        rowStates = cursor == null ? null : new int[cursor.getCount()];
		}

		/**
         * Creates a new row view and attaches a SessionViewHolder to it
         */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.session_row, parent, false);
            SessionViewHolder sessionHolder = new SessionViewHolder();
            sessionHolder.header = (TextView) view.findViewById(R.id.date_header);
            sessionHolder.timeView = (TextView) view.findViewById(android.R.id.text1);
            sessionHolder.titleView = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(sessionHolder);
            return view;
		}

        /**
         * Binds an existing view to a SessionViewHolder
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	// Fills time and title text, then decides whether this row starts a new day. The time
        	// line always starts with the start time and ends with either a label taken from the
        	// title or the end time.
        	SessionViewHolder holder = (SessionViewHolder) view.getTag();
            boolean showHeader = false;
            final int position = cursor.getPosition();
            
            // Get the date for the row
            holder.rowDate = cursor.getLong(CURSOR_DATE);

            holder.timeBuilder.setLength(0);
            holder.timeBuilder.append(Utils.toSessionTime(cursor.getLong(CURSOR_TIME)));
	        
            /*
            * Titles of the form "label~title" show the label after the start time;
            * plain titles show the end time instead.
            */
            holder.titleBuilder.setLength(0);
            String mTitle = cursor.getString(CURSOR_TITLE);
            // Example: "Poster 7~Gene Therapy" splits into two parts, so the title shows "Gene
            // Therapy" and the time line gets " - Poster 7"; a title without "~" splits into one
            // part and shows whole, with the end time.
            String[] mAry = mTitle.split("~");
            if (mAry.length > 1) {
            	// At least one sub-title
            	if (mAry.length == 2) {
            		holder.titleBuilder.append(mAry[1]);
                } else {
                	// With three or more parts, everything after the first "~" is kept as the
                	// title, later "~" included: "Poster 7~A~B" shows "A~B".
                	holder.titleBuilder.append(mTitle.substring(mAry[0].length()+1));
                }
	            holder.timeBuilder.append(" - " + mAry[0]);
            } else {
            	// No sub titles: regular entry
            	holder.titleBuilder.append(mTitle);
	            holder.timeBuilder.append(" - " + Utils.toSessionTime(cursor.getLong(CURSOR_END_TIME)));
            }

            // Bind the loaded data into the view
            holder.timeView.setText(holder.timeBuilder);
            holder.titleView.setText(holder.titleBuilder);

            // A cached state lets a row skip the look-back at the previous row when it is bound
            // again during scrolling.
            switch (rowStates[position]) {
	            case STATE_SECTIONED_CELL:
	            	showHeader = true;
	            	break;
	            case STATE_REGULAR_CELL:
	            	showHeader = false;
	            	break;
	            case STATE_UNKNOWN:
	            default:
		            // The first row has no previous date to compare with, so it always gets a
		            // header.
		            if (position == 0) {
		            	showHeader = true;
		            } else {
		                // Compare with the previous row's date
		            	cursor.moveToPosition(position - 1);
		            	long lastRowDate = cursor.getLong(CURSOR_DATE);
		            	
		            	if (lastRowDate != holder.rowDate) {
		            		showHeader = true;
		            	}
	            	
		            	cursor.moveToPosition(position);
		            }
		            
		            // Caches the result so later binds of this position take one of the two cases
		            // above.
		            rowStates[position] = showHeader ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
	            	break;
            }
            if (showHeader) {
                // The header shows the date of this row, which is the first row of its day.
                holder.header.setText(Utils.toSessionHeaderDate(holder.rowDate));
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }
    }

}
