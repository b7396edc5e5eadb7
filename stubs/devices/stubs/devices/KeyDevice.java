// Stand-in for the electronic key ("AKBLE") of ActivityBleScan / ActivityBleConnect: found by classic discovery,
// offers the GATT service of GattAttributes (write characteristic, notify characteristic with its CCCD) and
// answers each written 20-byte frame from its own state (clock, battery, codes, access log), on Robolectric's shadows.
// Events and replies reach the app through the main looper, never inside the call that wrote.
package stubs.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivador.acsysmobile.service.bluetooth.GattAttributes;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class KeyDevice {
    private static final LocalDateTime Y2000 = LocalDateTime.of(2000, 1, 1, 0, 0);

    public final String address;
    public final List<String> codes = new ArrayList<>();
    public int battery = 76;
    public int wrongCodes;
    /** false: out of range, nothing reaches the phone. */
    public boolean inRange = true;
    /** A frame (command << 8 | sub, e.g. 0xA302 the key battery request) answered only slowBy ms late. */
    public int slowFrame;
    public long slowBy;
    /** An END frame reached the key. */
    public boolean ended;
    private final byte[] systemPassword;
    private final byte[] keySysCode;
    private final byte[] log = new byte[9008];
    private int records;
    private LocalDateTime clock = LocalDateTime.of(2001, 1, 1, 0, 0);
    private long clockSetAt = System.currentTimeMillis();
    private boolean authenticated;
    private byte[] appNonce = new byte[4];
    private final byte[] keyNonce = new byte[4];
    private byte[] lastStatus = new byte[16];
    private String pendingCode;
    private String errorWord;
    /** Replies still to carry the error word. */
    public int errorsLeft;
    private final Handler main = new Handler(Looper.getMainLooper());

    private KeyDevice(String address, byte[] systemPassword, byte[] keySysCode) {
        this.address = address;
        this.systemPassword = systemPassword;
        this.keySysCode = keySysCode;
        Arrays.fill(log, (byte) 0xFF);
        writeChecksums();
    }

    /** Switches the phone's Bluetooth on and puts the key, with its system's secrets, in its range. */
    public static KeyDevice install(String address, String systemPassword, String keySysCode) {
        KeyDevice key = new KeyDevice(address, systemPassword.getBytes(StandardCharsets.US_ASCII),
                keySysCode.getBytes(StandardCharsets.US_ASCII));
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("AKBLE");
        shadowOf(device).setGattConnectionInterceptor(key::onNewGatt);
        key.advertise(adapter, device);
        return key;
    }

    /** The next replies carry the error word (e.g. "KEY_ERR") instead of an answer. */
    public void failWith(String word, int times) {
        errorWord = word;
        errorsLeft = times;
    }

    /** Records an access in the key's log (at most 1000 records of 9 bytes). */
    public void logAccess(LocalDateTime at, int lock, int result) {
        long seconds = ChronoUnit.SECONDS.between(Y2000, at);
        byte[] record = {(byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds,
                (byte) (lock >> 16), (byte) (lock >> 8), (byte) lock, (byte) result, (byte) (records + 1)};
        System.arraycopy(record, 0, log, 9 * records++, 9);
        writeChecksums();
    }

    /** The key's clock now. */
    public LocalDateTime clock() {
        return clock.plus(System.currentTimeMillis() - clockSetAt, ChronoUnit.MILLIS);
    }

    /** Answers a discovery in progress, once a second, as a device in inquiry scan does. */
    private void advertise(BluetoothAdapter adapter, BluetoothDevice device) {
        main.postDelayed(() -> {
            if (inRange && adapter.isDiscovering()) {
                // Android's ACTION_FOUND always carries EXTRA_CLASS as well; this broadcast sends
                // only the device and its name, so a receiver reading the class gets null here.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, "AKBLE"));
            }
            advertise(adapter, device);
        }, 1000);
    }

    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(GattAttributes.MIVADOR_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattAttributes.MIVADOR_READ_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(GattAttributes.MIVADOR_READ_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattAttributes.MIVADOR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Air(app, notify));
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** The radio between phone and key: the shadow's GATT calls arrive here and go on to the app later. */
    private class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Air(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        private void later(Runnable event) {
            later(event, 0);
        }

        private void later(Runnable event, long delay) {
            // Out of range, events are dropped and no disconnect follows, whereas on Android a
            // lost link is reported through onConnectionStateChange as STATE_DISCONNECTED.
            if (inRange) {
                main.postDelayed(event, delay);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                authenticated = false;
            }
            // Android by default runs BluetoothGattCallback methods on a binder thread; here every
            // one runs on the main looper.
            later(() -> app.onConnectionStateChange(gatt, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            if (!inRange) {
                return;
            }
            byte[] frame = written.getValue().clone();
            later(() -> app.onCharacteristicWrite(gatt, written, status));
            later(() -> {
                byte[] reply = answer(frame);
                if (reply != null) {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(gatt, notify);
                }
            }, ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF) == slowFrame ? slowBy : 0);
        }
    }

    /** The key's answer to one frame from the phone, or null (confirm frames get none). */
    public byte[] answer(byte[] frame) {
        if (frame.length != 20 || frame[0] != (byte) 0xAA || frame[19] != xor(frame)) {
            return null;
        }
        int command = frame[1] & 0xFF;
        int sub = frame[2];
        boolean confirm = command == 0xA4 || command == 0xA6 || command == 0xA8;
        if (errorsLeft > 0 && !confirm && command != 0xA9) {
            errorsLeft--;
            return reply(command, 'E', errorWord.getBytes(StandardCharsets.US_ASCII));
        }
        if (command == 0xA1 && sub == 1) {
            authenticated = false;
            appNonce = Arrays.copyOfRange(frame, 4, 8);
            new SecureRandom().nextBytes(keyNonce);
            return reply(command, 'R', concat(keyNonce, proof(systemPassword, appNonce)));
        }
        if (command == 0xA1) {
            authenticated = Arrays.equals(proof(keySysCode, keyNonce), Arrays.copyOfRange(frame, 3, 7));
            return authenticated ? reply(command, 'R', "OK".getBytes(StandardCharsets.US_ASCII)) : error("HANDERR");
        }
        if (command == 0xA9) {
            ended = true;
            authenticated = false;
            return reply(command, 'R', null);
        }
        if (!authenticated) {
            return confirm ? null : error("HANDERR");
        }
        switch (command) {
            case 0xA2:
                if (sub == 2) {
                    clock = LocalDateTime.of(2000 + frame[3], frame[4], frame[5], frame[6], frame[7], frame[8]);
                    clockSetAt = System.currentTimeMillis();
                }
                LocalDateTime now = clock();
                return reply(command, 'R', new byte[]{(byte) (now.getYear() % 100), (byte) now.getMonthValue(),
                        (byte) now.getDayOfMonth(), (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond()});
            case 0xA3:
                return sub == 1 ? reply(command, 'R', new byte[]{(byte) battery}) : status(command, "ACK");
            case 0xA5:
                int counter = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
                if (counter < 0x0E || counter > 0x0472 || counter % 2 != 0) {
                    return error("LOGSERR");
                }
                int index = (counter - 0x0E) / 2;
                return reply(command, 'R', Arrays.copyOfRange(log, index * 16, index * 16 + 16));
            case 0xA7:
                int length = frame[3];
                pendingCode = new String(frame, 4, Math.min(length, 15), StandardCharsets.US_ASCII);
                return status(command, wrongCodes < 3 && length >= 10 ? "ACK" : "NAK");
            case 0xA8:
                if (pendingCode != null && Arrays.equals(lastStatus, Arrays.copyOfRange(frame, 3, 19))) {
                    codes.add(pendingCode);
                }
                pendingCode = null;
                return null;
            case 0xAB:
                codes.clear();
                return reply(command, 'R', "ACK".getBytes(StandardCharsets.US_ASCII));
            default:
                return confirm ? null : error("CODEERR");
        }
    }

    /** Key status: [3..5] ACK/NAK, [6] wrong-code count, [7] battery, [8] codes held. */
    private byte[] status(int command, String result) {
        byte[] data = concat(result.getBytes(StandardCharsets.US_ASCII),
                new byte[]{(byte) wrongCodes, (byte) battery, (byte) codes.size()});
        byte[] reply = reply(command, 'R', data);
        lastStatus = Arrays.copyOfRange(reply, 3, 19);
        return reply;
    }

    private byte[] error(String word) {
        return reply(0, 'E', word.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] reply(int command, char state, byte[] data) {
        byte[] reply = new byte[20];
        reply[0] = 0x55;
        reply[1] = (byte) command;
        reply[2] = (byte) state;
        if (data != null) {
            System.arraycopy(data, 0, reply, 3, data.length);
        }
        reply[19] = xor(reply);
        return reply;
    }

    private static byte xor(byte[] frame) {
        byte x = 0;
        for (int i = 0; i < 19; i++) {
            x ^= frame[i];
        }
        return x;
    }

    /** Bytes 9000..9007: sum of each 1125-byte pack of the records. */
    private void writeChecksums() {
        for (int k = 0; k < 8; k++) {
            int sum = 0;
            for (int i = k * 1125; i < (k + 1) * 1125; i++) {
                sum += log[i] & 0xFF;
            }
            log[9000 + k] = (byte) sum;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] proof(byte[] secret, byte[] nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            digest.update(nonce);
            return Arrays.copyOf(digest.digest(), 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
