// Replacement for the ImageViewTouch library's base view (outside code with no served jar): an
// ImageView whose picture is zoomed and panned through its image matrix. Scale 1 shows the
// drawable at its own size from the top-left corner, or fitted to the view with setFitToScreen;
// the zoom goes from half that to four times it, and a new drawable keeps the zoom.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	public interface OnBitmapChangedListener {
		public void onBitmapChanged(Drawable drawable);
	}

	protected static final float MIN_ZOOM = 0.5f;
	protected static final float MAX_ZOOM = 4f;

	private final Matrix zoomMatrix = new Matrix();
	private final Matrix shownMatrix = new Matrix();
	private boolean fitToScreen = true;
	private OnBitmapChangedListener bitmapListener;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ScaleType.MATRIX);
	}

	public void setFitToScreen(boolean fit) {
		fitToScreen = fit;
		showMatrix();
	}

	public void setOnBitmapChangedListener(OnBitmapChangedListener listener) {
		bitmapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (zoomMatrix != null) {	// null while ImageView's own constructor runs
			showMatrix();
			if (bitmapListener != null) {
				bitmapListener.onBitmapChanged(drawable);
			}
		}
	}

	public float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		float change = scale / getScale();
		zoomMatrix.postScale(change, change, centerX, centerY);
		showMatrix();
	}

	public void scrollBy(float dx, float dy) {
		zoomMatrix.postTranslate(dx, dy);
		showMatrix();
	}

	private void showMatrix() {
		Drawable drawable = getDrawable();
		shownMatrix.reset();
		if (fitToScreen && drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
			float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
			shownMatrix.setScale(fit, fit);
		}
		shownMatrix.postConcat(zoomMatrix);
		setImageMatrix(shownMatrix);
	}
}
