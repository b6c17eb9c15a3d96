package com.lormefen.swiftnav;

import android.app.Activity;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.PreloadActivity;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

import java.io.IOException;
import java.util.function.Function;

import org.robolectric.Robolectric;

/**
 * A small event for the stand-in server: two tracks and a child track, three sessions (one a
 * poster), two sponsors, two attendees with their details, rooms, feeds and businesses.
 */
public final class TestEvent {
	private TestEvent() {}

	/** Stands in for the screen that starts an updater. */
	public static class Listener extends Activity implements AsyncUpdater.OnUpdateListener {
		/**
		 * Boxed so that null can mean the updater has not reported yet; fetch waits on exactly
		 * that.
		 */
		Boolean newData;

		public void updateFinished(boolean foundChanges) {
			newData = foundChanges;
		}
	}

	/** Runs one updater to its end and gives what it told its screen. */
	static boolean fetch(Function<Activity, AsyncUpdater> updater) throws Exception {
		// A real, set-up activity is needed because the updater is obtained from an Activity.
		Listener listener = Robolectric.buildActivity(Listener.class).setup().get();
		updater.apply(listener).update();
		// Keeps draining the main looper until the callback has stored a result; an updater that
		// never reports fails after the timeout.
		StandIn.waitFor(() -> listener.newData != null);
		// Never null at this point, because waitFor only returns once the value is set.
		return listener.newData;
	}

	/** Serves the event and loads all of it through the Preload screen. */
	static void preload() throws Exception {
		// Must come before put, because reset empties the data folder.
		StandIn.reset();
		put();
		PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
		preload.findViewById(R.id.preloadBtn).performClick();
		// Completion is detected only from the status text containing "all done"; if that message
		// changes, this wait times out.
		StandIn.waitFor(() -> ((TextView) preload.findViewById(R.id.preloadTxt)).getText().toString().contains("all done"));
	}

	/** JSON written with ' for ". */
	static String json(String text) {
		// Swaps every single quote for a double quote, so the data itself cannot hold apostrophes;
		// for example {'id':1} becomes {"id":1}.
		return text.replace('\'', '"');
	}

