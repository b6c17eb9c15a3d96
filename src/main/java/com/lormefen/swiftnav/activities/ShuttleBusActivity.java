/*
 * Shows shuttle bus information as HTML. It uses the details of the category_shuttle feed from the
 * database, and falls back to the bundled shuttle.html when the database will not open, the feed
 * is missing or the generated page is 20 characters or shorter.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

public class ShuttleBusActivity extends HtmlViewActivity {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, false);
    
    DataManager dMgr = new DataManager(this);
    if (dMgr.openDB()) {
      Feed busFeed = dMgr.getCategoryFeed("category_shuttle");
      if (busFeed != null) {
        final String html = Utils.webViewContent(busFeed.details, "transit.css");
        if (html.length() > 20) {  // Check for any content to load
          loadHtmlDataWithBasePath(html, "file:///android_asset");
        } else {
          // No updates, load local summary
          loadResourceFile("shuttle.html");
        }
      } else {
        Log.w("AAPS_NBC", "Unable to query shuttle bus feed, showing default");
        loadResourceFile("shuttle.html");
      }
      // Cleanup runs only when openDB() succeeded.
      dMgr.cleanUp();
    } else {
      loadResourceFile("shuttle.html");
    }
    
  }
  
}
