/*
 * Refreshes a local table of transit alerts from an RSS feed and tells the calling Activity when
 * it is done. update() decides whether to fetch, and performRequest() runs the HTTP GET on a
 * background thread. The response comes back as a message to handler, which starts an RssParser
 * thread. That thread clears the table, inserts each complete item and posts success or failure
 * back to handler, which calls updateRssFinished on the caller. updateCancelled is checked both
 * when posting and when delivering; it silences the callback but stops no thread.
 */
package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lormefen.HTTPRequestHelper;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.TransitAlert;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

// to update transit alerts from RSS feeds
public class TransitAlertsUpdater implements Constants {
  
  /**
   * Setting this to true drops the listener callback, but running request or parse threads still
   * finish and write to the database.
   */
  public boolean updateCancelled = false;

  private String lastUpdateSettingName;
  private long updateInterval;
  private DataManager dManager;
  private String rssURL;
  private String rssTableName;
  private Activity caller;
  /**
   * Holds the response body handed from the handler to the next RssParser, which copies it when
   * constructed.
   */
  private String rawRSS;
  private Thread parseThread;
  /**
   * True when the last successful parse inserted at least one alert; the listener itself gets only
   * the success flag.
   */
  protected boolean foundAlerts = false;
  
  // handler constants
  public static final int MSG_PARSE_SUCCEEDED = 1;
  public static final int MSG_PARSE_FAILED = 2;
  
  public interface OnRssUpdateListener {
    public void updateRssFinished(boolean foundStuff);
  }
  
  /**
   * Built with no Looper argument, so it binds to the thread running the constructor, and every
   * listener callback and parse start happen on that thread.
   */
  protected Handler handler;
  
  /**
   * cxt must be an Activity that implements OnRssUpdateListener, since the cast here and the one
   * in updaterDone fail otherwise. A null settingName makes every update() fetch.
   */
  public TransitAlertsUpdater(Context cxt, String settingName, String url,
      long interval, String tableName) {
    caller = (Activity) cxt;
    rssURL = url;
    rssTableName = tableName;
    lastUpdateSettingName = settingName;
    updateInterval = interval;
    dManager = new DataManager(cxt);
    handler = new Handler() {
      public void handleMessage(final Message msg) {
        switch (msg.what) {
        case MSG_PARSE_SUCCEEDED:
          updaterDone(true);
          break;
        case MSG_PARSE_FAILED:
          Log.d("AAPS_NBC", "RSS parse failed: "
              + msg.obj);
          updaterDone(false);
          break;
        default:
          // Any other message is taken as the HTTP response, with the body in its data under
          // RESPONSE.
          String bundleResult = msg.getData().getString("RESPONSE");
          parseRSSresult(bundleResult, rssTableName);
        } // switch
      }
    };
  }
  
  /**
   * Returns false only when a setting name is given, its interval has not passed and the table
   * holds rows; an empty table fetches even one minute after the last update. The result says that
   * a fetch started, not that it succeeded.
   */
  public boolean update () {
    // only update if enough time has passed or local db is empty
    // returns true if update occurred
    boolean needsUpdate = true;
    if (lastUpdateSettingName != null) {
      if (Utils.updateTimeHasCome(caller, lastUpdateSettingName, updateInterval)) {
        Log.v("AAPS_NBC", "calling performRequest in "
            + "TransitAlertsUpdater for " + rssURL);
        performRequest(); 
      } else { // not time to update
        if (isRssTableEmpty()) {
          Log.i("AAPS_NBC", "getting all RSS items since local table is empty");
          performRequest();
        } else {
          needsUpdate = false;
        }
      }
    } else { // always update if no lastUpdate seting specified
      Log.v("AAPS_NBC", "calling performRequest in TransitAlertsUpdater for "
          + rssURL);
      performRequest();
    }
    return needsUpdate;
  }

  public boolean openDB() {
    return dManager.openDB();
  }
  
  public void closeDB () {
    dManager.cleanUp();
  }
    
