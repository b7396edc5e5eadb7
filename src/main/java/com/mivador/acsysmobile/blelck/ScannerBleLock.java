/*
 * Finds a nearby Bluetooth device through classic discovery and reports matches to a
 * ScannerBleListener. A find method stores a filter and calls startScanning. That method cancels
 * any running discovery, re-registers the PairingRequest receiver on the activity, starts
 * discovery and posts a 15 second timeout. Each ACTION_FOUND broadcast goes through
 * onDeviceDetected, which tests the stored filters and sets isFound on a match. Filter fields are
 * never cleared, so filters from earlier find calls stay active in later scans.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import com.mivador.acsysmobile.AActivityBase;

import java.util.UUID;

public class ScannerBleLock {


    BluetoothAdapter mBluetoothAdapter = null;
    ScannerBleListener mListener = null;
    AActivityBase activity = null;
    /**
     * Runs the scan timeout; when null, no timeout is posted and a scan ends only through an
     * explicit stopScanning call.
     */
    Handler mHandler = null;

    String deviceName = null;
    String[] deviceNames = null;
    String deviceAddress = null;
    UUID deviceUUID = null;

    IntentFilter filter = null;
    PairingRequest request = null;
    /**
     * Set by any filter match and reset by startScanning; stopScanning reads it to decide whether
     * to report the end.
     */
    boolean isFound = false;



    public ScannerBleLock(AActivityBase act, BluetoothAdapter bluetoothAdapter, ScannerBleListener listener, Handler handler) {
        activity = act;
        mBluetoothAdapter = bluetoothAdapter;
        mListener = listener;
        mHandler = handler;
    }

    void registerListener() {
        try {
            /** intialize IntentFilter object for bluetooth action */
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            /** register BroadcastReceiver */
            request = new PairingRequest();
            if (request != null && filter != null) {
                activity.registerReceiver(request, filter);
            }
        } catch (Exception ex) {
        }
    }

    void deregisterListener() {
        try {
            if (request != null) {
                // Any exception from unregistering, such as for a receiver not currently
                // registered, is ignored, so this can run before the first registration.
                activity.unregisterReceiver(request);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * events
     */
    public interface ScannerBleListener {
        void onDeviceDetected(BluetoothDevice device);
        void onDeviceScanStart();
        void onDeviceScanEnd(boolean isFound);
    }


    /**
     * receives bluetooth discovery broadcasts
     */
    public class PairingRequest extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Start and finish broadcasts are received but ignored; the scan ends through the
            // handler timeout or a stopScanning call, not when discovery finishes.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {          // When discovery has started
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {  // When discovery has completed

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {       // Discovery has found a device. Get the BluetoothDevice object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // send to listener
                onDeviceDetected(device);
            }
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
     * Tries the name, address, name list and service UUID filters in that order, and the first
     * match calls the listener and returns. A device that matches no set filter is dropped with no
     * callback. The device name and address are trimmed and upper-cased, so the stored address and
     * each name-list entry must already be upper case to match.
     */
    void onDeviceDetected(BluetoothDevice device) {

        if (device == null) return;

        String deviceName1 = device.getName();
        String deviceAddress1 = device.getAddress();

        if (deviceName1 != null) deviceName1 = deviceName1.trim().toUpperCase();
        if (deviceAddress1 != null) deviceAddress1 = deviceAddress1.trim().toUpperCase();



        /**
         * check by name
         */
        if (deviceName != null) {
            // Only the stored name is upper-cased here: a stored "Lock1" and a device advertising
            // " lock1 " both become "LOCK1" and match.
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
                // An entry matches as a prefix or a suffix: "LCK" matches both "LCK-0012" and
                // "DOOR-LCK". Null entries are skipped.
                for (int i = 0; i < deviceNames.length; i++) {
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

            // getUuids can return null when the device's services are not known yet, and then the
            // UUID filter cannot match.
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
     * Blocks the calling thread for about two seconds in total through the two sleep calls.
     * Removing all handler callbacks drops the timeout of an earlier scan, and also any other
     * message pending on the same handler.
     */
    void startScanning() {
        isFound = false;

        deregisterListener();
        sleep(1000);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        registerListener();
        sleep(1000);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }

        isFound = false;

        if (mListener != null) mListener.onDeviceScanStart();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                }
            }, 15 * 1000);    // timeout 15 seconds
        }
    }

    /**
     * stops discovery; reports the end only when nothing was found
     */
    public void stopScanning() {

        deregisterListener();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        if (mListener != null) {
            if (!isFound) {
                // Only a scan with no match reports its end, so onDeviceScanEnd always receives
                // false; after a match, the listener hears nothing here.
                mListener.onDeviceScanEnd(isFound);
            }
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
