/*
 * Keeps one RFCOMM client connection to a device and exchanges request/response frames over it.
 * connect() starts a ConnectThread that opens the socket. On success, connected() stores the
 * device in the paired-device preferences and hands the socket to a ConnectedThread. Every state
 * change goes through setState, which posts message what 1 to the UI handler with the new state in
 * arg1; the states used are 0 none, 2 connecting, 3 connected and 4 disabled. write() sends a
 * frame and polls for a reply, which processFrame checks by checksum, UID, status and length, and
 * which may store battery, firmware or busy data in preferences.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("ShowToast")
public class BluetoothConnectionService {
	/**
	 * Service-record UUID used for both the secure and the insecure socket in ConnectThread.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	public static ArrayList<String> messageLog = new ArrayList<String>();
	public Context context;
	BluetoothAdapter bluetoothAdapter;
	Handler uiHandler;
	ConnectThread connectThread;
	ConnectedThread connectedThread;
	/**
	 * Read and written under the service lock, except in ConnectedThread.write, which reads it
	 * before each send and stops once it is no longer 3.
	 */
	private int state;

	SharedPreferences devicePrefs;
	SharedPreferences.Editor devicePrefsEditor;
	private NotificationFrameBuilder frameBuilder;

	/**
	 * Final false, so ConnectThread always builds an insecure RFCOMM socket.
	 */
	public final boolean secureEnabled = false;

	public final int msgRetry = 11;
	public final int msgTimeout = 12;
	/**
	 * What codes handled by the ConnectedThread looper: 13 makes that thread sleep 200 ms, and 51
	 * closes both streams and the socket and then quits the looper.
	 */
	public final int msgStopWriting = 13;
	public final int msgCloseSocket = 51;

	/**
	 * Set by processFrame when a reply echoes the UID before the expected one. While it is true,
	 * write() stops resending and only waits for another reply.
	 */
	public boolean ackReceived = false;
	/**
	 * Reset to zero by each ConnectedThread constructor, so they count per connection.
	 */
	public int frameCount;
	public int errorCount;
	public int retryCount;
	/**
	 * Number of attempts in the current write(). It is reset at the start of each call and capped
	 * at 3.
	 */
	int sendCount = 0;
	boolean paused = false;

	/**
	 * Stores only the context. The adapter, UI handler and preference fields stay null, so
	 * connection methods need the two-argument constructor.
	 */
	public BluetoothConnectionService(Context context) {
		this.context = context;
	}

	public BluetoothConnectionService(Context context, Handler uiHandler) {
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.uiHandler = uiHandler;
		state = 0;

		// The same preference file the firmware fragments and the drawer adapter open. It holds
		// the device address and name, the connection flags and the data decoded from frames.
		devicePrefs = this.context.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		devicePrefsEditor = devicePrefs.edit();

		frameBuilder = new NotificationFrameBuilder(context);
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Synchronized so the stored state and the order of posted messages agree across the caller,
	 * connect threads and stop calls. The message carries -1 as arg2.
	 */
	public synchronized void setState(int intState) {
		Log.e("Connected cancel", "setstate 1");
		state = intState;
		Log.e("Connected cancel", "setstate 2");
		uiHandler.obtainMessage(1, intState, -1).sendToTarget();
		Log.e("Connected cancel", "setstate 3");
	}

	/**
	 * Runs on the ConnectThread after socket.connect() has succeeded. Only setState inside it
	 * takes the service lock.
	 */
	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		Log.d("BluetoothConnect", "Connected thread started");
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		// A connection that is still open is released before the new one replaces it.
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		String deviceName;
		// A null name, a single space or an empty name counts as unidentified.
		if (device.getName() == null)
			deviceName = "Unidentified Device";
		else if (device.getName().equalsIgnoreCase(" "))
			deviceName = "Unidentified Device";
		else if (device.getName().equalsIgnoreCase(""))
			deviceName = "Unidentified Device";
		else
			deviceName = device.getName();

		// A device whose real name is "Unidentified Device", in any case, also gets the default
		// name. For example, address AA:BB:CC:DD:EE:FF becomes "KW EEFF".
		if (deviceName.equalsIgnoreCase("Unidentified Device"))
			deviceName = buildDefaultName(device.getAddress().toString());

		devicePrefsEditor.putString("kairosBluetoothAddress", device.getAddress().toString());
		devicePrefsEditor.putString("kairosBluetoothName", deviceName);
		devicePrefsEditor.putBoolean("device_connected", true);
		// commit() writes synchronously, so readers see the new device before state 3 is posted.
		devicePrefsEditor.commit();

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		Log.d("BluetoothConnect", "In connected thread");

		Log.d("BluetoothConnect", "Sending Message to Handler");

		// State 3 is set only after the thread has started, and write() refuses to send before
		// then.
		setState(3); // connected
		Log.d("BluetoothConnect", "Connecting to:" + device);
	}

	/**
	 * Builds the name from the last two address characters and the two before the final separator.
	 * For "AA:BB:CC:DD:EE:FF", substring(12,14) gives "EE" and substring(15) gives "FF". The
	 * address needs at least 5 characters.
	 */
	public String buildDefaultName(String addr) {
		String last = addr.substring(addr.length()-2);
		String secondLast = addr.substring(addr.length()-5, addr.length()-3 );
		return "KW " + secondLast + last;
	}

	public synchronized void connect(BluetoothDevice device) {
		Log.d("BluetoothConnect", "connect thread started");

		// A pending attempt is cancelled only in state 2. An open connection in state 3 is not
		// closed here, but in connected() once the new attempt succeeds.
		if (state == 2) { // connecting

			Log.d("BluetoothConnect", "state is connecting");
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}

		// The failure flag is cleared for each new attempt before its thread starts, so a quick
		// failure that connectionFailed() reports is not overwritten.
		devicePrefsEditor.putBoolean("connection_fail_status", false);
		devicePrefsEditor.commit();
		Log.d("BluetoothConnect", "starting connect Thread");
		connectThread = new ConnectThread(device);
		connectThread.start();
		Log.d("BluetoothConnect", "connect Thread started");
		// connect() holds the service lock until this point. A ConnectThread that fails at once
		// waits at its lock check, so its state 0 is posted after this 2.
		setState(2); // connecting

	}

	/**
	 * Cancels any attempt and any open connection, then reports state 0.
	 */
	public synchronized void stop() {
		Log.d("BluetoothConnect", "stop");

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		setState(0); // none
	}

	/**
	 * Tears down the same way as stop(), but reports state 4 instead of 0.
	 */
	public synchronized void stopWithCode(int code) {
		Log.d("BluetoothConnect", "stop");

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		setState(4); // disabled
	}

	/**
	 * The flag stays true in preferences until the next connect() clears it. The UI reads it
	 * together with the state 0 message.
	 */
	private void connectionFailed() {
		Log.e("CONNECTIONFAILED", "CALLED");
		devicePrefsEditor.putBoolean("connection_fail_status", true);
		devicePrefsEditor.commit();
		setState(0); // none
		Log.e("CONNECTIONFAILED", "new value is :" + devicePrefs.getBoolean("connection_fail_status", false));
		
	}

	/**
	 * Takes the thread reference under the service lock but writes outside it. A long reply
	 * timeout therefore does not block connect() or stop(). Returns false unless the state is 3.
	 */
	public boolean write(byte[] buffer, long timeout) {
		Log.d("BluetoothConnect", "Write Called");
		ConnectedThread thread;
		synchronized (this) {
			if (state != 3) {
				return false;
			}
			thread = connectedThread;
		}
		return thread.write(buffer, timeout);
	}

	/**
	 * Opens the socket off the caller's thread and either hands it to connected() or reports a
	 * failure.
	 */
	class ConnectThread extends Thread {

		private BluetoothSocket socket;
		private final BluetoothDevice device;

		public ConnectThread(BluetoothDevice device) {
			Log.d("ConnectThread", " " + device);
			this.device = device;
			BluetoothSocket tmp = null;

			try {
				if (secureEnabled) {
					tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				} else {
					tmp = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
				}

			} catch (IOException e) {
				Log.e("BluetoothConnect", "create() failed", e);
			}
			socket = tmp;

			Log.d("BluetoothConnect", "Connect thread initiated construstor ::" + device + "::" + socket);
		}

		@Override
		public void run() {
			Log.d("BluetoothConnect", "...Connect thread started: ");
			setName("Connect thread");

			// Discovery is cancelled first because a running discovery slows down a connection
			// attempt.
			bluetoothAdapter.cancelDiscovery();
			try {
				Log.d("BluetoothConnect", "Connect thread initiated RUN::" + device + "::" + socket + " :: " + socket.isConnected());
				socket.connect();

			} catch (IOException e) {
				Log.d("BluetoothConnect", "Connection failed : " + e.getMessage(), e);

				// An attempt that a newer connect() replaced leaves the state to the newer one.
				synchronized (BluetoothConnectionService.this) {
					if (connectThread != null && connectThread != this)
						return;
				}
				// Sets the failure flag and state 0, closes the socket, and calls
				// BluetoothScanFragment.navigateTo(2). Any exception from that call is caught
				// together with the close errors.
				connectionFailed();
				try {
					socket.close();
					BluetoothScanFragment.navigateTo(2);
				} catch (IOException e1) {
					Log.d("BluetoothConnect", "unable to close() connection on failure", e1);
				} catch (Exception e1) {
					Log.d("BluetoothConnect", " Exception ", e1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The reference is cleared under the service lock before the hand-off, unless a newer
			// attempt holds it.
			synchronized (BluetoothConnectionService.this) {
				if (connectThread == this)
					connectThread = null;
			}

			// After a failure the socket has been closed, so only a successful connect reaches
			// connected().
			if (socket.isConnected()) {
				connected(socket, device);
			}

		}

		/**
		 * Closing the socket from another thread makes a blocking connect() in run() throw
		 * IOException, which ends the attempt.
		 */
		public void cancel() {

			try {
				socket.close();
			} catch (IOException e) {
				Log.e("BluetoothConnect", "close() of server failed", e);
			}
		}
	}

	/**
	 * Owns an open socket. write() carries out one request/response exchange, and a looper on this
	 * thread performs the delayed close requested by cancel().
	 */
	class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		/**
		 * Created in run() on this thread and read by cancel() from other threads, hence volatile.
		 */
		private volatile Handler connectedHandler;
		/**
		 * Set by cancel(). It is checked by run() when the handler is created and by write()
		 * before each send.
		 */
		private volatile boolean socketClosed = false;

		public ConnectedThread(BluetoothSocket socket) {
			Log.d("BluetoothConnect", "Connected thread object created");
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			frameCount = 0;
			errorCount = 0;
			retryCount = 0;

			// If getting either stream throws, the corresponding field stays null.
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();

			} catch (IOException e) {
				Log.e("BluetoothConnect", "temp sockets not created", e);
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
			Log.d("BluetoothConnect", "" + inputStream);
			Log.d("BluetoothConnect", "" + outputStream);

		}

		@Override
		public void run() {

			Log.d("BluetoothConnect", "BEGIN mConnectedThread RUN");
			// prepare() binds the Handler created below to this thread. loop() then blocks until
			// msgCloseSocket quits it.
			Looper.prepare();

			connectedHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case msgStopWriting:
						Log.d("Listen Thread", "STOP_WRITING on mConnectedThreadHandler");
						try {
							Log.d("Listen Thread", "STOP_WRITING 200 sleep going");
							Thread.sleep(200);

						} catch (InterruptedException e) {
							Log.d("Listen Thread", "STOP_WRITING 200 sleep error:" + e);
						}
						break;
					case msgCloseSocket:
						try {
							Log.d("Connected cancel", "called handler and socket close");
							inputStream.close();
							outputStream.close();
							if (socket.isConnected())
								socket.close();
						} catch (IOException e) {
							Log.d("Listen Thread", "CLOSE_SOCKET error:" + e);
						}
						// The connection is over, so the looper quits and run() ends.
						Looper.myLooper().quit();
						break;

					}
				}
			};
			// A cancel() that came before the handler existed closes the socket now.
			if (socketClosed)
				connectedHandler.sendEmptyMessageDelayed(msgCloseSocket, 1000);

			Looper.loop();
			Log.d("BluetoothConnect", "ConnectedThread run method");

		}

		/**
		 * Expects the frame layout [0] checksum, [1] echoed UID, [2] total length, [3] status
		 * 0x01, [4] frame flag, [5..] payload. Returns true only when all header checks pass. The
		 * UID comes from default preference FRAME_UID (default 1), and the reply must carry UID-1;
		 * with a saved UID of 5, byte 1 must be 4.
		 */
		public boolean processFrame(final byte[] buffer, int callCount,int trueCount) {

			boolean fileframe_sent = false;
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			int UID = defaultPrefs.getInt("FRAME_UID", 1);

			Log.e("notificaiton call and true counter are:", callCount + ":" + trueCount);
			if (buffer[0] != computeChecksum(buffer)) {
				System.out.println("0 checksome : error" + callCount);
			} else {
				// A UID byte of 126 is rewritten to 0 in the caller's buffer, so it matches only a
				// saved UID of 1. The checksum has already been checked by then.
				if (buffer[1] == 126) { // acknowledgement
					System.out.println("acknoledgement is:" + buffer[1]);
					buffer[1] = (byte) 0;
				}
				if (buffer[1] == UID - 1) {
					if (buffer[3] == 0x01) {
						// The length byte must equal the array length, so a frame with extra or
						// missing bytes is rejected.
						if (buffer[2] == (byte) buffer.length) {
							final byte frameFlag = buffer[4];
							if (frameFlag == 101) {
								fileframe_sent = true;
							} else if (frameFlag == 104) { // battery status
								try {

									System.out.println("4 Battery status frame");
									Log.e("Battery status", "" + buffer[5]);

									SharedPreferences.Editor prefs = context
											.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE)
											.edit();

									prefs.putInt("battery_status_check", buffer[5]);
									prefs.commit();
								} catch (ArrayIndexOutOfBoundsException ex) {
									return false;
								}
							} else if (frameFlag == 105) { // firmware version
 
								try {
									System.out.println("4 Firmware Version Available");
									Log.e("firmware", "Firmware Update Available = " + buffer[5] + " - " + buffer[6] + "." + buffer[7]);

									SharedPreferences.Editor prefs = context
											.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE).edit();
									SharedPreferences sp = context.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);

									prefs.putInt("version_major", buffer[6]);
									prefs.putInt("version_minor", buffer[7]);
									prefs.putInt("version_bootloader_major", buffer[8]);
									prefs.putInt("version_bootloader_minor", buffer[9]);
									prefs.putInt("version_fsfw_major", buffer[10]);
									prefs.putInt("version_fsfw_minor", buffer[11]);
									prefs.putInt("version_firmware_major", buffer[12]);
									prefs.putInt("version_firmware_minor", buffer[13]);

									Log.w("firmware", "Firmware start frame response ");
									Log.w("firmware", "VERSION_MAJOR_RESPONSE:" + buffer[6] + ",\tVERSION_MINOR_RESPONSE:" + buffer[7]);
									Log.w("firmware", "VERSION_BOOTLOADER_MAJOR:" + buffer[8] + ",\tVERSION_BOOTLOADER_MINOR:" + buffer[9]);
									Log.w("firmware", "VERSION_FSFW_MAJOR:" + buffer[10] + ",\tVERSION_FSFW_MINOR:" + buffer[11]);
									Log.w("firmware", "VERSION_FIRMWARE_MAJOR:" + buffer[12] + ",\tVERSION_FIRMWARE_MINOR:" + buffer[13]);

									
									// When app_version is 1, the type byte is mapped: 21 becomes
									// 51, 1 becomes 52, and anything else becomes 53. Otherwise
									// the raw byte is stored. A frame shorter than 14 bytes throws
									// before commit(), so none of its versions are saved.
									if(sp.getInt("app_version", 0)==1)
									{
										if(buffer[5] == 21) prefs.putInt("version_type", 51);
										else if (buffer[5] == 1) prefs.putInt("version_type", 52);
										else prefs.putInt("version_type", 53);
									}
									else
										prefs.putInt("version_type", buffer[5]);
									prefs.commit();
								} catch (ArrayIndexOutOfBoundsException ex) {
									return false;
								}
							} else if (frameFlag == 112) { // bluetooth connection check
								try {
									Log.d("Connect Bluetooth chec byte", "WE ARE IN");
									SharedPreferences.Editor prefs = context
											.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE).edit();
									SharedPreferences sp = context.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);

									// Stores payload byte 5 as the busy flag. A short frame
									// returns false without saving anything.
									prefs.putInt("bluetooth_connection_busy", buffer[5]);
									prefs.commit();
									Log.d("Coonect the value of connection is", sp.getInt("bluetooth_connection_busy", 1) + "");
								} catch (ArrayIndexOutOfBoundsException ex) {
									return false;
								}
							}
							// every well-formed frame counts as a positive response
							fileframe_sent = true;
						} else {
							System.out.println("2 length error: " + callCount);
						}
					} else {
						// ACK error
						System.out.println("3 ACK error: " + callCount);
					}
				} else {
					// A reply to the previous frame (UID-2) is not a positive response, but it
					// stops write() from sending again.
					if (buffer[1] == UID - 2) {
						ackReceived = true;
					}
					System.out.println("1 uid error:" + "Received uid is::" + buffer[1] + " Saved UID :" + (UID - 1) + "call is: " + callCount);
				}

			}

			return fileframe_sent;
		}

		/**
		 * XORs bytes 1 to the end, and byte 0 must equal the result. For {c, 0x02, 0x05, 0x01,
		 * 0x65}, 0x02^0x05^0x01^0x65 = 0x63, so c must be 0x63. A one-byte array yields 0.
		 */
		public byte computeChecksum(byte[] msg) {

			DebugLog.log("input string is", msg + "");
			byte returnVal = 0;
			for (int i = 1; i < msg.length; i++) {
				returnVal ^= msg[i];
			}

			return returnVal;

		}

		/**
		 * Makes up to 3 attempts. Each attempt sends unless an ack was seen, then polls
		 * available() until the timeout. With a 500 ms timeout and no reply, the frame is sent
		 * three times over about 1.5 s and false is returned.
		 */
		public synchronized boolean write(byte[] buffer, long timeout) {
			try {
				
				Log.d("BluetoothConnect", "Connected Thread write");
				sendCount = 0;
				// Replies are read in one call of up to 64 bytes. A reply split across reads fails
				// the length check below.
				byte[] inData = new byte[64]; 
				boolean fileframe_sent = false;
				ackReceived = false;

				do {
					DebugLog.log("firmware file", "sending..." + sendCount);
					fileframe_sent = false;
					if (!ackReceived) {
						DebugLog.log("Write function", (sendCount + 1) + " : writed called : " + buffer.length);
						if (socket.isConnected() && state == 3) {
							// The flag is cleared as it is consumed, so one cancel() refuses only
							// one write() call.
							if (socketClosed) {
								DebugLog.log("Write function", "isSocketClosed = true breaking");
								socketClosed = false;
								return false;
							}
							outputStream.write(buffer);

						} else {
							return false;
						}
					}

					// Counted even when the send was skipped because of an ack, so waits after an
					// ack still use up attempts.
					sendCount++;

					long start = System.currentTimeMillis();
					// wait for a response until the timeout expires
					while (true) {
						// The timeout runs per attempt, measured from after the write.
						if (!(System.currentTimeMillis() - start < timeout))
							break;
						if (socket.isConnected()) {
							 if (inputStream.available()>0) {
								DebugLog.d("firmware file", "available call Time : " + ((System.currentTimeMillis() - start)));
								int readBytes;

								DebugLog.d("firmware file", "Incoming Time : " + ((System.currentTimeMillis() - start)));
								if (socket.isConnected()) {
									DebugLog.d("firmware file", "isconnected call Time : " + ((System.currentTimeMillis() - start)));
									readBytes = inputStream.read(inData); // reading
																			// from
																			// input
																			// stream
									DebugLog.d("firmware file", "read call Time : " + ((System.currentTimeMillis() - start)));
									DebugLog.d("firmware file", "Reading Time : " + ((System.currentTimeMillis() - start)));
									DebugLog.d("firmware file", "log Time : " + ((System.currentTimeMillis() - start)));
									
									// The read count must equal the frame's own length byte.
									// Otherwise the reply is dropped and the attempt counts as
									// negative.
									if (readBytes == inData[2]) {

										byte[] totalRead = new byte[readBytes];

										DebugLog.d("firmware file", "computation Time : " + ((System.currentTimeMillis() - start)));
										System.arraycopy(inData, 0, totalRead, 0, totalRead.length);
										DebugLog.d("firmware file", "array copy Time : " + ((System.currentTimeMillis() - start)));

										if (processFrame(totalRead, 0, 0)) {
											fileframe_sent = true;
											Log.d("Write function", "FRAME positive RESPONSE RECEIVED");
										} else {
											Log.d("Write function", "FRAME Negative RESPONSE RECEIVED");
										}
									}
								} else {
									return false;
								}
								// The wait ends after the first read whether or not the frame was
								// accepted, so a rejected reply moves straight to the next
								// attempt.
								break;
							}
						}

						else {
							return false;
						}
					}

					DebugLog.d("firmware file", "Time in loop : " + ((System.currentTimeMillis() - start)));

					// A positive reply stops the loop. Otherwise the frame is resent until
					// sendCount reaches 3.
					if (fileframe_sent) {
						
						break;
					}

				} while (sendCount < 3);
				Log.d("Write function", "FRAME SENDING COMELETED WITH LOOP");
				return fileframe_sent;
			} catch (IOException e) {
				// An I/O error on the streams ends the exchange with false.
				Log.e("BluetoothConnect", "Exception during write", e);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
		
		/**
		 * The socket is closed 1 s later on this thread's looper, but socketClosed is set at once
		 * so the next write() on this connection returns false. Before run() has made the
		 * handler, run() schedules the close itself.
		 */
		public void cancel() {
			Log.d("Connected cancel", "called");

			socketClosed = true;
			Handler handler = connectedHandler;
			if (handler != null)
				handler.sendEmptyMessageDelayed(msgCloseSocket, 1000);

		}
	}
}
