/*
 * Hosts three screens (dashboard, firmware and settings) in one content frame behind a navigation
 * drawer, and starts background services at launch. onCreate writes startup flags to the
 * kairosPairedDevice preferences and wires the drawer rows to onClick. onClick sends positions 0
 * to 2 to selectItem, which swaps the fragment and sets the title. It also starts the auto-connect
 * and time services, and the weather service when its preference is on. The shared fragment_status
 * value gates the home button, and back presses go first to whichever fragment registered through
 * setSelectedFragment.
 */
package com.rallarex.kairoswatches;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.TimeService;
import com.rallarex.services.weather.WeatherService;

import unnamed.BackHandlingFragment;
import unnamed.BluetoothFragment;
import unnamed.SettingsFragment;
import unnamed.FirmwareUpgradeFragment;
import unnamed.FirmwareUpgradeFragment2;
import unnamed.DrawerListAdapter;
import android.support.v4.app.ActionBarDrawerToggle;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		BackHandlingFragment.BackHandlerInterface {
	/**
	 * Each fragment is created once with the activity and reused by every selectItem call;
	 * settingsFragment is also cast in onActivityResult to refresh its list.
	 */
	Fragment dashboardFragment = new BluetoothFragment();
	Fragment settingsFragment = new SettingsFragment();
	Fragment firmwareFragment = new FirmwareUpgradeFragment2();
	Fragment controlsFragment = new FirmwareUpgradeFragment();
	int currentPosition = 0, lastPosition = 0;
	private LinearLayout dashboardLayout;
	private LinearLayout firmwareLayout;
	private LinearLayout settingsLayout;
	private LinearLayout kairosImageLayout;

	private ImageView dashboardImage;
	private ImageView firmwareImage;
	private ImageView firmwareUpdateImage;
	private ImageView settingsImage;
	private ImageView kairosImage;

	private TextView dashboardText;
	private TextView firmwareText;
	private TextView settingsText;

	/**
	 * Static, so every instance shares it; it holds the layout of the most recently created
	 * activity.
	 */
	public static DrawerLayout drawerLayout;
	String[] titles, subtitles;
	int[] icons;
	String[] badges;
	DrawerListAdapter drawerAdapter;
	private CharSequence mainTitle, currentTitle;

	ActionBarDrawerToggle drawerToggle;
	SharedPreferences defaultPrefs;
	/**
	 * Static handles to the kairosPairedDevice preferences, reassigned on each onCreate; the
	 * drawer listener reads check_for_update and onOptionsItemSelected reads fragment_status from
	 * them.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	Boolean bleSupported;
	Intent timeServiceIntent;
	/**
	 * Re-read from preferences each time the drawer opens, and decides whether the update badge
	 * image is visible.
	 */
	private boolean checkForUpdate = false;
	/**
	 * Set by setSelectedFragment; while null, back presses go straight to the default handling.
	 */
	private BackHandlingFragment backPressedListener;

	// this method will inflate layout and add action bar
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_main);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#00BCD4")));

		Log.d("bluetooth type", "starting");

		// inializing shared pref for saving data
		prefs = getSharedPreferences("kairosPairedDevice", MODE_PRIVATE);
		// Edits made through this editor persist only when one of the commit calls below runs.
		prefsEditor = prefs.edit();
		// this is to track which fragment should be active and visible ie on
		// which index it should be
		prefsEditor.putInt("fragment_status", 5);
		// Reset to false on every launch, so the update badge stays hidden until something stores
		// true.
		prefsEditor.putBoolean("check_for_update", false);
		prefsEditor.commit();

		// for knowing if the platform supports bluetooth 4.0 low energy, true
		// means bluetooth 4.0, else not
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API 18 (JELLY_BEAN_MR2) is the first level whose platform API offers Bluetooth low
			// energy.
			prefsEditor.putBoolean("Bluetooth_type", true);
			bleSupported = true;
		} else {
			prefsEditor.putBoolean("Bluetooth_type", false);
			bleSupported = false;
		}
		Log.d("bluetooth type", "" + bleSupported);

		// bluetooth low energy stays off unless enabled in the preferences
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The preference overrides the version check: when pref_bluetooth_key is absent or false,
		// Bluetooth_type is stored as false even on API 18 and above.
		if (!defaultPrefs.getBoolean("pref_bluetooth_key", false)) {
			bleSupported = false;
			prefsEditor.putBoolean("Bluetooth_type", false);
		}

		bleSupported = false;
		// This second commit persists the Bluetooth_type value chosen above.
		prefsEditor.commit();
		
		checkForUpdate = prefs.getBoolean("check_for_update", true);

		// assign title to current title and main title
		currentTitle = mainTitle = getTitle();

		// these titles,subTitles,icons and badges are used to set value in the
		// navigation drawer list
		titles = new String[] { "Dashboard", "Firmware update", "Settings" };
		subtitles = new String[] { "Connect", "Upgrade", "Controls", "", "", "" };
		icons = new int[] { R.drawable.kairos_icons_dashboard,
				R.drawable.kairos_icons_firmware_update,
				R.drawable.kairos_icons_setting_sixteen };
		badges = new String[] { "", "", "", "", "", "" };

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		dashboardImage = (ImageView) findViewById(R.id.drawer_dashboard_image);
		firmwareImage = (ImageView) findViewById(R.id.drawer_firmware_image);
		settingsImage = (ImageView) findViewById(R.id.drawer_settings_image);
		kairosImage = (ImageView) findViewById(R.id.drawer_kairos_image);
		firmwareUpdateImage = (ImageView) findViewById(R.id.drawer_firmware_image_update);

		timeServiceIntent = new Intent(this, TimeService.class);

		dashboardText = (TextView) findViewById(R.id.drawer_dashboard_text);
		firmwareText = (TextView) findViewById(R.id.drawer_firmware_text1);
		settingsText = (TextView) findViewById(R.id.drawer_settings_text);

		dashboardLayout = (LinearLayout) findViewById(R.id.drawer_dashboard_linear);
		firmwareLayout = (LinearLayout) findViewById(R.id.drawer_firmware_linear);
		settingsLayout = (LinearLayout) findViewById(R.id.drawer_settings_linear);
		kairosImageLayout = (LinearLayout) findViewById(R.id.drawer_kairos_image_linear);

		dashboardLayout.setOnClickListener(this);
		firmwareLayout.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		// No listener is attached to the logo row, so onClick only ever sees the three navigation
		// rows.
		kairosImageLayout.setOnClickListener(null);

		drawerAdapter = new DrawerListAdapter(this, titles, subtitles, icons,
				badges);

		// On open, the toggle saves the shown title, shows the main title and re-reads
		// check_for_update to show or hide the badge; on close it puts the saved title back.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// currentTitle was captured when the drawer opened or later set by setTitle, so
				// the active screen's title returns.
				MainActivity.this.getActionBar().setTitle(currentTitle);
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				currentTitle = MainActivity.this.getActionBar().getTitle();
				MainActivity.this.getActionBar().setTitle(mainTitle);
				checkForUpdate = prefs.getBoolean("check_for_update", false);
				Log.d("firmware file", "drawer open:value :"+checkForUpdate);
				 firmwareUpdateImage = (ImageView)MainActivity.this.findViewById(R.id.drawer_firmware_image_update);
				if(checkForUpdate){
					firmwareUpdateImage.setVisibility(View.VISIBLE);
				}else{
					firmwareUpdateImage.setVisibility(View.INVISIBLE);
				}
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);

		// Only a fresh start selects the dashboard; after recreation the FragmentManager restores
		// the fragment that was showing, so no replacement is made.
		if (savedInstanceState == null) {
			selectItem(0);
			Log.d("firmware file", "on SElect item 0");
		} else {
			Log.d("firmware file",
					"on downloading in visible, returning"
							+ savedInstanceState.getString("visible_fragment"));
		}

		if (bleSupported) {
			Log.d("Build version", "build version is more");
		}

		startBluetoothAutoConnectService();

		// start the background time service
		startService(new Intent(this, TimeService.class));

		// With readAgain false, the XML defaults are written only if they were never applied, so
		// the weather check below sees either the user's choice or the XML default.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean weather = sharedPref.getBoolean("weather_notification_key",
				false);
		if (weather) {
			Intent i = new Intent(this, WeatherService.class);
			i.setAction("com.rallarex.services.weather.WeatherService.init");
			startService(i);
		}
	}

	/**
	 * If the service is already running, this delivers another start command to the same instance
	 * instead of creating a second one.
	 */
	public void startBluetoothAutoConnectService() {
		Log.e("StartService",
				" MainActivity : startBluetoothAutoConnectService");
		// starts the bluetooth auto-connect service
		startService(new Intent(this, BluetoothAutoConnectService.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 with RESULT_OK makes the settings fragment refresh its list; request
		// code 0 is only logged, and any other code is ignored.
		switch (requestCode) {
		case 0:
			Log.e("onActivityResult", "" + requestCode + "  :  " + resultCode
					+ "  :  " + data);
			break;
		case 1000:
			if (resultCode == RESULT_OK)
				((SettingsFragment) settingsFragment).refreshList();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("on option item selcted", "drawer clicked");
		// Stays false while the menu is locked, which reports the item as unhandled.
		boolean ret = false;
		Log.d("get value", "" + prefs.getInt("fragment_status", 0));
		// the drawer stays locked while a firmware transfer is running
		if (prefs.getInt("fragment_status", 0) == 4
				|| prefs.getInt("fragment_status", 0) == 2
				|| prefs.getInt("fragment_status", 0) == 1) {
			// This lock covers every menu item, not just home; values 1, 2 and 4 block it, and
			// onCreate stores 5, which leaves the menu usable.
			Toast.makeText(this, "Firmware transfer is on.Please wait or cancel",
					Toast.LENGTH_SHORT).show();
		} else {
			// the home button opens or closes the drawer
			if (item.getItemId() == android.R.id.home) {
				// Home toggles the drawer directly through DrawerLayout instead of asking
				// drawerToggle.
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
			// Runs for every item once the lock check passes, including home after the toggle, and
			// its result becomes the return value.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	
	
	/**
	 * Replaces content_frame with the fragment for position 0, 1 or 2, sets the title and closes
	 * the drawer. Position 5 finishes the activity and ends the process. Any other value replaces
	 * nothing but still titles the screen Settings. For example, selectItem(1) shows
	 * firmwareFragment titled Firmware Upgrade.
	 */
	public void selectItem(int position) {
		// show the fragment for the given drawer position
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		Log.e("FragmentPosition", " : " + position);
		switch (position) {
		case 0:
			// This result is only logged; it does not change which fragment is shown.
			boolean bleSupport = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE);
			Log.e("bleSupport", "bleSupport = : " + bleSupport);

			fragmentTransaction.replace(R.id.content_frame, dashboardFragment);
			break;
		case 1:
			if(FirmwareUpgradeFragment2.appVersionState == 3){
				
			}

			fragmentTransaction.replace(R.id.content_frame, firmwareFragment);
			break;
		case 2:
			fragmentTransaction.replace(R.id.content_frame, settingsFragment);
			break;
		case 5:
			finish();
			System.exit(0);

			break;
		default:
			break;
		}
		// commitAllowingStateLoss lets the swap happen even after state has been saved, at the
		// cost that the change can be lost if the activity is then recreated.
		fragmentTransaction.commitAllowingStateLoss();
		// Position 0 gives Kairos and 1 gives Firmware Upgrade; every other position, including 2,
		// falls to Settings.
		if (position == 0)
			setTitle("Kairos");
		else if (position == 1)
			setTitle("Firmware Upgrade");
		else
			setTitle("Settings");
		// close the drawer
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		Log.e("onPostCreate", "Sync State");
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		Log.e("onConfigurationChanged", "mDrawerToggle");
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every title change, including those made by selectItem, is stored in currentTitle so the
		// drawer listener can restore it on close.
		currentTitle = title;
		getActionBar().setTitle(currentTitle);
	}

	@Override
	public void onClick(View v) {
		// Maps the three drawer rows to positions 0, 1 and 2; clicks on any other view do nothing.
		switch (v.getId()) {
		case R.id.drawer_dashboard_linear:
			selectItem(0);
			break;

		case R.id.drawer_firmware_linear:
			selectItem(1);
			break;

		case R.id.drawer_settings_linear:
			selectItem(2);
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// A registered fragment that returns true consumes the back press; otherwise the
		// activity's default back handling runs.
		if (backPressedListener != null && backPressedListener.handleBackPress()) {
	        return;
	    }
	    super.onBackPressed();
	}
	@Override
	public void setSelectedFragment(BackHandlingFragment backHandlingFragment) {
		// Only the latest registration is kept; a later call replaces the earlier fragment.
		this.backPressedListener = backHandlingFragment;

	}
}
