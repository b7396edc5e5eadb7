/*
 * Robolectric tests that call the messaging service's onMessageReceived directly with data
 * messages and check what follows: preferences stored, notifications posted and the screen they
 * open, the session flag, and the prompt shown when a screen is resumed. Codes decide the effect;
 * the notification id the tests read back equals the code, or -1 when there is none.
 * ActivityUpdate is driven through its alert buttons, and its answers are read back in order from
 * the server's "answers" list. The static helpers are shared with PushFBleTest, which calls start
 * in its own setUp.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.mivador.acsysmobile.service.MyFirebaseMessagingService;
import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push client hands them on (flavor 15), ActivityUpdate, and the screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    StubServer server;

    @Before
    public void setUp() {
        server = start();
    }

    /** The server stand-in reset and this phone registered; the processing dialogs of an earlier test dropped. */
    static StubServer start() {
        ViewUtils.progressDialog = null;
        ViewUtils.progressDialogList = null;
        StubServer server = StubServer.shared();
        server.reset();
        AppDriver.registered(server);
        return server;
    }

    /** Hands a data message to the service as the push client does. */
    static void push(String code, String description) {
        // NotificationId is fixed to "1"; the notification id read back in the tests follows the
        // code instead.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender").addData("NotificationId", "1")
                .addData("Description", description);
        // A null code leaves the key out, which the service treats like an invalid code (see
        // messageWithoutValidCodePostsTestNotification).
        if (code != null) {
            message.addData("NotificationCode", code);
        }
        // A new service is built and created for every message and called on the test thread, so
        // the assertions right after push see what it stored and posted.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    static String message(String text) {
        // Wraps the text as a one-entry JSON array of Key/Value pairs, the shape of Description,
        // e.g. "XYZ0001" gives [{"Key":"message","Value":"XYZ0001"}]; the text is not escaped, so
        // it must hold no quotes.
        return "[{\"Key\":\"message\",\"Value\":\"" + text + "\"}]";
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    static boolean session() {
        // The application object is the app's GlobalContext, which holds the session flag.
        return ((GlobalContext) RuntimeEnvironment.getApplication()).getSession();
    }

    /** The user leaves the screen and comes back to it. */
    static void comeBack(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Pause then resume runs the screen's resume checks again; there an ended session starts
        // login and shows the pending prompt.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    static TextView dialogText(AlertDialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void updateInfoStoresGatewayServerAndCloud() {
        push("203", "[{\"Key\":\"smsgateway\",\"Value\":\"+4912345\"},{\"Key\":\"serverid\",\"Value\":\"site9\"},"
                + "{\"Key\":\"relayid\",\"Value\":\" Relay.Example.COM \"}]");
        // One push can set several values at once.
        assertEquals("+4912345", prefs().getString("com.mivador.Gateway", null));
        assertEquals("site9", prefs().getString("com.mivador.ServerId", null));
        assertEquals("http://relay.example.com/", prefs().getString("com.mivador.Cloud", null));
        assertEquals(0, notifications().size());
        assertTrue(session());
        push("203", "[{\"Key\":\"relayid\",\"Value\":\"https://cloud.example.com\"}]");
        // A relay id that already has a scheme keeps it and only gains the slash, and keys absent
        // from this push keep their earlier values.
        assertEquals("https://cloud.example.com/", prefs().getString("com.mivador.Cloud", null));
        assertEquals("site9", prefs().getString("com.mivador.ServerId", null));
    }

    @Test
    public void notificationOpensLoginWhileAnotherAppIsInFront() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // With the process reported as cached, i.e. another app in front, the code 204
        // notification opens login, where without this setup it opens ActivityMain.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        push("204", message("XYZ0001"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(notifications().getNotification(204).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void codeAuthorizationEndsSessionAndSiteAccessAsks() {
        Activity siteAccess = AppDriver.signIn();
        assertTrue(siteAccess instanceof ActivitySiteAccess);
        push("204", message("XYZ0001"));
        assertEquals("Code authentication", text(notifications().getNotification(204)));
        assertEquals(ActivityMain.class.getName(), shadowOf(notifications().getNotification(204).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // The session ends on the push itself, before the user returns to the screen.
        assertFalse(session());
        comeBack(siteAccess);
        Intent login = shadowOf(siteAccess).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("session", false));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The prompt's title view holds the code-authentication title.
        assertEquals(siteAccess.getString(R.string.title_code_authentication), dialogText(prompt, R.id.txtTitle).getText().toString());
    }

    @Test
    public void authenticationCodePostsNotificationOnly() {
        push("210", message("XYZ0001"));
        Notification n = notifications().getNotification(210);
        assertEquals("Code authentication", text(n));
        // Code 210 posts a notification with no content intent, leaves the session on and stores
        // the code under key@push@notify.
        assertNull(n.contentIntent);
        assertTrue(session());
        assertEquals("210", prefs().getString("key@push@notify", null));
    }

    @Test
    public void messageWithoutValidCodePostsTestNotification() {
        push(null, message("hello"));
        // A missing code posts under notification id -1.
        assertEquals("Testing", text(notifications().getNotification(-1)));
        push("abc", message("hello"));
        assertEquals("-1", prefs().getString("key@push@notify@code", null));
        // The non-numeric code "abc" is stored as "-1", and one notification remains in all after
        // both pushes.
        assertEquals(1, notifications().size());
        assertTrue(session());
    }

    @Test
    public void updateScreenAnswersHandoverAndAuthorization() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityUpdate update = AppDriver.launch(new Intent(app, ActivityUpdate.class).putExtra("key@push@notify", "201"));
        // Started with code 201 in its extra, ActivityUpdate shows the handover alert at once.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.request_sitehandover), dialogText(alert, R.id.txtMessage).getText().toString());
        alert.findViewById(R.id.btPostive).performClick();
        TextView status = update.findViewById(R.id.txtStatus);
        // The status text appears only once the server has answered, so waitFor polls for it.
        AppDriver.waitFor(() -> status.getText().length() > 0);
        assertEquals(app.getString(R.string.response_sitehandover_1), status.getText().toString());
        assertFalse(alert.isShowing());
        // Accepting with the positive button sends SiteHandOver with accept "1" and closes the
        // alert.
        assertAnswer(0, "SiteHandOver", "1");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(update);
        assertFalse(update.handlerAutoClose.hasMessages(-1)); // its polling ends with the screen

        update = AppDriver.launch(new Intent(app, ActivityUpdate.class).putExtra("key@push@notify", "204"));
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_code_authentication), dialogText(alert, R.id.txtTitle).getText().toString());
        alert.findViewById(R.id.btNegative).performClick();
        TextView status2 = update.findViewById(R.id.txtStatus);
        AppDriver.waitFor(() -> status2.getText().length() > 0);
        assertEquals(app.getString(R.string.response_auth_2), status2.getText().toString());
        // Declining with the negative button is recorded as accept "0" for CodeAuthorization.
        assertAnswer(1, "CodeAuthorization", "0");

        // an answer the server refuses (another server id): nothing recorded, the failure shown
        prefs().edit().putString("com.mivador.ServerId", "other").commit();
        update = AppDriver.launch(new Intent(app, ActivityUpdate.class).putExtra("key@push@notify", "204"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btPostive).performClick();
        TextView status3 = update.findViewById(R.id.txtStatus);
        AppDriver.waitFor(() -> status3.getText().length() > 0);
        assertEquals(app.getString(R.string.error_invalid_feedback_1), status3.getText().toString());
        assertEquals(2, server.state.list("answers").size());

        // a push 202 closes the screen
        push("202", message("XYZ0001"));
        // The screen finishes through work posted to the main looper, so a second of looper time
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(update.isFinishing());
    }

    private void assertAnswer(int index, String method, String accept) {
        // Answers are checked by index in the order the server got them: the phone's key, the
        // method name and the accept flag as strings.
        JsonObject answer = server.state.list("answers").get(index).getAsJsonObject();
        assertEquals(AppDriver.KEY, answer.get("key").getAsString());
        assertEquals(method, answer.get("method").getAsString());
        assertEquals(accept, answer.get("accept").getAsString());
    }

    @Test
    public void screensNothingOpensOpenWhenStarted() {
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("com.mivador.Operation", "O").putInt("key@batterylevel", 80).commit();
        // ActivityBleSuccess reads the operation "O" and battery level 80 from these preferences;
        // after one second of looper time its timer shows "09:58".
        ActivityBleSuccess success = AppDriver.launch(new Intent(app, ActivityBleSuccess.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.str_btn_opened), ((TextView) success.findViewById(R.id.btnStatus)).getText().toString());
        assertEquals("09:58", ((TextView) success.findViewById(R.id.txtTimer)).getText().toString());
        for (Class<?> screen : new Class<?>[]{ActivityAppSelector.class, ActivityCamera.class, ActivityCheckList.class}) {
            // Each screen is started with a bare intent and must not finish itself when started.
            assertFalse(AppDriver.launch(new Intent(app, screen)).isFinishing());
        }
    }
}
