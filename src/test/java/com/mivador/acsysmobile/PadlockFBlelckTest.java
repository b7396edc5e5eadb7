/*
 * Robolectric tests that drive the padlock screens by tapping views and reading the texts they
 * show. They run against a shared server object whose JSON lists of users and locks the tests seed
 * and inspect, and a simulated level-2 lock that keeps its own password, open flag, battery level
 * and range. setUp turns Bluetooth on, reports LE support and answers binds to the app's Bluetooth
 * service with a service created in the test. signIn seeds the server user and creates the lock at
 * its first call in a test; addLock then stores the lock with a known password; menu, confirm,
 * openOrClose and delete walk the screens. Replies arrive over several looper turns, so every wait
 * goes through until.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivador.acsysmobile.blelck.ActivityBleLckL2Access;
import com.mivador.acsysmobile.blelck.ActivityBleLckL2Communication;
import com.mivador.acsysmobile.blelck.ActivityBleLckSuccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.blelck.BluetoothLeServiceOk;
import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.devices.LockL2Device;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Padlocks (flavor blelck): user registration and the level-2 lock's jobs, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PadlockFBlelckTest {
    /**
     * Id and password that addLock stores on the server and gives the simulated lock, so the two
     * agree until a test changes one of them.
     */
    static final String LOCK = "ABCD0001";
    static final String LOCK_PASSWORD = "482913";

    StubServer server;
    Application app;
    /**
     * Null until the first signIn of a test; JUnit makes a new instance for each test, so signIn
     * uses this to seed the user and the lock once per test.
     */
    LockL2Device lock;

    @Before
    public void setUp() {
        server = StubServer.shared();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // The adapter is switched on and the BLE system feature reported, so the app finds
        // Bluetooth LE available.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeServiceOk service = Robolectric.setupService(BluetoothLeServiceOk.class);
        // bindService for this intent is answered with the binder of a BluetoothLeServiceOk that
        // Robolectric created and started, so the app talks to a working service within the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeServiceOk.class),
                new ComponentName(app, BluetoothLeServiceOk.class), service.onBind(null));
    }

    @Test
    public void registeringTheUserAndItsPasswordLeadsToLockAccess() {
        // The server keys the registered user by this IMEI, which the lookup below relies on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(AppDriver.IMEI);
        Activity failed = registerUser((ActivityBleLckURegister) AppDriver.start(), "other");
        // A server id the server does not accept ("other") ends on the result screen, with the
        // wrong-request-format error in its intent extra.
        assertEquals(ActivityRegisterResult.class, failed.getClass());
        assertEquals(app.getString(R.string.err_wrongrequestformat), failed.getIntent().getStringExtra("key@registered@result"));

        Activity password = registerUser((ActivityBleLckURegister) AppDriver.start(), "demo");
        assertEquals(ActivitySetPassword.class, password.getClass());
        // With "demo" the phone goes on to the set-password screen, and the server holds the user
        // with the typed PIN and that server id.
        JsonObject user = server.state.find("users", "imei", AppDriver.IMEI);
        assertEquals("1234", user.get("pin").getAsString());
        assertEquals("demo", user.get("serverId").getAsString());
        fill(password, R.id.sp_et_password, AppDriver.PASSWORD, R.id.sp_et_confirm, AppDriver.PASSWORD);
        password.findViewById(R.id.sp_tv_save).performClick();
        Activity login = AppDriver.next(password);
        fill(login, R.id.l_et_password, AppDriver.PASSWORD);
        login.findViewById(R.id.l_ll_login).performClick();
        // In this flavor the right password on login leads to the level-2 access screen.
        assertEquals(ActivityBleLckL2Access.class, AppDriver.next(login).getClass());
    }

    @Test
    public void registeringALockGivesItItsNewPassword() {
        Activity register = menu(signIn(), R.id.btRegisterLockMenu);
        fill(register, R.id.rm_et_siteid, "L500", R.id.rm_et_assetid, "GATE1", R.id.rm_et_lockid, LOCK, R.id.rm_et_pincode, "1234");
        Activity comm = confirm(register, R.id.rm_tv_register);
        // The register message appears only after the exchange with the lock and the server, so
        // the test waits for it.
        until(() -> message(comm) != null);
        assertEquals("BLE Lock (" + LOCK + "), registered successfully", message(comm));
        JsonObject stored = server.state.find("locks", "id", LOCK);
        assertEquals(stored.get("password").getAsString(), lock.password);
        // Registration gives the lock a new six-digit password other than "000000", the value a
        // deleted lock is left with, and the server stores the same one.
        assertTrue(lock.password.matches("\\d{6}") && !lock.password.equals("000000"));
        assertEquals("L500", stored.get("site").getAsString());
        assertEquals("GATE1", stored.get("asset").getAsString());
    }

    @Test
    public void openingAndClosingTheLock() {
        addLock();
        ActivityBleLckL2Access access = signIn();
        Activity comm = openOrClose(access, LOCK);
        until(() -> comm.findViewById(R.id.layAccessResult).getVisibility() == View.VISIBLE);
        assertEquals("Unlocked successfully", text(comm, R.id.txtAccessMessage));
        assertTrue(lock.open);
        assertEquals("O", server.state.find("locks", "id", LOCK).get("status").getAsString());
        // Opening marks the stored lock "O" and records this phone's IMEI as the one holding it
        // open.
        assertEquals(AppDriver.IMEI, server.state.find("locks", "id", LOCK).get("imei").getAsString());
        comm.findViewById(R.id.btSuccessOk).performClick();
        ActivityBleLckSuccess success = AppDriver.next(comm);
        // The battery bar's value is read by reflection from its field named progress and must
        // equal the level the simulated lock reports.
        assertEquals(lock.battery, (int) ReflectionHelpers.getField(success.findViewById(R.id.key_battery_status), "progress"));
        assertEquals(app.getString(R.string.str_btn_opened), text(success, R.id.btnStatus));

        ActivityBleLckL2Access again = signIn();
        assertEquals(LOCK, text(again, R.id.rm_et_lockid));
        // A new sign-in fills in the lock this phone left open and shows the close button.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnClose).getVisibility());
        // Passing null keeps the lock id that sign-in already filled in.
        Activity close = openOrClose(again, null);
        until(() -> close.findViewById(R.id.layAccessResult).getVisibility() == View.VISIBLE);
        assertEquals("Locked successfully", text(close, R.id.txtAccessMessage));
        assertFalse(lock.open);
        // Closing sets the stored status back to "C".
        assertEquals("C", server.state.find("locks", "id", LOCK).get("status").getAsString());
    }

    @Test
    public void aLockThisPhoneLeftOpenIsOfferedForClosing() {
        addLock();
        JsonObject stored = server.state.find("locks", "id", LOCK);
        stored.addProperty("status", "O");
        stored.addProperty("imei", AppDriver.IMEI);
        ActivityBleLckL2Access access = signIn();
        // A lock stored as open by this phone stops the request before any communication screen,
        // so confirm returns null, and the access screen offers to close it.
        assertNull(openOrClose(access, LOCK));
        assertEquals(app.getString(R.string.response_lockisopenedbyyou), message(access));
        assertEquals(View.VISIBLE, access.findViewById(R.id.btnClose).getVisibility());
        assertEquals(LOCK, text(access, R.id.rm_et_lockid));
    }

    @Test
    public void aStatusTheServerRefusesAfterTheUnlockIsShown() {
        addLock();
        Activity comm = openOrClose(signIn(), LOCK);
        JsonObject stored = server.state.find("locks", "id", LOCK);
        // The record changes only after the communication screen has started, so the refusal shows
        // in that screen's result instead of as a message on the access screen.
        stored.addProperty("status", "O"); // another phone opened it meanwhile
        stored.addProperty("imei", "359999999999999");
        until(() -> comm.findViewById(R.id.layAccessResult).getVisibility() == View.VISIBLE);
        assertEquals("The lock is open by another user", text(comm, R.id.txtAccessMessage));
    }

    @Test
    public void deletingTheClosedLockRemovesIt() {
        addLock();
        Activity comm = delete(signIn());
        until(() -> message(comm) != null);
        assertEquals("BLE Lock (" + LOCK + "), deleted successfully", message(comm));
        assertNull(server.state.find("locks", "id", LOCK));
        // Deleting a closed lock removes its server record and sets the lock's own password to
        // "000000".
        assertEquals("000000", lock.password);
    }

    @Test
    public void wrongPinUnknownLockAndLockOutOfRangeShowTheirMessages() {
        addLock();
        ActivityBleLckL2Access access = signIn();
        fill(access, R.id.rm_et_lockid, LOCK, R.id.rm_et_pincode, "9999");
        // A wrong PIN ("9999") is refused on the access screen before any communication screen
        // starts, as is an id the server lacks just below.
        assertNull(confirm(access, R.id.btn01));
        assertEquals("Wrong PIN", message(access));
        fill(access, R.id.rm_et_lockid, "WXYZ0009", R.id.rm_et_pincode, "1234");
        assertNull(confirm(access, R.id.btn01));
        assertEquals("Unknown lock", message(access));

        // Out of range, the lock cannot be found: the communication screen shows the detection
        // failure and the stored status stays "C".
        lock.inRange = false;
        Activity comm = openOrClose(access, LOCK);
        until(() -> comm.findViewById(R.id.layAccessResult).getVisibility() == View.VISIBLE);
        assertEquals("BLE LOCK failed to detect!!!", text(comm, R.id.txtAccessMessage));
        assertEquals("C", server.state.find("locks", "id", LOCK).get("status").getAsString());
    }

    @Test
    public void lockFrameAndServerReplyRules() {
        // a lock whose password differs from the server's refuses the unlock frame
        addLock();
        lock.password = "111111";
        Activity comm = openOrClose(signIn(), LOCK);
        until(() -> message(comm) != null);
        assertEquals("BLE Lock failed to unlock", message(comm));
        assertFalse(lock.open);
        // The refused unlock leaves the server status at "C".
        assertEquals("C", server.state.find("locks", "id", LOCK).get("status").getAsString());
        // the set-password frames need the right old password: the lock and the server keep theirs
        Activity failedDelete = delete(signIn());
        until(() -> message(failedDelete) != null);
        assertEquals("BLE Lock (" + LOCK + "), failed to delete", message(failedDelete));
        assertEquals("111111", lock.password);
        assertTrue(server.state.find("locks", "id", LOCK) != null);
        // an open lock is not deleted
        server.state.find("locks", "id", LOCK).addProperty("status", "O");
        Activity deLock = menu(signIn(), R.id.btDeleteLockMenu);
        fill(deLock, R.id.rm_et_lockid, LOCK, R.id.rm_et_pincode, "1234");
        // The open status is checked before any communication screen, so confirm returns null with
        // the message.
        assertNull(confirm(deLock, R.id.rm_tv_register));
        assertEquals("Lock is Open, Close before delete the lock", message(deLock));
        // lock registration: unknown site, unknown asset
        Activity register = menu(signIn(), R.id.btRegisterLockMenu);
        fill(register, R.id.rm_et_siteid, "S999", R.id.rm_et_assetid, "GATE1", R.id.rm_et_lockid, "EFGH0002", R.id.rm_et_pincode, "1234");
        // Unknown site and unknown asset are reported by a toast instead of the message layout,
        // which is why confirm also stops on a new toast.
        assertNull(confirm(register, R.id.rm_tv_register));
        assertEquals(app.getString(R.string.error_site_not_exist), ShadowToast.getTextOfLatestToast());
        fill(register, R.id.rm_et_siteid, "L500", R.id.rm_et_assetid, "DOOR9", R.id.rm_et_lockid, "EFGH0002", R.id.rm_et_pincode, "1234");
        assertNull(confirm(register, R.id.rm_tv_register));
        assertEquals(app.getString(R.string.error_asset_not_exist), ShadowToast.getTextOfLatestToast());
        // Neither failed registration stored a record for the new lock id.
        assertNull(server.state.find("locks", "id", "EFGH0002"));
    }

    @Test
    public void lockFoundByClassicDiscoveryUnderItsPrefixedName() {
        addLock();
        LockL2Device decoy = new LockL2Device("OK", "C0:4B:00:00:00:09");
        decoy.advertisesLe = false;
        // With LE advertising off for both devices, the lock has to be found by classic discovery,
        // with a second device named "OK" also present; the unlock still succeeds.
        lock.advertisesLe = false;
        Activity comm = openOrClose(signIn(), LOCK);
        until(() -> comm.findViewById(R.id.layAccessResult).getVisibility() == View.VISIBLE);
        assertEquals("Unlocked successfully", text(comm, R.id.txtAccessMessage));
        assertTrue(lock.open);
    }

    private Activity registerUser(ActivityBleLckURegister register, String serverId) {
        fill(register, R.id.rm_et_server, serverId, R.id.rm_et_pincode, "1234");
        register.findViewById(R.id.rm_tv_register).performClick();
        // The one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the activity it found.
        Activity[] next = new Activity[1];
        until(() -> (next[0] = AppDriver.next(register)) != null);
        return next[0];
    }

    /** A registered phone whose user the lock server knows, the lock in range, logged in on the access screen. */
    private ActivityBleLckL2Access signIn() {
        // True at the first call in each test, so the user is added to the server and the lock
        // created once.
        if (lock == null) {
            AppDriver.registered(server);
            JsonObject user = new JsonObject();
            user.addProperty("imei", AppDriver.IMEI);
            user.addProperty("serverId", AppDriver.SERVER_ID);
            user.addProperty("pin", AppDriver.PIN);
            server.state.list("users").add(user);
            lock = new LockL2Device("OKGSS-01", "C0:4B:00:00:20:01");
        }
        ActivityBleLckL2Access access = (ActivityBleLckL2Access) AppDriver.signIn();
        // Returns once no progress dialog is showing, so the caller's taps do not reach a screen
        // still busy behind one.
        until(() -> ViewUtils.progressDialog == null || !ViewUtils.progressDialog.isShowing());
        return access;
    }

    private void addLock() {
        JsonObject stored = new JsonObject();
        stored.addProperty("id", LOCK);
        stored.addProperty("site", "L500");
        stored.addProperty("asset", "GATE1");
        stored.addProperty("password", LOCK_PASSWORD);
        // Status "C" with an empty IMEI stores the lock closed and held by no phone.
        stored.addProperty("status", "C");
        stored.addProperty("imei", "");
        server.state.list("locks").add(stored);
        // The first signIn creates the simulated lock, so its password can only be set after this
        // call.
        signIn().finish();
        lock.password = LOCK_PASSWORD;
    }

    private Activity openOrClose(ActivityBleLckL2Access access, String lockId) {
        // A null id keeps whatever the access screen already filled in, as after reopening with a
        // lock held open.
        if (lockId != null) {
            fill(access, R.id.rm_et_lockid, lockId);
        }
        fill(access, R.id.rm_et_pincode, "1234");
        return confirm(access, R.id.btn01);
    }

    private Activity delete(ActivityBleLckL2Access access) {
        Activity deLock = menu(access, R.id.btDeleteLockMenu);
        fill(deLock, R.id.rm_et_lockid, LOCK, R.id.rm_et_pincode, "1234");
        return confirm(deLock, R.id.rm_tv_register);
    }

    private static Activity menu(Activity access, int item) {
        // Opens the side menu through its image, taps the item and returns the screen it started.
        access.findViewById(R.id.imgMenu).performClick();
        access.findViewById(item).performClick();
        return AppDriver.next(access);
    }

    /** Taps the button, then OK on the hint; returns the communication screen started, or null once a message shows. */
    private static Activity confirm(Activity screen, int button) {
        // Hiding the message first lets message(screen) != null in the wait tell a new message
        // from one left by an earlier tap.
        screen.findViewById(R.id.layoutMessage).setVisibility(View.GONE);
        // Toast count before the tap, so only a toast shown after it ends the wait.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        screen.findViewById(R.id.btOk).performClick();
        Activity[] next = new Activity[1];
        // Stops at the first of a message, a new toast or a started activity; through
        // short-circuiting, the next activity is only looked up when neither of the first two
        // appeared, and the assignment keeps it for the return.
        until(() -> message(screen) != null || ShadowToast.shownToastCount() > toasts || (next[0] = AppDriver.next(screen)) != null);
        if (next[0] != null) {
            // Any screen started this way must be the communication screen.
            assertEquals(ActivityBleLckL2Communication.class, next[0].getClass());
        }
        return next[0];
    }

    private static void fill(Activity screen, Object... idsAndTexts) {
        // Arguments alternate view id and text, e.g. (idA, "L500", idB, "GATE1") sets two fields;
        // an odd count fails at the last id with an index error, and the casts need Integer ids
        // and String texts.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String message(Activity screen) {
        // Null while the message layout is hidden, so callers can wait on message(...) != null.
        return screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE ? text(screen, R.id.txtMessage) : null;
    }

    private static String text(Activity screen, int id) {
        CharSequence text = ((TextView) screen.findViewById(id)).getText();
        // Empty text reads as null, the same as no text at all.
        return text == null || text.length() == 0 ? null : text.toString();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (two minutes of looper time at most). */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 1200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Idling only moves the looper's simulated clock; the short real sleep gives work
                // on other threads real time to progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached after 1200 rounds without the condition holding.
        throw new AssertionError("timed out");
    }
}
