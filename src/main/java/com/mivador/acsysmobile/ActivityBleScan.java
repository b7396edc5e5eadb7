/*
 * Lists nearby devices found by Bluetooth discovery whose name equals one of two fixed names and
 * lets the user pick one; btn01 saves the chosen address as app data and closes. onResume clears
 * the list and starts discovery with a 20-second timeout. The PairingRequest receiver passes each
 * found device to loadBluetoothDeviceList, which appends a row whose view id is its list index. A
 * tap reads that id back in onItemClicked, records the address and redraws all rows so the chosen
 * one uses the selected layout. onPause unregisters the receiver and cancels discovery.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;

import java.util.ArrayList;

public class ActivityBleScan extends AActivityBase {

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Created once in startScanner; its only message (what -1) is the scan timeout that calls
	 * stopScanner.
	 */
	Handler mHandler = null;

	PairingRequest mRequest = null;

	LinearLayout mListView = null;

	TextView txtDeviceName = null;

	TextView txtDeviceAddress = null;

	/**
	 * Found devices in discovery order; a row's view id is its index here.
	 */
	ArrayList<BluetoothDevice> mList = null;

	OnClickListener mListClicked = null;

	String mDeviceName = null;

	String mDeviceAddr = null;
	
	/**
	 * Address of the tapped device; it drives the highlight in refreshBLEDevice and is what btn01
	 * saves.
	 */
	String mDeviceAddressSelected = null;
	
	BackPressHandler mBackPressHandler = null;

	/**
	 * Stops scanning after SCAN_PERIOD seconds.
	 */
	private static final int SCAN_PERIOD = 20; // seconds

	private TextView titleBar, searchTv;

	private ImageView loadingBar;

	/**
	 * _true when scanning, _false when doing something else.
	 */
	private boolean mScanning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_blescan);
		initUIViews();
		init();
	}

	/**
	 * finish() does not end this method, so the adapter lookup runs even after the first check
	 * fails.
	 */
	public void init() {
		if (!BluetoothUtils.systemSupportBle(this)) {
			Toast.makeText(this, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void initUIViews() {
		titleBar = ((TextView) findViewById(R.id.txtTitlebar));
		titleBar.setText(R.string.mopro_scan_title);

		searchTv = ((TextView) findViewById(R.id.search));
		searchTv.setText(R.string.mopro_scan_stop);
		searchTv.setVisibility(View.VISIBLE);
		// The label names the action the next tap performs, flipping with mScanning.
		searchTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mScanning) {
					searchTv.setText(R.string.mopro_scan_search);
					stopScanner(false);
				} else {
					searchTv.setText(R.string.mopro_scan_stop);
					startScanner();
				}
			}
		});
		loadingBar = (ImageView) findViewById(R.id.loading_Iv);
		loadingBar.setVisibility(View.GONE);
		
		// Writes the address only if a device was tapped, then closes either way.
		findViewById(R.id.btn01).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!TextUtils.isEmpty(mDeviceAddressSelected)) {
					setAppData("com.mivador.BluetoothAddress", mDeviceAddressSelected);
				}				
				finish();
			}
		});
		setTitle(getString(R.string.mopro_scan_title));
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the user opens the Bluetooth effectively,
		// you can query the Bluetooth device information
		BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
		// Clearing first means the list shows only this resume's discovery results.
		refreshBluetoothDeviceList();
		startScanner();
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that and any other error are ignored.
		try {
			if (mRequest != null) {
				ActivityBleScan.this.unregisterReceiver(mRequest);
			}
		} catch (Exception e) {

		}
		// onResume starts the discovery again.
		mBluetoothAdapter.cancelDiscovery();
		stopScanner(true);
	}
	
	public void startScanner() {
		// Stop scanning after SCAN_PERIOD seconds.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					stopScanner(false);
				}
			};
		}
		// Replacing any pending -1 message restarts the 20000 ms timeout on each start.
		if (mHandler != null) {
			mHandler.removeMessages(-1);
			mHandler.sendEmptyMessageDelayed(-1, SCAN_PERIOD * 1000);
		}

		mScanning = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		try {
			if (mRequest == null) {
				mRequest = new PairingRequest();
			}
			registerReceiver(mRequest, filter);
		} catch (Exception e) {
		}
		// Start Bluetooth device discovery
		mBluetoothAdapter.startDiscovery();
		Logger.writeToSDFile("startScanner");
		startLoadingAnimation();
	}

	public void stopScanner(boolean programChange) {
		Logger.writeToSDFile("stopScanner");
		mScanning = false;
		stopLoadingAnimation();
		searchTv.setText(R.string.mopro_scan_search);
	}

	public void startLoadingAnimation() {
		Logger.writeToSDFile("startLoadingAnimation");
		if (loadingBar != null) {
			// 720 * 20 = 14400 degrees over 20000 ms: two full turns per second about the view's
			// center.
			RotateAnimation animation = new RotateAnimation(0, 720.0f
					* SCAN_PERIOD, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(SCAN_PERIOD * 1000);
			loadingBar.startAnimation(animation);
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	public void stopLoadingAnimation() {
		Logger.writeToSDFile("stopLoadingAnimation");
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
			if (loadingBar.getAnimation() != null) {
				loadingBar.getAnimation().cancel();
			}
			loadingBar.setAnimation(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result for REQUEST_ENABLE_BT closes this screen instead of being passed to the
		// base class.
		if ((requestCode == BluetoothUtils.REQUEST_ENABLE_BT)
				&& (resultCode == Activity.RESULT_CANCELED)) {
			finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the list and finds the container on first use, then empties both so ids restart at
	 * 0.
	 */
	public void refreshBluetoothDeviceList() {
		if (mList == null) {
			mList = new ArrayList<BluetoothDevice>();
		}
		if (mListView == null) {
			mListView = (LinearLayout) findViewById(R.id.listview);
		}

		if (mList != null) {
			mList.clear();
		}
		if (mListView != null) {
			mListView.removeAllViews();
		}
	}

	public void loadBluetoothDeviceList(BluetoothDevice device) {
		if (device == null)
			return;
		mDeviceName = device.getName();
		mDeviceAddr = device.getAddress();
		Logger.writeToSDFile("loadBluetoothDeviceList_" + mDeviceAddr);
		if (mDeviceName == null)
			return;

		// Exact, case-sensitive match on either name; other named devices are ignored, and a
		// device already listed is skipped so repeat broadcasts add no second row.
		if (mDeviceName.equals("MOPRO")||mDeviceName.equals("AKBLE")) {
			if (mList.contains(device)) {
				return;
			}
			mList.add(device);
			if (mListClicked == null) {
				mListClicked = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onItemClicked(arg0.getId());
					}
				};
			}
			if (device != null) {
				View view = View.inflate(this,
						R.layout.activity_mopro_scan_list_item, null);
				// size()-1 is the index of the device just added, e.g. id 0 for the first.
				view.setId(mList.size() - 1);
				view.setOnClickListener(mListClicked);
				txtDeviceName = (TextView) view.findViewById(R.id.device_name);
				txtDeviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				txtDeviceName.setText("AKBLE");
				txtDeviceAddress.setText(device.getAddress());
				mListView.addView(view);
			}
		}
	}

	/**
	 * Rebuilds all rows from mList in order, reassigning ids from the loop index so they still
	 * match list positions.
	 */
	public void refreshBLEDevice() {
		if (mListView != null) {
			mListView.removeAllViews();
		}

		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				BluetoothDevice device = mList.get(i);
				mDeviceName = device.getName();
				mDeviceAddr = device.getAddress();
				View view;
				// Compared by address, so the highlight follows mDeviceAddressSelected; while it
				// is null no row matches.
				if (mDeviceAddr.equals(mDeviceAddressSelected)) {
					view = View.inflate(this,
							R.layout.activity_mopro_scan_list_item_sel, null);	
				} else {
					view = View.inflate(this,
							R.layout.activity_mopro_scan_list_item, null);
				}				
				view.setId(i);
				view.setOnClickListener(mListClicked);
				txtDeviceName = (TextView) view.findViewById(R.id.device_name);
				txtDeviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				txtDeviceName.setText("AKBLE");
				txtDeviceAddress.setText(device.getAddress());
				mListView.addView(view);
			}
		}
	}

	/**
	 * Receives discovery broadcasts and adds found devices to the list.
	 */
	public class PairingRequest extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_FOUND adds a device; start and finish broadcasts are accepted without
			// effect.
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				loadBluetoothDeviceList(device);
			}
		}
	}
	
	public void onItemClicked(int index) {
		// A row never has View.NO_ID, because ids come from list indexes.
		if (index == View.NO_ID)
			return;
		if (mList != null) {
			// The id came from the device's list position, so it indexes mList directly.
			BluetoothDevice device = mList.get(index);
			if (device != null) {
				mDeviceAddressSelected = device.getAddress();
				// Redraws every row so the old highlight goes away and the new one is shown.
				refreshBLEDevice();
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {

		if (mBackPressHandler == null) {
			mBackPressHandler = new BackPressHandler(this);
		}

		// Closes only when BackPressHandler.onBackPress returns true.
		if (mBackPressHandler.onBackPress()) {
			finish();
		}
	}
}
