/*
 * Shows a searchable list of sponsors and venue locations read through a DataManager. Picking a
 * row opens either a sponsor detail screen or a map position through Utils.showVenueLocation.
 * Every incoming intent goes through handleIntent: a search action runs the query, and a view
 * action resolves a numeric id from the data URI and then closes this screen. Any other intent
 * lists everything, optionally sponsors only. doSearchQuery rebuilds the cursor adapter on each
 * call, including each keystroke in the filter box, and VenueCursorViewBinder routes row clicks
 * back to handleSponsorRowClick. The DataManager is created lazily, opened before each lookup and
 * cleaned up after it.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

public class SearchVenueActivity extends ListActivity {
	private final static String TAG = "SearchVenue";
	/**
	 * Because this constant is true, the branches that run only when it is false, in doSearchQuery
	 * and in the view binder, are not taken.
	 */
	private final static boolean isPremium = true;

	private DataManager dMgr = null;
	private EditText filterText = null;
    private TextView emptyMsg = null;

	/**
	 * Lets the anonymous TextWatcher below reach doSearchQuery on this activity.
	 */
	private SearchVenueActivity ctx = this;
	private ImageButton moreBtn;
	/**
	 * Set by handleIntent from the data URI path and read by doSearchQuery to choose the
	 * sponsors-only cursor.
	 */
	private boolean sponsorsOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendee_list);

        filterText = ((EditText)findViewById(R.id.attendee_search_text));
        filterText.setHint(R.string.sponsor_search_hint);
        // From here on, every edit in the box reruns the query with the box's full text.
        filterText.addTextChangedListener(filterTextWatcher);
        emptyMsg = (TextView)findViewById(android.R.id.empty);
        // For a view intent this call ends in finish(), so the list may never be shown.
        handleIntent(getIntent());
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		// Replacing the stored intent makes later getIntent() calls return this one rather than
		// the one that first started the activity.
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes the adapter's current cursor before the activity goes away.
		if(getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		}
		if(dMgr != null) {
			dMgr.cleanUp();
		}
	}

	private void handleIntent(Intent intent) {
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	String query = intent.getStringExtra(SearchManager.QUERY);
	    	doSearchQuery(query);
	    } else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
	    	VenueLocation thisLoc = null;
	    	Uri uri = intent.getData();
	    	if(uri != null) {
	        	// The whole URI string is read as the id, so a data URI of "42" gives sponsor id
	        	// 42; ids of zero or below are logged and skipped.
	        	int locId = Integer.parseInt(uri.toString());
	        	if(locId > 0) {
	        		if(dMgr == null) {
	        			dMgr = new DataManager(this);
	        		}
	        		if(dMgr.openPremiumDB()) {
		        		Log.d(TAG, "searching premium locations for sponsorId " + locId);
		        		Sponsor thisSponsor = dMgr.getSponsor(locId);
		        		if(thisSponsor != null) {
		        			Log.d(TAG, "searching for location for non-premium sponsor");
			        		// Only non-premium sponsors get a map lookup by booth name; a premium
			        		// sponsor leaves thisLoc null and is sent to the detail page below.
			        		if(!thisSponsor.premium) {
			        			thisLoc = dMgr.getLocationByName(thisSponsor.booth, true, "");
			        		}
		        		}
		        		dMgr.cleanUp();

		        		if(thisLoc != null) {
		        			Log.d(TAG, "show location: " + thisLoc.title);
		        			Utils.showVenueLocation(this, thisLoc.floor, thisLoc.xCoord, thisLoc.yCoord);
		        		} else if(thisSponsor != null) {	//this is not an exact science, send the user to show details page if there is no pin
		        			Intent sponsorIntent = new Intent(this, SponsorActivity.class);
		        			sponsorIntent.setData(Uri.parse("content://venue/view_detail?id=" + thisSponsor.serverId));
		        			startActivity(sponsorIntent);
		        		}
	        		} else {
	        			Log.e(TAG, "can't open DataManager");
	        		}
	        	} else {
	        		Log.e(TAG, "can't get a location ID from provider");
	        	}
	    	}
	    	// Runs whether or not a location or sponsor was found, so a view intent never leaves
	    	// this list open.
	    	finish();
		} else {
			Uri uri = intent.getData();

			//only list sponsors when the sponsors view is requested
			if(uri != null && uri.getEncodedPath().equalsIgnoreCase("/view_sponsors")) {
				Log.e(TAG, "view sponsors only");
				sponsorsOnly = true;
			} else {
				sponsorsOnly = false;
			}

			//do search for empty string...will return everything
			doSearchQuery("");
		}
	}

	private void checkForEmpty() {
		// The text is set only when the list is empty; ListActivity shows the android.R.id.empty
		// view itself in that case.
		if(getListView().getAdapter().getCount() == 0) {
			emptyMsg.setText(R.string.search_list_empty);
		}
	}

	/*
	 * premium sponsors go to the sponsor page, venue locations and
	 * other sponsors are shown on the map
	 */
	private void handleSponsorRowClick(int id, boolean premium, String booth, String slug) {
		// The premium test comes first, so a premium row opens the sponsor page even if its slug
		// is "venue_loc".
		if(premium) {
			showPremiumPage(id);
		} else {
			// For rows with this slug the id is looked up as a location id; other rows are found
			// by booth name.
			if(slug.equalsIgnoreCase("venue_loc")) {
				showLocationById(id);
			} else {
				showBoothForSponsor(booth);
			}
		}
	}

	private void showLocationById(int id) {
		if(dMgr == null) {
			dMgr = new DataManager(this);
		}
		if(dMgr.openPremiumDB()) {
			VenueLocation loc = dMgr.getLocation(id, true);
			dMgr.cleanUp();
			if(loc != null) {
				Utils.showVenueLocation(this, loc.floor, loc.xCoord, loc.yCoord);
			} else {
				dMgr.cleanUp();
				Log.e(TAG, "couldn't find location: " + id);
			}
		} else {
			Log.e(TAG, "Can't open premium DB to search locations");
		}
	}

	private void showBoothForSponsor(String booth) {
		if(dMgr == null) {
			dMgr = new DataManager(this);
		}
		if(dMgr.openPremiumDB()) {
			//check for multiple booth values (only use first if so)
			String singleBooth = booth;
			// Example: "booths 101, 102" splits to "booths 101", which the replacement below turns
			// into "booth 101". Without a comma the booth string is used unchanged, plural
			// included.
			if(booth.contains(",")) {
				singleBooth = booth.split(",")[0];

				//replace a plural "booths" with "booth"
				String pluralBooths = "booths";
				if(singleBooth.contains(pluralBooths)) {
					singleBooth = singleBooth.replaceAll(pluralBooths, "booth");
				}
			}

			VenueLocation loc = dMgr.getLocationByName(singleBooth, true, "");
			dMgr.cleanUp();
			if(loc != null) {
				Utils.showVenueLocation(this, loc.floor, loc.xCoord, loc.yCoord);
			} else {
				dMgr.cleanUp();
				Log.e(TAG, "couldn't find location: " + booth);
			}
		} else {
			Log.e(TAG, "Can't open premium DB to search locations");
		}
	}

	/**
	 * finish() after starting the detail screen means Back from it skips this list.
	 */
	private void showPremiumPage(int sponsorId) {
		Intent intent = new Intent(this, SponsorActivity.class);
		intent.setData(Uri.parse("content://venue/view_detail?id=" + sponsorId));
		startActivity(intent);
		if(dMgr != null) {
			dMgr.cleanUp();
		}
		finish();
	}



	/**
	 * Reads columns by fixed position, so the cursor must hold the id at 1, title at 2, booth at
	 * 3, premium flag at 4 and slug at 5.
	 */
	private class VenueCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
		private final static int ID_COLUMN = 1;
		private final static int TITLE_COLUMN = 2;
		private final static int BOOTH_COLUMN = 3;
		private final static int PREMIUM_COLUMN = 4;
		private final static int PIN_COLUMN = 5;

		boolean retval = false;	//simplecursoradapter needs a return value to know if it should still bind or not

		@Override
		public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
			// Every row value is read on each call, whatever column is being bound, and kept final
			// so the click listeners can capture it.
			final int thisId = cursor.getInt(ID_COLUMN);
			// Only a stored value of 1 counts as premium; any other value is treated as false.
			final boolean premium = (cursor.getInt(PREMIUM_COLUMN) == 1)? true : false;
			final String booth = cursor.getString(BOOTH_COLUMN);
			final String slug = cursor.getString(PIN_COLUMN);

			if(columnIndex == TITLE_COLUMN) {
				if(isPremium || (!isPremium && !premium)) {
					TextView tv = (TextView)view;
					tv.setText(cursor.getString(TITLE_COLUMN));
					((View)tv.getParent()).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							handleSponsorRowClick(thisId, premium, booth, slug);
						}
					});
					retval = true;
				}
			} else if(columnIndex == BOOTH_COLUMN) {
				if(isPremium || (!isPremium && !premium)) {
					//if the booth string already has "Booth" in it, just show the string
					//otherwise, prepend it to the string if there is something to show
					TextView tv = (TextView)view;
					// "Booth 12" and "booth 12" are shown as they are, "12" becomes "Booth 12",
					// and an empty booth shows blank.
					if(booth.startsWith("Booth ") || booth.startsWith("Booth ".toLowerCase())) {
						tv.setText(booth);
					} else {
						if(booth.length() > 0) {
							tv.setText("Booth " + booth);
						} else {
							tv.setText("");
						}
					}
					retval = true;
				}
			} else if(columnIndex == PREMIUM_COLUMN) {
				if(isPremium) {
					// Only premium rows show the more button, which opens the sponsor page
					// directly.
					if(premium) {
						view.setVisibility(View.VISIBLE);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								showPremiumPage(thisId);
							}
						});
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					//if free version, hide all premium items
					if(premium) {
						view.setVisibility(View.GONE);
					}
				}
				retval = true;
			} else if(columnIndex == PIN_COLUMN) {
				//handle this for both free and premium
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Passing false for premium sends even a premium row to the map lookup,
						// not the sponsor page.
						handleSponsorRowClick(thisId, false, booth, slug);
					}
				});
				retval = true;
			}

			return retval;
		}
	}


	/**
	 * An empty query lists every entry. Each call builds a new adapter around a new cursor and
	 * replaces the old one.
	 */
	private void doSearchQuery(String query) {
		if(dMgr == null) {
			dMgr = new DataManager(this);
		}
		if(dMgr.openPremiumDB()) {
			Cursor c = null;
			if(isPremium) {
				if(sponsorsOnly) {
					c = dMgr.getSearchedSponsorCursor(query);
				} else {
					c = dMgr.getSearchedSponsorAndLocCursor(query);
				}
			} else {
				c = dMgr.getSearchedSponsorCursor(query);
			}

			// before Honeycomb, let the activity manage the cursor's lifecycle
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
			    startManagingCursor(c);
			}
			// the list that is replaced lets go of its cursor
			if(getListAdapter() != null) {
				((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
			}

			if(isPremium) {
				// The from and to arrays pair by position: name to title_label, booth to
				// booth_label, premium to more_button, slug to red_pin.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					this,
					R.layout.sponsor_search_row,
					c,
					new String[] { "name", "booth", "premium", "slug" },
					new int[] { R.id.title_label, R.id.booth_label, R.id.more_button, R.id.red_pin }
				);

				adapter.setViewBinder(new VenueCursorViewBinder());
				setListAdapter(adapter);
			} else {
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					this,
					R.layout.sponsor_search_row,
					c,
					new String[] { "name", "booth", "no_premium", "slug" },
					new int[] { R.id.title_label, R.id.booth_label, R.id.more_button , R.id.red_pin }
				);

				adapter.setViewBinder(new VenueCursorViewBinder());
				setListAdapter(adapter);
			}

	        dMgr.cleanUp();

			// Must follow setListAdapter, because it counts rows through the list view's new
			// adapter.
			checkForEmpty();
		}
	}

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        	// Each change requeries with the box's whole current text, not just the changed part.
        	ctx.doSearchQuery(s.toString());
        }
    };
}
