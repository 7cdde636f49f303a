package com.rallarex.kairoswatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.TimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BluetoothFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsDashboardAndStartsServices() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BluetoothFragment);
		assertEquals("Dashboard", ((TextView) activity.findViewById(R.id.drawer_dashboard_text)).getText().toString());
		Application app = RuntimeEnvironment.getApplication();
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothAutoConnectService.class.getName(), first.getComponent().getClassName());
		assertEquals(TimeService.class.getName(), second.getComponent().getClassName());
	}
}
