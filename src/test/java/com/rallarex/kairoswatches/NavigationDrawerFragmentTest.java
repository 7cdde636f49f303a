/*
 * Hosts NavigationDrawerFragment in a plain activity that records every position passed to its
 * callback, so the tests need no drawer layout. They check that the list has three rows and
 * reports the clicked position. They also check that the action-bar item and a configuration
 * change work when no drawer toggle was ever set up.
 */
package com.rallarex.kairoswatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

	/**
	 * The fragment reports selections through this callback, so the host must implement it;
	 * positions are kept in arrival order.
	 */
	public static class Host extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
		final List<Integer> selected = new ArrayList<Integer>();

		@Override
		public void onNavigationDrawerItemSelected(int position) {
			selected.add(position);
		}
	}

	@Test
	public void listsThreeRowsAndReportsTheClickedPosition() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		NavigationDrawerFragment fragment = new NavigationDrawerFragment();
		// commitNow attaches the fragment synchronously, so getView returns its list on the next
		// line.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView();
		assertEquals(3, list.getAdapter().getCount());
		// Only the last recorded position is checked, so any selection reported earlier does not
		// matter.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(Integer.valueOf(2), host.selected.get(host.selected.size() - 1));
	}

	@Test
	public void actionBarItemsAndRotationWorkWithoutADrawerToggle() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		NavigationDrawerFragment fragment = new NavigationDrawerFragment();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(R.id.bluetooth_switch)));
		assertEquals("Example action.", ShadowToast.getTextOfLatestToast());
		// Passes as long as no exception is thrown.
		fragment.onConfigurationChanged(new Configuration());
	}
}
