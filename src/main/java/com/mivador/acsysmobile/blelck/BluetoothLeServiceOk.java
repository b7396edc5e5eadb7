/*
 * Wraps one BluetoothGatt connection for a bound client. connect opens it, and GATT events are
 * passed to the GattStateCallback from setGattCallback. That callback must be set before connect,
 * because the event handlers call it without a null check. Writes and notification setup go
 * through enqueue, and each write callback calls nextOperation to start the next one.
 * Disconnecting, connecting elsewhere and unbinding all empty the queue.
 */
package com.mivador.acsysmobile.blelck;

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
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bound GATT service for the level-2 lock: like service.bluetooth.BluetoothLeService, plus
 * writes without response and notifications on the lock's characteristics. GATT allows one
 * operation at a time, so descriptor and characteristic writes wait in a queue until the one
 * before is acknowledged.
 */
public class BluetoothLeServiceOk extends Service {

	/**
	 * Descriptor looked up on each characteristic in setCharacteristicNotification; a
	 * characteristic without it only gets the local enable.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private GattStateCallback mGattStateCallback;

	/**
	 * Accessed only inside synchronized methods, because callers and GATT callbacks can run on
	 * different threads.
	 */
	private final LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
	/**
	 * True from the moment a write starts until its write callback arrives.
	 */
	private boolean mOperationPending = false;

	/**
	 * A set descriptor means a descriptor write; otherwise it is a characteristic write with
	 * writeType.
	 */
	private static class GattOperation {
		BluetoothGattCharacteristic characteristic;
		BluetoothGattDescriptor descriptor;
		byte[] value;
		int writeType;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeServiceOk getService() {
			return BluetoothLeServiceOk.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mGattStateCallback.deviceConnect();
				// Service discovery starts right after connecting; its result arrives in
				// onServicesDiscovered.
				Logger.writeToSDFile("Attempting to start service discovery:" + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Queued writes are dropped on disconnect so they never reach a later connection.
				clearOperations();
				mGattStateCallback.deviceDisconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mGattStateCallback.discoveredService();
			} else {
				Logger.writeToSDFile("onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Every characteristic write callback, success or failure, moves the queue on.
				mGattStateCallback.successfulWrite();
			} else {
				mGattStateCallback.failedWrite();
			}
			nextOperation();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The descriptor write status is only logged; the queue moves on whatever the status.
			Logger.writeToSDFile("onDescriptorWrite status:" + status);
			nextOperation();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mGattStateCallback.characteristicChanged(characteristic);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * ActivityBleLckL2Communication asks the service to bind itself with the screen's own
	 * connection; the screen's binding already holds the service, so no second binding is made.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the GATT and empties the queue, so the next client has to connect
		// again.
		close();
		return super.onUnbind(intent);
	}

	public void setGattCallback(GattStateCallback callback) {
		mGattStateCallback = callback;
	}

	public boolean initialize() {
		// The manager is fetched once and the adapter on every call; connect returns false until
		// this has succeeded.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Starts a connection; a second call for the address already connecting or connected keeps
	 * that connection.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// The same address with a live GATT returns true without reconnecting.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return true;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// Any previous connection is closed and its queue dropped before connecting; autoConnect
		// false asks for a direct connection.
		close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	private void close() {
		// The queue is cleared even when no GATT is open.
		clearOperations();
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null when not connected; the list is filled only after onServicesDiscovered has reported
		// success.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	/**
	 * Enables notifications on the phone and, for a notifying characteristic, on the device
	 * through its client configuration descriptor.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// The local enable takes effect at once, while the descriptor write waits its turn in the
		// queue.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			GattOperation operation = new GattOperation();
			operation.descriptor = descriptor;
			operation.value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			enqueue(operation);
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
		return write(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	public boolean writeCharacteristicNoReply(BluetoothGattCharacteristic characteristic, byte[] data) {
		return write(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}

	private boolean write(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
		// Returns true once the write is queued, not once it is written; the outcome arrives later
		// as successfulWrite or failedWrite.
		if (mBluetoothGatt == null || characteristic == null || data == null) {
			return false;
		}
		Logger.writeComm("A=>" + Logger.getByteValue(data));
		GattOperation operation = new GattOperation();
		operation.characteristic = characteristic;
		operation.value = data;
		operation.writeType = writeType;
		enqueue(operation);
		return true;
	}

	private synchronized void enqueue(GattOperation operation) {
		mOperations.add(operation);
		// When no operation is in progress, the new one starts at once.
		if (!mOperationPending) {
			nextOperation();
		}
	}

	private synchronized void clearOperations() {
		mOperations.clear();
		mOperationPending = false;
	}

	/** Starts the next queued operation; one that cannot start is dropped. */
	private synchronized void nextOperation() {
		// Called after an acknowledgement, so the pending flag is reset first. An operation that
		// fails to start is dropped and the next one is tried: for queue [A, B], a refused A is
		// discarded and B starts. The loop stops once a write starts, the queue is empty or the
		// GATT is gone.
		mOperationPending = false;
		while (!mOperationPending && !mOperations.isEmpty() && mBluetoothGatt != null) {
			GattOperation operation = mOperations.poll();
			mOperationPending = true;
			boolean started;
			if (operation.descriptor != null) {
				operation.descriptor.setValue(operation.value);
				started = mBluetoothGatt.writeDescriptor(operation.descriptor);
			} else {
				operation.characteristic.setValue(operation.value);
				operation.characteristic.setWriteType(operation.writeType);
				started = mBluetoothGatt.writeCharacteristic(operation.characteristic);
			}
			if (!started) {
				Logger.writeToSDFile("GATT operation not started");
				mOperationPending = false;
			}
		}
	}
}
