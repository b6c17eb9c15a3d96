/*
 * Serves search suggestions for several sections of the app. The platform calls onCreate first,
 * which creates the DataManager that query reuses on every call. Query reads a path of the form
 * /<section>/search_suggest_query[/<text>] and picks the premium or the general database from the
 * section. It then passes a table, a column map, a match column, the search text and a sort order
 * to DataManager.getSearchProviderResults. Each column map renames table columns to the
 * SearchManager suggestion columns. getType answers only for URIs that the static matcher knows,
 * and insert, update and delete change nothing.
 */
package com.lormefen.swiftnav.models.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;

import java.util.HashMap;

public class SearchContentProvider extends ContentProvider {

    private static final String TAG = "SearchContentProvider";

    /**
     * Uses the same authority string that the matcher and query check.
     */
    public static final Uri CONTENT_NEARBY_URI = Uri.parse("content://com.lormefen.nbc_2013.SearchContentProvider");

    /**
     * Set in onCreate; query calls it without a null check, so it relies on onCreate having run
     * first.
     */
    private DataManager dMgr = null;

    private final static UriMatcher searchUriMatcher;

    /**
     * This is the only code the matcher returns besides NO_MATCH, so getType has just one valid
     * case.
     */
    private static final int SEARCH_SUGGEST = 0;

    /**
     * Each map keys a suggestion column name to a SQL projection term "column AS name". Each map
     * is built once, when the class loads.
     */
    private static final HashMap<String, String> sVenueColumnMap;
    static {
        sVenueColumnMap = buildColumnMap("location_id");
    }
    private static final HashMap<String, String> sBasicsColumnMap;
    static {
        sBasicsColumnMap = buildColumnMap("basic_id");
    }
    private static final HashMap<String, String> sEventsColumnMap;
    static {
        sEventsColumnMap = buildColumnMap("event_id");
    }
    private static final HashMap<String, String> sNearbyColumnMap;
    static {
        sNearbyColumnMap = buildBusinessColumnMap("business_id");
    }
    private static final HashMap<String, String> sTransitColumnMap;
    static {
        sTransitColumnMap = buildTransitColumnMap("item_id");
    }
    private static final HashMap<String, String> sSponsorsColumnMap;
    static {
        sSponsorsColumnMap = buildSponsorColumnMap("sponsor_id");
    }


