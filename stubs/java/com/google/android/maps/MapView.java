// Stand-in for Google Maps v1 (a map renderer, not rebuilt). It fetches and draws no tiles: it
// keeps its centre, zoom and overlays, draws the overlays in list order over a plain background,
// places child views (such as a pin's balloon) at their map point, and routes a tap to the
// overlays, the last one first. Its projection is a plain linear one: 256 * 2^zoom pixels for
// 360 degrees, in both directions.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	/**
	 * Linear, unlike the Mercator projection of Maps v1, so points far from the equator land
	 * elsewhere than on a real map.
	 */
	private final Projection projection = new Projection() {
		private double pixelsPerMicrodegree() {
			return 256.0 * Math.pow(2, zoom) / 360e6;
		}

		public Point toPixels(GeoPoint in, Point out) {
			Point p = (out == null) ? new Point() : out;
			p.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicrodegree());
			p.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicrodegree());
			return p;
		}

		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / pixelsPerMicrodegree()),
					(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / pixelsPerMicrodegree()));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Shows no zoom buttons, unlike Maps v1.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lifted finger counts, as a tap; there is no panning or pinch zoom, unlike Maps
		// v1.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(tapped, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// The alignment is ignored: every child's bottom centre goes on its point, whereas
			// Maps v1 honours the alignment.
			Point p = new Point(getWidth() / 2, getHeight());
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				projection.toPixels(((LayoutParams) params).point, p);
			}
			child.layout(p.x - width / 2, p.y - height, p.x - width / 2 + width, p.y);
		}
	}
}
