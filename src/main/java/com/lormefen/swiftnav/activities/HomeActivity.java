/*
 * Each screen button calls openScreen, and its tag, parsed as an integer, picks the class from
 * SCREENS, so the tags and the array order must change together.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;

/**
 * The launcher: one button for each top-level screen. A button's tag is its screen's index here.
 */
public class HomeActivity extends Activity implements Constants {
	/**
	 * Valid tags are 0 to 7; for example tag "3" opens FavoriteActivity.
	 */
	private static final Class<?>[] SCREENS = {SessionsMenuActivity.class, SpeakersActivity.class,
		NetworkMeTabActivity.class, FavoriteActivity.class, SvgVenueMap.class, NearbyActivity.class,
		TransitMenu.class, PreloadActivity.class};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view);
	}

	public void openScreen(View v) {
		startActivity(new Intent(this, SCREENS[Integer.parseInt(v.getTag().toString())]));
	}
}