    static {
        // Both the bare suggestion path and the path with one trailing segment map to
        // SEARCH_SUGGEST, with or without the section that query takes before them. Only getType
        // uses this matcher; query parses the path itself.
        searchUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each pattern uses "*" for exactly one path segment.
        searchUriMatcher.addURI("com.lormefen.nbc_2013.SearchContentProvider",
                SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        searchUriMatcher.addURI("com.lormefen.nbc_2013.SearchContentProvider",
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        searchUriMatcher.addURI("com.lormefen.nbc_2013.SearchContentProvider",
                "*/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        searchUriMatcher.addURI("com.lormefen.nbc_2013.SearchContentProvider",
                "*/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }

    /**
     * Used for venues, basics and events: serverId becomes intent data, title becomes text 1, and
     * the given id column becomes _id. For example, "event_id" yields "event_id AS _id".
     */
    private static HashMap<String, String> buildColumnMap(String idColumn) {

        HashMap<String, String> columnMap = new HashMap<String, String>();

        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        columnMap.put(BaseColumns._ID,
                idColumn + " AS " + BaseColumns._ID);

        return columnMap;
    }

    /**
     * Compared with the basic map, this one also exposes premium as the intent data id, subtitle
     * as text 2 and iconResId as the second icon.
     */
    private static HashMap<String, String> buildBusinessColumnMap(String idColumn) {

        HashMap<String, String> columnMap = new HashMap<String, String>();

        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "premium AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                "subtitle AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        columnMap.put(SearchManager.SUGGEST_COLUMN_ICON_2,
                "iconResId AS " + SearchManager.SUGGEST_COLUMN_ICON_2);
        columnMap.put(BaseColumns._ID,
                idColumn + " AS " + BaseColumns._ID);

        return columnMap;
    }

    /**
     * Differs from the basic map only in taking the intent data from url instead of serverId.
     */
    private static HashMap<String, String> buildTransitColumnMap(String idColumn) {

        HashMap<String, String> columnMap = new HashMap<String, String>();

        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                "url AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        columnMap.put(BaseColumns._ID,
                idColumn + " AS " + BaseColumns._ID);

        return columnMap;
    }

    /**
     * Shows name as text 1 and puts booth both in the intent extra data and in text 2, so the
     * booth is shown and also passed on.
     */
    private static HashMap<String, String> buildSponsorColumnMap(String idColumn) {

        HashMap<String, String> columnMap = new HashMap<String, String>();

        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                "serverId AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                "booth AS " + SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                "booth AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        columnMap.put(BaseColumns._ID,
                idColumn + " AS " + BaseColumns._ID);

        return columnMap;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate called for SearchContentProvider");
        dMgr = new DataManager(getContext());

        // Always reports success, even before any database has been opened.
        return true;
    }

    @Override
    public String getType(Uri uri) {

        switch (searchUriMatcher.match(uri)) {

            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                // Any URI outside the four registered patterns, including a different authority,
                // is rejected here.
                throw new IllegalArgumentException("Unknown search URL " + uri);

        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
       
    	String thisAuth = uri.getAuthority();
    	Cursor result = null;
    	
    	if (thisAuth.equalsIgnoreCase("com.lormefen.nbc_2013.SearchContentProvider")) {
            String path = uri.getPath();
            Log.d(TAG, "path: " + path);
            // expected path: /<section>/search_suggest_query[/<query>]
            String[] pathParts = path.split("/");
            // A bare "/search_suggest_query/x", which getType accepts, fails here because index 2
            // is then "x".
            if (pathParts.length > 2 && pathParts[2].equalsIgnoreCase("search_suggest_query")) {

                // With no text segment, the empty string is passed on as the search term.
                String thisSearch = "";
                String srcType = pathParts[1];
                if (pathParts.length > 3) {
                	thisSearch = pathParts[3];
                }
                Log.d(TAG, "search for: '" + thisSearch + "'");
                
                boolean dbOpened = false;
                // Sponsors are ordered with premium ones first, from highest premium value down,
                // then by name.
                String sponsorOrder = "premium desc, name";

                // Both "sponsor" and "venue" go to the premium database.
                if (srcType.equalsIgnoreCase("sponsor") || (srcType.equalsIgnoreCase("venue"))) {
                    
                	// make sure we're prepared to search
                    dbOpened = dMgr.openPremiumDB();
                    if (dbOpened) {
                    	if (srcType.equalsIgnoreCase("venue")) {
                    		// Venues are matched and sorted on title in the locations table.
                    		result = dMgr.getSearchProviderResults("locations", sVenueColumnMap, 
                    				"title", thisSearch, "title");
                    	} else {
                    		// Sponsors are matched on the name column, not on title.
                    		result = dMgr.getSearchProviderResults("sponsor", sSponsorsColumnMap, 
                    				"name", thisSearch, sponsorOrder);
                    	}
                    } else {
                    	Log.d(TAG, "unable to open database for SearchProvider");
                    }

                } else {

                	// make sure we're prepared to search
                	dbOpened = dMgr.openDB();
                    // If the section matches none of the names below, result stays null even
                    // though the database was opened.
                    if (dbOpened) {    
	                	if (srcType.equalsIgnoreCase("venue")) {
	                        result = dMgr.getSearchProviderResults("locations", sVenueColumnMap, 
	                        		"title", thisSearch, "title");
                    	} else if (srcType.equalsIgnoreCase("nearby")) {
                    		// The "nearby" section reads the businesses table through the business
                    		// column map.
                    		result = dMgr.getSearchProviderResults("businesses", sNearbyColumnMap, 
                            		"title", thisSearch, "title");
	                	} else if (srcType.equalsIgnoreCase("basics")) {
	                        // Basics are matched on their details column but sorted by title.
	                        result = dMgr.getSearchProviderResults("basics", sBasicsColumnMap, 
	                        		"details", thisSearch, "title");
	                	} else if (srcType.equalsIgnoreCase("events")) {
	                        result = dMgr.getSearchProviderResults("events", sEventsColumnMap, 
	                        		"title", thisSearch, "title");
                    	} else if (srcType.equalsIgnoreCase("transit")) {
                    		// The "transit" section reads the airport table.
                    		result = dMgr.getSearchProviderResults("airport", sTransitColumnMap, 
                            		"title", thisSearch, "title");
                    	}
	                } else {
                    	Log.d(TAG, "unable to open database for SearchProvider");
                    }
                }
             
            } else {
            	// The conditional avoids indexing past the end when the path has fewer than three
            	// parts.
            	Log.e(TAG, "wrong path parts, length: " + pathParts.length + " item[2]: "
            			+ (pathParts.length > 2 ? pathParts[2] : null));
            }	
            
        } else {
        	Log.e(TAG, "wrong Authority: " + thisAuth);
        }
    	
    	// A wrong authority, a wrong path, a database that would not open or an unknown section
    	// all return null instead of throwing.
    	return result;
    
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider accepts no writes, so insert stores nothing and returns null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Nothing is updated, so the count of affected rows is always 0.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, so the count of affected rows is always 0.
        return 0;
    }

}
