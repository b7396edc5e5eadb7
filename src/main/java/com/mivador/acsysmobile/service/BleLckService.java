/*
 * Runs one command exchange with a lock through the bound BluetoothLeService. The expected order
 * is setListener, setData, then initService(address, actionUUID). initService binds the service,
 * schedules up to five connection attempts and schedules a full teardown at 18 s. When discovery
 * completes, the GattStateCallback maps the characteristics of UUID_SERVICE, enables their
 * notifications, picks the one named by mActionUUID and starts sendData with the stored input.
 * sendData retries on mHandler until a write is issued or five attempts are used. A successful
 * write reports onSendCommand, and each notified reply is stored for getCmdBackData and reported
 * through onReceiveCommand.
 */
package com.mivador.acsysmobile.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.bluetooth.BluetoothLeService;
import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One command to a lock: initService binds BluetoothLeService, connects to the address, writes the
 * setData bytes to the action characteristic and reports the notified reply (getCmdBackData).
 */
public class BleLckService {
    /**
     * onDeviceConnected fires after discovery, onSendCommand after a successful write,
     * onSendCommandFailed when the attempts run out (a no-op by default) and onReceiveCommand when
     * a reply with data arrives.
     */
    public interface BleLckListener {
        void onDeviceConnected();
        void onSendCommand();
        default void onSendCommandFailed() {
        }
        void onReceiveCommand();
    }

    /**
     * While this is null, every listener event is dropped.
     */
    BleLckListener mListener = null;

    Context mContext = null;
    AActivityBase mActivity = null;
    /**
     * Every timer and retry is posted here. disconnectBLE removes all callbacks and messages from
     * this handler, including any the caller posted.
     */
    Handler mHandler = null;

    public static final String TAG = "MivadorBleLck";
    public final static UUID UUID_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Client Characteristic Configuration descriptor; notifications are enabled by writing to it.
     */
    public final static UUID UUID_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_UNLOCK = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set once the bind completes and null before that. Connection attempts are skipped while it
     * is null.
     */
    private BluetoothLeService mBluetoothLeService;

    GattStateCallback stateCallback = null;
    ServiceConnection mServiceConnection = null;
    String mDeviceAddress = null;
    UUID mActionUUID = null;
    /**
     * Rebuilt on each discovery and keyed by characteristic UUID.
     */
    private Map<UUID, BluetoothGattCharacteristic> mGattCharacteristics;

    /**
     * During discovery this briefly holds the last notify characteristic, then it is replaced by
     * the mActionUUID lookup. It is null when the service lacks that characteristic, and sendData
     * then runs out of attempts.
     */
    private BluetoothGattCharacteristic mBluetoothLeCharacteristics;

    /**
     * Halved to 5 as the bound for both connection attempts and write attempts.
     */
    static final int MAX_RETRY_COUNT = 10;
    static final int MAX_RETRY_INTERVAL = 1000;

    /**
     * Each flag is 0 for unknown, 1 for success and -1 for failure. deviceConnected decides
     * whether a scheduled connection attempt still runs.
     */
    int deviceConnected = 0;
    int readFlag = 0;
    int writeFlag = 0;
    /**
     * Last reply, replaced by each notification; null until the first one.
     */
    private byte[] cmdBackData;

