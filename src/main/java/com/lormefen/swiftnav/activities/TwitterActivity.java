/*
 * Shows a hashtag search of tweets in a WebView and offers actions for each tweet. Each resume, or
 * a press of the reload button, cancels any running SearchTwitterTask and starts a new one. The
 * task fetches the search JSON, fills tweetHash and builds one HTML fragment, which
 * onProgressUpdate merges into the twitter.tmpl asset and loads. Page links starting with "tweet:"
 * go through TwitterViewClient to showTweetActions, which sets tweetGuid before showDialog so that
 * onPrepareDialog can find that tweet in tweetHash.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Tweet;
import com.lormefen.twitter.TwitterStatusActivity;
import com.lormefen.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;

import net.sf.jtpl.Template;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.curiouscreature.android.util.HttpManager;
import org.curiouscreature.android.util.IOUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TwitterActivity extends Activity implements Constants, View.OnClickListener {
	/**
	 * Result codes of SearchTwitterTask. onPostExecute reacts only to STATUS_NOT_LOADED, and
	 * STATUS_CANCELLED is returned when the task was cancelled before it did any work.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_CANCELLED = 1;
	private static final int STATUS_NOT_LOADED = 3;
	
	private static final int DIALOG_TWEET_ACTION = 0;
	
	/**
	 * Static, so every instance shares it; onCreate sets it and the background task reads it.
	 */
	private static String searchURL;
	
	private WebView webVw;
	private TextView loadingMsg;
	private String sectionTitle = "Twitter Feed";

	/**
	 * The task for the latest search. onCancelled compares itself with this field, so it must be
	 * reassigned whenever a new search starts.
	 */
	private SearchTwitterTask searchTask;
	
	private String twitterHashtag;
	/**
	 * Keyed by tweet id. It is filled on the background thread while parsing, read by
	 * prepareTweetActions when the action dialog opens, and cleared at the start of each search.
	 */
	private Hashtable<String, Tweet> tweetHash;
	/**
	 * Set by showTweetActions before the dialog is shown, and used as the tweetHash key in
	 * prepareTweetActions.
	 */
	private String tweetGuid;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, or the spinner driven by
		// setProgressBarIndeterminateVisibility cannot appear.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.twitter_view);
		
		//view elements
		webVw = (WebView) findViewById(R.id.info_webview);
		loadingMsg = (TextView)findViewById(android.R.id.empty);
			
		WebSettings settings = webVw.getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
			
		webVw.setWebViewClient(new TwitterViewClient());
			
		findViewById(R.id.tweet_button).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		showTwitter();
			}
		});
			
		findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Only the reload path shows the loading message again. loadHtmlData and
        		// loadHtmlDataWithBasePath hide it once content arrives, and onCancelled hides it
        		// on failure.
        		loadingMsg.setVisibility(View.VISIBLE);
        		//cancel current search task if any
    			if (searchTask != null && searchTask.getStatus() != SearchTwitterTask.Status.FINISHED) {
    				searchTask.cancel(true);				
    			}
    			setProgressBarIndeterminateVisibility(true);
    			// A started AsyncTask cannot be executed twice, so each reload creates a fresh
    			// one.
    			searchTask = (SearchTwitterTask) new SearchTwitterTask().execute();
			}
		});
			
		tweetHash = new Hashtable<String, Tweet>();
			
		//store the search url if possible
		try {
			searchURL = "http://search.twitter.com/search.json?rpp=40&q=" + URLEncoder.encode("#NBC2013","UTF-8");
			twitterHashtag = "#NBC2013";
		} catch (UnsupportedEncodingException e) {
			//fall back to a fixed, pre-encoded search URL
			searchURL = "http://search.twitter.com/search.json?rpp=40&q=%23DMA2010";
			twitterHashtag = "#DMA2010";
		}
	}
		
	/**
	 * Shared by the retweet and web-link buttons of the action dialog. The web-link button keeps
	 * this listener only when no link is found, and it is then hidden. A button without a tag just
	 * closes the dialog.
	 */
	@Override
	public void onClick(View v) {
		dismissDialog(DIALOG_TWEET_ACTION);
		if (v.getTag() != null) {
			//only the retweet button carries a tag (the retweet text)
			Log.d("AAPS_NBC", "retweet: " + v.getTag());
			Intent i = new Intent(this, TwitterStatusActivity.class);
			// The tag is a plain "RT @user text" string, parsed as the intent data for
			// TwitterStatusActivity.
			i.setData(Uri.parse((String) v.getTag()));
			startActivity(i);
		}
	}
		
	// --------------
	// activity mgmt

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle(sectionTitle);
		
		//cancel current search task if any
		if (searchTask != null && searchTask.getStatus() != SearchTwitterTask.Status.FINISHED) {
			searchTask.cancel(true);				
		}
		//reload the search results
		setProgressBarIndeterminateVisibility(true);
		searchTask = (SearchTwitterTask) new SearchTwitterTask().execute();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (searchTask != null && searchTask.getStatus() != SearchTwitterTask.Status.FINISHED) {
			searchTask.cancel(true);
			searchTask = null;
		}
		
		// Dialogs opened through showDialog are cached by the activity; removing it drops the
		// cached instance.
		removeDialog(DIALOG_TWEET_ACTION);
	}
		
	// ---------------------------------
	// WebView-specific stuff

    
	public void loadHtmlData(String data) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadData(data, "text/html", "utf-8");
	}
	
	public void loadHtmlDataWithBasePath(String data, String basePath) {
		loadingMsg.setVisibility(View.GONE);
		// The asset base URL lets relative references in the merged template, such as stylesheets
		// or images, resolve against the app's assets.
		webVw.loadDataWithBaseURL(basePath, data, "text/html", "utf-8", null);
	}

	// -----------------------
	
	public void showTwitter(){
		Intent i = new Intent(this, TwitterStatusActivity.class);
		// Passes the hashtag, e.g. "#NBC2013", as the intent data for TwitterStatusActivity.
		i.setData(Uri.parse(twitterHashtag));
		startActivity(i);
	}
	
	private void showTwitterFailMessage() {
		Toast.makeText(this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads twitter.tmpl in 1000-byte chunks, assigns the tweet HTML to the TWITTER variable and
	 * parses the "main" block before its output is loaded.
	 */
	private void showTwitterSearchResults(String twitterSearchResults){
		Template tpl = null;
		int totalRead = 0;
		try {
		    InputStream templateStream = getAssets().open("twitter.tmpl");
		    if (templateStream != null) {
		    	byte[] displayContent = new byte[1000];
		    	StringBuilder mergedTemplate = new StringBuilder();
		    	int readBytes;

		    	while ((readBytes = templateStream.read(displayContent)) >= 0) {
					mergedTemplate.append(new String(displayContent, 0, readBytes));
					totalRead += readBytes;
		    	}
		    	templateStream.close();
		    	
				tpl = new Template(mergedTemplate.toString());
				tpl.assign("TWITTER", twitterSearchResults );
				tpl.parse("main");
		    } else {
		    	Log.d("AAPS_NBC","couldn't open template");
		    }
		} catch (FileNotFoundException e){
		    Log.e("AAPS_NBC","couldn't find Twitter template");
		} catch (IOException e){
			Log.e("AAPS_NBC","error opening Twitter template");
		}
		
		//fall back to an empty message unless a template was read
		if (totalRead > 20) {
			loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
		} else {
			// The empty-state message is handed to Utils.webViewContent together with the
			// transit.css stylesheet name.
			String emptyData = Utils.webViewContent("<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>", "transit.css");
			loadHtmlData(emptyData);
		}
	}
	
	// -----------------
	// tweet actions UI elements
	
	public void showTweetActions(String guid) {
		Log.d("AAPS_NBC", "show dialog for tweet " + guid);
		tweetGuid = guid;
		showDialog(DIALOG_TWEET_ACTION);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case DIALOG_TWEET_ACTION: {
				d = createTweetDialog();
				break;
			}
		}
		
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
		case DIALOG_TWEET_ACTION: {
				prepareTweetActions(d);
				break;
			}
		}
	}
	
	private Dialog createTweetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Twitter actions");

		LayoutInflater li = LayoutInflater.from(this);
		// The retweet and web-link buttons get listeners here. prepareTweetActions replaces or
		// adds the listeners for each tweet every time the dialog is shown.
		final View tweetActions = li.inflate(R.layout.twitter_actions, null);
		
		Button retweetBtn = (Button) tweetActions.findViewById(R.id.retweet_btn);
		retweetBtn.setOnClickListener(this);
		
		Button webLinkBtn = (Button) tweetActions.findViewById(R.id.web_link_btn);
		webLinkBtn.setOnClickListener(this);
		
		builder.setView(tweetActions);
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	private void prepareTweetActions(Dialog d) {
		// Runs each time the dialog is shown, so the button texts, tags and listeners are reset
		// for the current tweetGuid.
		final Tweet tweet = tweetHash.get(tweetGuid);
		
		if (tweet != null) {
			Button userBtn = (Button) d.findViewById(R.id.user_page_btn);
			userBtn.setText(tweet.fromUser + "'s page");
			userBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_TWEET_ACTION);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/" + tweet.fromUser)));
				}
			});
			
			Button retweetBtn = (Button) d.findViewById(R.id.retweet_btn);
			retweetBtn.setTag("RT @" + tweet.fromUser + " " + tweet.text);
			retweetBtn.setOnClickListener(this);
			
			Button webLinkBtn = (Button) d.findViewById(R.id.web_link_btn);
			final String foundLink = Utils.findUrlInString(tweet.text);
			if (foundLink != null && foundLink.length() > 8) {
				webLinkBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_TWEET_ACTION);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(foundLink.startsWith("www") ? "http://" + foundLink : foundLink)));
					}
				});
				webLinkBtn.setVisibility(View.VISIBLE);
			} else {
				webLinkBtn.setVisibility(View.GONE);
			}
			
		} else {
			//unknown tweet: log and close the dialog
			Log.e("AAPS_NBC", "could not find tweet for guid: " + tweetGuid);
			// Cancelling closes the dialog that is about to be shown, so no stale actions from a
			// previous tweet appear.
			d.cancel();
		}
	}

	// -----------------------------
	// private classes
		
	private class TwitterViewClient extends WebViewClient {        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The text after the prefix is the tweet id: "tweet:12345" gives "12345", the
			// tweetHash key. Returning true in both branches means this client handles every
			// navigation, loading non-tweet URLs in this same WebView.
			if (url.startsWith("tweet:")) {
				showTweetActions(url.replaceFirst("tweet:", ""));
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	private class SearchTwitterTask extends AsyncTask<Void, String, Integer> {
	
		@Override
		protected Integer doInBackground(Void... params) {
			// A task cancelled before it ran skips the network entirely.
			if(isCancelled()){
				return STATUS_CANCELLED;
			}
			
			HttpEntity entity = null;
			String searchResults = null;
			boolean success = false;
			// Cleared before fetching, so after a failed request no tweet from an earlier search
			// can be looked up.
			tweetHash.clear();
			try {
				HttpGet get = new HttpGet(searchURL);
				Log.d("AAPS_NBC", "loading twitter search: " + searchURL);
				HttpResponse response = HttpManager.execute(get);
				// Any status other than 200 leaves searchResults null, which ends as
				// STATUS_NOT_LOADED.
				if (response.getStatusLine().getStatusCode() == 200) {
					//copy the response body into memory
					InputStream instream = null;
					OutputStream outstream = null;
					entity = response.getEntity();
					try {
						instream = entity.getContent();
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						outstream = new BufferedOutputStream(content, 4096);
						IOUtilities.copy(instream, outstream); //throws illegal argument and IO exceptions
						outstream.flush();
						byte[] bytes = content.toByteArray();
						// The bytes are decoded with the platform default charset.
						searchResults = new String(bytes);
						Log.d("AAPS_NBC", "got bytes: " + searchResults.length());
					} catch (IllegalArgumentException e) {
						Log.e("AAPS_NBC", "Illegal url: " + searchURL);
					} catch (IOException e) {
						Log.e("AAPS_NBC", "Could not load json from " + searchURL);
					} finally {
						IOUtilities.closeStream(instream);
						IOUtilities.closeStream(outstream);
					}
				}
			} catch (UnknownHostException uhe) {
				Log.e("AAPS_NBC", "can't reach host");
				cancel(true);
			} catch (IOException e) {
				Log.e("AAPS_NBC", "Could not load json from " + searchURL);
				cancel(true);
			} finally {
				// consumeContent releases the response body whether or not the copy succeeded.
				if (entity != null) {
					try { 
						entity.consumeContent(); 
					} catch (IOException e) { 
						Log.e("AAPS_NBC", "Could not load json from " + searchURL); 
					}
				}
			}
			
			StringBuilder output = new StringBuilder(512);
			
			if (searchResults != null && searchResults.length() > 0) {
				try {
					JSONTokener jTokener = new JSONTokener(searchResults);
					
					if (jTokener.more()) {
						// Expects a top-level object with a "results" array. Each element needs
						// id, from_user, profile_image_url, created_at and text. A missing field
						// throws JSONException, which abandons the whole page: nothing is
						// published and the result is STATUS_NOT_LOADED.
						JSONObject wrapperObj = (JSONObject) jTokener.nextValue();
						JSONArray json = wrapperObj.getJSONArray("results");
						Log.d("AAPS_NBC", "found tweets: " + json.length());
						for(int i=0;i< json.length();i++){
							JSONObject jObj = json.getJSONObject(i);
							
							if (jObj != null) {
								//format the content
								tweetHash.put(jObj.getString("id"), new Tweet(jObj.getString("id"), jObj.getString("from_user"), jObj.getString("profile_image_url"), Utils.parseTwitterDate(jObj.getString("created_at")), jObj.getString("text")));
								// Fields are HTML-escaped so that characters such as < and & in
								// tweet text display literally instead of becoming markup. The
								// guid attribute carries the id that tweetHash is keyed by.
								output.append("<div class=\"tweet\" guid=\"" + TextUtils.htmlEncode(jObj.getString("id")) + "\">");
								output.append("<img class=\"avatar\" src=\"" + TextUtils.htmlEncode(jObj.getString("profile_image_url")) + "\"/>");
								output.append("<div class=\"content\">");
								output.append("<span class=\"fromUser\">" + TextUtils.htmlEncode(jObj.getString("from_user")) + "</span> ");
								output.append("<span class=\"text\">" + TextUtils.htmlEncode(jObj.getString("text")) + "</span>");
								output.append("<div class=\"createdOn\">" + Utils.parseTwitterDate(jObj.getString("created_at")) + "</div>");
								output.append("</div>");
								output.append("</div>");
							}
						}
						// All tweets go out in one progress update, which runs
						// showTwitterSearchResults on the UI thread. An empty results array still
						// publishes an empty fragment and counts as success.
						publishProgress(output.toString());
						
						success = true;
					} else {
						Log.w("AAPS_NBC", "no items found in returned JSON");
					}
					
				} catch (JSONException je) {
					Log.e("AAPS_NBC", "error parsing Twitter JSON: " + je.getMessage());
				}
				return success ? STATUS_SUCCESS : STATUS_NOT_LOADED;
			} else {
				return STATUS_NOT_LOADED;
			}
		}

		@Override
		protected void onProgressUpdate(String... tweets) {
			StringBuilder b = new StringBuilder(1024);
			// The task publishes a single string, so this loop normally joins only one value.
			for (String tweet : tweets) {
				b.append(tweet);
			}
			showTwitterSearchResults(b.toString());
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Cancelled tasks report through onCancelled instead, so this covers only completed
			// requests. STATUS_SUCCESS needs no action because onProgressUpdate has already loaded
			// the page.
			if (!isCancelled()) {
				if (result == STATUS_NOT_LOADED) {
					showTwitterFailMessage();
				}
			}
			setProgressBarIndeterminateVisibility(false);
		}

		/**
		 * A request that fails cancels its own task. One replaced by a newer search or ended with
		 * the screen is no longer searchTask and says nothing.
		 */
		@Override
		protected void onCancelled() {
			if (searchTask == this) {
				showTwitterFailMessage();
				loadingMsg.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
