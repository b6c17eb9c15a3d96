// Stand-in for Google Maps v1 (a map renderer, not rebuilt): the activity that hosts a MapView is
// a plain Activity here.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
