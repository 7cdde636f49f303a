/*
 * Runs the firmware upgrade flow end to end under Robolectric, with Internet.start and the
 * ProxyRoutes shadow providing the update server and Watch.Link playing the watch. Tests connect
 * through connected or connectedInBackground and start the upgrade with upgrade. They then follow
 * the fragment shown, the drawer lock mode, toasts, preferences and the frames the watch logged,
 * matched by the id in frame[3]. Server holds and the watch's holdData pause one stage, so a
 * cancel, back press, disconnect or Bluetooth-off can land partway. The server's flags and holds
 * carry over between tests, so start and release reset them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestHost.click;
import static unnamed.TestHost.shown;
import static unnamed.TestHost.waitFor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.kairoswatches.dailougActivity;
import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.TimeService;

import java.util.concurrent.TimeUnit;

import host.Internet;
import host.ProxyRoutes;
import host.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Watch.Link.class, ProxyRoutes.class }, instrumentedPackages = "org.apache.http.impl.client")
public class FirmwareJobsTest {
	Context app;
	SharedPreferences paired;
	Watch watch;

	@Before
	public void start() throws Exception {
		Internet.start();
		// updateServer is shared between tests, so its failure flags are cleared before each one.
		Internet.updateServer.wrongCrc = false;
		Internet.updateServer.missingPart = false;
		app = RuntimeEnvironment.getApplication();
		paired = app.getSharedPreferences("kairosPairedDevice", 0);
		watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
	}

	@After
	public void release() {
		// Held checks, downloads and data answers are released so no worker thread stays blocked
		// after the test.
		Internet.updateServer.release();
		watch.answerData();
	}

	/** The app started as the phone starts it, connected to the watch from the scan screen. */
	private MainActivity connected() throws Exception {
		MainActivity activity = TestHost.startApp();
		Robolectric.buildService(TimeService.class).create();
		TestHost.startAutoConnect();
		TestHost.connectFromScan(activity);
		// Frames sent while connecting are cleared so the tests see only the upgrade's frames.
		watch.frames.clear();
		return activity;
	}

	private void upgrade(MainActivity activity) {
		// Drawer item 1 opens the firmware screen that holds the upgrade button.
		activity.selectItem(1);
		click(activity, R.id.upgrade_firmware);
	}

	private boolean received(int frameId) {
		// Frames are added while waitFor polls, so the list is scanned under its own lock.
		synchronized (watch.frames) {
			for (byte[] frame : watch.frames)
				if (frame[3] == frameId)
					return true;
		}
		return false;
	}

	@Test
	public void upgradeNeedsBluetoothAndAConnectedWatch() {
		MainActivity activity = TestHost.startApp();
		// Bluetooth off gives the first toast; turning it on without a connection gives the
		// second, with the same screen still shown.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		upgrade(activity);
		assertEquals("Please turn on your bluetooth", ShadowToast.getTextOfLatestToast());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click(activity, R.id.upgrade_firmware);
		assertEquals("Please connect to your watch", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeWithoutNetworkShowsTheToast() throws Exception {
		MainActivity activity = connected();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		upgrade(activity);
		assertEquals("Internet Connection is not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
	}

	@Test
	public void lowBatteryShowsTheBatteryScreen() throws Exception {
		watch.batteryLow = true;
		MainActivity activity = connected();
		upgrade(activity);
		assertTrue(shown(activity) instanceof FirmwareBatteryLowFragment);
		// With a low battery the watch gets frames 0x66 and then 0x69, and the upgrade stops at
		// the battery screen with the drawer unlocked again.
		assertEquals(0x66, watch.frames.get(0)[3]);
		assertEquals(0x69, watch.frames.get(1)[3]);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
		click(activity, R.id.btnBatteryLowRetry);
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
	}

	@Test
	public void watchWithTheNewestVersionIsUpToDate() throws Exception {
		// These are the versions a finished update leaves on the watch, so the check finds nothing
		// newer.
		watch.versions = new byte[] { 21, 2, 0, 1, 1, 1, 0, 2, 0 };
		final MainActivity activity = connected();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof FirmwareUpToDateFragment);
		click(activity, R.id.btnUpToDate);
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
	}

	@Test
	public void cancelWhileCheckingShowsDownloadInterrupted() throws Exception {
		MainActivity activity = connected();
		// holdChecks keeps the server check pending, so the checking screen, with its drawer
		// locked, can be cancelled.
		Internet.updateServer.holdChecks();
		upgrade(activity);
		assertTrue(shown(activity) instanceof FirmwareCheckFragment);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
		click(activity, R.id.btnCancelChecking);
		assertTrue(shown(activity) instanceof DownloadInterruptedFragment);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
		click(activity, R.id.btnDownloadInterruptedRetry);
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
	}

	@Test
	public void updateIsDownloadedAndTransferredThenReportedAfterReconnect() throws Exception {
		final MainActivity activity = connected();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof TransferSuccessfulFragment);
		assertArrayEquals(new byte[] { 21, 2, 0, 1, 1, 1, 0, 2, 0 }, watch.versions);
		byte[] firmwareFrame = null;
		int data = 0;
		for (byte[] frame : watch.frames) {
			// The 0x64 frame is the firmware header, and each 0x65 frame carries its length minus
			// 4 bytes of data.
			if (frame[3] == 0x64)
				firmwareFrame = frame;
			if (frame[3] == 0x65)
				data += frame.length - 4;
		}
		assertEquals(1 | 4, firmwareFrame[12]);
		// The data frames carry 1000 bytes in all, 300 + 700.
		assertEquals(300 + 700, data);
		assertTrue(paired.getBoolean("firmware_updated", false));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.LEFT));

		// The watch dropping after a successful transfer brings up dailougActivity with the
		// success text and the new version.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch.device));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				&& dailougActivity.class.getName().equals(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName()));
		Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		dailougActivity dialog = Robolectric.buildActivity(dailougActivity.class, result).setup().get();
		assertEquals("Update Successful", ((TextView) dialog.findViewById(R.id.textUpdateSuccessful)).getText().toString());
		assertEquals("updated to Firmware Version 2.0", ((TextView) dialog.findViewById(R.id.textUpdateSuccessful3)).getText().toString());
		dialog.findViewById(R.id.btnDailogeSuccessful).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void watchThatKeptItsVersionIsReportedUnsuccessful() throws Exception {
		// firmware_updated is stored with updated_version_major 2, but the connected watch has not
		// reached that version, so the dialog reports failure.
		paired.edit().putBoolean("firmware_updated", true).putInt("app_version", 2).putInt("updated_version_major", 2).commit();
		connected();
		Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other activities started while connecting are skipped until dailougActivity comes up.
		while (!result.getComponent().getClassName().equals(dailougActivity.class.getName()))
			result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		dailougActivity dialog = Robolectric.buildActivity(dailougActivity.class, result).setup().get();
		assertEquals("Update Unsuccessful", ((TextView) dialog.findViewById(R.id.textUpdateSuccessful)).getText().toString());
	}

	private MainActivity downloading() throws Exception {
		final MainActivity activity = connected();
		// holdDownloads stops the download so the downloading screen stays shown.
		Internet.updateServer.holdDownloads();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof FirmwareUpgradeFragment);
		return activity;
	}

	@Test
	public void cancelWhileDownloadingShowsDownloadInterrupted() throws Exception {
		MainActivity activity = downloading();
		click(activity, R.id.btnCancelDownloading);
		assertTrue(shown(activity) instanceof DownloadInterruptedFragment);
	}

	@Test
	public void backWhileDownloadingAsksThenStops() throws Exception {
		final MainActivity activity = downloading();
		activity.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Firmware transfer is in progress. Do you really want to stop it?", shadowOf(confirm).getMessage().toString());
		// Confirming stops the download; the server is then released so the held request ends and
		// the interrupted screen can follow.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Internet.updateServer.release();
		waitFor(() -> shown(activity) instanceof DownloadInterruptedFragment);
	}

	@Test
	public void cancelWhileTransferringShowsTransferInterrupted() throws Exception {
		final MainActivity activity = connected();
		// holdData stops the watch from answering data, so the transfer stalls after the firmware
		// frame.
		watch.holdData();
		upgrade(activity);
		waitFor(() -> received(0x64) && shown(activity) instanceof FirmwareUpgradeFragment);
		click(activity, R.id.btnCancelDownloading);
		assertTrue(shown(activity) instanceof TransferInterruptedFragment);
		click(activity, R.id.btnTransferInterruptedRetry);
		assertTrue(shown(activity) instanceof FirmwareUpgradeFragment2);
	}

	@Test
	public void partMissingFromThePackageShowsDownloadInterrupted() throws Exception {
		// With a part missing from the package, nothing may reach the watch, not even a 0x64
		// frame.
		Internet.updateServer.missingPart = true;
		final MainActivity activity = connected();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof DownloadInterruptedFragment);
		assertFalse(received(0x64));
	}

	/** Connected by the auto-connect service, so no scan screen moves the app when the link drops. */
	private MainActivity connectedInBackground() throws Exception {
		MainActivity activity = TestHost.connectInBackground(watch.device.getAddress());
		watch.frames.clear();
		return activity;
	}

	@Test
	public void watchLostDuringTransferShowsTransferInterrupted() throws Exception {
		final MainActivity activity = connectedInBackground();
		watch.holdData();
		upgrade(activity);
		waitFor(watch::holdingData);
		// The reconnect is refused, and then the ACL drop plus a second of looper time end the
		// transfer.
		watch.refuseConnect = true;
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch.device));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> shown(activity) instanceof TransferInterruptedFragment);
		// the watch, out of reach, refuses the reconnect
		waitFor(() -> BluetoothAutoConnectService.connectionManager.getState() == 0);
	}

	@Test
	public void bluetoothOffBeforeTheTransferSaysSoAndShowsTransferInterrupted() throws Exception {
		final MainActivity activity = connectedInBackground();
		Internet.updateServer.holdDownloads();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof FirmwareUpgradeFragment);
		// Bluetooth goes off while the download is held; once the download is released the
		// transfer cannot start, so the toast and the transfer-interrupted screen appear and no
		// 0x64 frame is sent.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Internet.updateServer.release();
		waitFor(() -> shown(activity) instanceof TransferInterruptedFragment);
		assertTrue(ShadowToast.showedToast("Please connect to orvane smart watch !!"));
		assertFalse(received(0x64));
	}

	@Test
	public void zipWithTheWrongCrcDoesNotGoToTheWatch() throws Exception {
		// A package whose CRC does not match stops at the download-interrupted screen before any
		// firmware frame is sent.
		Internet.updateServer.wrongCrc = true;
		final MainActivity activity = connected();
		upgrade(activity);
		waitFor(() -> shown(activity) instanceof DownloadInterruptedFragment);
		assertFalse(received(0x64));
	}
}
