/*
 * Backs a list of apps whose notifications can be switched on or off. Each row shows an icon, a
 * name and a checkbox bound to a boolean in the default shared preferences. The three constructor
 * arrays are read by the same position. Checking the weather row first checks location settings
 * through the Play services client, then opens a dialog that stores frequency, provider and units
 * and starts WeatherService; unchecking it stops the service. The weather checkbox is kept in
 * pendingCheckBox between the asynchronous location check and restorePendingCheck.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.rallarex.KairosApp;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.weather.WeatherService;

public class NotificationListAdapter extends BaseAdapter
{
	LayoutInflater inflater;
	Context context;
	String [] appNames, preferenceKeys;
	int [] appIcons;
	/**
	 * Static and reassigned by every constructor, so all instances share the one created last.
	 */
	public static SharedPreferences preferences;
	/**
	 * One editor made in the constructor is reused for every write here; nothing reaches storage
	 * until commit is called.
	 */
	SharedPreferences.Editor editor;
	private Dialog weatherDialog;
	/**
	 * The weather checkbox that started the location check, kept so the settings callback can
	 * uncheck it and restorePendingCheck can tick it again.
	 */
	private CompoundButton pendingCheckBox;

	public NotificationListAdapter(Context c, String[] names, int[] icons, String [] preferenceKeys)
	{
		context = c;
		appNames = names;
		appIcons = icons;
		this.preferenceKeys=preferenceKeys;
		preferences=PreferenceManager.getDefaultSharedPreferences(context);
		editor=preferences.edit();

		/* this sets the default preferences (stored in preferences.xml) to the preferences only once, before that does nothing */
		applyDefaultPreferences();
	}


	/**
	 * Applies the values for the status of the notification (active or not) for each application available to the preferences only the first time is called
	 */
	private void applyDefaultPreferences() {
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
	}

	@Override
	public int getCount() {
		// The row count comes from appNames, so appIcons and preferenceKeys need at least as many
		// entries or getView goes out of range.
		return appNames.length;
	}

	@Override
	public Object getItem(int position) {
		return appNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {

		ViewHolder holder = null;

		// Rows are recycled: a row is inflated only when none is given for reuse, and its child
		// views are cached in a ViewHolder stored as the row's tag.
		if (row == null) 
		{
			inflater = (LayoutInflater) context.getSystemService
	    			  (Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.notification_list, parent, false);
			holder = new ViewHolder();
			
			holder.label = (TextView)row.findViewById(R.id.textAppName); 
			holder.icon = (ImageView)row.findViewById(R.id.imageViewAppIcon); 
			holder.checkBox = (CheckBox) row.findViewById(R.id.checkBoxApplication);
			
			row.setTag(holder); 
		}
		else 
			holder =(ViewHolder)row.getTag(); 

		holder.icon.setImageResource(appIcons[position]);
		holder.label.setText(appNames[position]);
		
		Log.d( "Not List adapter", preferences.getBoolean(preferenceKeys[position], false)+ preferenceKeys[position]  );

		holder.checkBox.setTag(holder.checkBox);
		// The old listener is removed before setChecked, so binding a recycled row to its stored
		// value does not fire the previous position's listener and overwrite that row's
		// preference.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(preferences.getBoolean(preferenceKeys[position], false));
		// The listener captures this position, so each rebind replaces it with one for the row's
		// current key.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					/* if the checkbox is checked, is activated the notification and is saved to shared preferences */
					if(isChecked)
					{
						editor.putBoolean(preferenceKeys[position], true);
						// Only the weather key leads into the location check; for any other key
						// the true value is just committed below.
						if(!preferenceKeys[position].equalsIgnoreCase("new_call_notification_key")
								&& preferenceKeys[position].equalsIgnoreCase("weather_notification_key"))
						{
							pendingCheckBox = buttonView;
							// The check runs asynchronously, while the commit below already stores
							// true for the weather key before any dialog appears.
							ensureLocationEnabled();
						}
						
					}
				
					else
					{
						/* if it is a weather notification it stops the WeatherService */
						if(preferenceKeys[position].equalsIgnoreCase("weather_notification_key"))
						{
							Intent weatherServiceIntent = new Intent(context, WeatherService.class);
							context.stopService(weatherServiceIntent);
						}
						editor.putBoolean(preferenceKeys[position], false);
						if(preferenceKeys[position].equalsIgnoreCase("new_call_notification_key"))
						{
						}
						
					}
					// commit writes synchronously and also flushes any edits still pending on the
					// shared editor, such as unsaved dialog values.
					editor.commit();	/* finally is saved */
				}
			});

		return row;
	}
	
	private void ensureLocationEnabled() {
		// Checks the location settings before the weather settings dialog is shown.
		if (!KairosApp.getInstance().getApiClient().isConnected()) {
			// With no connected client the settings check is skipped and the dialog opens at once.
			showWeatherDialog();
		} else {
			// The request is only used to ask whether the settings allow it; no location updates
			// are requested from it.
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(104);	/* low power priority */
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
			.addLocationRequest(locationRequest);
			LocationApis.settingsApi
			.checkLocationSettings(KairosApp.getInstance().getApiClient(), builder.build())
			.setResultCallback(new ResultListener<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult result) {
					final Status status = result.getStatus();
					// Status code 6 starts the system screen for changing location settings and
					// unchecks the box; any other status, success included, opens the weather
					// dialog directly.
					switch (status.getStatusCode()) {
					case 6:	/* resolution required */
						try {
							// context must be an Activity here, or the cast throws
							// ClassCastException.
							status.startResolutionForResult((Activity)context, 1000);
							// Unchecking fires the row listener, which stores false for the
							// weather key and stops WeatherService.
							pendingCheckBox.setChecked(false);
						} catch (IntentSender.SendIntentException e) {
						}
						break;
					default:
						showWeatherDialog();
						break;
					}
				}
			});
		}
	}
	
	private void showWeatherDialog() {
		// These arrays are indexed by spinner position when saving, so their order must match the
		// text arrays loaded into the spinner adapters below.
		final int frequencies[] = context.getResources().getIntArray( R.array.weather_frequencies_values );
		final String providers[] = context.getResources().getStringArray( R.array.weather_providers_texts );
		final String units[] = context.getResources().getStringArray( R.array.weather_units_texts );

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.dialog_weather_settings, null);
        builder.setView(dialogContent);
        // Not cancelable, so the dialog closes only through the accept button.
        builder.setCancelable(false);

        // The dialog is shown first so its custom view is installed and the findViewById lookups
        // below find the button and spinners.
        weatherDialog = builder.create();
        weatherDialog.show();
        	
        final View acceptButton = weatherDialog.findViewById(R.id.dialog_weather_settings_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

            	// All weather values are stored as strings, which is why the frequency is read
            	// back with parseInt below.
            	editor.putString("weather_notification_last_sent", "-1");

            	// SET STEP IN SECONDS.
            	final Spinner frequenciesSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_frequencies);
                // The spinner position picks the seconds value; for example, choosing the second
                // item stores frequencies[1] as text.
                editor.putString("weather_notification_step_in_seconds", Integer.toString(frequencies[frequenciesSpinner.getSelectedItemPosition()]));
            	// SET PROVIDER.
            	final Spinner providersSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_providers);
                editor.putString("weather_notification_provider", providers[providersSpinner.getSelectedItemPosition()]);
            	// SET UNITS.
            	final Spinner unitsSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_units);
                editor.putString("weather_notification_units", units[unitsSpinner.getSelectedItemPosition()]);

            	// START SERVICE.
            	Intent weatherServiceInitIntent = new Intent(context, WeatherService.class);
            	// The action is the service's canonical class name plus ".init", which the service
            	// can tell apart from a plain start.
            	weatherServiceInitIntent.setAction(WeatherService.class.getCanonicalName() + ".init");
            	context.startService(weatherServiceInitIntent);
            	
                weatherDialog.dismiss();
                editor.commit();
            }
        });            

        // Stored values preselect the spinners, with defaults used when nothing is stored yet; a
        // stored value that matches no entry leaves that spinner on its first item.
        final String selectedProvider = preferences.getString("weather_notification_provider", "Yahoo Weather");
        final int selectedFrequencySeconds = Integer.parseInt(preferences.getString("weather_notification_step_in_seconds", "3600"));
        final String selectedUnits = preferences.getString("weather_notification_units", "Celsius");

    	ArrayAdapter<String> providersAdapter = new ArrayAdapter<String>(context,
    		R.layout.dialog_weather_settings_spinner_item, context.getResources().getStringArray( R.array.weather_providers_texts) );
    	providersAdapter.setDropDownViewResource(R.layout.dialog_weather_settings_spinner_dropdown_item);
    	final Spinner providersSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_providers);
    	providersSpinner.setAdapter(providersAdapter);
    	// Matching is exact and case sensitive, and the loop stops at the first equal entry.
    	for (int i = 0; i < providers.length; i++) {
    		if (selectedProvider.equals(providers[i])) {
        		providersSpinner.setSelection(i);
    			break;
    		}
    	}

    	ArrayAdapter<String> frequenciesAdapter = new ArrayAdapter<String>(context,
        		R.layout.dialog_weather_settings_spinner_item, context.getResources().getStringArray( R.array.weather_frequencies_texts) );
        frequenciesAdapter.setDropDownViewResource(R.layout.dialog_weather_settings_spinner_dropdown_item);
    	final Spinner frequenciesSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_frequencies);
    	frequenciesSpinner.setAdapter(frequenciesAdapter);
    	// Compares parsed seconds, so a stored "3600" selects the index whose value in
    	// weather_frequencies_values is 3600.
    	for (int i = 0; i < frequencies.length; i++) {
    		if (selectedFrequencySeconds == frequencies[i]) {
        		frequenciesSpinner.setSelection(i);
    			break;
    		}
    	}

    	ArrayAdapter<String> unitsAdapter = new ArrayAdapter<String>(context,
    		R.layout.dialog_weather_settings_spinner_item, context.getResources().getStringArray( R.array.weather_units_texts) );
    	unitsAdapter.setDropDownViewResource(R.layout.dialog_weather_settings_spinner_dropdown_item);
    	final Spinner unitsSpinner = (Spinner) weatherDialog.findViewById(R.id.dialog_weather_settings_units);
    	unitsSpinner.setAdapter(unitsAdapter);
    	for (int i = 0; i < units.length; i++) {
    		if (selectedUnits.equals(units[i])) {
            	unitsSpinner.setSelection(i);
            	break;
    		}
    	}

	}
	
	/**
	 * Caches the three child views of a row so getView does not look them up again when the row is
	 * reused.
	 */
	static class ViewHolder{
		TextView label;
		ImageView icon;
		CheckBox checkBox;
	}


	/**
	 * Ticks the weather checkbox again after a location settings resolution; this fires the row
	 * listener, which stores true and runs the location check once more. It relies on
	 * pendingCheckBox having been set by an earlier weather check.
	 */
	public void restorePendingCheck() {
		pendingCheckBox.setChecked(true);
	}
}
