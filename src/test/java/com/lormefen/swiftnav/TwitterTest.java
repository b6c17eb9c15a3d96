/*
 * Exercises the conference's Twitter screens under Robolectric: TwitterActivity, which renders a
 * hashtag search into an HTML WebView, and TwitterStatusActivity, which composes and posts a
 * tweet. Before each test, the reply stored under "tweets.json" is reset to three tweets. Tests
 * that need the feed first wait until the WebView has been given its page, because the page
 * arrives after setup returns, and feed() reads that page back for string checks. tapTweet() makes
 * a tweet's action buttons clickable. The last test chains both screens: a tweet posted in one
 * must appear in a feed started afterwards.
 */
package com.lormefen.swiftnav;

import static com.lormefen.swiftnav.SessionsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.TwitterActivity;
import com.lormefen.twitter.TwitterStatusActivity;
import com.lormefen.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	@Before
	public void tweets() throws Exception {
		StandIn.reset();
		// Tweets 1 and 3 carry the tag in different case (#NBC2013 and #nbc2013), so the feed must
		// match it regardless of case.
		StandIn.put("tweets.json", TestEvent.json("["
				+ "{'id':'1','from_user':'pharmasci','profile_image_url':'http://demo.conference.example/a.png','created_at':'Tue, 21 May 2013 08:30:00 +0000','text':'Keynote at #NBC2013 www.example.org/keynote'},"
				+ "{'id':'2','from_user':'other','profile_image_url':'http://demo.conference.example/b.png','created_at':'Tue, 21 May 2013 08:40:00 +0000','text':'Not about the meeting'},"
				+ "{'id':'3','from_user':'labnotes','profile_image_url':'http://demo.conference.example/c.png','created_at':'Tue, 21 May 2013 09:10:00 +0000','text':'Great posters #nbc2013'}]"));
	}

	/**
	 * Reads the feed's page through SessionsTest.page. Callers first wait until the WebView has
	 * been given data, or there is nothing to read.
	 */
	static String feed(TwitterActivity twitter) {
		return page(twitter, R.id.info_webview);
	}

	@Test
	public void theFeedShowsTheHashtagSearchWithASpinnerAndReloads() throws Exception {
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		// The spinner must already be a window feature right after setup; Android only accepts
		// feature requests before the content is set.
		assertTrue(twitter.getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS));
		// The feed is filled asynchronously, so this waits for the first loadDataWithBaseURL on
		// the feed's WebView.
		StandIn.waitFor(() -> shadowOf((WebView) twitter.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL() != null);
		// Tweet 3 appears as a div keyed by its id in the guid attribute, and tweet 1's text
		// appears as well.
		assertTrue(feed(twitter).contains("<div class=\"tweet\" guid=\"3\">") && feed(twitter).contains("Keynote at #NBC2013"));
		// Tweet 2 has no hashtag at all and must be left out.
		assertFalse(feed(twitter).contains("Not about the meeting"));

		// Every "]" in the stored reply becomes a fourth tweet plus the closing bracket, so this
		// relies on the tweets holding no other bracket. The first half of the new object is
		// written with single quotes and switched to double quotes by its own replace call; the
		// rest is written with double quotes directly.
		StandIn.put("tweets.json", StandIn.read("tweets.json").replace("]", ",{'id':'4','from_user':'late','profile_image_url':'x',"
				.replace('\'', '"') + "\"created_at\":\"Tue, 21 May 2013 10:00:00 +0000\",\"text\":\"Late #NBC2013 news\"}]"));
		// Reload must fetch the reply again rather than reuse the first one, or the late tweet
		// would never show.
		twitter.findViewById(R.id.reload_button).performClick();
		StandIn.waitFor(() -> feed(twitter).contains("Late #NBC2013 news"));
	}

	@Test
	public void aReplyThatIsNotASearchResultSaysSo() throws Exception {
		StandIn.put("tweets.json", "not a list of tweets");	// the server answers 500
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		// The failure is reported as a toast, so the test polls until the fetch, which runs after
		// setup returns, has failed.
		StandIn.waitFor(() -> twitter.getString(R.string.show_detail_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Taps a tweet. Android creates a managed dialog (installing its views) and then prepares it
	 * on every showDialog; Robolectric's showDialog does neither, so this does the host's part.
	 */
	@SuppressWarnings("unchecked")
	static AlertDialog tapTweet(TwitterActivity twitter, String id) throws Exception {
		// Both are protected on Activity, so they are looked up there and opened with
		// setAccessible. Invoking them on twitter still runs TwitterActivity's overrides.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
		Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
		create.setAccessible(true);
		prepare.setAccessible(true);
		// dialogForId is ShadowActivity's private map from dialog id to dialog. Keeping the dialog
		// there lets later taps find it again.
		Field dialogs = ShadowActivity.class.getDeclaredField("dialogForId");
		dialogs.setAccessible(true);
		Map<Integer, Dialog> managed = (Map<Integer, Dialog>) dialogs.get(shadowOf(twitter));
		// Dialog 0 is created, and its views installed, only once, as Android does for a managed
		// dialog. The retweet test taps three times, and each tap reuses it.
		if (!managed.containsKey(0)) {
			Dialog actions = (Dialog) create.invoke(twitter, 0);
			actions.create();
			managed.put(0, actions);
		}
		WebView web = (WebView) twitter.findViewById(R.id.info_webview);
		// The tap arrives as a "tweet:<id>" link from the page. It is routed before
		// onPrepareDialog so that the prepare step fills the dialog for that tweet, which the
		// retweet text for tweet 1 checks.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tweet:" + id);
		prepare.invoke(twitter, 0, managed.get(0));
		return (AlertDialog) managed.get(0);
	}

	@Test
	public void aTappedTweetOffersRetweetTheAuthorAndItsLink() throws Exception {
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		StandIn.waitFor(() -> shadowOf((WebView) twitter.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL() != null);
		tapTweet(twitter, "1").findViewById(R.id.retweet_btn).performClick();
		Intent retweet = shadowOf(twitter).getNextStartedActivity();
		assertEquals(TwitterStatusActivity.class.getName(), retweet.getComponent().getClassName());
		// The retweet is "RT @" plus the author, a space and the tweet's text, unchanged.
		assertEquals("RT @pharmasci Keynote at #NBC2013 www.example.org/keynote", retweet.getDataString());
		tapTweet(twitter, "1").findViewById(R.id.user_page_btn).performClick();
		// The author button opens the mobile profile built from from_user.
		assertEquals("http://mobile.twitter.com/pharmasci", shadowOf(twitter).getNextStartedActivity().getDataString());
		tapTweet(twitter, "1").findViewById(R.id.web_link_btn).performClick();
		assertEquals("http://www.example.org/keynote", shadowOf(twitter).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPostedTweetSignsInFirstAndThenShowsInTheFeed() throws Exception {
		Intent start = new Intent().setData(Uri.parse("#NBC2013"));
		TwitterStatusActivity status = Robolectric.buildActivity(TwitterStatusActivity.class, start).setup().get();
		EditText text = (EditText) status.findViewById(R.id.tweet);
		// The hashtag passed as the intent's data pre-fills the box, followed by a space.
		assertEquals("#NBC2013 ", text.getText().toString());
		// new char[141] is 141 NUL characters, each turned into x: one more than the classic
		// 140-character tweet, which must be refused.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		status.sendTweet(null);
		assertEquals(status.getString(R.string.twitter_msg_too_long), ShadowToast.getTextOfLatestToast());

		text.setText("#NBC2013 see you at the posters");
		status.sendTweet(null);
		// The send completes in the background and the screen finishes when it is done, so the
		// toast and the token are checked only after that.
		StandIn.waitFor(status::isFinishing);
		assertEquals(status.getString(R.string.twitter_msg_sent), ShadowToast.getTextOfLatestToast());
		// The account saved by signing in is the same name the posted tweet shows under below.
		assertEquals("nbc_attendee", Utils.getTwitterToken(status).get("token"));

		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		StandIn.waitFor(() -> shadowOf((WebView) twitter.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL() != null);
		// A feed started after posting must list the new tweet, with its author and text in their
		// own spans.
		assertTrue(feed(twitter).contains("<span class=\"fromUser\">nbc_attendee</span> <span class=\"text\">#NBC2013 see you at the posters</span>"));
	}
}
