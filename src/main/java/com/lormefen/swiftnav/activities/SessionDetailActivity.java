package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.AlarmReceiver;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements Constants so that shared constants can be used unqualified, and acts as the listener
 * that the session updater calls back when its refresh ends.
 */
public class SessionDetailActivity extends Activity
    implements AsyncUpdater.OnUpdateListener,
               Constants
{
    /**
     * Window title applied in onResume; it keeps this default until a session is found, and from
     * then on it holds the session's room.
     */
    private String sessionTitle = "Sessions";
    
    private WebView webVw;
    /**
     * The session being shown; it stays null until a lookup succeeds, and showNote and
     * saveFavorite do nothing while it is null.
     */
    private Session session;
    private TextView loadingMsg;
    /**
     * Id of the last session loaded with success, kept so that onActivityResult can reload the
     * same session after a note is saved.
     */
    private int sessionServerID;
    
    /**
     * Background updater for this session; its update() result decides whether the progress
     * spinner is shown.
     */
    private AsyncUpdater fetchResults;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the spinner used by
        // updateFinished and loadSessionDetail cannot be shown.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.session_detail_view);
        webVw = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webVw.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        // JavaScript is needed because the template's survey and speaker buttons navigate through
        // onClick handlers that set parent.location.
        webSettings.setJavaScriptEnabled(true);
        // Routes link clicks to SessionWebViewClient so that swift: and mailto: URLs are handled
        // here.
        webVw.setWebViewClient(new SessionWebViewClient());
        
        // Minutes of lead time, matched by index with the labels of R.array.notify_times that the
        // notify dialog shows.
        alertTimeValues = getResources().getIntArray(R.array.notify_time_ints);
        
        // Placeholder view that stays visible until one of the loadHtml methods hides it.
        loadingMsg = (TextView) findViewById(android.R.id.empty);
        
        // favorites button
        findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                saveFavorite(v);
            }
        });
        
        // note button
        findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNote();
            }
        });
        
        // Runs after all the views are wired, because loading the session can hide the favorite
        // button and write into the WebView.
        handleIntent(getIntent());
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onCreate, so by this point the window title shows the room of any session
        // that was found.
        getWindow().setTitle(sessionTitle);
    }
    
    @Override
    protected void onDestroy() 
    {    
        super.onDestroy();
        // Discards the managed favorite dialog so that it is not kept past this activity.
        removeDialog(DIALOG_FAVORITE); 
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        // Replaces the stored intent so that later getIntent() calls see the newest request and
        // not the one that first started the activity.
        setIntent(newIntent);
        handleIntent(newIntent);      
    }
    
    /**
     * AsyncUpdater callback. When the server data changed, it reopens the database and fetches the
     * session again by the id of the one now shown, then redraws the title, the favorite button
     * state and the HTML. When nothing changed, only the spinner is turned off.
     */
    public void updateFinished(boolean foundChanges)
    {
        setProgressBarIndeterminateVisibility(false);
        if (foundChanges)
        {
            DataManager dMgr = new DataManager(this);
            // The id is saved first because session is overwritten by the lookup and may become
            // null.
            int oldId = session.serverId;
            if (dMgr.openPremiumDB())
            {
                session = dMgr.getSession(oldId);
                if (session != null)
                {
                    sessionTitle = session.room;
                    if (session.favorite) {
                        Button favButton = (Button) findViewById(R.id.favorite_button);
                        if (favButton != null) {
                            favButton.setVisibility(View.GONE);
                        }
                    }
                    showSessionHtml(dMgr);
                }
                dMgr.cleanUp();
            }
        }
        
    }
    
    private void handleIntent(Intent intent)
    {
        Uri detailUri = intent.getData();
        
        int serverID = -1;
        if ((detailUri != null) && detailUri.getScheme().equalsIgnoreCase("content") )
        {
            // this scheme will fit uris like "content://session/view_detail?id=1236"
            String idString = detailUri.getQueryParameter("id");
            if ((idString != null) && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail"))
            {
                // A non-numeric id makes parseInt throw a NumberFormatException here.
                serverID = Integer.parseInt(idString);
                
                if (serverID > 0)
                {
                    loadSessionDetail(serverID);
                }
            }
        }
        
        if (serverID < 0)
        {
            Log.d("EVENT_APP", "serverId < 0, showing error msg");
            // The base path lets the transit.css reference resolve against the app's assets
            // folder.
            loadHtmlDataWithBasePath(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_failed) 
                                                        + "</strong></p>", 
                                                          "transit.css"),
                               "file:///android_asset/");
        }
    }
    
    /**
     * Looks up the session, sets the title, hides the favorite button when the session is already
     * a favorite, and renders the page. It then records the id and starts a background refresh,
     * which ends in updateFinished. The database is closed at the end whether or not the session
     * was found.
     */
    private void loadSessionDetail(int id)
    {
        DataManager dMgr = new DataManager(this);
        if(dMgr.openPremiumDB())
        {            
            session = dMgr.getSession(id);
            
            if (session != null)
            {
                sessionTitle = session.room;
                
                if (session.favorite) {
                    // hide favorites button
                    Button favButton = (Button) findViewById(R.id.favorite_button);
                    if (favButton != null) {
                        favButton.setVisibility(View.GONE);
                    }
                }
                showSessionHtml(dMgr);
                // Set only after a successful lookup, so a failed reload keeps the previous id.
                sessionServerID = id;
                
                fetchResults = DataManager.getSessionUpdater(this, session);
                if (fetchResults.update())
                {
                    // start progress bar
                    setProgressBarIndeterminateVisibility(true);
                }
            } 
            else 
            {
                Log.w("EVENT_APP", "Unable to find details for ID: " + id);
                
            }
                
            
            dMgr.cleanUp(); // don't forget to clean up after yourself...
        }
    }
    
    /**
     * Reads the session_detail.tmpl asset into a string and assigns the placeholders from the
     * session, its notes and its speakers. It then parses the "main" block and loads the output
     * into the WebView. If 20 bytes or fewer were read, it shows an "empty item" message in place
     * of the template.
     */
    private void showSessionHtml(DataManager dm)
    {
        Template tpl = null;
        // Counts the template bytes read; the page is rendered from the template only when more
        // than 20 bytes arrived.
        int totalRead = 0;
        if (session != null)
        {            
            try
            {
                AssetManager amgr = this.getAssets();
                InputStream input = amgr.open("session_detail.tmpl");
                if (input != null)
                {
                    // Reads in chunks of 1000 bytes until read() returns -1, and appends each
                    // chunk's bytes to the builder.
                    byte[] bytes = new byte[1000];

                    StringBuilder sb = new StringBuilder();
                    
                    int numRead;
                    while ((numRead = input.read(bytes)) >= 0) 
                    {
                        sb.append(new String(bytes, 0, numRead));
                        totalRead += numRead;
                    }
                    input.close();
                    
                    tpl = new Template(sb.toString());

                    // A "~" in the name divides it into a short title and a long name. For
                    // example, "Keynote~Opening Talk" sets the title to "Keynote" and LONG_NAME to
                    // "Opening Talk".
                    String[] titleParts = session.name.split("~");                    
                    
                    if (titleParts.length > 1)
                    {
                        if (titleParts.length == 2)
                        {
                            tpl.assign("LONG_NAME", titleParts[1]);
                        } 
                        else
                        {
                            // With more than one "~", everything after the first separator is
                            // kept. For example, "A~B~C" gives LONG_NAME "B~C".
                            tpl.assign("LONG_NAME", session.name.substring((titleParts[0].length() + 1)));
                        }
                        tpl.assign("HEADING", "");
                        setTitle(titleParts[0]);
                    } 
                    else 
                    {
                        tpl.assign("HEADING", "");
                        tpl.assign("LONG_NAME", session.name);
                    }
                    
                    // A range is shown only when the end comes after the start; an equal or
                    // missing end time shows the start time alone.
                    if (session.endTime > session.startTime)
                    {
                        tpl.assign("TIME", (Utils.toSessionTime(session.startTime) + 
                                            " - " +
                                            Utils.toSessionTime(session.endTime)));
                    }
                    else 
                    {
                        tpl.assign("TIME", Utils.toSessionTime(session.startTime));
                    }
                    
                    tpl.assign("DATE", Utils.toEventDate(session.date, false));
                    
                    if (session.room != null)
                    {
                        tpl.assign("ROOM", session.room);
                    } 
                    else 
                    {
                        tpl.assign("ROOM", "");
                    }
                    
                    if (session.details != null)
                    {
                        // Undoes HTML escaping in the stored details so that the blurb renders as
                        // markup: a doubled &quot; entity becomes one double quote, and the
                        // entities for less-than and greater-than become the angle brackets.
                        String cleanedBlurb = session.details.replace("&quot;&quot;", "\"");
                        cleanedBlurb = cleanedBlurb.replace("&lt;", "<");
                        cleanedBlurb = cleanedBlurb.replace("&gt;", ">");
                        // Abstract links of this host that end in validate=false are prefixed with
                        // a document-viewer URL, and $1 keeps the whole original link as its url
                        // parameter.
                        cleanedBlurb = cleanedBlurb.replaceAll("(http://abstracts.conference.example/[^<>\\s]+[\\p{Alnum}/]validate=false)", 
                                                               "https://docs.google.com/viewer?url=$1");
                        tpl.assign("BLURB", cleanedBlurb);
                    } 
                    else 
                    {
                        tpl.assign("BLURB", "");
                    }
                    
                    // Only sessions whose track text contains "education" get a survey button,
                    // which opens a survey link keyed by the session slug.
                    if ((session.track != null) && session.track.contains("education"))
                    {
                        String surveyLink = "http://www.surveygizmo.com/s3/SURVEY_ID/EVENT-SURVEY?sslug=" 
                        + session.slug;
                        tpl.assign("SURVEY_BUTTON", "<input type=\"button\" name=\"survey_btn\" class=\"surveybutton\" onClick=\"parent.location='" 
                                   + surveyLink +
                                   "'\" /> Please tell us about<br/> this session!");
                    } 
                    else 
                    {
                        tpl.assign("SURVEY_BUTTON", "");
                    }
                    
                    // get notes
                    List<Note> notesList = dm.getNotes("session", session.serverId);
                    if (notesList.size() > 0) {
                        //process notes list
                        StringBuilder notes = new StringBuilder(128);
                        Iterator<Note> itr = notesList.iterator();
                        while (itr.hasNext()) {
                            notes.append("<div class=\"note\">");
                            Note nextNote = itr.next();
                            // Each note body is inserted as raw HTML inside its own note div.
                            notes.append(nextNote.body);
                            notes.append("</div>");
                        }
                        tpl.assign("NOTES", notes.toString());
                    }
                    else {
                        // no notes
                        tpl.assign("NOTES", "");
                    }
                    
                    String linkBtns = "";
                    
                    if (session.speakerIds != null && session.speakerIds.length > 0) {
                        StringBuilder speakers = new StringBuilder("<h3>Speakers</h3>" +
                                "<p>&nbsp;</p>");
                        
                        for (int i = 0; i < session.speakerIds.length; i++) {
                            Attendee speaker = dm.getAttendee(session.speakerIds[i]);
                            
                            // speaker name
                            if (speaker != null) {
                                speakers.append("&nbsp;" +
                                "<input type=\"button\" class=\"speakerlinkbutton\" onClick=\"parent.location='");
                                speakers.append("swift://attendee?id=").append(speaker.userId);
                                // Spaces in the names become underscores, so "Ann Lee" + "Smith"
                                // gives name=Ann_Lee_Smith in the URL, while the button label
                                // keeps the original spaces.
                                speakers.append("&name=").append(speaker.first_name.replace(" ", "_"))
                                        .append("_").append(speaker.last_name.replace(" ", "_"));
                                speakers.append("'\" value=\"");
                                speakers.append(speaker.first_name).append(" ").append(speaker.last_name);
                                speakers.append("\" /><br/> ");
                            }    
                        }
                        
                        linkBtns = "<div id=\"session_speakers\">" + speakers.toString() + "</div>";
                    }
                    else {
                        Log.d("EVENT_APP", "No speakerIds found for this session");
                    }
                    
                    // Always assigned, as an empty string when there are no speakers, so the
                    // placeholder never stays unfilled.
                    tpl.assign("LINK_BUTTONS", linkBtns);
                    
                    tpl.parse("main");                    
                }
                else
                {
                    Log.d("EVENT_APP", "couldn't open template");
                }
            } 
            catch (FileNotFoundException e)
            {
                 Log.e("EVENT_APP", "couldn't find Session template");
            } 
            catch (NullPointerException e) 
            {
                Log.e("EVENT_APP", "null pointer while parsing template: " + e.getMessage());
            }
            catch (IOException e) 
            {
                Log.e("EVENT_APP", "error opening Session template");
            }
            
            // After a read failure totalRead stays at 0, so the empty-item message is shown
            // instead of the template output.
            if (totalRead > 20)
            {
                try 
                {
                    // valid input
                    loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
                } 
                catch (IllegalStateException e) 
                {
                    Log.e("EVENT_APP", "error while parsing template: " + e.getMessage());
                }
            } 
            else 
            {            
                loadHtmlData(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>",
                                                        "transit.css"));
            }
        }
    }

    /**
     * Opens NoteActivity for this session with a save_note URI. Its result comes back to
     * onActivityResult, which redraws the page with the new note.
     */
    public void showNote() {
        if (session == null)
        {
            return;
        }
        Intent noteIntent = new Intent(this, NoteActivity.class); 
        // save note
        noteIntent.setData(Uri.parse("content://note/save_note?type=session&id=" + session.serverId));
        startActivityForResult(noteIntent, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored because the note screen is the only activity started for a
        // result.
        if (resultCode == RESULT_OK) {
            loadSessionDetail(sessionServerID);
        }
    }
    
    /**
     * Marks the session as a favorite in the database and updates the in-memory copy. It then
     * shows the notification lead-time dialog and hides the button that was clicked, so the same
     * session cannot be added twice from this screen.
     */
    public void saveFavorite(View v) {
        Log.d("EVENT_APP", "saveFavorite");
        DataManager dMgr = new DataManager(this);
        if (dMgr != null && dMgr.openPremiumDB()) {
            if (session != null) {
                dMgr.saveFavorite("session", session.serverId, true);
                dMgr.cleanUp();
                session.favorite = true;
                showDialog(DIALOG_FAVORITE);
                v.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Managed dialog id, shared by showDialog, dismissDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_FAVORITE = 1;

    private int[] alertTimeValues =  null;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d("EVENT_APP", "onCreateDialog");
        Dialog dialog;

        switch(id) {
        // The favorite id creates the lead-time picker; any other id has no dialog.
        case DIALOG_FAVORITE:
            dialog = createNotifyDialog(); 
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    private Dialog createNotifyDialog() {
        Log.d("EVENT_APP", "createNotifyDialog");

        // The themed context gives the picker the filter dialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog));

        builder.setTitle(R.string.notify_favorite_title);
        // Item 0 is only pre-selected; the listener runs only when the user taps an item, and it
        // maps the tapped index to minutes through alertTimeValues.
        builder.setSingleChoiceItems(R.array.notify_times, 0 /* default selection */,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onNotifyClick(alertTimeValues[whichButton]);
                        }
                    }
        );
        return builder.create();
    }
    
    private Dialog createFavDialog() {
        Log.d("EVENT_APP", "createFavDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.favorites_view);

        builder.setMessage(getString(R.string.add_favorite_session_msg));


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        
        return builder.create();
    }
    
    
    /**
     * Closes the picker, then schedules a wake-up alarm leadTime minutes before the session start.
     * For example, a value of 15 with a start of 10:00 fires at 9:45 and sends a broadcast to
     * AlarmReceiver.
     */
    public void onNotifyClick(int leadTime) {        
        dismissDialog(DIALOG_FAVORITE);
        Log.d("EVENT_APP", "notify: " + leadTime);
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(session.startTime);
        cal.add(Calendar.MINUTE, -leadTime);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("alarmMessage", "Session notification");
        // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each new
        // choice replaces the alarm set earlier instead of adding another one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 1828636, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);                 

        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        Log.d("EVENT_APP", "registered for alarm with key " + "alarmMessage");
    }
    
    /**
     * Shows HTML with no base URL after passing it through Utils.fixPDFlinks; it is used for
     * messages that need no assets.
     */
    public void loadHtmlData(String html)
    {
        loadingMsg.setVisibility(View.GONE);
        webVw.loadData(Utils.fixPDFlinks(html), "text/html", "utf-8");
    }
    
    /**
     * Same as loadHtmlData, but relative links in the HTML resolve against the given base path.
     */
    public void loadHtmlDataWithBasePath(String html, String path)
    {
        loadingMsg.setVisibility(View.GONE);
        webVw.loadDataWithBaseURL(path, Utils.fixPDFlinks(html), "text/html", "utf-8", null);
    }
    
    private class SessionWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for swift: and mailto: links keeps the WebView from trying to load
            // them itself; any other URL returns false and loads normally.
            if (url.startsWith("swift:")) {
                Uri linkUri = Uri.parse(url);
                String idString = linkUri.getQueryParameter("id");
                // An attendee link with a positive numeric id opens that person's detail screen.
                if ((idString != null) && linkUri.getAuthority().equalsIgnoreCase("attendee")) {
                    int userId = Integer.parseInt(idString);
                    if (userId > 0) {
                        loadPersonDetail(userId);                        
                    }
                }
                else {
                    String roomString = linkUri.getQueryParameter("room");
                    if (roomString != null && linkUri.getAuthority().equalsIgnoreCase("venue_map")) {
                        
                        String roomName = URLDecoder.decode(roomString);
                        // A leading "Room " or "room " is removed before lookup. For example,
                        // "Room 101B" becomes "101B".
                        if (roomName.startsWith("Room ") || roomName.startsWith(("Room ").toLowerCase())) {
                          roomName = roomName.substring(("Room ").length());
                        }
                        
                        Log.d("EVENT_APP", "load room: " + roomName);
                        
                        DataManager dMgr = new DataManager(SessionDetailActivity.this);
                        
                        if (dMgr.openPremiumDB()) {
                          // lookup the room location by name
                          VenueLocation loc = dMgr.getLocationByName(roomName, true, "Room ");
                          if (loc != null) {
                              int floorNum = loc.floor;
                              int xCoord = loc.xCoord;
                              int yCoord = loc.yCoord;
                              dMgr.cleanUp();
                              Utils.showVenueLocation(SessionDetailActivity.this, floorNum, xCoord, yCoord);
                          }
                          else {
                              // retry with only the part before the first space
                              if (roomName.contains(" ")) {
                                  // The fallback keeps only the first word. For example, "101B
                                  // North Hall" retries as "101B".
                                  roomName = roomName.substring(0, roomName.indexOf(" "));
                              }
                              loc = dMgr.getLocationByName(roomName, true, "Room ");
                              if (loc != null) {
                                  int floorNum = loc.floor;
                                  int xCoord = loc.xCoord;
                                  int yCoord = loc.yCoord;
                                  dMgr.cleanUp();
                                  Utils.showVenueLocation(SessionDetailActivity.this, floorNum, xCoord, yCoord);
                              }
                              else {
                                  // The database is closed on every path that opened it before the
                                  // failure toast is shown.
                                  dMgr.cleanUp();
                                  Toast.makeText(SessionDetailActivity.this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();                           
                              }
                          }
                        }
                    }
                    else {
                        Log.e("EVENT_APP", "no ID or not attendees: " + linkUri.getAuthority());
                    }
                }
                
                return true;
            }
            else if (url.startsWith("mailto:")) {
                String emailAddr = url.replaceFirst("mailto:", "").trim();
                if (emailAddr.length() > 4) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr} );
                    
                    try {
                        // The chooser lets the user pick an app; if none can take the send intent,
                        // a toast is shown instead of a crash.
                        startActivity(Intent.createChooser(emailIntent, "Send email using:"));
                    } catch (ActivityNotFoundException e) {
                        Log.e("EVENT_APP", "no email sending application found");
                        Toast.makeText(SessionDetailActivity.this, "No Email sending program found", Toast.LENGTH_SHORT).show();
                    }                   
                }
                
                return true;
            }
            
            return false;
        }
    }

    /**
     * Opens the attendee detail screen and records a page view. The finish() call closes this
     * activity, so pressing Back from the person screen does not come back here.
     */
    private void loadPersonDetail(int userId) {
        Intent i = new Intent(this, PersonDetailActivity.class);
        i.setData(Uri.parse("content://person/view_detail?id=" + userId));
        Utils.trackPageViews("/Attendees/" + userId);
        startActivity(i);
        finish();
    }
    
    /**
     * Runs a blocking HTTP GET, reads the whole body, and returns the first text that starts at
     * "/Verify" and ends with the shortest run before "pdf". It returns null when nothing matches
     * or when any exception occurs.
     */
    private String getPdfLinkFromURL(String url) {
        String result = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Prepare a request object
            HttpGet httpget = new HttpGet(url);

            // Execute the request
            HttpResponse response = httpclient.execute(httpget);
            
            String fullHTML = inputStreamToString(response.getEntity().getContent()).toString();
            
            if (fullHTML != null && fullHTML.length() > 0) {
                Pattern pattern = Pattern.compile("/Verify.+?.pdf");
                Matcher matcher = pattern.matcher(fullHTML);
                if (matcher.find()) {
                    result = matcher.group();
                }
            }
        } catch (Exception e) {
            Log.e("EVENT_APP", "Network exception: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Reads line by line with readLine, which drops line breaks, so the lines are joined with no
     * separator. On an IOException the text read up to that point is returned.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        
        try {
            // Read response until the end
            while ((line = rd.readLine()) != null) { 
                total.append(line); 
            }
        } catch (IOException e) {
            Log.e("EVENT_APP", "IO exception: " + e.getMessage());
        }
        
        // Return full string
        return total;
    }
    
}
