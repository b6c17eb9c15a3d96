/*
 * A zoomable, pannable image view built on ImageViewTouchBase. Every touch event goes to a
 * versioned gesture detector, whose callback turns drags into scrolls, pinches into clamped zoomTo
 * calls and double taps into stepped zoom. mCurrentScaleFactor holds the last scale applied and is
 * shared by the pinch, double-tap and button paths, while mScaleFactor is the button target and
 * the double-tap step. Below Froyo, init also creates a ZoomButtonsController that routes presses
 * through onZoom to setZoom.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import com.lormefen.swiftnav.views.VersionedGestureDetector;

public class SvgImageViewTouch extends ImageViewTouchBase implements ZoomButtonsController.OnZoomListener {
    private static final String TAG = "SvgImageTouchView";
    private VersionedGestureDetector mGestureDetector;
    protected int mDoubleTapDirection;
    protected float mCurrentScaleFactor;
    protected float mScaleFactor;
    private ZoomButtonsController mZoomController;


    public SvgImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        Log.d(TAG, "SvgImageViewTouch init()");
        setFitToScreen(false);
        mScaleFactor = MIN_ZOOM;
        mCurrentScaleFactor = getScale();
        // onTouchEvent uses this detector without a null check, so it must be created before any
        // touch arrives.
        mGestureDetector = VersionedGestureDetector.newInstance(getContext(), new GestureCallback());

        //on API levels below 8 use zoom buttons
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
            //start zoom controller (+ and - buttons)
            mZoomController = new ZoomButtonsController(this);
            // The buttons are not auto-dismissed, so only the attach and detach callbacks below
            // show and hide them.
            mZoomController.setAutoDismissed(false);
            mZoomController.setOnZoomListener(this);
            mZoomController.setZoomSpeed(25);
        
            // mScaleFactor starts at MIN_ZOOM, so zoom out starts disabled and zoom in starts
            // enabled.
            mZoomController.setZoomInEnabled( mScaleFactor < MAX_ZOOM );
            mZoomController.setZoomOutEnabled( mScaleFactor > MIN_ZOOM );
        }
    }


    public void onCleanUp() {
        setImageDrawable(null);
    }


    public void zoomToPoint(float focusX, float focusY)
    {
        // Both factors are set so that later pinches multiply from MAX_ZOOM and button steps
        // continue from it.
        mScaleFactor = mCurrentScaleFactor = MAX_ZOOM;
        zoomTo( mScaleFactor, focusX, focusY );
        invalidate();
    }

    
    public void onVisibilityChanged(boolean visible) {}




    @Override
    protected void onAttachedToWindow() {
        if (mZoomController != null) {
            Log.d(TAG, "floormap window attached, zoomController.setVisible(true)");
            mZoomController.setVisible(true);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mZoomController != null) {
            mZoomController.setVisible(false);
        }
        super.onDetachedFromWindow();
    }




    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning true consumes every event, so the detector receives the whole gesture
        // sequence.
        return true;
    }
        

    /**
     * mDoubleTapDirection starts at 0, so the first tap takes the else branch, returns 1 and sets
     * the direction to 1. With mScaleFactor 1 and maxZoom 4, tapping from scale 1 gives 2, since
     * 1+2 is within 4. From 2 it gives 3. From 3 it returns 4 and sets the direction to -1,
     * because 3+2 exceeds 4. The next tap resets to 1.
     */
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) {
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
                return scale + mScaleFactor;
            } else {
                mDoubleTapDirection = -1;
                return maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;
            return 1f;
        }
    }


    public void onZoom( boolean zoomIn )
    {
        changeZoom(zoomIn, 0.2f);
    }


    //used by onZoom
    private void changeZoom(boolean zoomIn, float percent)
    {
        // Each button press moves 0.2 from the factor, so 1.0 becomes 1.2 or 0.8, within the limits.
        setZoom( mScaleFactor + (zoomIn? percent : -percent), true );
    }

    
    //used by the zoomin and zoom out buttons
    private void setZoom( float zoom, boolean adjust )
    {
        Log.d(TAG, "setZoom");
        mScaleFactor = zoom;
        // With adjust false, only mScaleFactor changes, and the zoomTo below still applies the old
        // mCurrentScaleFactor.
        if( adjust ) //clamp
        {
            // The kept factor is clamped too, so it cannot drift past the limits.
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(mScaleFactor , MIN_ZOOM));
            mScaleFactor = mCurrentScaleFactor;
        }
        if( mZoomController != null )
        {
            //not sure if they should always be enabled or if there should be a min/max
            mZoomController.setZoomInEnabled(mScaleFactor < MAX_ZOOM);
            mZoomController.setZoomOutEnabled(mScaleFactor > MIN_ZOOM);
        }
        zoomTo( mCurrentScaleFactor ); //zoom from center of screen
    }
        

    private class GestureCallback implements VersionedGestureDetector.OnGestureListener
    {
        public void onDrag(float dx, float dy) {
            // Drag deltas from the detector go straight to scrollBy.
            scrollBy(dx, dy);
        }

        public void onScale(float scaleFactor, float focusX, float focusY) {
            // This multiplies from the last applied scale, so a factor of 1.5 at scale 2 targets 3
            // before clamping.
            float targetScale = (mCurrentScaleFactor * scaleFactor);
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            zoomTo(targetScale, focusX, focusY);                                        
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            // This resets the double-tap cycle, so the next double tap steps up from the pinched
            // scale.
            mDoubleTapDirection = 1;
            invalidate();
        }

        public void onScale(float scaleFactor) {
            float targetScale = (mCurrentScaleFactor * scaleFactor);
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            zoomTo(targetScale);                                        
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            mDoubleTapDirection = 1;
            invalidate();
        }

        public void onDoubleClick() {
		
            // This reads the view's actual scale, not mCurrentScaleFactor, as the base for the
            // step.
            float scale = getScale();
            float targetScale = onDoubleTapPost(scale, getMaxZoom());
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            // The result is stored so that later pinches and button presses start from it.
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale);
            Log.d(TAG, "doubleClick at: " );
        }

        /**
         * Single and long touches are ignored.
         */
        public void onTouch() {}
        public void onLongTouch() {}
	

    }


}
