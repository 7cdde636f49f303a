/*
 * Stand-in for the Play services location settings API. A location provider that is enabled on
 * the phone answers success (0); none answers resolution required (6), whose resolution opens the
 * system location settings.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

public class LocationApis {
	public static final LocationApis settingsApi = new LocationApis();

	public PendingResult<LocationSettingsResult> checkLocationSettings(ApiClient client, LocationSettingsRequest request) {
		LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && manager.isProviderEnabled(provider))
				return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(0, null)));
		}
		Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(6, settings)));
	}

	public static class PendingResult<R> {
		private final R result;

		PendingResult(R result) {
			this.result = result;
		}

		public void setResultCallback(ResultListener<R> listener) {
			// Calls the listener at once, on the calling thread, where Play services delivers the
			// result later on the main thread.
			listener.onResult(result);
		}
	}
}
