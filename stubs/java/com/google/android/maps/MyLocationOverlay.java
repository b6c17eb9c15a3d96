// Stand-in for Google Maps v1 (a map renderer and location device, not rebuilt): the "you are
// here" overlay, which has no fix here and so draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	/**
	 * Ignores its arguments and lacks enableMyLocation, unlike Maps v1.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
