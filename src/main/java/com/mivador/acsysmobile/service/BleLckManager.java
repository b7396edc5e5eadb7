/*
 * Drives one GATT connection to a lock and turns the asynchronous Bluetooth callbacks into a fixed
 * sequence for the caller. connect() opens the link, the STATE_CONNECTED event starts service
 * discovery, discovery finds the write and notify characteristics and enables notifications, and
 * the completed descriptor write signals readiness. send() stores the action id before writing, so
 * the write report and the next notification can both carry it. The notification then resets the
 * id to -1. mGatt, mWrite and mActionId are shared between the caller's thread and the GATT binder
 * thread. Every report from a GATT callback is posted to the main thread, and setGattCallbacks
 * must be called before connect().
 */
package com.mivador.acsysmobile.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * GATT client for the level-1 lock ("LOCCESS"). connect() ends in onDeviceReady; send(actionId,
 * data) writes one command to BleLckService.UUID_UNLOCK, reported by onDataSent and answered by
 * one onDataReceived(actionId, reply) (-1 for an unsolicited notification). Callbacks arrive on
 * the main thread.
 */
public class BleLckManager {
    /**
     * Replies from the lock arrive as notifications on this characteristic. Discovery reports the
     * device as not supported unless it carries the UUID_DESC descriptor.
     */
    public final static UUID UUID_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private Context mContext;
    private BleLckCallbacks mCallbacks;
    /**
     * Bound to the main looper, so every report posted from the GATT binder thread reaches the
     * listener on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    /**
     * Current connection, or null when there is none. State events from any other BluetoothGatt
     * object are ignored, so events from a connection already closed by disconnect() are dropped.
     */
    private BluetoothGatt mGatt;
    /**
     * Set during service discovery and null until then; send() refuses to write while it is null.
     */
    private BluetoothGattCharacteristic mWrite;
    /**
     * Id of the last command sent, or -1. Each notification reports it once and resets it, so a
     * second notification without a new send reports -1.
     */
    private int mActionId = -1;

    public BleLckManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(BleLckCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * autoConnect is false, so this makes one direct connection attempt. onDeviceConnecting runs
     * synchronously on the caller's thread before connectGatt.
     */
    public void connect(BluetoothDevice device) {
        mDevice = device;
        mCallbacks.onDeviceConnecting(device);
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Clearing mGatt first makes the later STATE_DISCONNECTED event fail the gatt != mGatt check,
     * so no link loss is reported for a requested disconnect. A second call returns early. The
     * callbacks here run on the calling thread.
     */
    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt == null)
            return;
        mCallbacks.onDeviceDisconnecting(mDevice);
        gatt.disconnect();
        gatt.close();
        mCallbacks.onDeviceDisconnected(mDevice);
    }

    /**
     * Not connected or not yet discovered gives error code 0. The id is stored before the write so
     * that both write and notification callbacks see it. When writeCharacteristic returns false,
     * the id is used as the error code and mActionId stays set.
     */
    public void send(int actionId, byte[] data) {
        if (mGatt == null || mWrite == null) {
            mCallbacks.onError(mDevice, "Not connected", 0);
            return;
        }
        mActionId = actionId;
        mWrite.setValue(data);
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite follows the
        // peer's acknowledgement.
        mWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!mGatt.writeCharacteristic(mWrite)) {
            mCallbacks.onError(mDevice, "Write failed", actionId);
        }
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt)
                return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onDeviceConnected(mDevice);
                    }
                });
                // Discovery starts at once on the binder thread, while onDeviceConnected is only
                // posted, so the two can overlap.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // An unrequested drop lands here because disconnect() would already have cleared
                // mGatt. The connection is closed and reported as link loss followed by
                // disconnected.
                mGatt = null;
                gatt.close();
                post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onLinklossOccur(mDevice);
                        mCallbacks.onDeviceDisconnected(mDevice);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A missing service, write characteristic, notify characteristic or notify descriptor
            // reports onDeviceNotSupported and returns. In that case the connection stays open and
            // notifications are not enabled.
            BluetoothGattService service = gatt.getService(BleLckService.UUID_SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID_NOTIFY);
            mWrite = service == null ? null : service.getCharacteristic(BleLckService.UUID_UNLOCK);
            if (mWrite == null || notify == null || notify.getDescriptor(BleLckService.UUID_DESC) == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onDeviceNotSupported(mDevice);
                    }
                });
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onServicesDiscovered(mDevice, false);
                }
            });
            // setCharacteristicNotification only enables delivery on this side. Writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor is what makes the peripheral send
            // notifications.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(BleLckService.UUID_DESC);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        // The only descriptor write this class issues is the notification enable, so this always
        // reports ready, whatever the status.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onDeviceReady(mDevice);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // The id and value are read on the binder thread before posting, so a later send()
            // cannot change what this report carries. A failed status is passed as the error code.
            final int actionId = mActionId;
            final byte[] data = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        mCallbacks.onDataSent(actionId, data);
                    else
                        mCallbacks.onError(mDevice, "Write failed", status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final int actionId = mActionId;
            // The clone keeps the reported bytes fixed even if the characteristic's value changes
            // before the posted runnable runs.
            final byte[] data = characteristic.getValue().clone();
            mActionId = -1;
            post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onDataReceived(actionId, data);
                }
            });
        }
    };
}
