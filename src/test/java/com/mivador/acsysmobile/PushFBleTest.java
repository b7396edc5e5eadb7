/*
 * Robolectric tests of the site handover push on the check-in screen, using PushTest's static
 * helpers to reset the server, pass data messages to the messaging service and read notifications.
 * A code 201 push posts a notification and ends the session, so pausing and resuming the screen
 * starts login and shows the handover alert. A later 202 push replaces that notification and
 * closes the alert.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.mivador.acsysmobile.PushTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Site handover pushes on the check-in program. */
@RunWith(RobolectricTestRunner.class)
public class PushFBleTest {

    @Before
    public void setUp() {
        start();
    }

    /**
     * Brings up the handover alert the same way the first test does and returns the latest dialog
     * shown.
     */
    private AlertDialog handoverAlert(Activity checkIn) {
        push("201", message("XYZ0001"));
        comeBack(checkIn);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void siteHandoverEndsSessionAndCheckInAsks() {
        Activity checkIn = AppDriver.signIn();
        assertTrue(checkIn instanceof ActivityCheckIn);
        push("201", message("XYZ0001"));
        assertEquals("XYZ0001 asks you to hand over the site", text(notifications().getNotification(201)));
        assertFalse(session());
        comeBack(checkIn);
        Intent login = shadowOf(checkIn).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("session", false));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(checkIn.getString(R.string.request_sitehandover), dialogText(alert, R.id.txtMessage).getText().toString());
    }

    @Test
    public void dismissClosesHandoverAlert() {
        Activity checkIn = AppDriver.signIn();
        AlertDialog alert = handoverAlert(checkIn);
        assertTrue(alert.isShowing());
        push("202", message("XYZ0001"));
        assertEquals("The site handover request from XYZ0001 was dismissed", text(notifications().getNotification(202)));
        // The dismiss push removes the handover notification 201.
        assertNull(notifications().getNotification(201));
        // The alert closes only through work posted to the main looper, so a second of looper time
        // is run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(alert.isShowing());
    }
}
