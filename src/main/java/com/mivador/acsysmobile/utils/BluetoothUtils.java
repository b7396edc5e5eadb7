/*
 * Static helpers that check for BLE support, get the adapter, and ask the user to turn Bluetooth
 * on.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothUtils {
    public static boolean systemSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothAdapter getBleAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // May return null on a device without Bluetooth.
        return bluetoothManager.getAdapter();
    }
    
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Does nothing if Bluetooth is already on. Otherwise the system prompt's answer comes back to
     * the activity's onActivityResult with REQUEST_ENABLE_BT.
     */
    public static void startBluetooth(BluetoothAdapter adapter, Activity act) {
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }
}
