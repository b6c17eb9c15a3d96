/*
 * Lists speakers from the premium database with a name, a company line and a photo, filters the
 * list as the user types and opens a detail screen for a tapped row. onResume dispatches on the
 * current intent. A search query or a plain start-up reloads the list through updateListData,
 * while a view intent with a data URI forwards that URI and finishes. updateListData opens its own
 * DataManager for each call, swaps the adapter's cursor and cleans up in finally. An AsyncUpdater
 * started in onCreate calls updateFinished, which reloads the list when new data arrives.
 * SpeakerAdapter binds rows through a view holder and downloads photos on background threads into
 * a soft-reference cache, falling back to a bundled default image.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class SpeakersActivity extends ListActivity implements
		AsyncUpdater.OnUpdateListener, Constants {
	private static final int MENU_HOME = 1;
	private static final int MENU_SEARCH = 2;

	/**
	 * Set as the window title on every resume.
	 */
	private String sectionTitle = "Speakers";
	
	private EditText filterText = null;
	private ImageView image;
	private SpeakerAdapter adapter;
	private AsyncUpdater fetchResults;
	private TextView loadingMsg;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.speaker_list);

		loadingMsg = (TextView) findViewById(android.R.id.empty);

		// The adapter starts with no cursor; updateListData swaps one in later.
		adapter = new SpeakerAdapter(this, null);
		setListAdapter(adapter);
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		fetchResults = DataManager.getAttendeesUpdater(this);

		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		}

		findViewById(R.id.attendee_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(SpeakersActivity.this,
								SimpleAttendeeListActivity.class);
						startActivity(i);
					}
				});
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// Stores the new intent so that handleIntent, called from the following onResume, acts on
		// it, for example on a fresh search query.
		setIntent(newIntent);
		Log.d("AAPS_NBC", "newIntent in speakers Search");
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		try {
			// Closes the cursor while the adapter still holds it; the reload from onResume swaps
			// in a new cursor through changeCursor.
			if (adapter != null && adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
		} catch(Exception e) {
			Log.d("AAPS_NBC", "error in onPause()");
		}
		finally {
			// A separate DataManager is created here only to call cleanUp.
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp(); 
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle(sectionTitle);
		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		filterText.removeTextChangedListener(filterTextWatcher);

		if (fetchResults != null) {
			// Sets the updater's cancel flag and closes its DB so a running update stops working
			// for this destroyed screen.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // add a home and a search option
	    menu.add(0, MENU_HOME, 0, R.string.menu_main);
	    menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch(item.getItemId()) {
		case MENU_SEARCH:
			// Starts the platform search UI; a query delivered as ACTION_SEARCH is handled in
			// handleIntent.
			onSearchRequested();
			break;
		}
		// Returns true for every item, so all selections count as handled.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Get the cursor, positioned to the corresponding row in the result set
		Cursor clickedObj = (Cursor) l.getItemAtPosition(position);
		// Get the object's ID that could be used to open it in a detail view
		int userId = clickedObj.getInt(clickedObj
				.getColumnIndex("serverId"));
		Log.d("AAPS_NBC", "clicked " + userId);

		loadPersonDetail(userId, clickedObj.getString(clickedObj.getColumnIndex("full_name")));
	}

	/**
	 * Show a personDetail screen for this user
	 * 
	 * @param userId
	 * @param fullName
	 */
	private void loadPersonDetail(int userId, String fullName) {
		Intent i = new Intent(this, PersonDetailActivity.class);
		// The speaker's id travels as the id query parameter of the intent's data URI.
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		Utils.trackPageViews("/Attendees/"+userId);
		startActivity(i);
	}

	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Log.d("AAPS_NBC", "search speakers");
			updateListData(intent.getStringExtra(SearchManager.QUERY));
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (detailUri != null) {
				// URIs of 10 characters or fewer are ignored, and the activity stays open.
				if (detailUri != null && detailUri.toString().length() > 10) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(detailUri.toString()));
					startActivity(i);
					finish();
				}
			} else {
				Log.e("AAPS_NBC", "no URL to show for single item");
			}
		} else {
			// Normal startup load data from DB
			updateListData(filterText.getText().toString());
		}
	}

	/**
	 * During updates, check to see if the amount of data has changed, and show
	 * the empty msg during load, then hide when data is available
	 */
	private void checkForEmpty() {
		if (adapter != null && adapter.getCursor() != null) {
			// Zero rows replaces the loading text with the empty text; any rows hide the message
			// that updateListData made visible.
			if (adapter.getCursor().getCount() == 0) {
				loadingMsg.setText(R.string.list_empty);
			} else {
				loadingMsg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check to see if the data has changed, and if so, redraw it
	 */
	@Override
	public void updateFinished(boolean foundNewData) {
		setProgressBarIndeterminateVisibility(false);
		if (foundNewData) {
			// Reloads with an empty filter, ignoring the current search box text.
			updateListData("");
		}
	}

	private void updateListData(String searchTxt) {
		// Each call opens its own DataManager and cleans it up in finally, so the activity holds
		// no DataManager between calls.
		DataManager dMgr = new DataManager(this);
		Log.d("AAPS_NBC", "updateListData()");
		// make sure the loading msg is showing
		loadingMsg.setVisibility(View.VISIBLE);
		if (dMgr.openPremiumDB()) {
			Log.v("AAPS_NBC", "opened DB for Speakers");
			try {
				if (adapter != null && adapter.getCursor() != null) {
					// changeCursor closes the previous cursor, so the old result set is released
					// before the new query runs.
					adapter.changeCursor(null);
				}
				loadingMsg.setText(getString(R.string.loading_wait));
				loadingMsg.setVisibility(View.VISIBLE);

				// Get a cursor with the matching speakers
				Cursor dbCursor = dMgr.getSpeakersCursor(searchTxt);

				// With a null cursor the adapter stays empty, and checkForEmpty does nothing, so
				// the loading text remains visible.
				if (dbCursor != null) {
					adapter.changeCursor(dbCursor);
					getListView().setVisibility(View.VISIBLE);
				} else {
					Log.e("AAPS_NBC", "empty dbCursor for speakers");
				}
			} catch (SQLException e) {
				Log.v("AAPS_NBC", "SQL error: " + e);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e
						.getLocalizedMessage()));
			} catch (Exception ex) {
				Log.v("AAPS_NBC", "error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, ex
						.getLocalizedMessage()));
			} finally {
				checkForEmpty();
				dMgr.cleanUp(); 
			}
		}
	}

	
	
	/**
	 * A field initializer, so the watcher exists before onCreate attaches it and onDestroy removes
	 * the same instance.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every keystroke runs a full speaker query on the UI thread with the box's current
			// text.
			updateListData(s.toString());
		}

	};

	/**
	 * Caches a row's views and reusable char buffers so bindView can set text without allocating
	 * strings.
	 */
	static class SpeakerViewHolder {
		public ImageView photoView;
		public TextView nameView;
		public TextView titleView;
		/**
		 * Cursor.copyStringToBuffer allocates a larger array when a value does not fit these 128
		 * chars.
		 */
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);

		private SpeakerViewHolder() {
		}
	}

	static class SpeakerAdapter extends CursorAdapter {

		/**
		 * Fixed column positions in the speakers cursor; the query's column order must match them.
		 */
		private static final int FULLNAME = 2;
		private static final int PHOTO_URL = 3;
		private static final int TITLE = 4;
		private static final int COMPANY = 5;
		private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);

		/**
		 * Simple utility to create asynchronous callbacks for images
		 */
		public static interface ImageCallback {
			public void imageLoaded(Drawable imageBitmap, String imageUrl);
		}

		/**
		 * Load an image from URL, cache it, and return a drawable
		 */
		private AsyncImageLoader asyncImageLoader;

		public class AsyncImageLoader {

			private Drawable defaultImage = null;

			public Drawable loadDefault() {
				return defaultImage;
			}

			public AsyncImageLoader(Drawable img) {
				defaultImage = img;
			}

			/**
			 * Soft references let the garbage collector drop cached images under memory pressure;
			 * a cleared entry is downloaded again.
			 */
			ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

			/**
			 * Returns the cached image, or null after starting a background
			 * download that reports to the callback on the main thread.
			 */
			public Drawable loadDrawable(final String imageUrl,
					final ImageCallback imageCallback) {
				// A key whose reference was cleared falls through to a new download.
				if (imageCache.containsKey(imageUrl)) {
					SoftReference<Drawable> softReference = imageCache
							.get(imageUrl);
					Drawable drawable = softReference.get();
					if (drawable != null) {
						return drawable;
					}
				}
				// The no-argument Handler binds to the calling thread's looper, so the callback
				// runs on the thread that called loadDrawable, the UI thread when called from
				// bindView.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						imageCallback.imageLoaded(
								(Drawable) message.obj, imageUrl);
					}
				};
				// Each uncached request starts its own thread for the download.
				new Thread() {
					@Override
					public void run() {
						Drawable drawable = loadImageFromUrl(imageUrl);
						// After an IOException the default image is cached under this URL, so
						// later binds reuse it while the reference lives.
						imageCache.put(imageUrl, new SoftReference<Drawable>(
								drawable));
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
				}.start();
				// The caller shows this null until the callback delivers the image.
				return null;
			}

			public Drawable loadImageFromUrl(String url) {
				Drawable d = null;
				// try-with-resources closes the stream on both success and failure; any
				// IOException returns the default image.
				try (InputStream in = new URL(url).openStream()) {
					d = Drawable
							.createFromStream(in, "src");
				} catch (IOException e) {
					return this.defaultImage;
				}

				return d;
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView and is reused for every bind of this row.
			final SpeakerViewHolder holder = (SpeakerViewHolder) view.getTag();

			// Set the name
			cursor.copyStringToBuffer(FULLNAME, holder.nameBuffer);
			holder.nameView.setText(holder.nameBuffer.data, 0,
					holder.nameBuffer.sizeCopied);

			// Now load the image
			String photoUrl = cursor.getString(PHOTO_URL);
			// Tagging the photo view with the wanted URL lets the callback below skip images meant
			// for an earlier binding of a reused row.
			holder.photoView.setTag(photoUrl);
			if (!TextUtils.isEmpty(photoUrl)) {
				try {
					Drawable photoImage = this.asyncImageLoader.loadDrawable(
							photoUrl, new ImageCallback() {
								public void imageLoaded(Drawable imageBitmap,
										String imageUrl) {
									// a reused row may show another person by now
									if (imageUrl.equals(holder.photoView.getTag())) {
										holder.photoView
												.setImageDrawable(imageBitmap);
									}
								}
							});
					// Sets the cached image, or null, which clears the previous photo until the
					// download finishes.
					holder.photoView.setImageDrawable(photoImage);
				} catch (OutOfMemoryError e) {
					Log.v("AAPS_NBC", "out of memory");
				}
			} else {
				Drawable defaultPhoto = this.asyncImageLoader.loadDefault();
				holder.photoView.setImageDrawable(defaultPhoto);
			}

			// Set the title line
			cursor.copyStringToBuffer(COMPANY, holder.titleBuffer);
			holder.titleView.setText(holder.titleBuffer.data, 0,
					holder.titleBuffer.sizeCopied);
		}

		/**
		 * Reads the bundled default photo once and hands it to the image loader.
		 */
		public SpeakerAdapter(Context context, Cursor c) {
			super(context, c);
			try {
				AssetManager am = context.getAssets();
				// get an input stream from the asset
				InputStream inputStream = am
						.open("images/person_48.png");
				// use the image from the stream as the default photo
				this.asyncImageLoader = new AsyncImageLoader(
						Drawable.createFromStream(inputStream, null));
			} catch (Throwable t) {
				// Any failure while reading the asset is logged rather than thrown.
				Log.e("AAPS_NBC", "error trying to read default speaker image");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.people_row, parent,
					false);

			// One holder is created per inflated row; bindView finds it through the view's tag.
			final SpeakerViewHolder holder = new SpeakerViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.text1);
			holder.titleView = (TextView) view.findViewById(R.id.text2);
			holder.photoView = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);

			return view;
		}

	}
}
