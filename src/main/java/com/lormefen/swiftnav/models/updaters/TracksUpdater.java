package com.lormefen.swiftnav.models.updaters;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.data.Track;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TracksUpdater extends AsyncUpdater implements Constants {
  
  public TracksUpdater (Activity cxt, String refName, String url,
      long interval) {
    super(cxt, refName, url, interval, "tracks", true);
    caller = new WeakReference<Activity>(cxt);
    handler = new Handler() {
      public void handleMessage(final Message msg) {
        switch (msg.what) {
        case MSG_PARSE_SUCCEEDED:
          // A finished parse reports whether this run changed anything.
          if (foundChanges) {
            updaterDone(true);
          } else {
            updaterDone(false);
          }
          break;

        case MSG_PARSE_FAILED:
          Log.d("AAPS_NBC", "Tracks JSON parse failed: " + msg.obj);
          updaterDone(false);
          break;
        // Any other message is the HTTP response. Its "RESPONSE" text goes to the JSON parser.
        default:
          String bundleResult = msg.getData().getString("RESPONSE");
          parseJSONresult(bundleResult, "");
        } // switch
      }
    }; // handler
  }
  
  /**
   * Returns UNCHANGED when "id" is missing or not an int, with no database write. Returns ADDED
   * after an insert, and UPDATED after an update of an id already in dbIDs.
   */
  protected int setFieldsOfObject(JSONObject thisObj) {
  // for each track, get its row in tracks, insert as needed

    int result = UNCHANGED;
    try {
      int thisID = thisObj.getInt("id"); // gets track ID from JSON
      Track track = createTrackFromJSON(thisObj, thisID);
      if (track == null) { // a track missing its slug or name is skipped
        result = UNCHANGED;
      } else if (dbIDs.contains(new Integer(thisID))) { // this track is already there
        dManager.updateTrack(track);
        result = UPDATED;
      } else { // need to insert fresh row
        dManager.insertTrack(track);
        result = ADDED;
      }
    } catch (JSONException je) {
      Log.e("AAPS_NBC", "error getting JSON id: " + je.getMessage());
    }
    return result;
  }
  
  /**
   * Builds a Track from one JSON object. A missing or non-string slug or name logs the error and
   * returns null instead of a partly filled Track. A null or absent parent leaves the field at its
   * default.
   */
  private Track createTrackFromJSON(JSONObject jsonObj, int jsonId) {
    Track trackObj = new Track();
    trackObj.serverId = jsonId;
    try {
      trackObj.slug = jsonObj.getString("slug");
      trackObj.title = jsonObj.getString("name");      
      if (!jsonObj.isNull("parent")) { 
        trackObj.parent = jsonObj.getString("parent");
      }
    } catch (JSONException je) {
      Log.e("AAPS_NBC", "error setting fields: " + je.getMessage());
      trackObj = null;
    }
    return trackObj;
  }

} // class
