/*
 * Stores and queries event data in two local SQLite files on Android: a main file for venue pages,
 * businesses, events, feeds, locations and transit alerts, and a premium file for sessions,
 * speaker links, attendees, sponsors and their reps, tracks, notes, finance rows and its own
 * locations table. Most insert, update, get and cursor methods use the db or premiumDb handle
 * directly, so a caller first runs openDB, openPremiumDB or openPremiumReadableDB, and cleanUp
 * closes both handles. Each record type has a values builder for writes and a cursor reader whose
 * column positions follow the matching *_COLS array. Methods that return an in-memory MatrixCursor
 * or a CharSequence array open the database themselves and call cleanUp before returning, which
 * also closes any handle the caller had opened. Static factories hand out the updater objects, and
 * a static counter rotates the ad index that a later click is resolved against.
 */
package com.lormefen.swiftnav.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.SessionDetailActivity;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.models.data.Basic;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.data.Event;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.swiftnav.models.data.Track;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.AscrsFinance;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.SimpleAttendee;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AttendeeUpdater;
import com.lormefen.swiftnav.models.updaters.AttendeesUpdater;
import com.lormefen.swiftnav.models.updaters.BasicsUpdater;
import com.lormefen.swiftnav.models.updaters.BusinessesUpdater;
import com.lormefen.swiftnav.models.updaters.EventsUpdater;
import com.lormefen.swiftnav.models.updaters.FeedsUpdater;
import com.lormefen.swiftnav.models.updaters.LocationsUpdater;
import com.lormefen.swiftnav.models.updaters.SessionUpdater;
import com.lormefen.swiftnav.models.updaters.SessionsUpdater;
import com.lormefen.swiftnav.models.updaters.SimpleAttendeesUpdater;
import com.lormefen.swiftnav.models.updaters.SponsorUpdater;
import com.lormefen.swiftnav.models.updaters.SponsorsUpdater;
import com.lormefen.swiftnav.models.updaters.TracksUpdater;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;
import com.lormefen.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance creates its own two helpers and keeps its own two handles, so separate instances
 * never share an open handle object.
 */
public class DataManager implements Constants {
	private static final String TAG = "DataManager";
    /**
     * Static ad rotation position shared by every caller in the process; getSwiftAdIdx advances it
     * and handleSwiftAdClick reads it, so a click is resolved against whatever index was handed
     * out last.
     */
    private static int mAdIdx = 0;
	// bookkeeping tables
	public static final String TABLE_FEEDS 				= "feeds";
	/**
	 * Table names are used both in the CREATE statements below and in SQL assembled at query time,
	 * so renaming a table means changing the constant only, but the existing file keeps the old
	 * table until it is recreated.
	 */
	public static final String TABLE_EVENTS 			= "events";
	public static final String TABLE_BASICS 			= "basics";
	public static final String TABLE_BUSINESSES 		= "businesses";
	public static final String TABLE_SESSIONS 			= "session";
	public static final String TABLE_ATTENDEES 			= "attendee";
	public static final String TABLE_SIMPLE_ATTENDEES 	= "simple_attendee";
	public static final String TABLE_SPONSORS 			= "sponsor";
	public static final String TABLE_TRACKS 			= "tracks";
	public static final String TABLE_ASCRS_FINANCE		= "ascrs_finance";
	public static final String TABLE_LOCATIONS			= "locations";
	//relationship tables
	public static final String TABLE_SPONSOR_REPS		= "sponsor_rep";	
	/**
	 * Join tables pair a session or sponsor server ID with an attendee user ID; they have no key
	 * or unique constraint, so insertSpeaker and insertRep look up the pair before inserting to
	 * avoid duplicates.
	 */
	public static final String TABLE_SPEAKERS			= "speaker";
	//user generated
	public static final String TABLE_NOTES				= "note";

	// transit alert tables
	public static final String TABLE_AIRPORT 				= "airport";
	/**
	 * The three alert tables share one schema; getAlertsUpdater and the alert methods pick among
	 * them by passing one of these names as the table.
	 */
	public static final String TABLE_TRAFFIC 				= "traffic";
	public static final String TABLE_TRANSIT 				= "transit";
	
	// schedule tables creation statements
	//db
	private static final String CREATE_BASICS 		= "create table " + TABLE_BASICS + " (basic_id integer primary key autoincrement, serverId int not null, title text not null, details text not null, category text);";
	/**
	 * The businesses table has an iconResId column that is absent from BUSINESS_COLS, so the
	 * normal read and write paths never touch it; only updateBusinessSearchIcons sets it.
	 */
	private static final String CREATE_BUSINESSES 	= "create table " + TABLE_BUSINESSES + " (business_id integer primary key autoincrement, serverId int not null, title text not null, subtitle text, details text, category text, premium int, favorite int, latitude int, longitude int, logoHeight int, logoFileName text, iconResId int);";
	/**
	 * startDate and endDate hold epoch milliseconds as written by valuesFromEvent; getEventsCursor
	 * compares endDate with System.currentTimeMillis().
	 */
	private static final String CREATE_EVENTS 		= "create table " + TABLE_EVENTS + " (event_id integer primary key autoincrement, serverId int not null, title text not null, details text, twitterTag text, startDate timestamp not null, endDate timestamp, premium int, hasAttendees int, hasSessions int, hasSponsors int, favorite int, websiteURL text, floormapFile text, floormapUpdateDate timestamp);";
	private static final String CREATE_FEEDS 		= "create table " + TABLE_FEEDS + " (feed_id integer primary key autoincrement, serverId int not null, feedURL text, details text, category text, account text, passwd text);";
	/**
	 * The same statement creates a locations table in both files, which is why the location
	 * methods take an isPremium flag to choose one.
	 */
	private static final String CREATE_LOCATIONS 	= "create table " + TABLE_LOCATIONS + " (location_id integer primary key autoincrement, serverId int not null, title text not null, details text, type int, floor int, xCoord int, yCoord int, logoFileName text);";
	//indexes
	private static final String CREATE_BUSINESS_INDEX = "create index bus_serverid_index on businesses(serverId)";
	/**
	 * The serverId indexes back the serverId= lookups that the get, update and delete methods use;
	 * serverId is indexed but not unique.
	 */
	private static final String CREATE_LOCATIONS_INDEX = "create index loc_serverid_index on locations(serverId)";
	//alerts
	private static final String CREATE_AIRPORT 		= "create table " + TABLE_AIRPORT + " (item_id integer primary key autoincrement, pubdate int, title text not null, body text, url text not null);";
	private static final String CREATE_AIRPORT_INDEX = "create index airport_url_index on airport(url)";
	private static final String CREATE_TRAFFIC 		= "create table " + TABLE_TRAFFIC + " (item_id integer primary key autoincrement, pubdate int, title text not null, body text, url text not null);";
	private static final String CREATE_TRAFFIC_INDEX = "create index traffic_url_index on traffic(url)";
	private static final String CREATE_TRANSIT 		= "create table " + TABLE_TRANSIT + " (item_id integer primary key autoincrement, pubdate int, title text not null, body text, url text not null);";
	private static final String CREATE_TRANSIT_INDEX = "create index transit_url_index on transit(url)";

	//premium db
	private static final String CREATE_SESSIONS 	= "create table " + TABLE_SESSIONS + " (session_id integer primary key autoincrement, serverId int not null, slug text not null, name text not null, eventId int not null, room text, details text, track text, type text, date int not null, start int not null, end int not null, favorite int, twitter_tag text, filter text, lastUpdate int);";
	/**
	 * Attendee rows keep the attendee's user ID in serverId, and that value is what the speaker
	 * and sponsor_rep tables store as userId; hidden is filtered on by getAttendeesCursor.
	 */
	private static final String CREATE_ATTENDEES 	= "create table " + TABLE_ATTENDEES + " (attendee_id integer primary key autoincrement, serverId int not null, first_name text, last_name text, eventId int not null, company text, title text, details text, photo_url text, contact_info, co_url text, web_url text, blog_url text, favorite int, facebook_photo text, facebook_page text, twitter_name text, linkedin_page, hidden int, messages int, lastUpdate int);";
	/**
	 * premium is stored as 0 or 1 so the sponsor searches can list premium sponsors first with
	 * ORDER BY premium desc.
	 */
	private static final String CREATE_SPONSORS 	= "create table " + TABLE_SPONSORS + " (sponsor_id integer primary key autoincrement, serverId int not null, slug text not null, name text not null, eventId int not null, booth text, details text, web_url text, blog_url text, industry text, premium int, favorite int, logoFileName text, lastUpdate int, private_msg int);";
	private static final String CREATE_SIMPLE_ATTENDEES = "create table " + TABLE_SIMPLE_ATTENDEES + " (attendee_id integer primary key autoincrement, serverId int not null, first_name text not null, last_name text not null, eventId int not null, company text, title text, favorite int);";
	//indexes
	private static final String CREATE_SESSION_INDEX = "create index session_serverid_index on session(serverId)";
	/**
	 * These composite indexes follow the session orderings by start and name and the track and
	 * filter prefix filters used by the session and paper cursors.
	 */
	private static final String CREATE_SESSION2_INDEX = "create index session_starttime_index on session(start, name)";
	private static final String CREATE_SESSION3_INDEX = "create index session_filter_index on session(track, filter, start, name)";
	private static final String CREATE_SPEAKER_INDEX 	= "create index session_speakerid_index on speaker(sessionId)";
	private static final String CREATE_SPONSOR_REP_INDEX = "create index sponsor_serverid_index on sponsor_rep(sponsorId)";
	private static final String CREATE_ATTENDEE_INDEX = "create index attendee_serverid_index on attendee(serverId)";
	private static final String CREATE_SIMPLE_ATTENDEE_INDEX = "create index simple_attendee_serverid_index on simple_attendee(serverId)";
	private static final String CREATE_SPONSOR_INDEX 	= "create index sponsor_serverid_index on sponsor(serverId)";
	//tables/users
	private static final String CREATE_SPEAKERS 	= "create table " + TABLE_SPEAKERS + " (sessionId, userId);";
	private static final String CREATE_SPONSOR_REPS	= "create table " + TABLE_SPONSOR_REPS + " (sponsorId, userId);";
	/**
	 * Finance rows carry no serverId; they are addressed by their local finance_id, which the
	 * finance cursors expose as _id.
	 */
	private static final String CREATE_ASCRS_FINANCE = "create table " + TABLE_ASCRS_FINANCE + " (finance_id integer primary key autoincrement, last_name text not null, first_name text not null, body text not null);";
	//user generated
	private static final String CREATE_NOTES 		= "create table " + TABLE_NOTES + " (note_id integer primary key autoincrement, serverId int, body text not null, type text not null, uploaded int);";
	/**
	 * slug is the primary key, so a second track with the same slug is rejected; parent holds the
	 * parent track's slug and is NULL or empty for top-level tracks.
	 */
	private static final String CREATE_TRACKS 		= "create table " + TABLE_TRACKS + " (serverId int not null, slug text primary key, title text not null, parent text);";
	/**
	 * Seeds a view_all row with serverId 0 and a NULL parent, so it counts as a top-level track
	 * and is also added to every search and child list built by getTracksCursor and
	 * getChildTracksCursor.
	 */
	private static final String INSERT_DEFAULT_TRACK = "insert into " + TABLE_TRACKS + " VALUES (0, 'view_all', 'View All', NULL);";

	/**
	 * Each *_COLS array fixes the column order of a query result, and the matching fromDB reader
	 * reads by position 0, 1, 2 and so on, so reordering an array without changing its reader
	 * shifts every field.
	 */
	private static final String[] BASIC_COLS = {"serverId", "title", "details", "category"};
	private static final String[] BUSINESS_COLS = {"serverId", "title", "subtitle", "details", "category", "premium", "favorite", "latitude", "longitude", "logoHeight", "logoFileName"};
	private static final String[] EVENT_COLS = {"serverId", "title", "details", "twitterTag", "startDate", "endDate", "premium", "hasAttendees", "hasSessions", "hasSponsors", "favorite", "websiteURL", "floormapFile", "floormapUpdateDate"};
	private static final String[] FEED_COLS = {"serverId", "feedURL", "details", "category", "account", "passwd"};
	private static final String[] LOCATION_COLS = {"serverId", "title", "details", "type", "floor", "xCoord", "yCoord", "logoFileName"};
	private static final String[] RSS_COLS = {"pubdate", "title", "body", "url"};
	private static final String[] SPONSOR_COLS = {"serverId", "slug", "name", "eventId", "booth", "details", "web_url", "blog_url", "industry", "premium", "favorite", "logoFileName", "lastUpdate", "private_msg"};
	private static final String[] SPONSOR_REP_COLS = {"sponsorId", "userId"};
	private static final String[] SESSION_COLS = {"serverId", "slug", "name", "eventId", "room", "details", "track", "type", "date", "start", "end", "favorite", "twitter_tag", "filter", "lastUpdate"};
	private static final String[] SPEAKER_COLS = {"sessionId", "userId"};
	private static final String[] ATTENDEE_COLS = {"serverId", "first_name", "last_name", "eventId", "company", "title", "details", "photo_url", "contact_info", "co_url", "web_url", "blog_url", "favorite", "facebook_photo", "facebook_page", "twitter_name", "linkedin_page", "hidden", "messages", "lastUpdate"};
	private static final String[] NOTE_COLS = {"serverId", "body", "type", "uploaded"};
	/**
	 * FAVORITE_COLS and VENUE_SEARCH_COLS name the columns of in-memory MatrixCursor results, not
	 * tables; their _id is a running counter so list adapters that require an _id column get one
	 * per row.
	 */
	private static final String[] FAVORITE_COLS = {"_id", "title", "details", "category", "serverId"};
	private static final String[] VENUE_SEARCH_COLS = {"_id", "serverId", "name", "booth", "premium", "slug"};
	private static final String[] TRACK_COLS = {"serverId", "slug", "title", "parent"};
	private static final String[] ASCRS_FINANCE_COLS = {"last_name", "first_name", "body"};
	private static final String[] SIMPLE_ATTENDEE_COLS = {"serverId", "first_name", "last_name", "eventId", "company", "title", "favorite"};

