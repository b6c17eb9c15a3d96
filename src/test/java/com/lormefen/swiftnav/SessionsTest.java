/*
 * Tests the session side of the app: the track menu, the session list with its day, type, track
 * and search filters, the DataManager queries behind them, poster topic filtering, session detail
 * pages with their links, favourite alarms, and notes. The static helpers open a screen from a
 * content URI, flatten list rows into text, click rows, confirm single-choice dialogs and read
 * web-view HTML, and the other test classes reuse them. Data comes from TestEvent and StandIn,
 * either preloaded or fetched with a DataManager updater passed as a method reference. The JVM's
 * default time zone is fixed before each test, because the shown dates and times depend on it.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.InfoView;
import com.lormefen.swiftnav.activities.NoteActivity;
import com.lormefen.swiftnav.activities.PapersActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SessionDetailActivity;
import com.lormefen.swiftnav.activities.SessionsActivity;
import com.lormefen.swiftnav.activities.SessionsMenuActivity;
import com.lormefen.swiftnav.activities.SvgVenueMap;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.List;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

	/** The phones are in the event's time zone; the dates and times shown rely on it. */
	@Before
	public void eventTimeZone() {
		// TimeZone.setDefault changes the zone for the whole JVM and is never restored here, so
		// later tests in the same run inherit it.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
	}

	static <T extends Activity> T open(Class<T> screen, String uri) {
		Intent intent = new Intent();
		// The component is named with the application package, which differs from the Java package
		// of the activity classes.
		intent.setClassName("com.lormefen.nbc_2013", screen.getName());
		// A null uri leaves the intent without data, for screens that open with none.
		if (uri != null) {
			intent.setData(Uri.parse(uri));
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The text of each row of a list screen. */
	static List<String> rows(ListActivity screen) {
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with a null convertView inflates a fresh row each time, so no two rows share
			// a view.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String texts(View view) {
		if (view instanceof TextView) {
			// Hidden text views count as empty, so a row lists only the text a user can see.
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder out = new StringBuilder();
		// Walks the children depth first. A view that is neither a TextView nor a ViewGroup adds
		// nothing.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			String text = texts(((android.view.ViewGroup) view).getChildAt(i));
			// A bar goes only between two non-empty texts. For example, children with texts A,
			// empty and B give "A|B", and a leading empty text adds no bar.
			out.append(out.length() > 0 && text.length() > 0 ? "|" : "").append(text);
		}
		return out.toString();
	}

	static void clickRow(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// performItemClick calls the list's item listener with the row's adapter id, as a real tap
		// would, without needing a layout pass.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Picks an item of the latest single-choice dialog and confirms it. */
	static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem selects the choice, the positive button applies it, and idling runs the
		// posted work so the list is reloaded before the caller checks it.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String page(Activity screen, int webViewId) {
		// Returns the HTML last passed to loadDataWithBaseURL. A page loaded by URL is not seen
		// here.
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theTrackMenuFetchesAndOpensTracks() throws Exception {
		StandIn.reset();
		TestEvent.put();
		SessionsMenuActivity menu = open(SessionsMenuActivity.class, null);
		// The tracks are fetched asynchronously, and four rows mean the fetch has filled the menu.
		StandIn.waitFor(() -> menu.getListView().getCount() == 4);
		assertEquals("[Education, Posters, Symposia, View All]", rows(menu).toString());

		// The first track opens the sessions list with its slug in the data URI, while the poster
		// track opens the papers screen.
		clickRow(menu, 0);
		Intent track = shadowOf(menu).getNextStartedActivity();
		assertEquals(SessionsActivity.class.getName(), track.getComponent().getClassName());
		assertEquals("content://sessions/view_track?title=education", track.getDataString());
		clickRow(menu, 1);
		assertEquals(PapersActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		shadowOf(menu).clickMenuItem(R.id.session_help_menu);
		Intent help = shadowOf(menu).getNextStartedActivity();
		assertEquals("content://info/help_sessions.html", help.getDataString());
		// The help intent is fed to the info screen, which turns the page name into an asset URL.
		InfoView info = Robolectric.buildActivity(InfoView.class, help).setup().get();
		assertEquals("file:///android_asset/help_sessions.html", shadowOf((WebView) info.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void theSessionListGroupsByDayFiltersSearchesAndOpensASession() throws Exception {
		TestEvent.preload();
		// Tracks are fetched so that the track filter and the track dialog have entries.
		TestEvent.fetch(DataManager::getTracksUpdater);
		SessionsActivity list = open(SessionsActivity.class, "content://sessions/view_track?title=view_all");
		List<String> rows = rows(list);
		assertEquals(2, rows.size());
		// Rows are grouped by day, so each row text begins with its day header.
		assertTrue(rows.get(0), rows.get(0).startsWith("May 21, 2013|"));
		// "1:30 PM~Biosimilars~Today": its own end time, then the rest of the title
		assertTrue(rows.get(1), rows.get(1).startsWith("May 22, 2013|") && rows.get(1).endsWith(" - 1:30 PM|Biosimilars~Today"));

		// Each filter opens a single-choice dialog, and choose applies the picked item to the
		// list.
		list.findViewById(R.id.type_button).performClick();
		choose(1);	// keynote
		assertEquals(1, list.getListView().getCount());
		list.findViewById(R.id.type_button).performClick();
		choose(0);	// all types
		list.findViewById(R.id.time_button).performClick();
		choose(2);	// the first day
		assertEquals(1, list.getListView().getCount());
		assertTrue(rows(list).get(0).endsWith("Opening Keynote"));

		EditText search = (EditText) list.findViewById(R.id.search_box);
		search.setText("biosim");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(0, list.getListView().getCount());	// the first day still applies

		list.findViewById(R.id.track_button).performClick();
		assertArrayEquals(new CharSequence[] {"Education", "Posters", "Symposia", "View All"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		choose(2);	// symposia, with its child tracks
		list.findViewById(R.id.time_button).performClick();
		choose(0);	// all days
		assertEquals(1, list.getListView().getCount());
		clickRow(list, 0);
		assertEquals("content://session/view_detail?id=12", shadowOf(list).getNextStartedActivity().getDataString());

		// a load that fails holds no closed cursor
		SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("premium.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Renaming the sessions table under the running screen makes the next query fail. The
		// adapter must then hold either no cursor or one that is still open.
		db.execSQL("ALTER TABLE " + DataManager.TABLE_SESSIONS + " RENAME TO gone");
		db.close();
		// Pressing enter again reruns the load against the renamed table.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Cursor kept = ((CursorAdapter) list.getListAdapter()).getCursor();
		assertTrue(kept == null || !kept.isClosed());
	}

	@Test
	public void dayValuesSelectAllDaysNowOrTheNthDay() throws Exception {
		TestEvent.preload();
		TestEvent.fetch(DataManager::getTracksUpdater);
		DataManager dm = new DataManager(Robolectric.buildActivity(Activity.class).get());
		dm.openPremiumDB();
		// The day value -1 selects every day, giving 3 sessions. Values 1 and 2 select the first
		// and second day, giving 1 + 2 = 3, and 3 is past the last day, giving 0.
		assertEquals(3, dm.getSessionsCursor("view_all", "", -1, "").getCount());
		assertEquals(1, dm.getSessionsCursor("view_all", "", 1, "").getCount());
		assertEquals(2, dm.getSessionsCursor("view_all", "", 2, "").getCount());
		assertEquals(1, dm.getSessionsCursor("symposia", "", 2, "").getCount());	// a track takes its children
		assertEquals(0, dm.getSessionsCursor("view_all", "", 3, "").getCount());
		assertEquals(0, dm.getSessionsCursor("view_all", "", 0, "").getCount());	// nothing runs now
		// Papers take the same day values as sessions.
		assertEquals(1, dm.getPapersCursor("view_all", "", -1, "").getCount());
		assertEquals(1, dm.getPapersCursor("view_all", "", 2, "").getCount());
		assertEquals(0, dm.getPapersCursor("view_all", "", 0, "").getCount());	// for posters 0 is May 20
		dm.cleanUp();

		// the track lists start with the first track
		assertArrayEquals(new CharSequence[] {"Education", "Posters", "Symposia", "View All"}, dm.getTracksArray(null, ""));
		// The slug array matches the title array index for index, so a dialog position maps
		// straight to a slug.
		assertArrayEquals(new CharSequence[] {"education", "poster", "symposia", "view_all"}, dm.getTrackSlugsArray(null, "", false));
	}

	@Test
	public void postersFilterByTopicAndTheSubTopicsOfTheCurrentTopic() throws Exception {
		TestEvent.preload();
		PapersActivity papers = open(PapersActivity.class, "content://sessions/view_track?title=poster");
		// The poster track starts with one paper before any topic filter is applied.
		assertEquals(1, papers.getListView().getCount());

		papers.findViewById(R.id.track_button).performClick();
		choose(3);	// biotechnology, c_
		papers.findViewById(R.id.type_button).performClick();
		// After a topic is picked, the sub-topic list is rebuilt for that topic.
		assertEquals("Biosimilars", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
		choose(5);	// monoclonal antibody, c_06
		assertEquals(1, papers.getListView().getCount());

		papers.findViewById(R.id.track_button).performClick();
		choose(1);	// analytical sciences, a_
		assertEquals(0, papers.getListView().getCount());	// without the sub-topic of biotechnology
		papers.findViewById(R.id.type_button).performClick();
		// The sub-topic list is rebuilt again for the newly chosen topic.
		assertEquals("Biomarkers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		choose(0);	// a_01
		assertEquals(0, papers.getListView().getCount());
	}

	@Test
	public void theSessionPageRefreshesItsDetailsAndFollowsItsLinks() throws Exception {
		StandIn.reset();
		TestEvent.put();
		TestEvent.fetch(DataManager::getSessionsUpdater);
		TestEvent.fetch(DataManager::getAttendeesUpdater);
		TestEvent.fetch(DataManager::getPremiumLocationsUpdater);
		SessionDetailActivity detail = open(SessionDetailActivity.class, "content://session/view_detail?id=11");
		StandIn.waitFor(() -> page(detail, R.id.web_view).contains("Welcome"));
		String page = page(detail, R.id.web_view);
		// The page links the speaker through an attendee link that carries id and name, and the
		// room through a venue-map link.
		assertTrue(page, page.contains("<h2>Opening Keynote</h2>") && page.contains("swift://attendee?id=101&name=Ann_Lee")
				&& page.contains("swift://venue_map?room=Room 6A"));

		WebView web = (WebView) detail.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "swift://attendee?id=101&name=Ann_Lee");
		Intent person = shadowOf(detail).getNextStartedActivity();
		assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("content://person/view_detail?id=101", person.getDataString());
		// The encoded space in the room name is decoded before the room is looked up. The venue
		// map then opens at that room's floor and coordinates.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "swift://venue_map?room=Room%206A");
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(SvgVenueMap.class.getName(), map.getComponent().getClassName());
		assertEquals("content://venue/view_pin?floor=0&x=200&y=150", map.getDataString());
		// A mailto link opens a chooser that wraps an email intent with the address in
		// EXTRA_EMAIL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ann@example.com");
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertArrayEquals(new String[] {"ann@example.com"}, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aFavouriteRingsTheChosenTimeBeforeTheSessionStarts() throws Exception {
		TestEvent.preload();
		// A single session in a far future year is served, so the alarm time lies in the future.
		StandIn.put("demo.eventserver.example/sessions_json.php", TestEvent.json("[{'id':12,'long_name':'1:30 PM~Biosimilars~Today',"
				+ "'slug':'biosimilars','date':'2099-05-22','start_time':'2099-05-22T13:00:00Z','end_time':'2099-05-22T14:30:00Z'}]"));
		// Clearing the stored update time makes the next fetch download sessions again rather than
		// skip the update.
		Utils.resetUpdateTime(RuntimeEnvironment.getApplication(), "lastSessionUpdateDate");
		TestEvent.fetch(DataManager::getSessionsUpdater);	// the session is still to come
		SessionDetailActivity detail = open(SessionDetailActivity.class, "content://session/view_detail?id=12");
		assertTrue(page(detail, R.id.web_view).contains("<h2>Biosimilars~Today</h2>"));
		detail.findViewById(R.id.favorite_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);	// 15 minutes before
		// The choice is handled through the main looper, so idling lets the favourite and the
		// alarm be saved before they are checked.
		shadowOf(Looper.getMainLooper()).idle();

		DataManager dm = new DataManager(detail);
		dm.openPremiumDB();
		Session session = dm.getSession(12);
		dm.cleanUp();
		assertTrue(session.favorite);
		AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Worked out: 15 × 60 × 1000 = 900000 ms, so the alarm fires 900000 ms before the stored
		// start time.
		assertEquals(session.startTime - 15 * 60 * 1000L, alarm.getTriggerAtMs());

		// The pending intent's saved intent is handed to AlarmReceiver by hand, to check the
		// notification it posts.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AlarmReceiver().onReceive(detail, fired);
		NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// The text is read from the notification's extras under the standard text key.
		assertEquals("Session notification", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void aNoteIsSavedAndShownOnTheSessionPage() throws Exception {
		TestEvent.preload();
		// Session 99 is not in the preloaded data.
		SessionDetailActivity missing = open(SessionDetailActivity.class, "content://session/view_detail?id=99");
		missing.findViewById(R.id.note_button).performClick();	// no session, no note
		assertEquals(null, shadowOf(missing).getNextStartedActivity());

		SessionDetailActivity detail = open(SessionDetailActivity.class, "content://session/view_detail?id=11");
		detail.findViewById(R.id.note_button).performClick();
		Intent takeNote = shadowOf(detail).getNextStartedActivity();
		assertEquals("content://note/save_note?type=session&id=11", takeNote.getDataString());

		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, takeNote).setup().get();
		// Sending with an empty note keeps the note screen open.
		note.findViewById(R.id.send_button).performClick();
		assertFalse(note.isFinishing());	// an empty note saves nothing
		((EditText) note.findViewById(R.id.note)).setText("Ask about assay drift");
		note.findViewById(R.id.send_button).performClick();
		assertTrue(note.isFinishing());
		// The note screen reports RESULT_OK, which the detail screen uses to refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());

		// Passing the result back to the detail screen makes it rebuild its page with the saved
		// note.
		shadowOf(detail).receiveResult(takeNote, Activity.RESULT_OK, null);
		assertTrue(page(detail, R.id.web_view).contains("<div class=\"note\">Ask about assay drift</div>"));
		DataManager dm = new DataManager(detail);
		dm.openPremiumDB();
		// Exactly one note is stored for session 11, so the two send clicks saved only once.
		assertEquals(1, dm.getNotes("session", 11).size());
		dm.cleanUp();
	}
}
