/*
 * Runs a repeating task on a main-thread Handler that finds the newest last-known location, asks
 * the chosen weather provider for a report, and broadcasts the parsed text to this app's own
 * package. Only the init action in onStartCommand arms the task. Each run reposts itself after the
 * period, which is read fresh from preferences, so a changed period takes effect on the next run.
 * Preferences hold the provider, units, period and last-sent time, and the last-sent time is
 * written back after each successful broadcast.
 */
package com.rallarex.services.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import unnamed.OpenWeatherProvider;
import unnamed.WeatherProvider;
import unnamed.YahooWeatherProvider;

/**
 * Sends the weather at the phone's last known location to the watch every chosen period, as a
 * notification from this app's own package.
 */
public class WeatherService extends Service {

	private Handler handler = new Handler();
	/**
	 * Runs on the main thread and reposts itself after every attempt, successful or not, so a
	 * missing location or failed fetch skips only one period.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			sendWeather();
			handler.postDelayed(this, getStepMillis());
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The init action (re)starts the updates: at once when weather_notification_last_sent is
	 * "-1", else one period after the last one sent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (WeatherService.class.getCanonicalName() + ".init").equals(intent.getAction())) {
			// Removing any queued run first keeps repeated init commands from stacking several
			// update chains.
			handler.removeCallbacks(updateTask);
			long lastSent = Long.parseLong(getPrefs().getString("weather_notification_last_sent", "-1"));
			// Example: last sent at t, period 3600 s, now t+1000 s gives 3600000+t-(t+1000000) =
			// 2600000 ms; a send older than one period clamps to 0, so it sends at once.
			long delay = lastSent == -1 ? 0 : Math.max(0, lastSent + getStepMillis() - System.currentTimeMillis());
			handler.postDelayed(updateTask, delay);
		}
		// The system may restart a sticky service with a null intent; the null check above ignores
		// it, so updates resume only on the next init.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the chain so no run fires after the service is gone.
		handler.removeCallbacks(updateTask);
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private long getStepMillis() {
		// Stored as a string of seconds; the default of 3600 gives 3600000 ms, and a non-numeric
		// value throws NumberFormatException.
		return Long.parseLong(getPrefs().getString("weather_notification_step_in_seconds", "3600")) * 1000L;
	}

	private Location getLastLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		// Keeps the fix with the greatest timestamp across enabled providers; the result is null
		// when none has a fix.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime()))
				last = location;
		}
		return last;
	}

	private void sendWeather() {
		Location location = getLastLocation();
		if (location == null) {
			Log.w("WeatherService", "no last known location");
			return;
		}
		// Any units value other than exactly "Fahrenheit" means Celsius, and any provider other
		// than exactly "OpenWeatherMap" means Yahoo.
		WeatherProvider.TemperatureUnit unit = "Fahrenheit".equals(getPrefs().getString("weather_notification_units", "Celsius"))
				? WeatherProvider.TemperatureUnit.FAHRENHEIT : WeatherProvider.TemperatureUnit.CELSIUS;
		final WeatherProvider provider = "OpenWeatherMap".equals(getPrefs().getString("weather_notification_provider", "Yahoo Weather"))
				? new OpenWeatherProvider(unit) : new YahooWeatherProvider(unit);
		// The network read runs on a background thread, while onPostExecute runs back on the main
		// thread, where the broadcast and preference write happen.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... url) {
				StringBuilder response = new StringBuilder();
				try {
					// Lines are joined without separators; on failure the error is logged and
					// whatever was read so far, possibly empty, still goes to parsing.
					BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url[0]).openStream(), "UTF-8"));
					for (String line; (line = reader.readLine()) != null;)
						response.append(line);
					reader.close();
				} catch (Exception e) {
					Log.e("WeatherService", "weather request failed: " + e);
				}
				return response.toString();
			}

			@Override
			protected void onPostExecute(String response) {
				// A null parse result sends nothing and leaves last_sent untouched.
				String text = provider.parseResponse(response);
				if (text == null)
					return;
				long now = System.currentTimeMillis();
				Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
				intent.setPackage(getPackageName());
				// Event text is package, send time in ms and weather text, joined by backticks.
				intent.putExtra("notification_event", getPackageName() + "`" + now + "`" + text);
				sendBroadcast(intent);
				// Recording the send time lets a later init wait out the rest of the period
				// instead of sending again at once.
				getPrefs().edit().putString("weather_notification_last_sent", Long.toString(now)).commit();
			}
		}.execute(provider.buildQueryUrl(location));
	}
}
