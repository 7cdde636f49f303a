/*
 * Robolectric tests of the main screen, each on a fully set-up activity. They cover the starting
 * dashboard and drawer labels, the services started at launch and their order, drawer rows
 * swapping the content fragment and action-bar title, the home button refused while a firmware
 * transfer is flagged, and the update marker after a time-service check. Drawer state is read
 * through the static MainActivity.drawerLayout, and slide() must follow each toggle because the
 * drawer moves only as frames are drawn.
 */
package com.rallarex.kairoswatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.TimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import unnamed.BluetoothFragment;
import unnamed.FirmwareUpgradeFragment2;
import unnamed.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** DrawerLayout slides only while something draws: scroll it to its end. */
	static void slide() {
		// 60 steps of 16 ms give about 0.96 s of simulated frames, and computeScroll advances the
		// drawer on each step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			MainActivity.drawerLayout.computeScroll();
		}
	}

	@Test
	public void startShowsDashboardAndStartsServices() {
		MainActivity activity = start();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BluetoothFragment);
		assertEquals("Dashboard", ((TextView) activity.findViewById(R.id.drawer_dashboard_text)).getText().toString());
		assertEquals("Firmware update", ((TextView) activity.findViewById(R.id.drawer_firmware_text1)).getText().toString());
		assertEquals("Settings", ((TextView) activity.findViewById(R.id.drawer_settings_text)).getText().toString());
		Application app = RuntimeEnvironment.getApplication();
		// Started services are dequeued in start order, so the auto-connect service must have been
		// started before the time service.
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothAutoConnectService.class.getName(), first.getComponent().getClassName());
		assertEquals(TimeService.class.getName(), second.getComponent().getClassName());
	}

	@Test
	public void drawerRowsSwapContentAndTitle() {
		MainActivity activity = start();
		activity.findViewById(R.id.drawer_firmware_linear).performClick();
		// Idling the main looper lets the fragment transaction commit before the assertions read
		// the content frame.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FirmwareUpgradeFragment2);
		assertEquals("Firmware Upgrade", activity.getActionBar().getTitle());
		activity.findViewById(R.id.drawer_settings_linear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		assertEquals("Settings", activity.getActionBar().getTitle());
		activity.findViewById(R.id.drawer_dashboard_linear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BluetoothFragment);
		assertEquals("Kairos", activity.getActionBar().getTitle());
	}

	@Test
	public void homeButtonIsBlockedDuringTransfer() {
		MainActivity activity = start();
		// With fragment_status set to 4, the home item must return false, show the transfer toast
		// and leave the drawer closed.
		activity.getSharedPreferences("kairosPairedDevice", 0).edit().putInt("fragment_status", 4).commit();
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		slide();
		assertEquals("Firmware transfer is on.Please wait or cancel", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void updateReminderShowsTheMarkerWhenTheDrawerOpens() {
		MainActivity activity = start();
		TimeService timeService = Robolectric.buildService(TimeService.class).create().get();
		// Runs the update check directly; idling then lets its result post back and set
		// check_for_update before the drawer opens.
		timeService.new UpdateCheckTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSharedPreferences("kairosPairedDevice", 0).getBoolean("check_for_update", false));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		slide();
		assertTrue(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));
		// The marker is checked only after the drawer has fully opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_firmware_image_update).getVisibility());
		// A second home press closes the drawer again.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		slide();
		assertFalse(MainActivity.drawerLayout.isDrawerOpen(Gravity.LEFT));
	}
}
