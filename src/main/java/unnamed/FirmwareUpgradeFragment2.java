/*
 * Presents the upgrade button and gates the start of a firmware update. onCreate loads the
 * kairosPairedDevice preferences, the Bluetooth adapter and a connectivity checker, and forces the
 * stored Bluetooth type to SPP when pref_bluetooth_key is off. A click passes only when Bluetooth
 * is on, the auto-connect service has a connection manager and its state is 3. It then stores
 * app_version 2 and, if online, locks the drawer closed and replaces the content with
 * FirmwareCheckFragment, which performs the version check.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

public class FirmwareUpgradeFragment2 extends Fragment{
	
	Boolean useLe;
	SharedPreferences defaultPrefs;
    Context context;
	static public BluetoothAutoConnectService connectService;
	BluetoothAdapter bluetoothAdapter;
	AlertDialog.Builder dialogBuilder;
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	/**
	 * Static and shared across instances; FirmwareCheckFragment sets it to 2 in its onCreate.
	 */
	public static int appVersionState;
	ConnectivityChecker connectivity;
    	Button upgradeButton;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		connectService = BluetoothAutoConnectService.getInstance();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		dialogBuilder = new AlertDialog.Builder(getActivity());
        context = getActivity();
        useLe = prefs.getBoolean("Bluetooth_type", false);
		Log.d("the value of", "Bluetooth type (LE true & SPP false) :" +useLe);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean test = defaultPrefs.getBoolean("pref_bluetooth_key", false);
		if(!test){
			useLe = false;
			prefsEditor.putBoolean("Bluetooth_type", false).commit();
		}
		connectivity = new ConnectivityChecker(context);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.e("FirmwareUpgrade","FirmwareUpgrade");
		View rootView = inflater.inflate(R.layout.firmware_upgrade, container, false);
		
		upgradeButton = (Button) rootView.findViewById(R.id.upgrade_firmware);
    	upgradeButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	if (!bluetoothAdapter.isEnabled()) {
					Toast.makeText(context, "Please turn on your bluetooth", Toast.LENGTH_SHORT).show();
				} else if (BluetoothAutoConnectService.connectionManager==null) {
					Toast.makeText(context, "Please connect to your watch", Toast.LENGTH_SHORT).show();
				}else if(BluetoothAutoConnectService.connectionManager.getState() != 3) { // 3 means connected
					Toast.makeText(context, "Please connect to your watch", Toast.LENGTH_SHORT).show();
				} else {
		    		// From here on, FirmwareCheckFragment's version request sends the stored
		    		// device major and minor instead of "0", since it sends "0" only while
		    		// app_version is 1, the default.
		    		prefsEditor.putInt("app_version", 2).commit();
		    		startFirmwareTransfer();
		    	}
		    }
		});
        
        return rootView;
	}
    
    public void startFirmwareTransfer(){
		if(connectivity.isOnline()){
			// The drawer is locked only once the check screen is about to show; the check fragment
			// unlocks it again on every outcome except a new version.
			MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			showTransferScreen();
		}
		else{
			Toast.makeText(getActivity(), "Internet Connection is not available.", Toast.LENGTH_LONG).show();
		}

    }
    
    public void showTransferScreen(){
    	Fragment fragment = new FirmwareCheckFragment();
	    FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
	    /* Replacing the fragment*/
	    fragmentTransaction.replace(R.id.content_frame, fragment,"FirmwareTransfer");

	    /* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
	    fragmentTransaction.addToBackStack("FirmwareTransfer");

	    fragmentTransaction.commit();
    }
}
