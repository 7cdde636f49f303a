/*
 * Drives a firmware update screen through two background stages. A download task fetches a zip
 * from the "download link" preference to external storage, checks its CRC-32 against the "crc"
 * preference, unzips it and checks each extracted part. It then starts a transfer task that packs
 * the chosen parts into one buffer and writes it to the connected watch as a header frame followed
 * by data chunks. The two tasks share the fragment's views, preferences and the result and
 * transferring fields, and the transfer may only run after the download's onPostExecute has saved
 * the send flags. Every ending deletes the downloaded files, unlocks the navigation drawer and
 * replaces this fragment with a success, download-interrupted or transfer-interrupted screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Views are found in onCreateView before the download task starts there, and both the back handler
 * and the cancel button pick the running task from the transferring flag.
 */
@SuppressLint("NewApi")
public class FirmwareUpgradeFragment extends BackHandlingFragment{

	
	/**
	 * Set in onCreateView; used for the back-press dialog and as the context when a listen service
	 * is created later.
	 */
	public Context context;
	/**
	 * Created with each view; openRetryScreen and cancelAndReturn only make a new one when it is
	 * null.
	 */
	BluetoothConnectionService listenThread;
	/**
	 * Executed from the download task's onPostExecute; the cancel button and back press cancel it
	 * once transferring is true.
	 */
	public FirmwareTransferTask transferTask;
	/**
	 * Started at the end of onCreateView and set to null by the transfer task's onPreExecute, so
	 * it is only cancelled while transferring is still false.
	 */
	FirmwareDownloadTask downloadTask;
	Button cancelButton;
	/**
	 * Static, so the views of the most recently inflated layout are the ones both tasks and their
	 * runnables update.
	 */
	static TextView titleText, subtitleText, percentText;
	SharedPreferences defaultPrefs;
	ImageView topImage, animImage;
	ProgressBar progressBar;
	/**
	 * Read from the "Bluetooth_type" preference and forced to false in onCreate when
	 * "pref_bluetooth_key" is off; it picks the send path in the transfer and in abortTransfer.
	 */
	Boolean isLeBluetooth;
	NotificationFrameBuilder frameBuilder;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Set in onAttach and again in onCreate; cast to Activity to reach the fragment manager and
	 * the UI thread.
	 */
	Context activity;
	/**
	 * Becomes true in the transfer task's onPreExecute and is never reset here, so from then on
	 * every cancel action targets the transfer task.
	 */
	public boolean transferring;
	/**
	 * Read and reset to false by both tasks' onCancelled, so a true value suppresses the
	 * interrupted screen for one cancellation only.
	 */
	boolean skipInterruptedMessage = false;
	/**
	 * Filled from the "major" and "minor" preferences when the transfer starts.
	 */
	String majorVersion, minorVersion;
	/**
	 * Written by the download on its background thread and read by its onPostExecute. It only ever
	 * holds one of the status constants below, so the identity comparisons there match.
	 */
	String result;
	
