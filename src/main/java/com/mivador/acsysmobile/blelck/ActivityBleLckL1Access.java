/*
 * Runs one open-or-close cycle of a Bluetooth LE lock, coordinated between a web service and the
 * lock itself. On resume it shows the cached open/closed state, then the server's last status
 * overrides it. A request fetches lock info and password from the server, scans for the lock,
 * connects, and sends a battery query followed by the password command. Replies are collected in
 * actionResult, and the password reply decides the success or failure panel. Confirming success
 * reports currOperation back to the server. The steps chain through callbacks in the numbered STEP
 * order, sharing currOperation, newPassword and the action arrays and indexes.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.BleLckCallbacks;
import com.mivador.acsysmobile.service.BleLckManager;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBleLckL1Access extends AActivityBase {

	
	EditText etLockId = null;
	/**
	 * "C" and "O" are the only two states the code distinguishes. lastOperation is the state last
	 * recorded, and currOperation is the action the next request will perform;
	 * setUserInterfaceByAccess always sets it to the opposite of lastOperation.
	 */
	String lastOperation = "C";
	String currOperation = "C";
	String mLockId = null;
	WebServiceUtilsLck wbHandler = null;
	String newPassword = null;

	ScannerBleLock scannerBleLock = null;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice selectedBLEDevice = null;
	/**
	 * isCommunicationStarted is set in onDeviceReady, and after that startRegisteringLock ignores
	 * further detected devices. isCommunicationSuccess becomes true only in onCommunicationEnd and
	 * is read by the scan-end failure check and by onResponseUpdateOperation.
	 */
	boolean isCommunicationStarted = false;
	boolean isCommunicationSuccess = false;
	String lastLockIDFromServer;
	String lastOperationOnLockFromServer;
	String lastUserFromServer;
	
	/**
	 * actionList holds action ids and actionData the payload at the same index. actionResult maps
	 * each replied id to 1 or 0. actionIndex counts sends and receiveIndex counts replies.
	 */
	int[] actionList = null;
	byte[][] actionData = null;
	HashMap<Integer, Integer> actionResult = null;
	int actionIndex = 0, receiveIndex = 0;
	BleLckManager mBleLckManager = null;
	/**
	 * mHandler paces BLE sends, and mHandler2 delays showing the result panel; both post to the
	 * thread that created them in onCreate.
	 */
	Handler mHandler = null;
	Handler mHandler2 = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.layout_blelck_access);
		String msg = getString(R.string.title_ble_lock_access);
		setTitle( msg );
		TextView txtTitle = (TextView)findViewById(R.id.layAccessResult).findViewById(R.id.txtTitlebar);
    	txtTitle.setText(msg);
    	if(mHandler == null)
    		mHandler = new Handler();
    	if(mHandler2 == null)
    		mHandler2 = new Handler();
    	
		etLockId = (EditText)findViewById(R.id.rm_et_lockid);       
        findViewById(R.id.btRegisterLock).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onRegisterLockClicked();				
			}
		});
        findViewById(R.id.btDeleteLock).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onDeleteLockClicked();				
			}
		});
        
        findViewById(R.id.btn01).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onRequestClicked();				
			}
		});
        // Checks BLE support and starts Bluetooth; the boolean result is not used here, and a
        // failure only shows a message.
        isDeviceSupported();
	}

	@Override
	public void onResume() {
		super.onResume();
		onStatusResumed();
	}

	/**
	 * Runs on every resume. It hides any earlier result panel and applies the cached state
	 * (default "C") at once, so the screen is usable while the server status is still loading.
	 */
	public void onStatusResumed() {
		findViewById(R.id.layAccessResult).setVisibility(View.GONE);
		String lastOp = getAppData("key@operation", "C");
		setUserInterfaceByAccess(lastOp);
		onStatusRequest();
	}
	
	/**
	 * Any value other than "C" is treated as open. In that case the lock field is filled from the
	 * stored "key@lockid" and disabled, so closing always targets the lock that was opened.
	 */
	public void setUserInterfaceByAccess(String lastOp) {
		lastOperation = lastOp;
		if(lastOperation.equals("C")){
			etLockId.setText("");
			etLockId.setEnabled(true);
			currOperation = "O";
			((TextView)findViewById(R.id.l_tv_login)).setText(R.string.get_open_code);
			findViewById(R.id.btnOpen).setVisibility(View.VISIBLE);
			findViewById(R.id.btnClose).setVisibility(View.GONE);
		} else {
			currOperation = "C";
			mLockId = getAppData("key@lockid");
			etLockId.setText(mLockId);
			etLockId.setEnabled(false);
			((TextView)findViewById(R.id.l_tv_login)).setText(R.string.get_close_code);
			findViewById(R.id.btnOpen).setVisibility(View.GONE);
			findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
		}
	}
	
	public void onRegisterLockClicked() {
		Intent it = new Intent(this, ActivityBleLckL1Register.class);
		startActivity(it);
	}
	
	public void onDeleteLockClicked() {
		Intent it = new Intent(this, ActivityBleLckL1DeLock.class);
		startActivity(it);
	}

	/**
	 * Returns the trimmed text, or null when the field or its text is null.
	 */
	String getValueFromEditText(EditText etb) {
		if(etb != null) {
			Editable edt = etb.getText();
			if(edt != null) 
				return edt.toString().trim();			
		}
		return null;
	}
	
	/**
	 * True for null or a zero-length string; callers pass already-trimmed text.
	 */
	boolean isNullCheck(String val) {
		if(val == null)
			return true;
		if(val.length() == 0)
			return true;
		return false;
	}
	
	// ---------- STEP 1A. Check last status => get all information
	public void onStatusRequest() {
		// The dialog opened here is dismissed by onStatusResponse.
		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		// WebServiceUtilsLck signals completion through this handler, and the response body is
		// then read back from wbHandler itself.
		wbHandler = new WebServiceUtilsLck(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (wbHandler != null)
					onStatusResponse(wbHandler.requestResponseString().toString());
			}
		});
		wbHandler.requestLastStatus();
	}
	
	/**
	 * A missing or blank LockId means no lock is held. State becomes "C" and the method returns
	 * early without touching "key@lockid". Any Status other than "O" is normalised to "C". Parse
	 * failures are swallowed, leaving the cached state on screen.
	 */
	void onStatusResponse(String ret) {
		lastLockIDFromServer = null;
		lastOperationOnLockFromServer = null;
		ViewUtils.dismissDialog();
		if(ret != null) {
			try {
				JSONObject mainObject = new JSONObject(ret);
				if(mainObject.has("LockId")) {
					lastLockIDFromServer = EncryptDecrypt.decryptText(mainObject.getString("LockId"));
				}

				if ((lastLockIDFromServer == null) || (lastLockIDFromServer.trim().length() == 0)) {
					lastOperationOnLockFromServer = "C";
					
					setAppData("key@operation", lastOperationOnLockFromServer);
					setUserInterfaceByAccess(lastOperationOnLockFromServer);
					return;
				} else {
					if(mainObject.has("Status")) {
						lastOperationOnLockFromServer = EncryptDecrypt.decryptText(mainObject.getString("Status"));
					}
					if(lastOperationOnLockFromServer == null || !lastOperationOnLockFromServer.equals("O"))
						lastOperationOnLockFromServer = "C";
				}
				
				// save last operation
				if(lastLockIDFromServer != null)
				setAppData("key@lockid", lastLockIDFromServer);
				if(lastOperationOnLockFromServer != null) {
					setAppData("key@operation", lastOperationOnLockFromServer);
					setUserInterfaceByAccess(lastOperationOnLockFromServer);
				}
				
			} catch (Exception e) {}
		}
	}
	
	
	// ---------- STEP 1B. Request for LockInfo
	public void onRequestClicked() {
		// The lock id must be non-empty after trimming; otherwise the field shows an error and
		// nothing is sent.
		mLockId = getValueFromEditText(etLockId);
		if(isNullCheck(mLockId)) {
			etLockId.setError(getString(R.string.hint_input_lockid));
			etLockId.requestFocus();
			return;
		}
		
		// Both flags are reset so a new scan may connect and the scan-end check can report failure
		// again.
		isCommunicationSuccess = false;
		isCommunicationStarted = false;		
		setAppData("key@lockid", mLockId);

		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		wbHandler = new WebServiceUtilsLck(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (wbHandler != null)
					onRequestLockInfoResponse(wbHandler.requestResponseString().toString());
			}
		});
		// The dialog opened above stays up through the BLE exchange when a password is sent. It is
		// dismissed by scan end, by the result panels, or by the branches below.
		wbHandler.requestLockOpenAccess(mLockId, "");
	}
	
	/**
	 * Decision table when Result is 1. Opening with server status "C" (or any value but "O") sends
	 * the password. Opening with status "O" sends nothing: if the last user matches this device's
	 * stored IMEI, the state is recorded locally as open; otherwise a lock-is-open message is
	 * shown. Closing proceeds only when the status is "O" and the IMEI matches. A missing Status
	 * counts as "C".
	 */
	public void onRequestLockInfoResponse(String ret) {
		if(ret != null) {
			try {
				JSONObject mainObject = new JSONObject(ret);
				int result = Integer.parseInt(mainObject.get("Result").toString());
				if (result == 1) {// success
					lastOperationOnLockFromServer = null;
					lastUserFromServer = null;
					if(mainObject.has("Status")) {
						lastOperationOnLockFromServer = EncryptDecrypt.decryptText(mainObject.getString("Status"));
					}
					if(lastOperationOnLockFromServer == null) {
						lastOperationOnLockFromServer = "C";
					}
					if(mainObject.has("IMEI")) {
						lastUserFromServer = EncryptDecrypt.decryptText(mainObject.getString("IMEI"));
					}
					String imei = getAppData("com.mivador.IMEI");
					// A missing LockPassword throws here and lands in the catch below, which shows
					// the invalid-feedback error.
					String lockPassword =  EncryptDecrypt.decryptText(mainObject.getString("LockPassword"));

					if(currOperation.equals("O")) {
						if(lastOperationOnLockFromServer.equals("C")) {
							setPasswordToBleLock(lockPassword);
						} else if(lastOperationOnLockFromServer.equals("O")) {
							ViewUtils.dismissDialog();
							if(lastUserFromServer.equals(imei)){
								showMessage(getString(R.string.response_lockisopenedbyyou));
								
								setAppData("key@operation", "O");
								setAppData("key@lockid", mLockId);
								setUserInterfaceByAccess("O");
							} else {
								showMessage(getString(R.string.response_lockisopen));
							}
						}else {
							setPasswordToBleLock(lockPassword);
						}
					} else if(currOperation.equals("C")) {
						if(lastOperationOnLockFromServer.equals("O")) {
							if(imei.equals(lastUserFromServer)){
								setPasswordToBleLock(lockPassword);
							} else {
								ViewUtils.dismissDialog();
								showMessage(getString(R.string.response_lockisopen));
							}
						} else {
							ViewUtils.dismissDialog();
							showMessage(getString(R.string.response_lockisopen));
						}
					}
				} else {
					ViewUtils.dismissDialog();
					showMessage(mainObject.getString("Description"));
				}
			} catch (Exception e) {
				ViewUtils.dismissDialog();
				showMessage(getString(R.string.error_invalid_feedback_1));
			}
		}
	}

	
	/**
	 * Returns false and shows a message when BLE is unsupported or no adapter is available.
	 * Otherwise it starts Bluetooth and returns true.
	 */
	boolean isDeviceSupported() {
		if(!BluetoothUtils.systemSupportBle(this)) {
			showMessage( getString(R.string.ble_not_supported) );
			return false;
		}
		mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
		if(mBluetoothAdapter == null) {
			showMessage( getString(R.string.error_bluetooth_not_supported) );
			return false;
		}
		BluetoothUtils.startBluetooth(mBluetoothAdapter, this);		
		return true;
	}

	
	// ---------- STEP 2A. Setting Password to BLE Lock
	public void setPasswordToBleLock(String password) {
		// Stored for InitBLECommunication, which encodes it into the second action payload.
		newPassword = password;
		
		Logger.writeToSDFile("SetPassword");
		
		// Detaches the previous scanner so its callbacks cannot start a second connection
		// alongside the new one.
		if(scannerBleLock != null)
			scannerBleLock.deregisterListener();
			
		scannerBleLock = new ScannerBleLock(this, mBluetoothAdapter, new ScannerBleLock.ScannerBleListener() {			
			@Override
			public void onDeviceDetected(BluetoothDevice device) {
				Logger.writeToSDFile(device.getName() + "::" + device.getAddress());
				startRegisteringLock(device);
				
			}
			
			@Override
			public void onDeviceScanStart() {
				Logger.writeToSDFile("onDeviceScanStart");				
			}
			
			// When the scan ends, the failure panel is shown unless isCommunicationSuccess is
			// already true.
			@Override
			public void onDeviceScanEnd(boolean stopped) {
				Logger.writeToSDFile("onDeviceScanEnd");
				onDeviceNotDetected();
				ViewUtils.dismissDialog();
			}
		}, new Handler(){});
		
		// Scans for a device by the fixed advertised name, and each match is passed to
		// startRegisteringLock.
		scannerBleLock.findDeviceByName("LOCCESS");
	}
	
	public void onDeviceNotDetected() {
		if(!isCommunicationSuccess)
			showFailedScreen("BLE Lock not responded !!!");
	}
	
	// ---------- STEP 2B. Start unlocking
	public void startRegisteringLock(BluetoothDevice device) {
		// Null devices are ignored. Once onDeviceReady has set isCommunicationStarted, later
		// detections are ignored as well.
		if(!isCommunicationStarted) {
			if(device != null) {
				selectedBLEDevice = device;
				InitBLECommunication();
			}
		}
	}
	
	// ---------- STEP 2C. Prepare actions for unlocking
	void InitBLECommunication() {
		// Action 8000 is the battery query and is sent first; 2000 carries the password command
		// and alone decides success.
		actionList = new int[2];
		actionList[0] = 8000;
		actionList[1] = 2000;
		
		actionData = new byte[2][];		
		actionData[0] = PrepareCmd.getBatteryData();
		actionData[1] = PrepareCmd.getRawData(newPassword);
		
		// The map is reused across attempts and cleared, so results from an earlier run cannot
		// leak into this one.
		if(actionResult == null)
			actionResult = new HashMap<Integer, Integer>();
		actionResult.clear();
		
		actionIndex = 0;
		receiveIndex = 0;
		// A fresh manager is used for each attempt. Its onDeviceReady callback starts the send
		// loop.
		mBleLckManager = new BleLckManager(this);
		mBleLckManager.setGattCallbacks(new BleLckCallbacks() {		
			@Override
			public boolean shouldEnableBatteryLevelNotifications(
					BluetoothDevice device) {
				return false;
			}
			
			@Override
			public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
				Logger.writeToSDFile("onServicesDiscovered :: " + device.getAddress() + ", " + device.getName());
			}

			@Override
			public void onDeviceReady(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceReady :: " + device.getAddress() + ", " + device.getName() );
				isCommunicationStarted = true;
				sendAction();	
			}
			
			@Override
			public void onDeviceNotSupported(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceNotSupported");				
			}
			
			@Override
			public void onDeviceDisconnecting(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceDisconnecting");				
			}
			
			@Override
			public void onDeviceDisconnected(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceDisconnected");	
			}
			
			@Override
			public void onDeviceConnecting(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceConnecting");
			}
			
			@Override
			public void onDeviceConnected(BluetoothDevice device) {
				Logger.writeToSDFile("onDeviceConnected");	
			}
			
			@Override
			public void onDataSent(int actionId, byte[] byte_data) {
				Logger.writeToSDFile("onDataSent::" + actionId);		
			}
			
			@Override
			public void onDataReceived(int actionId, byte[] byte_data) {
				Logger.writeToSDFile("onDataReceived::" + actionId + "::" + Logger.getByteValue(byte_data));
				// Replies tagged -1 are dropped, and the send loop does not advance for them.
				if(actionId == -1) return;				
				// check data
				if(byte_data[0] == 0x55) {					
					actionResult.put(actionId, 1);					
				} else {
					if(actionId == 8000) {
						actionResult.put(actionId, 1);
						setAppIntData("key@batterylevel", byte_data[0]);
					} else 
						actionResult.put(actionId, 0);
				}
				// Each reply triggers the next send, so actions run strictly one at a time.
				receiveIndex++;
				sendAction();
			}

			@Override
			public void onError(BluetoothDevice device, String message, int errorCode) {
				Logger.writeToSDFile("onError :: " + device.getAddress() + ", msg : " + message + ", code : " + errorCode);	
			}

			@Override
			public void onBondingRequired(BluetoothDevice device) {
				Logger.writeToSDFile("onBondingRequired");				
			}

			@Override
			public void onBonded(BluetoothDevice device) {
				Logger.writeToSDFile("onBonded :: " + device.getAddress() + ", " + device.getName());				
			}

			@Override
			public void onBatteryValueReceived(BluetoothDevice device, int value) {
			}

			@Override
			public void onLinklossOccur(BluetoothDevice device) {
			}
		});    			
		// Connection exceptions are swallowed; the outcome then depends on the scan-end callback.
		try {				
			mBleLckManager.connect(selectedBLEDevice);		
		}catch (Exception e) {}       
    }
	
	// ---------- STEP 2D. Start unlocking. Send and Receive Data
	public void sendAction() {
		// Trace: ready, then send 8000 and actionIndex becomes 1; its reply leads to send 2000 and
		// actionIndex becomes 2; the next reply finds 2 >= 2 and ends the exchange. Each send is
		// delayed 500 ms.
		if(actionIndex >= actionList.length) {
			onCommunicationEnd();
			return;
		}
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				sendActionHandler();
			}
		}, 500);
	}
	
	void sendActionHandler() {
		if(actionIndex < actionList.length && mBleLckManager != null) {
			mBleLckManager.send(actionList[actionIndex], actionData[actionIndex]);
		}	
		// The index advances even when the manager is null, so the loop still reaches its end.
		actionIndex++;
	}
	
	// ---------- STEP 2E. Unlocking finished. Show result
	void onCommunicationEnd() {
		// Success requires the password action 2000 to be recorded as 1; the battery result does
		// not count.
		if(actionResult != null) {
			if(actionResult.get(2000) == 1){
				isCommunicationSuccess = true;
			}
		}
		
		ViewUtils.dismissDialog();
		if(isCommunicationSuccess) {
			onCommunicationSuccess();
		} else {
			onCommunicationFailed();
		}		
	}
	
	public void onCommunicationSuccess() {
		// Recreated if missing, since the result screens are posted 100 ms later on this handler.
		if(mHandler2 == null)
    		mHandler2 = new Handler();
    	mHandler2.postDelayed(new Runnable() {			
			@Override
			public void run() {
				showSuccessScreen();
			}
		}, 100);
	}
	
	public void onCommunicationFailed() {
		if(mHandler2 == null)
    		mHandler2 = new Handler();
    	mHandler2.postDelayed(new Runnable() {			
			@Override
			public void run() {
				showFailedScreen("Unlocked failed !!!");
			}
		}, 100);		
	}
	
	public void showSuccessScreen() {
		// Disconnects before showing the panel. Pressing OK then reports the completed operation
		// to the server.
		if(mBleLckManager != null)
			mBleLckManager.disconnect();
		ViewUtils.dismissDialog();
		View layResult = findViewById(R.id.layAccessResult);
    	layResult.setVisibility(View.VISIBLE);
    	layResult.findViewById(R.id.imgAccessResult).setVisibility(View.VISIBLE);
    	((TextView)layResult.findViewById(R.id.txtAccessMessage)).setText("Unlocked successfully");
    	((TextView)layResult.findViewById(R.id.txtAccessMessage)).setTextColor(getResources().getColor(R.color.app_mivador_color));
    	layResult.findViewById(R.id.btSuccessOk).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				updateOperation();
			}
		});
	}
	
	/**
	 * A non-null msg replaces the default failure text. Pressing OK re-runs onResume, which hides
	 * the panel and reloads the server status.
	 */
	public void showFailedScreen(String msg) {
		if(mBleLckManager != null)
			mBleLckManager.disconnect();
		ViewUtils.dismissDialog();
		
		View layResult = findViewById(R.id.layAccessResult);
    	layResult.setVisibility(View.VISIBLE);
    	layResult.findViewById(R.id.imgAccessResult).setVisibility(View.GONE);
    	((TextView)layResult.findViewById(R.id.txtAccessMessage)).setText("Unlock failed !!!");
		if(msg != null)
			((TextView)layResult.findViewById(R.id.txtAccessMessage)).setText(msg);
    	((TextView)layResult.findViewById(R.id.txtAccessMessage)).setTextColor(Color.RED);
    	layResult.findViewById(R.id.btSuccessOk).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onResume();
			}
		});
	}
	// ---------- STEP 2F. Unlocking finished => update status on server
	public void updateOperation() {
		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		// In close mode this reads the stored lock id that setUserInterfaceByAccess placed in the
		// disabled field.
		mLockId = getValueFromEditText(etLockId);
		if(isNullCheck(mLockId)) {
			etLockId.setError(getString(R.string.hint_input_lockid));
			etLockId.requestFocus();
			return;
		}
		
		setAppData("key@lockid", mLockId);

		wbHandler = new WebServiceUtilsLck(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (wbHandler != null)
					onResponseUpdateOperation(wbHandler.requestResponseString().toString());
			}
		});

		// currOperation is the action just performed, so the server records the lock's new state.
		wbHandler.requestUpdateStatusAccess(mLockId, currOperation);
	}

	public void onResponseUpdateOperation(String ret) {
		ViewUtils.dismissDialog();
		if(ret != null) {
			try {
				JSONObject mainObject = new JSONObject(ret);
				int result = Integer.parseInt(mainObject.get("Result").toString());
				// Only a Result of 1 promotes currOperation to lastOperation and caches it. Any
				// other result or a parse error shows the failure panel and returns.
				if (result == 1) {// success
					lastOperation = currOperation;
					// save last operation
					setAppData("key@operation", lastOperation);				
				} else {
					showFailedScreen(mainObject.getString("Description"));
					return;
				}
			}catch (Exception e) {
				showFailedScreen(getString(R.string.error_invalid_feedback_1));
				return;
			}
		}

		// A null response skips the status save but still moves to the success screen when the BLE
		// exchange succeeded.
		if(isCommunicationSuccess) {
			Intent it = new Intent(this, ActivityBleLckSuccess.class);
			startActivity(it);
		}
	}
	
}