	/**
	 * Open handles, null until an open method runs and reset to null by cleanUp; most query
	 * methods dereference them without checking, so they must be opened first.
	 */
	private SQLiteDatabase db;
	private SQLiteDatabase premiumDb;
	/**
	 * Helpers live as long as the instance, so reopening after cleanUp goes through the same
	 * helper objects.
	 */
	private DatabaseHelper mOpenHelper;
	private PremiumDbHelper mOpenPremiumHelper;

	/**
	 * Initializes the database helpers from the provided context
	 */
	public DataManager(Context ctx) {
		// Only builds the helpers; no file is opened or created until an open method asks a helper
		// for a database.
		mOpenHelper = new DatabaseHelper(ctx);
		mOpenPremiumHelper = new PremiumDbHelper(ctx);
	}
	
	/**
	 * Checks that the database is open, if not then it opens it
	 */
	public boolean openDB (){
		// Reuses an open handle, otherwise asks the helper for a writable one, which runs
		// DatabaseHelper.onCreate the first time the file is made; a SQLiteException from the
		// helper is not caught here and reaches the caller.
		boolean ret = true;
		if (db == null || db.isOpen() == false) {
			db = mOpenHelper.getWritableDatabase();
			if (db == null || !db.isOpen())
				ret = false;
		}
		return ret;
	}

