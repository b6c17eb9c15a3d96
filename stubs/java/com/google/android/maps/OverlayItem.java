// Stand-in for Google Maps v1 (a map renderer, not rebuilt): one pin of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Null means the overlay's default marker. */
	public Drawable getMarker(int stateBitset) {
		// Always null, as this stub has no setMarker, unlike Maps v1.
		return null;
	}
}
