/*
 * Drives the app under Robolectric against a stub server and a simulated BLE key, through
 * scanning, clock sync, code transfer and failure cases, and checks the frame encoders directly.
 * setUp resets the shared server, registers the phone, binds BluetoothLeService and installs the
 * key with the server's two key-system secrets. Each screen test signs in, picks the key with
 * pickKey, taps OK through connect and waits with run, which advances the looper clock in 100 ms
 * steps so timeouts can be reached quickly.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivador.acsysmobile.service.bluetooth.BluetoothLeService;
import com.mivador.acsysmobile.utils.UserKeyLog;
import com.mivador.acsysmobile.utils.bluetooth.MoproCmdManager;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;
import com.mivador.acsysmobile.utils.bluetooth.encoder.GetAccessLogCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.HandShakeCmd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.devices.KeyDevice;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The electronic key (flavor ble): find it, sync its clock, transfer codes; and the frame rules these rest on. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyFBleTest {
    /**
     * The simulated key is installed under this address, and scanning must store the same value
     * when the user picks it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private StubServer server;
    /**
     * The server's keySystem record; its systemPassword and keySysCode are the secrets the key is
     * installed with.
     */
    private JsonObject system;
    private KeyDevice key;

    @Before
    public void setUp() {
        server = StubServer.shared();
        // The server instance is shared, so it is reset before AppDriver.registered edits the key
        // record in the fresh state.
        server.reset();
        AppDriver.registered(server);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Registering the binder of a service set up here makes the app's bindService to
        // BluetoothLeService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        system = server.state.data.getAsJsonObject("keySystem");
        key = KeyDevice.install(ADDRESS, system.get("systemPassword").getAsString(), system.get("keySysCode").getAsString());
    }

    @Test
    public void scanListsTheKeyAndPickingItStoresItsAddress() {
        Activity scan = pickKey(AppDriver.signIn());
        // pickKey returns the scan screen after teardown, so its views, its app data and its
        // finishing state can still be read.
        assertEquals("AKBLE", text(scan, R.id.device_name));
        assertEquals(ADDRESS, ((AActivityBase) scan).getAppData("com.mivador.BluetoothAddress"));
        assertTrue(scan.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering()); // the discovery ends with the screen
    }

    @Test
    public void clockSyncSetsTheKeysClock() {
        Activity checkIn = AppDriver.signIn();
        pickKey(checkIn);
        checkIn.findViewById(R.id.pm_sycn_rtc).performClick();
        Dialog dialog = connect(AppDriver.next(checkIn));
        run(20, () -> "The key clock was synced successfully".equals(text(dialog, R.id.progressMsg2)));
        // The clock frame carries whole seconds only (YY MM DD hh mm ss), so the key's clock is
        // compared with now within a 5-second margin rather than exactly.
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(LocalDateTime.now(), key.clock())) < 5);
    }

    @Test
    public void codeTransferUploadsTheLogAndWritesTheServersCodes() throws Exception {
        for (int i = 0; i < 1000; i++) { // a full log: every one of its 563 frames is read
            // Minutes rise by one per record, so the first is 08:00, and lock names cycle through
            // 4100 to 4106 by i % 7.
            key.logAccess(LocalDateTime.of(2024, 3, 1, 8, 0).plusMinutes(i), 4100 + i % 7, 1);
        }
        Activity checkIn = AppDriver.signIn();
        pickKey(checkIn);
        ((AActivityBase) checkIn).setAppData("com.mivador.SiteId", "S100"); // as check-in leaves it
        ((ActivityCheckIn) checkIn).redirectToPinRequest("O"); // the message panel's close after "site not open"
        Activity siteAccess = AppDriver.next(checkIn);
        siteAccess.findViewById(R.id.btn01).performClick();
        // The screen is built here from the started intent so the test keeps its controller for
        // the teardown at the end.
        ActivityController<ActivityBleConnect> screen = Robolectric.buildActivity(ActivityBleConnect.class,
                shadowOf(siteAccess).getNextStartedActivity()).setup();
        ActivityBleConnect connect = screen.get();
        connect(connect);
        // peekNextStartedActivity leaves the intent queued, so AppDriver.next below can still take
        // and launch it.
        run(60, () -> shadowOf(connect).peekNextStartedActivity() != null);
        Activity success = AppDriver.next(connect);
        assertTrue(success instanceof ActivityBleKeySuccess);
        // The battery the simulated key reports must reach the success screen under
        // key@batterylevel.
        assertEquals(key.battery, ((AActivityBase) success).getAppIntData("key@batterylevel"));
        assertEquals("Opened", text(success, R.id.btnStatus));

        // The first keyLogs entry on the server, which was reset in setUp, is this run's upload.
        JsonObject upload = server.state.list("keyLogs").get(0).getAsJsonObject();
        assertEquals(0, upload.get("logType").getAsInt());
        String file = upload.get("file").getAsString();
        // split gives one more piece than there are separators: 1000 records give 1001 pieces,
        // hence the minus 1.
        assertEquals(1000, file.split("<UserKeyLog ").length - 1);
        // The record with i = 0: 08:00, lock 4100 and result 1.
        assertTrue(file.contains("AccessDateTime=\"2024-03-01 08:00:00\" LockSysName=\"4100\" AccessRightResult=\"1\" Counter=\"1\""));

        String reply = ((AActivityBase) success).getAppData("key@cgsCodeList");
        // The code list the server sent is kept as app data; its Description is decrypted with the
        // stub server's Crypto into a JSON array of objects, each holding a CGSCode.
        JSONArray sent = new JSONArray(stubs.server.Crypto.decrypt(new JSONObject(reply).getString("Description")));
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            codes.add(sent.getJSONObject(i).getString("CGSCode"));
        }
        assertFalse(codes.isEmpty());
        // List equality means the key holds exactly the server's codes, in the same order and with
        // none extra.
        assertEquals(codes, key.codes);

        run(2, connect::isFinishing); // Android then ends the key screen; the key has had its END
        // The test drives the rest of the lifecycle itself; key.ended must be true within 2
        // seconds of looper time after this teardown.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(key.ended);
    }

    @Test
    public void keySlowToAnswerFailsAfterTheReplyTimeoutAndItsLateReplyLeavesOkWorking() {
        Activity checkIn = AppDriver.signIn();
        pickKey(checkIn);
        ((AActivityBase) checkIn).setAppData("com.mivador.SiteId", "S100");
        ((ActivityCheckIn) checkIn).redirectToPinRequest("O");
        Activity siteAccess = AppDriver.next(checkIn);
        siteAccess.findViewById(R.id.btn01).performClick();
        ActivityBleConnect connect = AppDriver.next(siteAccess);
        key.slowFrame = 0xA302; // the key battery request
        // A 15-second delay outlasts the reply timeout, so the warning shows first and the reply
        // arrives afterwards.
        key.slowBy = 15000;
        Dialog dialog = connect(connect);
        run(20, () -> text(dialog, R.id.warningTv) != null);
        assertEquals("Connecting to the key device failed. Press OK to see the codes on screen", text(dialog, R.id.warningTv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the late reply comes in
        dialog.findViewById(R.id.ok_btn).performClick();
        // OK must still open the code screen with the PIN, so the late reply did not change the
        // failed state.
        assertEquals(ActivityCGSCodeWithPin.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorWordsRestartTheHandshakeFourTimesThenFail() {
        Activity checkIn = AppDriver.signIn();
        pickKey(checkIn);
        // Four error words are absorbed, each restarting the handshake, so the clock sync still
        // succeeds.
        key.failWith("KEY_ERR", 4);
        checkIn.findViewById(R.id.pm_sycn_rtc).performClick();
        Dialog recovered = connect(AppDriver.next(checkIn));
        run(20, () -> "The key clock was synced successfully".equals(text(recovered, R.id.progressMsg2)));
        recovered.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the link is ended and closed

        // One error word more than the restarts absorb ends the session in failure.
        key.failWith("KEY_ERR", 5);
        checkIn.findViewById(R.id.pm_sycn_rtc).performClick();
        Dialog failed = connect(AppDriver.next(checkIn));
        run(20, () -> "Connecting to the key device failed".equals(text(failed, R.id.warningTv)));
        assertEquals(0, key.errorsLeft); // the fifth error word ended it, not a timeout: each reply cancels it
    }

    @Test
    public void keyOutOfRangeFailsAfterTheConnectGuard() {
        Activity checkIn = AppDriver.signIn();
        pickKey(checkIn);
        // The key answers no connection attempt.
        key.inRange = false;
        checkIn.findViewById(R.id.pm_sycn_rtc).performClick();
        Dialog dialog = connect(AppDriver.next(checkIn));
        // No warning exists after 44 seconds, yet the failure shows within the next 2, so the
        // connect guard expires between 44 and 46 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(null, dialog.findViewById(R.id.warningTv));
        run(2, () -> "Connecting to the key device failed".equals(text(dialog, R.id.warningTv)));
    }

    @Test
    public void handshakeProofsAndLogChecksums() {
        MoproCmdManager secrets = MoproCmdManager.getInstance();
        byte[] systemPassword = system.get("systemPassword").getAsString().getBytes(StandardCharsets.US_ASCII);
        byte[] keySysCode = system.get("keySysCode").getAsString().getBytes(StandardCharsets.US_ASCII);
        // handshake: each side proves it holds its secret; a reply is judged the same way twice
        secrets.setSystemPassword("wrong".getBytes(StandardCharsets.US_ASCII));
        // The key's proof uses its own password, so it cannot equal proof("wrong", appNonce), and
        // step ONE fails.
        assertFalse(HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.ONE,
                key.answer(HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, "O"))));
        secrets.setSystemPassword(systemPassword);
        // A wrong key password does not affect step ONE, which checks only the key's proof; step
        // THREE's proof over the key nonce then fails at the key, which answers the HANDERR error
        // word.
        secrets.setKeyPassword("wrong".getBytes(StandardCharsets.US_ASCII));
        assertTrue(HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.ONE,
                key.answer(HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, "O"))));
        assertEquals("HANDERR", errorWord(key.answer(HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.THREE, null))));
        secrets.setKeyPassword(keySysCode);
        // Each step ONE draws a new app nonce and stores a new key nonce, so the next THREE frame
        // is built from this latest exchange.
        assertTrue(HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.ONE,
                key.answer(HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, "O"))));
        byte[] ok = key.answer(HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.THREE, null));
        assertTrue(HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.THREE, ok));
        // Step THREE only reads bytes [3] and [4] and keeps no state, so a second call on the same
        // reply agrees.
        assertTrue(HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.THREE, ok));

        // log check: frames from counter 0x000E by 2 to 0x0472 hold 1000 records and 8 pack sums
        key.logAccess(LocalDateTime.of(2024, 3, 1, 8, 0), 4100, 1);
        key.logAccess(LocalDateTime.of(2024, 3, 1, 9, 30), 4101, 0);
        byte[] memory = new byte[9008];
        // (0x0472 - 0x000E) / 2 + 1 = 563 frames of 16 bytes fill the 9008 bytes: 1000 nine-byte
        // records plus 8 sum bytes.
        for (int counter = 0x0E, i = 0; counter <= 0x0472; counter += 2, i++) {
            // STEP.TWO goes out as step 2; the counter's low byte comes first, so 0x0472 gives pk0
            // 0x72 and pk1 0x04.
            byte[] reply = key.answer(GetAccessLogCmd.constructGetAccessLogCmd(GetAccessLogCmd.STEP.TWO,
                    (byte) counter, (byte) (counter >> 8)));
            assertEquals('R', reply[2]);
            // Frame i lands at memory offset i * 16.
            System.arraycopy(reply, 3, memory, i * 16, 16);
        }
        List<byte[]> records = new ArrayList<>();
        // The call returns the records without the pack sums and sets the static verifyLogFlag as
        // its verdict, so the flag is read right after it.
        byte[] real = UtilsHelper.verifyMultiplePackCheckSum(memory);
        assertTrue(UtilsHelper.verifyLogFlag);
        for (int i = 0; i < 1000; i++) {
            records.add(Arrays.copyOfRange(real, i * 9, i * 9 + 9));
        }
        // Only the 2 records written by logAccess are kept out of the 1000 slots.
        List<UserKeyLog> logs = UtilsHelper.getValidUserKeyLogs(records);
        assertEquals(2, logs.size());
        assertEquals("2024-03-01 09:30:00", logs.get(1).getAccessDateTime());
        assertEquals("4101", logs.get(1).getLockSysName());
        // Offset 20 lies in frame 1 (bytes 16 to 31); changing this single byte must make a pack
        // sum fail.
        memory[20]++;
        UtilsHelper.verifyMultiplePackCheckSum(memory);
        assertFalse(UtilsHelper.verifyLogFlag);
    }

    /**
     * Reads 7 ASCII bytes from [3], the length of both HANDERR and KEY_ERR.
     */
    private static String errorWord(byte[] reply) {
        return new String(reply, 3, 7, StandardCharsets.US_ASCII);
    }

    /** Five quick taps on the check-in screen's app icon open the scan; the user picks the key and confirms, and the scan ends. */
    private Activity pickKey(Activity checkIn) {
        // The app icon is taken as the first child of the title text's parent.
        ViewGroup titleBar = (ViewGroup) checkIn.findViewById(R.id.txtTitlebar).getParent();
        for (int i = 0; i < 5; i++) {
            titleBar.getChildAt(0).performClick();
        }
        // Built from the started intent so the scan's controller can drive its teardown below.
        ActivityController<ActivityBleScan> screen = Robolectric.buildActivity(ActivityBleScan.class,
                shadowOf(checkIn).getNextStartedActivity()).setup();
        Activity scan = screen.get();
        ViewGroup list = scan.findViewById(R.id.listview);
        // Waits up to 2 seconds for discovery to list the key.
        run(2, () -> list.getChildCount() > 0);
        // setUp installs one key, so the first row is that key; btn01 then confirms the choice.
        list.getChildAt(0).performClick();
        scan.findViewById(R.id.btn01).performClick();
        screen.pause().stop().destroy(); // as Android ends a finished screen
        return scan;
    }

    /** Taps OK on the key screen and returns its progress dialog. */
    private Dialog connect(Activity bleConnect) {
        shadowOf(Looper.getMainLooper()).idle(); // the GATT service gets bound
        bleConnect.findViewById(R.id.ok_btn).performClick();
        // The tap opens the progress dialog, so it is the latest dialog Robolectric has shown.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Object screen, int id) {
        // A missing view gives null, which lets tests check that a message is not shown yet.
        Object view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Runs the main looper, its clock included, until the condition holds within the seconds (the server answers from other threads). */
    private static void run(int seconds, BooleanSupplier condition) {
        // At most seconds * 10 steps of 100 ms looper time, so run(20, ...) advances the clock by
        // at most 20 seconds; the 10 ms real sleep lets replies from other threads arrive.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more, so running out of time fails the assertion instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}
