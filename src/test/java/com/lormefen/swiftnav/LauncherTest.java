/*
 * Checks that the home screen's entries start the right screens. The expected classes are listed
 * in the same order as the children of the screen's single container, so clicking child i must
 * start expected[i].
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lormefen.swiftnav.activities.FavoriteActivity;
import com.lormefen.swiftnav.activities.HomeActivity;
import com.lormefen.swiftnav.activities.NearbyActivity;
import com.lormefen.swiftnav.activities.NetworkMeTabActivity;
import com.lormefen.swiftnav.activities.PreloadActivity;
import com.lormefen.swiftnav.activities.SessionsMenuActivity;
import com.lormefen.swiftnav.activities.SpeakersActivity;
import com.lormefen.swiftnav.activities.SvgVenueMap;
import com.lormefen.swiftnav.activities.TransitMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void eachEntryOfTheHomeScreenStartsItsScreen() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup buttons = (ViewGroup) home.findViewById(android.R.id.content);
		// The content frame holds the inflated layout root, and that root's direct children are
		// taken to be the entries. Adding a wrapper layer to the layout would break this lookup
		// and the child count below.
		buttons = (ViewGroup) buttons.getChildAt(0);
		Class<?>[] expected = {SessionsMenuActivity.class, SpeakersActivity.class, NetworkMeTabActivity.class,
			FavoriteActivity.class, SvgVenueMap.class, NearbyActivity.class, TransitMenu.class, PreloadActivity.class};
		assertEquals(expected.length, buttons.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			View button = buttons.getChildAt(i);
			button.performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked only
			// against the intent it produced.
			assertEquals(expected[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