	static void put() throws IOException {
		// Track 4 names its parent by track 2's slug, not its id, which gives Symposia one child
		// track.
		StandIn.put("demo.eventserver.example/tracks_json.php", json("[{'id':1,'slug':'education','name':'Education','parent':null},"
				+ "{'id':2,'slug':'symposia','name':'Symposia','parent':null},{'id':3,'slug':'poster','name':'Posters','parent':null},"
				+ "{'id':4,'slug':'symposia_bio','name':'Biotech symposia','parent':'symposia'}]"));
		// Session 12's long name has tilde-separated parts, and the favourites test expects its
		// row to start "Biosimilars~Today". Session 13 is the poster, in the poster track and with
		// a filter value.
		StandIn.put("demo.eventserver.example/sessions_json.php", json("["
				+ "{'id':11,'long_name':'Opening Keynote','slug':'keynote','date':'2013-05-21','start_time':'2013-05-21T09:00:00Z',"
				+ "'end_time':'2013-05-21T10:00:00Z','room':'Room 6A','track':'education','session_type':'keynote','twitter_tag':null,'filter':null},"
				+ "{'id':12,'long_name':'1:30 PM~Biosimilars~Today','slug':'biosimilars','date':'2013-05-22','start_time':'2013-05-22T13:00:00Z',"
				+ "'end_time':'2013-05-22T14:30:00Z','room':'Room 6B','track':'symposia_bio','session_type':'symposium','twitter_tag':null,'filter':null},"
				+ "{'id':13,'long_name':'Antibody Stability','slug':'mab-poster','date':'2013-05-22','start_time':'2013-05-22T15:00:00Z',"
				+ "'end_time':'2013-05-22T16:00:00Z','room':'Hall B','track':'poster','session_type':'poster','twitter_tag':null,'filter':'c_06'}]"));
		// Each detail path ends with a slug from the session list; speakers map attendee ids to
		// names, which ties the keynote to attendee 101.
		StandIn.put("demo.eventhost.example/session_json.php/keynote", json("{'id':11,'blurb':'<p>Welcome</p>','speakers':{'101':'Ann Lee'}}"));
		StandIn.put("demo.eventhost.example/session_json.php/biosimilars", json("{'id':12,'blurb':'<p>Biosimilars</p>','speakers':{}}"));
		StandIn.put("demo.eventhost.example/session_json.php/mab-poster", json("{'id':13,'blurb':'<p>Poster</p>','speakers':{}}"));
		// Only sponsor 31 gets a detail file, found by its slug, and its representatives map
		// points at attendee 102.
		StandIn.put("demo.eventserver.example/sponsors_json.php", json("[{'id':31,'name':'Acme Labs','slug':'acme','booth':'Booth 101','premium':true},"
				+ "{'id':32,'name':'Beta Instruments','slug':'beta','booth':'Booth 102','premium':false}]"));
		StandIn.put("demo.eventhost.example/sponsor_json.php/acme", json("{'id':31,'blurb':'<p>Assays</p>','industry':'Lab services',"
				+ "'logo_url':null,'blog_url':null,'homepage_url':'http://acme.example','representatives':{'102':'Bob Stone'}}"));
		// Attendee details are keyed by id; 102's detail leaves out the link fields that 101's
		// sets to null.
		StandIn.put("demo.eventserver.example/attendees_json.php", json("[{'id':101,'first_name':'Ann','last_name':'Lee','affiliation':'Acme Labs',"
				+ "'title':'Chief Scientist','photo_url':null,'hidden':false,'private_messages':true},"
				+ "{'id':102,'first_name':'Bob','last_name':'Stone','affiliation':'Acme Labs','title':'Sales','photo_url':null,'hidden':false,'private_messages':false}]"));
		StandIn.put("demo.eventapp.example/attendee_json.php/101", json("{'id':101,'blurb':'<p>Assay development</p>','contact_info':'ann@example.com',"
				+ "'twitter_name':null,'homepage_url':null,'blog_url':null,'affiliation_url':null,'facebook_photo':null,'facebook_profile_url':null,'linkedin_profile_url':null}"));
		StandIn.put("demo.eventapp.example/attendee_json.php/102", json("{'id':102,'blurb':'<p>Sales</p>','contact_info':null}"));
		// A separate, shorter attendee list whose ids, 201 and 202, appear nowhere else in this
		// data.
		StandIn.put("conference-data.example/simple_attendees_json.php", json("[{'id':201,'first_name':'Carla','last_name':'Diaz','affiliation':'Bay Biotech','title':'Scientist'},"
				+ "{'id':202,'first_name':'Dan','last_name':'Evans','affiliation':'North Pharma','title':'Director'}]"));
		// One account whose id ties it to attendee 101.
		StandIn.put("accounts.json", json("[{'user':'ann@example.com','password':'nbc2013','id':101}]"));
		// Profile answer whose work entry repeats attendee 101's affiliation and title.
		StandIn.put("graph.facebook.com/me", json("{'first_name':'Ann','last_name':'Lee','link':'http://www.facebook.com/ann.lee',"
				+ "'picture':'http://demo.conference.example/ann.png','work':[{'employer':{'name':'Acme Labs'},'position':{'name':'Chief Scientist'}}]}"));
		// Each record is wrapped in a location object, unlike the bare list arrays above; Room 6A
		// matches the keynote's room and Booth 102 matches sponsor 32's booth.
		StandIn.put("conference-data.example/locations.json", json("[{'location':{'id':1,'title':'Room 6A','x_coord':200,'y_coord':150,'floor':0,'type':1}},"
				+ "{'location':{'id':2,'title':'Booth 102','x_coord':900,'y_coord':400,'floor':1,'type':2}}]"));
		// The single feed is in category_shuttle, the category TransitTest polls for, and its
		// description is what the shuttle page shows.
		StandIn.put("conference-data.example/feeds.json", json("[{'feed':{'id':1,'url':'','category':'category_shuttle','description':'<p>Every 20 minutes</p>','account':'','password':''}}]"));
		// Business 2 is the one the favourites test saves; logo_file_name is the text null, not a
		// JSON null.
		StandIn.put("conference-data.example/businesses.json", json("["
				+ "{'business':{'id':1,'title':'Harbor Hotel','subtitle':'1 Harbor Drive','category':'category_hotel','description':'<p>Hotel</p>','logo_file_name':'null','latitude':32.7262,'longitude':-117.1951,'premium':true}},"
				+ "{'business':{'id':2,'title':'Pier Cafe','subtitle':'12 Pier Road','category':'category_restaurant','description':'<p>Cafe</p>','logo_file_name':'null','latitude':32.7281,'longitude':-117.1988,'premium':false}}]"));
	}
}
