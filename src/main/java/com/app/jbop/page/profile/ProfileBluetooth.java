/*
 * Lists the Bluetooth devices bonded to this phone, fetches the available print formats from the
 * server, and lets the user mark one device as the default printer. On create it requests the
 * format list, shows the enabled, disabled or unsupported layout, and fills the list from the
 * bonded set; the receiver reloads the list when the adapter turns on. Pressing a device's default
 * button requests the pre and post format for the chosen printer id. On an RC of "0000" the stored
 * Bluetooth data is replaced with that device's address, the username and both formats, and the
 * list is redrawn so the default row is highlighted. A format must be picked in the format dialog,
 * which sets printChoice, before any default button does more than warn.
 */
package com.app.jbop.page.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.PrintTesting;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileBluetooth extends Content{

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Backs the list view; it starts empty so getCount is 0 until getPaired finds devices, and
	 * getPaired replaces it instead of clearing it, so an empty bonded set keeps the earlier
	 * contents.
	 */
	private ArrayList<BluetoothDevice> mDeviceListPair = new ArrayList<BluetoothDevice>();
	private LinearLayout layAktif, layNonAktif;
	private ListView mListView1;
	private TextView txtLabel, txtCmbformprint;
	private Button btnLabel;
	/**
	 * addressdevice is set when a default button is pressed and is read later by initDataformat
	 * when the format reply is parsed; printChoice stays null until a format is picked, and while
	 * it is null every default button only shows a warning.
	 */
	private String username, addressdevice, namedevice, printChoice;
	/**
	 * Parallel arrays filled from LIST_PROFILE: the dialog shows PrintName[i] and the same index
	 * of printid becomes the PRINTER_ID sent. Both stay null until the first reply is parsed.
	 */
	private String[] printid, PrintName;
	public static Dialog customDialogs;
	/**
	 * Static, so the last picked index is shared by every instance of this screen.
	 */
	private static int format_select = 0;

	/**
	 * Reacts only to adapter state changes and only to STATE_ON, switching to the enabled layout
	 * and reloading bonded devices; turning off leaves the screen as it was.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// ERROR as the default means a missing extra never matches STATE_ON.
				int btstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (btstate == BluetoothAdapter.STATE_ON){
					showToast("Enabled");
					showEnabled();
					getPaired();
				}
			}
		}	
	};
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bluetooth_list_device);

        layAktif = (LinearLayout)findViewById(R.id.layAktif);
        layNonAktif = (LinearLayout)findViewById(R.id.layNonAktif);
        mListView1 = (ListView)findViewById(R.id.listView1);
        txtLabel = (TextView)findViewById(R.id.txtLabel);
        btnLabel = (Button)findViewById(R.id.btnLabel);
        // The username keys both the stored-default lookup in getView and the save in
        // initDataformat.
        username = Account.getUsername(this, this);
        txtCmbformprint = (TextView)findViewById(R.id.txtCmbformatprint);
        // The format request starts before the Bluetooth check, so the device list can be drawn
        // while printChoice is still null.
        onFormatprint();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // A null adapter means no Bluetooth hardware; getPaired is skipped here because it calls
        // the adapter directly.
        if (mBluetoothAdapter == null) {
        	showUnsupported();
        }
        else {
            if (mBluetoothAdapter.isEnabled()) {            	
            	showEnabled();           	
            	getPaired();
            }
            else {
            	showDisabled();
            }
        }
        
        // Registered for the whole life of the activity and released in onDestroy; the two calls
        // must stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

	/**
	 * Requests the list of print format profiles with PC 110001, while onReqFormat uses 110002 to
	 * fetch one format. A JSON failure is only printed and the partly filled object is still sent.
	 */
	public void onFormatprint() {
		JSONObject json = new JSONObject();
        try {
            json.put("MTI", "2600");
            json.put("PAN", "15000");
            json.put("PC", "110001");
            json.put("CC", "02");
            json.put("UID", Account.getUsername(this, this));
            json.put("ST", OpenData.getST(this, this));
            json.put("DT", OpenDateTime.getNow());
            json.put("SS", Account.getSession(this, this)); 
            json.put("SIGN", "YOUR_SIGNATURE");
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        Map<String, String> params = new HashMap<String, String>();
        // The whole request travels as one JSON string under the key "v".
        params.put("v", json.toString());
       
        new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {

            protected void onProgressUpdate(String json) throws Exception {
            	initDataformatprint(json);
            }
        }
        .execute();
    }
	
	/**
	 * LIST_PROFILE is read as a string and parsed again, and so is each element; for two entries
	 * both arrays get length 2 and index 1 pairs the second PROFILE_ID with its PRINTER_ID. A
	 * missing key throws partway, leaving the arrays partly filled and the label unchanged.
	 */
	public void initDataformatprint(String json) throws Exception {
        System.out.println("Test Response: " + json);
        JSONObject respons = new JSONObject(json);
        String res = respons.getString("LIST_PROFILE");
        JSONArray jarray = new JSONArray(res);

        printid = new String[jarray.length()];
        PrintName = new String[jarray.length()];
        

        for (int i = 0; i < jarray.length(); i++) {
            String data = jarray.getString(i);
            JSONObject jo = new JSONObject(data);
            printid[i] = jo.getString("PRINTER_ID");
            PrintName[i] = jo.getString("PROFILE_ID");
        }
        // Sets the combo label to the prompt text, so no format name shows as picked.
        txtCmbformprint.setText(getResources().getString(R.string.pilihprinter));
        
    }
	
	/**
	 * A click stores the picked index and the matching printer id in printChoice, which unlocks
	 * the default buttons in the list.
	 */
	public void showFilterformatprint(View v) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        build.setTitle(getResources().getString(R.string.formatprint)+" :  ");

        build.setItems(PrintName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                txtCmbformprint.setText(PrintName[which]);
                format_select = which;
                printChoice = printid[which];
            }
        });

        build.show();
    }
	
	/**
	 * kode is a PRINTER_ID taken from printid through printChoice.
	 */
	public void onReqFormat(final String kode) {
		 JSONObject json = new JSONObject();
	        try {
	            json.put("MTI", "2600");
	            json.put("PAN", "15000");
	            json.put("PC", "110002");
	            json.put("CC", "02");
	            json.put("UID", Account.getUsername(this, this));
	            json.put("ST", OpenData.getST(this, this));
	            json.put("DT", OpenDateTime.getNow());
	            json.put("SS", Account.getSession(this, this));
	            json.put("SIGN", "YOUR_SIGNATURE");
	            json.put("PRINTER_ID", kode);
	
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("v", json.toString());
	
	        new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
	
	            protected void onProgressUpdate(String json) throws Exception {
	            	initDataformat(json);
	            }
	        }
	        .execute();
        
	}
	
	/**
	 * Only an RC of "0000" saves anything; any other code leaves the stored default as it was.
	 */
	public void initDataformat(String json) throws Exception {
        System.out.println("Test Response: " + json);
        JSONObject respons = new JSONObject(json);
        if (respons.getString("RC").equals("0000")) {
        	String preformat = respons.getString("RES_PRE");
        	String postformat = respons.getString("RES_POST");
        	// The stored data is cleared before saving, then the list is rebuilt so getView
        	// compares each row with the new address.
        	OpenData.clearDataBluetooth(this);
        	// addressdevice is read when the reply is parsed, so it holds the device of the latest
        	// button press.
        	OpenData.saveDataBluetooth(this, addressdevice, username, preformat, postformat);
        	setListPair();
        }
        
        
    }
	
	@Override
	public void onPause() {
		
		// Discovery is stopped on leaving the screen; the null check covers phones without
		// Bluetooth.
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isDiscovering())) {
            mBluetoothAdapter.cancelDiscovery();
        }
		super.onPause();
		
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * On an empty or null bonded set a toast is shown and the old list is kept; setListPair runs
	 * in both cases.
	 */
	public void getPaired() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() != 0) {   
        	mDeviceListPair = new ArrayList<BluetoothDevice>();
            mDeviceListPair.addAll(pairedDevices);
        }
        else {
        	showToast("No Paired Devices Found");
        }
        setListPair();
	}
	
	/**
	 * Builds a new adapter on every call rather than notifying the existing one, so each refresh
	 * redraws every row.
	 */
	private void setListPair() {
		mListView1.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return mDeviceListPair == null ? 0 : mDeviceListPair.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Refills the shared list in place and tells the view to redraw; only the default
            // button handler calls it.
            public void updateListPair(Set<BluetoothDevice> newlist) {
            	mDeviceListPair.clear();
            	mDeviceListPair.addAll(newlist);
            	notifyDataSetChanged();
            }
            
            @Override
            public View getView(final int position, View row, ViewGroup parent) {
                // Rows are reused, so text, visibility and background are set in both branches
                // below so that a recycled row does not keep an old highlight.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.bluetooth_list_item_device, null);
                }
                final BluetoothDevice device = mDeviceListPair.get(position);

                ((TextView) row.findViewById(R.id.tv_name)).setText(device.getName());
                ((TextView) row.findViewById(R.id.tv_address)).setText(device.getAddress());
                Button btnDefault = (Button) row.findViewById(R.id.btn_pair);
                final Button btnTest = (Button) row.findViewById(R.id.btn_test);
                // The stored default address for this user is loaded once per row each time the
                // row is drawn.
                if (device.getAddress().equals(OpenData.loadDataBluetooth(ProfileBluetooth.this,username))){
                	btnDefault.setText(getResources().getString(R.string.bluetoothdef));
                	btnTest.setVisibility(View.VISIBLE);
                	row.setBackgroundColor(Color.CYAN);
                } else {
                	btnDefault.setText(getResources().getString(R.string.bluetoothsetdef));
                	btnTest.setVisibility(View.GONE);
                	row.setBackgroundColor(Color.TRANSPARENT);
                }
                btnDefault.setVisibility(View.VISIBLE);
                btnDefault.setFocusable(false);
                btnDefault.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// The device is read again at click time from the position captured when
						// the row was drawn.
						BluetoothDevice device = mDeviceListPair.get(position);
						if(!device.getAddress().equals(OpenData.loadDataBluetooth(ProfileBluetooth.this,username))) {
							
							if (printChoice==null) {
	                			OpenDialog.showMessageOKDialog(ProfileBluetooth.this, getResources().getString(R.string.warning),getResources().getString(R.string.formatbelumdipilih));
	                		} 
	                		else {
	                			// The request starts before addressdevice is assigned;
	                			// initDataformat reads addressdevice only when it parses the
	                			// reply.
	                			onReqFormat(printChoice);
	                			addressdevice = device.getAddress();
	                			namedevice = device.getName();
	
								Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
								// Redraws the rows right away, but the highlight moves only after
								// the reply's setListPair.
								updateListPair(pairedDevices);
	                			
	                		}
						}
						else {
							// Pressing the current default again requests the format again and
							// resaves it for the same device.
							if (printChoice==null) {
	                			OpenDialog.showMessageOKDialog(ProfileBluetooth.this, getResources().getString(R.string.warning),getResources().getString(R.string.formatbelumdipilih));
	                		}
	                		else {
	                			onReqFormat(printChoice);
	                			addressdevice = device.getAddress();
	                			namedevice = device.getName();
								mBluetoothAdapter.getBondedDevices();
	                		}
						}
							
					}
				});
                
                btnTest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The test button is shown only on the row of the stored default device.
						PrintTesting.cetakStruk(ProfileBluetooth.this);
						
					}
				});
                return row;
            }

        });
		// Tapping a row only shows the device name; choosing a default goes through the row's
		// button.
		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = mDeviceListPair.get(position);
                showToast(device.getName());
            }
        });
	}
	
	private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
	
	private void showEnabled() {
		txtLabel.setText(getResources().getString(R.string.bluetoothon));
		txtLabel.setVisibility(View.GONE);
		btnLabel.setVisibility(View.GONE);
        layAktif.setVisibility(View.VISIBLE);
        layNonAktif.setVisibility(View.GONE);
    }

    private void showDisabled() {
    	txtLabel.setText(getResources().getString(R.string.bluetoothoff));
    	txtLabel.setVisibility(View.VISIBLE);
    	btnLabel.setVisibility(View.VISIBLE);
    	layAktif.setVisibility(View.GONE);
    	layNonAktif.setVisibility(View.VISIBLE);
    }

    private void showUnsupported() {
    	txtLabel.setText(getResources().getString(R.string.bluetoothunsupport));
    	txtLabel.setVisibility(View.GONE);
    	btnLabel.setVisibility(View.GONE);
    	layAktif.setVisibility(View.GONE);
    	layNonAktif.setVisibility(View.VISIBLE);
    }
    
    /**
     * Opens the scan screen by pushing the intent onto Home's stack before moving to it.
     */
    public void Scan(View view){
		Intent i = new Intent(this, ProfileBluetoothScan.class);			
		i.putExtra("id", "profilebluetoothscan");			
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);				
		Home.stack.push(i);			
		Home.movePage(i);		
	}
    
    public void visible(View view){
        Intent getVisible = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system to make this phone discoverable for 300 seconds.
        getVisible.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(getVisible, 0);
    }       
    
    public void aktif(View view){
    	Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 1000; the screen updates through mReceiver, not through the activity
		// result.
		startActivityForResult(intent, 1000);
    }
}
