// Stand-in for Google Maps v1 (a map renderer, not rebuilt): turns map points into view pixels
// and back.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	public Point toPixels(GeoPoint in, Point out);
	public GeoPoint fromPixels(int x, int y);
}
