/*
 * Asks the system connectivity service for the active network and reports true only when one
 * exists and is connected.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network.
 */
public class ConnectivityChecker {
	private Context context;

	public ConnectivityChecker(Context context) {
		this.context = context;
	}

	public boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return network != null && network.isConnected();
	}
}
