/*
 * Stand-in for the Kairos watch, a Bluetooth device these machines lack: a paired device named
 * like "KW 1A2B", class 1796, whose RFCOMM socket a thread answers frame by frame as the app's
 * BluetoothConnectionService.processFrame expects. It keeps the frames and texts it was sent.
 * Its inner shadow of BluetoothDevice lets it find the socket the app opens.
 */
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class Watch {
	static final List<Watch> watches = Collections.synchronizedList(new ArrayList<Watch>());

	public final BluetoothDevice device;
	/** type, application major, minor, bootloader, fsfw and firmware major-minor pairs */
	public volatile byte[] versions = { 21, 1, 0, 1, 0, 1, 0, 1, 0 };
	public volatile boolean batteryLow;
	public volatile boolean refuseConnect;
	public volatile boolean holdConnect;
	public volatile int connects;
	/** While held, data frames wait for their answer until answerData() is called. */
	private final Semaphore dataAnswers = new Semaphore(Integer.MAX_VALUE);
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
	public volatile BluetoothSocket socket;

	private byte[] firmwareFrame;
	private byte[] firmware;
	private int received;

	/** Makes a watch with the given address and pairs it with the phone, Bluetooth on. */
	public static Watch pair(String address, String name) {
		Watch watch = new Watch(address, name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(watch.device);
		shadowOf(adapter).setBondedDevices(bonded);
		shadowOf(watch.device).setBondState(BluetoothDevice.BOND_BONDED);
		return watch;
	}

	public Watch(String address, String name) {
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(1796));
		synchronized (watches) {
			for (int i = watches.size() - 1; i >= 0; i--)
				if (watches.get(i).device.getAddress().equals(address))
					watches.remove(i);
			watches.add(this);
		}
	}

	/** The texts of the notification frames, in the order they came. */
	public String allText() {
		StringBuilder all = new StringBuilder();
		synchronized (texts) {
			for (String text : texts)
				all.append(text);
		}
		return all.toString();
	}

	public void holdData() {
		dataAnswers.drainPermits();
	}

	/** True while a data frame the watch has read waits for answerData(). */
	public boolean holdingData() {
		return dataAnswers.hasQueuedThreads();
	}

	public void answerData() {
		dataAnswers.drainPermits();
		dataAnswers.release(Integer.MAX_VALUE);
	}

	void attach(final BluetoothSocket newSocket) {
		socket = newSocket;
		connects++;
		if (holdConnect)
			shadowOf(newSocket).blockConnect();
		if (refuseConnect) {
			// like a watch that does not answer the page: the connect fails after a while
			shadowOf(newSocket).setConnectException(new IOException("watch refused the connection"));
			shadowOf(newSocket).blockConnect();
			Thread refusal = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
						newSocket.close();
					} catch (Exception e) {
						// closed already
					}
				}
			};
			refusal.setDaemon(true);
			refusal.start();
			return;
		}
		Thread thread = new Thread("watch " + device.getAddress()) {
			@Override
			public void run() {
				serve(newSocket);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(BluetoothSocket socket) {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		long start = System.currentTimeMillis();
		try {
			while (!socket.isConnected()) {
				if (System.currentTimeMillis() - start > 30000)
					return;
				Thread.sleep(5);
			}
			while (socket.isConnected()) {
				if (in.available() < 4) {
					Thread.sleep(2);
					continue;
				}
				byte[] header = new byte[4];
				readFully(in, header, 0);
				int length = header[3] == 0x65 ? 4 + Math.min(littleEndian(firmwareFrame, 4), firmware.length - received)
						: header[2] & 0xFF;
				byte[] frame = new byte[length];
				System.arraycopy(header, 0, frame, 0, 4);
				readFully(in, frame, 4);
				if (frame[3] == 0x65) {
					dataAnswers.acquireUninterruptibly();
					dataAnswers.release();
				}
				byte[] reply = answer(frame);
				if (reply != null) {
					reply[0] = checksum(reply);
					out.write(reply);
					out.flush();
				}
			}
		} catch (Exception e) {
			// the app closed the link
		}
	}

	private static void readFully(InputStream in, byte[] buffer, int offset) throws IOException, InterruptedException {
		while (offset < buffer.length) {
			if (in.available() == 0) {
				Thread.sleep(1);
				continue;
			}
			offset += in.read(buffer, offset, buffer.length - offset);
		}
	}

	/** The reply to one frame, or null for a frame whose checksum is wrong. */
	byte[] answer(byte[] frame) {
		if (frame[0] != checksum(frame))
			return null;
		frames.add(frame);
		switch (frame[3]) {
		case 0x66:
			return versionReply(frame);
		case 0x69:
			return batteryLow ? new byte[] { 0, frame[1], 6, 1, 104, 1 } : versionReply(frame);
		case 0x64:
			firmwareFrame = frame;
			firmware = new byte[littleEndian(frame, 13)];
			received = 0;
			break;
		case 0x65:
			System.arraycopy(frame, 4, firmware, received, frame.length - 4);
			received += frame.length - 4;
			if (received == firmware.length)
				install();
			break;
		case 0x02:
			texts.add(new String(frame, 4, frame.length - 4, StandardCharsets.UTF_8));
			break;
		}
		return new byte[] { 0, frame[1], 5, 1, 101 };
	}

	private byte[] versionReply(byte[] frame) {
		byte[] reply = new byte[14];
		reply[1] = frame[1];
		reply[2] = 14;
		reply[3] = 1;
		reply[4] = 105;
		System.arraycopy(versions, 0, reply, 5, 9);
		return reply;
	}

	/** Takes the new versions of the parts the firmware frame flags, when the CRC matches. */
	private void install() {
		CRC32 crc = new CRC32();
		crc.update(firmware);
		if ((int) crc.getValue() != littleEndian(firmwareFrame, 17))
			return;
		byte[] updated = versions.clone();
		int parts = firmwareFrame[12];
		takeVersion(updated, 1, 21, true);
		takeVersion(updated, 3, 31, (parts & 1) != 0);
		takeVersion(updated, 5, 41, (parts & 2) != 0);
		takeVersion(updated, 7, 51, (parts & 4) != 0);
		versions = updated;
	}

	private void takeVersion(byte[] updated, int at, int from, boolean flagged) {
		if (flagged && firmwareFrame[from] != (byte) 0xFF) {
			updated[at] = firmwareFrame[from];
			updated[at + 1] = firmwareFrame[from + 1];
		}
	}

	static int littleEndian(byte[] frame, int at) {
		return (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8 | (frame[at + 2] & 0xFF) << 16 | (frame[at + 3] & 0xFF) << 24;
	}

	static byte checksum(byte[] frame) {
		byte sum = 0;
		for (int i = 1; i < frame.length; i++)
			sum ^= frame[i];
		return sum;
	}

	/** Lets the watch with the device's address answer the socket the app opens to it. */
	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
			synchronized (watches) {
				for (Watch watch : watches)
					if (watch.device.getAddress().equals(realDevice.getAddress()))
						watch.attach(socket);
			}
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
	}
}