  /**
   * A database that cannot be opened counts as empty, so update() fetches rather than skipping.
   */
  private boolean isRssTableEmpty() {
    boolean result = false;
    if (openDB()) {
      int tableItems = dManager.getTableItemsCount(rssTableName, "item_id", false);
      closeDB();
      if (tableItems <= 0) { // this the return value
        result = true;
      } else {
        result = false;
      }
    } else {
      Log.e("AAPS_NBC", "error opening local database");
      result = true;
    }
    return result;
  }
  
  /**
   * The GET runs on its own thread, and its result comes back only through handler, via the
   * response handler built around it. A null URL reports failure at once without starting a
   * thread.
   */
  private void performRequest() {
    ResponseHandler<String> responseHandler = HTTPRequestHelper
        .getResponseHandlerInstance(handler);
    if (rssURL != null) {
      new Thread() {
        @Override
        public void run() {
          HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("Accept", "application/rss+xml, application/xml, text/xml");
          helper.performGet(rssURL, "", "", params);
        }
      }.start();
    } else { // no URL for RSS feed
      reportFailure("No URL for RSS feed");
    }
  }
  
  /**
   * rawRSS must be set before the RssParser is built, because the parser copies it in its field
   * initialiser; a later response replaces rawRSS but not a running parser's copy.
   */
  private void parseRSSresult (String rawString, String tableName) {
    rawRSS = rawString;
    Log.d("AAPS_NBC", "start RSS parse thread at " + SystemClock.elapsedRealtime());
    parseThread = new Thread(new RssParser(), "RSSparser");
    parseThread.setPriority(Thread.NORM_PRIORITY);
    parseThread.start(); // will call reportSuccess or reportFailure when done
  }
  
  protected void updaterDone (boolean success) { // bridge to caller provided by constructor   
    if (!updateCancelled)  {
      ((OnRssUpdateListener) caller).updateRssFinished(success);
    }
  }

  private void reportSuccess(int changes) {
    if (changes > 0) { // must have found something
      foundAlerts = true;
    } else {
      foundAlerts = false;
    }
    if (!updateCancelled) {
      handler.sendMessage(Message.obtain(handler, MSG_PARSE_SUCCEEDED));
    }
  }
  
  private void reportFailure(String reason) {
    if (!updateCancelled) {
      handler.sendMessage(Message.obtain(handler, MSG_PARSE_FAILED, reason));
    }
  }
  
  private class RssParser extends DefaultHandler implements Runnable  {
    private boolean in_item = false;
    private boolean in_desc = false;
    private boolean in_title = false;
    private boolean in_link = false;
    private boolean in_guid = false;
    private boolean in_pub_date = false;
    /** True until the first text of the element just started, which the later pieces extend. */
    private boolean fresh = false;
    /**
     * One alert object is refilled for each item, and its fields go back to null after each insert
     * so the next item starts empty.
     */
    private TransitAlert currentAlert = new TransitAlert();
    private static final String TAG = "RSSHandler";
    private int alertsAdded = 0;
    private static final int ALERT_MAX = 200;
    private boolean succeeded = false;
    private String errMsg = null;
    /**
     * Both are copied once per parser, so a parse works on the table name and text that were
     * current when it started.
     */
    private final String currentFeedTable = rssTableName;
    private final String rssString = rawRSS;
    
    public RssParser() { // constructor
      currentAlert.title = null;
      currentAlert.url = null;
      currentAlert.body = null;
      currentAlert.pubDate = 0;
    }

    @Override
    public InputSource resolveEntity (String publicId, String systemId) {
      // never fetch external entities referenced by the feed
      return new InputSource(new StringReader(""));
    }
 
    @Override
    public void startElement (String namespaceURI, String localname, 
        String qName, Attributes atts) {
      fresh = true;
      if (localname.trim().equals("title")) {
        in_title = true;
      } else if (localname.trim().equals("item")) {
        in_item = true;
      } else if (localname.trim().equals("description")) {
        in_desc = true;
      } else if (localname.trim().equals("link")) {
        in_link = true;
      } else if (localname.trim().equals("guid")) {
        in_guid = true;
      } else if (localname.trim().equals("pubDate")) {
        in_pub_date = true;
      }
    }
    
