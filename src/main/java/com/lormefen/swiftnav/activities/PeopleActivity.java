/*
 * Shows a searchable list of either attendees or speakers from a local database and opens a detail
 * screen for a tapped person. On create it starts an attendees updater, and when that updater
 * reports changes through updateFinished the list reloads with an empty filter. Search intents,
 * typing in the box, the Enter key and the two toggle buttons all end in updateListData. That
 * method swaps the adapter's cursor for a speakers or attendees query, chosen by currentList, and
 * uses the list's empty view for loading, empty and error text. Rows are bound through reused view
 * holders, and photos load on background threads into a soft-reference cache keyed by URL.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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

public class PeopleActivity extends ListActivity implements
		AsyncUpdater.OnUpdateListener, Constants {

	private static final int MENU_HOME = Menu.FIRST + 0;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	/**
	 * Values for currentList, which picks the speakers or attendees query in updateListData; the
	 * screen starts on attendees.
	 */
	private static final int SHOW_SPEAKERS = 1;
	private static final int SHOW_ATTENDEES = 2;
	/**
	 * Set as the window title on every resume.
	 */
	private String sectionTitle = "People";
	private PeopleAdapter adapter;
	private AsyncUpdater fetchResults;
	private EditText filterText = null;
	private TextView loadingMsg;
	private int currentList = SHOW_ATTENDEES;
	private ImageView image;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.people_list);

		// This is the list's empty view, so ListActivity shows it whenever the adapter has no
		// rows; it is reused for the loading, empty and error messages.
		loadingMsg = (TextView) findViewById(android.R.id.empty);

		/**
		 * Uses an EditText for filtering
		 */
		filterText = (EditText) findViewById(R.id.search_box);
		// Both listeners rerun the query: the watcher after every edit, the action listener on
		// Enter.
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setOnEditorActionListener(enterListener);

		fetchResults = DataManager.getAttendeesUpdater(this);
		// The title-bar spinner is shown only when update() returns true; updateFinished hides it
		// again.
		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		}

		// The adapter starts without a cursor; handleIntent fills it straight after.
		adapter = new PeopleAdapter(this, null);
		setListAdapter(adapter);

		handleIntent(getIntent());

	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// Storing the new intent lets onResume's handleIntent see this search rather than the
		// launch intent.
		setIntent(newIntent);
		Log.d("AAPS_NBC", "newIntent in people Search");
		handleIntent(newIntent);
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		// The cursor is closed while paused; onResume calls handleIntent, which queries again and
		// rebuilds the list.
		try {
			if (adapter != null && adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
		} catch (Exception e) {
			Log.d("AAPS_NBC", "error in onPause()");
		} finally {
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle(sectionTitle);
		// On first start this runs right after onCreate's own handleIntent call, so the query runs
		// twice.
		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if (fetchResults != null) {
			fetchResults.clearCaller();
			fetchResults.closeDB();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, R.string.menu_main);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search);
		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		// onSearchRequested opens the system search UI; handleIntent reads its query from an
		// ACTION_SEARCH intent.
		case MENU_SEARCH:
			onSearchRequested();
			break;
		}
		return true;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For a CursorAdapter the item at a position is its cursor moved to that row, so columns
		// are read from it by name.
		Cursor clickedObj = (Cursor) l.getItemAtPosition(position);
		int userId = clickedObj.getInt(clickedObj.getColumnIndex("serverId"));
		Log.d("AAPS_NBC", "clicked " + userId);
		loadPersonDetail(userId,
				clickedObj.getString(clickedObj.getColumnIndex("full_name")));
	}

	public void showSpeakers(View v) {
		// currentList is set before the box is cleared, because setText also fires the text
		// watcher and that query must already use the new list.
		currentList = SHOW_SPEAKERS;
		filterText.setText("");
		filterText.setHint(R.string.search_speakers_hint);
		updateListData("");
	}

	public void showAttendees(View v) {
		currentList = SHOW_ATTENDEES;
		filterText.setText("");
		filterText.setHint(R.string.search_people_hint);
		updateListData("");
	}

	public void editProfile(View v) {
		Log.d("AAPS_NBC", "edit profile");
		Utils.trackPageViews("/Edit_profile");

		Intent intent = new Intent().setClass(this, EditProfileActivity.class);
		if (intent != null) {
			startActivity(intent);
		}

	}

	private TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {

		/**
		 * Runs a Filter against the list when the user presses enter
		 */
		public boolean onEditorAction(TextView v, int i, KeyEvent e) {

			boolean retValue = false;
			// Only a key event with Enter is handled; IME action buttons pass a null event and
			// return false, leaving the default handling.
			if (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager emm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				emm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				updateListData(filterText.getEditableText().toString());
				retValue = true;
			}
			return retValue;
		}
	};

	private TextWatcher filterTextWatcher = new TextWatcher() {

		/**
		 * Refreshes the list with the current content of the text filter
		 */
		public void afterTextChanged(Editable s) {
			// Runs after every edit, so the list is requeried on each keystroke.
			updateListData(s.toString());

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	private void loadPersonDetail(int userId, String fullName) {
		Intent i = new Intent(this, PersonDetailActivity.class);
		// The detail screen receives the person's id as a query parameter of this URI.
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		Utils.trackPageViews("/Attendees/" + userId);
		startActivity(i);
	}

	private void handleIntent(Intent intent) {

		Uri detailUri = intent.getData();

		// Three cases: a search query is loaded, a VIEW intent is forwarded, and anything else
		// (such as a launcher intent) reloads with the box's current text.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String userTxt = intent.getStringExtra(SearchManager.QUERY);
			updateListData(userTxt);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (detailUri != null) {
				// A data URI longer than 10 characters is relaunched as its own VIEW intent and
				// this screen finishes; shorter ones are ignored.
				if (detailUri.toString() != null
						&& detailUri.toString().length() > 10) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUri
							.toString()));
					startActivity(i);
					finish();
				}
			} else {
				Log.e("AAPS_NBC", "no URL to show for single RSS item");
			}

		}

		else {
			updateListData(filterText.getText().toString());
		}
	}

	/**
	 * Hides the message when the cursor has rows; with zero rows it says the list is empty.
	 */
	private void checkForEmpty() {
		// After a failed query the cursor stays null, so nothing here runs and the error text set
		// in updateListData remains visible.
		if (adapter != null && adapter.getCursor() != null) {
			if (adapter.getCursor().getCount() == 0) {
				// Visibility is left alone because updateListData has already made the message
				// visible.
				loadingMsg.setText(R.string.list_empty);
			} else {
				loadingMsg.setVisibility(View.GONE);
			}
		}
	}

	public void updateFinished(boolean foundChanges) {
		setProgressBarIndeterminateVisibility(false);
		// The reload uses an empty filter whatever text is in the box.
		if (foundChanges) {
			updateListData("");
		}
	}

	private void updateListData(String searchTxt) {

		DataManager dMgr = new DataManager(this);
		Log.d("AAPS_NBC", "updateListData()");
		Cursor dbCursor;
		// If the database can't be opened, nothing changes and the previous cursor stays in place.
		if (dMgr.openPremiumDB()) {
			Log.v("AAPS_NBC", "opened DB for Attendees");
			try {

				if (adapter != null && adapter.getCursor() != null) {
					// changeCursor closes the old cursor; detaching it first means a failing query
					// leaves an empty list instead of stale rows.
					adapter.changeCursor(null);
				}
				loadingMsg.setText(getString(R.string.loading_wait));
				loadingMsg.setVisibility(View.VISIBLE);
				if (currentList == SHOW_SPEAKERS) {
					dbCursor = dMgr.getSpeakersCursor(searchTxt);
				} else {
					dbCursor = dMgr.getAttendeesCursor(searchTxt);
				}
				adapter.changeCursor(dbCursor);
				getListView().setVisibility(View.VISIBLE);
			} catch (SQLException e) {
				Log.v("AAPS_NBC", "SQL error: " + e);
				getListView().setVisibility(View.GONE);
				loadingMsg.setText(getString(R.string.error_loading_msg, e
						.getLocalizedMessage()));
			} catch (Exception ex) {
				Log.v("AAPS_NBC", "error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setText(getString(R.string.error_loading_msg, ex
						.getLocalizedMessage()));

			} finally {
				checkForEmpty();
				dMgr.cleanUp();
			}
		}
	}

	/**
	 * Method class for populating the ListView widget of Rows Will use a
	 * ViewHolder to cache data objects and reduce the impact of View.findView
	 * lookups. This not only improves performance by avoiding unnecessary
	 * method calls but also saves memory on the object itself.
	 * 
	 * Also includes optimizations for text updates.
	 * 
	 * 
	 */
	static class PeopleAdapter extends CursorAdapter {

		private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);
		/**
		 * Column positions in the cursors returned by DataManager; the queries must place full
		 * name, photo URL and company at these indexes.
		 */
		private static final int FULLNAME = 2;
		private static final int PHOTO_URL = 3;
		private static final int TITLE = 4;
		private static final int COMPANY = 5;
		private AsyncImageLoader asyncImageLoader;

		public PeopleAdapter(Context context, Cursor c) {

			super(context, c);
			try {
				// The bundled image becomes the fallback for failed downloads; any failure here is
				// only logged.
				asyncImageLoader = new AsyncImageLoader(Drawable
						.createFromStream(
								context.getAssets().open("images/person_48.png"),
								null));
			} catch (Throwable e) {
				Log.e("AAPS_NBC", "error trying to read default speaker image");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			// Inflating with the parent but without attaching gives the row the parent's layout
			// params; the ListView adds it itself.
			View v = inflater.inflate(R.layout.people_row, parent, false);
			PersonViewHolder holder = new PersonViewHolder();

			/** Sets up the holder object */
			holder.nameView = (TextView) v.findViewById(R.id.text1);
			holder.titleView = (TextView) v.findViewById(R.id.text2);
			holder.photoView = (ImageView) v.findViewById(R.id.icon);

			/** Associate the holder object with the view */
			v.setTag(holder);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Every view passed here came from newView, so the tag always holds a holder.
			final PersonViewHolder holder = (PersonViewHolder) view.getTag();

			// Copies the name of the person
			cursor.copyStringToBuffer(FULLNAME, holder.nameBuffer);
			holder.nameView
					.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);

			String photoUrl = cursor.getString(PHOTO_URL);
			// Tagging before the load starts means a later bind to this row replaces the tag, so a
			// late callback for the old URL is ignored.
			holder.photoView.setTag(photoUrl);
			if (!TextUtils.isEmpty(photoUrl)) {
				try {
					/** Loads the person's image, cached or asynchronously */
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							photoUrl, new ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// a reused row may show another person by now
									if (imageUrl.equals(holder.photoView.getTag())) {
										holder.photoView
												.setImageDrawable(imageDrawable);
									}
								}
							});
					// loadDrawable returns null on a cache miss, which clears any picture left by
					// a recycled row until the callback arrives.
					holder.photoView.setImageDrawable(cachedImage);
				} catch (OutOfMemoryError e) {
					Log.v("AAPS_NBC", "out of memory");
				}
			} else {

				/** Sets the default profile picture as a placeholder */
				holder.photoView.setImageResource(R.drawable.person_48);

			}
			/** Copies the person's company to the second text view */
			cursor.copyStringToBuffer(COMPANY, holder.titleBuffer);
			holder.titleView
					.setText(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied);
		}

		/**
		 * Callback invoked when an image has been loaded
		 */
		public interface ImageCallback {
			public void imageLoaded(Drawable imageDrawable, String imageUrl);
		}

		/**
		 * Method class that creates an asynchronous image loading task
		 * 
		 * 
		 */
		public class AsyncImageLoader {

			/**
			 * Soft references let the garbage collector drop images under memory pressure, after
			 * which a request downloads again; the concurrent map allows worker threads to write
			 * while the UI thread reads.
			 */
			ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
			private Drawable defaultImage;

			public AsyncImageLoader(Drawable img) {
				defaultImage = img;
			}

			/**
			 * Downloads the image then passes it to the local ImageCallback
			 * 
			 * @param imageUrl
			 * @param imageCallback
			 * @return Drawable object of the image if it's previously been
			 *         downloaded
			 */
			public Drawable loadDrawable(final String imageUrl,
					final ImageCallback imageCallback) {
				if (imageCache.containsKey(imageUrl)) {
					SoftReference<Drawable> softReference = imageCache
							.get(imageUrl);
					Drawable drawable = softReference.get();
					if (drawable != null) {
						return drawable;
					}
				}
				// The Handler binds to the calling thread's looper (the UI thread when called from
				// bindView), so imageLoaded runs where views may be changed.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						imageCallback.imageLoaded((Drawable) message.obj,
								imageUrl);
					}
				};
				// Each cache miss starts its own thread for the download.
				new Thread() {
					@Override
					public void run() {
						Drawable drawable = loadImageFromUrl(imageUrl);
						// After an IOException the default image is cached under this URL, so the
						// URL is not fetched again while that reference survives.
						imageCache.put(imageUrl,
								new SoftReference<Drawable>(drawable));
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
				}.start();
				return null;
			}

			/**
			 * Downloads an image from a website
			 * 
			 * @param url
			 * @return Drawable object
			 */
			public Drawable loadImageFromUrl(String url) {

				Drawable d;
				// try-with-resources closes the stream; a malformed URL also lands in the
				// IOException branch, since MalformedURLException extends it.
				try (InputStream in = new URL(url).openStream()) {
					d = Drawable.createFromStream(in, "src");
				} catch (IOException e) {
					d = defaultImage;
				}
				return d;
			}
		}
	}

	/**
	 * Holds the views and text buffers of a person row
	 */
	static class PersonViewHolder {
		public int active;
		public TextView nameView;
		public TextView titleView;
		public ImageView photoView;

		/**
		 * 128 is only a starting size; copyStringToBuffer replaces the array when a value is
		 * longer.
		 */
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);

		private PersonViewHolder() {
		}
	}

}