	/**
	 * Same reuse rule for the premium file, but an open failure is logged and reported as false
	 * instead of thrown, so callers such as getFavorites can skip the premium part and continue.
	 */
	public boolean openPremiumDB (){
		boolean ret = true;
		if (premiumDb == null || premiumDb.isOpen() == false) {
			try {
				premiumDb = mOpenPremiumHelper.getWritableDatabase();
	            if (premiumDb == null || !premiumDb.isOpen())
	            	ret = false;
			} catch (SQLiteException e) {
				Log.e("EVENT_APP", "db error while opening: " + e.getMessage());
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * If premiumDb is already open, its current mode is kept, so after openPremiumDB this still
	 * returns true with the writable handle in place.
	 */
	public boolean openPremiumReadableDB (){
		boolean ret = true;
		if (premiumDb == null || premiumDb.isOpen() == false) {
			try {
				premiumDb = mOpenPremiumHelper.getReadableDatabase();
	            if (premiumDb == null || !premiumDb.isOpen())
	            	ret = false;
			} catch (SQLiteException e) {
				Log.e("EVENT_APP", "db error while opening: " + e.getMessage());
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Closes and clears both handles. Methods that build in-memory results call this in a finally
	 * block, so after them both files are closed even if the caller had opened them, and the
	 * caller must reopen before further queries.
	 */
	public void cleanUp() {
		if (db != null) {
			db.close();
			db = null;
		}
		if (premiumDb != null) {			
			premiumDb.close();
			premiumDb = null;
		}
	}
	
	// updaters to return
	public static final BasicsUpdater getBasicsUpdater(Context ctx) { 
		// Each factory casts the context to Activity, so passing any other Context throws
		// ClassCastException; the key string, source and long value go unchanged to the updater
		// constructor.
		return new BasicsUpdater((Activity)ctx, "lastBasicUpdateDate", "http://conference-data.example/venue_pages.json", 14400L); 
	}
	
	public static final BusinessesUpdater getBusinessUpdater(Context ctx){
		return new BusinessesUpdater((Activity)ctx, "lastBusinessUpdateDate", "http://conference-data.example/businesses.json", 86400L); 
	}
	
	public static final EventsUpdater getEventsUpdater(Context ctx){
		return new EventsUpdater((Activity)ctx, "lastEventUpdateDate", "http://conference-data.example/events.json", 14400L); 
	}
	
	public static final FeedsUpdater getFeedUpdater(Context ctx){
		return new FeedsUpdater((Activity)ctx, "lastFeedUpdateDate", "http://conference-data.example/feeds.json", 14400L); 
	}
	
	public static final LocationsUpdater getLocationsUpdater(Context ctx){
		// Differs from getPremiumLocationsUpdater only in the final boolean; both pass the same
		// key string, source and long value.
		return new LocationsUpdater((Activity)ctx, "lastLocationUpdateDate", "http://conference-data.example/locations.json", 28800L, false); 
	}

	public static final LocationsUpdater getPremiumLocationsUpdater(Context ctx){
		return new LocationsUpdater((Activity)ctx, "lastLocationUpdateDate", "http://conference-data.example/locations.json", 28800L, true); 
	}
	
	public static final SessionsUpdater getSessionsUpdater(Context ctx) { 
		// The session, track, sponsor and attendee list updaters receive a relative path rather
		// than a full address, unlike the main-data and simple attendee updaters.
		return new SessionsUpdater((Activity)ctx, "lastSessionUpdateDate", "/sessions_json.php?eventID=13", 14400L); 
	}
	
	public static final SessionUpdater getSessionUpdater(Context ctx, Session session) { 
		// Single-item updaters take only the object to refresh and none of the key, source or long
		// arguments.
		return new SessionUpdater((Activity)ctx, session); 
	}
	
	public static final TracksUpdater getTracksUpdater(Context ctx) { 
		return new TracksUpdater((Activity)ctx, "lastTrackUpdateDate", "/tracks_json.php?eventID=13", 14400L); 
	}
	
	public static final SponsorsUpdater getSponsorsUpdater(Context ctx) { 
		return new SponsorsUpdater((Activity)ctx, "lastSponsorUpdateDate", "/sponsors_json.php?eventID=13", 14400L); 
	}

	public static final SponsorUpdater getSponsorUpdater(Context ctx, Sponsor sponsor) { 
		return new SponsorUpdater((Activity)ctx, sponsor); 
	}
	
	public static final AttendeesUpdater getAttendeesUpdater(Context ctx) { 
		return new AttendeesUpdater((Activity)ctx, "lastAttendeeUpdateDate", "/attendees_json.php?eventID=13", 14400L); 
	}
	
	public static final AttendeeUpdater getAttendeeUpdater(Context ctx, Attendee attendee) { 
		return new AttendeeUpdater((Activity)ctx, attendee); 
	}

	public static final SimpleAttendeesUpdater getSimpleAttendeesUpdater(Context ctx) { 
		return new SimpleAttendeesUpdater((Activity)ctx, "lastSimpleAttendeeUpdateDate", "http://conference-data.example/simple_attendees_json.php?eventID=3", 14400L); 
	}

	/**
	 * Chooses the source by a case-insensitive match on one of the three alert table names and
	 * returns null for any other value, so callers must check the result; the matched name is also
	 * passed as the last argument, and the context is not cast to Activity here.
	 */
	public static final TransitAlertsUpdater getAlertsUpdater(Context ctx, String alertType) { 
		TransitAlertsUpdater ret = null;
		
		if (alertType.equalsIgnoreCase(TABLE_AIRPORT))
			ret = new TransitAlertsUpdater(ctx, "lastAirportUpdateDate", "http://conference-data.example/airport.rss?code=SAN", 3600L, TABLE_AIRPORT);
		else if (alertType.equalsIgnoreCase(TABLE_TRAFFIC))
			ret = new TransitAlertsUpdater(ctx, "lastTrafficUpdateDate", "http://traffic.calit2.net/sd/1.jsp", 3600L, TABLE_TRAFFIC);
		else if (alertType.equalsIgnoreCase(TABLE_TRANSIT))
			ret = new TransitAlertsUpdater(ctx, "lastTransitUpdateDate", "http://www.sdmts.com/index.asp", 3600L, TABLE_TRANSIT);		
		return ret; 
	}
	
	/***************************************************************************************************/
	
	public static final int getSwiftAdIdx(){
		// the index runs from 0 to 19 and then starts again
		if (mAdIdx++ >= 19)
			mAdIdx = 0;
		// The post-increment tests the old value: starting from 0 the first call returns 1, and
		// when the field held 19 it becomes 20 and is reset, so that call returns 0. The returned
		// sequence is 1, 2, ... 19, 0, 1, ... and the field stays within 0 to 19.
		return mAdIdx;
	}
	
	/**
	 * Turns the current ad index into either a web address or a session detail screen, records the
	 * click, then starts the matching activity from the given context.
	 */
	public static final void handleSwiftAdClick(Context ctx) {
		String adUrl = null;
		int sponsId = 0;
		int sessId = 0;
		
		// Dispatches on the index last returned by getSwiftAdIdx, so a click goes to the ad shown
		// for that index. mAdIdx only ever holds 0 through 19, so the default branch is reached
		// only if that range changes.
		switch (mAdIdx) {
		case 0:
		case 7:
		case 14:
			Log.d("EVENT_APP", "open session page event13_46");
			// Indexes 0, 7 and 14 open a session detail page instead of a web address; this
			// session server ID is passed as the id query parameter of the intent's data URI
			// below.
			sessId = 3669;
			break;
		case 1:
		case 8:
		case 15:
		case 5:
		case 12:
			adUrl = "http://ad-one.example/bioanalytical-services.htm";
			break;
		case 2:
			adUrl = "http://ad-two.example/index.php/offerings/A-Z-Offerings/biologics-overview/Biologics-Overview";
			break;
		case 3:
		case 10:
		case 17:
			adUrl = "http://ad-three.example/careers/detail/00408838/Sr-Scientist-Clinical-Pharmacology";
			break;
		case 4:
			adUrl = "http://ad-four.example/captureselect";
			break;
		case 6:
		case 13:
		case 19:
			adUrl = "http://ad-five.example/phc";
			break;
		case 9:
			adUrl = "http://ad-two.example/index.php/offerings/A-Z-Offerings/biologics-overview/Biologics-Overview";
			break;
		case 11:
			adUrl = "http://ad-four.example/proteinpcr";
			break;
		case 16:
			adUrl = "http://ad-two.example/index.php/offerings/A-Z-Offerings/clinical-overview/clinical-supply-services";
			break;
		case 18:
			adUrl = "http://ad-four.example/bioproduction";
			break;
		default: 
			Log.e("EVENT_APP", "unknown ad number: " + mAdIdx);
			break;
		}
			
		// The click is recorded before any navigation, so it is logged even when no branch set a
		// destination; the label joins the context's toString with the index.
		Utils.trackEvents("ads", "click", ctx.toString() + "/" + mAdIdx);

		// A web address takes priority, then a positive sponsor ID, then a positive session ID;
		// when none is set, no activity is started.
		if (adUrl != null) {				
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
		} else if (sponsId > 0) {
			Intent i = new Intent(ctx, SponsorActivity.class);
			i.setData(Uri.parse("content://venue/view_detail?id=" + sponsId));
			ctx.startActivity(i);
		} else if (sessId > 0) {		
			Intent i = new Intent(ctx, SessionDetailActivity.class);				
			i.setData(Uri.parse("content://session/view_detail?id=" + sessId));
			ctx.startActivity(i);
		}
	}
	
	// functions
	public List<Integer> getAllIDs(String tableName, boolean isPremium) {
		// Collects the serverId of every row in the named table from the chosen file, in the order
		// SQLite returns them. An empty table gives an empty list, and an SQLException is logged
		// and leaves whatever was read before it. The table name is concatenated into the SQL, so
		// it must be one of the table constants.
		List<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;

		try{
			if (isPremium)
				c = premiumDb.rawQuery("select serverId from " + tableName, null);
			else
				c = db.rawQuery("select serverId from " + tableName, null);
			if (c != null) {
				// The loop runs by row count rather than by moveToNext's result; with zero rows
				// the body never runs, so the failed moveToFirst is harmless.
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					ret.add(Integer.valueOf(c.getInt(0)));
					c.moveToNext();
				}
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	public int getTableItemsCount(String tableName, boolean isPremium) {
		return getTableItemsCount(tableName, "serverId", isPremium);		
	}
	
	/**
	 * Selects the given column and returns the cursor's row count, so rows with NULL in that
	 * column are still counted. Empty table or column names are rejected with a log message and 0;
	 * a query error is logged and also yields 0.
	 */
	public int getTableItemsCount(String tableName, String idColName, boolean isPremium) {
		int ret = 0;
		Cursor c = null;

		if (tableName.length() <= 0 || idColName.length() <= 0) {
			Log.e("EVENT_APP", "missing table or column name in DataManager.getTableItemsCount()");
			return ret;
		}
		try{
			if (isPremium)
				c = premiumDb.rawQuery("select " + idColName + " from " + tableName, null);
			else
				c = db.rawQuery("select " + idColName + " from " + tableName, null);
			ret = c.getCount();
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	/**
	 * Deletes every row whose serverId equals id, so duplicates sharing that server ID all go; if
	 * the chosen handle is null or closed, nothing is deleted and an error is logged.
	 */
	public void deleteItem(String tableName, long id, boolean isPremium) {		
		if (isPremium) {
			if (premiumDb != null && premiumDb.isOpen()) {
				premiumDb.delete(tableName, "serverId=" + id, null);			
			} else
				Log.e("EVENT_APP", "Premium database not open in deleteItem() for ID " + id);
		} else {
			if (db != null && db.isOpen()) {
				db.delete(tableName, "serverId=" + id, null);			
			} else
				Log.e("EVENT_APP", "Database not open in deleteItem() for ID " + id);
		}
	}
	
	/**
	 * Saves a favorite for the provided item ID
	 * @param id the server ID of the favorite item
	 */
	public boolean saveFavorite(String tableName, int id, boolean isPremium) {
		// Returns true whenever the statement ran, including when no row matched, because execSQL
		// does not report how many rows changed; false only when an SQLException was caught.
		boolean success = false;
		try {
			if (isPremium)				
				premiumDb.execSQL("update " + tableName + " set favorite=1 where serverId=" + id);
			else
				db.execSQL("update " + tableName + " set favorite=1 where serverId=" + id);
			success = true;
		}catch (SQLException e) {
			Log.v(TAG,e.getMessage());
		}
		return success;
	}

	public boolean saveFavoriteSessionBySlug(String slug) {
		boolean success = false;
		try {
			// The slug is quoted by sqlEscapeString, which doubles any quote inside it; slug has
			// no unique constraint, so every session with this slug is marked.
			premiumDb.execSQL("update " + TABLE_SESSIONS + " set favorite=1 where slug=" + DatabaseUtils.sqlEscapeString(String.valueOf(slug)));
			success = true;
		}catch (SQLException e) {
			Log.v(TAG,e.getMessage());
		}
		return success;
	}

	/**
	 * Builds one in-memory favorites list from four tables: sessions by start time, attendees by
	 * last and first name, sponsors by name, then businesses with no ordering. _id is a running
	 * counter across all four, and the category column carries the source table name so the caller
	 * can tell which table the serverId belongs to. The MatrixCursor keeps its rows after cleanUp
	 * closes both files in the finally block.
	 */
	public Cursor getFavorites(){
		Cursor c = null;
		MatrixCursor cursor = new MatrixCursor(FAVORITE_COLS);
		long idx = 0;
		try{
			// If the premium file cannot be opened, the premium favorites are skipped and
			// businesses are still read.
			if (openPremiumDB()){
				c = premiumDb.query(true, TABLE_SESSIONS, SESSION_COLS, "favorite=1", null, null, null, "start", null);
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); ++i) {
					// sessionFromDB reads by position, which only works because the query used
					// SESSION_COLS; the same pairing holds in the other three loops.
					cursor.addRow(favoriteColsFromSession(idx++, sessionFromDB(c)));
					c.moveToNext();
				}
				c.close();
				
				c = premiumDb.query(true, TABLE_ATTENDEES, ATTENDEE_COLS, "favorite=1", null, null, null, "last_name, first_name", null);
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); ++i) {
					cursor.addRow(favoriteColsFromAttendee(idx++, attendeeFromDB(c)));
					c.moveToNext();
				}
				c.close();
				
				c = premiumDb.query(true, TABLE_SPONSORS, SPONSOR_COLS, "favorite=1", null, null, null, "name", null);
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); ++i) {
					cursor.addRow(favoriteColsFromSponsor(idx++, sponsorFromDB(c)));
					c.moveToNext();
				}
				c.close();				
			}
			if (openDB()){
				// An open failure in openDB is a SQLiteException, a subclass of SQLException, so
				// it lands in the catch below and the premium rows already added are still
				// returned.
				c = db.query(true, TABLE_BUSINESSES, BUSINESS_COLS, "favorite=1", null, null, null, null, null);
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); ++i) {
					cursor.addRow(favoriteColsFromBusiness(idx++, businessFromDB(c)));
					c.moveToNext();
				}
				c.close();
			}
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
			cleanUp();
		}
		return cursor;
	}

	private Object[] favoriteColsFromEvent(long id, Event event){
		// Builds a favorites row for an event, using the formatted start date as the details
		// column and the events table name as the category.
		return new Object[] {id, event.title, Utils.toEventDate(event.startDate, false), TABLE_EVENTS, event.serverId};
	}

	private Object[] favoriteColsFromBusiness(long id, Business bus){
		// Row values follow FAVORITE_COLS order: running id, title, details line, source table
		// name, server ID.
		return new Object[] {id, bus.title, bus.subtitle, TABLE_BUSINESSES, bus.serverId};
	}

	private Object[] favoriteColsFromAttendee(long id, Attendee user){
		// Attendees use their full name as title and company as details; the server ID slot gets
		// userId, the value kept in the attendee serverId column.
		return new Object[] {id, user.first_name + " " + user.last_name, user.company, TABLE_ATTENDEES, user.userId};
	}
	
	private Object[] favoriteColsFromSession(long id, Session sess){
		String sessTitle = sess.name;
		
		// Session names can carry a prefix before a tilde, and only a tilde at index 2 or later
		// counts. For example "AB~Title" splits into two parts and becomes "Title", while "AB~X~Y"
		// has three parts and becomes everything after the first tilde, "X~Y". "A~B", with the
		// tilde at index 1, is kept whole, and "AB~" splits into one part because split drops
		// trailing empty strings, so it is kept too.
		if (sessTitle.indexOf("~") > 1) {
			String [] titleParts = sessTitle.split("~");
			if (titleParts.length > 1) {
				if (titleParts.length == 2)
					sessTitle = titleParts[1];
				else
					sessTitle = sessTitle.substring(titleParts[0].length() + 1);
			}		
		}
		// The details line joins the formatted day and the formatted start time with " - ".
		return new Object[] {id, sessTitle, Utils.toEventDay(sess.date) + " - " + Utils.toSessionTime(sess.startTime), TABLE_SESSIONS, sess.serverId};		
	}
	
	private Object[] favoriteColsFromSponsor(long id, Sponsor spons){
		return new Object[] {id, spons.name, spons.booth, TABLE_SPONSORS, spons.serverId};
	}

	// search provider functions
	public Cursor getSearchProviderResults(String table, Map<String,String> projection, String fieldName, String query, String order) {
		// Builds a query over one table, limited to the caller's projection map, with an optional
		// LIKE filter on one field. The term is wrapped in % and quoted by
		// appendWhereEscapeString, which escapes quotes only, so % or _ typed by the user still
		// act as wildcards. An empty query adds no WHERE clause and returns every row. The
		// sponsors table is read from premiumDb and every other table from db, so the matching
		// handle must already be open; on an SQLException the result is null.
		Cursor cursor = null;
		try{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			qb.setProjectionMap(projection);
			
			if (query.length() > 0) {
				qb.appendWhere(fieldName + " LIKE ");
				qb.appendWhereEscapeString("%" + query + "%");
			}
			if (TABLE_SPONSORS.equals(table))
				cursor = qb.query(premiumDb, null, null, null, null, null, order);
			else
				cursor = qb.query(db, null, null, null, null, null, order);
		}catch (SQLException e) {
			Log.v(TAG,e.getMessage());
			cursor = null;
		}
		return cursor;
	}
		
	public String currentPremiumEventURL() {
		// Both event helpers look up server ID 3 through getEvent, which falls back to the first
		// stored event when no row has that ID.
		return getEvent(3).websiteURL;
	}
	
	public Event currentPremiumEvent() {
		return getEvent(3);
	}
	
	/***********************************************************************************************************************************************************
	 * Events methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromEvent(Event fromObj) {
		// favorite and floormapUpdateDate are not included, so an update keeps their stored values
		// and an insert leaves them unset. Boolean flags are bound as 1 or 0, which is what
		// eventFromDB tests with == 1.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("title", fromObj.title);
		values.put("premium", Boolean.valueOf(fromObj.premium));
		values.put("hasAttendees", Boolean.valueOf(fromObj.hasAttendees));
		values.put("hasSessions", Boolean.valueOf(fromObj.hasSessions));
		values.put("hasSponsors", Boolean.valueOf(fromObj.hasSponsors));
		values.put("startDate", Long.valueOf(fromObj.startDate));
		values.put("endDate", Long.valueOf(fromObj.endDate));
		values.put("details", fromObj.details);
		values.put("twitterTag", fromObj.twitterTag);
		values.put("websiteURL", fromObj.websiteURL);
		values.put("floormapFile", fromObj.floormapFile);		
		return values;
	}
	
	/**
	 * Reads by position in EVENT_COLS order, so the cursor must come from a query that used
	 * EVENT_COLS; floormapUpdateDate becomes a Date from its stored millisecond value.
	 */
	private Event eventFromDB(Cursor crs) {
		Event event = new Event();
		event.serverId 	= crs.getInt(0);
		event.title 	= crs.getString(1);
		event.details 	= crs.getString(2);
		event.twitterTag= crs.getString(3);
		event.startDate= crs.getLong(4);
		event.endDate= crs.getLong(5);
		event.premium 	= (crs.getInt(6) == 1) ? true : false;
		event.hasAttendees = (crs.getInt(7) == 1) ? true : false;
		event.hasSessions = (crs.getInt(8) == 1) ? true : false;
		event.hasSponsors = (crs.getInt(9) == 1) ? true : false;
		event.favorite = (crs.getInt(10) == 1) ? true : false;
		event.websiteURL= crs.getString(11);
		event.floormapFile = crs.getString(12);
		event.floormapUpdateDate = new Date(crs.getLong(13));
		return event;		
	}
	
	/**
	 * Inserts without looking for an existing serverId, and the events table does not enforce
	 * uniqueness, so the caller decides between insertEvent and updateEvent.
	 */
	public void insertEvent(Event event) {
		// Inserting Row
		db.insert(TABLE_EVENTS, null, valuesFromEvent(event));
	}
	
	/**
	 * Updates every row carrying the event's serverId; when none exists, nothing is written and no
	 * error is raised.
	 */
	public void updateEvent(Event event) {
		// updating row
		db.update(TABLE_EVENTS, valuesFromEvent(event), "serverId=" + event.serverId, null);
	}
	
	/**
	 * When no row matches, the result comes from an unfiltered query, so the returned event is
	 * non-null whenever the table has any rows; it is null only for an empty table or a query
	 * error, and which row counts as first is up to SQLite.
	 */
	public Event getEvent(int id) {
		Event event = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_EVENTS, EVENT_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				event = eventFromDB(c);
			} else {
				//provided a non existing ID, so return the first event
				c.close();
				c = db.query(true, TABLE_EVENTS, EVENT_COLS, null, null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();					
					event = eventFromDB(c);
				}
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return event;
	}

	/**
	 * Looks up by the local autoincrement event_id, the value getEventsCursor exposes as _id, and
	 * has no fallback row.
	 */
	public Event getEventLocal(long id) {
		Event event = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_EVENTS, EVENT_COLS, "event_id="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				event = eventFromDB(c);
			}
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return event;
	}

	/**
	 * Lists only events whose endDate lies after the current time in milliseconds. orderClause is
	 * inserted as given, so it must be a column list such as startDate; the caller owns and must
	 * close the cursor.
	 */
	public Cursor getEventsCursor(String orderClause) { 
		long curDate = System.currentTimeMillis();
		return db.rawQuery("SELECT event_id as _id, serverId, title, startDate  FROM " + TABLE_EVENTS + " WHERE endDate > " + curDate + " ORDER BY " + orderClause, null); 
	}
	/***********************************************************************************************************************************************************/
	
	
	/***********************************************************************************************************************************************************
	 * Basics methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromBasic(Basic fromObj) {
		// All four columns are written, so an update replaces the whole row apart from its local
		// basic_id.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("title", fromObj.title);
		values.put("category", fromObj.category);
		values.put("details", fromObj.details);		
		return values;
	}
	
	private Basic basicFromDB(Cursor crs) {
		Basic basic = new Basic();
		basic.serverId 	= crs.getInt(0);
		basic.title 	= crs.getString(1);
		basic.details 	= crs.getString(2);
		basic.category= crs.getString(3);
		return basic;		
	}
	
	public void insertBasic(Basic basic) {
		// Inserting Row
		db.insert(TABLE_BASICS, null, valuesFromBasic(basic));
	}
	
	public void updateBasic(Basic basic) {
		// updating row
		db.update(TABLE_BASICS, valuesFromBasic(basic), "serverId=" + basic.serverId, null);
	}
	
	/**
	 * Returns null when the server ID has no row, unlike getEvent, which falls back to the first
	 * event.
	 */
	public Basic getBasic(int id) {
		Basic basic = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_BASICS, BASIC_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				basic = basicFromDB(c);
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return basic;
	}

	/**
	 * Looks up by local basic_id, the value getBasicsCursor exposes as _id.
	 */
	public Basic getBasicLocal(long id) {
		Basic basic = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_BASICS, BASIC_COLS, "basic_id="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				basic = basicFromDB(c);
			}
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return basic;
	}

