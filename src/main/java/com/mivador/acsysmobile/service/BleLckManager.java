package com.mivador.acsysmobile.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * GATT client for the level-1 lock ("LOCCESS"). connect() ends in onDeviceReady; send(actionId,
 * data) writes one command, reported by onDataSent and answered by one onDataReceived(actionId,
 * reply) (-1 for an unsolicited notification). Callbacks arrive on the main thread.
 */
public class BleLckManager {
    private Context mContext;
    private BleLckCallbacks mCallbacks;

    public BleLckManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(BleLckCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(BluetoothDevice device) {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    public void send(int actionId, byte[] data) {
        throw new UnsupportedOperationException();
    }
}
