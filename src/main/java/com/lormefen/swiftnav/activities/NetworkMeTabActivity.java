/*
 * Builds a four-tab screen for profile, people, TwitterActivity and an FAQ page. The profile tab's
 * content depends on stored user data: a non-empty user id opens profile editing, otherwise a
 * non-empty username opens login with one help page, and neither opens login with a page for
 * choosing a login. Each tab goes through addTab, which uses createTabIndicator's view or, when
 * that is null, an inflated text label. The screen opens on the third tab.
 */
package com.lormefen.swiftnav.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.models.EventDataManager;

public class NetworkMeTabActivity extends TabActivity {

	private TabActivity hostActivity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.networkme_tab_host);
		Intent i = null;
		
		if (EventDataManager.userId(this, -1).length() > 0) {
			i = new Intent().setClass(this, EditProfileActivity.class);
		} else if (EventDataManager.username(this, -1).length() > 0) {
			i = new Intent().setClass(this, LoginActivity.class);
			i.setData(Uri.parse("content://login/help_login.html"));
		} else {
			i = new Intent().setClass(this, LoginActivity.class);
			i.setData(Uri.parse("content://login/help_choose_login.html"));
		}
		addTab("profile", R.string.network_tab_profile, i);

	    i = new Intent().setClass(this, PeopleActivity.class);
	    addTab("people", R.string.network_tab_people, i);
	    
	    i = new Intent().setClass(this, TwitterActivity.class);
	    addTab("twitter", R.string.network_tab_twitter, i);
	    
	    i = new Intent().setClass(this, InfoView.class);
	    i.setData(Uri.parse("content://info/faq.html"));
	    addTab("faq", "FAQ", i);
	    
	    // Index 2 is the third tab added, the TwitterActivity one.
	    this.getTabHost().setCurrentTab(2);
	}

	public void addTab(String tag, int labelResId, Intent content) {
		addTab(tag, getString(labelResId), content);
	}

	public void addTab(String tag, CharSequence label, Intent content) {
		TabHost tabHost = getTabHost();
		View tabIndicator = createTabIndicator(label);
		// createTabIndicator returns null here, so a label inflated from networkme_tab_item is
		// used; a subclass can supply its own view instead.
		if (tabIndicator == null) {
			TextView tabTextIndicator = (TextView) getLayoutInflater().inflate(
					R.layout.networkme_tab_item,
						getTabWidget(), false);
			tabTextIndicator.setText(label);
			tabIndicator = tabTextIndicator;
		}
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabIndicator)
				.setContent(content);
		tabHost.addTab(tabSpec);
	}

	protected View createTabIndicator(CharSequence label) {
		return null;
	}
}
