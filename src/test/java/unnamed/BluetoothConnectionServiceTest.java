/*
 * Checks BluetoothConnectionService under Robolectric, with the Watch.Link shadow acting as the
 * watch end of the socket. Frame parsing is driven straight through ConnectedThread.processFrame
 * with frames from reply, and the results are read back from the kairosPairedDevice preferences.
 * Link tests go through connect, getState, write and stop against a watch from Watch.pair. create
 * gives every test a fresh service on the main looper and an enabled adapter. Socket closes after
 * a cancel are delayed on that looper, so tests that check them idle it through closeDue inside
 * waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestHost.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import host.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Watch.Link.class)
public class BluetoothConnectionServiceTest {
	Context app;
	BluetoothConnectionService service;
	SharedPreferences paired;

	@Before
	public void create() {
		app = RuntimeEnvironment.getApplication();
		service = new BluetoothConnectionService(app, new Handler(Looper.getMainLooper()));
		paired = app.getSharedPreferences("kairosPairedDevice", 0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** A reply frame with its checksum; FRAME_UID is 1, so the expected uid is 0. */
	private static byte[] reply(int... bytes) {
		// frame[0] starts at zero and becomes the XOR of all later bytes; reply(0, 5, 1, 101)
		// gives {97, 0, 5, 1, 101} since 0^5^1^101 = 97.
		byte[] frame = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++)
			frame[i + 1] = (byte) bytes[i];
		for (int i = 1; i < frame.length; i++)
			frame[0] ^= frame[i];
		return frame;
	}

	private boolean process(byte[] frame) throws Exception {
		// Each call uses a new unconnected socket, so processFrame runs without a link and only
		// its result and the preferences it stores are seen.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		return service.new ConnectedThread(device.createInsecureRfcommSocketToServiceRecord(UUID.randomUUID()))
				.processFrame(frame, 0, 0);
	}

	@Test
	public void processFrameChecksHeader() throws Exception {
		// The first byte may be 0 or 126, the second must equal the whole frame length and the
		// third is 1; each refused case below breaks one of these or the checksum.
		assertTrue(process(reply(0, 5, 1, 101)));
		assertTrue(process(reply(126, 5, 1, 101)));
		byte[] badChecksum = reply(0, 5, 1, 101);
		badChecksum[0] ^= 1;
		assertFalse(process(badChecksum));
		assertFalse(process(reply(5, 5, 1, 101)));
		assertFalse(process(reply(0, 6, 1, 101)));
		assertFalse(process(reply(0, 5, 2, 101)));
	}

	@Test
	public void processFrameStoresFlagBytes() throws Exception {
		// Id 104 stores its one payload byte as battery_status_check, and id 112 stores it as
		// bluetooth_connection_busy.
		assertTrue(process(reply(0, 6, 1, 104, 1)));
		assertEquals(1, paired.getInt("battery_status_check", 0));
		assertTrue(process(reply(0, 6, 1, 112, 3)));
		assertEquals(3, paired.getInt("bluetooth_connection_busy", 0));
		// Id 105 carries nine bytes, so the length is 14: 21, 2 and 3 become type, major and
		// minor, the fifth byte becomes version_bootloader_minor and the last becomes
		// version_firmware_minor.
		assertTrue(process(reply(0, 14, 1, 105, 21, 2, 3, 4, 5, 6, 7, 8, 9)));
		assertEquals(21, paired.getInt("version_type", 0));
		assertEquals(2, paired.getInt("version_major", 0));
		assertEquals(3, paired.getInt("version_minor", 0));
		assertEquals(5, paired.getInt("version_bootloader_minor", 0));
		assertEquals(9, paired.getInt("version_firmware_minor", 0));
		// With app_version 1 stored, the same frame stores version_type 51 instead of the 21 it
		// carries.
		paired.edit().putInt("app_version", 1).commit();
		assertTrue(process(reply(0, 14, 1, 105, 21, 2, 3, 4, 5, 6, 7, 8, 9)));
		assertEquals(51, paired.getInt("version_type", 0));
		assertFalse(process(reply(0, 5, 1, 104)));
		assertFalse(process(reply(0, 5, 1, 105)));
	}

	@Test
	public void writeTriesThreeTimesAndStopsAtTheFirstAcceptedReply() throws Exception {
		Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		service.connect(watch.device);
		// connect returns before the link is up, so the write waits until getState reports 3.
		waitFor(() -> service.getState() == 3);
		assertTrue(service.write(new NotificationFrameBuilder(app).buildStatusFrame(), 500));
		assertEquals(1, watch.frames.size());
		// A hand-built frame with 50 in the uid byte and its own checksum; no reply to it is
		// accepted, so write sends it three times and returns false, making 1 + 3 = 4 frames.
		byte[] otherUid = { 0, 50, 4, 0x66 };
		otherUid[0] = (byte) (50 ^ 4 ^ 0x66);
		assertFalse(service.write(otherUid, 500));
		assertEquals(4, watch.frames.size());
	}

	@Test
	public void defaultNameIsBuiltFromTheAddress() {
		// The name is built as KW plus the last two octets with the colon removed.
		assertEquals("KW ABCD", service.buildDefaultName("00:11:22:33:AB:CD"));
	}

	/** Lets the delayed socket close of a cancelled connection come due. */
	private static void closeDue() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void cancelBeforeTheConnectionRunsStillClosesIt() throws Exception {
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.connect();
		BluetoothConnectionService.ConnectedThread thread = service.new ConnectedThread(socket);
		// cancel comes before start on an already connected socket, and the started thread must
		// still close it.
		thread.cancel();
		thread.start();
		waitFor(() -> {
			closeDue();
			return !socket.isConnected();
		});
	}

	@Test
	public void reconnectAfterStopWritesAtOnce() throws Exception {
		Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		service.connect(watch.device);
		waitFor(() -> service.getState() == 3);
		service.stop();
		service.connect(watch.device);
		waitFor(() -> service.getState() == 3);
		assertTrue(service.write(new NotificationFrameBuilder(app).buildStatusFrame(), 500));
	}

	@Test
	public void secondConnectWhileConnectingKeepsTheNewAttempt() throws Exception {
		Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		// holdConnect blocks the fake socket's connect, which keeps the first attempt in progress
		// when connect is called a second time.
		watch.holdConnect = true;
		service.connect(watch.device);
		Thread first = service.connectThread;
		service.connect(watch.device);
		first.join(5000);
		// The replaced attempt ends without counting as a failure: state stays 2 and
		// connection_fail_status reads false despite the true default, so false was written.
		assertEquals(2, service.getState());
		assertNotNull(service.connectThread);
		assertFalse(paired.getBoolean("connection_fail_status", true));
		shadowOf(watch.socket).unblockConnect();
		waitFor(() -> service.getState() == 3);
	}

	@Test
	public void connectingAgainReleasesTheOpenConnection() throws Exception {
		Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		service.connect(watch.device);
		waitFor(() -> service.getState() == 3);
		BluetoothSocket first = watch.socket;
		service.connect(watch.device);
		// watch.socket tracks the latest connection, so a new value means the second connect
		// opened its own socket.
		waitFor(() -> watch.socket != first && service.getState() == 3);
		waitFor(() -> {
			closeDue();
			return !first.isConnected();
		});
	}
}
