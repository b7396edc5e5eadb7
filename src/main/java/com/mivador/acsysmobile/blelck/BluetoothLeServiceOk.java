package com.mivador.acsysmobile.blelck;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;

import java.util.List;

/**
 * Bound GATT service for the level-2 lock: like service.bluetooth.BluetoothLeService, plus
 * writes without response and notifications on the lock's characteristics.
 */
public class BluetoothLeServiceOk extends Service {

	private GattStateCallback mGattStateCallback;

	public class LocalBinder extends Binder {
		public BluetoothLeServiceOk getService() {
			return BluetoothLeServiceOk.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		throw new UnsupportedOperationException();
	}

	public void setGattCallback(GattStateCallback callback) {
		mGattStateCallback = callback;
	}

	public boolean initialize() {
		throw new UnsupportedOperationException();
	}

	public boolean connect(String address) {
		throw new UnsupportedOperationException();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		throw new UnsupportedOperationException();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		throw new UnsupportedOperationException();
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
		throw new UnsupportedOperationException();
	}

	public boolean writeCharacteristicNoReply(BluetoothGattCharacteristic characteristic, byte[] data) {
		throw new UnsupportedOperationException();
	}
}
