/*
 * Shows the connecting screen for the device picked on the scan screen, with a cancel button that
 * stops the attempt and returns to scanning. onCreate stores fragment_status 5, sets the title and
 * takes the shared auto-connect service. If the connection manager already reports state 3 when
 * the view is built, the fragment moves straight on to BluetoothConnectedFragment.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

public class BluetoothConnectingFragment extends Fragment 
{
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor prefsEditor;
	public static BluetoothAutoConnectService autoConnectService;
	public static String deviceAddress = null;
	public static String deviceNameKey = "device_name", deviceAddressKey = "device_address";
	Button cancelButton;
	TextView connectingNameView;
	BluetoothAdapter bluetoothAdapter;
	static Boolean bluetoothType;
	private BluetoothAdapter adapter = null;
	public Context context;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("Bluetooth Connecting Fragment", " : Oncreate ");
		context=getActivity();
		preferences = getActivity().getSharedPreferences("kairosPairedDevice",Context.MODE_PRIVATE);
		prefsEditor = preferences.edit();
		prefsEditor.putInt("fragment_status",5);
		prefsEditor.commit();
		bluetoothType = preferences.getBoolean("Bluetooth_type", false);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		autoConnectService=BluetoothAutoConnectService.getInstance();
		getActivity().getActionBar().setTitle("Kairos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		Log.e("Bluetooth Connecting Fragment", " : Oncreate ");
		View view = inflater.inflate(
				R.layout.bluetooth_connecting_screen, container, false);
		connectingNameView = (TextView) view.findViewById(R.id.txtConnectingDeviceName);
		connectingNameView.setSelected(true);
		connectingNameView.setSingleLine(true);
		// The name comes from the scan fragment's static connectedDeviceName, so it shows whatever
		// was last stored there.
		connectingNameView.setText(BluetoothScanFragment.connectedDeviceName);
		cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try 
				{
					// Cancel does nothing when there is no manager. Otherwise it cancels any
					// running discovery, stops the manager with code 4 and switches back to the
					// scan screen. The commit writes only edits still pending on the shared
					// editor, since none are made here.
					if(autoConnectService.connectionManager != null)
					{
						if (bluetoothAdapter.isDiscovering()) 
						{
							bluetoothAdapter.cancelDiscovery();
						}
						autoConnectService.connectionManager.stopWithCode(4);
						prefsEditor.commit();
						BluetoothScanFragment.showScanFragment();
						Log.e("Not Connected","Not Connected");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		cancelButton = (Button) view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(cancelListener);		
		adapter = BluetoothAdapter.getDefaultAdapter();

		if(autoConnectService.connectionManager != null)
		{
			// Already connected when the view is created, so this screen is replaced by the
			// connected one on the back stack.
			if(autoConnectService.connectionManager.getState() == 3)
			{
				openConnectedFragment();
			}
		}				 

		Log.d("BTfragment","BTFragments");
		return view;

	}
	/**
	 * Same transaction pattern as the other screens: replace content_frame and add to the back
	 * stack.
	 */
	public void openConnectedFragment() 
	{
		BluetoothConnectedFragment connectedObject = new BluetoothConnectedFragment();
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, connectedObject);
		ft.addToBackStack(null);
		ft.commit();
	}

	public View.OnClickListener cancelListener;

	@Override
	public void onStart() 
	{
		super.onStart();
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	}
}
