package com.lormefen.swiftnav;

import static com.lormefen.swiftnav.PeopleTest.message;
import static com.lormefen.swiftnav.SessionsTest.open;
import static com.lormefen.swiftnav.SessionsTest.page;
import static com.lormefen.swiftnav.SessionsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.SendMessageActivity;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.SvgVenueMap;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;

import it.sephiroth.android.library.imagezoom.SvgImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VenueTest {

	/**
	 * One view serves every floor and only its drawable changes, which the tests compare by
	 * identity.
	 */
	static SvgImageViewTouch floorMap(Activity venue) {
		return (SvgImageViewTouch) venue.findViewById(R.id.venue_map);
	}

	/**
	 * Builds one MotionEvent from flat x, y pairs: one finger pointer per pair, with ids 0, 1, …
	 * in order. An odd count drops the last value. For example, touch(t, t + 10, action, 100, 200,
	 * 400, 200) gives pointer 0 at (100, 200) and pointer 1 at (400, 200).
	 */
	static MotionEvent touch(long down, long at, int action, float... xy) {
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event of one gesture must carry the same down time, as the tests pass it. The
		// remaining arguments mean no meta or button state, a precision of 1, and no device, edge
		// flags, source or flags.
		return MotionEvent.obtain(down, at, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theFloorMapShowsAPinnedFloorKeepsItAndChangesFloors() throws Exception {
		StandIn.reset();
		ActivityController<SvgVenueMap> screen = Robolectric.buildActivity(SvgVenueMap.class,
				new Intent().setData(Uri.parse("content://venue/view_pin?floor=0&x=200&y=150"))).setup();
		SvgVenueMap venue = screen.get();
		Drawable shown = floorMap(venue).getDrawable();
		// A pinned floor is a two-layer drawable: the plan's picture underneath and the pin, as an
		// InsetDrawable, on top.
		assertTrue(shown instanceof LayerDrawable);
		assertTrue(((LayerDrawable) shown).getDrawable(0) instanceof PictureDrawable);
		Rect pinAt = new Rect();
		((InsetDrawable) ((LayerDrawable) shown).getDrawable(1)).getPadding(pinAt);
		// An InsetDrawable reports its insets as padding. So left and top are the pin's place from
		// the URI, 200 and 150, and the right and bottom insets are 1200 - 200 - 19 = 981 and 550
		// - 150 - 21 = 379.
		assertEquals(new Rect(200, 150, 1200 - 200 - 19, 550 - 150 - 21), pinAt);
		assertEquals(4f, floorMap(venue).getScale(), 0.001f);	// zoomed to the pin

		// A pause and resume must not rebuild the map: the next check compares the very same
		// drawable object.
		screen.pause().resume();
		assertTrue(floorMap(venue).getDrawable() == shown);	// a resume keeps the floor

		// Choosing a floor by button drops the pin, leaving a bare picture rather than the layered
		// one.
		venue.showFloor1(null);
		assertTrue(floorMap(venue).getDrawable() instanceof PictureDrawable);
		// The new pin intent is only checked after the following pause and resume.
		venue.onNewIntent(new Intent().setData(Uri.parse("content://venue/view_pin?floor=3&x=10&y=10")));
		screen.pause().resume();
		assertNull(floorMap(venue).getDrawable());	// floor 3 has no plan: no other floor's plan or pin

		// The search button leads to venue search, checked by the class of the next started
		// activity.
		venue.searchVenue(null);
		assertEquals(SearchVenueActivity.class.getName(), shadowOf(venue).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPinchAndADoubleTapZoomTheFloorMap() throws Exception {
		StandIn.reset();
		SvgVenueMap venue = Robolectric.buildActivity(SvgVenueMap.class).setup().get();
		SvgImageViewTouch map = floorMap(venue);
		Drawable plan = map.getDrawable();
		assertTrue(plan instanceof PictureDrawable);	// opened with no floor asked for, it shows a plan
		venue.showFloor0(null);
		assertTrue(map.getDrawable() == plan);	// the first floor's, behind "Floor 1"
		// t is the down time shared by the pinch. Each event is stamped 10 ms after the one
		// before.
		long t = SystemClock.uptimeMillis();
		map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200));
		// POINTER_DOWN carries the index of the finger going down in its upper bits; shifting 1 by
		// ACTION_POINTER_INDEX_SHIFT names pointer 1, the finger at (400, 200).
		map.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 400, 200));
		map.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 450, 200));	// the pinch begins
		// The fingers are now 600 apart against 400 when the pinch began, so the expected factor
		// is 600 / 400 = 1.5. The first gap of 300, before the pinch began, does not count.
		map.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 0, 200, 600, 200));
		// Pointer 1 lifts first, and then pointer 0 ends the gesture with ACTION_UP.
		map.onTouchEvent(touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 600, 200));
		map.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 0, 200));
		assertEquals(1.5f, map.getScale(), 0.01f);	// the pinch starts from the scale shown

		// A fresh down time starts a new gesture, so the taps are not read as part of the pinch.
		t = SystemClock.uptimeMillis();
		map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 150, 150));
		map.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 150, 150));
		// The second tap goes down 100 ms after the first lifted and 150 ms after it went down,
		// inside Android's default 300 ms double-tap timeout.
		map.onTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 150, 150));
		map.onTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, 150, 150));
		assertEquals(2f, map.getScale(), 0.01f);	// one step up
	}

	@Test
	public void venueSearchListsSponsorsAndRoomsAndOpensThem() throws Exception {
		TestEvent.preload();
		ActivityController<SearchVenueActivity> screen = Robolectric.buildActivity(SearchVenueActivity.class).setup();
		SearchVenueActivity search = screen.get();
		assertEquals("[Acme Labs|Booth 101, Beta Instruments|Booth 102, Booth 102, Room 6A]", rows(search).toString());
		// The first cursor is kept so the test can check that the filter let go of it.
		Cursor all = ((CursorAdapter) search.getListAdapter()).getCursor();
		((EditText) search.findViewById(R.id.attendee_search_text)).setText("acme");
		assertEquals(1, search.getListView().getCount());
		assertTrue(all.isClosed());	// each keystroke lets go of the list before
		((EditText) search.findViewById(R.id.attendee_search_text)).setText("");

		// The filter was cleared above, so rows 0, 1 and 3 index the full four-row list again.
		ListView list = search.getListView();
		View acme = list.getAdapter().getView(0, null, list);
		((View) acme.findViewById(R.id.title_label).getParent()).performClick();
		// The two sponsors open differently: Acme's row goes to its detail page, id 31, and Beta's
		// row to a pin on floor 1 at (900, 400).
		assertEquals("content://venue/view_detail?id=31", shadowOf(search).getNextStartedActivity().getDataString());
		View beta = list.getAdapter().getView(1, null, list);
		((View) beta.findViewById(R.id.title_label).getParent()).performClick();
		assertEquals("content://venue/view_pin?floor=1&x=900&y=400", shadowOf(search).getNextStartedActivity().getDataString());
		// Row 3 is Room 6A; its red pin opens floor 0 at (200, 150), the same pin the floor-map
		// test shows.
		list.getAdapter().getView(3, null, list).findViewById(R.id.red_pin).performClick();
		assertEquals("content://venue/view_pin?floor=0&x=200&y=150", shadowOf(search).getNextStartedActivity().getDataString());

		// The cursor in use when the screen is destroyed must be closed by the destroy itself.
		Cursor last = ((CursorAdapter) search.getListAdapter()).getCursor();
		screen.pause().stop().destroy();
		assertTrue(last.isClosed());

		// A new screen is needed, because the one above was destroyed.
		search = open(SearchVenueActivity.class, null);
		// A search intent arriving at a running screen narrows the list by its query: "room"
		// leaves only Room 6A.
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "room"));
		assertEquals("[Room 6A]", rows(search).toString());

		Cursor suggestions = search.getContentResolver().query(
				Uri.parse("content://com.lormefen.nbc_2013.SearchContentProvider/sponsor/search_suggest_query/beta"), null, null, null, null);
		suggestions.moveToFirst();
		// The suggestion's intent data is only the sponsor id, here 32 for Beta.
		String picked = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals("32", picked);
		search.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)));
		// Viewing that id opens the same pin as tapping Beta's row did.
		assertEquals("content://venue/view_pin?floor=1&x=900&y=400", shadowOf(search).getNextStartedActivity().getDataString());
		search = open(SearchVenueActivity.class, null);
		search.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("99")));	// a sponsor not stored
		assertTrue(search.isFinishing());
	}

	@Test
	public void theSponsorPageShowsTheSponsorKeepsItAndSendsRequests() throws Exception {
		TestEvent.preload();
		// Sponsor 31 is Acme Labs, the first row of venue search.
		SponsorActivity sponsor = open(SponsorActivity.class, "content://venue/view_detail?id=31");
		String page = page(sponsor, R.id.web_view);
		// page is also the assertion message, so a failure prints the whole HTML.
		assertTrue(page, page.contains("<h2>Acme Labs</h2>") && page.contains("Booth 101") && page.contains("Lab services")
				&& page.contains("<p>Assays</p>") && page.contains("href=\"http://acme.example\""));

		// The favourite is confirmed by a dialog and written to the premium database, which a
		// separate DataManager reads back below.
		sponsor.saveFavorite(sponsor.findViewById(R.id.favorite_button));
		assertEquals(sponsor.getString(R.string.add_favorite_sponsor_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
		DataManager dm = new DataManager(sponsor);
		// The premium database must be opened before getSponsor can read the flag back.
		dm.openPremiumDB();
		assertTrue(dm.getSponsor(31).favorite);
		dm.cleanUp();

		// Both requests go to SendMessageActivity, with the sponsor id and a type of req_meeting
		// or req_literature in the URI.
		sponsor.requestMeeting(null);
		Intent meeting = shadowOf(sponsor).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), meeting.getComponent().getClassName());
		assertEquals("content://sponsor/send_msg?id=31&type=req_meeting", meeting.getDataString());
		sponsor.requestLiterature(null);
		assertEquals("content://sponsor/send_msg?id=31&type=req_literature", shadowOf(sponsor).getNextStartedActivity().getDataString());
	}

	@Test
	public void aRequestIsPostedAndStoredOrRefused() throws Exception {
		StandIn.reset();
		Intent literature = new Intent().setData(Uri.parse("content://sponsor/send_msg?id=31&type=req_literature"));
		SendMessageActivity notLoggedIn = Robolectric.buildActivity(SendMessageActivity.class, literature).setup().get();
		// No user is saved after the reset, so sending is refused with the error dialog at once,
		// without a wait.
		notLoggedIn.findViewById(R.id.send_button).performClick();
		assertEquals(notLoggedIn.getString(R.string.dialog_msg_error), message(ShadowAlertDialog.getLatestAlertDialog()));

		// The e-mail saved here is what the stored message must later name as its sender.
		EventDataManager.saveUserAndPassword(notLoggedIn, "ann@example.com", "nopass", "0", 3);
		SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, literature).setup().get();
		EditText text = (EditText) send.findViewById(R.id.message);
		// The literature type pre-fills the message with this sentence and a trailing space.
		assertEquals("Please send literature on the following topics ", text.getText().toString());
		// Text of spaces only counts as empty: it must bring the error dialog and keep the screen
		// open.
		text.setText("   ");
		send.findViewById(R.id.send_button).performClick();
		StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(send.getString(R.string.dialog_msg_error)) && !send.isFinishing());

		text.setText("Please send literature on assays");
		send.findViewById(R.id.send_button).performClick();
		// A valid send finishes the screen, and only then is the stored message read.
		StandIn.waitFor(send::isFinishing);
		String stored = StandIn.read("messages.json");
		// The stored type is "literature", not the URI's "req_literature", and the sponsor id is
		// stored as slug "31".
		assertTrue(stored, stored.contains("\"msg\":\"Please send literature on assays\"") && stored.contains("\"slug\":\"31\"")
				&& stored.contains("\"type\":\"literature\"") && stored.contains("\"sender\":\"ann@example.com\""));

		SendMessageActivity offline = Robolectric.buildActivity(SendMessageActivity.class, literature).setup().get();
		// With no active network the refusal is immediate, so the dialog is checked without
		// waiting.
		shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		offline.findViewById(R.id.send_button).performClick();
		assertEquals(offline.getString(R.string.dialog_offline_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
