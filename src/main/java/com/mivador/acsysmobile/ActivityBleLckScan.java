/*
 * Runs classic Bluetooth discovery, lists devices whose name matches one fixed name, and on a tap
 * connects to that device through BleLckManager and sends it a fixed two-step command sequence.
 * onResume clears the list and starts discovery. The PairingRequest receiver passes each found
 * device to loadBluetoothDeviceList, which appends a row whose view id is the device's list index.
 * onItemClicked reads that id back, and InitBLEAdapter sets callbacks so that onDeviceReady and
 * each onDataReceived call sendAction. sendAction schedules the next send 500 ms later until
 * actionIndex passes the end of actionList, and btn01 stores the chosen address as app data before
 * closing.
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

import com.mivador.acsysmobile.service.BleLckCallbacks;
import com.mivador.acsysmobile.service.BleLckManager;
import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;

import java.util.ArrayList;

public class ActivityBleLckScan extends AActivityBase {

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Shared by the scan timeout (message what -1), triggerMessage and sendAction; startScanner
	 * creates it with a handleMessage that stops the scanner, and sendAction creates a plain one
	 * only if it is still null.
	 */
	Handler mHandler = null;

	/**
	 * Registered in startScanner and unregistered in onPause; the same instance is reused across
	 * resumes.
	 */
	PairingRequest mRequest = null;

	LinearLayout mListView = null;

	TextView txtDeviceName = null;

	TextView txtDeviceAddress = null;

	/**
	 * Devices shown in the list, in the order found; a row's view id is its index here, so rows
	 * and entries must stay in step.
	 */
	ArrayList<BluetoothDevice> mList = null;

	OnClickListener mListClicked = null;

	/**
	 * Scratch values overwritten for each device handled; they hold only the last one.
	 */
	String mDeviceName = null;

	String mDeviceAddr = null;

	BackPressHandler mBackPressHandler = null;

	BluetoothDevice mSelectedDevice = null;

	// all about acsysmobile actions and related data
	String mDeviceAddressSelected = null;
	/**
	 * Last text given to triggerMessage; the toast reads it when the delayed Runnable runs, so a
	 * newer call replaces the text shown.
	 */
	String actMessage = null;
	/**
	 * actionList and actionData are parallel arrays: entry i of each is the type and payload of
	 * the i-th send, and actionIndex is the next entry to send.
	 */
	int[] actionList = null;
	byte[][] actionData = null;
	int actionIndex = 0;

	/**
	 * Recreated on every device tap, and disconnected when replaced or in onDestroy.
	 */
	BleLckManager mBleLckManager = null;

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
	 * finish() does not end this method, so the adapter lookup still runs after the first check
	 * fails.
	 */
	public void init() {
		if (!BluetoothUtils.systemSupportBle(this)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void initUIViews() {
		titleBar = (TextView) findViewById(R.id.txtTitlebar);
		titleBar.setText(R.string.mopro_scan_title);

		searchTv = (TextView) findViewById(R.id.search);
		searchTv.setText(R.string.mopro_scan_stop);
		searchTv.setVisibility(View.VISIBLE);
		// Toggles on mScanning; the label names the action the next tap will take.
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

		// Writes the selected address only when a device was tapped, then closes either way.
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
		// Clearing before the scan starts means every resume rebuilds the list from fresh
		// discovery results.
		refreshBluetoothDeviceList();
		startScanner();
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
		// Removing any pending -1 message first makes a restart reset the timer to a full
		// SCAN_PERIOD (20 s, so 20000 ms) instead of keeping the earlier deadline.
		if (mHandler != null) {
			mHandler.removeMessages(-1);
			mHandler.sendEmptyMessageDelayed(-1, SCAN_PERIOD * 1000);
		}

		mScanning = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// Registration errors are swallowed, so discovery still starts.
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

	/**
	 * Resets the flag, animation and label; programChange is not read.
	 */
	public void stopScanner(boolean programChange) {
		Logger.writeToSDFile("stopScanner");
		mScanning = false;
		stopLoadingAnimation();
		searchTv.setText(R.string.mopro_scan_search);
	}

	public void startLoadingAnimation() {
		Logger.writeToSDFile("startLoadingAnimation");
		if (loadingBar != null) {
			// SCAN_PERIOD turns of 720 degrees: 720 * 20 = 14400 degrees over 20000 ms, two full
			// turns per second about the view's center.
			RotateAnimation animation = new RotateAnimation(0, 720.0f * SCAN_PERIOD, Animation.RELATIVE_TO_SELF, 0.5f,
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
			// Cancelling before clearing stops an animation that is still running when a tap or
			// the timeout stops the scan early.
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
		if ((requestCode == BluetoothUtils.REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
			finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the list and finds the container on first use, then empties both, so list indexes
	 * and row ids restart at 0.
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

	/**
	 * Called from the receiver for each ACTION_FOUND; devices with no name are logged but not
	 * listed.
	 */
	public void loadBluetoothDeviceList(BluetoothDevice device) {
		if (device == null)
			return;
		mDeviceName = device.getName();
		mDeviceAddr = device.getAddress();
		Logger.writeToSDFile("loadBluetoothDeviceList_" + mDeviceAddr);
		if (mDeviceName == null)
			return;

		// Upper-casing makes the match case-insensitive; a device already in mList, compared with
		// BluetoothDevice equality, is skipped so repeated broadcasts add no second row.
		if (mDeviceName.toUpperCase().equals("LOCCESS")) {
			if (mList.contains(device)) {
				return;
			}
			mList.add(device);
			// One listener is created and shared by every row; it passes the row's id to
			// onItemClicked.
			if (mListClicked == null) {
				mListClicked = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onItemClicked(arg0.getId());
					}
				};
			}
			if (device != null) {
				View view = View.inflate(this, R.layout.activity_mopro_scan_list_item, null);
				// The new device is the last entry, so size()-1 is its index; for the third device
				// found the id is 2.
				view.setId(mList.size() - 1);
				view.setOnClickListener(mListClicked);
				txtDeviceName = (TextView) view.findViewById(R.id.device_name);
				txtDeviceAddress = (TextView) view.findViewById(R.id.device_address);
				txtDeviceName.setText("AKBLE");
				txtDeviceAddress.setText(device.getAddress());
				mListView.addView(view);
			}
		}
	}

	/**
	 * Rebuilds every row from mList, using the selected layout for the device whose address equals
	 * mDeviceAddressSelected and reassigning ids from the loop index.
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
				if (mDeviceAddr.equals(mDeviceAddressSelected)) {
					view = View.inflate(this, R.layout.activity_mopro_scan_list_item_sel, null);
				} else {
					view = View.inflate(this, R.layout.activity_mopro_scan_list_item, null);
				}
				view.setId(i);
				view.setOnClickListener(mListClicked);
				txtDeviceName = (TextView) view.findViewById(R.id.device_name);
				txtDeviceAddress = (TextView) view.findViewById(R.id.device_address);
				txtDeviceName.setText("AKBLELCK");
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
			// Discovery started and finished broadcasts are received but take no action; only
			// ACTION_FOUND adds a device.
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				loadBluetoothDeviceList(device);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that and any other error are ignored.
		try {
			if (mRequest != null) {
				ActivityBleLckScan.this.unregisterReceiver(mRequest);
			}
		} catch (Exception e) {

		}
		stopScanner(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the link opened by the last tap, if any.
		if (mBleLckManager != null)
			mBleLckManager.disconnect();
	}

	@Override
	public void onBackPressed() {

		if (mBackPressHandler == null) {
			mBackPressHandler = new BackPressHandler(this);
		}

		// finish runs only when BackPressHandler.onBackPress returns true.
		if (mBackPressHandler.onBackPress()) {
			finish();
		}
	}

	public void onItemClicked(int index) {
		// A row never has View.NO_ID, because ids come from list indexes.
		if (index == View.NO_ID)
			return;
		if (mList != null) {
			// The index is the row's view id, set to the device's position in mList when the row
			// was added.
			BluetoothDevice device = mList.get(index);
			if (device != null) {
				mDeviceAddressSelected = device.getAddress();
				mSelectedDevice = device;
				// A tap connects at once; the row is not redrawn as selected.
				InitBLEAdapter();
			}
		}
	}

	/**
	 * Shows the toast 100 ms later on mHandler, so mHandler must already exist from startScanner
	 * or sendAction.
	 */
	void triggerMessage(String strMsg) {
		actMessage = strMsg;
		mHandler.postDelayed(new Runnable() {
			public void run() {

				if (actMessage != null) {
					Toast.makeText(ActivityBleLckScan.this, actMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}, 100);

	}

	void InitBLEAdapter() {
		// The sequence is type 8000 with the single byte 1, then type 2000 with the bytes of
		// "123456". Each tap resets the index, disconnects the previous BleLckManager and creates a
		// new one.
		actionList = new int[] { 8000, 2000 };
		actionData = new byte[][] { { 1 }, "123456".getBytes() };
		actionIndex = 0;

		if (mBleLckManager != null)
			mBleLckManager.disconnect();
		mBleLckManager = new BleLckManager(this);

		// The listed callbacks that log or send are the only active ones; battery notifications
		// are declined, and every other void callback is empty.
		mBleLckManager.setGattCallbacks(new BleLckCallbacks() {

			@Override
			public void onDeviceDisconnecting(BluetoothDevice device) {
			}

			@Override
			public void onDeviceDisconnected(BluetoothDevice device) {
			}

			@Override
			public void onLinklossOccur(BluetoothDevice device) {
			}

			@Override
			public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

				Logger.writeToSDFile("onServicesDiscovered :: " + device.getAddress() + ", " + device.getName());
			}

			@Override
			public void onDeviceReady(final BluetoothDevice device) {

				Logger.writeToSDFile("onDeviceReady :: " + device.getAddress() + ", " + device.getName());
				// Starts the sequence: entry 0 is sent 500 ms after the device is ready.
				sendAction();
			}

			@Override
			public void onBatteryValueReceived(BluetoothDevice device, int value) {
			}

			@Override
			public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
				return false;
			}

			@Override
			public void onBonded(BluetoothDevice device) {
				Logger.writeToSDFile("onBonded :: " + device.getAddress() + ", " + device.getName());
			}

			@Override
			public void onDataReceived(int nType, byte[] data) {
				Logger.writeToSDFile("onDataReceived::" + nType + "::" + Logger.getByteValue(data));
				// Each reply triggers the next send, so entries go out one at a time: ready sends
				// index 0, the first reply sends index 1, and the second reply finds actionIndex
				// at 2 and sends nothing.
				sendAction();
			}

			@Override
			public void onDataSent(int nType, byte[] data) {
				Logger.writeToSDFile("onDataSent::" + nType);
			}

			@Override
			public void onDeviceConnecting(BluetoothDevice device) {
			}

			@Override
			public void onBondingRequired(BluetoothDevice device) {
			}

			@Override
			public void onDeviceConnected(BluetoothDevice device) {
			}

			@Override
			public void onDeviceNotSupported(BluetoothDevice device) {
			}

			@Override
			public void onError(BluetoothDevice device, String message, int errorCode) {
			}
		});

		// Connects to the device stored by onItemClicked; the callbacks are set first so they
		// receive this connection's events.
		mBleLckManager.connect(mSelectedDevice);
	}

	public void sendAction() {

		// Once every entry is sent (actionIndex 2 for the two-entry list), later callbacks
		// schedule nothing.
		if (actionIndex >= actionList.length)
			return;
		if (mHandler == null)
			mHandler = new Handler();

		// The send runs 500 ms later on mHandler rather than inside the callback that asked for
		// it.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				sendActionHandler();
			}
		}, 500);
		return;
	}

	void sendActionHandler() {
		if (actionIndex < actionList.length) {
			if (mBleLckManager != null) {
				mBleLckManager.send(actionList[actionIndex], actionData[actionIndex]);
			}

		}
		// The index advances even when mBleLckManager is null, so that entry is skipped rather
		// than retried.
		actionIndex += 1;
	}

	/**
	 * Packs a 20-byte block: name bytes from index 0, name length at 9, password bytes from 10,
	 * password length at 19, all other bytes 0. For "ab" and "xyz", bytes 0-1 are the name, byte 9
	 * is 2, bytes 10-12 are the password and byte 19 is 3. Each value must fit in 9 bytes; a
	 * longer name has its tenth byte replaced by the length.
	 */
	byte[] getDefaultLoginData(String strName, String strPwd) {

		// getBytes() uses the platform default charset, so the lengths stored are byte counts, not
		// character counts.
		byte[] arrName = strName.getBytes();
		byte[] arrPwd = strPwd.getBytes();
		byte[] cmdData = new byte[20];
		for (int i = 0; i < arrName.length; i++) {
			cmdData[i] = arrName[i];
		}

		cmdData[9] = (byte) arrName.length;

		int j = 10;
		for (int i = 0; i < arrPwd.length; i++) {
			cmdData[j] = arrPwd[i];
			j += 1;
		}

		cmdData[19] = (byte) arrPwd.length;
		return cmdData;
	}

	byte[] getDefaultResetData() {
		// Nine bytes, each set to 0xAA.
		byte[] cmdData = new byte[9];
		for (int i = 0; i < cmdData.length; i++) {
			cmdData[i] = (byte) 0xAA;
		}

		return cmdData;
	}

	byte[] getDefaultPassword() {
		// Bytes of "001100" in the platform default charset.
		return "001100".getBytes();
	}

	byte[] getBatteryCMD() {
		// One byte of value 1, the same payload as the first entry sent by InitBLEAdapter.
		byte[] cmdData = new byte[1];
		cmdData[0] = 1;
		return cmdData;
	}
}
