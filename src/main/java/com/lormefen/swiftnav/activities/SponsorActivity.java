/*
 * handleIntent runs from both onCreate and onNewIntent, so an instance reused for another sponsor
 * redraws for the new URI. It reads the sponsor from the premium database, builds the page from
 * the optional fields and keeps the object for the three buttons: saveFavorite marks it, and the
 * two request buttons open SendMessageActivity with its server id and a request type.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.util.Utils;

/**
 * Shows the stored sponsor named by content://venue/view_detail?id=N, saves it as a favourite and
 * sends meeting or literature requests through SendMessageActivity.
 */
public class SponsorActivity extends Activity implements Constants {
	private static final int DIALOG_FAVORITE = 1;

	private Sponsor sponsor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sponsor_view);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// setIntent makes later getIntent calls return the new intent rather than the one that
		// started the activity.
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		String idString = (detailUri != null) ? detailUri.getQueryParameter("id") : null;
		DataManager dMgr = new DataManager(this);
		// Sponsors are read from the premium database, hence openPremiumDB instead of openDB.
		if (idString != null && dMgr.openPremiumDB()) {
			sponsor = dMgr.getSponsor(Integer.parseInt(idString));
			dMgr.cleanUp();
		}
		String html;
		if (sponsor != null) {
			setTitle(sponsor.name);
			if (sponsor.favorite) {
				findViewById(R.id.favorite_button).setVisibility(View.GONE);
			}
			// Empty optional parts are left out; for example name "Acme Labs", booth "Booth 101"
			// and no logo, industry or links give "<h2>Acme Labs</h2><p>Booth 101</p>" followed by
			// the details HTML, which is not escaped. A null booth prints as "null".
			html = "<h2>" + TextUtils.htmlEncode(sponsor.name) + "</h2>"
					+ (TextUtils.isEmpty(sponsor.logoFileName) ? "" : "<img src=\"" + TextUtils.htmlEncode(sponsor.logoFileName) + "\"/>")
					+ "<p>" + TextUtils.htmlEncode(String.valueOf(sponsor.booth)) + "</p>"
					+ (TextUtils.isEmpty(sponsor.industry) ? "" : "<p>" + TextUtils.htmlEncode(sponsor.industry) + "</p>")
					+ (sponsor.details == null ? "" : sponsor.details)
					+ (TextUtils.isEmpty(sponsor.web_url) ? "" : "<p><a href=\"" + TextUtils.htmlEncode(sponsor.web_url) + "\">Website</a></p>")
					+ (TextUtils.isEmpty(sponsor.blog_url) ? "" : "<p><a href=\"" + TextUtils.htmlEncode(sponsor.blog_url) + "\">Blog</a></p>");
		} else {
			Log.w("AAPS_NBC", "no sponsor for " + detailUri);
			html = "<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>";
		}
		((WebView) findViewById(R.id.web_view)).loadDataWithBaseURL("file:///android_asset/",
				Utils.webViewContent(html, "transit.css"), "text/html", "utf-8", null);
	}

	public void saveFavorite(View v) {
		DataManager dMgr = new DataManager(this);
		if (sponsor != null && dMgr.openPremiumDB()) {
			// true here, with openPremiumDB; BusinessDetailActivity passes false with openDB.
			dMgr.saveFavorite(DataManager.TABLE_SPONSORS, sponsor.serverId, true);
			dMgr.cleanUp();
			sponsor.favorite = true;
			showDialog(DIALOG_FAVORITE);
			v.setVisibility(View.GONE);
		}
	}

	public void requestMeeting(View v) {
		sendRequest("req_meeting");
	}

	public void requestLiterature(View v) {
		sendRequest("req_literature");
	}

	private void sendRequest(String type) {
		// With no sponsor loaded a request button does nothing.
		if (sponsor != null) {
			Intent i = new Intent(this, SendMessageActivity.class);
			// For server id 31 and a meeting request the query is id=31&type=req_meeting.
			i.setData(Uri.parse("content://sponsor/send_msg?id=" + sponsor.serverId + "&type=" + type));
			startActivity(i);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// One dialog serves every id: the favourite confirmation.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.favorites_view)
				.setMessage(R.string.add_favorite_sponsor_msg)
				.setPositiveButton("Ok", null)
				.create();
	}
}
