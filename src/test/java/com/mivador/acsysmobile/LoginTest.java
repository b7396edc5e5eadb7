/*
 * Robolectric tests of the login screen: counting wrong passwords and the timed lock-out that
 * follows, fingerprint login, the double tap on reset that drops the registration, and how an
 * ended session sends the landing screen back to login. Each test starts in setUp from the shared
 * server object, reset and with this phone registered on it. Tests read the app's package-named
 * shared preferences to check or force what the app stored. The logIn helper drives the password
 * field and the login button and returns the field's error, so tests compare it with string
 * resources.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Process;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Collections;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StubServer server = StubServer.shared();
        // Reset comes before registering so no state from an earlier test remains on the shared
        // server.
        server.reset();
        AppDriver.registered(server);
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; this package-named file is the one whose password, registration
        // and wrong-try keys the assertions read and write.
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    /** A reply still on its way when the test ends would otherwise dismiss this test's dialog, its window gone, in the next one. */
    @After
    public void tearDown() {
        ViewUtils.progressDialog = null;
        ViewUtils.progressDialogList = null;
    }

    /** Types the text, taps login and returns the error the field shows. */
    static String logIn(Activity login, String password) {
        EditText field = login.findViewById(R.id.l_et_password);
        // Clearing the error first means a null result shows that this tap set no error, not that
        // one was left over from an earlier tap.
        field.setError(null);
        field.setText(password);
        login.findViewById(R.id.l_ll_login).performClick();
        // The error is a CharSequence, so it is turned into a String to compare with getString
        // values; null means the tap raised no field error.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void emptyWrongPasswordAndLockOut() {
        Activity login = AppDriver.start();
        // An empty password gets the input hint and is not counted as a wrong try, or the last
        // loop pass below would already see the lock-out message.
        assertEquals(login.getString(R.string.hint_input_login_password), logIn(login, ""));
        // Exactly getWrongPasswordRepeatCount wrong tries are each answered with the mismatch
        // hint, e.g. three tries for a count of 3.
        for (int i = 0; i < AppSettings.getWrongPasswordRepeatCount(); i++) {
            assertEquals(login.getString(R.string.hint_input_not_match), logIn(login, "Wrong,1" + i));
        }
        // locked out after the count: even the right password is refused until the time-out has passed
        assertEquals(login.getString(R.string.hint_input_exceed), logIn(login, AppDriver.PASSWORD));
        // No screen is started while locked out.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Backdating the stored time of the last wrong try by the timeout plus one second ends the
        // lock-out without waiting; the time is kept as a string of epoch milliseconds, and commit
        // writes it before the next tap.
        long past = System.currentTimeMillis() - AppSettings.getWrongPasswordTimeout() - 1000;
        prefs.edit().putString("key@wrong_password_time", String.valueOf(past)).commit();
        logIn(login, AppDriver.PASSWORD);
        assertTrue(AppDriver.next(login) instanceof ActivitySiteAccess);
        // The default -1 tells a missing key from a counter that a successful login reset to 0.
        assertEquals(0, prefs.getInt("key@wrong_password_count", -1));
    }

    @Test
    public void oneTryBelowTheCountStillLogsIn() {
        Activity login = AppDriver.start();
        // Starting at 1 makes one try fewer than the count, e.g. two for a count of 3, one short
        // of the lock-out.
        for (int i = 1; i < AppSettings.getWrongPasswordRepeatCount(); i++) {
            logIn(login, "Wrong,1");
        }
        assertNull(logIn(login, AppDriver.PASSWORD));
        assertTrue(AppDriver.next(login) instanceof ActivitySiteAccess);
    }

    @Test
    public void fingerprintOpensTheLandingScreen() {
        ShadowFingerprintManager fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Hardware and an enrolled print are reported before the screen starts.
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setHasEnrolledFingerprints(true);
        Activity login = AppDriver.start();
        // The shadow reports a match to the callback the login screen registered, which logs in
        // with no password typed.
        fingerprint.authenticationSucceeds();
        assertTrue(AppDriver.next(login) instanceof ActivitySiteAccess);
    }

    @Test
    public void twoQuickTapsOnResetClearTheRegistration() {
        Activity login = AppDriver.start();
        login.findViewById(R.id.l_ll_reset).performClick();
        // The first tap alone changes nothing stored: the registration flag is still "true".
        assertEquals("true", prefs.getString("user_registered", null));
        login.findViewById(R.id.l_ll_reset).performClick();
        // With no looper time between the taps, the second one counts as quick: it clears the
        // flag, the stored password and the key serial number, and finishes login.
        assertEquals("false", prefs.getString("user_registered", null));
        assertNull(prefs.getString("app_password", null));
        assertNull(prefs.getString("com.mivador.KeySerialNumber", null));
        assertTrue(login.isFinishing());
        Activity main = AppDriver.next(login);
        // Three seconds of main-looper time let the screen that followed move on, and the next
        // screen it starts is ActivityRegister.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppDriver.next(main) instanceof ActivityRegister);
    }

    @Test
    public void endedSessionAsksForLoginAndReturns() {
        Activity landing = AppDriver.signIn();
        GlobalContext.getInstance().setSession("false");
        // Resuming with the session off makes the landing screen start login with the session
        // extra set to true.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(landing);
        Intent intent = shadowOf(landing).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("session", false));

        Activity login = AppDriver.launch(intent);
        logIn(login, AppDriver.PASSWORD);
        // A login started for a session finishes itself after the right password and starts
        // nothing, leaving the landing screen underneath, and the session is on again.
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(GlobalContext.getInstance().getSession());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(landing);
        // A second resume with the session back on starts nothing and keeps the landing screen
        // open.
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertFalse(landing.isFinishing());
    }

    @Test
    public void sessionEndsAfterOver30SecondsInAnotherApp() {
        Activity landing = AppDriver.signIn();
        ActivityManager am = (ActivityManager) landing.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = landing.getComponentName(); // from API 21 the running tasks are the app's own only
        shadowOf(am).setTasks(Collections.singletonList(own));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(landing.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // another app is in front
        shadowOf(am).setProcesses(Collections.singletonList(process));
        GlobalContext.getInstance().lastTime -= 31000; // since over 30 s
        // Three seconds of looper time run the work the app has posted; afterwards the 31 s away
        // with another app in front has ended the session.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(GlobalContext.getInstance().getSession());
    }
}
