/*
 * Drives the app's Bluetooth screens and BluetoothAutoConnectService end to end under Robolectric,
 * with the Watch.Link shadow answering for the watch set up in pairWatch. Tests start MainActivity
 * through TestHost, tap views and send system broadcasts. They then check the fragment shown, the
 * latest toast, the kairosPairedDevice preferences, the state of the shared connectionManager and
 * the services the application started or stopped. Connections run on their own threads, so
 * outcomes after a connect are polled with waitFor, while broadcasts are settled at once by idling
 * the main looper. The watch flags holdConnect and refuseConnect make a connect block or fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestHost.click;
import static unnamed.TestHost.shown;
import static unnamed.TestHost.startApp;
import static unnamed.TestHost.waitFor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.AutoAnswerIntentService;
import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.NLService;
import com.rallarex.services.weather.WeatherService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import host.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Watch.Link.class)
public class BluetoothJobsTest {
	/**
	 * The address of the fake watch; tests store it as kairosBluetoothAddress so that auto-connect
	 * targets this watch.
	 */
	static final String ADDRESS = "00:11:22:33:1A:2B";
	Watch watch;
	SharedPreferences paired;

	@Before
	public void pairWatch() {
		watch = Watch.pair(ADDRESS, "KW 1A2B");
		paired = RuntimeEnvironment.getApplication().getSharedPreferences("kairosPairedDevice", 0);
	}

	private MainActivity openScan() {
		// On the dashboard this click only opens the scan screen; a second click on the same id
		// there starts discovery.
		MainActivity activity = startApp();
		click(activity, R.id.button_scan);
		return activity;
	}

	private ListView list(Activity activity, int id) {
		return (ListView) shown(activity).getView().findViewById(id);
	}

	private BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	private void broadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// The main looper is idled so the registered receivers have handled the intent before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dashboardAsksToEnableBluetoothWhenOff() {
		// Bluetooth is off before the app starts, so the scan click asks to enable it and the
		// dashboard stays shown.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = startApp();
		click(activity, R.id.button_scan);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(shown(activity) instanceof BluetoothFragment);
	}

	@Test
	public void scanListsPairedWatchesAndEachFoundWatchOnce() {
		// The adapter's bonded set is copied and a headset of another device class is added; the
		// paired list still has one row, so the headset is not listed.
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(device("00:11:22:33:44:55", "Headset", 1028));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		MainActivity activity = openScan();
		assertTrue(shown(activity) instanceof BluetoothScanFragment);
		assertEquals(1, list(activity, R.id.paired_devices).getAdapter().getCount());
		assertEquals("CONNECT", ((Button) list(activity, R.id.paired_devices).getAdapter().getView(0, null, null)
				.findViewById(R.id.imgBluetoothListConnect)).getText().toString());

		click(activity, R.id.button_scan);
		Button scan = (Button) shown(activity).getView().findViewById(R.id.button_scan);
		assertEquals("CANCEL", scan.getText().toString());
		assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.scanningProgressBar).getVisibility());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice found = device("00:11:22:33:77:88", "KW 7788", 7936);
		// The same found watch is broadcast twice but must appear only once among the new devices.
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		assertEquals(1, list(activity, R.id.new_devices).getAdapter().getCount());

		// A second click while scanning cancels, and the label and progress bar return to their
		// idle look.
		click(activity, R.id.button_scan);
		assertEquals("SCAN FOR WATCH", scan.getText().toString());
		assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.scanningProgressBar).getVisibility());
	}

	@Test
	public void scanWithNothingFoundOrPairedGoesBackToDashboard() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		MainActivity activity = openScan();
		click(activity, R.id.button_scan);
		// Discovery finishing with nothing paired or found sends the app back to the dashboard;
		// this intent carries no device.
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue(shown(activity) instanceof BluetoothFragment);
	}

	@Test
	public void scanWithBluetoothOffSaysDisabled() {
		MainActivity activity = openScan();
		// Bluetooth is turned off only after the scan screen is open, so the scan click there
		// reports it with a toast.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(activity, R.id.button_scan);
		assertEquals("Bluetooth Disabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectShowsConnectingThenConnectedAndStoresTheWatch() throws Exception {
		final MainActivity activity = openScan();
		// holdConnect keeps the connect blocked long enough to see the connecting screen and its
		// device name, until unblockConnect lets it finish.
		watch.holdConnect = true;
		TestHost.tapConnect(activity);
		waitFor(() -> shown(activity) instanceof BluetoothConnectingFragment);
		assertEquals("KW 1A2B", ((TextView) shown(activity).getView().findViewById(R.id.txtConnectingDeviceName)).getText().toString());
		shadowOf(watch.socket).unblockConnect();
		// The connected screen and its toast both arrive after the connect thread finishes, so
		// they are polled together.
		waitFor(() -> shown(activity) instanceof BluetoothConnectedFragment
				&& "Connected to KW 1A2B !!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ADDRESS, paired.getString("kairosBluetoothAddress", null));
		assertEquals("KW 1A2B", paired.getString("kairosBluetoothName", null));
		assertEquals("KW 1A2B", ((TextView) shown(activity).getView().findViewById(R.id.txtConnectedDeviceName)).getText().toString());
	}

	@Test
	public void failedConnectIsReported() throws Exception {
		final MainActivity activity = openScan();
		watch.refuseConnect = true;
		TestHost.tapConnect(activity);
		// A refused connect must store connection_fail_status as true and leave the app on the
		// scan screen or the dashboard.
		waitFor(() -> paired.getBoolean("connection_fail_status", false) && isScanOrDashboard(shown(activity)));
	}

	@Test
	public void cancelWhileConnectingStopsTheLink() throws Exception {
		final MainActivity activity = openScan();
		watch.holdConnect = true;
		TestHost.tapConnect(activity);
		waitFor(() -> shown(activity) instanceof BluetoothConnectingFragment);
		click(activity, R.id.btnCancel);
		// Cancel must bring the shared connectionManager back to state 0.
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 0 && isScanOrDashboard(shown(activity)));
	}

	private MainActivity connected() throws Exception {
		MainActivity activity = startApp();
		// Each call builds a new activity and connects from its scan screen, so a test can call it
		// again to get back to the connected screen.
		TestHost.connectFromScan(activity);
		return activity;
	}

	/** The scan screen, or the dashboard that the link's state handler shows after it. */
	private static boolean isScanOrDashboard(Object screen) {
		return screen instanceof BluetoothScanFragment || screen instanceof BluetoothFragment;
	}

	@Test
	public void disconnectStopsTheLinkAndShowsScan() throws Exception {
		MainActivity activity = connected();
		click(activity, R.id.btnDisconnect);
		assertEquals(0, BluetoothAutoConnectService.connectionManager.getState());
		// Disconnect is checked without waiting: state 0, the device_disconnect flag and the
		// WeatherService stop are all in place when the click returns.
		assertTrue(paired.getBoolean("device_disconnect", false));
		assertTrue(isScanOrDashboard(shown(activity)));
		assertEquals(WeatherService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void connectedRowsOpenFirmwareAndNotifications() throws Exception {
		MainActivity activity = connected();
		click(activity, R.id.firmwareLayout);
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
		// The firmware row replaced the connected screen, so a fresh connected activity is needed
		// for the notification row.
		activity = connected();
		click(activity, R.id.notificationLayout);
		assertTrue(shown(activity) instanceof SettingsFragment);
	}

	@Test
	public void autoConnectConnectsAndRetries() throws Exception {
		startApp();
		paired.edit().putString("kairosBluetoothAddress", ADDRESS).commit();
		// The first auto-connect attempt is refused; the test waits until exactly one connect has
		// happened, the failure is stored and the state is back to 0.
		watch.refuseConnect = true;
		TestHost.startAutoConnect();
		waitFor(() -> watch.connects == 1 && paired.getBoolean("connection_fail_status", false)
				&& BluetoothAutoConnectService.connectionManager.getState() == 0);
		watch.refuseConnect = false;
		// Eight seconds of main-looper time let the retry scheduled after the failure come due; by
		// then the watch accepts, so the second connect reaches state 3.
		ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 3);
		assertEquals(2, watch.connects);
	}

	@Test
	public void autoConnectKeepsOneRetryLoopAndEndsItOnDestroy() throws Exception {
		startApp();
		paired.edit().putString("kairosBluetoothAddress", ADDRESS).commit();
		watch.refuseConnect = true;
		ServiceController<BluetoothAutoConnectService> controller = Robolectric.buildService(BluetoothAutoConnectService.class)
				.create().startCommand(0, 1);
		BluetoothAutoConnectService service = controller.get();
		// The service's private handler is read by reflection to see which retry task is pending.
		Handler handler = ReflectionHelpers.getField(service, "handler");
		Runnable first = service.autoConnectTask;
		// Finding the watch replaces the pending retry: the first task is removed and a new
		// autoConnectTask is posted, so only one retry loop exists.
		broadcast(BluetoothDevice.ACTION_FOUND, watch.device);
		assertFalse(handler.hasCallbacks(first));
		assertTrue(handler.hasCallbacks(service.autoConnectTask));
		// Destroying the service must remove the pending retry as well.
		controller.destroy();
		assertFalse(handler.hasCallbacks(service.autoConnectTask));
	}

	@Test
	public void autoConnectStartsNoSecondConnectWhileOneIsInProgress() throws Exception {
		startApp();
		paired.edit().putString("kairosBluetoothAddress", ADDRESS).commit();
		watch.holdConnect = true;
		TestHost.startAutoConnect();
		// With holdConnect the attempt stays at state 2; a found broadcast in the meantime must
		// neither start another connect nor replace connectionManager.
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 2);
		Object manager = BluetoothAutoConnectService.connectionManager;
		broadcast(BluetoothDevice.ACTION_FOUND, watch.device);
		assertEquals(1, watch.connects);
		assertSame(manager, BluetoothAutoConnectService.connectionManager);
	}

	@Test
	public void restartedAutoConnectHandlesEachEventOnce() {
		// Two start commands reach one service, yet the ACL broadcast below must start each
		// forwarding service only once.
		Robolectric.buildService(BluetoothAutoConnectService.class).create().startCommand(0, 1).startCommand(0, 2);
		// The loop drains the services started during setup, so only those caused by the broadcast
		// remain.
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedService() != null) ;
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, watch.device);
		assertEquals(NLService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(AutoAnswerIntentService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertNull(app.getNextStartedService());
	}

	@Test
	public void aclEventsStartAndStopTheForwardingServices() throws Exception {
		startApp();
		paired.edit().putString("kairosBluetoothAddress", ADDRESS).commit();
		TestHost.startAutoConnect();
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 3);
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedService() != null) ;
		// ACL connected starts NLService and then AutoAnswerIntentService; ACL disconnected stops
		// them in the same order and leads to a reconnect, counted as the watch's second connect.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, watch.device);
		assertEquals(NLService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(AutoAnswerIntentService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, watch.device);
		assertEquals(NLService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(AutoAnswerIntentService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		waitFor(() -> watch.connects == 2);
	}

	@Test
	public void bluetoothOffShowsTheDashboardFromScan() {
		MainActivity activity = openScan();
		// The STATE_OFF broadcast arrives while auto-connect is running and must take the scan
		// screen back to the dashboard.
		TestHost.startAutoConnect();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(shown(activity) instanceof BluetoothFragment);
	}

	@Test
	public void pairingRequestsFromTheUsersWatchAreConfirmed() {
		paired.edit().putString("kairosBluetoothAddress", "00:11:22:33:99:01").commit();
		TestHost.startAutoConnect();
		BluetoothDevice kairos = device("00:11:22:33:99:01", "KW 9901", 1796);
		BluetoothDevice other = device("00:11:22:33:99:02", "Phone", 1796);
		BluetoothDevice sameName = device("00:11:22:33:99:03", "KW 9901", 1796);
		// Only the device whose address matches the stored kairosBluetoothAddress gets its pairing
		// confirmed; a device with the same name but another address, and an unrelated one, are
		// left unanswered.
		broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, kairos);
		broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other);
		broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, sameName);
		assertEquals(Boolean.TRUE, shadowOf(kairos).getPairingConfirmation());
		assertNull(shadowOf(other).getPairingConfirmation());
		assertNull(shadowOf(sameName).getPairingConfirmation());
	}

	@Test
	public void bootStartsTheAutoConnectService() {
		// BOOT_COMPLETED on its own must start BluetoothAutoConnectService.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(BluetoothAutoConnectService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
