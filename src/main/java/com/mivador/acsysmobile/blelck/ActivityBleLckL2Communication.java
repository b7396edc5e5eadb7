/*
 * Drives one Bluetooth LE session with a lock. On the first resume it scans for the names OKGSS
 * and MIVADOR with ScannerBleLock2, and falls back to ScannerBleLock if that finds nothing. It
 * binds BluetoothLeServiceOk to the first device found and connects to it. After service
 * discovery, a chain of AES-encrypted commands goes out on the write characteristic. Each
 * decrypted reply arrives in characteristicChanged and picks the next command: token, then
 * battery, then unlock or password set. Fields such as action, token and the success flags are
 * shared between these callbacks and the mHandler runnables, and endCommunication unbinds the
 * service, reports to the web service and shows the result.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Scans for a lock named "OKGSS" or "MIVADOR", binds BluetoothLeServiceOk and runs an encrypted
 * command exchange. It then reports the result to the web service.
 */
public class ActivityBleLckL2Communication extends AActivityBase implements BleComInterface{

	
	/**
	 * Set true once onServiceConnected has installed the callback and started the connect; reset
	 * whenever initBleService builds a new connection object.
	 */
	boolean isBinded=false;
	ServiceConnection mServiceConnection=null;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothLeServiceOk mBluetoothLeServiceOk;
	Handler mHandler=null;
	Handler mMsgHandler=null;
	/**
	 * Counts onResume calls so the scan starts only on the first resume, not again when the user
	 * returns from another screen.
	 */
	int resumeCount=0;
	/**
	 * Operation code read from app data key@activity, reusing the ACTION_ values: ACTION_BATTERY
	 * runs the unlock flow, ACTION_TOKEN registration (password 000000 to new) and ACTION_UNLOCK
	 * deletion (stored password back to 000000).
	 */
	int currActivity=0;
	int isRestarted=0;
	/**
	 * Last command of the chain, chosen in characteristicChanged; a reply to this command ends the
	 * session as successful.
	 */
	int endAction=-1;
	
	ScannerBleLock2 scannerBleLock=null;
	ScannerBleLock scannerBleLock1=null;//if BleLock2 failed
	
	String mDeviceAddress=null;
	/**
	 * Holds the first detected device and doubles as a guard, so a later detection from either
	 * scanner is ignored until it is cleared again.
	 */
	BluetoothDevice mBleDevice=null;
	

