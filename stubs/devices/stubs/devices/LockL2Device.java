// Stand-in for the level-2 Bluetooth LE padlock that ActivityBleLckL2Communication talks to, on Robolectric's Bluetooth
// shadows. In range it advertises its name to LE scans and classic discovery once a second, accepts GATT connections,
// offers service Constant.LBS_UUID_SERVICE_OK with the write characteristic and a notifying one, and answers each
// 16-byte AES frame (key Constant.AESKEY) from its state: token, battery, unlock and set password (old then new).
// The app closes with the same unlock frame, so an unlock frame locks an open lock again. All work runs on the main looper.
package stubs.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivador.acsysmobile.blelck.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class LockL2Device {
    static final UUID NOTIFY_UUID = UUID.fromString("3c9b0003-7f52-4e1a-b6d4-2e8f5a0c7b19");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public String password = "000000";
    public boolean open = false;
    public int battery = 76;
    public boolean inRange = true;
    public boolean advertisesLe = true;

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private byte[] token;
    private boolean oldPasswordRight;

    public LockL2Device(String name, String address) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(Constant.LBS_UUID_SERVICE_OK, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Constant.LBS_UUID_WRITE_OK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(this::onConnection);
        main.post(this::advertise);
    }

    private void advertise() {
        if (inRange) {
            if (advertisesLe) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    // Every scan callback gets the same signal strength of -60 and an empty scan
                    // record, while a real device's strength is measured by the phone's radio and
                    // changes with distance. Code that reads either value therefore sees the same
                    // result on every scan.
                    scan.onLeScan(device, -60, new byte[0]);
                }
            }
            if (adapter.isDiscovering()) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        main.postDelayed(this::advertise, 1000);
    }

    private void onConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        gatt = newGatt;
        notifying = false;
        token = null;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CLIENT_CONFIG_UUID)) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                byte[] frame = ch.getUuid().equals(Constant.LBS_UUID_WRITE_OK) ? aes(Cipher.DECRYPT_MODE, ch.getValue()) : null;
                app.onCharacteristicWrite(g, ch, status);
                if (frame != null) {
                    byte[] reply = answer(frame);
                    if (reply != null && notifying) {
                        main.postDelayed(() -> send(reply), 100);
                    }
                }
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void send(byte[] reply) {
        notify.setValue(aes(Cipher.ENCRYPT_MODE, reply));
        app.onCharacteristicChanged(gatt, notify);
    }

    /** The reply to one decrypted frame, or null when the lock does not answer it. */
    byte[] answer(byte[] f) {
        if (f[0] == 0x06 && f[1] == 0x01) {
            token = new byte[4];
            new SecureRandom().nextBytes(token);
            return frame(0x06, 0x02, 0x04, token[0], token[1], token[2], token[3]);
        }
        if (f[0] == 0x02 && f[1] == 0x01 && hasToken(f, 4)) {
            return frame(0x02, 0x02, 0x01, battery);
        }
        if (f[0] != 0x05 || !hasToken(f, 9)) {
            return null;
        }
        if (f[1] == 0x01) {
            boolean right = password.equals(text(f));
            if (right) {
                open = !open;
            }
            return frame(0x05, 0x01, 0x01, right ? 0 : 1);
        }
        if (f[1] == 0x03) {
            oldPasswordRight = password.equals(text(f));
            return null;
        }
        if (f[1] == 0x04) {
            boolean right = oldPasswordRight && text(f).matches("\\d{6}");
            if (right) {
                password = text(f);
            }
            oldPasswordRight = false;
            return frame(0x05, 0x04, 0x01, right ? 0 : 1);
        }
        return null;
    }

    private boolean hasToken(byte[] f, int at) {
        return token != null && Arrays.equals(token, Arrays.copyOfRange(f, at, at + 4));
    }

    /** The password of a frame: its length at byte 2, the text from byte 3. */
    private static String text(byte[] f) {
        int length = Math.min(f[2], 6);
        String text = new String(f, 3, length, StandardCharsets.US_ASCII);
        return text.indexOf(0) >= 0 ? "" : text;
    }

    private static byte[] frame(int... bytes) {
        byte[] f = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        return f;
    }

    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Constant.AESKEY, "AES"));
            return data != null && data.length == 16 ? cipher.doFinal(data) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
