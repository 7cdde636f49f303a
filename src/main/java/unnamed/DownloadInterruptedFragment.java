/*
 * Shows the screen for an interrupted firmware download and sends the user back to the upgrade
 * screen on retry. onCreate records fragment_status 5 in the kairosPairedDevice preferences, reads
 * the stored Bluetooth type and forces it to SPP (false) whenever the default preference
 * pref_bluetooth_key is off. onCreateView then makes the retry button replace content_frame with a
 * new FirmwareUpgradeFragment2.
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

public class DownloadInterruptedFragment extends Fragment {
	
	Boolean useLe;
	SharedPreferences defaultPrefs;
    Context context;
    static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
    Button retryButton;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putInt("fragment_status", 5);
        prefsEditor.commit();
        // Kept because the click listener needs an Activity for its fragment manager; onCreate
        // runs before onCreateView, so it is set before the button can be clicked.
        context = getActivity();
        useLe = prefs.getBoolean("Bluetooth_type", false);
		Log.d("the value of", "Bluetooth type (LE true & SPP false) :" +useLe);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean test = defaultPrefs.getBoolean("pref_bluetooth_key", false);
		// With the default preference off, the stored type is overwritten as well, so later
		// screens that read Bluetooth_type also see false.
		if(!test){
			useLe = false;
			prefsEditor.putBoolean("Bluetooth_type", false).commit();
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.e("FirmwareUpgrade","FirmwareUpgrade");
		View rootView = inflater.inflate(R.layout.firmware_download_interrupted, container, false);
		
		retryButton = (Button) rootView.findViewById(R.id.btnDownloadInterruptedRetry);
    	retryButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	// Each click builds a fresh FirmwareUpgradeFragment2, whose own onCreate reloads
		    	// the preferences and checks the Bluetooth type again.
		    	Fragment fragment = new FirmwareUpgradeFragment2();
			    FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
			    /* Replacing the fragment*/
			    fragmentTransaction.replace(R.id.content_frame, fragment);

			    /* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
			    fragmentTransaction.addToBackStack(null);

			    fragmentTransaction.commit();
		    }
		});
        
        return rootView;
	}
}
