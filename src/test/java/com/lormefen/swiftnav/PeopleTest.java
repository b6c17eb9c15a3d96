/*
 * Tests the attendee side of the app: the Network Me tabs, event login, profile editing and
 * saving, the Facebook fill-in, the people and speaker lists, person detail pages, and the simple
 * attendee list with its guest login. Most tests begin from TestEvent.preload or from
 * StandIn.reset with TestEvent.put, and store a login through EventDataManager. Server replies are
 * asynchronous, so results are awaited with StandIn.waitFor before being asserted. The static
 * helpers, for logging in, reading dialog text, loading a stored attendee, reading a tab's intent,
 * serving a photo and checking recycled rows, are shared with NearbyTest.
 */
package com.lormefen.swiftnav;

import static com.lormefen.swiftnav.SessionsTest.clickRow;
import static com.lormefen.swiftnav.SessionsTest.open;
import static com.lormefen.swiftnav.SessionsTest.page;
import static com.lormefen.swiftnav.SessionsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.EditProfileActivity;
import com.lormefen.swiftnav.activities.LoginActivity;
import com.lormefen.swiftnav.activities.NetworkMeTabActivity;
import com.lormefen.swiftnav.activities.PeopleActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SessionDetailActivity;
import com.lormefen.swiftnav.activities.SimpleAttendeeListActivity;
import com.lormefen.swiftnav.activities.SimpleLoginActivity;
import com.lormefen.swiftnav.activities.SpeakersActivity;
import com.lormefen.swiftnav.activities.TwitterActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	static void logIn(Activity context, String password) {
		// Stores a login whose user id is 101, which the profile screens treat as the logged-in
		// attendee. The password decides whether server checks pass. The last argument, 3, is the
		// same one every userId and password lookup in this class uses.
		EventDataManager.saveUserAndPassword(context, "ann@example.com", password, "101", 3);
	}

	static String message(AlertDialog dialog) {
		// A null dialog gives an empty string, so waitFor predicates can compare text before any
		// dialog has been shown, with no null check.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	static Attendee stored(Activity context, int id) {
		// Opens the premium database, reads one attendee and closes the database again, so each
		// call leaves no connection open.
		DataManager dm = new DataManager(context);
		dm.openPremiumDB();
		Attendee attendee = dm.getAttendee(id);
		dm.cleanUp();
		return attendee;
	}

	/** The screen the tab shows, as Robolectric's TabHost keeps it. */
	static Intent tab(NetworkMeTabActivity tabs, String tag) {
		// The inner shadowOf unwraps the TabHost to find the spec by tag, and the outer one
		// unwraps that spec to read the intent it holds as content.
		return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Ann's photo, served by the stand-in server; nothing has cached it yet. */
	static void giveAnnAPhoto(Activity context) throws Exception {
		// The file goes under StandIn.DATA at a path that repeats the host and path of the photo
		// URL set below. The stored attendee row is then pointed at that URL so the list adapters
		// fetch it.
		File photo = new File(StandIn.DATA, "demo.conference.example/photos/ann.png");
		// mkdirs creates the missing directory. Files.copy without a replace option throws if the
		// target exists, so a second call without clearing the directory fails.
		photo.getParentFile().mkdirs();
		Files.copy(new File("src/main/assets/images/person_80.png").toPath(), photo.toPath());
		DataManager dm = new DataManager(context);
		dm.openPremiumDB();
		Attendee ann = dm.getAttendee(101);
		ann.photo_url = "http://demo.conference.example/photos/ann.png";
		dm.updateAttendee(ann);
		dm.cleanUp();
	}

	/** A row bound to Ann, then reused for the next person while her photo downloads. */
	static void assertRowReusedBeforeItsPhotoArrivesKeepsItsPicture(ListActivity screen) throws Exception {
		CursorAdapter adapter = (CursorAdapter) screen.getListAdapter();
		Cursor cursor = adapter.getCursor();
		// Two separate views are used. row is bound twice to imitate recycling, and probe only
		// polls the photo cache so that row is never touched by the polling.
		View row = adapter.newView(screen, cursor, screen.getListView());
		View probe = adapter.newView(screen, cursor, screen.getListView());
		cursor.moveToPosition(0);
		// Binding position 0 and then position 1 into the same view starts the first attendee's
		// download and reuses the view before it ends. The drawable left by the second bind is
		// kept as the expected picture.
		adapter.bindView(row, screen, cursor);
		cursor.moveToPosition(1);
		adapter.bindView(row, screen, cursor);
		Drawable picture = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		cursor.moveToPosition(0);
		// Rebinding probe to position 0 until it gets a drawable shows when the download has
		// finished and the photo is cached.
		StandIn.waitFor(() -> {
			adapter.bindView(probe, screen, cursor);	// Ann's photo is cached once it has arrived
			return ((ImageView) probe.findViewById(R.id.icon)).getDrawable() != null;
		});
		// The sleep and the idle give a late callback from the first download time to run on the
		// main thread. The assertion then proves it did not replace the reused row's picture.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(picture, ((ImageView) row.findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void networkMeOpensOnTwitterWithTheProfileTabOfTheLoginState() throws Exception {
		NetworkMeTabActivity tabs = Robolectric.buildActivity(NetworkMeTabActivity.class).setup().get();
		// Twitter is the tab selected on start, and each tab's target is read from its spec
		// without switching tabs.
		assertEquals("twitter", tabs.getTabHost().getCurrentTabTag());
		assertEquals(TwitterActivity.class.getName(), tab(tabs, "twitter").getComponent().getClassName());
		assertEquals(PeopleActivity.class.getName(), tab(tabs, "people").getComponent().getClassName());
		assertEquals("content://info/faq.html", tab(tabs, "faq").getDataString());
		// With no saved login, the profile tab is the login screen together with the help page for
		// choosing a login.
		assertEquals(LoginActivity.class.getName(), tab(tabs, "profile").getComponent().getClassName());
		assertEquals("content://login/help_choose_login.html", tab(tabs, "profile").getDataString());

		// A saved e-mail and password with an empty user id changes only the help page. The tab
		// activity is built again to pick up the change.
		EventDataManager.saveUserAndPassword(tabs, "ann@example.com", "nbc2013", "", 3);
		tabs = Robolectric.buildActivity(NetworkMeTabActivity.class).setup().get();
		assertEquals("content://login/help_login.html", tab(tabs, "profile").getDataString());

		// A full login with user id 101 replaces the login screen with profile editing.
		logIn(tabs, "nbc2013");
		tabs = Robolectric.buildActivity(NetworkMeTabActivity.class).setup().get();
		assertEquals(EditProfileActivity.class.getName(), tab(tabs, "profile").getComponent().getClassName());
	}

	@Test
	public void theEventLoginChecksTheAccountThenOpensProfileEditing() throws Exception {
		StandIn.reset();
		TestEvent.put();
		LoginActivity login = open(LoginActivity.class, "content://login/help_login.html");
		// The page name in the content URI is served from the app's assets.
		assertEquals("file:///android_asset/help_login.html", shadowOf((WebView) login.findViewById(R.id.login_webview)).getLastLoadedUrl());
		// With both fields empty, the click is refused locally before any network call, so the
		// validation dialog can be read at once.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.dialog_login_validate_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

		((EditText) login.findViewById(R.id.username)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password fails on the server asynchronously. The test waits for the failure
		// dialog and then checks that no user id was stored.
		StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(login.getString(R.string.dialog_auth_failed_msg)));
		assertEquals("", EventDataManager.userId(login, 3));

		((EditText) login.findViewById(R.id.password)).setText("nbc2013");
		login.findViewById(R.id.login_button).performClick();
		// The right password stores user id 101 and the password, then starts profile editing.
		StandIn.waitFor(() -> EventDataManager.userId(login, 3).equals("101"));
		assertEquals("nbc2013", EventDataManager.password(login, 3));
		assertEquals(EditProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savingTheProfileUpdatesTheRowAndTheServer() throws Exception {
		TestEvent.preload();
		// An activity that was built but never set up is enough as the Context for storing the
		// login.
		Activity context = Robolectric.buildActivity(Activity.class).get();
		logIn(context, "nbc2013");
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		assertEquals("Ann", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());
		assertEquals("<p>Assay development</p>", ((EditText) edit.findViewById(R.id.blurb)).getText().toString());
		((EditText) edit.findViewById(R.id.blurb)).setText("Now on biosimilars");
		edit.findViewById(R.id.save_profile_button).performClick();
		StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(edit.getString(R.string.dialog_profile_saved_msg)));

		// The blurb field of the form is saved into the attendee's details field.
		assertEquals("Now on biosimilars", stored(edit, 101).details);
		DataManager dm = new DataManager(edit);
		dm.openPremiumDB();
		// An empty filter lists every attendee. The preloaded list has two rows, so a count of 2
		// means the save updated the existing row.
		assertEquals(2, dm.getAttendeesCursor("").getCount());	// no second row for the profile
		dm.cleanUp();
		// After the save, the record StandIn holds for attendee 101 must carry the new blurb as a
		// JSON field.
		assertTrue(StandIn.read("demo.eventapp.example/attendee_json.php/101").contains("\"blurb\":\"Now on biosimilars\""));
	}

	@Test
	public void theProfileScreenRefusesBadInputAndOfflineSavesAndForgetsTheLogin() throws Exception {
		TestEvent.preload();
		Activity context = Robolectric.buildActivity(Activity.class).get();
		EditProfileActivity nobody = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		assertEquals("Unable to load your profile", message(ShadowAlertDialog.getLatestAlertDialog()));	// no login: no crash

		// A wrong password still lets the editor open, but the save's server check fails with the
		// auth-failed dialog.
		logIn(context, "not-her-password");
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		edit.findViewById(R.id.save_profile_button).performClick();
		StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(edit.getString(R.string.dialog_auth_failed_msg)));

		((EditText) edit.findViewById(R.id.first_name)).setText("");
		edit.findViewById(R.id.save_profile_button).performClick();
		assertEquals(edit.getString(R.string.dialog_profile_validate_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

		// With no active network, the save stops at the offline message before contacting the
		// server.
		shadowOf((ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		edit.findViewById(R.id.save_profile_button).performClick();
		assertEquals(edit.getString(R.string.dialog_offline_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

		// Resetting the login clears the stored user id and closes the editor.
		edit.findViewById(R.id.reset_login_button).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("", EventDataManager.userId(edit, 3));
	}

	@Test
	public void facebookFillsTheEmptyFields() throws Exception {
		StandIn.reset();
		TestEvent.put();
		logIn(Robolectric.buildActivity(Activity.class).get(), "nbc2013");
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.last_name)).setText("Lee-Park");
		edit.findViewById(R.id.facebook_button).performClick();
		// The Facebook fetch is asynchronous, and the first name becoming non-empty marks that it
		// has finished.
		StandIn.waitFor(() -> ((EditText) edit.findViewById(R.id.first_name)).getText().length() > 0);
		assertEquals("Ann", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());
		assertEquals("Lee-Park", ((EditText) edit.findViewById(R.id.last_name)).getText().toString());
		assertEquals("Acme Labs", ((EditText) edit.findViewById(R.id.company)).getText().toString());
		assertEquals("Chief Scientist", ((EditText) edit.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void thePeopleListFiltersSwitchesSearchesAndOpensAPerson() throws Exception {
		TestEvent.preload();
		PeopleActivity people = open(PeopleActivity.class, null);
		// Each row's visible texts are joined with a bar, as rows() builds them.
		assertEquals("[Ann Lee|Acme Labs, Bob Stone|Acme Labs]", rows(people).toString());

		((EditText) people.findViewById(R.id.search_box)).setText("bob");
		assertEquals(1, people.getListView().getCount());
		// The show methods are called with null as their View argument. The speaker filter keeps
		// only attendees who are speakers.
		people.showSpeakers(null);
		assertEquals("[Ann Lee|Acme Labs]", rows(people).toString());

		giveAnnAPhoto(people);
		// Switching back to attendees after the photo URL is set lets the adapter's cursor see
		// that URL.
		people.showAttendees(null);
		assertRowReusedBeforeItsPhotoArrivesKeepsItsPicture(people);

		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nobody");
		// A query that matches no one leaves the list empty and shows the list_empty text.
		people.onNewIntent(search);
		TextView empty = (TextView) people.findViewById(android.R.id.empty);
		assertEquals(0, people.getListView().getCount());
		assertEquals(people.getString(R.string.list_empty), empty.getText().toString());

		people.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stone"));
		clickRow(people, 0);
		// The second attendee found by the search opens a person-detail URI carrying id 102.
		assertEquals("content://person/view_detail?id=102", shadowOf(people).getNextStartedActivity().getDataString());
		people.editProfile(null);
		assertEquals(EditProfileActivity.class.getName(), shadowOf(people).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePersonPageRefreshesAndKeepsFavouritesNotesAndLinks() throws Exception {
		StandIn.reset();
		TestEvent.put();
		// Sessions and attendees are fetched first, so the keynote page and the person page can
		// link to each other.
		TestEvent.fetch(DataManager::getSessionsUpdater);
		TestEvent.fetch(DataManager::getAttendeesUpdater);
		SessionDetailActivity session = open(SessionDetailActivity.class, "content://session/view_detail?id=11");
		StandIn.waitFor(() -> page(session, R.id.web_view).contains("Welcome"));	// links Ann to the keynote
		// A newer record for attendee 101 is served, with markup in two fields, a bare twitter
		// handle and a homepage with no scheme. The person page fetches it when opened.
		StandIn.put("demo.eventapp.example/attendee_json.php/101", TestEvent.json("{'id':101,'blurb':'<b>Assays</b>','contact_info':'<i>ann@example.com</i>',"
				+ "'twitter_name':'annlee','homepage_url':'www.annlee.example','linkedin_profile_url':null,'facebook_profile_url':null}"));

		PersonDetailActivity person = open(PersonDetailActivity.class, "content://person/view_detail?id=101");
		// The new blurb appearing shows the page was rebuilt from the fetched record.
		StandIn.waitFor(() -> page(person, R.id.web_view).contains("Assays"));
		String page = page(person, R.id.web_view);
		assertTrue(page, page.contains("<h2>Ann Lee</h2>") && page.contains("swift://session?id=11")
				&& page.contains("&lt;b&gt;Assays&lt;/b&gt;") && page.contains("&lt;i&gt;ann@example.com&lt;/i&gt;")	// shown as text
				&& page.contains("http://mobile.twitter.com/annlee")	// a short handle too
				&& page.contains("parent.location='http://www.annlee.example'"));	// stored without a scheme

		person.findViewById(R.id.favorite_button).performClick();
		// The favourite click is written to the attendee's stored row before the confirmation
		// dialog is read.
		assertTrue(stored(person, 101).favorite);
		assertEquals(person.getString(R.string.add_favorite_person_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
		person.findViewById(R.id.note_button).performClick();
		assertEquals("content://note/save_note?type=attendee&id=101", shadowOf(person).getNextStartedActivity().getDataString());

		WebView web = (WebView) person.findViewById(R.id.web_view);
		// The web client's override is called directly. An http link ends up loaded in the web
		// view, while a swift-scheme link is turned into an intent for the session screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.annlee.example");
		assertEquals("http://www.annlee.example", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "swift://session?id=11");
		assertEquals("content://session/view_detail?id=11", shadowOf(person).getNextStartedActivity().getDataString());
	}

	@Test
	public void speakersAndTheAttendeeListLeadToPeopleAndMessages() throws Exception {
		TestEvent.preload();
		// The simple attendee list is fetched separately from the premium attendees, and it feeds
		// the attendee screen opened at the end.
		TestEvent.fetch(DataManager::getSimpleAttendeesUpdater);
		ActivityController<SpeakersActivity> screen = Robolectric.buildActivity(SpeakersActivity.class).setup();
		SpeakersActivity speakers = screen.get();
		assertEquals("[Ann Lee|Acme Labs]", rows(speakers).toString());
		((EditText) speakers.findViewById(R.id.search_box)).setText("zed");
		assertEquals(speakers.getString(R.string.list_empty), ((TextView) speakers.findViewById(android.R.id.empty)).getText().toString());
		speakers.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
		// The row count is read only after a pause and a resume, so the query delivered through
		// onNewIntent has been applied by then.
		screen.pause().resume();
		assertEquals(1, speakers.getListView().getCount());
		clickRow(speakers, 0);
		assertEquals(PersonDetailActivity.class.getName(), shadowOf(speakers).getNextStartedActivity().getComponent().getClassName());

		giveAnnAPhoto(speakers);
		DataManager dm = new DataManager(speakers);
		dm.openPremiumDB();
		// Making attendee 102 a speaker of session 12 gives the speaker list the two rows that the
		// row-reuse check needs.
		dm.insertSpeaker(102, 12);
		dm.cleanUp();
		// An empty query clears the earlier search so both speakers are listed.
		speakers.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		screen.pause().resume();
		assertRowReusedBeforeItsPhotoArrivesKeepsItsPicture(speakers);

		speakers.findViewById(R.id.attendee_btn).performClick();
		Intent all = shadowOf(speakers).getNextStartedActivity();
		// The intent started by the attendee button is used to build the simple attendee list,
		// whose rows show names only.
		SimpleAttendeeListActivity attendees = Robolectric.buildActivity(SimpleAttendeeListActivity.class, all).setup().get();
		assertEquals("[Carla Diaz, Dan Evans]", rows(attendees).toString());
		clickRow(attendees, 0);
		// With no guest login stored, clicking a row first asks for one.
		Intent login = shadowOf(attendees).getNextStartedActivity();
		assertEquals(SimpleLoginActivity.class.getName(), login.getComponent().getClassName());
		SimpleLoginActivity simple = Robolectric.buildActivity(SimpleLoginActivity.class, login).setup().get();
		((EditText) simple.findViewById(R.id.username)).setText("guest@example.com");
		// Only a user name is entered, and the simple login accepts it and finishes.
		simple.findViewById(R.id.login_button).performClick();
		assertTrue(simple.isFinishing());
		clickRow(attendees, 0);
		// After the guest login, the same row opens a message URL that ends with the attendee id
		// 201 and the entered address.
		assertEquals("http://lormefen.example:8080/attendee_msg/201/guest@example.com", shadowOf(attendees).getNextStartedActivity().getDataString());
	}
}