	/**
	 * Returns every row unfiltered; orderClause is spliced into the SQL as given and the caller
	 * must close the cursor.
	 */
	public Cursor getBasicsCursor(String orderClause) { 
		return db.rawQuery("SELECT basic_id as _id, serverId, title, category  FROM " + TABLE_BASICS + " ORDER BY " + orderClause, null); 
	}
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * Location methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromLocation(VenueLocation fromObj) {
		// type, floor and the two map coordinates are stored as integers, and every LOCATION_COLS
		// column is written.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("title", fromObj.title);
		values.put("type", Integer.valueOf(fromObj.type));
		values.put("floor", Integer.valueOf(fromObj.floor));
		values.put("details", fromObj.details);
		values.put("xCoord", Integer.valueOf(fromObj.xCoord));
		values.put("yCoord", Integer.valueOf(fromObj.yCoord));
		values.put("logoFileName", fromObj.logoFileName);		
		return values;
	}
	
	private VenueLocation locationFromDB(Cursor crs) {
		VenueLocation loc = new VenueLocation();
		loc.serverId 	= crs.getInt(0);
		loc.title 	= crs.getString(1);
		loc.details 	= crs.getString(2);
		loc.type 	= crs.getInt(3);
		loc.floor 	= crs.getInt(4);
		loc.xCoord 	= crs.getInt(5);
		loc.yCoord 	= crs.getInt(6);
		loc.logoFileName= crs.getString(7);
		return loc;		
	}
	
	/**
	 * isPremium picks which of the two locations tables receives the row; both share the same
	 * schema.
	 */
	public void insertLocation(VenueLocation loc, boolean isPremium) {
		// Inserting Row
		if (isPremium)
			premiumDb.insert(TABLE_LOCATIONS, null, valuesFromLocation(loc));
		else
			db.insert(TABLE_LOCATIONS, null, valuesFromLocation(loc));
	}
	
	public void updateLocation(VenueLocation loc, boolean isPremium) {
		// updating row
		if (isPremium)
			premiumDb.update(TABLE_LOCATIONS, valuesFromLocation(loc), "serverId=" + loc.serverId, null);
		else
			db.update(TABLE_LOCATIONS, valuesFromLocation(loc), "serverId=" + loc.serverId, null);
	}
	
	/**
	 * Empties the chosen locations table with no WHERE clause; insertLocation does not replace
	 * existing rows, so adding a location again without clearing first leaves two rows with the
	 * same serverId.
	 */
	public void deleteAllLocations(boolean isPremium) {
		// deleting all locations
		if (isPremium)
			premiumDb.delete(TABLE_LOCATIONS, null, null);
		else
			db.delete(TABLE_LOCATIONS, null, null);
	}
	 
