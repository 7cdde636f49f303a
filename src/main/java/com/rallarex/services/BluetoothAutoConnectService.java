/*
 * Keeps a Bluetooth link to one saved device address alive from a long-running service. onCreate
 * registers one receiver for adapter, device and pairing events and another that forwards
 * notification events. onStartCommand and the found and disconnect events each call connectDevice
 * and schedule an AutoConnectTask, which retries every 8000 ms on the main handler. The static
 * connectionManager and instance fields hold shared state, along with two preference stores: a
 * private one for the saved address and connection flags, and the default settings store for the
 * auto-connect and forwarding switches. ACL connect and disconnect events start and stop the
 * notification and auto-answer services.
 */
package com.rallarex.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import unnamed.BluetoothConnectedFragment;
import unnamed.BluetoothConnectionService;
import unnamed.BluetoothScanFragment;
import unnamed.DebugLog;
import unnamed.FirmwareUpgradeFragment;
import unnamed.NotificationFrameBuilder;

public class BluetoothAutoConnectService extends Service {

    /**
     * Chosen in onStartCommand by SDK level and stays null until the first start; ACL connect
     * starts it, and ACL disconnect and onDestroy stop it.
     */
    Intent notificationServiceIntent;
    /**
     * Started and stopped together with notificationServiceIntent, so both helper services live
     * only while a link is up.
     */
    Intent autoAnswerIntent;

    /**
     * Refreshed from the default adapter on every start and read by the receiver, onDestroy and
     * AutoConnectTask.run.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Private store named in onStartCommand; it holds the saved address and name plus the
     * device_connected, device_disconnect, pairing_cancelled and auto_connect_process flags used
     * throughout this class.
     */
    SharedPreferences pairedDevicePrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Static so the fragments and the retry task see one connection object; connectDevice stores a
     * new manager here each time it starts a connect.
     */
    public static BluetoothConnectionService connectionManager;
    ArrayList<String> deviceNames;


    /**
     * True above KITKAT, which picks the notification listener service instead of the
     * accessibility service.
     */
    private boolean useNotificationService = false;
    /**
     * Created and registered by registerNotificationReceiver in onCreate and unregistered in
     * onDestroy.
     */
    public NotificationEventReceiver notificationReceiver;
    NotificationFrameBuilder frameBuilder;
    SharedPreferences settingsPrefs;
    Handler handler;
    /**
     * The single retry loop; onStartCommand checks it before posting, and found or disconnect
     * events remove and replace it.
     */
    public AutoConnectTask autoConnectTask;

    /**
     * Set in both onCreate and onStartCommand so getInstance returns this running service to other
     * code.
     */
    static BluetoothAutoConnectService instance;

    public static BluetoothAutoConnectService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only through startService
        // calls.
        Log.d("AutoConnect", "bac_KP onBind Method");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both receivers are registered here, once per service instance, and onDestroy unregisters
        // both, so repeated start commands never register them twice.
        registerNotificationReceiver();
        instance = this;
        deviceNames = new ArrayList<String>();
        frameBuilder = new NotificationFrameBuilder(getBaseContext());

        // The handler and the receiver are made once per service, not on every start.
        handler = new Handler();

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

