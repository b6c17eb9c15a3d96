/*
 * onCreate reads the id from the data URI, loads that row through DataManager and closes the
 * database again, then builds an HTML page from the fields and shows it in the WebView with
 * transit.css. The loaded business stays in a field that saveFavorite uses, so a favourite click
 * after a failed load does nothing.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.util.Utils;

/**
 * Shows the stored business named by content://nearby/view_detail?id=N and saves it as a
 * favourite.
 */
public class BusinessDetailActivity extends Activity implements Constants {
	private static final int DIALOG_FAVORITE = 1;

	private Business business;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_detail_view);
		findViewById(R.id.note_button).setVisibility(View.GONE);
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveFavorite(v);
			}
		});

		Uri detailUri = getIntent().getData();
		// A missing URI or id leaves business null, and the empty-business message is shown
		// instead.
		String idString = (detailUri != null) ? detailUri.getQueryParameter("id") : null;
		DataManager dMgr = new DataManager(this);
		if (idString != null && dMgr.openDB()) {
			business = dMgr.getBusiness(Integer.parseInt(idString));
			dMgr.cleanUp();
		}
		String html;
		if (business != null) {
			setTitle(business.title);
			// A business already marked favourite gets no button to press.
			if (business.favorite) {
				findViewById(R.id.favorite_button).setVisibility(View.GONE);
			}
			// Title, subtitle and category are escaped but details is inserted as HTML; a null
			// subtitle prints as "null", and a category "category_hotels" shows as "hotels".
			html = "<h2>" + TextUtils.htmlEncode(business.title) + "</h2>"
					+ "<p>" + TextUtils.htmlEncode(String.valueOf(business.subtitle)) + "</p>"
					+ (business.details == null ? "" : business.details)
					+ "<p>" + TextUtils.htmlEncode(String.valueOf(business.category).replace("category_", "")) + "</p>";
		} else {
			html = "<p><strong>" + getString(R.string.html_load_business_empty) + "</strong></p>";
		}
		((WebView) findViewById(R.id.web_view)).loadDataWithBaseURL("file:///android_asset/",
				Utils.webViewContent(html, "transit.css"), "text/html", "utf-8", null);
	}

	public void saveFavorite(View v) {
		DataManager dMgr = new DataManager(this);
		if (business != null && dMgr.openDB()) {
			// The last argument is false here, with openDB, where SponsorActivity passes true with
			// openPremiumDB.
			dMgr.saveFavorite(DataManager.TABLE_BUSINESSES, business.serverId, false);
			dMgr.cleanUp();
			// The in-memory copy is updated too, since the row is not read again.
			business.favorite = true;
			showDialog(DIALOG_FAVORITE);
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only one dialog id exists, so every id gets the favourite confirmation.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.favorites_view)
				.setMessage(R.string.add_favorite_business_msg)
				.setPositiveButton("Ok", null)
				.create();
	}
}