	public static final int ACTION_TOKEN = 100;
	public static final int ACTION_UNLOCK = 200;
	public static final int ACTION_SETPASS = 400;//INCLUDE changePassword, deletePassword
	public static final int ACTION_BATTERY = 300;
	/**
	 * Command whose reply is awaited; characteristicChanged decides how to read the decrypted
	 * reply from this value.
	 */
	int action;
	
	
	Intent gattServiceIntent = null;
	boolean mConnected = true;
	
	
	/**
	 * Characteristics of the LBS_UUID_SERVICE_OK service keyed by UUID, filled on service
	 * discovery; sendData looks up the write characteristic here, so discovery must come before
	 * the first send.
	 */
	HashMap<UUID, BluetoothGattCharacteristic> mGattCharacteristics=null;
	
	
	/**
	 * Builds a fresh ServiceConnection; it must exist before bindService is called with it. On
	 * connect it takes the service from its LocalBinder and initializes it, finishing the activity
	 * on failure. It then installs the GATT callback and connects to mDeviceAddress, so the
	 * address must already be set.
	 */
	public void initBleService() {
		isBinded=false;
		mServiceConnection=null;
		mServiceConnection=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.writeToSDFile("onServiceDisconnected_"+mDeviceAddress);
				mBluetoothLeServiceOk=null;
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeServiceOk = ((BluetoothLeServiceOk.LocalBinder) service)
						.getService();
				mBluetoothLeServiceOk.bindService(gattServiceIntent,
						mServiceConnection, Context.BIND_AUTO_CREATE);
				Logger.writeToSDFile("onServiceConnected_"+mDeviceAddress);
				if (!mBluetoothLeServiceOk.initialize()) {
					Logger.writeToSDFile("Unable to initialize Bluetooth");
					finish();
				}
				// The callback is installed before connect so connection, discovery and
				// notification events reach this activity.
				initGattCallBack();
				isBinded=true;
				mBluetoothLeServiceOk.connect(mDeviceAddress);
				
			}
		};

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blelck_communication);
		mBluetoothAdapter=BluetoothUtils.getBleAdapter(this);
		mHandler=new Handler();
		mMsgHandler=new Handler();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while a connection object remains; endCommunication nulls it after its own
		// unbind, so the two never unbind twice.
		if(mServiceConnection!=null) unbindService(mServiceConnection);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Creates the wait dialog and starts the scan once; the dialog is dismissed by whichever
		// result screen or message ends the session.
		if(resumeCount==0) {
			ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
			onBleClicked();
		}
		resumeCount++;
		
	}
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Reads the operation code and restart flag from app data, clears the restart flag, then
	 * starts a name scan. A detected device stops the scan and opens the connection. A scan that
	 * ends without a device hands over to the fallback scanner.
	 */
	public void onBleClicked() {
		Logger.writeToSDFile("onBleClicked");
		currActivity=getAppIntData("key@activity");
		isRestarted=getAppIntData("key@restart");
		Logger.writeToSDFile("onBleClicked:"+isRestarted);
		setAppIntData("key@restart", 0);
		if(scannerBleLock!=null) scannerBleLock.stopScanning();
		// Re-arms the guard in initiateBleCommunicationFromScanner so a device from this new scan
		// is accepted.
		mBleDevice=null;
		scannerBleLock=new ScannerBleLock2(this, mBluetoothAdapter, new ScannerBleLock2.ScannerBleListener() {
			
			@Override
			public void onDeviceScanStart() {
				Logger.writeToSDFile("onDeviceScanStart");
			}
			
			@Override
			public void onDeviceScanEnd(boolean isDeviceFound) {
				if(!isDeviceFound){
					onDeviceNotDetected();
				}
				Logger.writeToSDFile("onDeviceScanEnd");
			}
			
			@Override
			public void onDeviceDetected(BluetoothDevice bleDevice) {
				if(scannerBleLock!=null) scannerBleLock.stopScanning();
				initiateBleCommunicationFromScanner(bleDevice);
				
			}
		},new Handler());
		scannerBleLock.findDeviceByNames(new String[]{"OKGSS","MIVADOR"});
	}
	

	
	/**
	 * Second scan with the same names through ScannerBleLock; if it also ends with no device, the
	 * final failure panel is shown.
	 */
	public void onDeviceNotDetected(){
		Logger.writeToSDFile("onDeviceNotDetected");
		if(scannerBleLock1!=null) scannerBleLock1.stopScanning();
		scannerBleLock1=new ScannerBleLock(this, mBluetoothAdapter, new ScannerBleLock.ScannerBleListener() {
			
			@Override
			public void onDeviceScanStart() {
				Logger.writeToSDFile("onDeviceScanStart");
			}
			
			@Override
			public void onDeviceScanEnd(boolean isDeviceFound) {
				if(!isDeviceFound){
					onDeviceNotDetectedFinal();
				}
				Logger.writeToSDFile("onDeviceScanEnd");
			}
			
			@Override
			public void onDeviceDetected(BluetoothDevice bleDevice) {
				if(scannerBleLock1!=null) scannerBleLock1.stopScanning();
				initiateBleCommunicationFromScanner(bleDevice);
				
			}
		},new Handler());
		scannerBleLock1.findDeviceByNames(new String[]{"OKGSS","MIVADOR"});
	}
	
	public void onDeviceNotDetectedFinal(){
		Logger.writeToSDFile("onDeviceNotDetectedFinal");
		ViewUtils.dismissDialog();
		showFailedScreen("BLE LOCK failed to detect!!!");
	}
	
	
	/**
	 * Both scanners report here; only the first device passes the guard, and its address is what
	 * onServiceConnected later connects to.
	 */
	public void initiateBleCommunicationFromScanner(BluetoothDevice bleDevice){
		if(mBleDevice!=null) return;
		mBleDevice=bleDevice;
		mDeviceAddress=mBleDevice.getAddress();
		if(scannerBleLock!=null) scannerBleLock.stopScanning();
		Logger.writeToSDFile("initiateBleCommunicationFromScanner:"+mDeviceAddress);
		// Stops a service instance left from an earlier attempt before binding anew.
		if(gattServiceIntent!=null) stopService(gattServiceIntent);
		// The connection object has to be rebuilt before bindService below, which passes
		// mServiceConnection.
		initBleService();
		gattServiceIntent = new Intent(this, BluetoothLeServiceOk.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	/**
	 * Registers handlers for the service's GATT events. Discovery collects the lock's
	 * characteristics and starts the command chain. Notifications decode replies and drive the
	 * next step. A disconnect before success ends the session as failed.
	 */
	public void initGattCallBack(){
		mGattCharacteristics=null;
		
		if (mBluetoothLeServiceOk != null) {
			mBluetoothLeServiceOk.setGattCallback(new GattStateCallback() {
				
				@Override
				public void successfulWrite() {
					Logger.writeToSDFile("successfulWrite");
					
				}
				
				@Override
				public void successfulRead(BluetoothGattCharacteristic characteristic) {
					Logger.writeToSDFile("successfulRead");
					
				}
				
				@Override
				public void failedWrite() {
					Logger.writeToSDFile("failedWrite");
					
				}
				
				@Override
				public void failedRead() {
					Logger.writeToSDFile("failedRead");
					
				}
				
				@Override
				public void discoveredService() {
					Logger.writeToSDFile("discoveredService");
					
					Logger.writeToSDFile("discoveredService");
					List<BluetoothGattService> gattServices = mBluetoothLeServiceOk
							.getSupportedGattServices();
					// Rebuilt on each discovery so characteristics from an earlier connection are
					// not reused.
					mGattCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
					// Loops through available GATT Services.
					for (BluetoothGattService gattService : gattServices) {
						// Only the service matching LBS_UUID_SERVICE_OK is collected, and the
						// break below stops after the first match; with no match the map stays
						// empty.
						if(!gattService.getUuid().equals(Constant.LBS_UUID_SERVICE_OK)) continue;
						mConnected=true;
						Logger.writeToSDFile("service uuid:"+gattService.getUuid());
						
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						// Loops through available Characteristics.
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							Logger.writeToSDFile("characteristic uuid:"+gattCharacteristic.getUuid()+"property:"+gattCharacteristic.getProperties());
							mGattCharacteristics.put(gattCharacteristic.getUuid(), gattCharacteristic);
							int charaProp = gattCharacteristic.getProperties();
							// Notifications are enabled on every notify-capable characteristic,
							// because replies arrive through characteristicChanged rather than
							// through reads.
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								mBluetoothLeServiceOk.setCharacteristicNotification(gattCharacteristic, true);
								Logger.writeToSDFile("characteristic uuid:"+gattCharacteristic.getUuid()+"notify true");
							}
							else Logger.writeToSDFile("characteristic uuid:"+gattCharacteristic.getUuid()+"notify false");
							
							List<BluetoothGattDescriptor> gattDescriptors=gattCharacteristic.getDescriptors();
							for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
								Logger.writeToSDFile("descriptors uuid:"+gattDescriptor.getUuid());
							}
						}
						break;
					}
					
					int ii=1;
					for (BluetoothGattCharacteristic mGCh : mGattCharacteristics.values()) {
						Logger.writeToSDFile(ii+"_"+"Collected Characters:"+mGCh.getUuid().toString());
						ii++;
						
					}
					
					// Flags are cleared before the chain starts, so results from an earlier
					// session cannot count for this one.
					isCommunicationSuccess=false;
					isPasswordSetSuccess=false;
					isUnLockedSuccess=false;
					
					// The token request is sent 50 ms after discovery; every later command needs
					// the token from its reply.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sendData(ACTION_TOKEN);
						}
					}, 50);
					
				}
				
				@Override
				public void deviceDisconnect() {
					Logger.writeToSDFile("deviceDisconnect");
					// A disconnect before the final reply ends the session, and endCommunication
					// then shows the failure panel because the flag is still false.
					if(!isCommunicationSuccess) endCommunication();
					
				}
				
				@Override
				public void deviceConnect() {
					Logger.writeToSDFile("deviceConnect");
					
				}
				
				@Override
				public void characteristicChanged(BluetoothGattCharacteristic mCharacteristic) {
					Logger.writeToSDFile("characteristicChanged");
					outputData = mCharacteristic.getValue();
					Logger.writeToSDFile("OUTPUT[RAW]");
					// Replies are decrypted with the same key used for requests, replacing the raw
					// value read just above; index 3 of the decrypted reply holds the status or
					// value read below.
					outputData = UtilsHelper.aesDecrypt(mCharacteristic.getValue(), Constant.AESKEY);
					Logger.writeToSDFile("OUTPUT[DEC]");
					
					
					
					if(action==ACTION_TOKEN){
						// The token is kept for the rest of the session and passed into every
						// battery, unlock and password command.
						token=PrepareCmd.getBytes(outputData, 3, 4);
						Logger.writeToSDFile("TOKEN");
						
					}
					else if(action==ACTION_BATTERY){
						// The byte is widened to int, so values from 128 upward are stored as
						// negative numbers.
						setAppIntData("key@batterylevel", outputData[3]);
						
					}
					else if(action==ACTION_SETPASS){
						isPasswordSetSuccess=false;
						// A status byte of 0 marks success; any other value leaves the flag false.
						if(outputData[3]==0){
							//TRUE
							isPasswordSetSuccess=true;
						}
					}
					else if(action==ACTION_UNLOCK){
						isUnLockedSuccess=false;
						if(outputData[3]==0){
							//TRUE
							isUnLockedSuccess=true;
						}
					}
					
					// Trace: with currActivity ACTION_BATTERY the chain is TOKEN, BATTERY, UNLOCK;
					// otherwise TOKEN, BATTERY, SETPASS. The reply to the last step sets
					// isCommunicationSuccess whatever its status byte, and the status flags are
					// checked later in endCommunication's follow-up.
					if(currActivity==ACTION_BATTERY) endAction=ACTION_UNLOCK;
					else endAction=ACTION_SETPASS;
					
					if(action==ACTION_TOKEN) sendDataHandler(ACTION_BATTERY);
					else if(action!=endAction) sendDataHandler(endAction);
					else if(action==endAction){
						isCommunicationSuccess=true;
						endCommunication();
					}
					
				}
			});
		}

	}
	
	byte[] inputData=null;
	byte[] inputData2=null;
	byte[] outputData=null;
	int changeIndex=0;
	byte[] token=null;
	boolean isCommunicationSuccess=false;
	boolean isPasswordSetSuccess=false, isUnLockedSuccess=false;
	
	/**
	 * Sets action at once, then writes the command 500 ms later on mHandler. Because
	 * notRespondingHandler and endCommunication clear all mHandler callbacks, they also cancel a
	 * send still pending.
	 */
	public void sendDataHandler(final int action){
		this.action=action;
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sendData(action);
			}
		}, 500);
	}
	
	/**
	 * Builds the command for the given action, encrypts it with Constant.AESKEY and writes it to
	 * the LBS_UUID_WRITE_OK characteristic. When the service reference is null nothing is written,
	 * but the timeout is still armed.
	 */
	public void sendData(final int action) {
		this.action=action;

		if (mBluetoothLeServiceOk != null) {
			if(action==ACTION_TOKEN)
			{
				inputData=PrepareCmd.getTokenCmd();
				
				Logger.writeToSDFile("INPUT[RAW]:"+UtilsHelper.bytesToHexString(inputData));
				
				inputData=UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
				Logger.writeToSDFile("INPUT[ENC]:"+UtilsHelper.bytesToHexString(inputData));
				
				mBluetoothLeServiceOk.writeCharacteristic(mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK), inputData);
			}
			else if(action==ACTION_UNLOCK)
			{
				// The unlock command combines the stored password with the session token.
				inputData=PrepareCmd.getSetUnlockCommand(getAppData("key@password"), token);
				
				inputData=UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
				Logger.writeToSDFile("INPUT[ENC]");
				
				mBluetoothLeServiceOk.writeCharacteristic(mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK), inputData);
			}
			

			else if(action==ACTION_SETPASS)//INCLUDE changePassword, deletePassword
			{
				String oldValue=null;
				String newValue=null;
				
				// Deletion (ACTION_UNLOCK) moves the stored old password to 000000; registration
				// (ACTION_TOKEN) moves 000000 to the new password. For other codes both values
				// stay null.
				if(currActivity==ACTION_UNLOCK) {
					oldValue=getAppData("key@oldpassword");
					newValue="000000";
				}
				else if(currActivity==ACTION_TOKEN){
					oldValue="000000";
					newValue=getAppData("key@newpassword");
				}
				
				
				inputData=PrepareCmd.setPasswordCommand(PrepareCmd.OLD_PASS, oldValue, token);
				inputData=UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
				Logger.writeToSDFile("INPUT[ENC]");
				
				inputData2=PrepareCmd.setPasswordCommand(PrepareCmd.NEW_PASS, newValue, token);
				inputData2=UtilsHelper.aesEncrypt(inputData2, Constant.AESKEY);
				Logger.writeToSDFile("INPUT[ENC]");
				
				// Two frames are written in order, old password through writeCharacteristicNoReply
				// and new password through writeCharacteristic; the single reply that follows is
				// read as the ACTION_SETPASS result.
				mBluetoothLeServiceOk.writeCharacteristicNoReply(mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK), inputData);
				mBluetoothLeServiceOk.writeCharacteristic(mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK), inputData2);
			}
			else if(action==ACTION_BATTERY)
			{
				inputData=PrepareCmd.getBatteryCommand(token);
				
				Logger.writeToSDFile("INPUT[RAW]");
				
				inputData=UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
				Logger.writeToSDFile("INPUT[ENC]");
				
				mBluetoothLeServiceOk.writeCharacteristic(mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK), inputData);
			}
			
			
		}
		
		// Every send restarts a 15 s timeout; if no reply arrives, endCommunication runs with
		// isCommunicationSuccess false and shows the failure panel.
		notRespondingHandler();
	}
	
	/**
	 * Clears every pending mHandler runnable, including the timeout and queued sends. After 1 s it
	 * unbinds and stops the service and drops the service reference, each block in its own try. It
	 * then shows failure, or routes by currActivity: ACTION_BATTERY to updateOperation,
	 * ACTION_TOKEN to registration and ACTION_UNLOCK to deletion.
	 */
	public void endCommunication(){
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(mServiceConnection!=null){
						unbindService(mServiceConnection);
						Logger.writeToSDFile("UnBind Service");
						// Nulling the connection keeps onDestroy from unbinding a second time.
						mServiceConnection=null;
					}

					if(stopService(gattServiceIntent)) Logger.writeToSDFile("Service Stopped");
				} catch (Exception e2) {
					Logger.writeToSDFile(e2.toString());
				}

				try {
					mBleDevice=null;
					if(mBluetoothLeServiceOk!=null){
						if(mBluetoothLeServiceOk.onUnbind(gattServiceIntent)) Logger.writeToSDFile("mBluetoothLeServiceOk:Service Stopped");
						
					}
					mBluetoothLeServiceOk=null;
				} catch (Exception e2) {
					Logger.writeToSDFile(e2.toString());
				}
				
				
				
				if(!isCommunicationSuccess){
					showFailedScreen("BLE LOCK communication failed!!!");
				}
				else  {
					if(currActivity==ACTION_BATTERY) updateOperation();
					else if(currActivity==ACTION_TOKEN) onRegisterUpdateLockRequest();
					else if(currActivity==ACTION_UNLOCK) onDeleteLockRequestConfirmation();
				}
			}
		}, 1000);
	}
	
	/**
	 * Replaces anything queued on mHandler with a single 15 s timeout, so only the latest send's
	 * timeout is live.
	 */
	public void notRespondingHandler(){
		if(mHandler!=null){
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					endCommunication();
				}
			}, 15000);
		}
	}
	
	@Override
	public void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the result panel with the success image; the text depends on mOperation, where C reads
	 * as locked and any other value as unlocked. OK opens ActivityBleLckSuccess and finishes this
	 * activity 1 s later.
	 */
	public void showSuccessScreen() {
		ViewUtils.dismissDialog();
		View layoutAccessResult=findViewById(R.id.layAccessResult);
		layoutAccessResult.setVisibility(View.VISIBLE);
		setTitle(layoutAccessResult, getString(R.string.title_ble_lock_access));
		layoutAccessResult.findViewById(R.id.imgAccessResult).setVisibility(View.VISIBLE);
		((TextView) layoutAccessResult.findViewById(R.id.txtAccessMessage)).setText("C".equals(mOperation) ? "Locked successfully" : "Unlocked successfully");
		((TextView) layoutAccessResult.findViewById(R.id.txtAccessMessage)).setTextColor(getResources().getColor(R.color.app_mivador_color));
		layoutAccessResult.findViewById(R.id.btSuccessOk).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityBleLckL2Communication.this, ActivityBleLckSuccess.class));
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}
		});
	}

	
	/**
	 * Hides the success image and shows msg in red, or the default unlock-failed text when msg is
	 * null; OK kills the process.
	 */
	public void showFailedScreen(String msg) {
		ViewUtils.dismissDialog();
		View layoutAccessResult=findViewById(R.id.layAccessResult);
		layoutAccessResult.setVisibility(View.VISIBLE);
		setTitle(layoutAccessResult, getString(R.string.title_ble_lock_access));
		layoutAccessResult.findViewById(R.id.imgAccessResult).setVisibility(View.GONE);
		((TextView) layoutAccessResult.findViewById(R.id.txtAccessMessage)).setText("Unlock failed !!!");
		if(msg!=null) ((TextView) layoutAccessResult.findViewById(R.id.txtAccessMessage)).setText(msg);
		((TextView) layoutAccessResult.findViewById(R.id.txtAccessMessage)).setTextColor(Color.RED);
		layoutAccessResult.findViewById(R.id.btSuccessOk).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				killProcess(true);
			}
		});
	}
	
	
	String mLockId=null;
	String mOperation=null;
	WebServiceUtilsLck wbHandler=null;
	/**
	 * Runs after the unlock flow. If the lock did not report status 0, it shows the failure
	 * message and exits on dismiss. Otherwise it sends the lock id and stored operation to the web
	 * service.
	 */
	public void updateOperation() {
		mLockId=getAppData("key@lockid");
		mOperation=getAppData("key@coperation");
		
		mFailedMessage="BLE Lock failed to unlock";
		if(!isUnLockedSuccess){
			showMessage(mHandler, mFailedMessage, true);
			return;
		}
		// The response string is read from wbHandler when its message arrives on this handler, and
		// then passed to onResponseUpdateOperation.
		wbHandler=new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onResponseUpdateOperation(wbHandler.requestResponseString().toString());
				}
			}
			
		});
		wbHandler.requestUpdateStatusAccess(mLockId, mOperation);
	}

	public void onResponseUpdateOperation(String responseString){
		ViewUtils.dismissDialog();
		if(responseString!=null){
			try {
				JSONObject result=new JSONObject(responseString);
				// Only Result 1 counts as success. Any other value shows the server's Description,
				// a parse error the invalid-response text, on the failure panel.
				int access=Integer.parseInt(result.get("Result").toString());
				if(access==1 ) {
					showSuccessScreen();
					// The operation is saved to key@operation only after a Result of 1.
					setAppData("key@operation", mOperation);
				}
				else showFailedScreen(result.getString("Description"));
				
			} catch (Exception e) {
				showFailedScreen(getString(R.string.error_invalid_feedback_1));
			}
		}
	}
	String mSuccessMessage=null;
	String mFailedMessage=null;
	/**
	 * Runs after registration. A failed password set shows the failure message without contacting
	 * the server; otherwise the lock id is reported as registered.
	 */
	public void onRegisterUpdateLockRequest(){
		mLockId=getAppData("key@lockid");
		mSuccessMessage="BLE Lock ("+mLockId+"), registered successfully";
		mFailedMessage="BLE Lock ("+mLockId+"), failed to register";
		if(!isPasswordSetSuccess){
			showMessage(mHandler, mFailedMessage, true);
			return;
		}
		
		wbHandler=new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onRegisterLockUpdateResponse(wbHandler.requestResponseString().toString());
				}
			}
		});
		wbHandler.requestRegisterLockUpdate(mLockId);
	}

	/**
	 * On Result 1 it sets the next operation code to ACTION_BATTERY and key@activity@task to 1,
	 * records the registered lock id and shows the success message. Any other result or a parse
	 * error shows the failure message. A null response only dismisses the dialog.
	 */
	public void onRegisterLockUpdateResponse(String responseString){
		ViewUtils.dismissDialog();
		mLockId=getAppData("key@lockid");
		if(responseString!=null){
			try {
				JSONObject result=new JSONObject(responseString);
				int access=Integer.parseInt(result.get("Result").toString());
				if(access==1 ) {
					setAppIntData("key@activity", ACTION_BATTERY);
					setAppIntData("key@activity@task", 1);
					setAppData("key@lockid@registered", mLockId);
					showMessage(mMsgHandler, mSuccessMessage, true);
				}
				else showMessage(mMsgHandler, mFailedMessage, true);
			} catch (Exception e) {
				showMessage(mHandler, mFailedMessage, true);
			}
		}
	}

	
	/**
	 * Runs after deletion. A failed password reset shows the failure message; otherwise a delete
	 * request is sent with an empty second argument.
	 */
	void onDeleteLockRequestConfirmation(){
		mLockId=getAppData("key@lockid");
		mSuccessMessage="BLE Lock ("+mLockId+"), deleted successfully";
		mFailedMessage="BLE Lock ("+mLockId+"), failed to delete";
		if(!isPasswordSetSuccess){
			showMessage(mHandler, mFailedMessage, true);
			return;
		}
		
		wbHandler=new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onDeleteLockRequestConfirmationResponse(wbHandler.requestResponseString().toString());
				}
			}
		});
		wbHandler.requestDeleteLock(mLockId,"");
	}
	/**
	 * Same handling as the registration response, except that the lock id is recorded under
	 * key@lockid@deleted.
	 */
	void onDeleteLockRequestConfirmationResponse(String responseString){
		ViewUtils.dismissDialog();
		mLockId=getAppData("key@lockid");
		if(responseString!=null){
			try {
				JSONObject result=new JSONObject(responseString);
				int access=Integer.parseInt(result.get("Result").toString());
				if(access==1) {
					setAppIntData("key@activity", ACTION_BATTERY);
					setAppIntData("key@activity@task", 1);
					setAppData("key@lockid@deleted", mLockId);
					showMessage(mHandler, mSuccessMessage, true);
				}
				else showMessage(mMsgHandler, mFailedMessage, true);
			} catch (Exception e) {
				showMessage(mHandler, mFailedMessage, true);
			}
		}
	}
	
	/**
	 * Read by the posted runnable when it runs, so a second showMessage within the 100 ms delay
	 * replaces the text and exit flag of the first.
	 */
	String messageText=null;
	boolean exitOnDismiss=false;
	@Override
	public void showMessage(String messageText) {
		showMessage(mMsgHandler,messageText, true);
	}
	@Override
	public void showMessage(Handler mHandler,String messageText,boolean exitOnDismiss) {
		this.messageText=messageText;
		this.exitOnDismiss=exitOnDismiss;
		Runnable postProcess=new Runnable() {
			
			@Override
			public void run() {
				if (ActivityBleLckL2Communication.this.messageText != null) {
					ViewUtils.dismissDialog();

					if (ActivityBleLckL2Communication.this.findViewById(R.id.layoutMessage) == null) {
						Toast.makeText(ActivityBleLckL2Communication.this, ActivityBleLckL2Communication.this.messageText, Toast.LENGTH_LONG).show();
						return;
					}
					ActivityBleLckL2Communication.this.findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
					((TextView) ActivityBleLckL2Communication.this.findViewById(R.id.txtMessage))
							.setText(ActivityBleLckL2Communication.this.messageText);
					
					ActivityBleLckL2Communication.this.findViewById(R.id.btCloseMsg).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityBleLckL2Communication.this.findViewById(R.id.layoutMessage).setVisibility(View.GONE);
							
							if(ActivityBleLckL2Communication.this.exitOnDismiss) killProcess(true);
						}
					});
				}
			}
		};
		
		if(mHandler!=null) mHandler.postDelayed(postProcess, 100);
		else{
			if (this.messageText != null)
				Toast.makeText(this, this.messageText, Toast.LENGTH_LONG).show();
		}
	}
	
}