        /**
         * For auto connect part
         */
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Every action added above is tested in bluetoothEventReceiver; the discovery-finished
        // action only logs there.
        registerReceiver(bluetoothEventReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // Example: SDK 19 (KITKAT) gives false and the accessibility service; SDK 21 gives true
        // and NLService.
        useNotificationService = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
        Log.e("onStartCommand", "bac_AutoConnect onStartCommand ");
        Log.d("AutoConnect", "bac_ onCreate Method");
        if (!useNotificationService) {
            Log.d("auto connect", "!mUseNLService");
            notificationServiceIntent = new Intent(getBaseContext(), MyAccessibilityService.class);
        } else if (useNotificationService) {
            Log.d("auto connect", "mUseNLService");
            notificationServiceIntent = new Intent(getBaseContext(), NLService.class);
        }

        autoAnswerIntent = new Intent(getBaseContext(), AutoAnswerIntentService.class);

        Log.d("AutoConnect22222", "bac_ onCreate Method");

        // The adapter and both preference handles are fetched again on every start command, not
        // only in onCreate.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevicePrefs = getSharedPreferences("kairosPairedDevice", MODE_PRIVATE);
        prefsEditor = pairedDevicePrefs.edit();

        // Gives the fragments' static context a value when no UI has set one, as when the service
        // is started at boot without an activity.
        if (BluetoothScanFragment.context == null) {
            BluetoothScanFragment.context = getBaseContext();
        }

        if (BluetoothConnectedFragment.context == null) {
            BluetoothConnectedFragment.context = getBaseContext();
        }

        Log.e("kairosPaired", "bac_" + pairedDevicePrefs.getString("kairosBluetoothAddress", null));
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Log.e("kairosPaired", "" + settingsPrefs.getBoolean("pref_auto_connect_enable_key", false));
        Log.e("kairosPaired", !pairedDevicePrefs.getBoolean("device_disconnect", false) + "");

        // Auto-connect runs only when all three hold: the adapter is on, the auto-connect setting
        // is on, and device_disconnect is not set.
        if (bluetoothAdapter.isEnabled() && settingsPrefs.getBoolean("pref_auto_connect_enable_key", false) &&
                !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
            if (pairedDevicePrefs.getString("kairosBluetoothAddress", null) != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                Log.e("bac_pairedDevices", "bac_pairedDevices " + pairedDevices.size());
                // getRemoteDevice builds a device object from the saved address alone; the bonded
                // set above is only counted for the log.
                BluetoothDevice kairosDevice = bluetoothAdapter.getRemoteDevice(pairedDevicePrefs.getString("kairosBluetoothAddress", ""));
                Log.e("device.getAddress", "bac_" + kairosDevice.getAddress() + " UUIDs" + kairosDevice.getUuids());
                if (pairedDevicePrefs.getString("kairosBluetoothAddress", null).equals(kairosDevice.getAddress())) {
                    connectDevice(kairosDevice);

                    // A loop still marked running is left alone, so repeated start commands do not
                    // stack retry loops; otherwise a new task first runs 8000 ms from now.
                    if (autoConnectTask != null && autoConnectTask.isRunning()) {
                        Log.e("autoconnect", "Already running so break..");
                    } else {
                        autoConnectTask = new AutoConnectTask(kairosDevice);
                        handler.postDelayed(autoConnectTask, 8000L);
                    }
                }
            }
        }
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Be sure to cancel bluetooth currently searching on destroy
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();


        Log.e("unregisterReceiver", "bac " + "BTUnregistered");
        // Writing device_connected as false lets a later start connect again, since connectDevice
        // skips while that flag is true and a manager exists.
        stopService(notificationServiceIntent);
        stopService(autoAnswerIntent);
        prefsEditor.putBoolean("device_connected", false);
        prefsEditor.commit();
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(bluetoothEventReceiver);
        // No reconnect task outlives the service.
        handler.removeCallbacks(autoConnectTask);

    }


    /**
     * Starts a connect only when the device is not flagged connected or no manager exists,
     * device_disconnect is unset, and any existing manager is in a state other than 2 or 3.
     * Example: connected false, disconnect false, manager state 1 gives a new manager and a
     * connect call; the same flags with state 2 only log. Results reach the UI through
     * BluetoothScanFragment.connectionHandler.
     */
    public void connectDevice(BluetoothDevice device) {
        Log.e("ConnectedDevice", "bac_" + " : " + pairedDevicePrefs.getString("kairosBluetoothAddress", "None") + "  :  " + pairedDevicePrefs.getString("kairosBluetoothName", "None") + "device_connected  = " + pairedDevicePrefs.getBoolean("device_connected", false) + "  device_disconnect = " + pairedDevicePrefs.getBoolean("device_disconnect", false));
        if ((!pairedDevicePrefs.getBoolean("device_connected", false) || connectionManager == null) && !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
            Log.e("deviceBondState", "bac_" + "bond state is = " + device.getBondState());

            // skip while a connection is already in progress or established
            if (connectionManager == null || BluetoothAutoConnectService.connectionManager.getState() != 2 && BluetoothAutoConnectService.connectionManager.getState() != 3) {
                // A fresh manager is built for every attempt and stored in the static field that
                // the fragments and the retry task read.
                connectionManager = new BluetoothConnectionService(getBaseContext(), BluetoothScanFragment.connectionHandler);
                BluetoothScanFragment.connectedDeviceName = device.getName();
                Log.d("onActivity", "bac_" + device.getAddress());
                BluetoothAutoConnectService.connectionManager.connect(device);
                Log.d("onActivity", "bac_" + device);
            } else {
                Log.e("ConnectionInProgress", "bac_ " + device + "");
            }
        } else {
            Log.e("connectDevice", "bac_ " + "device_connected true");
        }
    }

