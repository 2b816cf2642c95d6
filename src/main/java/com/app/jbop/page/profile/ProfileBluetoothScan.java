/*
 * Starts discovery when the device has an adapter and lists each device that ACTION_FOUND reports;
 * a row's button pairs or unpairs that device through reflection. mReceiver, registered in
 * onCreate and unregistered in onDestroy, fills mDeviceList, which the adapter reads. mPairing
 * links the tap that asked for a bond to the broadcast that ends the page.
 */
package com.app.jbop.page.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.jbop.Content;
import com.app.jbop.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Finds the devices nearby and pairs or unpairs one. A device once paired takes the user back to
 * ProfileBluetooth, where it can be made the default printer.
 */
public class ProfileBluetoothScan extends Content {

	/**
	 * Null on a device without Bluetooth; discovery is then neither started nor cancelled.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
	private ListView mListViewScan;
	private BaseAdapter mAdapter;
	/** The device this page asked to pair, until it is bonded. */
	private BluetoothDevice mPairing;

	/**
	 * Lists each device discovery finds, once; the bond this page asked for, once made, goes back to
	 * ProfileBluetooth; a bond removed turns the row's button back to "pair".
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Discovery may report one device more than once, so contains, through
				// BluetoothDevice.equals, keeps it to a single row.
				if (!mDeviceList.contains(device)) {
					mDeviceList.add(device);
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// With ERROR as the default, an intent lacking the state matches neither branch.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only the device this page asked to pair leaves the page; bonds made elsewhere
				// change nothing here.
				if (state == BluetoothDevice.BOND_BONDED && device.equals(mPairing)) {
					mPairing = null;
					onBackPressed();
				}
				else if (state == BluetoothDevice.BOND_NONE) {
					// Any removed bond redraws the list, and getView reads each bond state again,
					// so that row offers pairing.
					showToast(getResources().getString(R.string.bluetoothunpaireddevice));
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bluetooth_list_device_scan);
		mListViewScan = (ListView) findViewById(R.id.listViewScan);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mDeviceList.size();
			}

			@Override
			public Object getItem(int position) {
				return mDeviceList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.bluetooth_list_item_device, null);
				}
				final BluetoothDevice device = mDeviceList.get(position);

				((TextView) row.findViewById(R.id.tv_name)).setText(device.getName());
				((TextView) row.findViewById(R.id.tv_address)).setText(device.getAddress());
				// Only pairing is offered on this page, so the row's test button is hidden.
				row.findViewById(R.id.btn_test).setVisibility(View.GONE);
				Button btnPair = (Button) row.findViewById(R.id.btn_pair);
				// Read when the row is drawn and kept for the tap, so the button acts on the state
				// it shows until the list redraws.
				final boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
				btnPair.setText(getResources().getString(bonded ? R.string.bluetoothunpair : R.string.bluetoothpair));
				btnPair.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (bonded) {
							bond(device, "removeBond");
						}
						else {
							showToast(getResources().getString(R.string.bluetoothpairing));
							// Set before createBond so the BONDED broadcast that follows can be
							// matched to this device.
							mPairing = device;
							bond(device, "createBond");
						}
					}
				});
				return row;
			}
		};
		mListViewScan.setAdapter(mAdapter);

		// Registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, filter);

		if (mBluetoothAdapter != null) {
			// Results come as ACTION_FOUND broadcasts, so the receiver is registered first.
			mBluetoothAdapter.startDiscovery();
		}
	}

	/**
	 * Pairs or unpairs through the device's own method of that name; the system answers with
	 * ACTION_BOND_STATE_CHANGED.
	 */
	private void bond(BluetoothDevice device, String methodName) {
		try {
			// Both methods are looked up with no parameters; a missing method or a failed call is
			// only logged.
			Method method = device.getClass().getMethod(methodName, (Class[]) null);
			method.invoke(device, (Object[]) null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Discovery is an adapter-wide scan, so it is stopped once the page goes to the
		// background.
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isDiscovering())) {
			mBluetoothAdapter.cancelDiscovery();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate; unregistering twice would throw.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void showToast(String message) {
		// The application context keeps the toast valid after the page closes, as when a finished
		// pairing leaves it.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