	/**
	 * Returns null when the server ID has no row in the chosen table.
	 */
	public VenueLocation getLocation(int id, boolean isPremium) {
		VenueLocation loc = null;
		Cursor c = null;
		try{
			if (isPremium)
				c = premiumDb.query(true, TABLE_LOCATIONS, LOCATION_COLS, "serverId="+id, null, null, null, null, null);
			else
				c = db.query(true, TABLE_LOCATIONS, LOCATION_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				loc = locationFromDB(c);
			}				
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return loc;
	}
	
	/**
	 * Matches a location by exact title and tries one fallback only when that fails. If a comma
	 * sits after the first character, the text before the first comma is tried with prefix in
	 * front; otherwise the whole name is tried with prefix in front. For example, with prefix
	 * "Hall " the name "A, B" is tried as "A, B" then "Hall A", and "A" is tried as "A" then "Hall
	 * A"; a comma at index 0 takes the second path.
	 */
	public VenueLocation getLocationByName(String name, boolean isPremium, String prefix) {
		VenueLocation loc = null;
		Cursor c = null;
		try{
			if (isPremium)
				c = premiumDb.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null, null, null, null, null);
			else
				c = db.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				loc = locationFromDB(c);
			} else if (name.indexOf(",") > 0) {
				//in case there are 2 rooms listed as the sessions location, search using the first room only
				String firstBooth = name.substring(0, name.indexOf(","));				
				if (isPremium)
					c = premiumDb.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(prefix + firstBooth), null, null, null, null, null);
				else
					c = db.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(prefix + firstBooth), null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					loc = locationFromDB(c);
				}
			} else {
				//search again with the prefix added to the name
				if (isPremium)
					c = premiumDb.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(prefix + name), null, null, null, null, null);
				else
					c = db.query(true, TABLE_LOCATIONS, LOCATION_COLS, "title=" + DatabaseUtils.sqlEscapeString(prefix + name), null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					loc = locationFromDB(c);
				}				
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}
		if (c != null && !c.isClosed())
			c.close();
		
		return loc;
	}	
	
	/**
	 * Title substring search ordered by title, with location_id exposed as _id; the term is
	 * wrapped in % and quoted, and the result is null if the query throws an SQLException.
	 */
	public Cursor getSearchedLocationCursor(String searchTerm, boolean isPremium) { 
		Cursor cursor = null;
		try {
			if (isPremium)
				cursor = premiumDb.rawQuery("SELECT location_id as _id, serverId, title, floor, xCoord, yCoord FROM " + TABLE_LOCATIONS + " WHERE title like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " ORDER BY title", null); 
			else
				cursor = db.rawQuery("SELECT location_id as _id, serverId, title, floor, xCoord, yCoord FROM " + TABLE_LOCATIONS + " WHERE title like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " ORDER BY title", null); 
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}
		return cursor;
	}
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * Feeds methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromFeed(Feed fromObj) {
		// Every FEED_COLS column is written, so an update replaces the whole feed record,
		// credentials included.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("feedURL", fromObj.feedURL);
		values.put("details", fromObj.details);
		values.put("category", fromObj.category);
		values.put("account", fromObj.account);
		values.put("passwd", fromObj.passwd);
		return values;
	}
	
	private Feed feedFromDB(Cursor crs) {
		Feed feed = new Feed();
		feed.serverId 	= crs.getInt(0);
		feed.feedURL 	= crs.getString(1);
		feed.details 	= crs.getString(2);
		feed.category 	= crs.getString(3);
		feed.account 	= crs.getString(4);
		feed.passwd 	= crs.getString(5);
		return feed;		
	}
	
	public void insertFeed(Feed feed) {
		// Inserting Row
		db.insert(TABLE_FEEDS, null, valuesFromFeed(feed));
	}
	
	public void updateFeed(Feed feed) {
		// updating row
		db.update(TABLE_FEEDS, valuesFromFeed(feed), "serverId=" + feed.serverId, null);
	}
	
	/**
	 * Returns null when no feed has the server ID; query errors are logged at error level.
	 */
	public Feed getFeed(int id) {
		Feed feed = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_FEEDS, FEED_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				feed = feedFromDB(c);					
			}
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return feed;
	}
	
	/**
	 * Returns the first feed whose category matches exactly; with several matches, which one comes
	 * first is up to SQLite since no order is given. A missing category is logged as a warning and
	 * yields null.
	 */
	public Feed getCategoryFeed(String category) {
		Feed feed = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_FEEDS, FEED_COLS, "category=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)), null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				feed = feedFromDB(c);					
			} else 
				Log.w(TAG,"Unable to find feed: " + category);
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return feed;
	}
		
	
	/**
	 * Reads every feed in database order; the distinct flag on query collapses rows that are
	 * identical in every FEED_COLS column, so exact duplicates come back once.
	 */
	public List<Feed> getAllFeeds() {
		List<Feed> ret = new ArrayList<Feed>();
		Cursor c = null;
		int numRows = 0;
		
		try{
			c = db.query(true, TABLE_FEEDS, FEED_COLS, null, null, null, null, null, null);
			numRows = c.getCount();
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				ret.add(feedFromDB(c));
				c.moveToNext();
			}
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	/***********************************************************************************************************************************************************/
        
	/***********************************************************************************************************************************************************
	 * Businesses methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromBusiness(Business fromObj) {
		// premium is written as an explicit 1 or 0 and favorite is bound from a Boolean, which is
		// also stored as 1 or 0; businessFromDB reads both with == 1.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("title", fromObj.title);
		values.put("subtitle", fromObj.subtitle);
		values.put("category", fromObj.category);
		values.put("details", fromObj.details);
		if (fromObj.premium)
			values.put("premium", Integer.valueOf(1));
		else
			values.put("premium", Integer.valueOf(0));
		values.put("favorite", Boolean.valueOf(fromObj.favorite));
		values.put("latitude", Integer.valueOf(fromObj.latitude));
		values.put("longitude", Integer.valueOf(fromObj.longitude));
		values.put("logoHeight", Integer.valueOf(fromObj.logoHeight));
		values.put("logoFileName", fromObj.logoFileName);
		return values;
	}
	
	private Business businessFromDB(Cursor crs) {
		Business bus = new Business();
		bus.serverId 	= crs.getInt(0);
		bus.title 	= crs.getString(1);
		bus.subtitle 	= crs.getString(2);
		bus.details 	= crs.getString(3);
		bus.category = crs.getString(4);
		bus.premium = (crs.getInt(5) == 1) ? true : false;
		bus.favorite = (crs.getInt(6) == 1) ? true : false;
		bus.latitude = crs.getInt(7);
		bus.longitude = crs.getInt(8);
		bus.logoHeight = crs.getInt(9);
		bus.logoFileName = crs.getString(10);
		return bus;		
	}
	
	/**
	 * iconResId is not part of the insert values; updateBusinessSearchIcons sets it afterwards.
	 */
	public void insertBusiness(Business bus) {
		// Inserting Row
		db.insert(TABLE_BUSINESSES, null, valuesFromBusiness(bus));
	}
	
	public void updateBusiness(Business bus) {
		// updating row
		db.update(TABLE_BUSINESSES, valuesFromBusiness(bus), "serverId=" + bus.serverId, null);
	}
	
	public Business getBusiness(int id) {
		Business bus = null;
		Cursor c = null;
		try{
			c = db.query(true, TABLE_BUSINESSES, BUSINESS_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				bus = businessFromDB(c);					
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return bus;
	}
	
	/**
	 * Exact category match; String.valueOf turns a null category into the text "null", which is
	 * quoted and matches only rows holding that literal text.
	 */
	public List<Business> getCategoryBusinesses(String category) {
		List<Business> ret = new ArrayList<Business>();
		Cursor c = null;
		
		try{
			c = db.query(true, TABLE_BUSINESSES, BUSINESS_COLS, "category=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)), null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				ret.add(businessFromDB(c));
				c.moveToNext();
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	/**
	 * Title substring search exposing business_id as _id along with coordinates and the premium
	 * flag; null if the query throws an SQLException.
	 */
	public Cursor getSearchedBusinessCursor(String searchTerm) { 
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT business_id as _id, serverId, title, subtitle, latitude, longitude, premium FROM " + TABLE_BUSINESSES + " WHERE title like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " ORDER BY title", null); 
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		} 
		return cursor;
	}
	
	public List<Business> getAllBusinesses() {
		List<Business> ret = new ArrayList<Business>();
		Cursor c = null;
		
		try{
			c = db.query(true, TABLE_BUSINESSES, BUSINESS_COLS, null, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				ret.add(businessFromDB(c));
				c.moveToNext();
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}

	/**
	 * Two passes: non-premium rows get iconResId 0, then premium rows get the resource ID of the
	 * drawable named more_button, looked up by name in the application's package at run time.
	 * getIdentifier returns 0 when no such drawable exists, in which case premium rows also end up
	 * with 0; rows whose premium is neither 0 nor 1 are not touched.
	 */
	public void updateBusinessSearchIcons(Context ctx) {		
		// set the misc business resource ID
		db.execSQL("update " + TABLE_BUSINESSES + " set iconResId=0 WHERE premium=0");		
		ApplicationInfo appInfo = ctx.getApplicationInfo();		
		int resId = ctx.getResources().getIdentifier("more_button", "drawable", appInfo.packageName);
		db.execSQL("update " + TABLE_BUSINESSES + " set iconResId=" + String.valueOf(resId) + " WHERE premium=1");
	}	
	/***********************************************************************************************************************************************************/
	
	/***********************************************************************************************************************************************************
	 * Sessions methods
	 **********************************************************************************************************************************************************/
	 private ContentValues valuesFromSession(Session fromObj) {
		// Full set of session columns, used when the object carries details; favorite comes from
		// the object, so an update with this set replaces the stored favorite flag.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", Integer.valueOf(fromObj.eventId));
		values.put("room", fromObj.room);
		values.put("details", fromObj.details);
		values.put("track", fromObj.track);
		values.put("type", fromObj.sessionType);
		values.put("date", Long.valueOf(fromObj.date));
		values.put("start", Long.valueOf(fromObj.startTime));
		values.put("end", Long.valueOf(fromObj.endTime));
		if (fromObj.favorite)
			values.put("favorite", Integer.valueOf(1));
		else
			values.put("favorite", Integer.valueOf(0));
		values.put("twitter_tag", fromObj.twitterTag);
		values.put("filter", fromObj.filter);
		values.put("lastUpdate", Long.valueOf(fromObj.lastUpdateDate));
		return values;
	}

	 /**
	  * Leaves out serverId, details and favorite, so an update with this set keeps the stored
	  * description and the user's favorite flag; serverId is not needed because the where clause
	  * already selects the row.
	  */
	 private ContentValues valuesFromSessionNoDetail(Session fromObj) {
		ContentValues values = new ContentValues();
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", Integer.valueOf(fromObj.eventId));
		values.put("room", fromObj.room);
		values.put("track", fromObj.track);
		values.put("type", fromObj.sessionType);
		values.put("date", Long.valueOf(fromObj.date));
		values.put("start", Long.valueOf(fromObj.startTime));
		values.put("end", Long.valueOf(fromObj.endTime));
		values.put("twitter_tag", fromObj.twitterTag);
		values.put("filter", fromObj.filter);
		values.put("lastUpdate", Long.valueOf(fromObj.lastUpdateDate));
		return values;
	}

	/**
	 * Positions follow SESSION_COLS; the type column fills sessionType and start and end fill
	 * startTime and endTime.
	 */
	private Session sessionFromDB(Cursor crs) {
		Session session = new Session();
		session.serverId 	= crs.getInt(0);
		session.slug 	= crs.getString(1);
		session.name 	= crs.getString(2);
		session.eventId 	= crs.getInt(3);
		session.room = crs.getString(4);
		session.details 	= crs.getString(5);
		session.track 	= crs.getString(6);
		session.sessionType = crs.getString(7);
		session.date 	= crs.getLong(8);
		session.startTime = crs.getLong(9);
		session.endTime = crs.getLong(10);
		session.favorite = (crs.getInt(11) == 1) ? true : false;
		session.twitterTag = crs.getString(12);
		session.filter = crs.getString(13);
		session.lastUpdateDate = crs.getLong(14);		
		return session;		
	}
	
	/**
	 * Only checks that the handle is non-null; the row is added even if a session with the same
	 * serverId exists, and speakerIds are not stored here, unlike updateSession.
	 */
	public void insertSession(Session session) {
		// Inserting row
		if (premiumDb != null)
			premiumDb.insert(TABLE_SESSIONS, null, valuesFromSession(session));
		else
			Log.e("EVENT_APP", "unable to insert session, premium DB is null");
	}
	
	
	/**
	 * Updates by serverId through a bound argument. The details-bearing value set is used only
	 * when details is non-empty, so a stored description survives an incoming object without one.
	 * Speaker links from speakerIds are then added through insertSpeaker, which skips pairs
	 * already stored; links missing from the array are kept.
	 */
	public void updateSession(Session session) {
		if (premiumDb != null && premiumDb.isOpen()) {
			try {
				String[] whereArgs = {Long.toString(session.serverId)};
				
				if (session.details != null && session.details.length() > 0)
					premiumDb.update(TABLE_SESSIONS, valuesFromSession(session), "serverId=?", whereArgs);					
				else
					premiumDb.update(TABLE_SESSIONS, valuesFromSessionNoDetail(session), "serverId=?", whereArgs);

				if (session.speakerIds != null && session.speakerIds.length > 0) {
					for (int i = 0; i < session.speakerIds.length; i++) {
						insertSpeaker(session.speakerIds[i], session.serverId);
					}
				}
			} catch (SQLException ex) {
				Log.e("Error updating session to DB", ex.toString());
			}
		} else
			Log.e("EVENT_APP", "trying to update session, database not open");
	}
	
	/**
	 * Adds a link only for positive IDs and only when the exact pair is not yet stored; if the
	 * lookup throws an SQLException, foundSpeaker stays false and the insert still runs. The user
	 * ID comes first, then the session ID.
	 */
	public void insertSpeaker(int userId, int sessionId) {
		Cursor c = null;
		boolean foundSpeaker = false;

		if (userId > 0 && sessionId > 0) {
			try{
				//first see if the speaker is in the table already
				c = premiumDb.query(true, TABLE_SPEAKERS, SPEAKER_COLS, ("userId=" + userId + 
						" and sessionId=" + sessionId), null, null, null, null, null);
				if (c.getCount() > 0) {
					foundSpeaker = true;
				}
			}catch(SQLException e){
					Log.e(TAG,e.getMessage());
			}finally{
				if (c != null && !c.isClosed())
					c.close();
			}
			if (!foundSpeaker) {
				// Inserting Row
				ContentValues values = new ContentValues();
				values.put("userId", Integer.valueOf(userId));
				values.put("sessionId", Integer.valueOf(sessionId));
				premiumDb.insert(TABLE_SPEAKERS, null, values);		
			}
		} else
			Log.e(TAG, "trying to insert bad speaker value: " + userId + " into " + sessionId);
	}
	
	/**
	 * Joins links with attendees so IDs come back sorted by attendee last name, and links whose
	 * user has no attendee row drop out of the join. Column 1 is userId. Returns null, not an
	 * empty array, when nothing matches or the query fails.
	 */
	public int[] getSessionSpeakers(int sessionId) {
		Cursor c = null;
		int[] speakerArray = null;		
		
		try{
			c = premiumDb.rawQuery("SELECT sp.sessionId, sp.userId FROM " + TABLE_SPEAKERS + " as sp, " + TABLE_ATTENDEES + " as a WHERE sp.sessionId=" + sessionId + " AND a.serverId=sp.userId ORDER BY a.last_name", null);
			if (c.moveToFirst()) {
				// The array is sized only after moveToFirst succeeded, so it has exactly one slot
				// per joined row.
				speakerArray = new int[c.getCount()];
				int i = 0;
				do {
					speakerArray[i] = c.getInt(1);
					++i;
				} while (c.moveToNext());
			}
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return speakerArray;
	}
	
	/**
	 * Reads every linked user ID for the session without the attendee join, so unlike
	 * getSessionSpeakers it includes users with no attendee row and has no ordering; an empty list
	 * when there are none.
	 */
	public List<Integer> getSessionSpeakersList(int sessionId) {
		List<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;
		
		try{
			c = premiumDb.rawQuery("select userId from speaker where sessionId=" + sessionId, null);
			if (c != null) {
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					ret.add(Integer.valueOf(c.getInt(0)));
					c.moveToNext();
				}
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	/**
	 * Speaker IDs are attached after the session cursor is closed; the array passed to
	 * replaceSpeakers may be null.
	 */
	public Session getSession(int id) {
		Session session = null;
		Cursor c = null;
		try{
			c = premiumDb.query(true, TABLE_SESSIONS, SESSION_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				session = sessionFromDB(c);					
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		if (session != null)
			session.replaceSpeakers(getSessionSpeakers(session.serverId));
		
		return session;
	}
	
	/**
	 * Builds a WHERE clause from up to four filters joined with AND; totalFilters decides whether
	 * AND is needed and whether WHERE is appended at all. track "view_all" disables the track
	 * filter and any other track is a prefix match, so a parent slug also matches tracks whose
	 * slug starts with it. type is skipped when empty or "view_all". time 0 selects sessions
	 * running around the current minute, a positive time selects one day, a negative time adds no
	 * date filter. For example, "view_all", "", -1 and "" yield no WHERE and every session.
	 */
	public Cursor getSessionsCursor(String track, String type, int time, String search) {
		int totalFilters = 0;
		StringBuilder filters = new StringBuilder();
		StringBuilder query = new StringBuilder();			

		filters.append("WHERE ");
		
		if (track.equalsIgnoreCase("view_all") == false) {
			filters.append("s.track LIKE " + DatabaseUtils.sqlEscapeString(track + "%") + " ");
			++totalFilters;
		}
		
		if (type.length() > 0 && !type.equalsIgnoreCase("view_all")) {
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.type=" + DatabaseUtils.sqlEscapeString(type) + " ");
			++totalFilters;
		}
		
		if (time == 0) {
			// show all of the current sessions (based on the current time)
			long startDate = 0, endDate = 0;
						
			Date now = new Date();
			// The deprecated Date getters return local wall-clock fields, which are written into a
			// UTC calendar with seconds set to zero, so the millisecond value treats local time as
			// if it were UTC; set does not clear the milliseconds the calendar took from the
			// current time.
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// remove the seconds from the current time
			cal.set(now.getYear() + 1900, now.getMonth(), now.getDate(), now.getHours(), now.getMinutes(), 0);
			
			startDate = cal.getTimeInMillis();
			// The window reaches 360000 ms, six minutes, past that minute; a session matches if it
			// ends at or after the window start and starts at or before the window end.
			endDate = startDate + 360000L ;

			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.end>=" + startDate + " AND s.start<=" + endDate + " ");
			++totalFilters;
		} else if (time > 0) {
			//otherwise the time value is the day to show
			int day = 20 + time;
			Calendar cal = new GregorianCalendar(2013, 4, day);
			// The zone is set before getTimeInMillis computes the time, so the fields are read in
			// GMT and findDate is midnight GMT of that day; a session matches only if its stored
			// date equals this value exactly.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			long findDate = cal.getTimeInMillis();
			
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.date=" + findDate + " ");
			++totalFilters;
		}
		
		if (search.length() > 0) {
			if (totalFilters > 0)
				filters.append("AND ");
			// The term matches name or details as a substring; each pattern is wrapped in % and
			// quoted by sqlEscapeString.
			filters.append("(s.name LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + " OR s.details LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + ") ");
			++totalFilters;
		}
		
		query.append("SELECT s.session_id as _id, s.serverId as serverId, s.name as name, s.start as start, s.date as date, s.end as end FROM " + TABLE_SESSIONS + " as s ");
		if (totalFilters > 0)
			query.append(filters.toString());
		query.append("ORDER BY s.date, s.start, s.name");
		
		// The caller owns the returned cursor; the aliases give adapters an _id column plus the
		// name and the date, start and end times.
		return premiumDb.rawQuery(query.toString(), null); 
	}
	
	/**
	 * Every session outside the poster track, optionally narrowed to a name substring;
	 * getAllPapersCursor is the complementary poster-only query with the same columns and order.
	 */
	public Cursor getAllSessionsCursor(String search) { 
		if (search.length() > 0)
			return premiumDb.rawQuery("SELECT session_id as _id, serverId, name, start, date, end FROM " + TABLE_SESSIONS + " WHERE track!='poster' AND name LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + " ORDER BY date, start, name", null); 
		else
			return premiumDb.rawQuery("SELECT session_id as _id, serverId, name, start, date, end FROM " + TABLE_SESSIONS + " WHERE track!='poster' ORDER BY date, start, name", null); 
	}
	
	public Cursor getAllPapersCursor(String search) { 
		if (search.length() > 0)
			return premiumDb.rawQuery("SELECT session_id as _id, serverId, name, start, date, end FROM " + TABLE_SESSIONS + " WHERE track='poster' AND name LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + " ORDER BY date, start, name", null); 
		else
			return premiumDb.rawQuery("SELECT session_id as _id, serverId, name, start, date, end FROM " + TABLE_SESSIONS + " WHERE track='poster' ORDER BY date, start, name", null); 
	}
	
	/**
	 * Always restricted to the poster track, so totalFilters starts at 1 and every later filter is
	 * prefixed with AND. altTopic, when non-empty and not "view_all", is used instead of topic,
	 * and both match filter as a prefix. Unlike getSessionsCursor, time 0 here means a day (day
	 * 20), and only a negative time skips the date filter.
	 */
	public Cursor getPapersCursor(String topic, String altTopic, int time, String search) {
		int totalFilters = 1;
		StringBuilder filters = new StringBuilder();
		StringBuilder query = new StringBuilder();
		
		filters.append("WHERE s.track='poster' ");
		
		if (altTopic.length() > 0 && !altTopic.equalsIgnoreCase("view_all")) {
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.filter LIKE " + DatabaseUtils.sqlEscapeString(altTopic + "%") + " ");
			++totalFilters;
		} else if (!topic.equalsIgnoreCase("view_all")) {
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.filter LIKE " + DatabaseUtils.sqlEscapeString(topic + "%") + " ");
			++totalFilters;
		}
		
		if (time >= 0) {
			//the time value is the day to show
			int day = 20 + time;
			Calendar cal = new GregorianCalendar(2013, 4, day);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			long findDate = cal.getTimeInMillis();
			
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("s.date=" + findDate + " ");
			++totalFilters;
		}
		
		if (search.length() > 0) {
			if (totalFilters > 0)
				filters.append("AND ");
			filters.append("(s.name LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + " OR s.details LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + ") ");
			++totalFilters;
		}
		
		query.append("SELECT s.session_id as _id, s.serverId as serverId, s.name as name, s.start as start, s.date as date, s.end as end FROM " + TABLE_SESSIONS + " as s ");
		if (totalFilters > 0)
			query.append(filters.toString());
		query.append("ORDER BY s.date, s.start, s.name");
		
		return premiumDb.rawQuery(query.toString(), null); 
	}
	
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * Tracks methods
	 **********************************************************************************************************************************************************/	
	private ContentValues valuesFromTrack(Track fromObj) {
		// slug is the table's primary key, so updating a track to a slug another row already holds
		// raises a constraint error from update.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("slug", fromObj.slug);
		values.put("title", fromObj.title);
		values.put("parent", fromObj.parent);
		return values;
	}

	private Track trackFromDB(Cursor crs) {
		Track track = new Track();
		track.serverId 	= crs.getInt(0);
		track.slug 	= crs.getString(1);
		track.title 	= crs.getString(2);
		track.parent	= crs.getString(3);		
		return track;
	}
	
	/**
	 * SQLiteDatabase.insert logs and returns -1 instead of throwing when a constraint fails, for
	 * example a slug already present; the result is not checked here.
	 */
	public void insertTrack(Track track) {
		// Inserting Row
		premiumDb.insert(TABLE_TRACKS, null, valuesFromTrack(track));
	}
	
	/**
	 * Matches by serverId, not by the slug key; premiumDb must have been opened at least once
	 * because only isOpen() is checked.
	 */
	public void updateTrack(Track track) {
		// updating row
		if (premiumDb.isOpen()) {
			premiumDb.update(TABLE_TRACKS, valuesFromTrack(track), "serverId=" + track.serverId, null);
		} else
			Log.e("EVENT_APP", "trying to update track, database not open");
	}
	
	public Track getTrack(int id) {
		Track track = null;
		Cursor c = null;
		try{
			c = premiumDb.query(true, TABLE_TRACKS, TRACK_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				track = trackFromDB(c);					
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return track;
	}
	
	/**
	 * With a term, returns tracks whose slug starts with it plus the view_all row; without one,
	 * returns top-level tracks, whose parent is NULL or empty, view_all among them. serverId is
	 * exposed as _id, so the view_all row has _id 0.
	 */
	public Cursor getTracksCursor(String search) {
		if (search.length() > 0)
			return premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent FROM " + TABLE_TRACKS + " WHERE slug LIKE " + DatabaseUtils.sqlEscapeString(search + "%") + " or slug='view_all' ORDER BY slug", null);
		else
			return premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent FROM " + TABLE_TRACKS + " WHERE parent ISNULL or parent='' ORDER BY slug", null);
	}
	
	/**
	 * For "view_all" or an empty string, returns the top-level tracks; for any other slug, returns
	 * that track, its direct children and view_all, ordered by slug. Deeper descendants are not
	 * included because only parent equality is tested.
	 */
	public Cursor getChildTracksCursor(String search) {
		Log.d("EVENT_APP", "getChildTracksCursor: " + search);
		if (search.equalsIgnoreCase("view_all"))
			return premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent FROM " + TABLE_TRACKS + " WHERE parent ISNULL or parent='' ORDER BY slug", null);
 		else if (search.length() > 0)
			return premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent FROM " + TABLE_TRACKS + " WHERE slug=" + DatabaseUtils.sqlEscapeString(search) + " or parent=" + DatabaseUtils.sqlEscapeString(search) + " or slug='view_all' ORDER BY slug", null);
		else
			return premiumDb.rawQuery("SELECT serverId as _id, slug, title, parent FROM " + TABLE_TRACKS + " WHERE parent ISNULL or parent='' ORDER BY slug", null);
	}
	
	/**
	 * Copies the slug column (index 1) of the child or top-level track cursor into an array. It
	 * opens premiumDb itself and calls cleanUp in finally, so both files are closed on return; if
	 * the open fails, an empty array comes back. Before Honeycomb the cursor is handed to the
	 * activity to manage.
	 */
	public final CharSequence[] getTrackSlugsArray(Activity act, String currTrack, Boolean getChildren) {
		List<String> tracks = new ArrayList<String>();
		Cursor dbCursor;
		if (openPremiumDB()) {
			try {
				if (getChildren)
					dbCursor = getChildTracksCursor(currTrack);
				else
					dbCursor = getTracksCursor("");
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			        act.startManagingCursor(dbCursor);

				// moveToNext from the position before the first row visits every row and returns
				// false after the last, which ends the loop.
				while (dbCursor.moveToNext()) {
					tracks.add(dbCursor.getString(1));
					if (dbCursor.isAfterLast())
						break;
				}
			} catch (SQLException e) {
				Log.e("EVENT_APP", "getTracksArray sql error: " + e);
			} catch (Exception ex) {
				Log.e("EVENT_APP", "getTracksArray error: " + ex);
			} finally {		
				cleanUp();
			}
		}
		
		return tracks.toArray(new CharSequence[tracks.size()]);
	}	
	
	/**
	 * Same flow as getTrackSlugsArray without children but copies the title column (index 2); both
	 * read top-level tracks ordered by slug, so the two arrays line up by position for the same
	 * data.
	 */
	public final CharSequence[] getTracksArray(Activity act, String currTrack) {
		List<String> tracks = new ArrayList<String>();
		Cursor dbCursor;
		if (openPremiumDB()) {
			try {
				dbCursor = getTracksCursor("");
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			        act.startManagingCursor(dbCursor);

				while (dbCursor.moveToNext()) {
					tracks.add(dbCursor.getString(2));
					if (dbCursor.isAfterLast())
						break;
				}
			} catch (SQLException e) {
				Log.e("EVENT_APP", "getTracksArray sql error: " + e);
			} catch (Exception ex) {
				Log.e("EVENT_APP", "getTracksArray error: " + ex);
			} finally {		
				cleanUp();
			}
		}
		
		return tracks.toArray(new CharSequence[tracks.size()]);
	}
	/***********************************************************************************************************************************************************/
	
	/***********************************************************************************************************************************************************
	 * Sponsors methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromSponsor(Sponsor fromObj) {
		// All three flags are written as explicit 1 or 0 to match the == 1 tests in sponsorFromDB.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("slug", fromObj.slug);
		values.put("name", fromObj.name);
		values.put("eventId", Integer.valueOf(fromObj.eventId));
		values.put("booth", fromObj.booth);
		values.put("details", fromObj.details);
		values.put("web_url", fromObj.web_url);
		values.put("blog_url", fromObj.blog_url);
		values.put("industry", fromObj.industry);
		values.put("logoFileName", fromObj.logoFileName);
		if (fromObj.premium)
			values.put("premium", Integer.valueOf(1));
		else
			values.put("premium", Integer.valueOf(0));
		if (fromObj.favorite)
			values.put("favorite", Integer.valueOf(1));
		else
			values.put("favorite", Integer.valueOf(0));
		values.put("lastUpdate", Long.valueOf(fromObj.lastUpdateDate));
		if (fromObj.private_msg)
			values.put("private_msg", Integer.valueOf(1));
		else
			values.put("private_msg", Integer.valueOf(0));		
		return values;
	}
	
	private Sponsor sponsorFromDB(Cursor crs) {
		Sponsor sponsor = new Sponsor();
		sponsor.serverId 	= crs.getInt(0);
		sponsor.slug 	= crs.getString(1);
		sponsor.name 	= crs.getString(2);
		sponsor.eventId = crs.getInt(3);
		sponsor.booth 	= crs.getString(4);
		sponsor.details 	= crs.getString(5);
		sponsor.web_url = crs.getString(6);
		sponsor.blog_url= crs.getString(7);
		sponsor.industry= crs.getString(8);
		sponsor.premium = (crs.getInt(9) == 1) ? true : false;
		sponsor.favorite = (crs.getInt(10) == 1) ? true : false;
		sponsor.logoFileName= crs.getString(11);
		sponsor.lastUpdateDate = crs.getLong(12);
		sponsor.private_msg = (crs.getInt(13) == 1) ? true : false;
		return sponsor;		
	}
	
	/**
	 * Inserts only the sponsor row; rep links from repIds are stored by updateSponsor, not here.
	 */
	public void insertSponsor(Sponsor sponsor) {
		// Inserting Row
		premiumDb.insert(TABLE_SPONSORS, null, valuesFromSponsor(sponsor));
	}
	
	/**
	 * Updates by serverId, then adds each rep link through insertRep, which skips pairs already
	 * stored and IDs that are not positive; premiumDb must have been opened at least once since
	 * only isOpen() is checked.
	 */
	public void updateSponsor(Sponsor sponsor) {
		// updating row
		if (premiumDb.isOpen()) {
			premiumDb.update(TABLE_SPONSORS, valuesFromSponsor(sponsor), "serverId=" + sponsor.serverId, null);
			if (sponsor.repIds != null && sponsor.repIds.length > 0) {					
				for (int i = 0; i < sponsor.repIds.length; i++) {
					insertRep(sponsor.repIds[i], sponsor.serverId);
				}
			}
		} else
			Log.e("EVENT_APP", "trying to update sponsor, database not open");
	}
	
	/**
	 * Same pattern as insertSpeaker: both IDs must be positive, the pair is looked up first, and a
	 * failed lookup still lets the insert run.
	 */
	public void insertRep(int userId, int sponsorId) {
		Cursor c = null;
		boolean foundRep = false;
		
		if (userId > 0 && sponsorId > 0) {
			try{
				//first see if the rep is in the table already
				c = premiumDb.query(true, TABLE_SPONSOR_REPS, SPONSOR_REP_COLS, ("userId=" + userId + 
						" and sponsorId=" + sponsorId), null, null, null, null, null);
				if (c.getCount() > 0) {
					foundRep = true;
				}
			}catch(SQLException e){
					Log.e(TAG,e.getMessage());
			}finally{
				if (c != null && !c.isClosed())
					c.close();
			}
			if (!foundRep) {
				// Inserting Row
				ContentValues values = new ContentValues();
				values.put("userId", Integer.valueOf(userId));
				values.put("sponsorId", Integer.valueOf(sponsorId));
				premiumDb.insert(TABLE_SPONSOR_REPS, null, values);		
			}
		} else
			Log.e(TAG, "trying to insert bad rep value: " + userId + " into " + sponsorId);
	}
	
	/**
	 * Column 1 is userId because SPONSOR_REP_COLS lists sponsorId first; reps come back in
	 * SQLite's order, and the result is null when there are none or the query fails.
	 */
	public int[] getSponsorReps(int sponsorId) {
		Cursor c = null;
		int[] repsArray = null;
		
		try{
			c = premiumDb.query(true, TABLE_SPONSOR_REPS, SPONSOR_REP_COLS, ("sponsorId=" + sponsorId), null, null, null, null, null);
			if (c.moveToFirst()) {
				repsArray = new int[c.getCount()];
				int i = 0;
				do {
					repsArray[i] = c.getInt(1);
					++i;
				} while (c.moveToNext());
			}
		}catch(SQLException e){
			Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return repsArray;
	}
	
	/**
	 * Rep IDs are attached after the sponsor cursor is closed; the array passed to replaceReps may
	 * be null.
	 */
	public Sponsor getSponsor(int id) {
		Sponsor sponsor = null;
		Cursor c = null;
		try{
			c = premiumDb.query(true, TABLE_SPONSORS, SPONSOR_COLS, "serverId="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				sponsor = sponsorFromDB(c);
			}
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		if (sponsor != null)
			sponsor.replaceReps(getSponsorReps(sponsor.serverId));

		return sponsor;
	}
	
	/**
	 * Matches name, booth or details as substrings; a null or empty term lists every sponsor.
	 * Premium sponsors (premium 1) come first, then names in case-insensitive order; null if the
	 * query throws.
	 */
	public Cursor getSearchedSponsorCursor(String searchTerm) { 
		Cursor cursor = null;
		try {			
			if (searchTerm != null && searchTerm.length() > 0)
				cursor = premiumDb.rawQuery("SELECT sponsor_id as _id, serverId, name, booth, premium, slug FROM " + TABLE_SPONSORS + " " +
						"WHERE name like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR booth like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR details like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " " +
						"ORDER BY premium desc, name COLLATE NOCASE", null); 
			else
				cursor = premiumDb.rawQuery("SELECT sponsor_id as _id, serverId, name, booth, premium, slug FROM " + TABLE_SPONSORS + " " +
						"ORDER BY premium desc, name COLLATE NOCASE", null); 
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		} 
		return cursor;
	}
	
	/**
	 * Merges sponsor and premium-file location matches into one in-memory cursor: sponsors first
	 * in the order of getSearchedSponsorCursor, then locations by title. _id runs on across both
	 * parts, so it is unique per row but is not a database ID. It opens premiumDb itself and calls
	 * cleanUp before returning; if the open fails the cursor is empty.
	 */
	public Cursor getSearchedSponsorAndLocCursor(String searchTerm) { 
		Cursor dbCursor = null;
		MatrixCursor cursor = new MatrixCursor(VENUE_SEARCH_COLS);
		int idx = 0;
		
		try {			
			if (openPremiumDB()) {
				if (searchTerm != null && searchTerm.length() > 0)
					dbCursor = premiumDb.rawQuery("SELECT serverId, name, booth, premium, slug FROM " + TABLE_SPONSORS + " " +
							"WHERE name like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR booth like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR details like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " " +
							"ORDER BY premium desc, name COLLATE NOCASE", null); 
				else
					dbCursor = premiumDb.rawQuery("SELECT serverId, name, booth, premium, slug FROM " + TABLE_SPONSORS + " " +
							"ORDER BY premium desc, name COLLATE NOCASE", null);
			
				dbCursor.moveToFirst();
				for (int i = 0; i < dbCursor.getCount(); ++i) {
					cursor.addRow(venueSearchColsFromSearchResult(idx++, searchResultFromSponsorDB(dbCursor)));
					dbCursor.moveToNext();
				}
				// The sponsor cursor is closed before the variable is reused for locations,
				// because the finally block can only close the cursor the variable holds last.
				dbCursor.close();
				
				//also query locations
				if (searchTerm != null && searchTerm.length() > 0)
					dbCursor = premiumDb.rawQuery("SELECT serverId, title FROM " + TABLE_LOCATIONS + " " +
							"WHERE title like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " " +
							"ORDER BY title COLLATE NOCASE", null); 
				else
					dbCursor = premiumDb.rawQuery("SELECT serverId, title FROM " + TABLE_LOCATIONS + " " +
							"ORDER BY title COLLATE NOCASE", null);

				dbCursor.moveToFirst();
				for (int i = 0; i < dbCursor.getCount(); ++i) {
					cursor.addRow(venueSearchColsFromSearchResult(idx++, searchResultFromLocationDB(dbCursor)));
					dbCursor.moveToNext();
				}
			}			
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		} catch(Exception e){
			Log.v(TAG,e.getMessage());
		} finally {
			if (dbCursor != null && !dbCursor.isClosed())
				dbCursor.close();
			cleanUp();
		}
		return cursor;
	}		

	/**
	 * Location-only counterpart that reads the main-file locations table through openDB; every row
	 * gets slug "venue_loc", an empty booth and premium 0, and cleanUp closes both files before
	 * return.
	 */
	public Cursor getSearchedVenueLocCursor(String searchTerm) { 
		Cursor dbCursor = null;
		MatrixCursor cursor = new MatrixCursor(VENUE_SEARCH_COLS);
		int idx = 0;
		
		try {
			if (openDB()) {
				//query locations
				if (searchTerm != null && searchTerm.length() > 0)
					dbCursor = db.rawQuery("SELECT serverId, title FROM " + TABLE_LOCATIONS + " " +
							"WHERE title like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " " +
							"ORDER BY title COLLATE NOCASE", null); 
				else
					dbCursor = db.rawQuery("SELECT serverId, title FROM " + TABLE_LOCATIONS + " " +
							"ORDER BY title COLLATE NOCASE", null);

				dbCursor.moveToFirst();
				for (int i = 0; i < dbCursor.getCount(); ++i) {
					cursor.addRow(venueSearchColsFromSearchResult(idx++, searchResultFromLocationDB(dbCursor)));
					dbCursor.moveToNext();
				}
			}			
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		} catch(Exception e){
			Log.v(TAG,e.getMessage());
		} finally {
			if (dbCursor != null && !dbCursor.isClosed())
				dbCursor.close();
			cleanUp();
		}
		return cursor;
	}		

	/**
	 * Positions follow this query's SELECT list: serverId, name, booth, premium, slug.
	 */
	private VenueSearchResult searchResultFromSponsorDB(Cursor crs) {
		VenueSearchResult result = new VenueSearchResult();
		result.serverId 	= crs.getInt(0);
		result.name 	= crs.getString(1);
		result.booth 	= crs.getString(2);
		result.premium = crs.getInt(3);
		result.slug = crs.getString(4);
		return result;		
	}

	/**
	 * Locations have no booth or premium flag, so fixed values fill those columns, and the slug
	 * "venue_loc" marks the row as a location in a merged cursor whose sponsor rows carry real
	 * slugs.
	 */
	private VenueSearchResult searchResultFromLocationDB(Cursor crs) {
		VenueSearchResult result = new VenueSearchResult();
		result.serverId 	= crs.getInt(0);
		result.name 	= crs.getString(1);
		result.booth = "";
		result.premium = 0;
		result.slug = "venue_loc";
		return result;		
	}

	/**
	 * Values in VENUE_SEARCH_COLS order, with the running counter as _id.
	 */
	private Object[] venueSearchColsFromSearchResult(long id, VenueSearchResult res){
		return new Object[] {id, res.serverId, res.name, res.booth, res.premium, res.slug};
	}
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * Attendee methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromAttendee(Attendee fromObj) {
		// userId is written to the serverId column, which the speaker and sponsor_rep joins
		// compare with userId; each boolean flag is written as 1 or 0.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.userId));
		values.put("first_name", fromObj.first_name);
		values.put("last_name", fromObj.last_name);
		values.put("eventId", Integer.valueOf(fromObj.eventId));
		values.put("company", fromObj.company);
		values.put("title", fromObj.title);
		values.put("details", fromObj.details);
		values.put("photo_url", fromObj.photo_url);		
		values.put("contact_info", fromObj.contact_info);
		values.put("co_url", fromObj.co_url);		
		values.put("web_url", fromObj.web_url);
		values.put("blog_url", fromObj.blog_url);		

		if (fromObj.favorite)
			values.put("favorite", Integer.valueOf(1));
		else
			values.put("favorite", Integer.valueOf(0));

		values.put("facebook_photo", fromObj.facebook_photo);		
		values.put("facebook_page", fromObj.facebook_page);
		values.put("twitter_name", fromObj.twitter_name);		
		values.put("linkedin_page", fromObj.linkedin_page);

		if (fromObj.hidden)
			values.put("hidden", Integer.valueOf(1));
		else
			values.put("hidden", Integer.valueOf(0));

		if (fromObj.messages)
			values.put("messages", Integer.valueOf(1));
		else
			values.put("messages", Integer.valueOf(0));
		values.put("lastUpdate", Long.valueOf(fromObj.lastUpdateDate));
		
		return values;
	}
	
	/**
	 * Positions follow ATTENDEE_COLS; column 0, the serverId column, fills userId.
	 */
	private Attendee attendeeFromDB(Cursor crs) {
		Attendee attendee = new Attendee();
		attendee.userId 	= crs.getInt(0);
		attendee.first_name 	= crs.getString(1);
		attendee.last_name 	= crs.getString(2);
		attendee.eventId = crs.getInt(3);
		attendee.company 	= crs.getString(4);
		attendee.title 	= crs.getString(5);
		attendee.details 	= crs.getString(6);
		attendee.photo_url 	= crs.getString(7);
		attendee.contact_info 	= crs.getString(8);
		attendee.co_url 	= crs.getString(9);
		attendee.web_url 	= crs.getString(10);
		attendee.blog_url 	= crs.getString(11);
		attendee.favorite = (crs.getInt(12) == 1) ? true : false;
		attendee.facebook_photo 	= crs.getString(13);
		attendee.facebook_page 	= crs.getString(14);
		attendee.twitter_name 	= crs.getString(15);
		attendee.linkedin_page 	= crs.getString(16);
		attendee.hidden = (crs.getInt(17) == 1) ? true : false;
		attendee.messages = (crs.getInt(18) == 1) ? true : false;
		attendee.lastUpdateDate = crs.getLong(19);
		
		return attendee;		
	}
	
	public void insertAttendee(Attendee attendee) {
		// Inserting Row
		premiumDb.insert(TABLE_ATTENDEES, null, valuesFromAttendee(attendee));
	}
	
	/**
	 * Matches the row whose serverId equals the attendee's userId.
	 */
	public void updateAttendee(Attendee attendee) {
		// updating row
		premiumDb.update(TABLE_ATTENDEES, valuesFromAttendee(attendee), "serverId=" + attendee.userId, null);
	}
	
	/**
	 * IDs of 0 or below return null without querying.
	 */
	public Attendee getAttendee(int id) {
		Attendee attendee = null;
		Cursor c = null;
		if (id > 0) {
			try{
				c = premiumDb.query(true, TABLE_ATTENDEES, ATTENDEE_COLS, "serverId="+id, null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					attendee = attendeeFromDB(c);
				}
			}catch(SQLException e){
					Log.e(TAG,e.getMessage());
			}finally{
				if (c != null && !c.isClosed())
					c.close();
			}
		}
		return attendee;
	}
		
	/**
	 * With a term, matches first name, last name or company as substrings among attendees with
	 * hidden=0; without one, lists those attendees whose last name is not empty. full_name is
	 * joined in SQL with a space, and SQLite's || yields NULL if either name is NULL.
	 */
	public Cursor getAttendeesCursor(String name) { 
		if (name.length() > 0)
			return premiumDb.rawQuery("SELECT attendee_id as _id, serverId, first_name || ' ' || last_name as full_name, photo_url, title, company FROM " + TABLE_ATTENDEES + " " +
					"WHERE (first_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " or last_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " or company LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + ") AND hidden=0 " +
					"ORDER BY last_name, first_name", null);
		else
			return premiumDb.rawQuery("SELECT attendee_id as _id, serverId, first_name || ' ' || last_name as full_name, photo_url, title, company FROM " + TABLE_ATTENDEES + " " +
					"WHERE hidden=0 AND last_name <> '' ORDER BY last_name, first_name", null);
	}
	
	/**
	 * Lists attendees that appear in the speaker table once each thanks to DISTINCT, with the user
	 * ID as _id; the term matches first or last name only, and hidden attendees are not filtered
	 * out.
	 */
	public Cursor getSpeakersCursor(String name) { 
		if (name != null && name.length() > 0)
			return premiumDb.rawQuery("SELECT distinct sp.userId as _id, a.serverId, a.first_name || ' ' || a.last_name as full_name, a.photo_url, a.title, a.company FROM " + 
					TABLE_SPEAKERS + " as sp, " + TABLE_ATTENDEES + " as a WHERE a.serverId=sp.userId and (a.first_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " or a.last_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + ") " +
					"ORDER BY a.last_name, a.first_name", null);
		else
			return premiumDb.rawQuery("SELECT distinct sp.userId as _id, a.serverId, a.first_name || ' ' || a.last_name as full_name, a.photo_url, a.title, a.company FROM " + 
					TABLE_SPEAKERS + " as sp, " + TABLE_ATTENDEES + " as a WHERE a.serverId=sp.userId" +
					" ORDER BY a.last_name, a.first_name", null);
	}
	
	/**
	 * First collects the session IDs linked to the user, ordered by session name, then loads each
	 * with getSession, which also attaches its speakers. i ends as the number of rows read, so
	 * when the query fails or finds nothing the second loop is skipped and the list is empty.
	 */
	public List<Session> getSpeakerSessions(int userId) {
		Cursor c = null;
		int[] sessionArray = null;		
		int i = 0;
		
		try{
			c = premiumDb.rawQuery("SELECT sp.sessionId FROM " + TABLE_SPEAKERS + " as sp, " + TABLE_SESSIONS + " as s WHERE s.serverId=sp.sessionId and sp.userId=" + userId + " ORDER BY s.name", null);
			if (c.moveToFirst()) {
				sessionArray = new int[c.getCount()];
				i = 0;
				do {
					sessionArray[i] = c.getInt(0);
					++i;
				} while (c.moveToNext());
			}
		}catch(SQLException e){
				Log.e(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		
		List<Session> ret = new ArrayList<Session>();
		for (int j=0; j<i; j++) {
			ret.add(getSession(sessionArray[j]));
		}
		return ret;
	}
	
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * SimpleAttendee methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromSimpleAttendee(SimpleAttendee fromObj) {
		// first_name and last_name are NOT NULL in this table, so an object with a null name makes
		// insert fail and return -1 without an exception.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.userId));
		values.put("first_name", fromObj.first_name);
		values.put("last_name", fromObj.last_name);
		values.put("eventId", Integer.valueOf(fromObj.eventId));
		values.put("company", fromObj.company);
		values.put("title", fromObj.title);

		if (fromObj.favorite)
			values.put("favorite", Integer.valueOf(1));
		else
			values.put("favorite", Integer.valueOf(0));

		return values;
	}
	
	private SimpleAttendee simpleAttendeeFromDB(Cursor crs) {
		SimpleAttendee attendee = new SimpleAttendee();
		attendee.userId 	= crs.getInt(0);
		attendee.first_name 	= crs.getString(1);
		attendee.last_name 	= crs.getString(2);
		attendee.eventId = crs.getInt(3);
		attendee.company 	= crs.getString(4);
		attendee.title 	= crs.getString(5);
		attendee.favorite = (crs.getInt(6) == 1) ? true : false;
		
		return attendee;		
	}
	
	public void insertSimpleAttendee(SimpleAttendee attendee) {
		// Inserting Row
		premiumDb.insert(TABLE_SIMPLE_ATTENDEES, null, valuesFromSimpleAttendee(attendee));
	}
	
	public void updateSimpleAttendee(SimpleAttendee attendee) {
		// updating row
		premiumDb.update(TABLE_SIMPLE_ATTENDEES, valuesFromSimpleAttendee(attendee), "serverId=" + attendee.userId, null);
	}
	
	/**
	 * IDs of 0 or below return null without querying; positions follow SIMPLE_ATTENDEE_COLS.
	 */
	public SimpleAttendee getSimpleAttendee(int id) {
		SimpleAttendee attendee = null;
		Cursor c = null;
		if (id > 0) {
			try{
				c = premiumDb.query(true, TABLE_SIMPLE_ATTENDEES, SIMPLE_ATTENDEE_COLS, "serverId="+id, null, null, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					attendee = simpleAttendeeFromDB(c);
				}
			}catch(SQLException e){
					Log.e(TAG,e.getMessage());
			}finally{
				if (c != null && !c.isClosed())
					c.close();
			}
		}
		return attendee;
	}
		
	/**
	 * Same shape as getAttendeesCursor but without photo_url and without a hidden filter, since
	 * this table has no hidden column.
	 */
	public Cursor getSimpleAttendeesCursor(String name) { 
		if (name.length() > 0)
			return premiumDb.rawQuery("SELECT attendee_id as _id, serverId, first_name || ' ' || last_name as full_name, title, company FROM " + TABLE_SIMPLE_ATTENDEES + " " +
					"WHERE first_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " or last_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " or company LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") +
					" ORDER BY last_name, first_name", null);
		else
			return premiumDb.rawQuery("SELECT attendee_id as _id, serverId, first_name || ' ' || last_name as full_name, title, company FROM " + TABLE_SIMPLE_ATTENDEES + " " +
					"WHERE last_name <> '' ORDER BY last_name, first_name", null);
	}
	
	/***********************************************************************************************************************************************************/
	
	/***********************************************************************************************************************************************************
	 * AscrsFinance methods
	 **********************************************************************************************************************************************************/
	public Cursor getFinInterestCursor() { 
		// Lists every finance row with finance_id as _id and a combined name, ordered by last then
		// first name; getAscrsFinancialDetail takes that _id value.
		return premiumDb.rawQuery("SELECT finance_id as _id, first_name || ' ' || last_name as full_name FROM " + TABLE_ASCRS_FINANCE +
				" ORDER BY last_name, first_name", null); 
	}
	
	/**
	 * Looks up by local finance_id; positions follow ASCRS_FINANCE_COLS, last name first.
	 */
	public AscrsFinance getAscrsFinancialDetail(int id) {
		AscrsFinance finance = null;
		Cursor c = null;
		try{
			c = premiumDb.query(true, TABLE_ASCRS_FINANCE, ASCRS_FINANCE_COLS, "finance_id="+id, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				finance = financeFromDB(c);
			}
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return finance;
	}
	
	private AscrsFinance financeFromDB(Cursor crs) {
		AscrsFinance finance = new AscrsFinance();
		finance.last_name = crs.getString(0);
		finance.first_name = crs.getString(1);
		finance.body = crs.getString(2);
		return finance;
	}
	
	/**
	 * Substring match on either name or on body; returns null on an SQLException and logs that it
	 * did.
	 */
	public Cursor getSearchedFinInterestCursor(String searchTerm) { 
		Cursor cursor = null;
		try {
			cursor = premiumDb.rawQuery("SELECT finance_id as _id, first_name || ' ' || last_name as full_name FROM " + TABLE_ASCRS_FINANCE + " WHERE first_name like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR last_name like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " OR body like " + DatabaseUtils.sqlEscapeString("%" + searchTerm + "%") + " ORDER BY last_name, first_name", null); 
		}catch(SQLException e){
				Log.v(TAG,e.getMessage());
				Log.e(TAG, "returning a null cursor from " + "getSearchedFinInterestCursor()");
		} 
		return cursor;
	}
	
	
	/***********************************************************************************************************************************************************/

	/***********************************************************************************************************************************************************
	 * note methods
	 **********************************************************************************************************************************************************/
	private ContentValues valuesFromNote(Note fromObj) {
		// serverId here is the ID of the item the note belongs to, not a note ID; together with
		// type it selects notes in getNotes, and uploaded is bound as 1 or 0.
		ContentValues values = new ContentValues();
		values.put("serverId", Integer.valueOf(fromObj.serverId));
		values.put("body", fromObj.body);
		values.put("type", fromObj.type);
		values.put("uploaded", Boolean.valueOf(fromObj.uploaded));
		return values;
	}
	
	private Note noteFromDB(Cursor crs) {
		Note note = new Note();
		note.serverId 	= crs.getInt(0);
		note.body 	= crs.getString(1);
		note.type 	= crs.getString(2);
		note.uploaded  = (crs.getInt(3) == 1) ? true:false;
		return note;		
	}
	
	/**
	 * Returns every note of the given type for one item in database order; the note table has no
	 * uniqueness on item and type, so several notes per item are allowed.
	 */
	public List<Note> getNotes(String noteType, int itemId) {
		List<Note> ret = new ArrayList<Note>();
		Cursor c = null;
		try{
			c = premiumDb.query(true, TABLE_NOTES, NOTE_COLS, "type=" + DatabaseUtils.sqlEscapeString(String.valueOf(noteType)) + " and serverId=" + itemId, null, null, null, null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				ret.add(noteFromDB(c));
				c.moveToNext();
			}
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	public void insertNote(Note note) {
		// Inserting Row
		premiumDb.insert(TABLE_NOTES, null, valuesFromNote(note));
	}
	
	/**
	 * Reads every note ordered by item ID; the SELECT lists columns in the order noteFromDB reads
	 * them.
	 */
	public List<Note> getAllNotes() {
		List<Note> ret = new ArrayList<Note>();
		Cursor c = null;
		
		try{
			c = premiumDb.rawQuery("SELECT serverId, body, type, uploaded from note as n order by serverId", null);
			int numRows = c.getCount();
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				ret.add(noteFromDB(c));
				c.moveToNext();
			}
		}catch(SQLException e){
			Log.v(TAG,e.getMessage());
		}finally{
			if (c != null && !c.isClosed())
				c.close();
		}
		return ret;
	}
	
	/***********************************************************************************************************************************************************/
	/***********************************************************************************************************************************************************
	 * Transit Alerts methods
	 **********************************************************************************************************************************************************/	
	public boolean insertTransitAlert(String tableName, String title, String body, String url, int date) {
		// The key pubDate differs in case from the pubdate column, which works because SQLite
		// column names are case-insensitive. Returns true only for a positive row ID, since insert
		// returns -1 on failure.
		boolean success = false;
		ContentValues values = new ContentValues();
		values.put("pubDate", Integer.valueOf(date));
		values.put("title", title);
		values.put("body", body);
		values.put("url", url);
		// Inserting Row
		if (db.insert(tableName, null, values) > 0)
			success = true;
		else
			Log.e(TAG, "unable to insert alert row");
		
		return success;
	}
	
	/**
	 * Exposes item_id as _id; orderClause and tableName are inserted into the SQL as given.
	 */
	public Cursor getAlertsCursor(String tableName, String orderClause) {
		return db.rawQuery("SELECT item_id as _id, title, body, url FROM " + tableName + " ORDER BY " + orderClause, null); 
	}
	
	public Cursor getAlertsSearchCursor(String tableName, String query, String orderClause) {
		return db.rawQuery("SELECT item_id as _id, title, body, url FROM " + tableName + " WHERE title LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + " ORDER BY " + orderClause, null); 
	}
	
	/**
	 * Empties the given alert table; url is indexed but not unique, so refilling without this step
	 * would keep old items beside new ones.
	 */
	public void deleteAllAlerts(String tableName) {
		// deleting all alerts
		db.delete(tableName, null, null);
		Log.d(TAG, "Empty transit table: " + tableName);
	}	
	/***********************************************************************************************************************************************************/
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Version 1 of the main file; SQLiteOpenHelper calls onCreate only when the file does not
		 * yet exist, so edits to the CREATE statements reach existing installs only through
		 * onUpgrade.
		 */
		DatabaseHelper(Context context) {
			super(context, "swiftnav.db", null, 1);
		}

		/**
		 * Creates the tables and indexes of the main database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// All statements share one try: if one fails, the rest are skipped and the error is
			// only logged, so the open still succeeds with the tables made so far.
			try {
				db.execSQL(CREATE_BASICS);
				db.execSQL(CREATE_BUSINESSES);
				db.execSQL(CREATE_BUSINESS_INDEX);
				db.execSQL(CREATE_EVENTS);
				db.execSQL(CREATE_FEEDS);
				db.execSQL(CREATE_LOCATIONS);
				db.execSQL(CREATE_LOCATIONS_INDEX);
				db.execSQL(CREATE_AIRPORT);
				db.execSQL(CREATE_AIRPORT_INDEX);
				db.execSQL(CREATE_TRAFFIC);
				db.execSQL(CREATE_TRAFFIC_INDEX);
				db.execSQL(CREATE_TRANSIT);
				db.execSQL(CREATE_TRANSIT_INDEX);
			} catch (SQLException e){
				Log.e(TAG,e.getMessage());
			}
		}

		/**
		 * Only logs; when the version number rises, the existing tables are kept as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(TAG, "Upgrade database from version " + oldVersion + " to " + newVersion);
		}
	}
		
/**
 * Opens the premium file at version 1 and builds its tables, including its own locations table, on
 * first creation.
 */
private static class PremiumDbHelper extends SQLiteOpenHelper {
	PremiumDbHelper(Context context) {
		super(context, "premium.db", null, 1);
	}

	/**
	 * Creates the tables and indexes of the premium database and inserts the default track.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tracks table is created and seeded with view_all before the finance table; an
		// SQLException stops the remaining statements and is only logged.
		Log.d(TAG, "creating premium DB");
		try {
			db.execSQL(CREATE_SPONSORS);
			db.execSQL(CREATE_SPONSOR_INDEX);
			db.execSQL(CREATE_SPONSOR_REPS);
			db.execSQL(CREATE_ATTENDEES);
			db.execSQL(CREATE_ATTENDEE_INDEX);
			db.execSQL(CREATE_SIMPLE_ATTENDEES);
			db.execSQL(CREATE_SIMPLE_ATTENDEE_INDEX);
			db.execSQL(CREATE_SESSIONS);
			db.execSQL(CREATE_SESSION_INDEX);
			db.execSQL(CREATE_SESSION2_INDEX);
			db.execSQL(CREATE_SESSION3_INDEX);
			db.execSQL(CREATE_SPEAKERS);
			db.execSQL(CREATE_SPEAKER_INDEX);
			db.execSQL(CREATE_NOTES);
			db.execSQL(CREATE_LOCATIONS);
			db.execSQL(CREATE_LOCATIONS_INDEX);
			db.execSQL(CREATE_TRACKS);
			db.execSQL(INSERT_DEFAULT_TRACK);
			db.execSQL(CREATE_ASCRS_FINANCE);
		} catch (SQLException e){
			Log.e(TAG, "error creating premium DB: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "Upgrade premium database from version " + oldVersion + " to " + newVersion);
	}
}	
	
/**
 * One row of the merged sponsor and location search before it is copied into VENUE_SEARCH_COLS
 * order; premium is an int so it holds the stored 0 or 1 directly.
 */
private class VenueSearchResult {
	public int serverId;
	public String name;
	public String booth;
	public int premium = 0;
	public String slug;
	
	public VenueSearchResult(){}
}

}
