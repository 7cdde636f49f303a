/*
 * Robolectric tests of the weather feature. They cover the settings dialog and location prompt
 * behind the weather checkbox, WeatherService sending reports at once and each period through the
 * fake Internet, starts at launch and at boot, and both providers' query URLs and parsers. Setup
 * starts the fake Internet and turns off the GPS and network location providers, so each test
 * enables only what it needs. locate enables GPS and sets its last fix, which WeatherService
 * reads.
 */
package com.rallarex.services.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;

import java.util.concurrent.TimeUnit;

import host.Internet;
import host.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import unnamed.OpenWeatherProvider;
import unnamed.TestHost;
import unnamed.WeatherProvider;
import unnamed.YahooWeatherProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Watch.Link.class)
public class WeatherJobsTest {
	Context app;
	SharedPreferences settings;
	LocationManager locations;

	@Before
	public void start() throws Exception {
		Internet.start();
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the app sees location as disabled until a test enables one.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private static Location place(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private void locate(Location location) {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private CheckBox weatherBox(MainActivity activity) {
		activity.selectItem(2);
		ListView list = (ListView) TestHost.shown(activity).getView();
		// Row 10 of the settings list is the weather row.
		return (CheckBox) list.getAdapter().getView(10, null, list).findViewById(R.id.checkBoxApplication);
	}

	private static int selected(AlertDialog dialog, int id) {
		return ((Spinner) dialog.findViewById(id)).getSelectedItemPosition();
	}

	@Test
	public void checkingWeatherShowsTheDialogAndAcceptStartsTheService() {
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity activity = TestHost.startApp();
		// These preset values must show up as the dialog's initial spinner choices.
		settings.edit().putString("weather_notification_provider", "OpenWeatherMap")
				.putString("weather_notification_units", "Fahrenheit")
				.putString("weather_notification_step_in_seconds", "10800").commit();
		weatherBox(activity).setChecked(true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// OpenWeatherMap is provider 1, Fahrenheit is unit 1 and 10800 s is frequency 2.
		assertEquals(1, selected(dialog, R.id.dialog_weather_settings_providers));
		assertEquals(1, selected(dialog, R.id.dialog_weather_settings_units));
		assertEquals(2, selected(dialog, R.id.dialog_weather_settings_frequencies));
		((Spinner) dialog.findViewById(R.id.dialog_weather_settings_frequencies)).setSelection(1);
		dialog.findViewById(R.id.dialog_weather_settings_accept).performClick();
		assertEquals("3600", settings.getString("weather_notification_step_in_seconds", null));
		// Accept resets last_sent to "-1", so the started service sends at once.
		assertEquals("-1", settings.getString("weather_notification_last_sent", null));
		assertTrue(settings.getBoolean("weather_notification_key", false));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Other services are started as well, so the loop skips ahead to the weather one.
		while (!started.getComponent().getClassName().equals(WeatherService.class.getName()))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// It must be started with the init action, the only action that arms updates.
		assertEquals(WeatherService.class.getName() + ".init", started.getAction());
	}

	@Test
	public void locationOffAsksForTheSettingsAndRechecksOnReturn() {
		MainActivity activity = TestHost.startApp();
		CheckBox weather = weatherBox(activity);
		weather.setChecked(true);
		// Checking the box with location off opens the location settings with request code 1000
		// and leaves the box unchecked.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
		assertEquals(1000, request.requestCode);
		assertFalse(weather.isChecked());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Coming back with location enabled checks the box again and shows the weather dialog.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(weather.isChecked());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	private void startWeather(String provider, String units) {
		// A last_sent of "-1" makes each start send at once; building with the init intent runs
		// onStartCommand as the app would.
		settings.edit().putString("weather_notification_provider", provider).putString("weather_notification_units", units)
				.putString("weather_notification_step_in_seconds", "3600").putString("weather_notification_last_sent", "-1").commit();
		Robolectric.buildService(WeatherService.class, new Intent().setAction(WeatherService.class.getCanonicalName() + ".init"))
				.create().startCommand(0, 1);
	}

	@Test
	public void weatherReachesTheWatchAtOnceAndEachPeriod() throws Exception {
		final Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		TestHost.connectInBackground("00:11:22:33:1A:2B");
		locate(place(10.2, 20.7));
		startWeather("Yahoo Weather", "Celsius");
		// The fake answer for this location reads as rain at 25 degrees Celsius.
		waitFor(() -> watch.allText().startsWith("Rain, Temperature 25\u00baC"));
		// A successful send records its time.
		assertFalse("-1".equals(settings.getString("weather_notification_last_sent", "-1")));
		watch.texts.clear();
		// Advancing the main clock by one period fires the reposted task once more.
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		waitFor(() -> watch.allText().startsWith("Rain, Temperature 25\u00baC"));
		watch.texts.clear();
		// A second init with the other provider and units replaces the chain and sends at once.
		startWeather("OpenWeatherMap", "Fahrenheit");
		waitFor(() -> watch.allText().startsWith("light rain, Temperature 77\u00baF"));
	}

	@Test
	public void noLocationOrBadAnswerSendsNothingAndTheServiceGoesOn() throws Exception {
		final Watch watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		TestHost.connectInBackground("00:11:22:33:1A:2B");
		startWeather("Yahoo Weather", "Celsius");
		// Latitude 95 lies outside the valid range of -90 to 90, and the answer for it is treated
		// as bad.
		locate(place(95, 20));
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		// The sleep gives the background fetch time to finish, and idling then runs its
		// completion; the watch must still have nothing.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals("", watch.allText());
		locate(place(-40.5, 3));
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		// After the next period a valid location gets through, which shows the service kept
		// running.
		waitFor(() -> watch.allText().startsWith("Windy, Temperature 10\u00baC"));
	}

	@Test
	public void startAndBootStartWeatherWhenItIsOn() {
		settings.edit().putBoolean("weather_notification_key", true).commit();
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		TestHost.startApp();
		// Boot completion is the second start path.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		int weatherStarts = 0;
		for (Intent started; (started = shadowApp.getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(WeatherService.class.getName()))
				weatherStarts++;
		// One start comes from launch and one from boot.
		assertEquals(2, weatherStarts);
	}

	@Test
	public void providersBuildQueriesAndParseAnswers() {
		Location location = place(51.5, -0.12);
		// Yahoo queries carry the unit and coordinates URL-encoded, so (51.5,-0.12) becomes
		// %2851.5%2C-0.12%29.
		assertTrue(new YahooWeatherProvider(WeatherProvider.TemperatureUnit.CELSIUS).buildQueryUrl(location)
				.endsWith("u%3D%27c%27"));
		assertTrue(new YahooWeatherProvider(WeatherProvider.TemperatureUnit.FAHRENHEIT).buildQueryUrl(location)
				.contains("%2851.5%2C-0.12%29"));
		assertEquals("https://api.openweathermap.org/data/2.5/weather?lat=51.5&lon=-0.12&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric",
				new OpenWeatherProvider(WeatherProvider.TemperatureUnit.CELSIUS).buildQueryUrl(location));
		assertTrue(new OpenWeatherProvider(WeatherProvider.TemperatureUnit.FAHRENHEIT).buildQueryUrl(location).endsWith("units=imperial"));
		// The degree suffix follows the unit named in the answer's channel, not the one passed to
		// the constructor.
		assertEquals("Sunny, Temperature 70\u00baF", new YahooWeatherProvider().parseResponse(
				"{\"query\":{\"results\":{\"channel\":{\"units\":{\"temperature\":\"F\"},\"item\":{\"condition\":{\"text\":\"Sunny\",\"temp\":\"70\"}}}}}}"));
		// A null results block and a non-JSON body both parse to null instead of throwing.
		assertNull(new YahooWeatherProvider().parseResponse("{\"query\":{\"results\":null}}"));
		assertEquals("mist, Temperature 4.5\u00baF", new OpenWeatherProvider(WeatherProvider.TemperatureUnit.FAHRENHEIT)
				.parseResponse("{\"weather\":[{\"description\":\"mist\"}],\"main\":{\"temp\":4.5}}"));
		assertNull(new OpenWeatherProvider().parseResponse("not json"));
	}
}
