/*
 * Tests the nearby-businesses map screen under Robolectric. Before each test, StandIn and
 * TestEvent set up the data, the map activity is built, and the test waits until the map's last
 * overlay holds three pins. The tests then filter pins by category, tap a pin to reach its
 * balloon, detail page and favourite button, and search through onNewIntent and the suggestion
 * content provider. Pins are read back as titles from the overlay, and dialog messages, page HTML
 * and list rows are read through helpers shared with PeopleTest and SessionsTest.
 */
package com.lormefen.swiftnav;

import static com.lormefen.swiftnav.PeopleTest.message;
import static com.lormefen.swiftnav.SessionsTest.page;
import static com.lormefen.swiftnav.SessionsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.BusinessDetailActivity;
import com.lormefen.swiftnav.activities.FavoriteActivity;
import com.lormefen.swiftnav.activities.NearbyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	private NearbyActivity nearby;
	private MapView map;

	@Before
	public void openTheMap() throws Exception {
		StandIn.reset();
		TestEvent.put();
		nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		map = (MapView) nearby.findViewById(R.id.nearby_map_view);
		// Pins arrive asynchronously, so assertions made before this wait could see a partly
		// loaded overlay.
		StandIn.waitFor(() -> pins().size() == 3);	// two businesses and the venue
	}

	@SuppressWarnings("unchecked")
	private List<OverlayItem> pins() {
		// The pin overlay is assumed to be the last overlay on the map. An overlay added after it
		// would make this cast fail or return the wrong items.
		ItemizedOverlay<OverlayItem> pins = (ItemizedOverlay<OverlayItem>) map.getOverlays().get(map.getOverlays().size() - 1);
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		// ItemizedOverlay exposes its items only by index, so they are copied into a list that
		// callers can compare as a whole.
		for (int i = 0; i < pins.size(); i++) {
			items.add(pins.getItem(i));
		}
		return items;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (OverlayItem pin : pins()) {
			titles.add(pin.getTitle());
		}
		return titles;
	}

	@Test
	public void theMapShowsTheFetchedBusinessesAndFiltersThem() {
		assertEquals("[Harbor Hotel, Pier Cafe, Sheraton San Diego]", titles().toString());
		// getMarker(0) returns the drawable set on the item itself, so non-null means the item has
		// its own marker and null means it uses the overlay's default.
		assertNotNull(pins().get(0).getMarker(0));	// premium: the purple pin
		assertNull(pins().get(1).getMarker(0));	// the map's red pin

		// Category buttons are looked up by tag string. Tag 2 keeps only hotels, and the venue pin
		// stays in every filtered view.
		View hotels = nearby.getWindow().getDecorView().findViewWithTag("2");
		hotels.performClick();
		assertEquals("[Harbor Hotel, Sheraton San Diego]", titles().toString());
		// The options menu applies the same filter as the tagged buttons, here switching to food.
		shadowOf(nearby).clickMenuItem(R.id.maps_menu_food);
		assertEquals("[Pier Cafe, Sheraton San Diego]", titles().toString());
		// Tag 1 brings back every category, which shows as the pin count returning to three.
		nearby.getWindow().getDecorView().findViewWithTag("1").performClick();
		assertEquals(3, pins().size());
	}

	@Test
	public void aTappedPinShowsItsBalloonThenItsPageWhichKeepsItAsAFavourite() throws Exception {
		// The projection turns the first business's coordinates into screen pixels, so the tap
		// lands on that pin whatever the current zoom.
		Point harbor = map.getProjection().toPixels(new GeoPoint(32726200, -117195100), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up event at the same point, 50 ms apart, form one tap. Both must pass
		// through dispatchTouchEvent for the overlay to see the whole gesture.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, harbor.x, harbor.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, harbor.x, harbor.y, 0));
		// Once the tap is handled, the balloon is the map's first child view.
		View balloon = map.getChildAt(0);
		assertEquals("Harbor Hotel", ((TextView) balloon.findViewById(R.id.bus_title)).getText().toString());
		assertEquals("1 Harbor Drive", ((TextView) balloon.findViewById(R.id.bus_addr)).getText().toString());
		balloon.findViewById(R.id.bus_detail_button).performClick();
		Intent detail = shadowOf(nearby).getNextStartedActivity();
		// The business id travels in the data URI, and the detail activity below is built straight
		// from this intent.
		assertEquals("content://nearby/view_detail?id=1", detail.getDataString());

		BusinessDetailActivity business = Robolectric.buildActivity(BusinessDetailActivity.class, detail).setup().get();
		String page = page(business, R.id.web_view);
		assertTrue(page, page.contains("<h2>Harbor Hotel</h2>") && page.contains("1 Harbor Drive") && page.contains("<p>Hotel</p>") && page.contains("hotel"));
		business.findViewById(R.id.favorite_button).performClick();
		// The favourite confirmation is posted to the main looper, so the looper is idled before
		// the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(business.getString(R.string.add_favorite_business_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		assertEquals("[Harbor Hotel|1 Harbor Drive]", rows(favorites).toString());
	}

	@Test
	public void aSearchListsTheMatchesAndARowShowsJustThatBusiness() throws Exception {
		// onNewIntent delivers the search to the running activity rather than building a new one.
		nearby.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pier"));
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, results.getListView().getCount());
		shadowOf(results).clickOnItem(0);
		Intent pin = shadowOf(nearby).getNextStartedActivity();
		// Only the leading digits of each coordinate are fixed, and the last two may be any
		// digits, so small rounding in the stored values does not fail the match.
		assertTrue(pin.getDataString(), pin.getDataString().matches("content://nearby/view_pin\\?id=2&lat=327280\\d\\d&long=-1171988\\d\\d"));
		// Feeding the view-pin intent back into the same activity narrows the map to that one pin.
		nearby.onNewIntent(pin);
		assertEquals("[Pier Cafe]", titles().toString());

		// Suggestions are read straight from the provider. The intent data and data id columns are
		// joined with a slash, as the search framework appends the id to the data.
		Cursor suggestions = nearby.getContentResolver().query(
				Uri.parse("content://com.lormefen.nbc_2013.SearchContentProvider/nearby/search_suggest_query/harbor"), null, null, null, null);
		suggestions.moveToFirst();
		String picked = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
				+ "/" + suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		nearby.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)));
		// The view intent makes the activity start a second intent, and delivering that one back
		// leaves only the matching pin.
		nearby.onNewIntent(shadowOf(nearby).getNextStartedActivity());
		assertEquals("[Harbor Hotel]", titles().toString());
	}
}
