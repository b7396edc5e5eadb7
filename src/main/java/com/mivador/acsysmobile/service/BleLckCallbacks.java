/*
 * Listener that a level-1 lock connection reports to. It covers each connection state step, link
 * loss, service discovery and readiness, battery level, bonding, errors, unsupported devices, and
 * data sent or received tagged with an action id.
 */
package com.mivador.acsysmobile.service;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a level-1 lock connection made by BleLckManager, delivered on the main thread.
 */
public interface BleLckCallbacks {
    void onDeviceConnecting(BluetoothDevice device);
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceDisconnecting(BluetoothDevice device);
    void onDeviceDisconnected(BluetoothDevice device);
    void onLinklossOccur(BluetoothDevice device);
    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);
    void onDeviceReady(BluetoothDevice device);
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);
    void onBatteryValueReceived(BluetoothDevice device, int value);
    void onBondingRequired(BluetoothDevice device);
    void onBonded(BluetoothDevice device);
    void onError(BluetoothDevice device, String message, int errorCode);
    void onDeviceNotSupported(BluetoothDevice device);
    void onDataSent(int actionId, byte[] data);
    void onDataReceived(int actionId, byte[] data);
}
