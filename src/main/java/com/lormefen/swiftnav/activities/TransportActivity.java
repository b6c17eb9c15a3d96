/*
 * Shows the transit overview as HTML. It reads the category_overview feed from the database, wraps
 * its details with transit.css, and loads the result against the asset folder. It falls back to
 * the bundled transit.html when the feed is missing or the result is 20 characters or fewer.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

public class TransportActivity extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		DataManager dMgr = new DataManager(this);
		if (dMgr.openDB()) {
			Feed transFeed = dMgr.getCategoryFeed("category_overview");
			if (transFeed != null) {
				// add css to page data from Feed
				String html = Utils.webViewContent(transFeed.details, "transit.css");
				if (html.length() > 20) {
					loadHtmlDataWithBasePath(html, "file:///android_asset");
				} else {
					loadResourceFile("transit.html");
				}
			} else {
	    		Log.w("AAPS_NBC", "Unable to query Transportation feed, showing default");
				loadResourceFile("transit.html");
	    	}
			dMgr.cleanUp();
		}
	}
}
