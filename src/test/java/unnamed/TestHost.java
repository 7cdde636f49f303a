/*
 * Drives the app in Robolectric for other tests. startApp resets static state before building
 * MainActivity, the connect helpers store a watch address and start the auto-connect service, and
 * the screen helpers find the fragment in content_frame and click views inside it. Work from other
 * threads reaches the main looper, so every wait goes through waitFor.
 */
package unnamed;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the phone does and waits for what its threads hand to the main looper.
 */
public class TestHost {

	public static MainActivity startApp() {
		// These statics outlive one test's activity and service, so each goes back to its starting
		// value first; leftover values would carry the last test's state into this one.
		BluetoothAutoConnectService.connectionManager = null;
		BluetoothFragment.noWatchesPaired = false;
		BluetoothFragment.scanRequested = false;
		BluetoothScanFragment.context = null;
		BluetoothScanFragment.pairedPrefs = null;
		BluetoothScanFragment.defaultPrefs = null;
		BluetoothScanFragment.prefsEditor = null;
		ReflectionHelpers.setStaticField(BluetoothAutoConnectService.class, "instance", null);
		ReflectionHelpers.setStaticField(BluetoothScanFragment.class, "attached", false);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static BluetoothAutoConnectService startAutoConnect() {
		return Robolectric.buildService(BluetoothAutoConnectService.class).create().startCommand(0, 1).get();
	}

	/** Opens the app, then lets the auto-connect service connect to the watch stored under address. */
	public static MainActivity connectInBackground(String address) throws Exception {
		MainActivity activity = startApp();
		// The address is committed before the service starts, so the service started next can find
		// the watch to connect to.
		RuntimeEnvironment.getApplication().getSharedPreferences("kairosPairedDevice", 0).edit()
				.putString("kairosBluetoothAddress", address).commit();
		startAutoConnect();
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 3);
		return activity;
	}

	public static Fragment shown(Activity activity) {
		// Runs transactions still queued, so the fragment just committed is found rather than the
		// one before it.
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static void click(Activity activity, int id) {
		View view = shown(activity).getView().findViewById(id);
		view.performClick();
		// Idling runs what the click posted to the main looper before the caller checks the
		// screen.
		ShadowLooper.idleMainLooper();
	}

	/** Taps CONNECT on the first paired watch of the scan screen shown. */
	public static void tapConnect(Activity activity) {
		ListView list = (ListView) shown(activity).getView().findViewById(R.id.paired_devices);
		// The row is made fresh from the adapter for position 0 rather than taken from the list on
		// screen; nothing is idled here, so callers wait afterwards.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgBluetoothListConnect).performClick();
	}

	/** Opens the scan screen from the dashboard, taps CONNECT and waits for the connected screen. */
	public static void connectFromScan(final Activity activity) throws Exception {
		click(activity, R.id.button_scan);
		tapConnect(activity);
		waitFor(() -> shown(activity) instanceof BluetoothConnectedFragment && ShadowToast.showedToast("Connected to KW 1A2B !!"));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Idles before each check so that results posted from other threads land first; 500 rounds
		// with a 10 ms sleep allow at least five seconds before failing.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