	/**
	 * Outcomes of downloadFirmware. statusNone is null and marks an exception, which onPostExecute
	 * treats like any other result that is not available.
	 */
	public final String statusAvailable = "Available";
	public final String statusCrcError = "CrcError";
	public final String statusContentError = "ContentError";
	public final String statusNa = "NA";
	public final String statusNone = null;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.w("firmware file", "onsave..... from downloading");
	}

	@Override
	public void onStop() {
		Log.e("firmware file", "Stop onStop called");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.e("firmware file", "Stop onDestroy called");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.w("firmware file", "onResume..... from downloading");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.w("firmware file", "onStart..... from downloading");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.w("firmware file", "onActivityCreated..... from downloading");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Records fragment_status in the paired-device preferences and commits at once, before the
		// rest of the setup reads from them.
		prefsEditor.putInt("fragment_status", 4);  
		prefsEditor.commit();
		frameBuilder = new NotificationFrameBuilder(getActivity());
		activity = getActivity();
		isLeBluetooth = prefs.getBoolean("Bluetooth_type", false);
		FirmwareUpgradeFragment2.appVersionState = 3;
		Log.d("the value of", "Bluetooth type (LE true & SPP false) :"+isLeBluetooth);
		
		// When the default preference "pref_bluetooth_key" is off, the LE path is turned off for
		// this screen and, by writing Bluetooth_type false, for later reads as well.
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (!defaultPrefs.getBoolean("pref_bluetooth_key", false)) {
			isLeBluetooth = false;
			prefsEditor.putBoolean("Bluetooth_type", false).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("FirmwareUpgrade", "FirmwareUpgrade");
		View rootView = inflater.inflate(R.layout.firmware_downloading, container,
					false);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancelDownloading);
		titleText = (TextView) rootView.findViewById(R.id.textDownloading);
		subtitleText = (TextView) rootView.findViewById(R.id.textDownaloading2);
		percentText = (TextView) rootView.findViewById(R.id.textPercentage);
		topImage = (ImageView) rootView.findViewById(R.id.imageDownloading);
		animImage = (ImageView) rootView.findViewById(R.id.imageDownloading2);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarDownloading);
		Log.d("download url is", "kairosPaired.getString(FIRMWARE_DOWNLOAD_LINK, null)");
		
		// A new view always starts in the download stage, so the cancel button and back press
		// target downloadTask until the transfer task begins.
		transferring = false;
		downloadTask = new FirmwareDownloadTask();
		transferTask = new FirmwareTransferTask();
		listenThread = new BluetoothConnectionService(getActivity());
		try {
			Integer.parseInt(defaultPrefs.getString(
					"pref_chunk_size_key", "0"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The download starts as soon as the views exist, because its onPreExecute and progress
		// runnable write to them.
		downloadTask.execute();
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// While downloading, a cancel leads to the download-interrupted screen; during
					// the transfer it leads to the retry screen. Each task's onCancelled also asks
					// for its screen, so the screen is requested twice.
					if (!transferring) {
						downloadTask.cancel(true);
						openCancelScreen();
					} else {
						transferTask.cancel(true);
						openRetryScreen(); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		context = getActivity();
		Log.e("mySharedPreferences", " : "+defaultPrefs.getString("pref_chunk_size_key", "none"));
		return rootView;
	}
	
	/**
	 * Shown when the transfer is cancelled, fails, or finds the watch not connected.
	 */
	public void openRetryScreen(){
		// Once this screen has been replaced, a second call (a cancel click and then onCancelled,
		// or a failed send and then onPostExecute) shows nothing more.
		if (!isAdded())
			return;
		// Files are removed before the screen changes, so any retry downloads the zip again.
		deleteFirmwareFiles();
		Log.e("firmware file", "resumed listen thread");
		// Creates the connection service again only if this fragment has none.
		if (listenThread == null)
			listenThread = new BluetoothConnectionService(context);
		// Every exit screen unlocks the drawer, replaces content_frame and joins the back stack;
		// commitAllowingStateLoss lets the commit go through even after the state has been saved.
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		TransferInterruptedFragment frag = new TransferInterruptedFragment();
			FragmentTransaction transaction = ((Activity) activity).getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, frag);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Shown when the download is cancelled or fails, or when the unzipped parts fail their checks;
	 * it does nothing once the fragment is no longer added.
	 */
	public void openCancelScreen(){
		if (!isAdded())
			return;
		deleteFirmwareFiles();
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		DownloadInterruptedFragment frag = new DownloadInterruptedFragment();
		FragmentTransaction transaction = ((Activity) activity).getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, frag);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Unlike the other two exit screens it has no isAdded guard; it is reached only from the
	 * transfer task's onPostExecute after a successful send.
	 */
	public void openSuccessScreen(){
		deleteFirmwareFiles();
		Log.e("firmware file", "resumed listen thread");
		MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		TransferSuccessfulFragment frag = new TransferSuccessfulFragment();
		FragmentTransaction transaction = ((Activity) activity).getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, frag);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Runs the download on a background thread and leaves its outcome in the fragment's result
	 * field rather than in its return value. Then, on the UI thread, it either hands over to the
	 * transfer task or opens the cancel screen.
	 */
	@SuppressWarnings("deprecation")
	class FirmwareDownloadTask extends AsyncTask<String, Integer, String>{

		/**
		 * Unzips the package and parses package_info.json; the numbered fields it returns name the
		 * extracted part files, their CRCs and their versions.
		 */
		private FirmwareFile unzipHelper;
		
		private String zipExtension;
		
		/**
		 * Last whole percentage, written on the background thread and shown by progressUpdater.
		 */
		int progress;
		
		public FirmwareDownloadTask(){
			unzipHelper = new FirmwareFile();
			zipExtension = "zip";
		}
		
		/**
		 * Posted to the UI thread after every block read, since the TextView may only be touched
		 * there.
		 */
		public Runnable progressUpdater = new Runnable() {
			@Override
			public void run() {
				percentText.setText(progress + "% DONE");
			}
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("DownloadFileFromURL", "OnpreExecute");
			// App version 2 shows the plain major.minor; any other value, including a missing one,
			// adds the beta label.
			if(prefs.getInt("app_version", 0) == 2)
				subtitleText.setText(prefs.getString("major", "0") + "." + prefs.getString("minor", "0"));
			else
				subtitleText.setText("BETA_Version " +prefs.getString("major", "0") + "." + prefs.getString("minor", "0"));
			progressBar.setProgress(0);
		}

		protected String downloadFirmware(String... f_url) {
			try {
				Log.w("firmware file",
						"reading from server:" + prefs.getString("download link", ""));
				// The URL comes from the "download link" preference; an empty or malformed link
				// throws and ends in statusNone.
				URL url = new URL(prefs.getString("download link", ""));
				// This first connection only supplies the content type and length. The data itself
				// is read from a second stream that url.openStream opens.
				URLConnection connection = url.openConnection();
				connection.connect();
				connection.setReadTimeout(6000);
				// This is -1 when the server sends no length, a case the progress checks below
				// skip.
				int fileLength = connection.getContentLength();
				Log.e("firmware file", "contenttype = " + connection.getContentType());
				// Any content type containing "zip" is accepted; any other ends the download with
				// statusContentError before a file is written.
				if(connection.getContentType().contains(zipExtension)){
					Log.w("firmware file", "contenttype match pass..");
				Log.e("firmware file", "FileSize = " + fileLength + "  "+Environment.getExternalStorageDirectory() + "/spp.zip"  );
				// A large buffered input (8192 * 46 bytes) feeds 1 KB reads into spp.zip on
				// external storage, overwriting any earlier copy.
				InputStream input = new BufferedInputStream(
						url.openStream(), 8192 * 46);
				OutputStream output = new FileOutputStream(
						Environment.getExternalStorageDirectory() + "/spp.zip");
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// A cancel stops the loop after the current read. The partial file is still
					// closed, the CRC step below is skipped, and result keeps its earlier value.
					if (isCancelled()) {
						Log.e("isCancelled", "Firmware Download isCancelled in while loop");
						break;              
					}
					
					// For example, fileLength 2,000,000 and total 500,000 give 500,000 * 100 /
					// 2,000,000 = 25; total is a long, so the multiplication stays in range.
					total += count;
					// Without a content length the progress stays where it is.
					if (fileLength > 0) {
						Log.e("PublishProgress", " Downloaded % = "+(int) (total * 100 / fileLength));
						publishDownloadProgress((int) (total * 100 / fileLength));
					}

					
					output.write(data, 0, count);
					if (fileLength > 0)
						progress =(int) (total * 100 / fileLength);
					getActivity().runOnUiThread(progressUpdater);
						
				}
				output.flush();
				output.close();
				input.close();
				Log.d("firmware file", "Check CRC:"+computeCrc32(Environment.getExternalStorageDirectory() + "/spp.zip"));
				Log.d("firmware file", "Check CRC get from server:" + prefs.getString("crc", " "));
				// The CRC is compared only for a download that ran to its end. The expected value
				// is the "crc" preference parsed as a decimal long, and a missing preference makes
				// parseLong throw, ending in statusNone.
				if (!isCancelled()){
					if (computeCrc32(Environment.getExternalStorageDirectory()
						+ "/spp.zip") == Long.parseLong(prefs.getString("crc", " "))) {
					Log.d("firmware file", "CRC match pass..");
					result = statusAvailable;
					} 
					else {
					Log.d("firmware file", "CRC match fail..");
					result = statusCrcError;
					}
				}
					
				}else {
					Log.w("firmware file", "contenttype match fail..");
					result = statusContentError;
					return result;
				}

			} catch (Exception e) {
				// Any I/O or parse failure leaves result as statusNone (null), which onPostExecute
				// sends to the cancel screen.
				Log.e("firmware file", "Call Service Exception");
				result = statusNone;
				e.printStackTrace();

			}
			// The return value is not used; onPostExecute reads the result field instead.
			return null;
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadFirmware(params);
		}

		private void publishDownloadProgress(int percentage) {
			Log.e("publishProgress", " : " +percentage);
			progressBar.setProgress(percentage);
		}

/**
 * Runs instead of onPostExecute after a cancel. It shows the download-interrupted screen unless
 * skipInterruptedMessage was set, then clears that flag.
 */
@Override
protected void onCancelled() {
					cancel(true);
					if(!skipInterruptedMessage)openCancelScreen();
					else Log.d("firmware file", "skipped showing interrupted");
					skipInterruptedMessage = false;

}

		@Override
		protected void onPostExecute(String fileURL) {
			try {
				// Only an available, CRC-matched zip moves on; every other result, including null
				// from an exception, takes the else branch.
				if (result == statusAvailable) {
					progressBar.setVisibility(View.GONE); 
					percentText.setVisibility(View.GONE);
					topImage.setImageResource(R.drawable.kairos_icons_transferring_update_frame);
					animImage.setImageResource(R.drawable.kairos_icons_buffering);
					Animation animation = AnimationUtils.loadAnimation(activity, R.anim.roatate);  
					animImage.setAnimation(animation);
					titleText.setText("Initiating Transfer");
					subtitleText.setText("to Watch");
					try {
						// A chunk size of 0, the default when the preference is unset, becomes
						// 260. The transfer later subtracts 4 to get the data bytes per chunk, 256
						// here.
						int chunkSize = Integer.parseInt(defaultPrefs.getString("pref_chunk_size_key", "0"));
						if(chunkSize == 0)chunkSize = 260;
						// A failed unzip ends at the cancel screen before the transfer task is
						// ever executed.
						if(!unzipHelper.unzip(new File(Environment.getExternalStorageDirectory()+"/spp.zip"), new File(Environment.getExternalStorageDirectory()+"/KairosFirmware"))){
							openCancelScreen();
							return;
						}
						// Parsing must come before verifyUnzippedFiles and saveVersionFlags, which
						// both read its numbered fields.
						unzipHelper.parseFirmwareJson(new File(Environment.getExternalStorageDirectory() +"/KairosFirmware/package_info.json"));
					if(!verifyUnzippedFiles()){
						Log.e("firmware file", "unzip crc error...");
						openCancelScreen();
					}else{
						// The send flags are committed before the transfer task starts, because
						// its doInBackground reads them to choose which parts to pack.
						saveVersionFlags();
						
						Log.e("firmware file", "resumed stopped listen thread");
						// Passes the extraction folder and the chunk size as strings; the transfer
						// reads them as params[0] and params[1].
						transferTask.execute(Environment.getExternalStorageDirectory() + "/KairosFirmware", ""+chunkSize);
					}
					} catch (Exception e) {
						Log.e("firmware file", "Exception in onPostExecute of downloading:" + e);
						e.printStackTrace();
					}
				} else {
					 
					// openCancelScreen runs first, and the toast follows only for a wrong content
					// type; a CRC mismatch or an exception gets no toast.
					Log.e("firmware file", " CRC Error : web service response is not proper");
					openCancelScreen();
					if (result == statusContentError) {
						Log.e("firmware file", " CRC Content Error : content type is not zip");
						Toast.makeText(activity, "No Valid file found! Please try again later. ",
								Toast.LENGTH_LONG).show();
					} 
				}

			} catch (Exception e) {
				Log.e("onPostExecute", "dismissDialogError");
				e.printStackTrace();
			}
		}
		
		/**
		 * Checks the three extracted parts in order, using fields 11/12, 21/22 and 31/32 as file
		 * name and expected CRC, and stops at the first mismatch. A missing file therefore fails
		 * here.
		 */
		public boolean verifyUnzippedFiles(){
			if (computeCrc32(Environment.getExternalStorageDirectory()
					+ "/KairosFirmware/"+unzipHelper.getFieldValue(11)) != Long
					.parseLong(unzipHelper
							.getFieldValue(12))) {
				Log.e("firmware file", "Bootloader unzip Crc fail");
				return false;
			}
			else if (computeCrc32(Environment.getExternalStorageDirectory()
					+ "/KairosFirmware/"+unzipHelper.getFieldValue(21)) != Long
					.parseLong(unzipHelper
							.getFieldValue(22))) {
				Log.e("firmware file", "Fsfw unzip Crc fail");
				return false;
			}
			else if (computeCrc32(Environment.getExternalStorageDirectory()
					+ "/KairosFirmware/"+unzipHelper.getFieldValue(31)) != Long
					.parseLong(unzipHelper
							.getFieldValue(32))) {
				Log.e("firmware file", "Firmware unzip Crc fail");
				return false;
			}else {
				Log.e("firmware file", "All unzip pass");
				return true;
			}
		}
		
		/**
		 * Decides for each part whether to send it by comparing the package's version fields
		 * (14/15, 24/25, 34/35 as major/minor) with the versions stored in the preferences. A part
		 * is sent only when it is strictly newer.
		 */
		public void saveVersionFlags(){
			prefs = getActivity().getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			Log.i("firmware file", "bootloader maj:"+prefs.getInt("version_bootloader_major", 0));
			Log.i("firmware file", "bootloader min:"+prefs.getInt("version_bootloader_minor", 0));
			// For example, package bootloader 2.3 against stored 2.1: the majors tie and 3 > 1, so
			// is_send_bootloader is true; against stored 2.3 it is false. A version that was never
			// stored reads as 0.0, so any major above 0 passes.
			if(Integer.parseInt(unzipHelper.getFieldValue(14)) > prefs.getInt("version_bootloader_major", 0)){
				Log.i("firmware file", "bootloader maj pass..");
				prefsEditor.putBoolean("is_send_bootloader", true);
			}
			else if(Integer.parseInt(unzipHelper.getFieldValue(14)) == prefs.getInt("version_bootloader_major", 0)){
				if(Integer.parseInt(unzipHelper.getFieldValue(15)) > prefs.getInt("version_bootloader_minor", 0)){
                    Log.i("firmware file", "bootloader min pass..");
                    prefsEditor.putBoolean("is_send_bootloader", true);
				}
				else prefsEditor.putBoolean("is_send_bootloader", false);
			}
			else prefsEditor.putBoolean("is_send_bootloader", false);
			
			Log.i("firmware file", "fsfw maj:"+prefs.getInt("version_fsfw_major", 0));
			Log.i("firmware file", "fsfw min:"+prefs.getInt("version_fsfw_minor", 0));
			if(Integer.parseInt(unzipHelper.getFieldValue(24)) > prefs.getInt("version_fsfw_major", 0)){
				Log.i("firmware file", "fsfw maj pass..");
				prefsEditor.putBoolean("is_send_fsfw", true);
			}
			else if(Integer.parseInt(unzipHelper.getFieldValue(24)) == prefs.getInt("version_fsfw_major", 0)){
				if(Integer.parseInt(unzipHelper.getFieldValue(25)) > prefs.getInt("version_fsfw_minor", 0)){
                    Log.i("firmware file", "fsfw min pass..");
                    prefsEditor.putBoolean("is_send_fsfw", true);
				}
				else prefsEditor.putBoolean("is_send_fsfw", false);
			}
			else prefsEditor.putBoolean("is_send_fsfw", false);
			
			Log.i("firmware file", "firmware maj:"+prefs.getInt("version_firmware_major", 0));
			Log.i("firmware file", "firmware min:"+prefs.getInt("version_firmware_minor", 0));
			if(Integer.parseInt(unzipHelper.getFieldValue(34)) > prefs.getInt("version_firmware_major", 0)){
				Log.i("firmware file", "firmware maj pass..");
				prefsEditor.putBoolean("is_send_firmware", true);
			}
			else if(Integer.parseInt(unzipHelper.getFieldValue(34)) == prefs.getInt("version_firmware_major", 0)){
				if(Integer.parseInt(unzipHelper.getFieldValue(35)) > prefs.getInt("version_firmware_minor", 0)){
                    Log.i("firmware file", "firmware min pass..");
                    prefsEditor.putBoolean("is_send_firmware", true);
				}
				else prefsEditor.putBoolean("is_send_firmware", false);
			}
			else prefsEditor.putBoolean("is_send_firmware", false);
			
			// beta version: send every part
			if(prefs.getInt("app_version", 1) == 1){
				prefsEditor.putBoolean("is_send_bootloader", true);
				prefsEditor.putBoolean("is_send_fsfw", true);
				prefsEditor.putBoolean("is_send_firmware", true);
				Log.i("firmware file", "firmware beta all pass..");
			}
			
			// One commit writes all three flags after any beta override has replaced them. A
			// missing app_version defaults to 1 in that check, so it counts as beta and every part
			// is sent.
			prefsEditor.commit();
		}
		
	}
	

	/**
	 * Packs the selected parts, sends a header frame, then streams the data in chunks. It reports
	 * the outcome through transferSucceeded, which onPostExecute reads.
	 */
	public class FirmwareTransferTask extends AsyncTask<String, Integer, String>{

		/**
		 * Holds the result of the latest send. It is reset to false before each chunk, so after
		 * the loop it reflects only the last chunk sent.
		 */
		boolean transferSucceeded = false;
		
		FirmwareFile packageHelper;
		CrcCalculator crcCalculator;

		public FirmwareTransferTask() {
			packageHelper = new FirmwareFile();
			crcCalculator = new CrcCalculator();
		}

		/**
		 * Runs instead of onPostExecute after a cancel. It clears FIRMWARE_PROCESS_STATUS and,
		 * unless skipInterruptedMessage is set, tells the watch and opens the retry screen through
		 * abortTransfer.
		 */
		@Override
		public void onCancelled() {
			Log.e("firmware file", " : Progress cancelled");
			prefsEditor.putBoolean("FIRMWARE_PROCESS_STATUS", false);  
			prefsEditor.commit();
			if(!skipInterruptedMessage)abortTransfer();
			else Log.d("firmware file", "skipped showing interrupted");
			skipInterruptedMessage = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dropping downloadTask and setting transferring makes every later cancel path target
			// this task; FIRMWARE_PROCESS_STATUS stays true until onPostExecute or onCancelled
			// clears it.
			downloadTask = null;
			transferring = true;
			prefsEditor.putBoolean("FIRMWARE_PROCESS_STATUS", true); 
			prefsEditor.commit();
			
			majorVersion = prefs.getString("major", " ");
			minorVersion = prefs.getString("minor", " ");
			
			progressBar.setVisibility(View.GONE);
			percentText.setVisibility(View.GONE);
			topImage.setImageResource(R.drawable.kairos_icons_transferring_update_frame);
			animImage.setImageResource(R.drawable.kairos_icons_buffering);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.roatate);
			animImage.setAnimation(animation);
			titleText.setText("Initiating Transfer");
			subtitleText.setText("to Watch");

		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("Transfer completed", "on post execute");
			prefsEditor.putBoolean("FIRMWARE_PROCESS_STATUS", false);  
			prefsEditor.commit();		
			try {
				// transferSucceeded is true here only when the header and the last chunk sent were
				// both acknowledged.
				if (!transferSucceeded) { 
					// State 3 is the same state the send helpers require before writing. In that
					// state the watch is told through abortTransfer, which also opens the retry
					// screen.
					if (BluetoothFragment.autoConnectService.connectionManager.getState() == 3) {
						Log.d("Transfer completed", "connection response is false");
						abortTransfer();
					} else {
						// The watch is gone, so there is no one to tell; the screen still changes.
						openRetryScreen();
					}
				} else {
					Log.d("Transfer completed", "moving to transfer successful");
					// On success, the new package version from fields 1 and 2 and the version type
					// are stored, and the update flags are cleared before the success screen
					// opens.
					prefsEditor.putBoolean("firmware_updated", true);
					prefsEditor.putBoolean("device_disconnect", false);
					prefsEditor.putInt("updated_version_major", Integer.parseInt(packageHelper.getFieldValue(1)));
					prefsEditor.putInt("updated_version_minor", Integer.parseInt(packageHelper.getFieldValue(2)));
					prefsEditor.putInt("updated_version_type", prefs.getInt("version_type", 0)); 
					prefsEditor.putBoolean("check_for_update", false); 
					prefsEditor.putBoolean("update_available", false);
					prefsEditor.commit();
					openSuccessScreen();
				}
				}catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Sends a status frame to the watch, cancels this task and opens the retry screen. A
		 * failed send is only logged, so the screen changes regardless.
		 */
		public void abortTransfer() {
			byte[] frame;
			try {
				frame = frameBuilder.buildStatusFrame();
				Log.d("Firmware cancelled", "firmware_cancel_frame");
				// The LE setting chooses the send path, just as it does for the data frames.
				if (isLeBluetooth) {
					sendFrameLegacy(frame);
					
				}
				else sendFrameShortTimeout(frame);
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This has no effect when the task has already finished or was already cancelled, as
			// it has when reached from onPostExecute or onCancelled.
			cancel(true);
			openRetryScreen();
		}
		
		/**
		 * Tells the watch to stop over the non-LE path and unlocks the drawer without changing the
		 * screen.
		 */
		public void cancelAndReturn() {
			try {
				NotificationFrameBuilder nfb = new NotificationFrameBuilder(
						activity);

				byte[] frame = nfb.buildStatusFrame();
				Log.d("Firmware cancelled", "firmware_cancel_frame");
				sendFrameShortTimeout(frame);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e("firmware file", "resumed listen thread");
			// The auto-connect service calls this on a fragment it has just made, which has no
			// activity.
			if(activity != null && !activity.getSharedPreferences("kairosPairedDevice",
					Context.MODE_PRIVATE).getBoolean(
					"cancel_outside", false) && listenThread == null)
				listenThread = new BluetoothConnectionService(context);

			MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		@Override
		protected String doInBackground(String... params) {
				Log.d("firmware file", "doInBackground transfer firmware");
				try {
					
					FileInputStream in = null;
					// Lengths and CRCs of parts that are not sent stay 0 and go into the header as
					// 0.
					int blLength = 0, fsLength = 0, fwLength = 0, blCRC32 = 0, fsCRC32 = 0, fwCRC32 = 0;
					
					long start = 0, stop = 0;
					start = System.currentTimeMillis(); 
					// This first pass measures each selected part with available(), only to size
					// the combined buffer.
					if(prefs.getBoolean("is_send_bootloader", false)){
						in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(11));
						blLength = in.available();
						in.close();
					}				
					if(prefs.getBoolean("is_send_fsfw", false)){
						in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(21));
						fsLength = in.available();
						in.close();
					}
					if(prefs.getBoolean("is_send_firmware", false)){
						in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(31));
						fwLength = in.available();
						in.close();
					}
					
					stop = System.currentTimeMillis();
					Log.d("firmware file", "after time:"+(stop - start));

					// Layout is bootloader, then fsfw, then firmware, back to back. For example,
					// 4,000 + 10,000 + 50,000 bytes puts fsfw at offset 4,000 and firmware at
					// 14,000.
					byte[] firmwareFile = new byte[blLength + fsLength + fwLength];
					if(prefs.getBoolean("is_send_bootloader", false)){
							byte[] blFile;
						try {
							in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(11));
							// The length is taken again on the reopened stream; the arraycopy
							// offsets below rely on it matching the first pass.
							blFile = new byte[in.available()];
							blLength = in.available();
							while ((in.read(blFile)) != -1){};
							System.arraycopy(blFile, 0, firmwareFile, 0, blLength);
							// Each part's CRC covers that part alone; the header also carries a
							// CRC over the whole combined buffer.
							blCRC32 = crcCalculator.calculate(blFile);
						} catch(Exception e){
							Log.e("firmware file", "read file again exception:"+e);
						}
						finally{
							in.close();
						}
					}
									
					else Log.d("firmware file", "not sending BOOTLOADER");
					
					if(prefs.getBoolean("is_send_fsfw", false)){
						byte[] fsFile;
						try{
							in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(21));
							fsFile = new byte[in.available()];
							fsLength = in.available();
							while((in.read(fsFile)) != -1){};
							System.arraycopy(fsFile, 0, firmwareFile, blLength, fsLength);
							fsCRC32 = crcCalculator.calculate(fsFile);
						}catch(Exception e){
							Log.e("firmware file", "read file again exception:"+e);
						}
						finally{
							in.close();
						}
					}
					else Log.d("firmware file", "not sending FSFW");
					
					if(prefs.getBoolean("is_send_firmware", false)){
					byte[] fwFile;
					try{
						in = new FileInputStream(new File(params[0])+"/"+packageHelper.getFieldValue(31));
						fwFile = new byte[in.available()];
						fwLength = in.available();
						while((in.read(fwFile)) != -1){};
						System.arraycopy(fwFile, 0, firmwareFile, blLength + fsLength, fwLength);
						fwCRC32 = crcCalculator.calculate(fwFile);
					}catch(Exception e){
						Log.e("firmware file", "read file again exception:"+e);
					}
					finally{
						in.close();
					}
					}
					else Log.d("firmware file", "not sending FIRMWARE");
					
					Log.w("firmware file", "bootloader cal CRC : "+blCRC32);
					Log.w("firmware file", "fsfw cal CRC : "+fsCRC32);
					Log.w("firmware file", "firmware cal CRC : "+fwCRC32);
					
					// The header gives the total length, the package version from fields 1 and 2,
					// the data bytes per chunk (chunk size minus 4, 256 by default), the combined
					// CRC, then each part's length and CRC.
					byte[] firmwareFrame = frameBuilder.buildFirmwareFrame(
							firmwareFile.length,
							Integer.parseInt(packageHelper
									.getFieldValue(1)),
							Integer.parseInt(packageHelper
									.getFieldValue(2)),
							Integer.parseInt(params[1]) - 4,
							crcCalculator.calculate(firmwareFile), blLength, fsLength, fwLength, blCRC32, fsCRC32, fwCRC32);
					Log.d("firmware file", "frist frame created");

					// On the non-LE path, the header may wait up to 20,000 ms for its reply, while
					// each chunk gets 3,000 ms.
					if (isLeBluetooth) {
						transferSucceeded = sendFrameLegacy(firmwareFrame);
					} else {
						transferSucceeded = sendFrameLongTimeout(firmwareFrame);
					}
					Log.d("firmware file", "connectionResponse : " + transferSucceeded);
					if (transferSucceeded) {
						// Switches the screen to the progress layout once the header is accepted.
						// The title gets the beta label unless app_version is 2.
						if (!isCancelled())
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.VISIBLE);
									progressBar.setProgress(0);
									percentText.setVisibility(View.VISIBLE);
									topImage.setImageResource(R.drawable.kairos_icons_transferring_update_frame);
									animImage.setImageResource(R.drawable.kairos_icons_transferring_update_inner_image);
									if(prefs.getInt("app_version", 0) == 2){
									titleText.setText("Transferring Update "
											+ prefs.getString("major", "0") + "."+ prefs.getString("minor", "0"));
									subtitleText.setText("to Watch ");
									}else{
										titleText.setText("BETA Transferring Update "
												+ prefs.getString("major", "0") + "."+ prefs.getString("minor", "0"));
									}
									subtitleText.setText("to Watch ");
								}
							});
						int chunkSize = Integer
								.parseInt(defaultPrefs.getString("pref_chunk_size_key", "0"));
						// Uses the same default as the size passed in params[1], so the chunk
						// length agrees with what the header announced.
						if(chunkSize == 0)chunkSize = 260;
						byte[] chunk = new byte[chunkSize - 4];

						int otaChunkLength = chunkSize - 4;
						// otaUpdateFileLength counts the bytes queued so far, otaTransferredLength
						// is the total minus that, and the chunk start advances until it passes
						// the last index.
						int otaUpdateFileLength = 0;
						int otaChunkStartingAddressPos = 0;
						int otaChunkEndingPos = firmwareFile.length - 1;
						int otaTransferredLength = firmwareFile.length;
						int otaTotalTransferFileLength = firmwareFile.length;
						
						if (isLeBluetooth) {
							// The LE loop does not stop on a failed send, so only the last chunk's
							// result decides transferSucceeded.
							while (otaChunkStartingAddressPos <= otaChunkEndingPos) {
								
								// The last chunk is as long as what is left.
								if (firmwareFile.length - otaChunkStartingAddressPos < otaChunkLength) {
									otaChunkLength = firmwareFile.length - otaChunkStartingAddressPos;
									chunk = new byte[otaChunkLength];
								}
								System.arraycopy(firmwareFile,
										otaChunkStartingAddressPos, chunk,
										0, otaChunkLength);

								if (isCancelled()) {
									Log.e("firmware file", "isCancelled in while loop");
									break;
								}

									transferSucceeded = false;
									
									otaUpdateFileLength += chunk.length;
									otaTransferredLength = otaTotalTransferFileLength- otaUpdateFileLength;
									// Progress is published before the chunk is sent. With 600
									// bytes in total, after the second chunk 512 bytes are queued,
									// so 88 remain and (600 - 88) * 100 / 600 = 85.
									publishTransferProgress((otaTotalTransferFileLength	- otaTransferredLength) * 100 / otaTotalTransferFileLength);
									byte[] firmwarePackFrame = frameBuilder
											.buildDataFrame(chunk, otaChunkLength);
									transferSucceeded = sendFrameLegacy(firmwarePackFrame);
									otaChunkStartingAddressPos += otaChunkLength;
								}
						} else {
							while (otaChunkStartingAddressPos <= otaChunkEndingPos) {
								
								Log.i("firmware file", "sending... start:" + otaChunkStartingAddressPos+",last:"+otaChunkEndingPos);

								// Full chunks reuse the same array. For example, 600 bytes in
								// 256-byte chunks sends 256 from 0, 256 from 256, then 88 from 512
								// in a new 88-byte array; the start then reaches 600, past the
								// last index 599, and the loop ends.
								if ((firmwareFile.length - otaChunkStartingAddressPos) >= otaChunkLength) {
									Log.i("firmware file", "sending full:"+otaChunkLength);
									System.arraycopy(firmwareFile,
											otaChunkStartingAddressPos, chunk,
											0, otaChunkLength);
									otaChunkStartingAddressPos += otaChunkLength;
								} else {
									Log.i("firmware file", "sending not full:"+(firmwareFile.length - otaChunkStartingAddressPos));
									otaChunkLength = firmwareFile.length
											- otaChunkStartingAddressPos;
									chunk = new byte[otaChunkLength];
									System.arraycopy(firmwareFile,
											otaChunkStartingAddressPos, chunk,
											0, otaChunkLength);
									otaChunkStartingAddressPos += otaChunkLength;
								}

								// The start has already advanced when a cancel stops the loop, but
								// nothing more is sent.
								if (isCancelled()) {
									Log.e("firmware file", "isCancelled in while loop");
									break;
								}

									transferSucceeded = false;
									
									otaUpdateFileLength += chunk.length;
									otaTransferredLength = otaTotalTransferFileLength
											- otaUpdateFileLength;
									publishTransferProgress((otaTotalTransferFileLength
											- otaTransferredLength) * 100 / otaTotalTransferFileLength);
									byte[] firmwarePackFrame = frameBuilder
											.buildDataFrame(chunk,
													otaChunkLength);
									transferSucceeded = sendFrameShortTimeout(firmwarePackFrame);
									// The first chunk that is not acknowledged stops the transfer;
									// transferSucceeded stays false, so onPostExecute tells the
									// watch or opens the retry screen.
									if(!transferSucceeded){
										Log.w("firmware file", "connectionResponse false.. breaking");
										break;
									}
								}
						}
						
					}
				
				} catch (Exception e) {
					
					// An exception while reading or sending leaves transferSucceeded as it was,
					// and onPostExecute still runs unless the task was cancelled.
					Log.e("firmware file", "read file again exception main:"+e+",isCancelled():"+isCancelled());
					e.printStackTrace();
				}
				
				// The returned string plays no part in deciding the outcome.
				return "Firmware upgrade";
		}
		
		/**
		 * Called from the background thread: the bar is set directly, and the percentage text is
		 * posted to the UI thread, or skipped when the fragment has no activity.
		 */
		private void publishTransferProgress(final int percentage) {
			Log.e("publishProgress", " : " +percentage);
			progressBar.setProgress(percentage);
			if(getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					percentText.setText(percentage + "% DONE");
				}
			});
		}
		
	}

	/**
	 * The CRC-32 of the file, or -1, which no CRC-32 equals, when it is missing or cannot be read.
	 */
	private long computeCrc32(String binFileName) {
		// length is read only for the log line below.
		long crc32 = 0, length = 0;
		CheckedInputStream cis = null;
		try {
			try {
				cis = new CheckedInputStream(new FileInputStream(binFileName),
						new CRC32());

				File file = new File(binFileName);
				length = file.length();
			} catch (FileNotFoundException e) {
				System.out.println("File not found.");
				return -1;
			}

			// Reading to the end pushes every byte through the CRC32 inside the stream; the buffer
			// contents themselves are thrown away.
			byte[] buf = new byte[128];
			while (cis.read(buf) >= 0) {
			}

			crc32 = cis.getChecksum().getValue();
			System.out.println(crc32 + " : " + length + " : "
					+ binFileName);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure also returns -1, so a damaged file never matches an expected CRC.
			crc32 = -1;
		} finally {
			try {
				if (cis != null)
					cis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return crc32;
	}

	private boolean sendFrameLegacy(byte[] frame) {
		return false;
	}

	/**
	 * Writes the frame only when the connection manager is in state 3, waiting up to 3,000 ms.
	 * Otherwise it shows a toast, opens the retry screen and returns false; an exception also
	 * returns false.
	 */
	private boolean sendFrameShortTimeout(byte[] frame) {
		boolean flag = false;
		try {
			if (BluetoothAutoConnectService.connectionManager.getState() == 3) {
				flag = BluetoothAutoConnectService.connectionManager
						.write(frame, 3000L);
			} else {
				showNotConnected();
				openRetryScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Behaves like sendFrameShortTimeout but waits up to 20,000 ms; it is used for the header
	 * frame.
	 */
	private boolean sendFrameLongTimeout(byte[] frame) {
		boolean flag = false;
		try {
			if (BluetoothAutoConnectService.connectionManager.getState() == 3) {
				flag = BluetoothAutoConnectService.connectionManager
						.write(frame, 20000L);
			} else {
				showNotConnected();
				openRetryScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/** The toast goes through the UI thread, as the transfer's sends run on its own thread. */
	private void showNotConnected() {
		((Activity) activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity,
						"Please connect to orvane smart watch !!",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Removes spp.zip, then the entries directly inside the firmware folder, then the folder
	 * itself; each failed delete is ignored.
	 */
	public void deleteFirmwareFiles(){
		new File(Environment.getExternalStorageDirectory() + "/spp.zip").delete();
		File firmwareFolder = new File(Environment.getExternalStorageDirectory() + "/KairosFirmware");
		if(firmwareFolder.isDirectory())
			for (String firmwareFile : firmwareFolder.list())
					new File(firmwareFolder, firmwareFile).delete();
		firmwareFolder.delete();
	}
	
	/**
	 * Always consumes the back press and asks first. Yes cancels whichever task is running, and
	 * that task's onCancelled opens its interrupted screen; No only closes the dialog.
	 */
	@Override
	public boolean handleBackPress() {
		Log.d("firmware file", "firmware downloading.. back press.. consume");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Firmware transfer is in progress. Do you really want to stop it?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,
				int id) {
		if (!transferring)	downloadTask.cancel(true);
		else transferTask.cancel(true);
		}
		});
		builder.setNegativeButton("No",
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}
}
