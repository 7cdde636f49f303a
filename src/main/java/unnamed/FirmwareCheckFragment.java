/*
 * Runs the firmware update check and routes to the screen that matches its outcome. When the view
 * is created it resets the stored device version, sends a status frame to the watch and, if a
 * nonzero version type was then recorded, a control frame; a nonzero battery_status_check leads to
 * the battery-low screen. Otherwise, when online, an UpdateCheckTask posts a JSON-RPC get_version
 * request off the UI thread and keeps the parsed reply in the static responseJson. Back on the UI
 * thread it picks the upgrade, up-to-date or download-interrupted screen. checkRunning and
 * checkCancelled link the cancel button to the task so that the interrupted screen is shown once.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareCheckFragment extends Fragment {
	
	private DrawerLayout drawerLayout;

	public static final String placeholderText = null;
	/**
	 * Class-wide; startUpdateCheck, storeUpdateFlags and the failure branch re-read it, and every
	 * key this class uses lives in the kairosPairedDevice file.
	 */
	static SharedPreferences prefs;
	NotificationFrameBuilder frameBuilder;
	FirmwareFile versionParser = new FirmwareFile();
	private boolean bootloaderDone = false;
	private boolean fsfwDone = false;
	private boolean firmwareDone = false;
	private boolean pendingRecheck = false;
	Boolean useLe;
	SharedPreferences defaultPrefs;
	Context context;
	/**
	 * The same editor is reused, so puts made without a commit, as in onCreate, are written by the
	 * next commit on it, such as the one in startUpdateCheck.
	 */
	static SharedPreferences.Editor prefsEditor;
	/**
	 * Set by the background task and read by handleResult; null when the request or parsing
	 * failed, or when newVersion was neither "true" nor "false".
	 */
	public static JSONObject responseJson;
	UpdateCheckTask checkTask;
	/**
	 * True from onPreExecute until handleResult; the cancel button only cancels the task while it
	 * is set.
	 */
	boolean checkRunning = false;
	ConnectivityChecker connectivity;
	/**
	 * Set by the cancel button; tells onCancelled and handleResult that the interrupted screen is
	 * already shown.
	 */
	boolean checkCancelled = false;
	Button cancelButton;
	ImageView checkImage;
	String serverResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Not committed here; the commit in startUpdateCheck, reached from onCreateView, writes it
		// together with the version reset.
		prefsEditor.putInt("fragment_status", 1);
		
		frameBuilder = new NotificationFrameBuilder(getActivity());
		context = getActivity();
		FirmwareUpgradeFragment2.appVersionState = 2;
		useLe = prefs.getBoolean("Bluetooth_type", false);
		connectivity = new ConnectivityChecker(context);
		Log.d("the value of", "Bluetooth type (LE true & SPP false) :" + useLe);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean test = defaultPrefs.getBoolean("pref_bluetooth_key", false);
		if (!test) {
			useLe = false;
			prefsEditor.putBoolean("Bluetooth_type", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FirmwareUpgrade", "FirmwareUpgrade");
		View rootView = inflater.inflate(R.layout.firmware_checkforupdate, container, false);

		checkImage = (ImageView) rootView.findViewById(R.id.imageCheckupdate);
		drawerLayout = (DrawerLayout)rootView.findViewById(R.id.drawer_layout);
		// An AsyncTask can run only once, so a new task is made each time the view is created, and
		// startUpdateCheck needs a fresh one per call.
		checkTask = new UpdateCheckTask();
		cancelButton = (Button) rootView.findViewById(R.id.btnCancelChecking);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The interrupted screen is shown before the flag is set and the task cancelled;
				// onCancelled then sees the flag and does not show it a second time.
				showDownloadInterrupted();
				checkCancelled = true;
				if (checkRunning && checkTask != null) {
					checkTask.cancel(true);
				}
			}
		});

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.roatate);
		checkImage.setAnimation(animation);

		startUpdateCheck();

		return rootView;
	}
	
	public void startUpdateCheck(){
		//reset the stored device version before requesting it
		prefsEditor.putInt("version_major", 0);
		prefsEditor.putInt("version_minor", 0);
		prefsEditor.putInt("version_type", 0);
		prefsEditor.commit();

		// The status frame is sent through sendFrameLe when useLe is true, otherwise over the SPP
		// connection manager.
		byte[] getVersionFrameData = frameBuilder.buildStatusFrame();
		Log.d("Firmware_version","Firmware version Frame Sent");
		boolean connectionResponse = false;
		if(useLe){
			connectionResponse = sendFrameLe(getVersionFrameData);
		}else{
			connectionResponse = sendFrameSpp(getVersionFrameData);
		}

		Log.e("connectionResponse", " Version Response : " + connectionResponse + " : " + prefs.getInt("version_type", 0));
		// Because the three version keys were zeroed above, a nonzero version_type here must come
		// from a write made after the reset, so a value left over from an earlier check cannot
		// pass.
		if(connectionResponse && prefs.getInt("version_type", 0) != 0){ //version frame sent and device version type known


			//send battery status frame
			Log.d("Check for update","is ready frmae sending");
			byte[] readyframeData = frameBuilder.buildControlFrame();
			if(useLe){
				connectionResponse = sendFrameLe(readyframeData);
			}else{
				connectionResponse = sendFrameSpp(readyframeData);
			}


			// A nonzero battery_status_check after the control frame means low battery; a failed
			// send or a zero value falls through to the server check.
			if(connectionResponse && prefs.getInt("battery_status_check", 0) != 0){
				MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				Log.d("Check for update","battery low");
				showBatteryLow();
			}else{
				try {
					if(connectivity.isOnline()){
						serverResponse = null;
						// Runs requestVersion off the UI thread. An AsyncTask can be executed only
						// once, so a second call on the same task throws IllegalStateException,
						// which the catch below logs.
						checkTask.execute("https://notifications.example/index.php?r=file/checkVersion");
						Log.e("responseFile"," : "+serverResponse);
					}else {
						// Offline skips the request: a toast is shown and the upgrade screen
						// replaces this one, unlocking the drawer.
						Toast.makeText(getActivity(),
								"Internet Connection is not available.",
								Toast.LENGTH_LONG).show();
						showUpgradeScreen();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("firmware file", "Exception :" + e);
				}

			}
		}else{
			// The device did not answer: either the version frame failed or no version type was
			// recorded. Status 5 is written before navigating, then the drawer is unlocked and the
			// interrupted screen shown.
			prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			prefsEditor.putInt("fragment_status", 5);
			prefsEditor.commit();
			MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			showDownloadInterrupted();
		}




	}
	
	/**
	 * The three show methods each unlock the drawer and replace content_frame with a new screen on
	 * the back stack; context must be the Activity set in onCreate for the cast to hold.
	 */
	public void showBatteryLow(){
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		Fragment fragment = new FirmwareBatteryLowFragment();
		FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		/* Replacing the fragment*/
		fragmentTransaction.replace(R.id.content_frame, fragment);

		/* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}
	
	/**
	 * Used by the cancel button, a task cancelled some other way, a failed device check and a null
	 * server reply.
	 */
	public void showDownloadInterrupted(){
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		Fragment fragment = new DownloadInterruptedFragment();
		FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		/* Replacing the fragment*/
		fragmentTransaction.replace(R.id.content_frame, fragment);

		/* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}
	
	/**
	 * Reached when the phone is offline, and returns the user to the upgrade button.
	 */
	public void showUpgradeScreen(){
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		Fragment fragment = new FirmwareUpgradeFragment2();
		FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		/* Replacing the fragment*/
		fragmentTransaction.replace(R.id.content_frame, fragment);

		/* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}


	/**
	 * Performs the version request on a background thread and hands the outcome to handleResult on
	 * the UI thread; after a cancel, the framework calls onCancelled instead of onPostExecute.
	 */
	class UpdateCheckTask extends AsyncTask<String, Void, String> {

		private boolean cancelRequested = false;
		private boolean checkFailed = false;
		private boolean resultReady = false;

		public UpdateCheckTask() {
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("firmware file", "OnpreExecute");
			// Runs on the UI thread before doInBackground, so from this point the cancel button
			// sees the task as running.
			checkRunning = true;
		}

		@Override
		protected String doInBackground(String... url) {
			return fetchVersion(url);
		}

		/**
		 * Stores the reply in responseJson as a side effect and returns the URL it was given.
		 * requestVersion catches its own errors and returns null, so responseJson ends up null on
		 * any failure.
		 */
		protected String fetchVersion(String... url) {
			try {
				Log.i("firmware file", "posting to:" + url[0]);

				responseJson = requestVersion(url[0]);

			} catch (Exception e) {
				Log.e("firmware file", "Call Service Exception");
				e.printStackTrace();
			}

			return url[0];
		}

		@Override
		protected void onPostExecute(String url) {
			handleResult(url);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.w("firmware file", "onCancelled");
			
			// The cancel button has shown this screen already.
			if (!checkCancelled)
				showDownloadInterrupted();
		}
		
		/**
		 * Clears the running flag and drops the task so it is not cancelled again. A newVersion of
		 * "true" stores major, minor, crc and the download URL for the next screen and opens
		 * FirmwareUpgradeFragment, leaving the drawer locked. "false" unlocks the drawer and opens
		 * FirmwareUpToDateFragment, and a null reply shows the interrupted screen.
		 */
		protected void handleResult(String result) {
			checkRunning = false;
			checkTask = null;
			if(checkCancelled){
				Log.w("firmware file", "Checking cancelled");
				//Caller will have handled this
				return;
			}
			
			try {
			
				
				if (responseJson != null) {
					if (responseJson.getString("newVersion").equals("true")) {
						prefsEditor.putString("major", responseJson.getString("major"));
						prefsEditor.putString("minor", responseJson.getString("minor"));
						prefsEditor.putString("crc", responseJson.getString("crc"));
						prefsEditor.putString("download link", responseJson.getString("url"));
						prefsEditor.commit();
						Fragment fragment = new FirmwareUpgradeFragment();
						FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

						/* Replacing the fragment*/
						fragmentTransaction.replace(R.id.content_frame, fragment);

						/* Adding fragment to backstack so we can come
						 * back to existing state by pressing back button.*/
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					else {
						MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
						Fragment fragment = new FirmwareUpToDateFragment();
						FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

						/* Replacing the fragment*/
						fragmentTransaction.replace(R.id.content_frame, fragment);

						/* Adding fragment to backstack so we can come back to existing state by pressing back button.*/
						fragmentTransaction.addToBackStack(null);

						fragmentTransaction.commit();
					}

				} else {
					showDownloadInterrupted();
				}
				// Runs only when pendingRecheck is set. It then recomputes the send flags and
				// opens the upgrade screen only if all three done flags are true; otherwise it
				// shows the interrupted screen.
				if (pendingRecheck) {
					pendingRecheck = false;
					storeUpdateFlags();
					if (bootloaderDone && fsfwDone && firmwareDone) {
						Fragment fragment = new FirmwareUpgradeFragment();
						FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.content_frame, fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					else {
						showDownloadInterrupted();
					}
				}
			} catch (Exception e) {
				// Any JSONException or NumberFormatException from the steps above ends here.
				// Navigation already committed stays, and storeUpdateFlags stops before its
				// commit.
				Log.e("firmware file", "Exception:" + e);
				e.printStackTrace();

			}

		}
		
		/**
		 * For each part, sets its send flag when the file's major is greater than the device's, or
		 * when the majors are equal and the file's minor is greater. Example: file 2.5 against
		 * device 2.3 gives true, 2.3 against 2.3 gives false, and 1.9 against 2.0 gives false.
		 * Missing device keys count as 0, and a non-numeric field throws NumberFormatException
		 * before the commit.
		 */
		public void storeUpdateFlags() {
			prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();

			//compare the file versions with the stored device versions
			if(Integer.parseInt(versionParser.getFieldValue(14)) > prefs.getInt("version_bootloader_major", 0)){
				Log.i("firmware file","bootloader maj pass..");
				prefsEditor.putBoolean("is_send_bootloader", true);
			}
			else if(Integer.parseInt(versionParser.getFieldValue(14)) == prefs.getInt("version_bootloader_major", 0)){
				if(Integer.parseInt(versionParser.getFieldValue(15)) > prefs.getInt("version_bootloader_minor", 0)){
					Log.i("firmware file","bootloader min pass..");
					prefsEditor.putBoolean("is_send_bootloader", true);
				}else{
					prefsEditor.putBoolean("is_send_bootloader", false);
				}
			}else{
				prefsEditor.putBoolean("is_send_bootloader", false);
			}

			Log.i("firmware file","fsfw maj:" + prefs.getInt("version_fsfw_major", 0));
			Log.i("firmware file","fsfw min:" + prefs.getInt("version_fsfw_minor", 0));

			// fsfw uses fields 24 and 25 as major and minor, in the same way that the bootloader
			// uses 14 and 15.
			if(Integer.parseInt(versionParser.getFieldValue(24)) > prefs.getInt("version_fsfw_major", 0)){
				Log.i("firmware file","fsfw maj pass..");
				prefsEditor.putBoolean("is_send_fsfw", true);
			}
			else if(Integer.parseInt(versionParser.getFieldValue(24)) == prefs.getInt("version_fsfw_major", 0)){
				if(Integer.parseInt(versionParser.getFieldValue(25)) > prefs.getInt("version_fsfw_minor", 0)){
					Log.i("firmware file","fsfw min pass..");
					prefsEditor.putBoolean("is_send_fsfw", true);
				}else{
					prefsEditor.putBoolean("is_send_fsfw", false);
				}
			}else{
				prefsEditor.putBoolean("is_send_fsfw", false);
			}

			Log.i("firmware file","firmware maj:" + prefs.getInt("version_firmware_major", 0));
			Log.i("firmware file","firmware min:" + prefs.getInt("version_firmware_minor", 0));

			if(Integer.parseInt(versionParser.getFieldValue(34)) > prefs.getInt("version_firmware_major", 0)){
				Log.i("firmware file","firmware maj pass..");
				prefsEditor.putBoolean("is_send_firmware", true);
			}
			else if(Integer.parseInt(versionParser.getFieldValue(34)) == prefs.getInt("version_firmware_major", 0)){
				if(Integer.parseInt(versionParser.getFieldValue(35)) > prefs.getInt("version_firmware_minor", 0)){
					Log.i("firmware file","firmware min pass..");
					prefsEditor.putBoolean("is_send_firmware", true);
				}else{
					prefsEditor.putBoolean("is_send_firmware", false);
				}
			}else{
				prefsEditor.putBoolean("is_send_firmware", false);
			}
			prefsEditor.commit();
		}

	}
	

	/**
	 * Posts a JSON-RPC 2.0 get_version request and returns the parsed reply, or null on any
	 * failure; it is called from doInBackground, so toasts are posted with runOnUiThread. Example:
	 * with app_version 2, version_major 3, version_minor 4 and version_type 7, the params are
	 * {major:3, minor:4, p:7, a:"0"}. With app_version unset or 1, major and minor are sent as the
	 * strings "0".
	 */
	public JSONObject requestVersion(String url) {
		HttpClient httpclient = null;
		HttpPost httpPost = null;
		InputStream inputStream = null;
		JSONObject result = null;

		try {
			httpclient = new DefaultHttpClient();

			// Specify URL to post your data.
			httpPost = new HttpPost(url);
			JSONObject params = new JSONObject();
			JSONObject request = new JSONObject();
			//set the device fw version in get_version method
			if(prefs.getInt("app_version", 1) == 1){
				params.put("major", "0");
				params.put("minor", "0");
			}else{
				params.put("major", prefs.getInt("version_major",0));
				// Missing keys default to major 0 and minor 1, and a missing version_type defaults
				// to 21.
				params.put("minor", prefs.getInt("version_minor",1));
			}

			params.put("p", prefs.getInt("version_type", 21));

			params.put("a", "0");

			request.put("id",1);
			request.put("method","get_version");
			request.put("params",params);
			request.put("jsonrpc","2.0");
			String requestText = request.toString();
			Log.e("firmware file", "Version request = " + requestText);
			StringEntity entity = new StringEntity( requestText);
			// set httpPost Entity
			httpPost.setEntity(entity);
			// Set some headers to inform server about the type of the content
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// Send POST request to the server
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// Receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();

			// convert inputStream to string
			if (inputStream != null) {
				result = parseVersionResponse(inputStream);	
			}
			else
				result = null;

		} catch(UnknownHostException e){
			Log.e("firmware file", "Exception in POST:" + e);
			// The toast must be posted to the UI thread, since this method runs on the task's
			// background thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Not able to connect to server. Please try again later.", Toast.LENGTH_SHORT)
							.show();
				}
			});


		} catch (Exception e) {
			Log.d("firmware file", "Exception in POST:" + e);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Not able to connect to server. Please try again later.", Toast.LENGTH_SHORT)
							.show();
				}
			});
			e.printStackTrace();
		} finally {
			// Releases the connection and its stream on every path.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		// Stays null whenever an exception was caught, because result is assigned only after
		// parsing succeeds.
		return result;
	}
	
	/**
	 * Joins all lines without separators, parses them as one JSON object and returns it only when
	 * newVersion is "true" or "false"; any other value gives null. A missing url or newVersion key
	 * makes getString throw JSONException, which requestVersion catches, so the result is null
	 * then too.
	 */
	private static JSONObject parseVersionResponse(InputStream inputStream)throws IOException, JSONException {
	    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	    String line = "";
	    String result = "";
	    while((line = bufferedReader.readLine()) != null)
	        result = result + line;
	 
	    Log.d("firmware file", "convertInputStreamToString Result = " + result);
	     
	    JSONObject jsonObj = null;
	    
	    JSONObject jsonObjResult = null;
		try {
			jsonObj = new JSONObject(result);
			Log.e("firmware file", " URL : " + jsonObj.getString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that is not JSON, such as an error page, is reported as what it is.
			throw e;
		}
	    
	    // Closed only on the success path; when an exception is thrown, the stream is left to the
	    // connection manager shutdown in requestVersion.
	    inputStream.close(); 
	    if(jsonObj.getString("newVersion").equals("true") || jsonObj.getString("newVersion").equals("false")){
	    	jsonObjResult = jsonObj;
		}
	    
	 
	    return jsonObjResult;
	}


	/**
	 * Returns the connection manager's write result only when its state is 3; otherwise it shows a
	 * toast and returns false. A null connection manager throws on getState, which is caught and
	 * also gives false.
	 */
	private boolean sendFrameSpp(byte[] frameData){

		boolean sendStatus = false;
		try {
			// state 3 means the watch is connected
			if(BluetoothAutoConnectService.connectionManager.getState() == 3){
				sendStatus = BluetoothAutoConnectService.connectionManager.write(frameData, 10000L);
				
			}else{
				Toast.makeText(getActivity(), "Please connect to orbit smart watch !!", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendStatus;
	}

	private boolean sendFrameLe(byte[] frameData){
		return false;
	}

}