    /**
     * Handles every action registered in onCreate; each action is tested by its own if, and the
     * outer try catches any exception so one failing event only prints a stack trace.
     */
    private BroadcastReceiver bluetoothEventReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BluetoothDevice device;

            Log.e("kairosBluetoothConnect", "bac_Action action : " + action);
            try {

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                    // ERROR is the default when the extra is absent; it matches no case, so
                    // nothing happens.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("ACTION_STATE_CHANGED", "Bluetooth off");

                            // On adapter off, the manager is forced to state 0 unless it is
                            // already there, then the scan fragment is navigated with 1.
                            if (connectionManager != null
                                    && connectionManager.getState() != 0) {
                                connectionManager
                                        .setState(0);
                            }

                            BluetoothScanFragment.navigateTo(1);

                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("ACTION_STATE_CHANGED", "Turning Bluetooth off...");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Log.e("ACTION_STATE_CHANGED", "Bluetooth on");
                            Intent startIntent = new Intent(getBaseContext(),
                                    BluetoothAutoConnectService.class);

                            // The service is already running here, so this start delivers another
                            // onStartCommand, which repeats the auto-connect check now that the
                            // adapter is on.
                            ComponentName myService = getBaseContext().startService(startIntent);

                            Log.e("BACServiceStatus", " = " + myService);
                            BluetoothScanFragment.navigateTo(2);

                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("ACTION_STATE_CHANGED", "Turning Bluetooth on...");

                            break;
                    }

                }
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    // Get the BluetoothDevice object from the Intent
                    device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Log.e("BluetoothDeviceFound", "bac_" + device + "  :  " + device.getName());

                    Log.d("Value of disconnect is", pairedDevicePrefs.getBoolean("device_disconnect", false) + "");

                    // Only a found device whose address equals the saved one is connected, and
                    // only while auto-connect is on and device_disconnect is unset.
                    if (pairedDevicePrefs.getString("kairosBluetoothAddress", null) != null && pairedDevicePrefs.getString("kairosBluetoothAddress", null).equals(device.getAddress())) {
                        Log.e("kairosBluetoothConnect", "bac_" + "Connect with device : " + device.getName());
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_auto_connect_enable_key", false) && !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
                            connectDevice(device);

                            // The earlier reconnect task is dropped, so one retry loop runs.
                            handler.removeCallbacks(autoConnectTask);
                            autoConnectTask = new AutoConnectTask(device);
                            handler.postDelayed(autoConnectTask, 8000L);
                        }
                    }
                }
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Unless device_disconnect is set, a lost link cancels any firmware transfer
                    // and stops the connection manager; failures here are printed and the
                    // disconnect handling continues.
                    if (!pairedDevicePrefs.getBoolean("device_disconnect", false)) {
                        try {
                            //Cancel firmware transfer process
                            FirmwareUpgradeFragment fragment = new FirmwareUpgradeFragment();
                            FirmwareUpgradeFragment.FirmwareTransferTask transferTask = fragment.new FirmwareTransferTask();
                            SharedPreferences bfPrefs = getApplication().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
                            SharedPreferences.Editor bfEditor = bfPrefs.edit();
                            // cancelAndReturn runs only while the stored FIRMWARE_PROCESS_STATUS
                            // flag is true; the flags below are written either way, leaving the
                            // status false and cancel_outside true.
                            if (!transferTask.isCancelled() && bfPrefs.getBoolean("FIRMWARE_PROCESS_STATUS", false)) {
                                Log.d("firmware file", "Firmware process is running.. so sending Cancel frame");
                                transferTask.cancelAndReturn();
                            }
                            bfEditor.putBoolean("FIRMWARE_PROCESS_STATUS", false);
                            bfEditor.putBoolean("cancel_outside", true);
                            bfEditor.commit();

                            if (connectionManager != null) {
                                connectionManager.stop();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("BluetoothConnectionLost", "bac_" + device + "  :  " + device.getName());
                    }

                    // device_connected is cleared on every ACL disconnect, whatever the device,
                    // which lets connectDevice and the retry loop try again.
                    prefsEditor.putBoolean("device_connected", false);
                    prefsEditor.commit();

                    // The helper services are stopped on every disconnect, even one from a device
                    // other than the saved one.
                    stopService(notificationServiceIntent);
                    stopService(autoAnswerIntent);

                    Log.d("before condition In action disconnected", "is" + settingsPrefs.getBoolean("pref_auto_connect_enable_key", false));
                    // Same reconnect rule as the found branch: only the saved address is retried,
                    // and the old loop is replaced by one fresh task.
                    if (pairedDevicePrefs.getString("kairosBluetoothAddress", null) != null && pairedDevicePrefs.getString("kairosBluetoothAddress", null).equals(device.getAddress())) {
                        Log.e("kairosBluetoothConnect", "bac_" + "Connect with device : " + device.getName());
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_auto_connect_enable_key", false) && !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
                            connectDevice(device);

                            // The earlier reconnect task is dropped, so one retry loop runs.
                            handler.removeCallbacks(autoConnectTask);
                            autoConnectTask = new AutoConnectTask(device);
                            handler.postDelayed(autoConnectTask, 8000L);
                        }
                    }

                    // auto_connect_process is set whenever auto-connect applies, regardless of
                    // which device dropped.
                    if (settingsPrefs.getBoolean("pref_auto_connect_enable_key", false) && !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
                        Log.d("In action disconnected", settingsPrefs.getBoolean("pref_auto_connect_enable_key", false) + "");

                        prefsEditor.putBoolean("auto_connect_process", true);
                        prefsEditor.commit();
                    }
                }
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.e("BluetoothConnection", "bac_" + device + "  :  "
                            + device.getName());

                    // An ACL connect from any device sets device_connected and starts both helper
                    // services; that flag is what ends the retry loop on its next run.
                    prefsEditor.putBoolean("device_connected", true);
                    prefsEditor.commit();

                    startService(notificationServiceIntent);
                    startService(autoAnswerIntent);

                    Log.d("firmware file", pairedDevicePrefs.getBoolean("firmware_updated", false) + "");
                }
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (!BluetoothScanFragment.scanStarted) {
                        Log.d("StopDiscovery", "bac_Restart Discovery");
                    }
                }


                // pairing_cancelled is reset on every bond change and set again only for
                // BOND_NONE; for example a move to BONDING leaves it false, while a failed or
                // removed bond leaves it true.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    prefsEditor.putBoolean("pairing_cancelled", false).commit();
                    Bundle extra = intent.getExtras();
                    int bondState = extra.getInt(BluetoothDevice.EXTRA_BOND_STATE);
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        Log.w("autoconnect", "Pairing request is cancelled..");
                        prefsEditor.putBoolean("pairing_cancelled", true).commit();
                    }
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    // The device is read before the null check, so a missing extra throws on
                    // getName in the log call and is caught by the outer try.
                    BluetoothDevice deviceToPair = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DebugLog.log("pairing request", "device getName() : "+deviceToPair.getName());
                    // Confirmed without asking only for the watch the user connected before; any
                    // other device, whatever its name, gets the system's pairing dialog.
                    if (deviceToPair != null && deviceToPair.getName() != null && deviceToPair.getName().startsWith("KW")
                            && deviceToPair.getAddress().equals(pairedDevicePrefs.getString("kairosBluetoothAddress", null))) {
                        DebugLog.log("pairing request", "ACTION_PAIRING_REQUEST");
                        // The pairing key and variant are only logged; the confirmation below does
                        // not depend on them.
                        DebugLog.log("pairing request", "key : " + intent.getExtras().getInt(BluetoothDevice.EXTRA_PAIRING_KEY));
                        DebugLog.log("pairing request", "varient : " + intent.getExtras().getInt(BluetoothDevice.EXTRA_PAIRING_VARIANT));
                        // Confirms the pairing with no user prompt; an exception from it is caught
                        // and printed by the outer try.
                        deviceToPair.setPairingConfirmation(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Retries one device every 8000 ms on the service handler until the adapter is off, the
     * auto-connect setting is off, or device_connected is true; each of those clears running and
     * ends the loop. Example: adapter on, setting on, not connected, manager state 1 and no
     * disconnect flag gives a connectDevice call and another check 8 s later.
     */
    public class AutoConnectTask implements Runnable {

        private BluetoothDevice device;
        /**
         * Counts runs for the log only; it never limits how many retries happen.
         */
        private int attempts;
        /**
         * Read by onStartCommand to avoid posting a second loop; true from construction until a
         * stop condition is hit.
         */
        public boolean running;

        public AutoConnectTask(BluetoothDevice device) {
            this.device = device;
            this.attempts = 0;
            this.running = true;
        }

        public boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            attempts++;
            Log.d("autoconnect", "auto connect runnable call:" + attempts);
            if (!(bluetoothAdapter.isEnabled())) {
                Log.w("autoconnect", "Bluetooth is OFF so return");
                running = false;
                return;
            }
            if (!(settingsPrefs.getBoolean("pref_auto_connect_enable_key", false))) {
                Log.d("autoconnect", "Auto Connect button is OFF.. so break");
                running = false;
                return;
            }
            if (pairedDevicePrefs.getBoolean("device_connected", false)) {
                Log.d("autoconnect", "device_connected is true.. so break");
                running = false;
                return;
            }
            // Manager state 2 or a set device_disconnect skips the connect call but still reposts,
            // so the loop keeps polling while either holds.
            if (!pairedDevicePrefs.getBoolean("device_connected", false)
                    && BluetoothAutoConnectService.connectionManager.getState() != 2
                    && !pairedDevicePrefs.getBoolean("device_disconnect", false)) {
                Log.d("autoconnect", "device_connected is false.. so connect again");
                connectDevice(device);
            }
            Log.d("autoconnect", "count :" + attempts + ",post again");
            running = true;
            // Schedules the next check 8000 ms later; onDestroy removes it through the same field
            // with removeCallbacks.
            handler.postDelayed(autoConnectTask, 8000L);
        }
    }

    /**
     * Forwards notification events sent from the notification service.
     */
    class NotificationEventReceiver extends BroadcastReceiver {

        /**
         * Forwards the notification_event text to the connected fragment only while a connection
         * manager exists and pref_service_enable_key is on; otherwise the event is dropped with a
         * log line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAutoConnectService.connectionManager != null) {
                if (isServiceEnabled()) {
                    DebugLog.log(BluetoothAutoConnectService.class.getSimpleName(), "bac_broadcast on receive");
                    String data = intent.getStringExtra("notification_event");
                    // The newline ends each forwarded event; a missing extra is concatenated as
                    // the word null.
                    data = data + "\n";
                    DebugLog.d("bac_temp", "bac_ : " + data);
                    BluetoothConnectedFragment.sendNotification(data, context);
                } else {
                    DebugLog.log(BluetoothAutoConnectService.class.getSimpleName(), "bac_broadcast notification not activited");
                }
            }
        }
    }

    /**
     * Register the notification receiver
     */
    private void registerNotificationReceiver() {
        Log.i("KPRegister", "bac_" + "NotificationReceiver Registered");
        notificationReceiver = new NotificationEventReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
        // From TIRAMISU on, runtime receivers take an export flag; NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, intentFilter);
        }
    }


    /**
     * Gets whether notification forwarding is currently enabled in settings.
     */
    public boolean isServiceEnabled() {

        // Loads the settings store on demand because forwarding can be checked before
        // onStartCommand has set the field.
        if (settingsPrefs == null) {
            settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return settingsPrefs.getBoolean("pref_service_enable_key", false);
    }


}
