/*
 * Listener through which BluetoothLeService reports connection changes, service discovery, and the
 * success or failure of each GATT read, write and notification.
 */
package com.mivador.acsysmobile.service.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattStateCallback {

	public void deviceConnect();
	public void deviceDisconnect();
	public void discoveredService();
	public void successfulWrite();
	public void successfulRead(BluetoothGattCharacteristic characteristic);
	public void characteristicChanged(BluetoothGattCharacteristic characteristic);
	public void failedWrite();
	public void failedRead();
	

}
