/*
 * Inflates the screen shown without a connected watch and wires its scan button. With Bluetooth
 * off, the button asks the system to enable it; with Bluetooth on, it raises the static
 * scanRequested flag and swaps in the scan fragment on the back stack. onCreate caches the
 * auto-connect service singleton in a static field.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

/**
 * Dashboard shown while no watch is connected. Its button asks to enable Bluetooth, or opens the
 * scan screen with a scan requested.
 */
public class BluetoothFragment extends Fragment {
	/**
	 * Static, so shared by every instance of this fragment and kept when it is recreated.
	 */
	public static boolean noWatchesPaired;
	public static boolean scanRequested;
	public static BluetoothAutoConnectService autoConnectService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoConnectService = BluetoothAutoConnectService.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bluetooth_screen, container, false);
		rootView.findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
				} else {
					// Raised before the transaction, so the flag is already set when the scan
					// fragment is created.
					scanRequested = true;
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, new BluetoothScanFragment());
					// Back returns from the scan screen to this dashboard.
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		});
		return rootView;
	}
}
