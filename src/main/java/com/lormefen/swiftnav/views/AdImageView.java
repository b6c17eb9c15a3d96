/*
 * A custom ImageView that draws one bundled ad picture and reports ad views and taps. The
 * constructor picks a drawable from the index that DataManager.getSwiftAdIdx() returns, decodes it
 * once and logs a view event. onDraw paints that bitmap, and a press hands off to
 * DataManager.handleSwiftAdClick.
 */
package com.lormefen.swiftnav.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

public class AdImageView extends ImageView {
  private Context thisCxt;
  private Bitmap adBitmap;

  public AdImageView(Context context) {
    super (context);
    thisCxt = context;
    loadCurrentAdBitmap();
  }
  
  public AdImageView(Context context, AttributeSet attrs) {
    super (context, attrs);
    thisCxt = context; // save for later use
    loadCurrentAdBitmap();
  }


  /**
   * Any index outside 1 to 19, including 0, keeps the ad0 default. Each constructed view decodes
   * its own bitmap and logs one view event.
   */
  private void loadCurrentAdBitmap() {
    Resources adRes = thisCxt.getResources();
    int adResId = R.drawable.ad0;
    int adNum = DataManager.getSwiftAdIdx();
    switch (adNum) {
    case 1:
      adResId = R.drawable.ad1;
      break;
    case 2:
      adResId = R.drawable.ad2;
      break;
    case 3:
      adResId = R.drawable.ad3;
      break;
    case 4:
      adResId = R.drawable.ad4;
      break;
    case 5:
      adResId = R.drawable.ad5;
      break;
    case 6:
      adResId = R.drawable.ad6;
      break;
    case 7:
      adResId = R.drawable.ad7;
      break;
    case 8:
      adResId = R.drawable.ad8;
      break;
    case 9:
      adResId = R.drawable.ad9;
      break;
    case 10:
      adResId = R.drawable.ad10;
      break;
    case 11:
      adResId = R.drawable.ad11;
      break;
    case 12:
      adResId = R.drawable.ad12;
      break;
    case 13:
      adResId = R.drawable.ad13;
      break;
    case 14:
      adResId = R.drawable.ad15; // reuses ad15
      break;
    case 15:
      adResId = R.drawable.ad15;
      break;
    case 16:
      adResId = R.drawable.ad16;
      break;
    case 17:
      adResId = R.drawable.ad17;
      break;
    case 18:
      adResId = R.drawable.ad18;
      break;
    case 19:
      adResId = R.drawable.ad19;
      break;
    }
    adBitmap = BitmapFactory.decodeResource(adRes, adResId);
    Utils.trackEvents("ads", "view", thisCxt.toString() + "/" + adNum);
  }
  
  /**
   * The bitmap is drawn at the top-left corner at its own size, and the ImageView's own drawing in
   * super is not called.
   */
  protected void onDraw (Canvas canvas) {
    canvas.drawBitmap(adBitmap, 0, 0, null);
  }
  
  public boolean onTouchEvent(MotionEvent event) {
    Log.d("AdImage", "touched an ad");
    // A tap gives down, move and up events; the ad opens once, on the press.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      DataManager.handleSwiftAdClick(thisCxt);
    }
    // The result of ImageView's own handling is returned, so whether later events of the gesture
    // arrive depends on it.
    return super.onTouchEvent(event);
  }
  
}
