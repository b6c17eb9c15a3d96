/*
 * Robolectric tests of the data layer: each test sets the server replies with StandIn.put, runs an
 * updater through TestEvent.fetch, and then opens the matching database through DataManager to
 * check the stored rows. They cover the full preload, how a list update inserts, changes and
 * deletes rows, what a bad reply leaves behind, skipping list items that lack fields, sponsor
 * details, and that times sent to and read from the server are in UTC whatever the default zone or
 * locale.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.PreloadActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDataTest {

	private Activity context;
	private DataManager dm;

	/**
	 * Runs before every test, so each starts from StandIn.reset and TestEvent.put and gets a fresh
	 * set-up Activity as DataManager's context.
	 */
	@Before
	public void serve() throws Exception {
		StandIn.reset();
		TestEvent.put();
		context = Robolectric.buildActivity(Activity.class).setup().get();
		dm = new DataManager(context);
	}

	@Test
	public void preloadFetchesTheWholeChainEvenWhenDetailsAreFresh() throws Exception {
		PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
		TextView text = (TextView) preload.findViewById(R.id.preloadTxt);
		preload.findViewById(R.id.preloadBtn).performClick();
		// The preload finishes after the click returns, so the test waits for the status text
		// instead of checking at once.
		StandIn.waitFor(() -> text.getText().toString().contains("all done"));

		dm.openPremiumDB();
		// Compared as a list, so the ids must also come back in ascending order.
		assertEquals(Arrays.asList(11, 12, 13), dm.getAllIDs("session", true));
		Session keynote = dm.getSession(11);
		assertEquals("<p>Welcome</p>", keynote.details);
		assertArrayEquals(new int[] {101}, keynote.speakerIds);
		assertEquals("Lab services", dm.getSponsor(31).industry);
		assertArrayEquals(new int[] {102}, dm.getSponsor(31).repIds);
		assertEquals("ann@example.com", dm.getAttendee(101).contact_info);
		assertEquals("Room 6A", dm.getLocation(1, true).title);
		// Each check opens its database and closes it with cleanUp, as the activities do.
		dm.cleanUp();

		// a second press finds every detail fresh and still runs to the end
		preload.findViewById(R.id.preloadBtn).performClick();
		// split with limit -1 keeps a trailing empty piece, so a text ending with the second "all
		// done" still splits into 3; without it "a all done b all done" would give only 2.
		StandIn.waitFor(() -> text.getText().toString().split("all done", -1).length == 3);
	}

	@Test
	public void aListUpdateMirrorsTheServerList() throws Exception {
		StandIn.put("conference-data.example/feeds.json", TestEvent.json("[{'feed':{'id':1,'url':'','category':'a','description':'one','account':'','password':''}},"
				+ "{'feed':{'id':2,'url':'','category':'b','description':'two','account':'','password':''}},"
				+ "{'feed':{'id':3,'url':'','category':'c','description':'three','account':'','password':''}}]"));
		// The first fetch stores feeds 1, 2 and 3, each with its description as details.
		assertTrue(TestEvent.fetch(DataManager::getFeedUpdater));
		// changed, listed by id only, gone
		StandIn.put("conference-data.example/feeds.json", TestEvent.json("[{'feed':{'id':1,'url':'','category':'a','description':'ONE','account':'','password':''}},"
				+ "{'feed':{'id':2}}]"));
		// Every repeat fetch in these tests comes after resetting the matching update time.
		Utils.resetUpdateTime(context, "lastFeedUpdateDate");
		assertTrue(TestEvent.fetch(DataManager::getFeedUpdater));

		dm.openDB();
		List<Feed> feeds = dm.getAllFeeds();
		// Feed 3, absent from the second list, is gone; feed 2, listed by id only, keeps "two";
		// feed 1 takes the new "ONE".
		assertEquals(2, feeds.size());
		assertEquals("ONE", dm.getFeed(1).details);
		assertEquals("two", dm.getFeed(2).details);
		dm.cleanUp();
	}

	@Test
	public void aFailedOrUnreadableReplyKeepsTheRowsAndTellsTheListener() throws Exception {
		assertTrue(TestEvent.fetch(DataManager::getBusinessUpdater));
		StandIn.put("conference-data.example/businesses.json", "<html>maintenance</html>");
		Utils.resetUpdateTime(context, "lastBusinessUpdateDate");
		// A reply that is not JSON makes the fetch return false.
		assertFalse(TestEvent.fetch(DataManager::getBusinessUpdater));
		new java.io.File(StandIn.DATA, "conference-data.example/businesses.json").delete();	// 404
		Utils.resetUpdateTime(context, "lastBusinessUpdateDate");
		assertFalse(TestEvent.fetch(DataManager::getBusinessUpdater));

		dm.openDB();
		// After both failures the two businesses from the first fetch are still stored, unchanged.
		assertEquals(2, dm.getAllBusinesses().size());
		assertEquals("Harbor Hotel", dm.getBusiness(1).title);
		dm.cleanUp();
	}

	@Test
	public void theStreamedSessionListInsertsUpdatesAndDeletes() throws Exception {
		assertTrue(TestEvent.fetch(DataManager::getSessionsUpdater));
		StandIn.put("demo.eventserver.example/sessions_json.php", TestEvent.json("[{'id':14,'long_name':'No times yet','slug':'later'},"
				+ "{'id':11,'long_name':'Keynote, moved','slug':'keynote','date':'2013-05-21','start_time':'2013-05-21T11:00:00Z',"
				+ "'end_time':'2013-05-21T12:00:00Z','room':'Room 6B','track':'education','session_type':'keynote'},{'id':13}]"));
		Utils.resetUpdateTime(context, "lastSessionUpdateDate");
		assertTrue(TestEvent.fetch(DataManager::getSessionsUpdater));

		dm.openPremiumDB();
		// Against the first fetch: 12 is deleted because the new list omits it, 14 has no times
		// and is skipped, 11 takes its new name and room, and 13, listed by id only, keeps its
		// stored name.
		assertEquals(Arrays.asList(11, 13), dm.getAllIDs("session", true));	// one missing a field is skipped
		assertEquals("Keynote, moved", dm.getSession(11).name);
		assertEquals("Room 6B", dm.getSession(11).room);
		assertEquals("Antibody Stability", dm.getSession(13).name);
		dm.cleanUp();
	}

	@Test
	public void aListItemMissingAFieldIsSkippedAndASponsorWithoutRepresentativesKeepsItsDetails() throws Exception {
		StandIn.put("demo.eventserver.example/sponsors_json.php", TestEvent.json("[{'id':33,'name':'No Slug Inc'},"
				+ "{'id':31,'name':'Acme Labs','slug':'acme','booth':'Booth 101','premium':true}]"));
		assertTrue(TestEvent.fetch(DataManager::getSponsorsUpdater));
		StandIn.put("demo.eventhost.example/sponsor_json.php/acme", TestEvent.json("{'id':31,'blurb':'<p>Assays</p>','industry':'Lab services',"
				+ "'logo_url':'https://cdn.example/acme.png','representatives':[]}"));
		dm.openPremiumDB();
		// Sponsor 33 has no slug, so it was never stored.
		assertEquals(null, dm.getSponsor(33));
		Sponsor acme = dm.getSponsor(31);
		dm.cleanUp();
		// The Sponsor read from the database supplies the slug for the detail request, and an
		// empty representatives list still lets the fetch succeed and save the industry.
		assertTrue(TestEvent.fetch(activity -> DataManager.getSponsorUpdater(activity, acme)));

		dm.openPremiumDB();
		assertEquals("Lab services", dm.getSponsor(31).industry);
		assertEquals(0, dm.getFinInterestCursor().getCount());	// the premium database has every table
		dm.cleanUp();
	}

	@Test
	public void detailRequestsAskForChangesSinceTheLastCheckInUtc() throws Exception {
		// With the default zone set away from UTC, a formatter using local time would produce a
		// different hour, so the URL suffix checks the conversion.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		long lastCheck = 1369096200000L;	// 2013-05-21 00:30 UTC
		Activity listener = Robolectric.buildActivity(TestEvent.Listener.class).setup().get();
		// jsonURL is a private field of AsyncUpdater read by reflection; renaming it breaks this
		// test.
		Field url = AsyncUpdater.class.getDeclaredField("jsonURL");
		url.setAccessible(true);
		Attendee ann = new Attendee();
		ann.userId = 101;
		ann.lastUpdateDate = lastCheck;
		AsyncUpdater attendee = DataManager.getAttendeeUpdater(listener, ann);
		assertTrue(attendee.update());
		// The attendee and session updaters both build their URL from lastUpdateDate, and both
		// must end with the same UTC time.
		assertTrue((String) url.get(attendee), ((String) url.get(attendee)).endsWith("&last_checked_at=2013-05-21T00:30:00Z"));
		Session keynote = new Session();
		keynote.slug = "keynote";
		keynote.details = "<p>Welcome</p>";
		keynote.lastUpdateDate = lastCheck;
		AsyncUpdater session = DataManager.getSessionUpdater(listener, keynote);
		assertTrue(session.update());
		assertTrue((String) url.get(session), ((String) url.get(session)).endsWith("&last_checked_at=2013-05-21T00:30:00Z"));
	}

	@Test
	public void serverTimesAreUtcTwitterDatesReadInAnyLocaleAndPdfLinksOpenInTheViewer() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		assertEquals("2013-05-21T00:30:00Z", Utils.toServerDate(1369096200000L));
		Locale locale = Locale.getDefault();
		// German day and month abbreviations differ from the English ones in the date, so the
		// parse must not rely on the default locale; the finally puts the locale back for later
		// tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(Utils.parseTwitterDate("Tue, 21 May 2013 08:00:00 +0000") != null);
		} finally {
			Locale.setDefault(locale);
		}
		// In the asserted case, a link ending in .pdf gets the document viewer's address and url=
		// put in front of it.
		assertEquals("see https://docs.google.com/viewer?url=http://abstracts.example/report.pdf",
				Utils.fixPDFlinks("see http://abstracts.example/report.pdf"));
	}
}
