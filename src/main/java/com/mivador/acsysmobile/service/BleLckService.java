package com.mivador.acsysmobile.service;

import android.content.Context;
import android.os.Handler;

import com.mivador.acsysmobile.AActivityBase;

import java.util.UUID;

/**
 * One command to a lock: initService connects to the address, writes the setData bytes to the
 * action characteristic and reports the notified reply (getCmdBackData) to the listener.
 */
public class BleLckService {
    public interface BleLckListener {
        void onDeviceConnected();
        void onSendCommand();
        void onReceiveCommand();
    }

    public final static UUID UUID_UNLOCK = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    Context mContext = null;
    AActivityBase mActivity = null;
    Handler mHandler = null;
    BleLckListener mListener = null;
    private byte[] input = null;
    private byte[] cmdBackData;

    public BleLckService(Context context, AActivityBase activity, Handler h) {
        mContext = context;
        mActivity = activity;
        mHandler = h;
    }

    public void setData(byte[] data) {
        input = data;
    }

    public void setListener(BleLckListener listener) {
        mListener = listener;
    }

    public void initService(String address, UUID actionUUID) {
        throw new UnsupportedOperationException();
    }

    /** Safe before any connect. */
    public void disconnectBLE() {
        throw new UnsupportedOperationException();
    }

    public byte[] getCmdBackData() {
        return cmdBackData;
    }
}
