package com.lormefen.swiftnav;

import static com.lormefen.swiftnav.SessionsTest.clickRow;
import static com.lormefen.swiftnav.SessionsTest.open;
import static com.lormefen.swiftnav.SessionsTest.page;
import static com.lormefen.swiftnav.SessionsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.FavoriteActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SessionDetailActivity;
import com.lormefen.swiftnav.activities.ShuttleBusActivity;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.TransitMenu;
import com.lormefen.swiftnav.activities.TransitRssActivity;
import com.lormefen.swiftnav.activities.TransportActivity;
import com.lormefen.swiftnav.activities.BusinessDetailActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.views.AdImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitTest {

	/**
	 * Two items in feed order, UA 101 then AA 20; the second has no date or guid, and the &amp;
	 * entity must reach the row as a plain &.
	 */
	static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Departures</title><link>http://conference-data.example/</link>"
			+ "<item><title>UA 101 to Denver &amp; Chicago: on time</title><link>http://conference-data.example/ua101</link>"
			+ "<description>Gate 22</description><pubDate>Tue, 21 May 2013 08:00:00 -0700</pubDate><guid>http://conference-data.example/ua101</guid></item>"
			+ "<item><title>AA 20 to Dallas: delayed</title><link>http://conference-data.example/aa20</link><description>Gate 31</description></item>"
			+ "</channel></rss>";

	@Test
	public void theTransitMenuRefreshesTheFeedsAndOpensEachRow() throws Exception {
		StandIn.reset();
		TestEvent.put();
		TransitMenu menu = open(TransitMenu.class, null);
		// Row order matters, because the clicks below go by index.
		assertEquals("[Airport Departures, Public Transit, Traffic Info, Shuttle Buses, Directions & Parking]", rows(menu).toString());
		ListView list = menu.getListView();
		// Row 3, Shuttle Buses, carries a left compound drawable.
		assertNotNull(((TextView) list.getAdapter().getView(3, null, list)).getCompoundDrawables()[0]);
		// The menu refreshes the feeds by itself; each round opens a fresh DataManager, checks for
		// the shuttle feed and closes it again with cleanUp.
		StandIn.waitFor(() -> {
			DataManager dm = new DataManager(menu);
			dm.openDB();
			boolean fetched = dm.getCategoryFeed("category_shuttle") != null;
			dm.cleanUp();
			return fetched;
		});

		// Rows 0 to 2 start intents carrying data, a content URI for the internal feed screen and
		// web addresses for the others, while rows 3 and 4 start named activities.
		String[] targets = {"content://transit/view_feed?id=airport", "http://www.sdmts.com/index.asp", "http://traffic.calit2.net/sd/1.jsp"};
		for (int row = 0; row < 3; row++) {
			clickRow(menu, row);
			// getNextStartedActivity removes the intent it returns, so each click is checked
			// against its own intent.
			assertEquals(targets[row], shadowOf(menu).getNextStartedActivity().getDataString());
		}
		clickRow(menu, 3);
		assertEquals(ShuttleBusActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		clickRow(menu, 4);
		assertEquals(TransportActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void airportDeparturesAreFetchedWholeListedSearchedAndOpened() throws Exception {
		StandIn.reset();
		StandIn.put("conference-data.example/airport.rss", RSS);
		TransitRssActivity airport = open(TransitRssActivity.class, "content://transit/view_feed?id=airport");
		StandIn.waitFor(() -> airport.getListView().getCount() == 2);
		// Each row joins title and description with |, and the items are listed in reverse of the
		// feed's order.
		assertEquals("[AA 20 to Dallas: delayed|Gate 31, UA 101 to Denver & Chicago: on time|Gate 22]", rows(airport).toString());

		// The search intent filters the list at once; the query "denver" matches only the UA 101
		// title, so case is ignored.
		airport.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "denver"));
		assertEquals(1, airport.getListView().getCount());
		// The suggestion query for "dallas" returns a row whose intent data is sent back as a VIEW
		// intent, which opens AA 20's link.
		Cursor suggestions = airport.getContentResolver().query(
				Uri.parse("content://com.lormefen.nbc_2013.SearchContentProvider/transit/search_suggest_query/dallas"), null, null, null, null);
		suggestions.moveToFirst();
		String picked = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		airport.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)));
		assertEquals("http://conference-data.example/aa20", shadowOf(airport).getNextStartedActivity().getDataString());

		// The second screen lists the items with no wait, because the first fetch left them
		// stored; row 1 is UA 101 in the listed order.
		TransitRssActivity again = open(TransitRssActivity.class, "content://transit/view_feed?id=airport");
		clickRow(again, 1);
		assertEquals("http://conference-data.example/ua101", shadowOf(again).getNextStartedActivity().getDataString());
		// Opening an item also finishes the list screen.
		assertTrue(again.isFinishing());

		// a feed with no table of alerts says why instead of crashing
		TransitRssActivity unknown = open(TransitRssActivity.class, "content://transit/view_feed?id=parking");
		// parking has no stored alerts, so the empty view must show the database error text.
		assertTrue(((TextView) unknown.findViewById(android.R.id.empty)).getText().toString().contains("no such table"));
	}

	@Test
	public void shuttleAndTransportPagesShowTheirFeedOrTheBundledPage() throws Exception {
		StandIn.reset();
		TestEvent.put();
		Activity context = Robolectric.buildActivity(Activity.class).get();
		// Built before any feed is stored, so the page falls back to the bundled asset.
		ShuttleBusActivity bundled = Robolectric.buildActivity(ShuttleBusActivity.class).setup().get();
		assertEquals("file:///android_asset/shuttle.html", shadowOf((WebView) bundled.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Runs the feed updater to its end so that the shuttle feed is in the database for the
		// next screen.
		TestEvent.fetch(DataManager::getFeedUpdater);

		ShuttleBusActivity shuttle = Robolectric.buildActivity(ShuttleBusActivity.class).setup().get();
		// With a stored feed, the page is built from the feed's HTML description plus the transit
		// stylesheet.
		String page = page(shuttle, R.id.web_view);
		assertTrue(page, page.contains("<p>Every 20 minutes</p>") && page.contains("css/transit.css"));
		TransportActivity transport = Robolectric.buildActivity(TransportActivity.class).setup().get();
		// The transport page still loads its bundled asset after the fetch.
		assertEquals("file:///android_asset/transit.html", shadowOf((WebView) transport.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	/**
	 * Presets the index of the last ad shown, builds the screen, then sends the banner a down, a
	 * one-pixel move and an up, which the tests below show it takes as a tap. The ad shown is the
	 * one after lastShown, so 0 gives ad1 and 6 gives ad7.
	 */
	static Activity tapAd(Class<? extends Activity> screen, int lastShown) throws Exception {
		Field shown = DataManager.class.getDeclaredField("mAdIdx");
		shown.setAccessible(true);
		// setInt accepts a null target only because mAdIdx is static.
		shown.setInt(null, lastShown);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		long t = SystemClock.uptimeMillis();
		View banner = activity.findViewById(R.id.banner_ad);
		banner.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		banner.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 6, 5, 0));
		banner.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 6, 5, 0));
		return activity;
	}

	static Field adBitmap() throws Exception {
		Field bitmap = AdImageView.class.getDeclaredField("adBitmap");
		bitmap.setAccessible(true);
		return bitmap;
	}

	static String adShown(Activity screen) throws Exception {
		// Robolectric's shadow bitmap keeps a description naming the resource it was decoded from,
		// which tells which ad image is loaded.
		return shadowOf((Bitmap) adBitmap().get(screen.findViewById(R.id.banner_ad))).getDescription();
	}

	@Test
	public void theBannerShowsTheNextAdAndATapOpensItsTarget() throws Exception {
		StandIn.reset();
		Activity favorites = tapAd(FavoriteActivity.class, 0);
		assertTrue(adShown(favorites), adShown(favorites).endsWith("drawable/ad1"));
		assertEquals("http://ad-one.example/bioanalytical-services.htm", shadowOf(favorites).getNextStartedActivity().getDataString());
		// Started intents are consumed as they are read, so null here shows the gesture started
		// exactly one.
		assertNull(shadowOf(favorites).getNextStartedActivity());	// one tap, one page

		Activity transit = tapAd(TransitMenu.class, 6);
		assertTrue(adShown(transit), adShown(transit).endsWith("drawable/ad7"));
		Intent session = shadowOf(transit).getNextStartedActivity();
		assertEquals(SessionDetailActivity.class.getName(), session.getComponent().getClassName());
		// Ad 7 opens a session detail screen by id instead of a web page.
		assertEquals("content://session/view_detail?id=3669", session.getDataString());

		AdImageView inCode = new AdImageView(transit);	// made in code, not from a layout
		// Drawing is what gives this view a bitmap; the assertion shows that a view built without
		// layout attributes still loads one.
		inCode.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
		assertNotNull(shadowOf((Bitmap) adBitmap().get(inCode)).getDescription());
	}

	@Test
	public void favouritesListEachKindAndOpenItsPage() throws Exception {
		// preload loads the whole event, so the empty message below can only come from having no
		// saved favourites.
		TestEvent.preload();
		FavoriteActivity empty = open(FavoriteActivity.class, null);
		assertEquals(empty.getString(R.string.list_empty_favorites), ((TextView) empty.findViewById(android.R.id.empty)).getText().toString());

		// Fetches businesses so that business 2 exists when it is saved below.
		TestEvent.fetch(DataManager::getBusinessUpdater);
		DataManager dm = new DataManager(empty);
		// Opens the premium database as well as the main one before saving; the business favourite
		// passes false where the others pass true.
		dm.openPremiumDB();
		dm.openDB();
		dm.saveFavorite("session", 12, true);
		dm.saveFavorite("attendee", 102, true);
		dm.saveFavorite("sponsor", 31, true);
		dm.saveFavorite("businesses", 2, false);
		dm.cleanUp();
		FavoriteActivity favorites = open(FavoriteActivity.class, null);
		assertEquals(4, favorites.getListView().getCount());
		// The session row drops the leading time part, "1:30 PM~", of its long name; the text
		// after | is not checked.
		assertTrue(rows(favorites).get(0), rows(favorites).get(0).startsWith("Biosimilars~Today|"));
		assertEquals("[Bob Stone|Acme Labs, Acme Labs|Booth 101, Pier Cafe|12 Pier Road]", rows(favorites).subList(1, 4).toString());

		// Each kind opens its own detail activity with a content URI of its id; sponsors use a
		// venue URI.
		Object[][] opened = {{SessionDetailActivity.class, "content://session/view_detail?id=12"},
			{PersonDetailActivity.class, "content://person/view_detail?id=102"},
			{SponsorActivity.class, "content://venue/view_detail?id=31"},
			{BusinessDetailActivity.class, "content://nearby/view_detail?id=2"}};
		for (int row = 0; row < 4; row++) {
			clickRow(favorites, row);
			Intent page = shadowOf(favorites).getNextStartedActivity();
			assertEquals(((Class<?>) opened[row][0]).getName(), page.getComponent().getClassName());
			assertEquals(opened[row][1], page.getDataString());
		}
	}
}
