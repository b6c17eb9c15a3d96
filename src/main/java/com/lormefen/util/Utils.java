/*
 * Static helpers for one Android app, grouped by the state they touch. The bundled SQLite files
 * are copied from the APK assets into the app's database directory, and the result is confirmed by
 * checking that the files exist. Timestamps and two token pairs live in the single preferences
 * file "nbc_2013_prefs". A zero timestamp means "never", so resetUpdateTime makes the next
 * updateTimeHasCome call return true, and saveUpdateTime holds it off for the given interval. The
 * rest formats and parses dates, builds web-view HTML, scans text, sends analytics calls, opens
 * the venue map and builds an offline dialog.
 */
package com.lormefen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lormefen.nbc_2013.R;
import com.lormefen.swiftnav.activities.SvgVenueMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Tests only whether a file is at this fixed path; the file is never opened, so its contents
	 * and size are not checked.
	 */
	public static boolean dataBaseExists() {
		String path = "/data/data/com.lormefen.nbc_2013/databases/swiftnav.db";
		File dbFile = new File(path);            
		boolean dbExists = dbFile.exists();
		return dbExists;
	}
	
	public static boolean premDataBaseExists() {
		String path = "/data/data/com.lormefen.nbc_2013/databases/premium.db";
		File dbFile = new File(path);            
		boolean dbExists = dbFile.exists();
		return dbExists;
	}
	
	/**
	 * Copies the chosen asset database to its fixed path and returns true only if that file exists
	 * afterwards. On either caught exception the target is deleted, so the existence check at the
	 * end reports failure.
	 */
	public static boolean copyDatabaseFile(Context context, boolean isPremium) {
		AssetManager assetManager = context.getAssets();
		try {
			final String inputFile = isPremium ? "premium.db" : "swiftnav.db";
			// the database may be split into pieces; 'totalPieces' gives the
			// number of pieces, other than the 1, follow a naming pattern
			final int totalPieces = 1;
			// Opening the FileOutputStream creates the target or truncates an existing one before
			// any byte is copied.
			OutputStream newDBStream = null;
			if (isPremium) {
				newDBStream = new FileOutputStream(new File("/data/data/com.lormefen.nbc_2013/databases/premium.db"));
			} else {
				newDBStream = new FileOutputStream(new File("/data/data/com.lormefen.nbc_2013/databases/swiftnav.db"));
			}
			// Because totalPieces is fixed at 1, only this branch runs. The else branch would read
			// assets named with a three-digit suffix, so piece 2 of "swiftnav.db" is
			// "swiftnav.db.002".
			if (totalPieces == 1) {
				InputStream filePart = assetManager.open(inputFile);
				if (filePart != null && newDBStream != null) {
					int size = 0;
					byte[] fileByte = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((size = filePart.read(fileByte)) > 0) {
						newDBStream.write(fileByte, 0, size);
					}
					filePart.close();
					newDBStream.close();
				}
			} else if (totalPieces > 1) {
				int pieceNumber = 1;
				byte[] fileByte = new byte[1024];
				// read the database from the APK asset directory pieces by
				// piece
				while (pieceNumber <= totalPieces) {
					String curInFile = String.format(Locale.US,
							"%s.%03d", inputFile, pieceNumber);
					Log.d("AAPS_NBC", "copying database piece " + curInFile);
					InputStream filePart = assetManager.open(curInFile);
					while (true) {
						int size = filePart.read(fileByte);
						if (size == -1) {
							break;
						}
						newDBStream.write(fileByte, 0, size);
					}
					filePart.close();
					pieceNumber++;
				}
				newDBStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("AAPS_NBC", "file not found: "
					+ e.getMessage());
			new File("/data/data/com.lormefen.nbc_2013/databases/" + (isPremium ? "premium.db" : "swiftnav.db")).delete();
		} catch (IOException e) {
			Log.e("AAPS_NBC", "error while copying dataabse: "
					+ e.getMessage());
			new File("/data/data/com.lormefen.nbc_2013/databases/" + (isPremium ? "premium.db" : "swiftnav.db")).delete();
		}
		// The result comes from checking that the target file exists; a failed copy deletes the
		// part it wrote, so only a whole copy returns true.
		return isPremium ? Utils.premDataBaseExists() : Utils.dataBaseExists();
	}
	
	/**
	 * Replaces the app-private file with the string's bytes in the platform default charset.
	 * Returns true only after the write call finishes; a failure is logged and yields false.
	 */
	public static boolean writeStringToFile(Context context, String filename, String inputData) {
		context.deleteFile(filename);
		boolean success = false;
		try (FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE)) { // no reading or writing outside this app
			fos.write(inputData.getBytes());
			success = true;
		} catch (FileNotFoundException e) {
			Log.e("AAPS_NBC", "temp file not found: "
					+ filename);
		} catch (IOException e) {
			Log.e("AAPS_NBC", "temp file IOException");
		}
		return success;
	}
	
	/**
	 * minLength is in seconds. If the last save was at T ms, this returns true once the current
	 * time is strictly past T + minLength*1000. For minLength 3600, that is more than 3,600,000 ms
	 * after T.
	 */
	public static boolean updateTimeHasCome(Context context, final String prefName, long minLength) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		long lastTimestamp = settings.getLong(prefName, 0);
		// A zero value comes from a missing key or from resetUpdateTime, so either case forces an
		// update.
		if (lastTimestamp == 0) {
			return true; // never done a reload before
		}
		if (minLength * 1000 + lastTimestamp < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the current time in milliseconds, which updateTimeHasCome later compares against.
	 * commit writes synchronously, and a failed write is only logged.
	 */
	public static void saveUpdateTime(Context context, final String prefKey) {
		if (prefKey == null) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefKey, System.currentTimeMillis());
		if (!editor.commit()) {
			Log.e("AAPS_NBC", "error in Utils.saveUpdateTime for "
					+ prefKey);
		}
	}
	
	/**
	 * Writing 0 rather than removing the key has the same effect for readers here.
	 * updateTimeHasCome treats 0 as due, and getLastUpdateTime returns it as "never".
	 */
	public static void resetUpdateTime(Context context, final String prefKey) {
		if (prefKey == null) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefKey, 0);
		if (!editor.commit()) {
			Log.e("AAPS_NBC", "error in Utils.resetUpdateTime for "
					+ prefKey);
		}
	}
	
	/**
	 * Returns 0 when nothing was saved, and also logs that case.
	 */
	public static long getLastUpdateTime(Context context,  final String prefKey) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		long lastTimestamp = settings.getLong(prefKey, 0);
		if (lastTimestamp == 0) {
			Log.e("AAPS_NBC", "no saved timestamp for " + prefKey);
		}
		return lastTimestamp;
	}
	
	public static boolean isOnline(Context context) {
	    ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
	    // Counts a network that is still connecting as online; a null active network means
	    // offline.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	  
	/**
	 * Reads the stream line by line in the default charset and closes it through the reader. Every
	 * line, including the last, gets "\n" appended, so "\r\n" endings come out as "\n". Empty
	 * input gives "".
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
	  String line = "";
	  StringBuilder total = new StringBuilder();
	  // Wrap a BufferedReader around the InputStream
	  BufferedReader rd = new BufferedReader(new InputStreamReader(is), 1024);
	  // Read response until the end
	  while ((line = rd.readLine()) != null) { 
	    total.append(line + "\n"); 
	  }
	  // Return full string
	  rd.close();
	  return total.toString(); 
	}
	  
	// NOTE: shifts returned time to nearest hour from default timezone
	// to the target time zone (UTC)
	@SuppressLint("SimpleDateFormat")
	public static String toSessionTime(long lastTimestamp) {
		if (lastTimestamp <= 0) {
			return "unknown time";
		}
		Date sessionDate = new Date(lastTimestamp);
		TimeZone thisZone = TimeZone.getDefault();
		// Integer division keeps whole hours only, so an offset of +5:30 becomes 5. Daylight time
		// then adds one hour.
		int hourOffset = thisZone.getRawOffset() / (60*60*1000);
		if (thisZone.inDaylightTime(sessionDate)) {
			hourOffset++;
		}	
		// The local wall-clock fields, read through the deprecated default-zone Date getters, are
		// written into a UTC calendar with hourOffset subtracted. In UTC-5 without daylight time,
		// 14:30 local becomes 19:30, which the UTC formatter prints. Calendar is lenient by
		// default, so out-of-range hours roll into the next or previous day.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.set(sessionDate.getYear()+1900, sessionDate.getMonth(), 
			  sessionDate.getDate() + 1,
			  sessionDate.getHours() - hourOffset, 
			  sessionDate.getMinutes(),
			  0 // seconds 
		);
		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return timeFormat.format(cal.getTime());
	}
	  
	@SuppressLint("SimpleDateFormat")
	public static String toServerDate(long lastTimestamp) {
		// Returned unchanged for a timestamp of zero or below.
		String dateString = "2009-01-01T08:05:00Z";
		if (lastTimestamp > 0) {
			Date aDate = new Date(lastTimestamp);
			// Seconds are always written as the literal "00Z", whatever the timestamp holds; the time
			// is UTC, as the Z says.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:'00Z'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateString = dateFormat.format(aDate);
		}
		return dateString;
	}
	  
	/**
	 * Returns epoch milliseconds, or 0 for an empty string or a parse failure, which matches the
	 * "never" value used by the timestamp helpers. The caller's DateFormat is left set to UTC. A
	 * null string throws NullPointerException.
	 */
	public static long fromServerDate(String tsString, DateFormat df) {
		long timestamp = 0;
		if (tsString.length() != 0) {
			try {
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date aDate = df.parse(tsString);
				timestamp = aDate.getTime();
			} catch (ParseException e) {
				Log.e("AAPS_NBC", "fromServerDate() parse error: "
						+ e.getMessage());
			}
		}
		return timestamp;
	}
	  
	@SuppressLint("SimpleDateFormat")
	public static String toEventDate(long lastTimestamp, boolean doTime) {
		String dateString = "Unknown";
		if (lastTimestamp > 0) {
			Date sessionDate = new Date(lastTimestamp);
			if (doTime) {
				// Copies the default-zone fields into a UTC calendar and formats it in UTC, so the
				// printed hour and minute are the local ones with no zone shift. The format is the
				// locale's short date and time.
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.set(sessionDate.getYear()+1900, sessionDate.getMonth(), 
					  sessionDate.getDate() + 1,
					  sessionDate.getHours(), 
					  sessionDate.getMinutes(),
					  0 // seconds 
				);
				DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				dateString = dateFormat.format(cal.getTime());
			}
			else {
				// The time is set to 00:00:01 and only a medium-length locale date is printed, so
				// the time fields have no effect on the output.
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.set(sessionDate.getYear()+1900, sessionDate.getMonth(), 
					  sessionDate.getDate() + 1,
					  0, 
					  0,
					  1 // seconds 
				);
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				dateString = dateFormat.format(cal.getTime());
			}
		}
		return dateString;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String toEventDay(long lastTimestamp) {
		String dateString = "Unknown";
		if (lastTimestamp > 0) {
			Date sessionDate = new Date(lastTimestamp);
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.set(sessionDate.getYear()+1900, sessionDate.getMonth(), 
				  sessionDate.getDate() + 1,
				  0, 
				  0,
				  1 // seconds 
			);
			// "EEE" gives the abbreviated weekday name in the default locale, such as "Mon".
			DateFormat dayFormat = new SimpleDateFormat("EEE");
			dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateString = dayFormat.format(cal.getTime());
		}
		return dateString;
	}
	  
	@SuppressLint("SimpleDateFormat")
	public static String toSessionHeaderDate(long lastTimestamp) {
		String dateString = "Unknown";
		if (lastTimestamp > 0) {
			Date sessionDate = new Date(lastTimestamp);
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.set(sessionDate.getYear()+1900, sessionDate.getMonth(), 
				  sessionDate.getDate() + 1,
				  0, 
				  0,
				  1 // seconds 
			);
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateString = dateFormat.format(cal.getTime());
		}
		return dateString;
	}
	
	/**
	 * Expects three hyphen-separated numbers, year, month and day, and returns local midnight of
	 * that day. The month is made zero-based for Calendar, so "2013-06-04" gives month index 5.
	 * Any other number of parts returns null, and a non-numeric part throws NumberFormatException.
	 */
	public static Date parseEventDate(String dateString) {
        Date eventDate = null;
        String[] dateArray = dateString.split("-");
        if (dateArray.length == 3) {
                int year = Integer.parseInt(dateArray[0]);
                int month = Integer.parseInt(dateArray[1]) - 1;
                int day = Integer.parseInt(dateArray[2]);
                Calendar cal = new GregorianCalendar(year, month, day);
                eventDate = cal.getTime();
        }
        return eventDate;
	}
	
	public static long parseEventDateToTimestamp(String dateString, boolean inclusive) {
        long timestamp = 0;
        String[] dateArray = dateString.split("-");
        if (dateArray.length == 3) {
                int year = Integer.parseInt(dateArray[0]);
                int month = Integer.parseInt(dateArray[1]) - 1;
                int day = Integer.parseInt(dateArray[2]);
                Calendar cal;
                // The inclusive form sets the time to 23:59:00, so a range can end on the given
                // day; otherwise the time is midnight.
                if (inclusive) {
                        cal = new GregorianCalendar(year, month, day, 23, 59, 00);
                }
                else {
                        cal = new GregorianCalendar(year, month, day);
                }
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                timestamp = cal.getTimeInMillis();
        }
        return timestamp;
	}
	
	/**
	 * Returns a phrase of elapsed time, not a date, or null if the input fails the strict parse.
	 * The input needs English day and month names, a day-month-year order, a time with seconds and
	 * a numeric zone offset.
	 */
	public static String parseTwitterDate(String dateStr) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.US);	// English names
	    dateFormat.setLenient(false);
	    
	    Date created;
	    try {
	    	created = dateFormat.parse(dateStr);
	    } catch(Exception e) {
	    	return null;
	    }

	    Date today = new Date();
	    String timePast;
		
	    // A timestamp in the future gives a negative duration, which falls into "right now".
	    long duration = today.getTime() - created.getTime();
	    int second = 1000;
	    int minute = second * 60;
	    int hour = minute * 60;
	    int day = hour * 24;

	    if(duration < 7 * second) {
	    	timePast = "right now";
	    } else if(duration < minute) {
			// Example: 45,000 ms gives "45 seconds ago", and 90,000 ms passes the minute test and
			// gives "about 1 minute ago".
			timePast = (int)Math.floor(duration / second) + " seconds ago";
	    } else if(duration < minute * 2) {
			timePast = "about 1 minute ago";
	    } else if(duration < hour) {
			timePast = (int)Math.floor(duration / minute) + " minutes ago";
	    } else if(duration < hour * 2) {
			timePast = "about 1 hour ago";
	    } else if(duration < day) {
			timePast = (int)Math.floor(duration / hour) + " hours ago";
	    } else if(duration > day && duration < day * 2) {
			timePast = "yesterday";
	    } else if(duration < day * 365L) {
			timePast = (int)Math.floor(duration / day) + " days ago";
	    } else {
			timePast = "over a year ago";
	    }
	    
	    return timePast;
	}

	/**
	 * Wraps an HTML fragment in a page with a fixed, non-zoomable viewport and a stylesheet from
	 * the app's assets/css folder. Both arguments are inserted as they are, without escaping.
	 */
	public static String webViewContent(String htmlData, String cssFilename) {
		return "<html><meta name=\"viewport\" "
				+ "content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"/>\n"
				+ "<link href=\"file:///android_asset/css/" + cssFilename + "\" rel=\"stylesheet\" type=\"text/css\" />"
				+ "</head><body>" + htmlData + "</body></html>";
	}
	/**
	 * Every exception from the tracker is swallowed, so a failed analytics call never reaches the
	 * caller.
	 */
	public static void trackPageViews(String pageName) {
		try {
			GoogleAnalyticsTracker.getInstance().trackPageView(pageName);
		} catch (Exception e) {
		}
	}

	public static void trackEvents(String category, String action, String label) {
		try {
			GoogleAnalyticsTracker.getInstance().trackEvent(category, action,
					label, -1);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null unless both values are stored. The map uses the keys "token" and "secret", the
	 * same keys saveTwitterToken reads.
	 */
	public static HashMap<String, String> getTwitterToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		String token = settings.getString("twitterToken", null);
		String secret = settings.getString("twitterSecret", null);
		if (token == null || secret == null) {
			return null;
		}
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put("token", token);
		tokenMap.put("secret", secret);
		return tokenMap;
	}
	
	public static HashMap<String, String> getLinkedinToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		String token = settings.getString("linkedinToken", null);
		String secret = settings.getString("linkedinSecret", null);
		if (token == null || secret == null) {
			return null;
		}
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put("token", token);
		tokenMap.put("secret", secret);
		return tokenMap;
	}
	
	/**
	 * A missing map entry gives null, and putString with null removes the preference.
	 * getTwitterToken then returns null until both values are saved again.
	 */
	public static boolean saveTwitterToken(Context context, HashMap<String, String> tokenMap) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String token = tokenMap.get("token");
		String secret = tokenMap.get("secret");
		editor.putString("twitterToken", token);
		editor.putString("twitterSecret", secret);
		return editor.commit();
	}

	public static boolean saveLinkedinToken(Context context, HashMap<String, String> tokenMap) {
		SharedPreferences settings = context.getSharedPreferences("nbc_2013_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String token = tokenMap.get("token");
		String secret = tokenMap.get("secret");
		editor.putString("linkedinToken", token);
		editor.putString("linkedinSecret", secret);
		return editor.commit();
	}
	public static String fixPDFlinks(final String subject) {
		// wrap PDF links in a call to the Google Docs viewer
		String fixedStr = subject.replaceAll("(http://[^<>\\s]+[\\p{Alnum}/].pdf)",
				"https://docs.google.com/viewer?url=$1");
		return fixedStr;
	}
	
	public static String findUrlInString(final String str) {
		String  urlStr = null;
		if (str.length() > 0) {
			int httpIndx = str.indexOf("http://");
			if (httpIndx < 0) {
				httpIndx = str.indexOf("www");
				if (httpIndx >= 0) {
					int endUrl = str.indexOf(" ", httpIndx+8);
					if (endUrl < 0) {
						urlStr = str.substring(httpIndx);
					}
					else {
						urlStr = str.substring(httpIndx, endUrl);
					}
				}
			}
			else {
				int endUrl = str.indexOf(" ", httpIndx+8);
				if (endUrl < 0) {
					urlStr = str.substring(httpIndx);
				}
				else {
					urlStr = str.substring(httpIndx, endUrl);
				}
			}
		}
		return urlStr;
	}
	
	public static boolean findEmailInString(String emailStr) {
		// matches() needs the whole string to fit the pattern: text, "@", text, a dot, then only
		// lowercase letters. An address inside a sentence, or one with an uppercase ending,
		// returns false.
		Pattern emailPatt = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher emailMatcher = emailPatt.matcher(emailStr);
		return emailMatcher.matches();	
	}
	
	/**
	 * Passes floor and x/y as query parameters of a content URI to the map activity. The caller is
	 * then finished, so it leaves the back stack.
	 */
	public static void showVenueLocation(Activity caller, int floor, int x, int y) {
  	  // show venue map at location
    	Intent mapIntent = new Intent(caller, SvgVenueMap.class);
    	mapIntent.setData(Uri.parse(
    			"content://venue/view_pin" + 
    			"?floor=" + floor +
    			"&x=" + x +
    			"&y=" + y));
    	caller.startActivity(mapIntent);
    	caller.finish();
	}
	
	public static boolean isAppInstalled(Activity caller, String bundleId) {
	    PackageManager pm = caller.getPackageManager();
	    boolean installed = false;
	    try {
	       // getPackageInfo throws NameNotFoundException when the package is not installed, and
	       // that exception is what separates the two results.
	       pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Compares relative to the larger magnitude, with a tolerance of 1e-7, and uses an absolute
	 * check when either value is exactly zero. 1.0f and the next float above it differ by about
	 * 1.19e-7, so they count as unequal. Any NaN gives false.
	 */
	public static boolean floatApproxEqual(float x, float y) {
		if (x == 0.0f) {
			return (Math.abs(y) <= 1e-07);
		}
		if (y == 0.0f) {
			return (Math.abs(x) <= 1e-07);
		}
		return (Math.abs(x - y) / Math.max(Math.abs(x), Math.abs(y))
                		<= 1e-07);
	}
	
	/**
	 * Returns the dialog without showing it, so the caller must call show(). The Ok button cancels
	 * the dialog, which also fires any cancel listener the caller sets.
	 */
	public static Dialog createOfflineDialog(Context caller) {
		AlertDialog.Builder builder = new AlertDialog.Builder(caller);
		builder.setTitle(caller.getString(R.string.dialog_offline_title));
		builder.setMessage(caller.getString(R.string.dialog_offline_msg));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
