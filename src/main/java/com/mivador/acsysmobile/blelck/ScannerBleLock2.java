/*
 * Finds nearby Bluetooth LE devices with the adapter's LE scan and reports matches to a
 * ScannerBleListener. A find method stores a filter and calls startScanning. That method replaces
 * any pending timeout with a new one of SCAN_PERIOD, notifies scan start and starts the scan with
 * one shared LeScanCallback. Each scan result goes through onDeviceDetected, which logs the
 * device, tests the stored filters and sets isFound on a match. stopScanning, run by the timeout
 * or by a caller, stops the scan and reports isFound.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.ParcelUuid;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.utils.Logger;

import java.util.UUID;

/**
 * scanning devices with BLE scan
 *
 */
public class ScannerBleLock2 {


    /**
     * Timeout in milliseconds after which the task posted by startScanning calls stopScanning.
     */
    public static final int SCAN_PERIOD = 15 * 1000; // 15 seconds

    BluetoothAdapter mBluetoothAdapter = null;
    ScannerBleListener mListener = null;
    AActivityBase activity = null;
    Handler mHandler = null;
    /**
     * Created once in the constructor and reused, so stopLeScan gets the same callback object that
     * startLeScan registered.
     */
    BluetoothAdapter.LeScanCallback callback = null;

    String deviceName = null;
    String[] deviceNames = null;
    String deviceAddress = null;
    UUID deviceUUID = null;
    boolean isFound = false;


    public ScannerBleLock2(AActivityBase act, BluetoothAdapter bluetoothAdapter, ScannerBleListener listener, Handler handler) {
        activity = act;
        mBluetoothAdapter = bluetoothAdapter;
        mListener = listener;
        mHandler = handler;

        callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int RSSI, byte[] scanRecord) {
                // send to listener
                if (mListener != null) {
                    // While no listener is set, results are dropped without running the filters or
                    // setting isFound.
                    onDeviceDetected(bluetoothDevice);
                }
            }
        };
    }

    /**
     * events
     */
    public interface ScannerBleListener {
        void onDeviceDetected(BluetoothDevice device);

        void onDeviceScanStart();

        void onDeviceScanEnd(boolean isFound);
    }

    public void startScanning() {
        isFound = false;

        // mHandler and mBluetoothAdapter must be non-null here. Unlike the stop path, this method
        // does not check them. An earlier scan's timeout is dropped first, so it cannot end this
        // one.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanning();
            }
        }, SCAN_PERIOD);    // timeout 15 seconds

        if (mListener != null) mListener.onDeviceScanStart();

        mBluetoothAdapter.startLeScan(callback);
    }


    /**
     * stops the BLE scan and reports the result
     */
    public void stopScanning() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
        }
        if (mListener != null) {
            // Unlike ScannerBleLock, the end is reported whether or not a device matched, so the
            // listener can receive true here.
            mListener.onDeviceScanEnd(isFound);
        }
    }

    public void findDeviceByName(String name) {
        deviceName = name;
        startScanning();
    }

    public void findDeviceByNames(String[] names) {
        deviceNames = names;
        startScanning();
    }

    public void findDeviceByAddress(String address) {
        deviceAddress = address;
        startScanning();
    }

    public void findServiceUUID(UUID uuid) {
        deviceUUID = uuid;
        startScanning();
    }

    public void findDevices() {
        startScanning();
    }

    /**
     * Same matching as the classic scanner: name, address, name list, then service UUID, and
     * accept-all only when no filter is set. The first match calls the listener and returns.
     */
    void onDeviceDetected(BluetoothDevice device) {

        if (device == null) return;

        String deviceName1 = device.getName();
        String deviceAddress1 = device.getAddress();

        if (deviceName1 != null) deviceName1 = deviceName1.trim().toUpperCase();
        if (deviceAddress1 != null) deviceAddress1 = deviceAddress1.trim().toUpperCase();

        // Every scan result is written to the log file, whether or not it matches, including any
        // repeated results for one device.
        Logger.writeToSDFile("onDeviceDetected_Scanner:" + deviceName1 + ":" + deviceAddress1);



        /**
         * check by name
         */
        if (deviceName != null) {
            if (deviceName.toUpperCase().equals(deviceName1)) {
                isFound = true;
                if (mListener != null) mListener.onDeviceDetected(device);
                return;
            }
        }

        /**
         * check by address
         */
        if (deviceAddress != null) {
            if (deviceAddress1 != null && deviceAddress.equals(deviceAddress1)) {
                isFound = true;
                if (mListener != null) mListener.onDeviceDetected(device);
                return;
            }
        }

        /**
         * check by names
         */
        if (deviceNames != null) {
            if (deviceName1 != null) {
                boolean ok = false;
                for (int i = 0; i < deviceNames.length; i++) {
                    // Entries are compared against the upper-cased device name as a prefix or
                    // suffix, so a lower-case entry such as "lck" fails against "LCK-0012".
                    if (deviceNames[i] == null) continue;
                    else if (deviceName1.endsWith(deviceNames[i])) {
                        ok = true;
                        break;
                    }
                    else if (deviceName1.startsWith(deviceNames[i]) ) {
                        ok = true;
                        break;
                    }
                }

                if (ok) {
                    isFound = true;
                    if (mListener != null) mListener.onDeviceDetected(device);
                    return;
                }
            }
        }


        /**
         * check by uuid
         */
        if (deviceUUID != null) {
            String uuid1 = deviceUUID.toString();

            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (int i = 0; i < uuids.length; i++) {
                    String deviceUuid = uuids[i].getUuid().toString();

                    if (uuid1.equals(deviceUuid)) {
                        isFound = true;
                        if (mListener != null) mListener.onDeviceDetected(device);
                        return;
                    }
                }
            }
        }


        /**
         * accept all
         */
        if (deviceAddress == null && deviceName == null && deviceUUID == null && deviceNames == null) {
            // Reached only when no filter has ever been set on this instance.
            isFound = true;
            if (mListener != null) mListener.onDeviceDetected(device);
            return;
        }
    }
    /**
     * Pauses the calling thread; an interrupt ends the pause early and is ignored.
     */
    void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }


}
