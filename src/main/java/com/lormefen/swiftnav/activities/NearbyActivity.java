/*
 * Shows business locations as pins on a map centred on a fixed point, and lets the user filter
 * them by category, search them, or view one business alone. Incoming intents go through
 * handleIntent, which lists search matches, turns a picked suggestion or search row into a
 * view_pin intent back to this activity, or draws a single pin; otherwise updateLocations rebuilds
 * the overlay list from DataManager for the chosen filter. currentMenuFilter and showSinglePoint
 * are shared state: the first makes updateLocations skip a filter already shown, the second makes
 * onResume skip the background business updater, whose completion in updateFinished redraws all
 * pins. Tapping a pin stores it in curPopupItem and shows a sized popup whose button opens its
 * detail screen; a later touch-down hides it.
 */
package com.lormefen.swiftnav.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NearbyActivity extends MapActivity implements
		AsyncUpdater.OnUpdateListener, Constants {

	/**
	 * Starting map centre in degrees; getPoint turns it into the microdegree GeoPoint the map
	 * needs.
	 */
	private static final float CENTER_LAT = 32.7270f;
	private static final float CENTER_LONG = -117.1967f;
	/**
	 * Zoom level for the starting view; a single pin is shown at 17 instead.
	 */
	private static final int ZOOM_FACTOR = 14;

	// offsets for points around the convention center
	private static final float CC_H_OFFSET = 0.0002f;
	private static final float CC_V_OFFSET = 0.0003f;

	/**
	 * Display density, set in onCreate; it scales the popup sizes, e.g. 1.5 makes the 160 by 90
	 * default 240 by 135. Being static, it is shared by all instances of this activity.
	 */
	private static float screenPixScale = 1.0f;

	private MapView myMap = null;
	private MapController mapController;
	private MyLocationOverlay whereAmI = null;
	private ProgressDialog progDialog = null;
	private RelativeLayout screenLayout = null;
	/**
	 * True while the map shows one business from a view_pin intent; onResume then skips the
	 * business updater.
	 */
	private boolean showSinglePoint = false;
	private View popup = null;
	/**
	 * Set by showPopup and cleared when the popup is hidden; dispatchTouchEvent and onDestroy read
	 * it.
	 */
	private boolean showingPopup = false;
	/**
	 * Item last tapped; the popup's detail button opens this one.
	 */
	private NearbyItem curPopupItem = null;

	private int defaultPopupWidth = 160;
	private int defaultPopupHeight = 90;
	/**
	 * Fallback only: onCreate replaces it with the real width in pixels, which caps the popup
	 * width.
	 */
	private int screenWidth = 320;

	public static final int MSG_FOUND_NOTHING = 0;
	public static final int MSG_FOUND_BUSINESSES = 1;
	private static final int POPUP_HIDE_DELAY = 10000;

	/**
	 * Background business updater started in onResume; it reports back through updateFinished and
	 * is flagged cancelled on pause and destroy.
	 */
	private AsyncUpdater fetchResults;

	private BitmapDrawable redPin = null;
	private BitmapDrawable purplePin = null;

	// menu options
	private static final int MENU_SEARCH = 0;
	private static final int MENU_SHOW_ALL = 1;
	private static final int MENU_SHOW_HOTELS = 2;
	private static final int MENU_SHOW_FOOD = 3;
	private static final int MENU_SHOW_OTHER = 4;
	private static final int JUST_SHOW_ONE = 11;
	/**
	 * Filter whose pins are on the map. updateLocations does nothing for the filter it already
	 * holds, so MENU_SEARCH is used as a nothing-shown value that lets any filter rebuild.
	 */
	private int currentMenuFilter = MENU_SHOW_ALL;
	private ImageButton popupBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show a progress indicator in the title bar
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// show the map
		setContentView(R.layout.nearby_map);
		Log.d("AAPS_NBC", "showing map in Nearby Activity");
		myMap = (MapView)findViewById(R.id.nearby_map_view);
		screenLayout = (RelativeLayout)findViewById(R.id.nearby_top_layout);

		mapController = myMap.getController();
		myMap.setBuiltInZoomControls(true);
		mapController.animateTo(getPoint(CENTER_LAT, CENTER_LONG));
		mapController.setZoom(ZOOM_FACTOR);

		// Typing on the keyboard starts a local search, which comes back here as an ACTION_SEARCH
		// intent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        screenPixScale = getBaseContext().getResources().getDisplayMetrics().density;

        defaultPopupWidth *= screenPixScale;
        defaultPopupHeight *= screenPixScale;

        screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;

        if (screenLayout != null) {
        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	popup = inflater.inflate(R.layout.map_popup, null);
        	// The popup starts at the scaled default size, centred; showPopup later re-adds it
        	// with layout params anchored to a map point.
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(defaultPopupWidth, defaultPopupHeight);
        	lp.addRule(RelativeLayout.CENTER_VERTICAL);
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	popup.setLayoutParams(lp);
        }

        // Shows the device location; it is put first in each overlay list built here, so pins draw
        // above it.
        whereAmI = new MyLocationOverlay(this, myMap);

		redPin = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mappin_red));
		purplePin = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mappin_purple));

		popupBtn = (ImageButton)popup.findViewById(R.id.bus_detail_button);
		popupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNearbyDetail();
			}
		});

		// start with no filter
		currentMenuFilter = MENU_SEARCH;
		// MENU_SEARCH matches none of the filters updateLocations is called with, so the
		// updateLocations(MENU_SHOW_ALL) call at the end of handleIntent is not skipped.
		handleIntent(getIntent(), true);
	}

	@Override
	public void onNewIntent(Intent i) {
		// Stored so later getIntent calls see the new intent; initial is false so the default
		// filter is not redrawn over what the map already shows.
		setIntent(i);
		handleIntent(i, false);
	}

	protected void onResume() {
		super.onResume();

        // don't update if searching just one point
        if (!showSinglePoint) {
        	showSinglePoint = false;
        	// update returns true when it has started fetching, in which case the title-bar
        	// spinner runs until updateFinished hides it.
        	fetchResults = DataManager.getBusinessUpdater(this);
        	if (fetchResults.update()) {
        		setProgressBarIndeterminateVisibility(true);
        	} else {
        		Log.d("AAPS_NBC", "no need for Business updater yet");
        	}
        }
	}

	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		if (fetchResults != null) {
			// Flags the running update to stop and closes its database while the activity is not
			// in front.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if (fetchResults != null) {
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if (showingPopup) {
			// The popup is a child of the map only after showPopup has run.
			myMap.removeView(popup);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nearby_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retBool = true;
		// Each filter item goes through updateLocations, which ignores the filter already shown;
		// other ids go to the superclass.
		switch (item.getItemId()) {
			case R.id.maps_search:
				onSearchRequested();
				break;
			case R.id.maps_menu_main:
				finish();
				break;
			case R.id.maps_menu_all:
				updateLocations(MENU_SHOW_ALL);
				break;
			case R.id.maps_menu_hotels:
				updateLocations(MENU_SHOW_HOTELS);
				break;
			case R.id.maps_menu_food:
				updateLocations(MENU_SHOW_FOOD);
				break;
			case R.id.maps_menu_other:
				updateLocations(MENU_SHOW_OTHER);
				break;
			default:
				retBool = super.onOptionsItemSelected(item);
				break;
		}
		return retBool;
	}

	/**
	 * A single pin needs scheme content, path /view_pin, an id of 0 or more, and non-zero integer
	 * lat and long. The pin is placed at the stored business coordinates, not at lat/long.
	 * Integer.parseInt throws on a missing or non-numeric id; such a lat or long counts as none.
	 */
	private void handleIntent(Intent intent, boolean initial) {
		Uri dataUri = intent.getData();

		// Checked in this order: a search action lists matches, a URI without a scheme is a picked
		// suggestion, and a content URI may ask for one pin.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			showSearchResults(intent.getStringExtra(SearchManager.QUERY));
		} else if (dataUri != null && dataUri.getScheme() == null) {
			showSuggestedBusiness(dataUri);
		} else if (dataUri != null && dataUri.getScheme().equalsIgnoreCase("content")) {
			String idStr = dataUri.getQueryParameter("id");
			if (idStr != null && dataUri.getEncodedPath().equalsIgnoreCase("/view_pin")) {
				int id = Integer.parseInt(idStr);
				if (id >= 0) {
					Log.d("AAPS_NBC", "show single business: " + idStr);
					int lat = 0;
					int lon = 0;
					try {
						lat = Integer.parseInt(dataUri.getQueryParameter("lat"));
						lon = Integer.parseInt(dataUri.getQueryParameter("long"));
					} catch (NumberFormatException e) {
						Log.e("AAPS_NBC", "bad coordinates: " + e);
					}
					// lat and long arrive from showSearchedBusiness as microdegree integers; a
					// value of 0, whether sent or left by a parse failure, stops here.
					if (lat != 0 && lon != 0) {
						Log.d("AAPS_NBC", "show point: " + lat + "," + lon);
						Business b = null;
						DataManager dMgr = new DataManager(this);
						if (dMgr.openDB()) {
							try {
								b = dMgr.getBusiness(id);
								if (b != null) {
									List<Overlay> listOfOverlays = myMap.getOverlays();
									// Cleared so only the location marker and this pin remain.
									listOfOverlays.clear();
									NearbyItemizedOverlay itemizedoverlay = new NearbyItemizedOverlay(redPin);
									GeoPoint point = new GeoPoint(b.latitude, b.longitude);

									// Marked custom with the purple pin; its server id lets the
									// popup offer the detail button.
									itemizedoverlay.addItem(new NearbyItem(point, b.title, b.subtitle, b.serverId, b.premium, purplePin));
									itemizedoverlay.readyToDisplay();

									// JUST_SHOW_ONE differs from every menu filter, so choosing
									// any filter afterwards rebuilds the full pin set.
									currentMenuFilter = JUST_SHOW_ONE;
									showSinglePoint = true;

									listOfOverlays.add(whereAmI);
									listOfOverlays.add(itemizedoverlay);
									mapController.animateTo(point);
									mapController.setZoom(17);
								} else {
									Log.e("AAPS_NBC", "Unable to find business for id " + id);
								}
							} catch (ClassCastException c) {
								Log.v("AAPS_NBC", "NearbyActivity sort error: " + c);
							} catch (Exception e) {
								Log.v("AAPS_NBC", "NearbyActivity error: " + e);
							} finally {
								// Runs on success and on a caught error so the database is
								// released either way.
								dMgr.cleanUp();
							}
						} else {
							Log.e("AAPS_NBC", "Unable to get DataManager");
							showSinglePoint = false;
						}
					} else {
						Log.e("AAPS_NBC", "no coordinates: " + dataUri.getQueryParameter("lat") + "," +
								dataUri.getQueryParameter("long"));
						showSinglePoint = false;
					}
				} else {
					Log.d("AAPS_NBC", "no id or not correct path: " + dataUri.getEncodedPath());
					showSinglePoint = false;
				}
			}
		} else {
			Log.d("AAPS_NBC", "no intent or not in correct format");
			if (dataUri != null) {
				Log.d("AAPS_NBC", "   URI scheme: " + dataUri.getScheme());
			}
			showSinglePoint = false;
		}

		// if no single point specified at initialization, do default action
		if (!showSinglePoint && initial) {
			// On a first launch without a single pin this draws every business; later intents
			// leave the current pins alone.
			updateLocations(MENU_SHOW_ALL);
		}
	}

	/**
	 * Lists the businesses whose title matches; a row shows just that business on the map.
	 */
	private void showSearchResults(String query) {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openDB()) {
			// the database stays open while the list reads its cursor
			final Cursor results = dMgr.getSearchedBusinessCursor(query);
			new AlertDialog.Builder(this)
				.setTitle(R.string.nearby_search)
				.setAdapter(new SimpleCursorAdapter(this, R.layout.nearby_search_row, results,
						new String[] {"title", "subtitle"}, new int[] {android.R.id.text1, android.R.id.text2}),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Moves the cursor to the tapped row, then reads columns 1, 4 and 5 as
							// id, latitude and longitude, so the search query must keep those
							// positions; the list's title and subtitle columns are matched by name
							// instead.
							results.moveToPosition(which);
							showSearchedBusiness(results.getInt(1), results.getInt(4), results.getInt(5));
						}
					})
				.show();
		}
	}

	/**
	 * A picked search suggestion carries "serverId/premium" as its data.
	 */
	private void showSuggestedBusiness(Uri suggestion) {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openDB()) {
			// The first path segment is parsed as the business id, and a non-numeric segment
			// throws; the database is closed before navigating.
			Business b = dMgr.getBusiness(Integer.parseInt(suggestion.getPathSegments().get(0)));
			dMgr.cleanUp();
			if (b != null) {
				// Goes through a view_pin intent so the single-pin code in handleIntent draws it.
				showSearchedBusiness(b.serverId, b.latitude, b.longitude);
			}
		}
	}

	private void showSearchedBusiness(int id, int lat, int lon) {
		Intent i = new Intent(this, NearbyActivity.class);
		i.setData(Uri.parse("content://nearby/view_pin?id=" + id + "&lat=" + lat + "&long=" + lon));
		startActivity(i);
	}

	/**
	 * Rebuilds the overlay for a filter and does nothing when menuOption equals currentMenuFilter.
	 * If openDB fails or the load throws, the map gets only the location overlay.
	 */
	private void updateLocations(int menuOption) {
		DataManager dMgr = new DataManager(this);

		// e.g. pressing Hotels twice: the second call finds currentMenuFilter already
		// MENU_SHOW_HOTELS and returns without touching the map.
		if (currentMenuFilter != menuOption) {
			currentMenuFilter = menuOption;
			List<Overlay> listOfOverlays = myMap.getOverlays();
			listOfOverlays.clear();
			NearbyItemizedOverlay itemizedoverlay = new NearbyItemizedOverlay(redPin);
			boolean populated = false;
			// Any filter replaces a single-pin view, so onResume may run the updater again.
			showSinglePoint = false;
			if (dMgr.openDB()) {
				try {
					List<Business> businessList = null;
					switch (menuOption) {
						case MENU_SHOW_HOTELS:
							businessList = dMgr.getCategoryBusinesses("category_hotel");
							break;
						case MENU_SHOW_FOOD:
							businessList = dMgr.getCategoryBusinesses("category_restaurant");
							break;
						case MENU_SHOW_OTHER:
							businessList = dMgr.getCategoryBusinesses("category_retail");
							break;
						case JUST_SHOW_ONE:
							businessList = new ArrayList<Business>();
							businessList.add(dMgr.getBusiness(2));
							break;
						case MENU_SHOW_ALL:
						default:
							businessList = dMgr.getAllBusinesses();
							break;
					}
					Iterator<Business> itr = businessList.iterator();
					while (itr.hasNext()) {
						Business b = itr.next();
						// Each business becomes a custom item drawn with the purple pin, keeping
						// its server id for the detail screen.
						itemizedoverlay.addItem(new NearbyItem(new GeoPoint(b.latitude, b.longitude), b.title, b.subtitle, b.serverId, b.premium, purplePin));
					}
					// generate custom items
					itemizedoverlay.addItem(new NearbyItem(getPoint(32.72719955444336f, -117.19640350341797f),
							"Sheraton San Diego", "Hotel and Marina", 0, true, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.venue_logo))));
					// populate must run after every addItem and before the overlay is added, since
					// it reads size and createItem to build the drawn item list.
					itemizedoverlay.readyToDisplay();
					// Only reached if nothing above threw; otherwise this overlay is dropped.
					populated = true;
				} catch (ClassCastException c) {
					Log.e("AAPS_NBC", "NearbyActivity sort error: " + c);
				} catch (Exception e) {
					Log.e("AAPS_NBC", "NearbyActivity error: " + e);
				} finally {
					dMgr.cleanUp();
				}
			}
			// add the current location marker
			listOfOverlays.add(whereAmI);
			if (populated) {
				listOfOverlays.add(itemizedoverlay);
			} else {
				currentMenuFilter = MENU_SEARCH;	// nothing shown: the same filter may try again
			}
			// Forces a redraw with the new overlay list.
			myMap.invalidate();
		}
	}

	/**
	 * Builds a custom item from degrees with server id 0, so its popup shows no detail button.
	 */
	private NearbyItem transitItemFactory(double lat, double lon, String busName, String busAddress, int iconId) {
		return new NearbyItem(getPoint(lat, lon), busName, busAddress, 0, true,
				new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconId)));
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is drawn on this map.
		return false;
	}

	@Override
	protected boolean isLocationDisplayed() {
		return false;
	}

	public MapView getMapView() {
		return myMap;
	}

	public void mapBtnClick(View v) {
		// A tag that isn't a number leaves 0, which falls to the default case; tags 1 to 4 match
		// the menu filters.
		int tagNum = 0;
		try {
			tagNum = Integer.parseInt(v.getTag().toString());
		} catch (NumberFormatException n) {
			Log.e("AAPS_NBC", "Could not parse " + v.getTag());
		}
		switch (tagNum) {
			case 1: // show all
				updateLocations(MENU_SHOW_ALL);
				break;
			case 2: // show hotels
				updateLocations(MENU_SHOW_HOTELS);
				break;
			case 3: // show food
				updateLocations(MENU_SHOW_FOOD);
				break;
			case 4: // show other
				updateLocations(MENU_SHOW_OTHER);
				break;
			default:
				Log.d("AAPS_NBC", "unknown map button: " + v.getTag());
				break;
		}
	}

	public void searchNearby(View v) {
		onSearchRequested();
	}

	private void showNearbyDetail() {
		if (curPopupItem != null) {
			Intent i = new Intent(this, BusinessDetailActivity.class);
			i.setData(Uri.parse("content://nearby/view_detail?id=" + curPopupItem.getId()));
			// The tracked page uses the title with spaces as underscores, e.g. Main Street Cafe
			// gives /Nearby/Main_Street_Cafe.
			Utils.trackPageViews("/Nearby/" + curPopupItem.getTitle().replace(' ', '_'));
			startActivity(i);
		}
	}

	// will be called before any touch events are passed to myMap
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is passed on first so the map and its overlays still handle it.
		super.dispatchTouchEvent(ev);

		// Only the start of a touch hides the popup, so a gesture hides it once rather than on
		// each move event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && showingPopup) {
			popup.setVisibility(View.GONE);
			showingPopup = false;
		}

		return false;
	}

	// the business updater has finished or been cancelled
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS_NBC", "updated JSON for businesses: " + foundChanges);

		setProgressBarIndeterminateVisibility(false);

		if (foundChanges) {
			// Resetting the filter first keeps updateLocations from skipping MENU_SHOW_ALL when
			// all pins are already shown, so the new data is drawn.
			currentMenuFilter = MENU_SEARCH;
			updateLocations(MENU_SHOW_ALL);
		}
	}

	private GeoPoint getPoint(double lat, double lon) {
		// Degrees to the microdegree integers GeoPoint takes, truncated toward zero, e.g. 32.5
		// becomes 32500000 and -117.25 becomes -117250000.
		return(new GeoPoint((int)(lat*1e6), (int)(lon*1e6)));
	}

    /**
     * Fills and sizes the popup, then anchors it to point; the detail button shows only for custom
     * items with a non-zero server id.
     */
    public void showPopup(String title, String snippet, boolean isCustom, int serverId, GeoPoint point) {

    	showingPopup = true;
		popup.setVisibility(View.VISIBLE);
		TextView nameText = (TextView)popup.findViewById(R.id.bus_title);
		nameText.setText(title);
		TextView addrText = (TextView)popup.findViewById(R.id.bus_addr);
		addrText.setText(snippet);

		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setTextSize(18);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setTypeface(Typeface.DEFAULT);
		int popupWidth = this.defaultPopupWidth;
		int popupHeight = this.defaultPopupHeight;
		// Room kept for the button: 40 dp, or 60 dp when the button is shown.
		int buttonWidth = (int)(40 * screenPixScale);
		if (isCustom && serverId != 0) {
			buttonWidth = (int)(60 * screenPixScale);
			popupBtn.setVisibility(View.VISIBLE);
		} else {
			popupBtn.setVisibility(View.GONE);
		}

		// Text is measured at size 18, and the snippet at 14 only when longer than 10 characters;
		// a shorter snippet counts as width 0.
		paint.getTextBounds(title, 0, title.length(), bounds);
		int titleWidth = bounds.right;
		int subtitleWidth = 0;
		if (snippet.length() > 10) {
			paint.setTextSize(14);
			paint.getTextBounds(snippet, 0, snippet.length(), bounds);
			subtitleWidth = bounds.right;
		}
		// Width is the wider text plus the button, scaled by density; e.g. at density 1.5 with the
		// button hidden, buttonWidth is 60 and a 100-pixel title gives (100 + 60) * 1.5 = 240.
		// WRAP_CONTENT is used when both widths are equal, or when the title is 20 or less and
		// still wider than the snippet.
		if (titleWidth > 20 && titleWidth > subtitleWidth) {
			popupWidth = (int)((titleWidth + buttonWidth) * screenPixScale);
		} else if (subtitleWidth > titleWidth) {
			popupWidth = (int)((subtitleWidth + buttonWidth) * screenPixScale);
		} else {
			Log.d("AAPS_NBC", "setting map popup width to wrap");
			popupWidth = MapView.LayoutParams.WRAP_CONTENT;
		}
		// Capped 10 pixels short of the screen, e.g. 600 on a 480-wide screen becomes 470, with
		// the text views narrowed to leave room for the button; WRAP_CONTENT is negative and so
		// never capped.
		if (popupWidth > screenWidth - 10) {
			popupWidth = screenWidth - 10;
			nameText.setWidth(popupWidth - buttonWidth);
			addrText.setWidth(popupWidth - buttonWidth);
		}

		// Removed and re-added so the new width and map position take effect; BOTTOM_CENTER puts
		// the popup above the pin's point.
		myMap.removeView(popup);
		popup.setVisibility(View.VISIBLE);
		myMap.addView(popup, new MapView.LayoutParams(popupWidth,
				popupHeight, point, MapView.LayoutParams.BOTTOM_CENTER));
	}

	// Custom class to contain server id and proper marker (default or local)
	private class NearbyItem extends OverlayItem {
		/**
		 * Only custom items supply their own marker; others fall back to the overlay's default.
		 */
		private boolean isCustom = false;
		private int serverId = -1;
		private final Drawable customMarker;

		/**
		 * custMarker must be non-null, since its size is read here; its bounds are set to its
		 * intrinsic size with the origin at its top-left corner.
		 */
		public NearbyItem(GeoPoint point, String title, String snippet, int id, boolean custom, Drawable custMarker) {
			super(point, title, snippet);
			this.serverId = id;
			this.isCustom = custom;
			this.customMarker = custMarker;
	        int width = customMarker.getIntrinsicWidth();
	        int height = customMarker.getIntrinsicHeight();
	        customMarker.setBounds(0, 0, width, height);
		}

		/**
		 * Returning null makes ItemizedOverlay draw the default marker, here the red pin.
		 */
		@Override
		public Drawable getMarker(int stateBitset) {
			Drawable markerToShow = null;
			if (isCustom) {
				markerToShow = customMarker;
			}
			return markerToShow;
		}

		/**
		 * Server id of the business, or 0 for fixed items; showNearbyDetail puts it in the detail
		 * URI.
		 */
		public int getId() {
			return serverId;
		}
	}

	/**
	 * Holds the NearbyItems for one filter or single pin; added items are shown only after
	 * readyToDisplay calls populate.
	 */
	private class NearbyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<NearbyItem> items = new ArrayList<NearbyItem>();
		private Drawable marker;

		public NearbyItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			marker = defaultMarker;
		}

		@Override
		protected NearbyItem createItem(int i) {
			return(items.get(i));
		}

		@Override
		public int size() {
			return(items.size());
		}

		public void readyToDisplay() {
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	        // Drawn with shadow false whichever pass this is, then the default marker's bounds are
	        // set so its bottom centre sits on the item point.
	        super.draw(canvas, mapView, false);
	        boundCenterBottom(marker);
		}

		public void addItem(NearbyItem item) {
			items.add(item);
		}

		/**
		 * Stores the tapped item, centres the map on it and shows its popup; returning true
		 * consumes the tap.
		 */
		@Override
		protected boolean onTap(int i) {
			curPopupItem = items.get(i);
			mapController.animateTo(curPopupItem.getPoint());
			showPopup(curPopupItem.getTitle(), curPopupItem.getSnippet(), curPopupItem.isCustom, curPopupItem.serverId, curPopupItem.getPoint());
			return (true);
		}
	}

	// hides the popup
	class PopupHider implements Runnable {
		public void run() {
			// The null check covers a popup that was never inflated.
			if (popup != null) {
				popup.setVisibility(View.GONE);
				showingPopup = false;
			}
		}
	}

}
