// Stand-in for Google Maps v1 (a map renderer, not rebuilt): moves the MapView's centre and zoom.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Jumps there at once, with no animation, unlike Maps v1.
	 */
	public void animateTo(GeoPoint point) {
		map.center = point;
		map.requestLayout();
		map.invalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.requestLayout();
		map.invalidate();
		return map.zoom;
	}
}
