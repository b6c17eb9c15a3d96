/*
 * The two-argument onCreate must run first: it sets the layout and keeps the WebView that both
 * load methods use, and each load hides the empty placeholder before showing content.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;

/**
 * A screen that shows one HTML page: page data handed in, or a page bundled in the assets.
 * Subclasses call onCreate(Bundle, boolean) from their own onCreate.
 */
public class HtmlViewActivity extends Activity implements Constants {

	private WebView webVw;

	protected void onCreate(Bundle savedInstanceState, boolean showTitle) {
		super.onCreate(savedInstanceState);
		if (!showTitle) {
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.html_view);
		webVw = (WebView) findViewById(R.id.web_view);
	}

	/**
	 * path is the base URL against which the page's relative links and images resolve.
	 */
	public void loadHtmlDataWithBasePath(String html, String path) {
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}

	/** Shows a page bundled in the assets, such as "shuttle.html". */
	public void loadResourceFile(String fileName) {
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		webVw.loadUrl("file:///android_asset/" + fileName);
	}
}
