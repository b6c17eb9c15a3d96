/*
 * Shows a zoomable floor map drawn from SVG raw resources, optionally with a red pin laid over it,
 * and starts a locations updater while visible. handleIntent only records the requested floor and
 * pin from a content URI with path /view_pin and floor, x and y parameters. onResume then calls
 * loadCorrectFloormap, which picks the requested floor, the current floor or DEFAULT_FLOOR.
 * loadNewFloor either zooms on the floor already shown or builds and sets a new drawable. When the
 * view reports the new drawable, onBitmapChanged zooms to the stored pin and clears it, so each
 * pin request is used once.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.SvgImageViewTouch;

import java.io.InputStream;
import java.util.List;

public class SvgVenueMap extends Activity
implements AsyncUpdater.OnUpdateListener, ImageViewTouchBase.OnBitmapChangedListener, Constants {
	/**
	 * Bound in onContentChanged, used by loadNewFloor and onBitmapChanged, and set to null in
	 * onDestroy.
	 */
	private SvgImageViewTouch scrollView;
	private List<VenueLocation> locList = null;
	/**
	 * Floor on screen; -1 until the first load, which makes loadCorrectFloormap fall back to
	 * DEFAULT_FLOOR.
	 */
	private int currentFloor = -1;
	/**
	 * Requested floor and pin, written by handleIntent and loadNewFloor; newPinLoc is read and
	 * then cleared by onBitmapChanged after the new drawable is set.
	 */
	private int newFloor = -1;
	private float newPinLoc[] = null;
	private AsyncUpdater fetchResults;
	private SVG svg;
	/**
	 * Map size in drawable units, used to work out the pin's right and bottom insets.
	 */
	private static final int FLOORMAP_WIDTH = 1200;
	private static final int FLOORMAP_HEIGHT = 550;
	private static final int DEFAULT_FLOOR = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.venue_view_svg);

        // The intent's floor and pin are only stored here; onResume does the actual loading.
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    public void onContentChanged() {
    	super.onContentChanged();
    	// setContentView triggers onContentChanged, so scrollView is bound before handleIntent and
    	// onResume need it.
    	scrollView = (SvgImageViewTouch) findViewById(R.id.venue_map);
    	scrollView.setOnBitmapChangedListener(this);
    }
    
    @Override
    public void onNewIntent(Intent newIntent) {
    	// setIntent keeps getIntent current, and the onResume that follows loads whatever floor
    	// this intent stored.
    	setIntent(newIntent);
    	Log.d("AAPS_NBC", "newIntent in SvgVenue: " + newIntent.getData());
    	handleIntent(newIntent);
    }
    
    @Override
    protected void onResume() {
	    super.onResume();
        Log.d("SvgVenueMap", "onResume()");
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    loadCorrectFloormap();
	    fetchResults = DataManager.getLocationsUpdater(this);
		// update() returns true when a fetch was started; updateFinished hides the progress
		// indicator again.
		if (fetchResults.update()) {
            setProgressBarIndeterminateVisibility(true);
		} else {
			Log.d("AAPS_NBC", "no need for Locations updater yet");
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	if (scrollView != null) {
    		scrollView.clearAnimation();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	scrollView.onCleanUp();
    	svg = null;
    	scrollView = null;
    	if (fetchResults != null) {
    		// The flag and closeDB let a running update stop and release its database once the
    		// activity is gone.
    		fetchResults.updateCancelled = true;
    		fetchResults.closeDB();
    	}
    }

    	
    @Override
    public boolean onSearchRequested() {
    	Intent intent = new Intent(this, SearchVenueActivity.class);
    	startActivity(intent);
    	return true;
    }
    
    
    // for venue
  	private void handleIntent(Intent intent) {
  		Uri detailUri = intent.getData();
  		String venueFloor = "";

  		// Any URI that is not a content URI clears the request, so onResume falls back to the
  		// current or default floor.
  		if (detailUri == null || (!detailUri.getScheme().equalsIgnoreCase("content"))) {
  			Log.d("AAPS_NBC", "no intent or not in correct format");
  			if (detailUri != null) {	// log the scheme of the unexpected URI
  				Log.d("AAPS_NBC", "   URI scheme: "+ detailUri.getScheme());
  			}
  			newFloor = -1;
  			newPinLoc = null;
  			return;
  		}
  		
  		venueFloor = detailUri.getQueryParameter("floor");
  		// With no floor parameter, or on another path, the earlier request is left as it was.
  		if (venueFloor == null || (!detailUri.getEncodedPath().equalsIgnoreCase("/view_pin"))) {
  			return;
  		}
  		
  		int floor = Integer.parseInt(venueFloor);
  		if (floor < 0) {
  			Log.d("AAPS_NBC", "no floor or not correct path: "+ detailUri.getEncodedPath());
  			newFloor = -1;
  			newPinLoc = null;
  			return;
  		}
  		
  		Log.d("AAPS_NBC", "load new SvgVenueMap floor: "+ venueFloor);
  		newFloor = floor;
  		int pinX = Integer.parseInt(detailUri.getQueryParameter("x"));
  		int pinY = Integer.parseInt(detailUri.getQueryParameter("y"));
  		// Both coordinates must be positive; for example x=0, y=40 keeps the floor request but
  		// gives no pin and no zoom.
  		if (pinX > 0 && pinY > 0) {
  			newPinLoc = new float[] {pinX, pinY};
  			Log.d("AAPS_NBC", "set coords, need to call loadNewFloor()?");
  		} else {
  			Log.d("AAPS_NBC", "no coordinates: "+ detailUri.getQueryParameter("x") +","+ detailUri.getQueryParameter("y"));
  			newPinLoc = null;
  		}
  	}

	private void loadCorrectFloormap() {
		// A requested floor wins, with or without its pin. Otherwise the first start uses
		// DEFAULT_FLOOR, and later resumes pass currentFloor, which loadNewFloor treats as already
		// loaded.
		if (newFloor > -1) {
			if (newPinLoc != null) {
				loadNewFloor(newFloor, newPinLoc[0], newPinLoc[1]);
			} else {
				loadNewFloor(newFloor, 0, 0);
			}
		} else if (currentFloor < 0) {
			loadNewFloor(DEFAULT_FLOOR, 0, 0);
		} else {
			loadNewFloor(currentFloor,0,0);
		}
	}

	/**
	 * Each floor handler skips the reload when that floor is already shown.
	 */
	public void showFloor0(View v) {
		if (currentFloor != 0) {
			loadNewFloor(0, 0, 0);
		}
	}
	
	public void showFloor1(View v) {
		if (currentFloor != 1) {
			loadNewFloor(1, 0, 0);
		}
	}
	
	public void showFloor2(View v) {
		if (currentFloor != 2) {
			loadNewFloor(2, 0, 0);
		}
	}
	
	public void showFloor3(View v) {
		if (currentFloor != 3) {
			loadNewFloor(3, 0, 0);
		}
	}
	
	public void showFloor4(View v) {
		if (currentFloor != 4) {
			loadNewFloor(4, 0, 0);
		}
	}
	
	public void searchVenue(View view) {
		onSearchRequested();
	}

	private void loadNewFloor(int floor, float distX, float distY) {
		Log.d("AAPS_NBC", "Load floor "+ floor);
		// The drawable is not replaced on this path, so onBitmapChanged will not fire; the zoom
		// has to happen here.
		if (currentFloor == floor) {		// already loaded, zoom to pin
			if (distX > 0.1F && distY > 0.1F) {
				scrollView.zoomToPoint(distX, distY);
			}
		} else {						// Load new image
			// The old image is released only when a floor was loaded before.
			if (currentFloor >= 0) {
				scrollView.onCleanUp();
				svg = null;
			}
			newFloor = floor;
			currentFloor = floor;
			// The pin is kept for onBitmapChanged, which zooms to it once the new drawable is in
			// place.
			if (distX > 0.1F && distY > 0.1F) {
				newPinLoc = new float[] {distX, distY};
			} else {
				Log.d("AAPS_NBC", "no coordinates in loadNewFloor");
				newPinLoc = null;
			}
			// Only floors 0 and 1 are parsed here; any other value logs an error and leaves svg
			// null, so no drawable is set.
			switch (newFloor) {
				case 0:
	    			svg = SVGParser.getSVGFromResource(getResources(), R.raw.floor0);
					break;
				case 1:
	    			svg = SVGParser.getSVGFromResource(getResources(), R.raw.floor1);
					break;
				case 2:
				default:
					Log.e("AAPS_NBC", "unknown floor requested: "+ newFloor);
					break;
			}

			if (newPinLoc != null) {
				distX = (int) newPinLoc[0];
				distY = (int) newPinLoc[1];
			}
			if (svg != null) {
				if (svg != null) {
					if (newPinLoc != null) {
			            // Layer 0 is the map picture and layer 1 is the pin, so the pin is drawn
			            // on top.
			            Drawable[] layers = new Drawable[2];
		                layers[0] = svg.createPictureDrawable();
		                InputStream is = getResources().openRawResource(R.drawable.mappin_red);
		                BitmapDrawable pin = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is));

						// position the pin (19 x 21) inside the floormap bounds
						int left = (int) distX;
						int top = (int) distY;
						int right = FLOORMAP_WIDTH - left - 19;
						int bottom = FLOORMAP_HEIGHT - top - 21;

		                InsetDrawable inset = new InsetDrawable(pin, left, top, right, bottom);
		                layers[1] = inset;
		                LayerDrawable fullImage = new LayerDrawable(layers);
	                    scrollView.setImageDrawable(fullImage);
					} else {
		    			scrollView.setImageDrawable(svg.createPictureDrawable());
					}
				} else {
    				Log.e("AAPS_NBC", "Failed to load the image");
				}
			} else {
				Log.e("VenueMap","error loading floormap bitmap");
			}
		}
	}

	/**
	 *  callback from the image view when its drawable has changed
	 */
	@Override
	public void onBitmapChanged(Drawable drawable) {
		if (newPinLoc != null) {
			Log.d("AAPS_NBC", "loaded new floormap, got a callback");

			// The pin is cleared after zooming, so later drawable changes without a request do not
			// zoom again.
			scrollView.zoomToPoint(newPinLoc[0], newPinLoc[1]);
			newPinLoc = null;
		}
	}

	@Override
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPS_NBC", "updated JSON for locations or sponsors: "+ foundChanges);
        // Clears the indicator that onResume turned on when update() started a fetch.
        setProgressBarIndeterminateVisibility(false);
	}
}
