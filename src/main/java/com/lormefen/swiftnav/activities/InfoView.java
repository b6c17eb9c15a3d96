/*
 * Keeps the window title and loads the asset named by the URI's last path segment; with no URI or
 * no segment the empty placeholder stays visible.
 */
package com.lormefen.swiftnav.activities;

import android.net.Uri;
import android.os.Bundle;

/**
 * Shows the bundled help page that the data URI names, e.g. content://info/help_sessions.html.
 */
public class InfoView extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		Uri page = getIntent().getData();
		if (page != null && page.getLastPathSegment() != null) {
			loadResourceFile(page.getLastPathSegment());
		}
	}
}
