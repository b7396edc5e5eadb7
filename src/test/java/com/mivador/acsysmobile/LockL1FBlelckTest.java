/*
 * Exercises the level-1 padlock screens, the lock scan screen and ActivitySiteAccess's unlock
 * against a LockL1 device object and the StubServer state. setUp clears the static progress
 * dialogs, registers the app and its user, and turns on the BLE feature and adapter. It binds
 * BluetoothLeService to an instance Robolectric builds, so screens talk to a real service. Tests
 * then compare lock.commands (the commands the lock received, in order), lock.open and
 * lock.password with the server's lock record, whose status is O when open and C when closed.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivador.acsysmobile.blelck.ActivityBleLckL1Access;
import com.mivador.acsysmobile.blelck.ActivityBleLckL1DeLock;
import com.mivador.acsysmobile.blelck.ActivityBleLckL1Register;
import com.mivador.acsysmobile.blelck.ActivityBleLckSuccess;
import com.mivador.acsysmobile.service.bluetooth.BluetoothLeService;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.devices.LockL1;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Level-1 padlock screens, the lock scan and ActivitySiteAccess's unlock (flavor blelck), with the LOCCESS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockL1FBlelckTest {
    /**
     * The server knows this lock id and the lock answers on this address; the scan test expects
     * the address in its list.
     */
    static final String LOCK = "LOCC0001", ADDRESS = "C4:64:E3:10:20:30";
    StubServer server;
    LockL1 lock;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both fields are static. A dialog left by an earlier test would make busy() read a stale
        // dialog.
        ViewUtils.progressDialog = null;
        ViewUtils.progressDialogList = null;
        server = StubServer.shared();
        server.reset();
        AppDriver.registered(server);
        JsonObject user = new JsonObject();
        user.addProperty("imei", AppDriver.IMEI);
        user.addProperty("serverId", AppDriver.SERVER_ID);
        user.addProperty("pin", AppDriver.PIN);
        // The server's users list gets this phone's entry; one test later adds lastLock to it.
        server.state.list("users").add(user);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothLeService gattService = Robolectric.setupService(BluetoothLeService.class);
        // A bindService for BluetoothLeService returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                gattService.onBind(null));
        // The lock gets the password the server stored, so unlocking works unless a test changes
        // lock.password. inRange makes the lock answer; outOfRange stops it.
        lock = new LockL1(ADDRESS, server.state.find("locks", "id", LOCK).get("password").getAsString()).inRange();
    }

    /** Runs the main looper, its clock included, until the condition holds (server replies come from other threads). */
    static void until(BooleanSupplier condition) {
        // The condition is checked before each round, so this returns at once if it already holds.
        // At most 2000 rounds of 100 ms give 200 simulated seconds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reports "timed out" if the condition still fails after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static boolean busy() {
        // Only a progress dialog that is showing counts as busy; a dismissed one does not.
        return ViewUtils.progressDialog != null && ViewUtils.progressDialog.isShowing();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** The message panel's text once it shows. */
    static String message(Activity screen) {
        View panel = screen.findViewById(R.id.layoutMessage);
        until(() -> panel.getVisibility() == View.VISIBLE);
        return text(panel, R.id.txtMessage);
    }

    ActivityBleLckL1Access openAccess() {
        ActivityBleLckL1Access access = AppDriver.launch(new Intent(AppDriver.signIn(), ActivityBleLckL1Access.class));
        // The screen shows a progress dialog while it loads, so the tests wait for it to go.
        until(() -> !busy());
        return access;
    }

    /** Types the lock id, taps Open and returns the result panel once it shows. */
    static View openLock(ActivityBleLckL1Access access) {
        type(access, R.id.rm_et_lockid, LOCK);
        access.findViewById(R.id.btn01).performClick();
        View result = access.findViewById(R.id.layAccessResult);
        until(() -> result.getVisibility() == View.VISIBLE);
        return result;
    }

    String pref(String key) {
        return app.getSharedPreferences(app.getPackageName(), 0).getString(key, null);
    }

    @Test
    public void l1AccessUnlocksTheLockAndTheServerRecordsIt() {
        ActivityBleLckL1Access access = openAccess();
        View result = openLock(access);
        assertEquals("Unlocked successfully", text(result, R.id.txtAccessMessage));
        assertTrue(lock.open);
        // An unlock sends battery and then password, and the level read is stored under
        // key@batterylevel.
        assertEquals(Arrays.asList("battery", "password"), lock.commands);
        assertEquals(lock.battery, access.getAppIntData("key@batterylevel"));
        // The password rendered the way the log writes a frame. No log line may contain it.
        String sent = Logger.getByteValue(lock.password.getBytes()); // the password as a logged frame shows it
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(sent));
        }

        result.findViewById(R.id.btSuccessOk).performClick();
        // OK reports the unlock to the server before ActivityBleLckSuccess starts.
        until(() -> shadowOf(access).peekNextStartedActivity() != null);
        assertEquals(ActivityBleLckSuccess.class.getName(),
                shadowOf(access).getNextStartedActivity().getComponent().getClassName());
        JsonObject stored = server.state.find("locks", "id", LOCK);
        assertEquals("O", stored.get("status").getAsString());
        assertEquals(AppDriver.IMEI, stored.get("imei").getAsString());
        assertEquals("O", pref("key@operation"));
    }

    @Test
    public void l1AccessAnswersForALockOpenAlready() {
        JsonObject stored = server.state.find("locks", "id", LOCK);
        stored.addProperty("status", "O"); // opened by another phone
        stored.addProperty("imei", "359999999999999");
        ActivityBleLckL1Access access = openAccess();
        type(access, R.id.rm_et_lockid, LOCK);
        access.findViewById(R.id.btn01).performClick();
        // Opening another phone's lock ends on a toast with no progress dialog left.
        until(() -> access.getString(R.string.response_lockisopen).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(busy());

        // With lastLock set, the screen shows its Close button for that lock.
        server.state.find("users", "imei", AppDriver.IMEI).addProperty("lastLock", LOCK); // the screen offers its close
        ActivityBleLckL1Access again = openAccess();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnClose).getVisibility());
        // The toast count is compared because the expected text matches the previous toast.
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.btn01).performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(again.getString(R.string.response_lockisopen), ShadowToast.getTextOfLatestToast());
        assertFalse(busy());

        // With this phone's imei on the open lock, the reply is "opened by you" and the Close
        // button shows.
        stored.addProperty("imei", AppDriver.IMEI); // opened by this phone, the screen in open mode
        server.state.find("users", "imei", AppDriver.IMEI).remove("lastLock");
        ActivityBleLckL1Access mine = openAccess();
        type(mine, R.id.rm_et_lockid, LOCK);
        mine.findViewById(R.id.btn01).performClick();
        until(() -> mine.getString(R.string.response_lockisopenedbyyou).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(busy());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void l1AccessShowsAStatusTheServerRefuses() {
        ActivityBleLckL1Access access = openAccess();
        View result = openLock(access);
        JsonObject stored = server.state.find("locks", "id", LOCK);
        stored.addProperty("status", "O"); // another phone opened it meanwhile
        stored.addProperty("imei", "359999999999999");
        result.findViewById(R.id.btSuccessOk).performClick();
        // The server refuses the report while another imei holds the lock. The refusal shows in
        // the result panel and no success screen starts.
        until(() -> "The lock is open by another user".equals(text(result, R.id.txtAccessMessage)));
        assertFalse(busy());
        assertNull(shadowOf(access).getNextStartedActivity());
    }

    @Test
    public void l1DeLockResetsTheLockAndTheServerDeletesIt() {
        ActivityBleLckL1Access access = openAccess();
        access.findViewById(R.id.btDeleteLock).performClick();
        ActivityBleLckL1DeLock delete = AppDriver.next(access);
        type(delete, R.id.rm_et_lockid, LOCK);
        delete.findViewById(R.id.rm_tv_register).performClick();
        assertEquals("BLE Lock (" + LOCK + "), deleted successfully", message(delete));
        // Deleting logs in as admin and resets the lock to the default password, and the server
        // drops its record.
        assertEquals(Arrays.asList("battery", "login", "reset"), lock.commands);
        assertEquals(LockL1.DEFAULT_PASSWORD, lock.password);
        assertNull(server.state.find("locks", "id", LOCK));
    }

    @Test
    public void l1RegisterRegistersALock() {
        ActivityBleLckL1Access access = openAccess();
        access.findViewById(R.id.btRegisterLock).performClick();
        ActivityBleLckL1Register register = AppDriver.next(access);
        type(register, R.id.rm_et_lockid, "LOCC0002");
        type(register, R.id.rm_et_siteid, "X999");
        type(register, R.id.rm_et_assetid, "GATE1");
        type(register, R.id.rm_et_pincode, AppDriver.PIN);
        register.findViewById(R.id.rm_tv_register).performClick();
        // An unknown site gives error_site_not_exist as a toast and stores nothing.
        until(() -> register.getString(R.string.error_site_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.state.find("locks", "id", "LOCC0002"));

        type(register, R.id.rm_et_siteid, "L500");
        type(register, R.id.rm_et_assetid, "GATE1");
        type(register, R.id.rm_et_pincode, AppDriver.PIN);
        register.findViewById(R.id.rm_tv_register).performClick();
        assertEquals("BLE Lock (LOCC0002), registered successfully", message(register));
        JsonObject stored = server.state.find("locks", "id", "LOCC0002");
        assertEquals("L500", stored.get("site").getAsString());
        // The server stores a password for the new lock, and the id is kept under
        // key@lockid@registered.
        assertTrue(stored.has("password"));
        assertEquals("LOCC0002", pref("key@lockid@registered"));
    }

    @Test
    public void scanListsTheLockAndPickingItStoresItsAddress() {
        ActivityBleLckScan scan = AppDriver.launch(new Intent(AppDriver.signIn(), ActivityBleLckScan.class));
        LinearLayout list = scan.findViewById(R.id.listview);
        // The scan lists the one lock in range, at ADDRESS.
        until(() -> list.getChildCount() == 1);
        assertEquals(ADDRESS, text(list.getChildAt(0), R.id.device_address));
        list.getChildAt(0).performClick();
        // Picking the device connects and sends two commands.
        until(() -> lock.commands.size() == 2);
        assertFalse(lock.open); // the scan's fixed password is not this lock's
        scan.findViewById(R.id.btn01).performClick();
        // Confirming stores the picked address and finishes the scan screen.
        assertEquals(ADDRESS, pref("com.mivador.BluetoothAddress"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanClosesTheConnectionsItNoLongerUses() {
        ActivityController<ActivityBleLckScan> controller = Robolectric.buildActivity(ActivityBleLckScan.class,
                new Intent(AppDriver.signIn(), ActivityBleLckScan.class)).setup();
        LinearLayout list = controller.get().findViewById(R.id.listview);
        until(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        until(() -> lock.commands.size() == 2);
        list.getChildAt(0).performClick(); // a second tap: the first connection is closed
        until(() -> lock.commands.size() == 4);
        // Each tap opened its own GATT connection on the listed device, so there are two.
        List<BluetoothGatt> gatts = shadowOf(controller.get().mList.get(0)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertFalse(shadowOf(gatts.get(1)).isClosed());
        controller.pause().stop().destroy(); // leaving the screen closes the last one
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void siteAccessUnlocksTheStoredLockAfterAGrantedCode() {
        // Site access unlocks with the lock's default password, not the server's. It sends a
        // single password command and no battery read.
        lock.password = LockL1.DEFAULT_PASSWORD;
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.BluetoothAddress", ADDRESS).commit();
        ActivitySiteAccess site = AppDriver.launch(new Intent(AppDriver.signIn(), ActivitySiteAccess.class));
        until(() -> !busy());
        type(site, R.id.rm_et_siteid, "S100");
        type(site, R.id.sp_et_password, AppDriver.PIN);
        site.findViewById(R.id.btn01).performClick();
        assertEquals(site.getString(R.string.str_btn_opened), message(site));
        assertTrue(lock.open);
        assertEquals(Arrays.asList("password"), lock.commands);
    }

    @Test
    public void aLockOutOfRangeEndsOnItsMessage() {
        // Out of range, no command reaches the lock and the server status stays C.
        lock.outOfRange();
        ActivityBleLckL1Access access = openAccess();
        View result = openLock(access);
        assertEquals("BLE Lock not responded !!!", text(result, R.id.txtAccessMessage));
        assertTrue(lock.commands.isEmpty());
        assertEquals("C", server.state.find("locks", "id", LOCK).get("status").getAsString());

        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.BluetoothAddress", ADDRESS).commit();
        // Site access to the same stored address also fails to connect.
        ActivitySiteAccess site = AppDriver.launch(new Intent(access, ActivitySiteAccess.class));
        until(() -> !busy());
        type(site, R.id.rm_et_siteid, "S100");
        type(site, R.id.sp_et_password, AppDriver.PIN);
        site.findViewById(R.id.btn01).performClick();
        assertEquals("Failed to connect BLE Lock", message(site));
        assertTrue(lock.commands.isEmpty());
    }

    @Test
    public void siteAccessWithNoStoredLockEndsOnItsMessage() {
        // With no stored address, site access ends on the same connect failure.
        ActivitySiteAccess site = AppDriver.launch(new Intent(AppDriver.signIn(), ActivitySiteAccess.class));
        until(() -> !busy());
        type(site, R.id.rm_et_siteid, "S100");
        type(site, R.id.sp_et_password, AppDriver.PIN);
        site.findViewById(R.id.btn01).performClick();
        assertEquals("Failed to connect BLE Lock", message(site));
        assertFalse(busy());
        assertTrue(lock.commands.isEmpty());
    }

    @Test
    public void theLockAndTheServerRefuseWhatTheyMust() {
        lock.password = "999999"; // the lock no longer has the server's password
        ActivityBleLckL1Access access = openAccess();
        View result = openLock(access);
        assertEquals("Unlocked failed !!!", text(result, R.id.txtAccessMessage));
        assertFalse(lock.open);

        lock.adminPassword = "654321"; // the admin login is refused: nothing is reset or deleted
        access.findViewById(R.id.btDeleteLock).performClick();
        ActivityBleLckL1DeLock delete = AppDriver.next(access);
        type(delete, R.id.rm_et_lockid, LOCK);
        delete.findViewById(R.id.rm_tv_register).performClick();
        assertEquals("BLE Lock failed to delete", message(delete));
        assertFalse(busy());
        assertEquals("999999", lock.password);
        assertEquals("C", server.state.find("locks", "id", LOCK).get("status").getAsString());

        server.state.find("locks", "id", LOCK).addProperty("status", "O"); // an open lock is not deleted
        access.findViewById(R.id.btDeleteLock).performClick();
        delete = AppDriver.next(access);
        type(delete, R.id.rm_et_lockid, LOCK);
        delete.findViewById(R.id.rm_tv_register).performClick();
        assertEquals("Lock is Open, Close before delete the lock", message(delete));
        // The open-lock delete sent nothing to the lock. The five commands come from the failed
        // unlock and the refused delete, whose reset left the password at 999999.
        assertEquals(Arrays.asList("battery", "password", "battery", "login", "reset"), lock.commands);
    }
}
