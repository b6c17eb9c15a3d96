/*
 * Walks through the app under Robolectric and prints what it shows instead of asserting anything.
 * It builds the home screen and prints its visible texts, then clicks the view tagged "0". It
 * builds the activity that the click recorded as a SessionsMenuActivity and prints its list.
 * Nothing is reset or put here, so the output depends on a server that is already running with
 * data.
 */
package com.lormefen.swiftnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.swiftnav.activities.HomeActivity;
import com.lormefen.swiftnav.activities.SessionsMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example of the README (not one of the tests): does the host's part for the launcher,
 * prints what the home screen shows, then opens Sessions, whose tracks come from the stand-in
 * server that the README's command started, and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		print(home);
		// The click only records the started intent, and the next line builds that intent's
		// activity; the tag must equal the String "0".
		home.getWindow().getDecorView().findViewWithTag("0").performClick();
		Activity sessions = Robolectric.buildActivity(SessionsMenuActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView tracks = ((SessionsMenuActivity) sessions).getListView();
		// Runs at most 100 rounds of 100 ms; unlike StandIn.waitFor it never fails, and prints
		// whatever has arrived when the limit is reached.
		for (int i = 0; i < 100 && tracks.getCount() < 2; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(sessions);
	}

	private static void print(Activity screen) {
		System.out.println("=== " + screen.getTitle() + " ===");
		// Rows are taken straight from the adapter, so every row prints even if the ListView has
		// not laid it out.
		if (screen instanceof android.app.ListActivity) {
			ListView list = ((android.app.ListActivity) screen).getListView();
			for (int i = 0; i < list.getCount(); i++) {
				printTexts(list.getAdapter().getView(i, null, list));
			}
		} else {
			printTexts(screen.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	private static void printTexts(View view) {
		// Only visible TextViews print, and a TextView is not searched further for child views.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
