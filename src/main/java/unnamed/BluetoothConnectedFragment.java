/*
 * Connected-screen fragment, plus a static sender that pushes one notification record to the watch
 * as a series of framed writes over the shared connection manager. sendNotification splits a
 * backtick-separated record and cuts the message to at most 100 UTF-8 bytes. It appends a
 * 12-character time, slices the text into 46-character frames, and sends an info frame followed by
 * each data frame, trying the whole set up to twice. The static preferences, context, encoder and
 * auto-connect service are also set by onCreate, and sendNotification depends on an instance
 * having run onCreate first for autoConnectService. The view wires a disconnect button and two
 * rows that open the firmware or notification screens.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;
import com.rallarex.services.weather.WeatherService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BluetoothConnectedFragment extends Fragment 
{
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor prefsEditor;
	public static String deviceAddress = null;
	public static Context context;
	Button disconnectButton;
	BluetoothAdapter bluetoothAdapter;
	TextView deviceNameView;
	LinearLayout firmwareLayout;
	LinearLayout notificationLayout;
	/**
	 * Set only in onCreate from the service singleton. sendNotification and the click listeners
	 * reach the connection manager through it, and while it is null sendNotification throws inside
	 * its try, prints the exception and sends nothing.
	 */
	public static BluetoothAutoConnectService autoConnectService;
	static Boolean bluetoothType;
	/**
	 * Set true by onSaveInstanceState and not set back to false anywhere in this class.
	 */
	public static boolean stateSaved = false;
	/**
	 * Replaced with an empty list on each sendNotification call and in onCreate, and cleared in
	 * onCreateView, so during a send it holds only the one record passed in.
	 */
	static ArrayList<String> pendingNotifications;
	static NotificationFrameBuilder frameEncoder;

	/**
	 * data is expected as appId`timestamp`message, with the timestamp in epoch milliseconds. Fewer
	 * than three parts or a non-numeric timestamp throws, and the outer catch prints it and sends
	 * nothing more. Sending happens only when the manager exists, reports state 3 and the
	 * FIRMWARE_PROCESS_STATUS preference is false; otherwise the call returns with no effect.
	 */
	public static void sendNotification(String data, Context context) 
	{
		preferences = context.getSharedPreferences("kairosPairedDevice",Context.MODE_PRIVATE);
		pendingNotifications = new ArrayList<String>();
		frameEncoder = new NotificationFrameBuilder(context);

		try 
		{
			if (autoConnectService.connectionManager != null) 
			{
				if ((autoConnectService.connectionManager.getState() == 3)&& (preferences != null)) 
				{
					if (!preferences.getBoolean("FIRMWARE_PROCESS_STATUS",false)) 
					{
						// Because the list holds just this record, the while loop runs once and
						// the remove at its end empties the list.
						pendingNotifications.add(data);

						String content = "";

						while (pendingNotifications.size() != 0) 
						{
							// An empty record skips straight to the removal, so nothing is sent
							// for it.
							if (!data.isEmpty()) 
							{
								// subType is the raw bytes of the whole record, not of one field,
								// and is handed to buildInfoFrame.
								byte[] subType = pendingNotifications.get(0).getBytes();

								// Used only for the elapsed-time log after each acknowledged data
								// frame.
								long lastFrameSendTime = System.currentTimeMillis();
								String[] clearData = pendingNotifications.get(0).split("`");
								for (int i = 0; i < clearData.length; i++) 
								{
									DebugLog.verbose("firmware file", clearData[i]);
									DebugLog.verbose("notification", "i:" + i + ","+ clearData[i]);
								}
								String appId = clearData[0];
								String timestamp = clearData[1];
								String message = clearData[2];
								DebugLog.debug("NOTIFICATION LENGHT IS",""+ message.getBytes("UTF-8").length);
								// content is still empty here, so message becomes its first 100
								// UTF-8 bytes, less the start of a character the cut would split.
								if (message.getBytes("UTF-8").length > 100) 
								{
									byte[] b = message.getBytes("UTF-8");
									int cut = 100;
									while ((b[cut] & 0xC0) == 0x80)
										cut--;
									message = content
											+ new String(b, 0, cut, "UTF-8");
									DebugLog.warn("size longer that 100::","" + (message.length() + ",content"+ ":" + message));
									
								}
								String time = formatTimestamp(Long.parseLong(timestamp),"ddMMyyhhmmss");
								// The possibly cut message followed by the time, trimmed at both
								// ends; a 40-character message gives 52 characters.
								content = (message + time).trim();
								int startPosition = 0;
								// Split the content into frames of 46 characters
								int noOfFrames = (int) Math.ceil(content.length()/46.0);
								String data_frame[] = new String[noOfFrames];

								int endPosition = 46;

								// Frame j takes characters 46j to 46j+46, and the last frame takes
								// whatever remains; for 52 characters that is 0–46 and 46–52, so
								// the last frame can be shorter than 46.
								for (int j = 0; j < data_frame.length; j++) 
								{
									if (j == data_frame.length - 1) 
									{
										data_frame[j] = content.substring(startPosition,
												content.length());
									} 
									else 
									{
										data_frame[j] = content.substring(startPosition,endPosition);
									}
									startPosition = (j + 1)* 46;	
									endPosition = startPosition+ 46;

									DebugLog.debug("Notification Frame ", " : "+ j + " : "+ data_frame[j]);
								}
								// The info frame gets the UTF-8 byte length of the whole content,
								// which exceeds its character count when the text is not ASCII,
								// together with the frame count.
								byte[] notificationData = content.getBytes("UTF-8");

								DebugLog.debug("notificationData", " : "+ content.length()+ " : "
										+ new String(
												content.getBytes("UTF-8")).length()
										+ " : " + notificationData.length);

								byte[] info_start_frame = frameEncoder.buildInfoFrame(subType, appId, notificationData.length,data_frame.length);

								DebugLog.debug("info_start_frame",
										"BF : "+ String.format("%02X ",
												info_start_frame[0]) + " : "+ String.format("%02X ",
												info_start_frame[1]) + " : "+ String.format("%02X ",
												info_start_frame[2]) + " : "+ String.format("%02X ",
												info_start_frame[3]) + " : "+ String.format("%02X ",
												info_start_frame[4]) + " : "+ String.format("%02X ",
												info_start_frame[5]) + " : "+ String.format("%02X ",
												info_start_frame[6]));
								// Up to two attempts, and each one resends the info frame and then
								// every data frame from the first. If the info frame is not
								// acknowledged, no data frames go out in that attempt.
								int attempt=0;
								// Initialised once outside the loop. After any data frame fails it
								// stays false, so a second attempt does not break early and the
								// loop ends when attempt reaches 2.
								boolean allFramesSent = true;
								boolean sendNotifications;
								do
								{
									sendNotifications = sendShortFrame(info_start_frame);
									DebugLog.debug("initial_notif_frame_response",""+ " : "+ sendNotifications);
									
									if (sendNotifications) {
										for (int j = 0; j < data_frame.length; j++) {
											// Each data frame is built from the appId, its slice
											// of text and the timestamp. A null result is skipped
											// and does not count as a failure.
											byte[] command_body = frameEncoder.buildNotificationFrame(
													clearData[0],
													data_frame[j],
													Long.parseLong(clearData[1]));

											if (command_body != null)
											{
												DebugLog.debug("send","send Length :"+ String.format("%02X ",command_body[command_body.length - 1])+ " "+ command_body.length);

												boolean acknowledged = sendShortFrame(command_body);
												if (acknowledged) 
												{
													DebugLog.debug("mBlutoothConnect.write_response", " : "+ acknowledged+ " : "+ (System.currentTimeMillis() - lastFrameSendTime));
												} else 
												{
													// The first unacknowledged frame ends this attempt,
													// and the remaining frames are not sent.
													allFramesSent = false;
													break;
												}
											}
										}
										if (allFramesSent)
										{
											break;
										}
									}
									attempt++;
									DebugLog.debug("sendContent","attempt = "+attempt);
								} while (attempt<2);
							}
							pendingNotifications.remove(0);
						}
					}
				}
			}
		} catch (Exception e) 
		{
			// Any exception ends the whole send here and is only printed, whether it comes from
			// splitting or parsing the record, from encoding or from a null service.
			e.printStackTrace();
		}

	}

	@SuppressLint("SimpleDateFormat")
	public static String formatTimestamp(long time, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return sdf.format(cal.getTime());
	}
	/**
	 * Both helpers return the manager's write result. They differ only in the 500L or 1500L value
	 * passed as the second argument.
	 */
	public static boolean sendShortFrame(byte[] data) 
	{
		return autoConnectService.connectionManager.write(data,500L);
	}
	public static boolean sendLongFrame(byte[] data) 
	{
		return autoConnectService.connectionManager.write(data,1500L);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Records fragment_status 5 and clears the connection-failure and auto-connect flags with
		// a synchronous commit. It then fills the static fields that sendNotification and the
		// listeners share.
		super.onCreate(savedInstanceState);
		Log.e("firmware file","Oncreate bluetooth connected fragment");

		context = getActivity();
		preferences = getActivity().getSharedPreferences("kairosPairedDevice",Context.MODE_PRIVATE);
		prefsEditor = preferences.edit();
		prefsEditor.putInt("fragment_status", 5);
		prefsEditor.putBoolean("connection_fail_status", false);
		prefsEditor.putBoolean("auto_connect_process", false);
		prefsEditor.commit();

		bluetoothType = preferences.getBoolean("Bluetooth_type", false);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		pendingNotifications = new ArrayList<String>();
		frameEncoder = new NotificationFrameBuilder(getActivity());
		autoConnectService=BluetoothAutoConnectService.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("firmware file","Oncreateview bluetooth connected fragment");
		View view = inflater.inflate(R.layout.bluetooth_connected_screen,container, false);
		// Asks the system to close open system dialogs when this screen's view is built.
		getActivity().sendBroadcast(new Intent(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		deviceNameView = (TextView) view
				.findViewById(R.id.txtConnectedDeviceName);
		deviceNameView.setText(preferences.getString("kairosBluetoothName",
				"KAIROS WATCH"));
		deviceNameView.setSelected(true);
		deviceNameView.setSingleLine(true);

		// Stops the weather service and turns off weather_notification_key in the default
		// preferences first, whatever the connection state. With a manager in state 3 or 2 it
		// stops the connection and also clears auto_connect_process; in any other state it only
		// records device_disconnect. With no manager it does not navigate.
		disconnectListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try 
				{
					Toast.makeText(context, "Disconnect", Toast.LENGTH_SHORT).show();
					Intent weatherServiceIntent = new Intent(context,WeatherService.class);
					context.stopService(weatherServiceIntent); 
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
					editor.putBoolean("weather_notification_key", false);
					editor.commit();
					if (autoConnectService.connectionManager != null) 
					{
						if ((autoConnectService.connectionManager.getState() == 3)
								|| (autoConnectService.connectionManager.getState() == 2)) 
						{
							autoConnectService.connectionManager.stop();
							prefsEditor.putBoolean("device_disconnect", true);
							prefsEditor.putBoolean("auto_connect_process", false);
							prefsEditor.commit();
							navigateAfterDisconnect();
						}else
						{
							prefsEditor.putBoolean("device_disconnect", true);
							prefsEditor.commit();
							navigateAfterDisconnect();
						}
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		};
		
		// Sets the action bar title, then pushes the firmware update fragment.
		firmwareListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				getActivity().getActionBar().setTitle("Firmware Update");
				Log.d("On connected","fimware fragment clicked");
				openFirmwareFragment();

			}
		};
		
		notificationListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.d("On connected","fimware fragment clicked");
				openNotificationFragment();

			}
		};
		
		// The listeners were assigned above, before the fields are declared further down the
		// class, so they already exist when they are attached here.
		disconnectButton = (Button) view.findViewById(R.id.btnDisconnect);
		disconnectButton.setOnClickListener(disconnectListener);
		
		firmwareLayout = (LinearLayout) view.findViewById(R.id.firmwareLayout);
		firmwareLayout.setOnClickListener(firmwareListener);
		
		notificationLayout = (LinearLayout) view.findViewById(R.id.notificationLayout);
		notificationLayout.setOnClickListener(notificationListener);
		
        if(autoConnectService.connectionManager != null)
        {
            if(autoConnectService.connectionManager.getState() == 3)
            {
            	Log.e("update_available",preferences.getBoolean("update_available", false)+" : "+preferences.getBoolean("check_for_update", false));
            	if(!preferences.getBoolean("update_available", false)&&preferences.getBoolean("check_for_update", false))
            	{
            		
            	}
            	// When the link is already in state 3, any queued notification records are
            	// dropped.
            	pendingNotifications.clear();
            }
        }
		Log.d("BTfragment","BTFragments");
		return view;
		
	}
	

	public View.OnClickListener disconnectListener;
	public View.OnClickListener firmwareListener;
	public View.OnClickListener notificationListener;
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		Log.d("Listen","onsave.....");
		stateSaved=true;
	}
	
	/**
	 * Replaces the content_frame container and adds the change to the back stack, so Back returns
	 * to this screen.
	 */
	public void openFirmwareFragment() 
	{
		FirmwareUpgradeFragment2 firmwareObject = new FirmwareUpgradeFragment2();
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, firmwareObject);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void openNotificationFragment() 
	{
		
		// Casts the host to MainActivity; any other host throws ClassCastException here, and this
		// method does not catch it.
		MainActivity mainactivity=(MainActivity) getActivity();
		mainactivity.selectItem(2);
	}
	public void navigateAfterDisconnect()
	{
		// Goes to the scan screen when Bluetooth is on and to the Bluetooth screen otherwise;
		// either way the transaction is added to the back stack.
		if (bluetoothAdapter.isEnabled()) 
		{
			BluetoothScanFragment scaningObject = new BluetoothScanFragment();
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, scaningObject);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else
		{
			BluetoothFragment initialObject = new BluetoothFragment();
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, initialObject);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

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

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.i("ConnectedUnregister", " NotificationReceiver Unregister");
	}

}
