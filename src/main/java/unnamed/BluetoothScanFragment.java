/*
 * Lists bonded and newly discovered watch-class Bluetooth devices, runs discovery, and starts a
 * connection when the user picks a row. Static fields hold the current activity context, an
 * attached flag, the shared preferences and editor, and the auto-connect service. These let the
 * static connectionHandler and navigateTo swap the content frame between the disconnected, scan,
 * connecting and connected screens without an instance. Connection state messages reach
 * connectionHandler, which writes flags to the paired-device preferences and then navigates. An
 * instance's onCreate must run before any static helper, because it fills the preference fields
 * those helpers read. onResume registers scanReceiver and onPause unregisters it.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarex.kairoswatches.R;
import com.rallarex.kairoswatches.dailougActivity;
import com.rallarex.services.BluetoothAutoConnectService;

import java.util.ArrayList;
import java.util.Set;

/**
 * Both list adapters receive this instance as their ItemClickCallback, and onItemClick reads the
 * name and address from the clicked row's two text views.
 */
public class BluetoothScanFragment extends Fragment implements ItemClickCallback {
	private BluetoothAdapter adapter;
	/**
	 * True between onResume and onPause. onDestroy uses it to decide whether the receiver still
	 * has to be unregistered.
	 */
	boolean resumed;
	/**
	 * Display name reused by refreshPairedDevices and scanReceiver. A null, empty or single-space
	 * device name becomes "Unidentified Device".
	 */
	String deviceName;
	// Tag for Log
	private static final String TAG = "Scan Fragment";
	/**
	 * Static and shared by every instance. It is set in onAttach and onResume and cleared in
	 * onDetach, and navigateTo does nothing while it is false.
	 */
	private static boolean attached;

	/**
	 * Backs pairedAdapter and is changed in place before notifyDataSetChanged, so it must not be
	 * reassigned after onCreateView.
	 */
	private ArrayList<DeviceItem> pairedDevices;
	/**
	 * Backs newDevicesAdapter. It is cleared at the start of each discovery and filled by
	 * scanReceiver.
	 */
	private ArrayList<DeviceItem> newDevices;
	/**
	 * Set by handler message 4, by connectTo and by onActivityResult. It is used in the connected
	 * and connecting toasts.
	 */
	public static String connectedDeviceName = "";

