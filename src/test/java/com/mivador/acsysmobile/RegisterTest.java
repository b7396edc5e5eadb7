/*
 * Drives registration end to end against the shared StubServer: each test starts the app, fills
 * the register form through the static helpers, and follows whatever screen the server's answer
 * opens. setUp resets the server and the static dialog fields, and it fixes the emulated device ID
 * so the server can be checked for the IMEI the app sent. The main path goes on through the
 * password rules, login and the app-information upload to the landing screen. The other tests
 * search the log output for the saved password and PIN, and check the error screen an unknown key
 * leads to.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.shared();
        server.reset();
        ViewUtils.progressDialog = null; // a dialog left showing by the test before, in a window gone with it
        // The dialog list is static too, so it is cleared along with the single dialog.
        ViewUtils.progressDialogList = null;
        // Each registration sends this emulated IMEI, which is why registerSetPasswordAndLogIn can
        // compare the server's stored imei with AppDriver.IMEI.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(AppDriver.IMEI);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Fills the form, taps Register and returns the screen the server's answer opens. */
    static Activity register(String key) {
        Activity register = AppDriver.start();
        assertTrue(register instanceof ActivityRegister);
        type(register, R.id.rm_et_server, AppDriver.SERVER_ID);
        type(register, R.id.rm_et_keyserial, key);
        type(register, R.id.rm_et_pincode, AppDriver.PIN);
        register.findViewById(R.id.rm_tv_register).performClick();
        // The Register tap waits on the server's answer, so the test polls until some activity has
        // been started before taking it as the result screen.
        AppDriver.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        return AppDriver.next(register);
    }

    @Test
    public void registerSetPasswordAndLogIn() {
        Activity setPassword = register(AppDriver.KEY);
        // The key's server record is looked up once here and read again after login for the
        // appinfo that the landing screen sends.
        JsonObject key = server.state.find("keys", "serial", AppDriver.KEY);
        assertEquals(AppDriver.IMEI, key.get("imei").getAsString());
        assertEquals(AppDriver.PIN, key.get("pin").getAsString());

        // "abc123" must fail the password rule, so Save leaves the screen open with the rule error
        // on the password field.
        type(setPassword, R.id.sp_et_password, "abc123");
        setPassword.findViewById(R.id.sp_tv_save).performClick();
        assertEquals(setPassword.getString(R.string.error_password_rule), error(setPassword, R.id.sp_et_password));
        type(setPassword, R.id.sp_et_password, AppDriver.PASSWORD);
        // The confirmation differs from AppDriver.PASSWORD, so the second Save stops on the
        // confirm field's error.
        type(setPassword, R.id.sp_et_confirm, "Aa,1235");
        setPassword.findViewById(R.id.sp_tv_save).performClick();
        assertEquals(setPassword.getString(R.string.error_password_confirm), error(setPassword, R.id.sp_et_confirm));
        type(setPassword, R.id.sp_et_confirm, AppDriver.PASSWORD);
        setPassword.findViewById(R.id.sp_tv_save).performClick();

        Activity login = AppDriver.next(setPassword);
        assertTrue(login instanceof ActivityLogin);
        type(login, R.id.l_et_password, AppDriver.PASSWORD);
        login.findViewById(R.id.l_ll_login).performClick();
        Activity landing = AppDriver.next(login);
        assertTrue(landing instanceof ActivitySiteAccess);

        // the landing screen sends the app information once; the server keeps it on the key
        SharedPreferences prefs = landing.getSharedPreferences(landing.getPackageName(), 0);
        // The upload runs asynchronously, so the test polls the stored AppInfoStatus flag until it
        // reads "1" before checking the server record.
        AppDriver.waitFor(() -> "1".equals(prefs.getString("com.mivador.AppInfoStatus", null)));
        assertEquals(AppDriver.IMEI, key.getAsJsonObject("appinfo").get("imei").getAsString());
        assertEquals(AppDriver.SERVER_ID, key.getAsJsonObject("appinfo").get("serverid").getAsString());
    }

    @Test
    public void savedPasswordAndPinStayOutOfTheLog() {
        Activity setPassword = register(AppDriver.KEY);
        type(setPassword, R.id.sp_et_password, AppDriver.PASSWORD);
        type(setPassword, R.id.sp_et_confirm, AppDriver.PASSWORD);
        setPassword.findViewById(R.id.sp_tv_save).performClick();
        assertTrue(AppDriver.next(setPassword) instanceof ActivityLogin);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The password is searched for anywhere in each message, but the PIN only right after
            // ":::", so digits that merely equal the PIN elsewhere in a message do not fail the
            // test.
            assertFalse(item.msg, item.msg.contains(AppDriver.PASSWORD) || item.msg.contains(":::" + AppDriver.PIN));
        }
    }

    @Test
    public void unknownKeyShowsTheServersMessage() {
        // "ZZZ9999" matches no seeded key, so the server's refusal opens ActivityRegisterResult
        // instead of the password screen.
        Activity result = register("ZZZ9999");
        assertTrue(result instanceof ActivityRegisterResult);
        assertEquals(result.getString(R.string.error_wrong_keyid),
                ((TextView) result.findViewById(R.id.txtStatus)).getText().toString());
        result.findViewById(R.id.rs_tv_ok).performClick();
        assertTrue(result.isFinishing());
        // A refused serial must leave no key record behind on the server.
        assertTrue(server.state.find("keys", "serial", "ZZZ9999") == null);
    }
}