    @Override
    public void endElement (String namespaceURI, String localname, String qName) 
        throws SAXException {
      if (localname.trim().equals("title")) {
        in_title = false;
      } else if (localname.trim().equals("item")) {
        in_item = false;
      } else if (localname.trim().equals("description")) {
        in_desc = false;
      } else if (localname.trim().equals("link")) {
        in_link = false;
      } else if (localname.trim().equals("guid")) {
        in_guid = false;
      } else if (localname.trim().equals("pubDate")) {
        in_pub_date = false;
      }
      // Checked after every end tag, so an item is inserted as soon as url, title and body are all
      // set, even before its closing item tag.
      if ((currentAlert.url != null) && (currentAlert.title != null) 
           && (currentAlert.body != null)) { // got full entry
        dManager.insertTransitAlert(currentFeedTable, currentAlert.title, 
            currentAlert.body, currentAlert.url, currentAlert.pubDate);
        currentAlert.title = null; // reset so can see next alert
        currentAlert.url = null;
        currentAlert.body = null;
        currentAlert.pubDate = 0;
        alertsAdded++;
        if (alertsAdded >= ALERT_MAX) {
          // Reaching ALERT_MAX ends the parse through this exception. run() catches it and, the cap
          // being reached, tells the listener of the alerts inserted.
          throw new SAXException(); // throws this only because we stopped!
        }
      }
    }

    @Override
    public void characters(char ch[], int start, int length) {
      // new String(ch) copies the whole buffer before the slice is taken; start to start+length is
      // the text for this call.
      String chars = new String(ch).substring(start, start + length);
          // Text outside an item is ignored, so the channel's own title and link never become an
          // alert. Both link and guid fill url, and whichever arrives later in the item wins. The
          // parser may hand one element's text over in pieces (around "&amp;", say): they are
          // joined.
          if (in_item) {
        if (in_link) {
          // Example: "A &amp; B" arriving as "A ", "&" and " B" gives "A & B", because the first
          // piece replaces the old value and the next two append to it.
          currentAlert.url = (fresh ? "" : currentAlert.url) + chars;
        } else if (in_guid) {
          currentAlert.url = (fresh ? "" : currentAlert.url) + chars;
        } else if (in_title) {
          currentAlert.title = (fresh ? "" : currentAlert.title) + chars;
        } else if (in_desc) {
          currentAlert.body = (fresh ? "" : currentAlert.body) + chars;
        }
      }
      fresh = false;
    }
    
    @Override
    public void run() {
      try {
        openDB();
        // Old alerts are removed before parsing, so after a failure the table holds only the items
        // inserted before the error.
        dManager.deleteAllAlerts(rssTableName);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);	// startElement and endElement match the local name
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        xr.setContentHandler(this);
        xr.setEntityResolver(this);
        xr.parse(new InputSource(new StringReader(rssString)));
        succeeded = true;
      } catch (IOException e) {
        errMsg = "RSS io error: " + e.getMessage();
        succeeded = false;
      } catch (SAXException e) {
        Log.e(TAG, e.toString());
        errMsg = "RSS SAX error: " + e.getMessage();
        succeeded = alertsAdded >= ALERT_MAX;	// the cap ends the parse, not an error
      } catch (ParserConfigurationException e) {
        Log.e(TAG, e.toString()); 
        errMsg = "RSS parse config error: " + e.getMessage();
        succeeded = false;
      } catch (NullPointerException e) {
        Log.e(TAG, e.toString()); 
        errMsg = "Null pointer error: " + e.getMessage();
        succeeded = false;
      } finally {
        Log.d("AAPS_NBC", "added " + alertsAdded);
        // The update time is saved whether or not the parse succeeded, so a failed run waits the
        // full interval unless the table is empty.
        Utils.saveUpdateTime(caller, lastUpdateSettingName);
        closeDB();
      }
      // The outcome is posted only after the database has been closed in finally.
      if (succeeded) {
        reportSuccess(alertsAdded);
      } else {
        reportFailure(errMsg);
      }
    } // run

  } // RssParser class
  
}
