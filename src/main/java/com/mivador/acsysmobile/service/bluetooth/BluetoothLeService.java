/*
 * Keeps one Android GATT client connection to a BLE device and exposes it to activities through a
 * local binder. Binding runs initialize() to fetch the Bluetooth adapter, and unbinding runs
 * close() to release the GATT object. connect() opens a new GATT or reuses the one for the same
 * address. Every callback from the Bluetooth stack is forwarded to the GattStateCallback set
 * through setGattCallback, so that listener must be set before connect(). Reads, writes and
 * notification setup all need an open GATT; without one they log and return, with false where a
 * boolean is returned.
 */
package com.mivador.acsysmobile.service.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mivador.acsysmobile.utils.Logger;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address used for the last connectGatt call, so that connect() can tell whether to reuse
	 * mBluetoothGatt.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set to connecting by connect() and to connected or disconnected by the GATT callback below.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_CONNECTING = 1;
	/**
	 * Called without a null check from every GATT callback, so it must be set before any
	 * connection is started.
	 */
	private GattStateCallback mGattStateCallback;

	public void setGattCallback(GattStateCallback callback) {
		mGattStateCallback = callback;
	}

	public void getKeyLog(BluetoothGattCharacteristic characteristic) {
		if (characteristic.getUuid().equals(GattAttributes.MIVADOR_WRITE_UUID)) {

		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Logger.i("come in onConnectionStateChange");
			// Service discovery starts as soon as the link is up, and its result arrives in
			// onServicesDiscovered. Only newState is checked, so a connect with a non-success
			// status still counts as connected.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				mGattStateCallback.deviceConnect();
				Logger.i("Connected to GATT server.");
				Logger.i(
								"Attempting to start service discovery:"
										+ mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				mGattStateCallback.deviceDisconnect();
				Logger.i("Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure the listener gets no call at all, and the status is only logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mGattStateCallback.discoveredService();
			} else {
				Logger.writeToSDFile("onServicesDiscovered received: "
						+ status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The characteristic holds the value just read, and it is passed on only on
				// success.
				mGattStateCallback.successfulRead(characteristic);
			} else {
				mGattStateCallback.failedRead();
			}
			Logger.writeToSDFile("onCharacteristicRead" + "status:" + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Logger.writeToSDFile("onCharacteristicWrite" + "status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mGattStateCallback.successfulWrite();
			} else {
				mGattStateCallback.failedWrite();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Reached for values the device pushes after notifications are enabled through
			// setCharacteristicNotification or its Ext variant.
			mGattStateCallback.characteristicChanged(characteristic);
			Logger.writeToSDFile("onCharacteristicChanged:"
					+ characteristic.getUuid());

		}
	};

	/**
	 * Works only within the same process, and hands bound clients this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind");
		// The boolean result is not checked. If it fails, mBluetoothAdapter stays null and each
		// later call logs and returns.
		initialize();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.d(TAG, "onUnbind");
		// Releases the GATT object but keeps mBluetoothDeviceAddress. The next connect() to the
		// same address therefore skips the reuse path and creates a new GATT, because
		// mBluetoothGatt is null.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * The manager is cached once, but the adapter is fetched again on each call. Returns false if
	 * either one is unavailable.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Logger.writeToSDFile("Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Logger.writeToSDFile("Unable to obtain a BluetoothAdapter.");
			return false;
		}

		Logger.writeToSDFile("BluetoothAdapter initialized successfully");
		return true;
	}

	// Calls the hidden BluetoothGatt.refresh() via reflection
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			Method refresh = gatt.getClass().getMethod(
					"refresh");
			if (refresh != null) {
				return ((Boolean) refresh.invoke(
						gatt, new Object[0])).booleanValue();
			}
		} catch (Exception e) {
			Logger.d("An exception occured while refreshing device");
		}
		return false;
	}

	/**
	 * Becomes true once a connect request is issued, not when the link is up. Link state comes
	 * through deviceConnect and deviceDisconnect.
	 */
	public boolean isConnected = false;

	public boolean connect(String address) {
		isConnected = false;
		if (mBluetoothAdapter == null || address == null) {
			Logger.writeToSDFile("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Reuse path: the same address with a GATT object still held, as left by disconnect(), is
		// reconnected with gatt.connect() instead of a new connectGatt.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Logger.writeToSDFile("Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				Logger.writeToSDFile("BT GATT Connected Successfully_" + mBluetoothDeviceAddress);
				mConnectionState = STATE_CONNECTING;
				isConnected = true;
				return true;
			} else {
				Logger.writeToSDFile("BT GATT Connection Failed.");
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Logger.writeToSDFile("Device not found.  Unable to connect.");
			return false;
		}

		// A GATT still held for another address is released first, so its client slot is not leaked.
		close();
		// autoConnect false starts a direct connection attempt. The outcome arrives later in
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Logger.writeToSDFile("Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		Logger.writeToSDFile("BT Connected Successfully_" + mBluetoothDeviceAddress);
		isConnected = true;
		// True only means the request was issued, because the connection itself completes
		// asynchronously.
		return true;
	}

	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Logger.writeToSDFile("BluetoothAdapter not initialized");
			return;
		}
		isConnected = false;
		// Leaves mBluetoothGatt open so that a later connect() to the same address can reuse it.
		// close() is what releases it.
		mBluetoothGatt.disconnect();
		Logger.writeToSDFile("BT Disconnected");
	}

	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		Logger.writeToSDFile("BT Closed");
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Logger.writeToSDFile("BluetoothAdapter not initialized");
			return;
		}
		// Asynchronous. The result reaches the listener as successfulRead or failedRead through
		// onCharacteristicRead.
		boolean result = mBluetoothGatt.readCharacteristic(characteristic);
		Logger.writeToSDFile("readCharacteristic invoke:" + result);
	}

	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, int value) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Logger.writeToSDFile("BluetoothGatt not initialized");
			return false;
		}
		// FORMAT_UINT8 at offset 0, so only the low 8 bits are sent. For example, 0x1FF is
		// sent as 0xFF.
		characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		// A no-response write asks the device for no acknowledgement.
		characteristic
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return this.mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Logs the bytes as sent by the app, then writes with the default type, which waits for the
	 * device to acknowledge. The outcome reaches the listener as successfulWrite or failedWrite.
	 */
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] data) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Logger.writeToSDFile("BluetoothGatt not initialized");
			return false;
		}
		Logger.writeToSDFile("FROM APP: " + Logger.getByteValue(data));
		Logger.writeComm("A=>" + Logger.getByteValue(data));
		characteristic.setValue(data);
		characteristic
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return this.mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Logger.writeToSDFile("BluetoothAdapter not initialized");
			return;
		}
		Logger.writeToSDFile("setCharacteristicNotification");
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		// Only the device's read characteristic gets its configuration descriptor written with the
		// enable value, which makes the device start pushing changes.
		if (GattAttributes.MIVADOR_READ_UUID.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(GattAttributes.MIVADOR_READ_CONFIG_UUID);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void setCharacteristicNotificationExt(
			BluetoothGattCharacteristic characteristic, boolean enabled,
			UUID characteristicUUID, UUID descriptorUUID) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Logger.writeToSDFile("BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		// Same as setCharacteristicNotification, but with caller-supplied UUIDs. The descriptor
		// write is skipped if the UUIDs do not match or the characteristic lacks that descriptor.
		if (characteristicUUID.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(descriptorUUID);
			if (descriptor != null) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before the first connect or after close(). The list stays empty until service
		// discovery has finished.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}
}
