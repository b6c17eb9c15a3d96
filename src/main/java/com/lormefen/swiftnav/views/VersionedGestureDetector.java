/*
 * Each touch event goes first to a ScaleGestureDetector and a GestureDetector, which report
 * pinches and double taps to the listener; then a one-finger move outside a pinch is reported as a
 * drag by its distance from the previous event. lastX and lastY are updated on every event, so a
 * drag always measures from the last position seen.
 */
package com.lormefen.swiftnav.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events of the floor map into drags, pinches and double taps.
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		public void onDrag(float dx, float dy);
		public void onScale(float scaleFactor, float focusX, float focusY);
		public void onDoubleClick();
	}

	private final OnGestureListener listener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector tapDetector;
	private float lastX, lastY;

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, final OnGestureListener listener) {
		this.listener = listener;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				// Returning true makes the detector measure the next scale factor from this point,
				// so each onScale gets the change since the last call.
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				listener.onDoubleClick();
				return true;
			}
		});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		tapDetector.onTouchEvent(ev);
		// A previous event at (100, 200) and a move to (110, 195) report onDrag(10, -5).
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			listener.onDrag(ev.getX() - lastX, ev.getY() - lastY);
		}
		lastX = ev.getX();
		lastY = ev.getY();
		// Returning true for every event, the down included, lets a caller that returns it from a
		// view's onTouchEvent keep receiving the rest of the gesture.
		return true;
	}
}
