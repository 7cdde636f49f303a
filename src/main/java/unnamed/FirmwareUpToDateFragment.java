/*
 * Shows the firmware up-to-date screen. onCreate records fragment_status 5 in the paired-device
 * preferences and forces the stored Bluetooth type to false whenever the default preference
 * pref_bluetooth_key is off. The OK button then opens a fresh FirmwareUpgradeFragment2 in the
 * content frame.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rallarex.kairoswatches.R;

public class FirmwareUpToDateFragment extends Fragment {
	Button upToDateButton;
	Context activityContext;
	/**
	 * Shared by all instances and reassigned on every onCreate.
	 */
	static SharedPreferences devicePrefs;
	static SharedPreferences.Editor devicePrefsEditor;
	Boolean bluetoothLe;
	SharedPreferences defaultPrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devicePrefs= getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		devicePrefsEditor = devicePrefs.edit();
		// The same status value as the low-battery screen, so both screens record 5.
		devicePrefsEditor.putInt("fragment_status", 5);
		devicePrefsEditor.commit();
		activityContext = getActivity();
		bluetoothLe=devicePrefs.getBoolean("Bluetooth_type", false);
		Log.d("the value of","Bluetooth type (LE true & SPP false) :"+bluetoothLe);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing pref_bluetooth_key counts as off, and the false value is written back to the
		// paired-device file.
		if(!defaultPrefs.getBoolean("pref_bluetooth_key",false)) // IF Default Bluetooth is false
			{bluetoothLe=false;devicePrefsEditor.putBoolean("Bluetooth_type", false).commit();
			}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate layout
		Log.e("FirmwareUpgrade", "Up to date");
		View rootView = inflater.inflate(R.layout.firmware_uptodate, container,
				false);

		upToDateButton = (Button) rootView.findViewById(R.id.btnUpToDate);

		// OK button
		upToDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FirmwareUpgradeFragment2 firmwareUpgrade = new FirmwareUpgradeFragment2();
				// The saved activity context is cast to Activity to reach its fragment manager.
				FragmentManager fragmentManager = ((Activity) (activityContext)).getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.content_frame, firmwareUpgrade);
				// The transaction joins the back stack, so Back shows this screen again.
				transaction.addToBackStack(null);
				transaction.commit();
			}

		});

		return rootView;
	}
}
