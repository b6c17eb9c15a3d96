// Stand-in for the Google Analytics tracker (a sign-in/analytics service, not rebuilt): it records
// the page views and events the app reports and sends nothing anywhere.
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public final List<String> pageViews = new ArrayList<String>();
	public final List<String> events = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		// The value is dropped and nothing is ever sent, unlike the real tracker.
		events.add(category + "/" + action + "/" + label);
	}
}
