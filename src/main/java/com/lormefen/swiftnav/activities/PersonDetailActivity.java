/*
 * Shows one attendee's profile in a WebView, built by filling an HTML template from the asset
 * folder with values from the premium database. An intent whose data is a content URI with path
 * /view_detail and an id query parameter selects the attendee. handleIntent loads the record,
 * renders it at once, then starts an updater that calls back updateFinished, which reloads the
 * same user id and renders again. The attendee field is the state shared by rendering, the
 * favorite button, the note screen and the refresh. Each render opens its own DataManager and
 * releases it with cleanUp afterward, and session links in the page come back through
 * PersonWebViewClient.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.sf.jtpl.Template;

/**
 * Displays the profile of an attendee, rendered from an HTML template.
 *
 * @see Template
 * @see DataManager#getAttendeeUpdater
 */
public class PersonDetailActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants {
	
	/**
	 * Dialog id handled by onCreateDialog; the dialog is also removed in onDestroy.
	 */
	private static final int DIALOG_FAVORITE = 0;

	private static final int DIALOG_NOTE = 1;

	private static final int MENU_CLOSE = Menu.FIRST;
	
	/**
	 * Placeholder shown until the first HTML load; both load methods hide it.
	 */
	private TextView loadingMsg;
	
	private WebView webVw;
	
	/**
	 * Null until handleIntent finds the id in the database; showNote does nothing while it is
	 * null, and saveFavorite stores nothing.
	 */
	private Attendee attendee;
	
	/**
	 * Updater started for the current attendee; it reports back through updateFinished.
	 */
	private AsyncUpdater fetchResults;
	
	/**
	 * Window title; keeps this default until an attendee is loaded, and onResume applies it.
	 */
	private String personTitle = "Sessions";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws; this
		// one lets the updater's progress spinner show in the title bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.general_detail_view);
		webVw = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webVw.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		// JavaScript runs the inline activity-feed script and the onClick handlers of the link
		// buttons that showPersonHtml writes into the page.
		webSettings.setJavaScriptEnabled(true);
		// Routes navigation through PersonWebViewClient so session links open
		// SessionDetailActivity instead of being loaded as pages.
		webVw.setWebViewClient(new PersonWebViewClient());
		loadingMsg = (TextView)findViewById(android.R.id.empty);
		
		findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveFavorite(v);	
			}
		});
		findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNote();	
			}
		});

		// The launching intent is handled here and later ones in onNewIntent.
		handleIntent(this.getIntent());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onNewIntent is always followed by onResume, so a title changed by a new intent is
		// applied here too.
		getWindow().setTitle(personTitle);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the managed favorite dialog created through showDialog.
		this.removeDialog(DIALOG_FAVORITE);
		if (webVw != null) {
			webVw = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent (Intent newIntent) {
		// Stored so later getIntent calls return the newest intent, not the launching one.
		this.setIntent(newIntent);
		this.handleIntent(newIntent);
	}
	
	/**
	 * Callback from the attendee updater, and from onActivityResult after a note is saved. Without
	 * changes it only hides the spinner. With changes it reloads the attendee by the user id held
	 * before the reload, hides the favorite button if the stored record is a favorite, and renders
	 * again so new fields and notes appear. If the database can't be opened, nothing is redrawn.
	 */
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS_NBC","finished JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		if (foundChanges) {
			final DataManager dMgr = new DataManager(this);
			// Read before reassigning, because the reload may return null.
			int oldId = attendee.userId;
			if (dMgr.openPremiumDB()) {
				attendee = dMgr.getAttendee(oldId);
				if (attendee != null) {
					if (attendee.favorite) {
						final Button favButton = (Button) findViewById(R.id.favorite_button);
						if (favButton != null) {
							favButton.setVisibility(View.GONE);
						}
					}
					showPersonHtml(dMgr);
				}
				dMgr.cleanUp();
			}
		}
	}
	
	/**
	 * Accepts only a content URI whose encoded path is /view_detail and that has an id query
	 * parameter. For id 42 it loads attendee 42, sets the title to first and last name, renders,
	 * and starts the updater, showing the spinner only when update() reports it started. A URI
	 * that fails these checks leaves serverID at -1 and shows the load-failed page.
	 */
	private void handleIntent(Intent intent) {
		// Is this a specific item search?
		int serverID = -1;
		String idString;
		Uri detailUri = intent.getData();
		if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
			idString = detailUri.getQueryParameter("id");
			if (idString != null) {
				if (detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
					serverID = Integer.parseInt(idString);
				if (serverID > 0) {
					Log.d("AAPS_NBC","PersonDetailActivity id: " + idString);
					final DataManager dMgr = new DataManager(this);
					if (dMgr.openPremiumDB()) {
						attendee = dMgr.getAttendee(serverID);
						if (attendee != null) {
							personTitle = attendee.first_name + " " + attendee.last_name;
							if (attendee.favorite) {
								final Button favButton = (Button) findViewById(R.id.favorite_button);
					            if (favButton != null) {
					            		favButton.setVisibility(View.GONE);
						        }
							}
							showPersonHtml(dMgr);
							// Started after the first render, so the stored profile is visible
							// while fresh data is fetched.
							fetchResults = DataManager.getAttendeeUpdater(this,attendee);
			            	if (fetchResults.update()) {
			            		setProgressBarIndeterminateVisibility(true);
			            	}
						} else {
							Log.w("AAPS_NBC","Unable to find details for ID: " + serverID);
						}
						// Closed here; updateFinished opens its own DataManager when the updater
						// reports back.
						dMgr.cleanUp();
					}
				}
				}
			}
		}
		if (serverID < 0) {
			Log.d("AAPS_NBC","serverId < 0, showing error msg");
			loadHtmlDataWithBasePath(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>", "transit.css"),"file:///android_asset/");
		}
	}
	
	/**
	 * Reads attendee_detail.tmpl from assets into a string, assigns every placeholder, parses the
	 * main block, and loads the result with the asset folder as base URL so relative paths in the
	 * template resolve. Text fields are HTML-encoded, and null fields become empty strings.
	 * Sessions and notes are read through dm, so it must already be open. If fewer than 21 bytes
	 * are read, including when the asset can't be opened, the empty-item page is shown instead.
	 */
	private void showPersonHtml(DataManager dm) {
		InputStream in;
		Template tpl = null;
		String photo;
		List<Session> sessionsList;
		List<Note> notesList;
		int totalRead = 0;
		try {
		    in = this.getAssets().open("attendee_detail.tmpl");
		    if (in != null) {
		    		int numRead;
		    		byte[] bytes = new byte[1000];
		    		StringBuilder sb = new StringBuilder();
			        // read returns -1 at end of stream, ending the loop; each chunk is appended by
			        // its actual length numRead.
			        while ((numRead = in.read(bytes)) >= 0) {
			        	sb.append(new String(bytes,0,numRead));
			        	totalRead += numRead;
			        }
			        in.close();
			        tpl = new Template(sb.toString());
			        tpl.assign("FIRST", attendee.first_name != null ? TextUtils.htmlEncode(attendee.first_name) : "");
			        tpl.assign("LAST", attendee.last_name != null ? TextUtils.htmlEncode(attendee.last_name) : "");
			        if (attendee.details != null) {
			        		tpl.assign("BLURB", TextUtils.htmlEncode(attendee.details));
			        } else {
			        		tpl.assign("BLURB", "");
			        }
			        if (attendee.title != null) {
			        		tpl.assign("TITLE", TextUtils.htmlEncode(attendee.title));
			        } else {
			        		tpl.assign("TITLE", "");
			        }
			        if (attendee.company != null) {
			        		tpl.assign("COMPANY", TextUtils.htmlEncode(attendee.company));
			        } else {
			        		tpl.assign("COMPANY", "");
			        }
			        if (attendee.contact_info != null) {
			        		tpl.assign("CONTACT", TextUtils.htmlEncode(attendee.contact_info));
			        } else {
			        		tpl.assign("CONTACT", "");
			        }
			        if (attendee.photo_url != null && attendee.photo_url.length() > 8) {
			        	if (!attendee.photo_url.startsWith("http://")) {
				        	photo = "http://demo.conference.example" + attendee.photo_url;
			        	} else {
			        		photo = attendee.photo_url;
			        	}
			        } else if (attendee.facebook_photo != null && attendee.facebook_photo.length() > 8) {
			        	photo = attendee.facebook_photo;
			        } else {
			        	photo = "file:///android_asset/images/person_80.png";
			        }
			        tpl.assign("PHOTO", TextUtils.htmlEncode(photo));
			        // Collects one button per external profile. Each onClick sets parent.location
			        // to a URL inside a single-quoted JavaScript string within a double-quoted
			        // attribute, so every value goes through linkAttr.
			        final StringBuilder linkBldr = new StringBuilder(256);
			        int numButtons = 0;
			        if (attendee.linkedin_page != null && attendee.linkedin_page.length() > 8) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"linked_btn\" class=\"linkedbutton\" onClick=\"parent.location='http://linkedin.com/");
			        	linkBldr.append(linkAttr(attendee.linkedin_page));
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        }
			        if (attendee.facebook_page != null && attendee.facebook_page.length() > 8) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"face_btn\" class=\"facebutton\" onClick=\"parent.location='");
			        	if (!attendee.facebook_page.startsWith("http:")) {
			        		if (!attendee.facebook_page.contains("facebook")) {
			        			linkBldr.append("http://m.facebook.com/").append(linkAttr(attendee.facebook_page));
			        		} else {
			        			linkBldr.append("http://").append(linkAttr(attendee.facebook_page));
			        		}
			        	} else {
			        		linkBldr.append(linkAttr(attendee.facebook_page));
			        	}
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        	// numButtons counts the buttons so far, and addLinkBtnLines wraps the row
			        	// after every second one.
			        	addLinkBtnLines(linkBldr,numButtons);
			        }
			        if (attendee.twitter_name != null && attendee.twitter_name.length() > 0) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"twitter_btn\" class=\"twitterbutton\" onClick=\"parent.location='http://mobile.twitter.com/");
			        	linkBldr.append(linkAttr(attendee.twitter_name));
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        	addLinkBtnLines(linkBldr,numButtons);
			        	// This value sits in a script element body, not an attribute, so it is
			        	// only JavaScript-escaped; jsString also escapes < and >, so the name
			        	// can't end the script element.
			        	tpl.assign("TWITTER", "<h2>Activity Feed</h2><div class=\"tweets event_group\" id=\"member_tweets\"></div><script type=\"text/javascript\">user_twitter_feed('member_tweets', 60, '"+jsString(attendee.twitter_name)+"')</script>");
			        } else {
			        	tpl.assign("TWITTER", "");
			        }
			        if (attendee.blog_url != null && attendee.blog_url.length() > 8) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"blog_btn\" class=\"blogbutton\" onClick=\"parent.location='");
			        	linkBldr.append(linkAttr(webLocation(attendee.blog_url)));
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        	addLinkBtnLines(linkBldr,numButtons);
			        }
			        if (attendee.web_url != null && attendee.web_url.length() > 8) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"parent.location='");
			        	linkBldr.append(linkAttr(webLocation(attendee.web_url)));
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        	addLinkBtnLines(linkBldr,numButtons);
			        } else if (attendee.co_url != null && attendee.co_url.length() > 8) {
			        	linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"parent.location='");
			        	linkBldr.append(linkAttr(webLocation(attendee.co_url)));
			        	linkBldr.append("'\" title=\"\" />");
			        	numButtons++;
			        	addLinkBtnLines(linkBldr,numButtons);
			        }
			        tpl.assign("LINKS", linkBldr.toString());
			        sessionsList = dm.getSpeakerSessions(attendee.userId);
			        if (sessionsList.size() > 0) {
			        	final StringBuilder sessions = new StringBuilder(128);
			        	for (final Iterator<Session> itr=sessionsList.iterator();itr.hasNext();) {
			        		sessions.append("<div class=\"session_link\">");
			            	final Session curSession = itr.next();
			            	sessions.append("<a href=\"swift://session?id="+curSession.serverId+"\">");
			            	sessions.append(curSession.name != null ? TextUtils.htmlEncode(curSession.name) : "");
			            	sessions.append("</a>");
			            	sessions.append("</div>");
			        	}
			        	sessions.append("<p>&nbsp;</p>"); // end cap
			        	tpl.assign("SESSIONS", sessions.toString());
			        } else {
			        	Log.d("AAPS_NBC","no sessions for this attendee");
			        	tpl.assign("SESSIONS", "");
			        }
			        // Notes are read by type attendee and this user id, matching the URI that
			        // showNote hands to NoteActivity.
			        notesList = dm.getNotes("attendee", attendee.userId);
			        if (notesList.size() > 0) {
			        	final StringBuilder notes = new StringBuilder(128);
			        	for (final Iterator<Note> itr=notesList.iterator();itr.hasNext();) {
			            	final Note curNote = itr.next();
			            	notes.append("<div class=\"note\">");
			            	notes.append(curNote.body != null ? TextUtils.htmlEncode(curNote.body) : "");
			            	notes.append("</div>");
			        	}
			        	tpl.assign("NOTES", notes.toString());
			        } else {
			        	tpl.assign("NOTES", "");
			        }
			        // Must come after all assigns; out() then returns the filled HTML.
			        tpl.parse("main");
		    } else {
		    	Log.d("AAPS_NBC", "couldn't open template");
		    }
		} catch (FileNotFoundException e) {
		    // These catches only log. totalRead keeps the count read so far, which decides below
		    // between the rendered page and the empty-item page.
		    Log.e("AAPS_NBC", "couldn't find Attendee template");
		} catch (NullPointerException e) {
			Log.e("AAPS_NBC", "null pointer while parsing template: " + e.getMessage());
		} catch (IOException e) {
		    Log.e("AAPS_NBC", "error opening Attendee template");
		}
		if (totalRead > 20) {
			try {
				loadHtmlDataWithBasePath(tpl.out(),"file:///android_asset");
			} catch (IllegalStateException e) {
				Log.e("AAPS_NBC", "error while parsing user template: " + e.getMessage());
			}
		} else {
			loadHtmlData(Utils.webViewContent("<p><strong>"+getString(R.string.html_load_item_empty)+"</strong></p>", "transit.css"));
		}
	}
	
	private static String jsString(String value) {
		final StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * JavaScript-escapes first, then HTML-encodes, because the browser decodes attribute entities
	 * before running the handler. O'Neil becomes O\'Neil, then O\&#39;Neil in the markup, which
	 * the handler reads back as O\'Neil.
	 */
	private static String linkAttr(String value) {
		return TextUtils.htmlEncode(jsString(value));
	}

	private static String webLocation(String url) {
		final String scheme = Uri.parse(url).getScheme();
		if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			return url;
		}
		return "http://" + url;
	}
	
	/**
	 * Appends a line break after every second button and a space after each odd one, giving two
	 * buttons per row: numButtons 3 appends a space, and 4 appends <br/>.
	 */
	private void addLinkBtnLines(StringBuilder sb, int buttons) {
		if (buttons % 2 == 0) {
        		sb.append("<br/>");
        } else {
        		sb.append(" ");
        }
	}
	
	/**
	 * Opens NoteActivity for this attendee with request code 0; a RESULT_OK return reaches
	 * onActivityResult, which re-renders so the new note shows.
	 */
	public void showNote() {
		if (attendee == null) {
			return;
		}
		Intent showNote = new Intent(this, NoteActivity.class);
		showNote.setData(Uri.parse("content://note/save_note?type=attendee&id="+attendee.userId));
		startActivityForResult(showNote, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled note, leaves the page as it is.
		if (resultCode == RESULT_OK) {
			updateFinished(true);
	    }
	}
	
	/**
	 * Stores the attendee as a favorite, sets the in-memory flag to match, shows the confirmation
	 * dialog and hides the clicked button. The button stays hidden on later renders, because
	 * handleIntent and updateFinished hide it whenever the stored record is a favorite.
	 */
	public void saveFavorite(View v) {
		Log.d("AAPS_NBC","saveFavorite");
        final DataManager dMgr = new DataManager(this);
        if (dMgr != null) {
            if (dMgr.openPremiumDB() && attendee != null) {
	        	    dMgr.saveFavorite("attendee", attendee.userId, true);
	        	    dMgr.cleanUp();
	        	    attendee.favorite = true;
	        	    showDialog(DIALOG_FAVORITE);
	        	    v.setVisibility(View.GONE);
            }
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d("AAPS_NBC","onCreateDialog");
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_FAVORITE:
	        dialog = createFavDialog();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CLOSE, 0, R.string.menu_close);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, reporting it as handled.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case MENU_CLOSE:
			this.finish();
			break;
		}
		return true;
	}


	private Dialog createFavDialog() {
		Log.d("AAPS_NBC","createFavDialog");
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Favorite");
	    builder.setMessage(getString(R.string.add_favorite_person_msg));
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    // The OK button only closes the dialog; the favorite was stored before the
	                    // dialog was shown.
	                    dialog.cancel();
	               }
	    });
	    return builder.create();
	}
	
    /**
     * Used for the empty-item message; unlike loadHtmlDataWithBasePath, it gives no base URL for
     * resolving relative paths.
     */
    public void loadHtmlData(String html) {
    		loadingMsg.setVisibility(View.GONE);
		webVw.loadData(html, "text/html", "utf-8");
	}
    
    /**
     * The base path lets relative references in html resolve against the asset folder.
     */
    public void loadHtmlDataWithBasePath(String html, String path) {
		loadingMsg.setVisibility(View.GONE);
  		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}

    /**
     * Intercepts every navigation in the page. A swift: link with authority session and a positive
     * id opens that session, other swift: links are ignored, and any other URL loads in this same
     * WebView. Because it always returns true, the WebView never handles navigation itself.
     */
    private class PersonWebViewClient extends WebViewClient {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)  {
    		// Code to parse link and load url
			if (url.startsWith("swift:")) {
				// possible swift link, check if properly formatted
				Uri linkUri = Uri.parse(url);
				String idString = linkUri.getQueryParameter("id");
				if (idString != null) {
					if (linkUri.getAuthority().equalsIgnoreCase("session")) {
						final int sessionId = Integer.parseInt(idString);
						if (sessionId > 0) {
							Log.d("AAPS_NBC","open session " + sessionId);
							loadSessionDetail(sessionId);
						}
					}
				}
			} else {
				view.loadUrl(url);
			}
    		return true;
    	}
    	
    }
    
    /**
     * Finishing after starting SessionDetailActivity takes this profile off the back stack, so
     * Back from the session doesn't return here. The page view is recorded as /Sessions/ followed
     * by the id.
     */
    private void loadSessionDetail(int sessionId) {
		Intent i = new Intent(this, SessionDetailActivity.class);
		i.setData(Uri.parse("content://session/view_detail?id=" + sessionId));
		Utils.trackPageViews("/Sessions/"+sessionId);
		startActivity(i);
		finish();
    }

}