    public BleLckService(Context context, AActivityBase activity, Handler h) {
        mContext = context;
        mActivity = activity;
        mHandler = h;

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires BluetoothLeService's LocalBinder, which comes from a binding
                // in the same process.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothLeService = null;
            }
        };

        stateCallback = new GattStateCallback() {
            @Override
            public void deviceConnect() {
                deviceConnected = 1;
            }

            @Override
            public void deviceDisconnect() {
                deviceConnected = -1;
            }

            @Override
            public void successfulRead(BluetoothGattCharacteristic characteristic) {
                readFlag = 1;
                Logger.writeToSDFile("Read >> Success");

                byte[] buffer = characteristic.getValue();
                if (buffer != null) {
                    Logger.writeToSDFile("Read::" + new String(buffer));
                }
            }

            @Override
            public void failedRead() {
                readFlag = -1;
                Logger.writeToSDFile("Read >> Failed");
            }

            @Override
            public void successfulWrite() {
                writeFlag = 1;
                // Removes any sendRunnable still pending, so the completed write is not repeated.
                clearHandler();
                if (mListener != null) {
                    mListener.onSendCommand();
                }
            }

            @Override
            public void failedWrite() {
                writeFlag = -1;
                // A failed write uses the same attempt budget as sendData.
                resendData();
            }

            @Override
            public void discoveredService() {
                // This runs after discovery, so the service must already be bound.
                List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
                // Loops through available GATT Services.
                mGattCharacteristics = new HashMap<>();
                for (BluetoothGattService gattService : gattServices) {

                    if (gattService.getUuid().equals(UUID_SERVICE)) {
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            mGattCharacteristics.put(gattCharacteristic.getUuid(), gattCharacteristic);


                            boolean notifyFlag = false;
                            int prop = gattCharacteristic.getProperties();
                            // Every characteristic of the service with the notify property gets
                            // its notifications enabled through the UUID_DESC descriptor.
                            if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                mBluetoothLeService.setCharacteristicNotificationExt(
                                        gattCharacteristic, true, gattCharacteristic.getUuid(), UUID_DESC);

                                mBluetoothLeCharacteristics = gattCharacteristic;

                                notifyFlag = true;
                            }

                            if (notifyFlag) {
                                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                                for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                                    if (gattDescriptor.getUuid().equals(UUID_DESC)) {
                                        Logger.writeToSDFile("Descriptors UUID:" + gattDescriptor.getUuid());
                                    }
                                }
                            }

                        }
                    }
                }

                mBluetoothLeCharacteristics = mGattCharacteristics.get(mActionUUID);
                if (mListener != null) {
                    mListener.onDeviceConnected();
                }
                // Sends the bytes given to setData. When they are null, sendData schedules nothing
                // and no write happens.
                sendData(input);
            }

            @Override
            public void characteristicChanged(BluetoothGattCharacteristic characteristic) {

                // The value is stored without a copy. A non-null empty array is still reported.
                cmdBackData = characteristic.getValue();
                if(cmdBackData != null){
                    onNotifyData();
                }
            }
        };
    }

    /**
     * Must be called before discovery completes, because discoveredService reads input at that
     * point.
     */
    public void setData(byte[] data) {
        input = data;
    }

    public void setListener(BleLckListener listener) {
        mListener = listener;
    }

    /**
     * When BLE is unsupported or there is no adapter, it shows a toast and returns without binding
     * or scheduling.
     */
    public void initService(String address, UUID actionUUID) {
        mDeviceAddress = address;
        mActionUUID = actionUUID;
        Logger.writeToSDFile("InitCommunication");
        mBluetoothAdapter = BluetoothUtils.getBleAdapter(mContext);
        if (!BluetoothUtils.systemSupportBle(mContext)) {
            Toast.makeText(mContext, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBluetoothAdapter == null) {
            Toast.makeText (mContext, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        resetFlag();

        // For i = 1 to 5, attempts run at 3000, 6000, 9000, 12000 and 15000 ms. Each one connects
        // only if the service is bound and deviceConnected is not 1, so a disconnect (-1) lets
        // later attempts reconnect.
        for (int i = 1; i <= MAX_RETRY_COUNT/2; i++) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothLeService != null && deviceConnected != 1) {
                        mBluetoothLeService.setGattCallback(stateCallback);
                        mBluetoothLeService.connect(mDeviceAddress);
                    }
                }
            }, 3000 * i);
        }

        // At 18000 ms, after the last attempt, the session is torn down whatever the outcome, and
        // any pending retries are cancelled.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnectBLE();
            }
        }, 18000);
    }

    /**
     * On Android, unbinding a connection that is not bound throws IllegalArgumentException. The
     * catch makes repeated calls silent.
     */
    public void unBindService() {
        try {
            if (mActivity != null && mServiceConnection != null) {
                mActivity.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
        }
    }

    void resetFlag() {
        readFlag = 0;
        writeFlag = 0;
        deviceConnected = 0;
    }

    /**
     * The bytes to write. setData fills it and sendData replaces it.
     */
    byte[] input = null;
    Runnable sendRunnable = null;
    /**
     * Counts sendRunnable runs, including those triggered by resendData.
     */
    int sendCount = 0;
    /**
     * The first attempt runs at 1000 ms and each not-ready attempt reschedules after 1000 ms. On
     * run 5 the check 5 < 5 fails, so onSendCommandFailed comes at about 5000 ms. Once a write is
     * issued, the outcome arrives through successfulWrite or failedWrite.
     */
    public void sendData(byte[] data) {
        input = null;
        if (data != null) {
            input = data;
            writeFlag = 0;

            sendCount = 0;
            sendRunnable = new Runnable() {
                @Override
                public void run() {
                    sendCount++;
                    Logger.writeToSDFile("Runnable::" + sendCount);
                    if (mBluetoothLeService != null && input != null && mBluetoothLeCharacteristics != null) {
                        mBluetoothLeService.writeCharacteristic(mBluetoothLeCharacteristics, input);
                    } else {
                        if (sendCount < MAX_RETRY_COUNT/2) {
                            if (mHandler != null && sendRunnable != null) {
                                mHandler.postDelayed(sendRunnable, MAX_RETRY_INTERVAL);
                            }
                        } else {
                            clearHandler();
                            if (mListener != null) {
                                mListener.onSendCommandFailed();
                            }
                        }
                    }
                }
            };

            mHandler.postDelayed(sendRunnable, MAX_RETRY_INTERVAL);
        }
    }

    /**
     * After a failed write, it retries in 3000 ms while fewer than 5 runs have been used.
     * Otherwise it reports failure.
     */
    void resendData() {
        if (sendCount < MAX_RETRY_COUNT/2) {
            if (mHandler != null && sendRunnable != null) {
                mHandler.postDelayed(sendRunnable, 3000);
            }
        } else {
            if (mListener != null) {
                mListener.onSendCommandFailed();
            }
        }
    }

    void clearHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(sendRunnable);
        }
    }

    /**
     * Unbinding does not clear mBluetoothLeService, so the step 500 + 1000 ms later still
     * disconnects and closes the GATT. Clearing the handler first cancels pending connection and
     * send attempts.
     */
    public void disconnectBLE() {
        unBindService();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.disconnect();
                                mBluetoothLeService.close();
                            }
                        }
                    }, 1000);
                }
            }, 500);
        }
    }

    /**
     * Returns the stored array itself, or null before any reply arrives.
     */
    public byte[] getCmdBackData() {
        return cmdBackData;
    }

    /**
     * The reply is logged as hex before the listener is told, and the listener then reads it
     * through getCmdBackData.
     */
    public void onNotifyData(){
        Logger.writeToSDFile("K=>" + Logger.getByteValue(cmdBackData));
        UtilsHelper.printHexString(BleLckService.TAG, "FROM KEY:", cmdBackData);

        if (mListener != null) {
            mListener.onReceiveCommand();
        }
    }
}
