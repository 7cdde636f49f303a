/*
 * Reacts to the boot-completed broadcast by starting the auto-connect service, giving the two
 * fragments' static context fields the receiver's context, and starting the weather service with
 * its init action when weather notifications are enabled.
 */
package com.rallarex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallarex.services.weather.WeatherService;

import unnamed.BluetoothConnectedFragment;
import unnamed.BluetoothScanFragment;
import unnamed.DebugLog;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("boot receiver", "BOOT_COMPLETED");
			startBluetoothService(context);

			// These fields are set here so code that reads them has a context before any activity
			// exists.
			BluetoothScanFragment.context = context;
			BluetoothConnectedFragment.context = context;
			SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// checking whether weather notification preference checked or not
			if (settingPrefs.getBoolean("weather_notification_key", false)) {
				Intent weatherIntent = new Intent(context, WeatherService.class);
				weatherIntent.setAction("com.rallarex.services.weather.WeatherService.init");
				context.startService(weatherIntent);
			}
		}
	}

	/**
	 * Starting a service that already runs delivers another onStartCommand to it rather than
	 * creating a second instance.
	 */
	public void startBluetoothService(Context context) {

		DebugLog.d("StartService", " MainActivity : startBluetoothAutoConnectService");

		Intent serviceIntent = new Intent(context, BluetoothAutoConnectService.class);
		context.startService(serviceIntent);

	}
}