	TextView pairedTitle;
	TextView newTitle;
	ProgressBar progressBar;
	TextView scanningMessage;
	ListView pairedList;
	ListView newList;
	Button scanButton;
	Boolean bluetoothType;
	private DeviceListAdapter pairedAdapter;
	private DeviceListAdapter newDevicesAdapter;
	/**
	 * These static preferences and the editor are assigned in onCreate. The static helpers and the
	 * handler read them, so they fail if no instance has been created yet.
	 */
	public static SharedPreferences pairedPrefs;
	public static SharedPreferences defaultPrefs;
	public static SharedPreferences.Editor prefsEditor;
	/**
	 * Singleton whose connectionManager field is replaced by connectTo and onActivityResult, and
	 * whose state is read by checkConnectionState and startScan.
	 */
	public static BluetoothAutoConnectService autoConnectService;
	/**
	 * Key of the extras read from the result of request 1 in onActivityResult.
	 */
	public static String deviceAddressKey = "device_address";
	public static String deviceNameKey = "device_name";
	Set<BluetoothDevice> bondedDevices;
	/**
	 * Only the height of these params is copied onto the paired list.
	 */
	RelativeLayout.LayoutParams listLayoutParams;
	/**
	 * Cast to Activity to reach the fragment manager. It is set in onCreate, onAttach and onResume
	 * and cleared in onDetach.
	 */
	public static Context context;
	public static boolean scanStarted = false;
	static BluetoothAdapter defaultAdapter;
	static NotificationFrameBuilder frameBuilder;
	/**
	 * Display size in pixels. refreshPairedDevices uses the width to cap the paired list height.
	 */
	int screenWidth, screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Bluetooth Scan Fragment", " : Oncreate ");
		// Assigned here because checkConnectionState, called at the end of onCreate, casts it to
		// Activity.
		context = getActivity();
		resumed = false;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
				getActivity());
		pairedPrefs = getActivity().getSharedPreferences(
				"kairosPairedDevice", Context.MODE_PRIVATE);
		prefsEditor = pairedPrefs.edit();
		// Writes 5 to fragment_status. The handler writes the same value when a connection drops.
		prefsEditor.putInt("fragment_status", 5);
		prefsEditor.commit();
		frameBuilder = new NotificationFrameBuilder(context);
		bluetoothType = pairedPrefs.getBoolean("Bluetooth_type", false);
		pairedDevices = new ArrayList<DeviceItem>();
		newDevices = new ArrayList<DeviceItem>();
		defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		autoConnectService = BluetoothAutoConnectService.getInstance();
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Runs before any view exists, so it can only replace this fragment with another screen.
		checkConnectionState();
		getActivity().getActionBar().setTitle("Vantor");
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public BluetoothScanFragment() {

	}

	/***
	 * Show Toast message on screen
	 */
	public static void showToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	// Requests the watch firmware version, retrying up to three times until the frame is sent
	public static void checkFirmwareUpgrade() {
		// firmware_status holds the result of the last sendLongFrame call and ends the loop once
		// it is true.
		boolean firmware_status = false;
		int attempt = 0;
		do {
			NotificationFrameBuilder framebuilder = new NotificationFrameBuilder(
					context);
			// The stored version_major, version_minor and version_type are reset to 0 before each
			// send. The comparisons below read them after sendLongFrame returns.
			prefsEditor.putInt("version_major", 0);
			prefsEditor.putInt("version_minor", 0);
			prefsEditor.putInt("version_type", 0);
			prefsEditor.commit();
			byte[] controlFrame = framebuilder.buildControlFrame();
			Log.d("firmware file", "Firmware version Frame Sent:" + attempt);
			firmware_status = BluetoothConnectedFragment
					.sendLongFrame(controlFrame);

			// The loop repeats while the send fails and attempt is at most 2. After the third
			// failed send attempt is 3, so there are at most three sends.
			attempt = attempt + 1;
			Log.d("Firmware upgrade status", "" + firmware_status
					+ " : version_major : "
					+ pairedPrefs.getInt("updated_version_major", 0)
					+ "   "
					+ pairedPrefs.getInt(
					"version_major", 0)
					+ " version_minor : "
					+ pairedPrefs.getInt("updated_version_minor", 0)
					+ "   "
					+ pairedPrefs.getInt(
					"version_minor", 0)
					+ " version_type : "
					+ pairedPrefs.getInt("updated_version_type", 0)
					+ "   "
					+ pairedPrefs.getInt(
					"version_type", 0));

			// The result dialog only appears when the send succeeded and firmware_updated was set.
			// The flag is cleared first, so each update is reported once.
			if (firmware_status
					&& pairedPrefs
					.getBoolean("firmware_updated",
							false)) {
				prefsEditor
						.putBoolean("firmware_updated", false);
				prefsEditor.commit();
				// Success requires app_version 2 and all three updated_* values matching the
				// stored ones. For example, updated 3.1 type 0 against stored 3.1 type 0 opens the
				// success dialog with new_version "3.1".
				if (pairedPrefs.getInt("app_version",
						1) == 2
						&& (pairedPrefs
						.getInt("updated_version_major", 0) == pairedPrefs
						.getInt("version_major", 0))
						&& (pairedPrefs
						.getInt("updated_version_minor", 0) == pairedPrefs
						.getInt("version_minor", 0))
						&& (pairedPrefs
						.getInt("updated_version_type", 0) == pairedPrefs
						.getInt("version_type", 0))) {
					Toast.makeText(
							context,
							"Vantor Firmware has been upgraded Successfully !!",
							Toast.LENGTH_LONG).show();
					Intent confirmationIntent = new Intent(context,
							dailougActivity.class);
					confirmationIntent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					confirmationIntent.putExtra("success_check", true);
					confirmationIntent.putExtra("bluetooth_connection_busy",
							1);
					confirmationIntent.putExtra(
							"new_version",
							pairedPrefs.getInt("updated_version_major", 0)
									+ "."
									+ pairedPrefs.getInt(
									"updated_version_minor", 0));
					confirmationIntent.putExtra(
							"app_version",
							pairedPrefs.getInt("app_version",
									1));
					context.startActivity(confirmationIntent);
				} else {
					// Second success path: app_version 1 with both stored major and minor equal to
					// 0. Any other combination shows the failure toast and dialog.
					if (pairedPrefs.getInt("app_version",
							1) == 1
							&& pairedPrefs.getInt("version_major",
							0) == 0
							&& pairedPrefs
							.getInt("version_minor", 0) == 0) {
						Toast.makeText(
								context,
								"Vantor Firmware has been upgraded Successfully !!",
								Toast.LENGTH_LONG).show();
						Intent confirmationIntent = new Intent(context,
								dailougActivity.class);
						confirmationIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						confirmationIntent.putExtra("success_check", true);
						confirmationIntent
								.putExtra("bluetooth_connection_busy",
										1);
						confirmationIntent
								.putExtra(
										"new_version",
										pairedPrefs.getInt(
												"updated_version_major", 0)
												+ "."
												+ pairedPrefs.getInt(
												"updated_version_minor",
												0));
						confirmationIntent
								.putExtra(
										"app_version",
										pairedPrefs.getInt(
												"app_version",
												1));
						context.startActivity(confirmationIntent);
					} else {
						Toast.makeText(context,
								"Vantor Firmware upgrade failed !! ",
								Toast.LENGTH_LONG).show();
						Intent confirmationIntent = new Intent(context,
								dailougActivity.class);
						confirmationIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						confirmationIntent.putExtra("success_check", false);
						confirmationIntent.putExtra(
								"bluetooth_connection_busy",
								1);
						confirmationIntent.putExtra("update_version", "");
						context.startActivity(confirmationIntent);
					}
				}
				// Leaves the retry loop after reporting. A successful send without the flag also
				// ends the loop, through the loop condition.
				break;
			}

		} while (!firmware_status && attempt <= 2);
	}

	/**
	 * The four show methods replace content_frame and add to the back stack.
	 * commitAllowingStateLoss lets them run from the handler after the activity has saved its
	 * state. Each needs a non-null context.
	 */
	public static void showConnectedFragment() {
		BluetoothConnectedFragment connectedFragment = new BluetoothConnectedFragment();
		FragmentTransaction transaction = ((Activity) context)
				.getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, connectedFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Opens the connecting screen, used for connection state 2 and after a connect request.
	 */
	public static void showConnectingFragment() {
		BluetoothConnectingFragment connectingFragment = new BluetoothConnectingFragment();
		FragmentTransaction transaction = ((Activity) context)
				.getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, connectingFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Pushes a fresh instance of this fragment, which runs onCreate and checkConnectionState
	 * again.
	 */
	public static void showScanFragment() {
		Log.d("go to scan fragment called", "done");
		BluetoothScanFragment scanFragment = new BluetoothScanFragment();
		FragmentTransaction transaction = ((Activity) context)
				.getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, scanFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Opens the disconnected screen.
	 */
	public static void showDisconnectedFragment() {
		BluetoothFragment bluetoothFragment = new BluetoothFragment();
		FragmentTransaction transaction = ((Activity) context)
				.getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, bluetoothFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	// 1: disconnected, 2: scan, 3: connecting, 4: connected
	public static void navigateTo(int fragmentType) {
		// When the context is null or no instance is attached, the request is dropped silently.
		// Type values other than 1 to 4 are ignored.
		if (context != null && attached) {
			switch (fragmentType) {
				case 1:
					showDisconnectedFragment();
					break;
				case 2:
					showScanFragment();
					break;
				case 3:
					showConnectingFragment();
					break;
				case 4:
					showConnectedFragment();
					break;
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 * BluetoothConnectionService instances created in this file post to it.
	 */
	public static final Handler connectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// What 1 is a state change with the state in arg1. What 4 carries the device name.
				// Values 2, 3 and 6 are accepted but do nothing.
				switch (msg.what) {
					case 1:
						Log.d(TAG + "-Handler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
						switch (msg.arg1) {
							// State 3, connected: the flags are written before navigating to the
							// connected screen. The firmware check runs after that and may send up
							// to three frames.
							case 3:
								Log.e("update_available",""+pairedPrefs.getBoolean("update_available", false)+" : "+ pairedPrefs.getBoolean("check_for_update", false));
								showToast("Connected to "+connectedDeviceName+" !!", context);
								prefsEditor.putBoolean("device_connected", true);
								prefsEditor.putBoolean("device_disconnect", false);
								prefsEditor.putBoolean("FIRMWARE_PROCESS_STATUS", false);
								prefsEditor.commit();
								Log.e("The value of device disconnect is", "STATE_CONNECTED "+ pairedPrefs.getBoolean("device_disconnect", false));
								Log.d(TAG + "-Handler", "STATE_CONNECTED");
								navigateTo(4);
								checkFirmwareUpgrade();
								break;
							case 2:
								Log.d("Handler", "STATE_CONNECTING");
								navigateTo(3);
								break;
							case 1:
							case 0:
								Log.d(TAG + "- Handler", "STATE_NONE");
								prefsEditor.putBoolean("device_connected", false);
								prefsEditor.putInt("fragment_status", 5);
								prefsEditor.commit();
								// With no connection-fail flag, the drop is reported as a lost
								// connection. With the flag set, the failure toast appears only if
								// the auto-connect task exists and is not running. Otherwise no
								// toast is shown.
								if (!pairedPrefs.getBoolean("connection_fail_status", false)) {
									showToast("Watch connection is lost", context);
								} else if (pairedPrefs.getBoolean("connection_fail_status", false)
										&& autoConnectService != null
										&& autoConnectService.autoConnectTask != null
										&& !autoConnectService.autoConnectTask.isRunning()) {
									showToast("Failed to connect to the device", context);
								}

								Log.d("the value is:"
										, "" + (defaultPrefs.getBoolean("pref_auto_connect_enable_key", false)) + pairedPrefs.getBoolean("device_disconnect", false));
								// The connecting screen is shown again only when Bluetooth is on,
								// the auto-connect preference is enabled, the user did not
								// disconnect and no failure is flagged. Any other case goes to the
								// disconnected screen.
								if (defaultAdapter.isEnabled() && defaultPrefs.getBoolean("pref_auto_connect_enable_key", false) && !pairedPrefs.getBoolean("device_disconnect", false) && !pairedPrefs.getBoolean("connection_fail_status", false)) {
									navigateTo(3);
								} else {
									Log.d("scan fragment", "in check for bluetooth connectivity");
									navigateTo(1);
								}

								break;
							// State 4 clears device_connected and goes to the disconnected screen
							// without a toast.
							case 4:
								prefsEditor.putBoolean("device_connected", false);
								prefsEditor.commit();
								navigateTo(1);
								break;
						}
						break;
					case 2:
						break;
					case 3:
						break;
					case 4:
						// The name comes from the message bundle under "device_name".
						connectedDeviceName = msg.getData().getString(
								"device_name");
						Log.d("HAndler", "Message device Name:"
								+ connectedDeviceName);
						break;
					case 6:
						Log.d("wifidiscovery", "message reached to handler");
						break;
				}
			} catch (Exception exp) {
				// Any exception while handling, such as preferences not yet assigned, is printed
				// and swallowed so later messages are still handled.
				exp.printStackTrace();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The static context follows attachment and is cleared on detach. navigateTo checks both
		// the context and the attached flag. onResume sets them again, for an earlier instance
		// shown again after a newer one was popped and detached.
		context = activity;
		attached = true;

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// From here on, handler navigation is dropped until another instance attaches or resumes.
		context = null;
		attached = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d("Bluetooth Scan fragment", "Fragments");
		View rootView = inflater.inflate(R.layout.bluetooth_scan_screen1,
				container, false);
		pairedTitle = (TextView) rootView
				.findViewById(R.id.title_paired_devices);
		newTitle = (TextView) rootView.findViewById(R.id.title_new_devices);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.scanningProgressBar);
		scanningMessage = (TextView) rootView
				.findViewById(R.id.txtScanningMessage);
		// The scanning widgets start hidden. startDiscovery shows them and stopDiscovery hides
		// them again.
		scanningMessage.setVisibility(View.GONE);
		newTitle.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);

		Log.d("on creat view", "initialize");

		// If Bluetooth is off, this asks the system to enable it with request 0 but still
		// continues. The button toggles: it cancels a running discovery or starts a scan.
		scanButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("startBluetooth", "startBluetooth");
				if (!defaultAdapter.isEnabled()) {
					Intent intent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, 0);
				}

				if (defaultAdapter.isDiscovering()) {

					Log.d("CANCLE CLICKED", "bluetooth adpater disconvering so stop");
					stopDiscovery();
				} else {
					Log.d("Scan For watch clicked", "so start scanning");
					prefsEditor.commit();

					startScan();
				}
			}
		};

		scanButton = (Button) rootView.findViewById(R.id.button_scan);
		scanButton.setOnClickListener(scanButtonListener);

		pairedList = (ListView) rootView.findViewById(R.id.paired_devices);

		// The paired list gets no item click listener. Its rows are handled only through the
		// adapter callback.
		pairedAdapter = new DeviceListAdapter(getActivity(), pairedDevices,
				this);
		pairedList.setAdapter(pairedAdapter);
		newList = (ListView) rootView.findViewById(R.id.new_devices);

		newDevicesAdapter = new DeviceListAdapter(getActivity(), newDevices,
				this);
		newList.setAdapter(newDevicesAdapter);
		// New-device rows get both deviceClickListener and the adapter callback.
		newList.setOnItemClickListener(deviceClickListener);
		newList.setVisibility(View.GONE);

		// The same default adapter as defaultAdapter. refreshPairedDevices, discovery and the
		// click handlers use this field.
		adapter = BluetoothAdapter.getDefaultAdapter();

		Log.d("the values are", "paried:"+BluetoothFragment.noWatchesPaired+"SCan clicked:"+BluetoothFragment.scanRequested);
		// Flags left by BluetoothFragment choose the path. No watches paired plus a scan request
		// starts discovery at once and clears both flags. No watches and no request returns to the
		// disconnected screen. Otherwise the paired list is filled.
		if(BluetoothFragment.noWatchesPaired && BluetoothFragment.scanRequested) {
			startScan();
			BluetoothFragment.noWatchesPaired =false;
			BluetoothFragment.scanRequested = false;
		}else if(BluetoothFragment.noWatchesPaired && !BluetoothFragment.scanRequested){
			Log.e("SCAN FRAGMENT","no paried watches");
			showDisconnectedFragment();
		}else {
			refreshPairedDevices();
		}

		Log.d("BT Scan fragment", "BT Scan Fragments");
		return rootView;

	}

	public View.OnClickListener scanButtonListener;

	/**
	 * Registered in onResume for ACTION_FOUND, ACL_CONNECTED and DISCOVERY_FINISHED. It runs on
	 * the main thread, where the list and adapters are also changed.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d("Broadcast receiver", "mReveiver");
			Log.d("SCAN FRAGMENT", "mReceiveer");
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				Log.e("ActionFound", "ActionFoundBT Devices");

				BluetoothClass bluetoothClass = device.getBluetoothClass();

				// Bonded devices are skipped because refreshPairedDevices already lists them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					boolean deviceAlreadyListed = false;

					// A device reported twice in one discovery run is added once. The match uses
					// contains on the address strings.
					for (int i = 0; i < newDevices.size(); i++) {
						if (newDevices.get(i).getAddress()
								.contains(device.getAddress())) {
							deviceAlreadyListed = true;
							break;
						}
					}

					Log.e("COD", device.getName() + " : "
							+ bluetoothClass.getDeviceClass() + " : "
							+ bluetoothClass.getMajorDeviceClass());

					// Only watch device classes that are not listed yet are added
					if ((bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH || bluetoothClass
							.getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) && !deviceAlreadyListed) {

						// A name of two or more spaces is kept as it is. Only null, empty and
						// single-space names are replaced.
						if (device.getName() == null)
							deviceName = "Unidentified Device";
						else if (device.getName().equalsIgnoreCase(" "))
							deviceName = "Unidentified Device";
						else if (device.getName().equalsIgnoreCase(""))
							deviceName = "Unidentified Device";
						else
							deviceName = device.getName();

						Log.e("COD AFTER CHANGE", device.getName() + " : "
								+ bluetoothClass.getDeviceClass() + " : "
								+ bluetoothClass.getMajorDeviceClass());
						// Each row holds the icon, the display name, the "CONNECT" label and the
						// device address.
						newDevices.add(new DeviceItem(R.drawable.kairos_icons_paired_watches,deviceName,"CONNECT",
								device.getAddress()));
						newDevicesAdapter.notifyDataSetChanged();
					}

				}

			}

			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				// When discovery ends, stopDiscovery resets the button. It may leave for the
				// disconnected screen if both lists are empty.
				stopDiscovery();
				if (newDevices.size() == 0) {

				}

			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

			}
		}
	};

	/**
	 * Rebuilds the paired list from the adapter's bonded set. When that set is empty, the previous
	 * entries are only hidden, not cleared.
	 */
	public void refreshPairedDevices() {

		bondedDevices = adapter.getBondedDevices();

		if (bondedDevices.size() > 0) {
			// Loop through paired devices
			pairedDevices.clear();
			for (BluetoothDevice device : bondedDevices) {
				BluetoothClass bluetoothClass = device.getBluetoothClass();
				Log.e("COD", device.getName() + " : "
						+ bluetoothClass.getDeviceClass() + " : "
						+ bluetoothClass.getMajorDeviceClass());

				// Only watch device classes are listed
				if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH
						|| bluetoothClass.getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {


					if (device.getName() == null)
						deviceName = "Unidentified Device";
					else if (device.getName().equalsIgnoreCase(" "))
						deviceName = "Unidentified Device";
					else if (device.getName().equalsIgnoreCase(""))
						deviceName = "Unidentified Device";
					else
						deviceName = device.getName();


					Log.e("COD AFTER CHANGE", deviceName + " : "
							+ bluetoothClass.getDeviceClass() + " : "
							+ bluetoothClass.getMajorDeviceClass());



					pairedDevices.add(new DeviceItem(
							R.drawable.kairos_icons_paired_watches,
							deviceName, "CONNECT", device.getAddress()));
				}

			}
			pairedAdapter.notifyDataSetChanged();
			Log.i("SCreen width- height", "" + screenWidth + "-" + screenHeight);
			// Row count and screen width pick the height. For example, 3 devices at width 480 give
			// 250 px, 4 at width 600 give 340 px, and 4 at width 1080 give 450 px. 3 devices at
			// width 600, or any count at exactly width 700, fall through to WRAP_CONTENT.
			if (pairedDevices.size() > 2 && screenWidth < 500)
				listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						250);
			else if (pairedDevices.size() > 3 && screenWidth < 700)
				listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						340);
			else if (pairedDevices.size() > 3 && screenWidth > 700)
				listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						450);
			else
				listLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Only the height limit is taken; the layout keeps placing the list.
			pairedList.getLayoutParams().height = listLayoutParams.height;
			pairedList.requestLayout();
			pairedList.setPadding(10, 5, 10, 5);
			newList.setPadding(10, 5, 10, 5);

			// Updates BluetoothFragment.noWatchesPaired, which onCreateView checks to choose its
			// path.
			if (pairedDevices.size() > 0) {
				BluetoothFragment.noWatchesPaired = false;
				pairedList.setVisibility(View.VISIBLE);
				pairedTitle.setVisibility(View.VISIBLE);
			} else {
				BluetoothFragment.noWatchesPaired = true;
				pairedList.setVisibility(View.GONE);
				pairedTitle.setVisibility(View.GONE);
			}
		} else {
			pairedList.setVisibility(View.GONE);
			pairedTitle.setVisibility(View.GONE);
			pairedList.setPadding(10, 5, 10, 5);
			newList.setPadding(10, 5, 10, 5);
		}

	}

	/**
	 * Each check is a separate if, so more than one screen transaction can be committed and the
	 * last one is shown. The checks are: Bluetooth off, state 3 connected, state 2 connecting
	 * without a failure flag, and state 0 during auto-connect without a failure flag.
	 */
	public void checkConnectionState() {
		Log.d("checking bleutoot connectivity", "called");
		if (!defaultAdapter.isEnabled()) {
			BluetoothFragment bluetoothFragment = new BluetoothFragment();
			FragmentTransaction transaction = ((Activity) context)
					.getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, bluetoothFragment);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
		Log.e("Connection fail status", "" + pairedPrefs.getBoolean("connection_fail_status", false));
		Log.e("Atuo connect statts",""+pairedPrefs.getBoolean("auto_connect_process", false));

		if (autoConnectService.connectionManager != null
				&& autoConnectService.connectionManager.getState() == 3) {
			Log.d("checking bleutoot connectivity", "cONNECTED");
			showConnectedFragment();
		}

		if (autoConnectService.connectionManager != null
				&& autoConnectService.connectionManager.getState() == 2) {
			if (!pairedPrefs.getBoolean("connection_fail_status", false)) {
				Log.e("BLUETOOH FRAGMENT",
						"CONNECTING STATUS TRUE");
				showConnectingFragment();
			}
		}

		if (autoConnectService.connectionManager != null
				&& autoConnectService.connectionManager.getState() == 0
				&& pairedPrefs.getBoolean("auto_connect_process", false)&& !pairedPrefs.getBoolean("connection_fail_status", false)) {
			Log.e("BLUETOOH FRAGMENT",
					"CONNECTING STATUS TRUE"+" && auto connect on");
			showConnectingFragment();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 0 is the enable-Bluetooth prompt and needs no action. Request 1 returns the
		// address and name extras used to connect.
		switch (requestCode) {
			case 0:
				// When the request to enable Bluetooth returns
				if (defaultAdapter.isEnabled()) {

				}
				break;
			case 1:
				Log.d("onActivity", "in REQUEST_CONNECT_DEVcie");
				try {
					Log.d("onActivity", "in REQUEST_CONNECT_DEVcie");
					Log.d("onActivity",
							""
									+ data.getExtras().getString(
									deviceAddressKey));
					// A new connection service bound to connectionHandler replaces the old one, so
					// its state changes drive navigation. Missing extras throw, and the exception
					// is printed by the catch below.
					autoConnectService.connectionManager = new BluetoothConnectionService(
							getActivity(), connectionHandler);
					String address = data.getExtras().getString(
							deviceAddressKey);

					connectedDeviceName = data.getExtras().getString(
							deviceNameKey);

					Log.d("onActivity", address);
					BluetoothDevice device = defaultAdapter
							.getRemoteDevice(address);
					autoConnectService.connectionManager.connect(device);

					prefsEditor.putBoolean("connection_fail_status", false);
					prefsEditor.commit();
					navigateTo(3);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				break;

		}
	}

	/**
	 * If already connected, shows the connected screen. If connecting while discovery runs, shows
	 * a toast and the connecting screen. In every other case with Bluetooth on, refreshes the
	 * paired list and restarts discovery.
	 */
	public void startScan() {
		Log.e("scanBluetooth", "scanBluetooth");

		if (defaultAdapter.isEnabled()) {

			Log.e("ConnectedDevice", " : "+ pairedPrefs.getString("kairosBluetoothAddress","None")+"  :  "+pairedPrefs.getString("kairosBluetoothName","None"));


			if(autoConnectService.connectionManager != null && autoConnectService.connectionManager.getState() == 3)
			{
				Log.d("Scan fragments", "Auto connect is on connected");
				showConnectedFragment();
			}else if(autoConnectService.connectionManager != null && autoConnectService.connectionManager.getState() == 2)
			{

				if(defaultAdapter.isDiscovering())
				{
					Log.d("discovery is on","going to connecting fragment");
					Toast.makeText(getActivity(),"Please wait while device connecting to : "+ connectedDeviceName,Toast.LENGTH_SHORT).show();
					Log.d("Scan fragments", "Auto connect is on- Connecting");
					showConnectingFragment();
				}else {
					refreshPairedDevices();
					startDiscovery();
				}

			}else {
				refreshPairedDevices();
				startDiscovery();

			}
		} else {
			// With Bluetooth off, checkConnectionState moves to the disconnected screen.
			Toast.makeText(getActivity(), "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
			checkConnectionState();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e("SCAN ON RESUME", "callled");
		// The same receiver is registered once for each of the three actions.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		getActivity().registerReceiver(scanReceiver, filter);

		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		getActivity().registerReceiver(scanReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(scanReceiver, filter);

		resumed = true;
		// Restores the static context and attached flag for an instance shown again from the back
		// stack.
		context = getActivity();
		attached = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("SCAN ON PAUSE", "callled");
		// A single unregisterReceiver call removes all three registrations of scanReceiver.
		getActivity().unregisterReceiver(scanReceiver);
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Scan Unregister", "Scan NotificationReceiver Unregister");
		try {
			// resumed is false after onPause, so this is normally skipped. Unregistering a
			// receiver that is not registered throws IllegalArgumentException, which is caught.
			if (resumed) {

				getActivity().unregisterReceiver(scanReceiver);
			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Cancels discovery if it is running and resets the button, progress bar and message to the
	 * idle state.
	 */
	private void stopDiscovery() {
		Log.d("Scan fragment", "stop discovery called");
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();

		}
		prefsEditor.commit();
		scanButton.setText("SCAN FOR WATCH");
		progressBar.setVisibility(View.GONE);
		Log.w("New device", "size:" + newDevices.size());
		// With no new devices and no paired devices left, there is nothing to show, so it moves to
		// the disconnected screen.
		if (newDevices.size() == 0) {
			newTitle.setVisibility(View.GONE);
			if(pairedDevices.size() == 0)
			{
				showDisconnectedFragment();
			}

		}
		scanningMessage.setVisibility(View.GONE);
		scanButton.setBackgroundResource(R.drawable.btn_bluetooth_default);
		scanStarted = false;

	}

	private void startDiscovery() {
		Log.d("DeviceListActivity", "doDiscovery()");
		// Clears the previous run's results before new ACTION_FOUND broadcasts add rows.
		if (newDevices.size() > 0) {
			newDevices.clear();
			newDevicesAdapter.notifyDataSetChanged();
		}
		scanButton.setText("CANCEL");
		scanButton.setBackgroundResource(R.drawable.btn_negative_default);
		newTitle.setVisibility(View.VISIBLE);
		scanningMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		newList.setVisibility(View.VISIBLE);
		// A discovery already in progress is cancelled before a new one starts.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();

		}
		adapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			try {
				// Discovery is cancelled before connecting.
				adapter.cancelDiscovery();
				Log.d("connect", "mDeviceClickListner");
				TextView tv = (TextView) view
						.findViewById(R.id.txt_device_name);
				String txt = tv.getText().toString();
				Log.d("Connect", txt);
				// The last 17 characters of the label hold the MAC address
				String address = txt.substring(txt.length() - 17);
				// The name is the text before the first newline. For example,
				// "Watch\n00:11:22:33:44:55" gives the name "Watch" and the address
				// "00:11:22:33:44:55". A label shorter than 17 characters throws, and the catch
				// prints it.
				String[] addressString = txt.split("\n");
				String name = addressString[0];
				Log.d("connect address 1", address + " Name : " + name);

				address.trim();
				connectTo(address, name);
			} catch (Exception exp) {
				exp.printStackTrace();
			}

		}
	};

	/**
	 * Replaces the connection service, stores the connecting name and flag, and clears
	 * scanRequested. It then connects and shows the connecting screen. getRemoteDevice throws
	 * IllegalArgumentException for a malformed address, and both callers catch it.
	 */
	public void connectTo(final String address, final String name) {

		autoConnectService.connectionManager = new BluetoothConnectionService(
				getActivity(), connectionHandler);
		connectedDeviceName = name;

		prefsEditor.putBoolean("device_connecting", true);
		prefsEditor.putString("kairosConnectingName", connectedDeviceName);
		prefsEditor.commit();
		Log.d("onActivity", address);
		BluetoothDevice device = defaultAdapter.getRemoteDevice(address);
		BluetoothFragment.scanRequested = false;
		autoConnectService.connectionManager.connect(device);
		navigateTo(3);

	}

	@Override
	public void onItemClick(View v, int position) {

		try {

			adapter.cancelDiscovery();
			Log.d("connect", "mDeviceClickListner");

			TextView nameView = (TextView) v.findViewById(R.id.txt_device_name);
			TextView addressView = (TextView) v.findViewById(R.id.txt_device_name_2);
			String address = addressView.getText().toString();
			Log.d("Connect", address);
			String name = nameView.getText().toString();


			Log.d("connect address 1", address + " Name : " + name);

			address.trim();
			connectTo(address, name);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

}
