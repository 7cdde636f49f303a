/*
 * Backs a list of scanned Bluetooth devices: getView fills each row from a DeviceItem, and a row's
 * button reads the name and address back from its text views and hands them to connectDevice.
 * connectDevice builds a new shared connection service, starts the connection and swaps in a
 * connecting screen. Clicks on the row itself go through PositionClickListener to the supplied
 * ItemClickCallback with the row's position.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarex.kairoswatches.R;
import com.rallarex.services.BluetoothAutoConnectService;

import java.util.ArrayList;

/**
 * Lists scanned Bluetooth devices and connects to the one whose button is pressed.
 */

public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so the caller's later changes to the list show when rows are
	 * redrawn.
	 */
	private ArrayList<DeviceItem> items;
	/**
	 * Fetched from the activity on the first getView call.
	 */
	private LayoutInflater inflater;
	private Activity activity;
	private BluetoothScanFragment state;
	private ItemClickCallback listener;

	public DeviceListAdapter(Activity activity,
			ArrayList<DeviceItem> listMenuitems, ItemClickCallback listener) {
		this.activity = activity;
		this.items = listMenuitems;
		this.listener = listener;
		this.state = new BluetoothScanFragment();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row already carries its ViewHolder in its tag, while a new row gets an empty
		// one that is filled below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scan_device_name_layout,
					null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Views are looked up again on every bind, recycled or not, so the holder always points at
		// this row's views.
		holder.icon = (ImageView) convertView
				.findViewById(R.id.imgBluetoothListIcon);
		holder.name = (TextView) convertView.findViewById(R.id.txt_device_name);
		holder.name.setSelected(true);
		holder.name.setSingleLine(true);
		holder.address = (TextView) convertView
				.findViewById(R.id.txt_device_name_2);
		holder.address.setSelected(true);
		holder.address.setSingleLine(true);
		holder.connectButton = (Button) convertView
				.findViewById(R.id.imgBluetoothListConnect);

		holder.icon.setImageResource(items.get(position).getIcon());
		holder.name.setText(items.get(position).getName());
		holder.address.setText(items.get(position).getAddress());
		holder.connectButton.setBackgroundResource(R.drawable.btn_bluetooth_default);
		holder.connectButton.setText(items.get(position).getButtonText());
		holder.connectButton.setTag(holder.connectButton);
		
		// The listener reads the texts at click time, so it connects to whatever device the row
		// shows when pressed.
		final ViewHolder clickHolder = holder;
		holder.connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("onClick","onClick....");
				
				Log.d("connect","mDeviceClickListner");
				String address = clickHolder.address.getText().toString();
				String name = clickHolder.name.getText().toString();
				Log.d("connect address 1",address+" Name : "+name);
				// Surrounding whitespace is stripped because getRemoteDevice throws on any address
				// not in the XX:XX:XX:XX:XX:XX form.
				address = address.trim();
				connectDevice(address, name);
			}
		});
		// A fresh listener on each bind captures this call's position, so a recycled row reports
		// its current index.
		convertView.setOnClickListener(new PositionClickListener(listener,position));
		return convertView;
	}

	private void connectDevice(String address, String name) {
		// Each connect replaces the shared static manager, wired to BluetoothScanFragment's static
		// connectionHandler.
		BluetoothAutoConnectService.connectionManager = new BluetoothConnectionService(
				activity, BluetoothScanFragment.connectionHandler);
		BluetoothScanFragment.connectedDeviceName=name;
		BluetoothDevice remoteDevice = BluetoothAdapter
				.getDefaultAdapter().getRemoteDevice(address);
		BluetoothAutoConnectService.connectionManager.connect(remoteDevice);
		BluetoothConnectingFragment connectingFragment = new BluetoothConnectingFragment();
		FragmentTransaction transaction = activity.getFragmentManager()
				.beginTransaction();
		// Adding the transaction to the back stack lets Back return from the connecting screen to
		// the device list.
		transaction.replace(R.id.content_frame, connectingFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView address;
		Button connectButton;

		private ViewHolder() {}
	}

}
