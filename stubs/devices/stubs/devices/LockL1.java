// Stands in for the level-1 padlock ("LOCCESS") on Robolectric's Bluetooth shadows: found by classic
// discovery, a UART-style GATT service (write 6e400002, notify 6e400003 with its 0x2902 descriptor),
// raw commands (battery, password, admin login, reset) answered from its state, one notification per
// command, through the main looper.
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LockL1 {
    public static final String NAME = "LOCCESS";
    public static final String DEFAULT_PASSWORD = "000000";
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte OK = 0x55, REFUSED = 0x00;

    public final String address;
    public String password;
    public String adminName = "admin", adminPassword = "123456";
    public int battery = 87;
    public boolean open;
    /** Commands in the order received: battery, password, login, reset or unknown. */
    public final List<String> commands = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Object> heardBy = Collections.newSetFromMap(new IdentityHashMap<>());
    private BluetoothAdapter adapter;
    private boolean inRange, admin, notifying;

    public LockL1(String address, String password) {
        this.address = address;
        this.password = password;
    }

    /** Puts the lock in range: it answers discoveries by its name and accepts connections. */
    public LockL1 inRange() {
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::accept);
        inRange = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    advertise(device);
                    main.postDelayed(this, 200);
                }
            }
        });
        return this;
    }

    public void outOfRange() {
        inRange = false;
    }

    /** Each receiver of a running discovery hears the lock once. */
    private void advertise(BluetoothDevice device) {
        if (!adapter.isDiscovering())
            return;
        boolean news = false;
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) && heardBy.add(w))
                news = true;
        }
        if (news) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
            RuntimeEnvironment.getApplication().sendBroadcast(found);
        }
    }

    private void accept(BluetoothGatt gatt) {
        if (!inRange)
            return;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = CCCD.equals(d.getUuid())
                        && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(g, c, status);
                if (!WRITE.equals(c.getUuid()))
                    return;
                byte[] reply = {answer(c.getValue())};
                main.post(() -> {
                    if (inRange && notifying && shadow.isConnected()) {
                        notify.setValue(reply);
                        phone.onCharacteristicChanged(g, notify, reply);
                        phone.onCharacteristicChanged(g, notify);
                    }
                });
            }
        });
        admin = false;
        notifying = false;
        main.postDelayed(() -> {
            if (inRange && !shadow.isConnected() && !shadow.isClosed())
                gatt.connect();
        }, 100);
    }

    private byte answer(byte[] data) {
        if (data.length == 1 && data[0] == 0x01) {
            commands.add("battery");
            return (byte) battery;
        }
        if (data.length == 20) {
            commands.add("login");
            admin = adminName.equals(new String(data, 0, data[9])) && adminPassword.equals(new String(data, 10, data[19]));
            return admin ? OK : REFUSED;
        }
        if (data.length == 9 && data[0] == (byte) 0x88) {
            commands.add("reset");
            if (!admin)
                return REFUSED;
            password = DEFAULT_PASSWORD;
            open = false;
            return OK;
        }
        commands.add("password");
        if (!new String(data).equals(password))
            return REFUSED;
        open = true;
        return OK;
    }
}
