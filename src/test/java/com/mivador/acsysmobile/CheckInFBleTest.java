/*
 * Drives ActivityCheckIn under Robolectric from sign-in and checks two things: the messages the
 * screen shows, and what the server state records (site checkins, the key's access entry with its
 * operation code, handover answers). Each test starts with landing, which signs in and waits until
 * the screen has read the site status. The tap helper types the site and PIN, clicks a button and
 * waits for the message panel. waitFor moves the main looper's clock forward, because the screen
 * delays its steps and server replies come from other threads. Tests that need a fresh screen call
 * landing again rather than reusing the first one.
 */
package com.mivador.acsysmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.mivador.acsysmobile.SiteAccessTest.access;
import static com.mivador.acsysmobile.SiteAccessTest.app;
import static com.mivador.acsysmobile.SiteAccessTest.server;
import static com.mivador.acsysmobile.SiteAccessTest.site;
import static com.mivador.acsysmobile.SiteAccessTest.text;
import static com.mivador.acsysmobile.SiteAccessTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check-in of flavor ble, from the program's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFBleTest {

    @Before
    public void setUp() {
        // SiteAccessTest's setUp prepares the shared static app and server that the static imports
        // (access, site, server, text, type) read.
        new SiteAccessTest().setUp();
        // The map flag is static and survives between tests. A 1 left by
        // mapStartsAGeoViewAtTheSite would otherwise make a later wait on it pass at once.
        ActivityCheckIn.isMapOpenedForSiteLocation = 0;
    }

    /** Runs the main looper with its clock moving (the screen's steps are delayed) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives 400 rounds of 100 ms looper time, up to 40 simulated seconds. The condition is
        // checked only after each idle, so the looper always runs at least once before this
        // returns.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The short real sleep lets replies from other threads arrive between rounds of looper
            // time.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static ActivityCheckIn landing() {
        // The cast assumes this flavor lands on ActivityCheckIn after signing in; any other screen
        // fails here with a ClassCastException.
        ActivityCheckIn screen = (ActivityCheckIn) AppDriver.signIn();
        // -1 means the site status has not arrived yet. checkInAndOut later waits for 2 after a
        // check-in and 3 after a check-out.
        waitFor(() -> screen.mSiteStatusWhileResuming != -1);
        return screen;
    }

    /** Types the site and PIN, taps the button and returns the message the screen shows. */
    static String tap(ActivityCheckIn screen, int button, String site, String pin) {
        // A null site leaves the field untouched. The check-out taps rely on this, since after a
        // check-in the field already shows the site.
        if (site != null) {
            type(screen, R.id.rm_et_siteid, site);
        }
        type(screen, R.id.rm_et_password, pin);
        screen.findViewById(button).performClick();
        // The message text is read only once the panel is visible, so the caller gets the reply to
        // this click.
        waitFor(() -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
        return text(screen, R.id.txtMessage);
    }

    static void closeMessage(ActivityCheckIn screen) {
        // Several tests wait on a new status or a next screen only after this close, so the screen
        // moves on from the message here.
        screen.findViewById(R.id.btCloseMsg).performClick();
    }

    static String says(int id, String site) {
        // The string resources use XYZ as the site placeholder. For example,
        // says(response_checkin_successfully, "C500") gives that message with C500 in place of
        // XYZ.
        return app.getString(id).replace("XYZ", site);
    }

    /**
     * Adds an access entry (site and operation) to the server's record of this key's serial. A
     * landing made afterwards reads it.
     */
    static void storeAccess(String site, int operation) {
        JsonObject access = new JsonObject();
        access.addProperty("site", site);
        access.addProperty("operation", operation);
        server.state.find("keys", "serial", AppDriver.KEY).add("access", access);
    }

    @Test
    public void checkInAndOut() {
        // The ticket hint shows the PARN setting is on by default. So P5001 is typed as a ticket,
        // and after the check-in the field shows the site C500 instead.
        ActivityCheckIn screen = landing();
        assertEquals(app.getString(R.string.ticket_no), ((TextView) screen.findViewById(R.id.rm_et_siteid)).getHint().toString());
        assertEquals(says(R.string.response_checkin_successfully, "C500"), tap(screen, R.id.btn01, "P5001", "1234"));
        assertEquals("C500", text(screen, R.id.rm_et_siteid));
        assertTrue(site("C500").getAsJsonArray("checkins").toString().contains(AppDriver.KEY));
        // The key's access entry records operation 2 for a check-in and 3 for a check-out.
        assertEquals(2, access().get("operation").getAsInt());
        closeMessage(screen);
        waitFor(() -> screen.findViewById(R.id.btn02).getVisibility() == View.VISIBLE && screen.mSiteStatusWhileResuming == 2);
        assertEquals(app.getString(R.string.title_request_checkout), text(screen, R.id.txtTitlebar));

        // Check-out needs only the PIN, since the site field still holds C500.
        assertEquals(says(R.string.response_checkout_successfully, "C500"), tap(screen, R.id.btn02, null, "1234"));
        assertEquals(0, site("C500").getAsJsonArray("checkins").size());
        assertEquals(3, access().get("operation").getAsInt());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn01).getVisibility());

        // checked in again; the opener closes the site; checking out now gets the server's "already closed"
        closeMessage(screen);
        waitFor(() -> screen.mSiteStatusWhileResuming == 3);
        tap(screen, R.id.btn01, "P5001", "1234");
        closeMessage(screen);
        waitFor(() -> screen.mSiteStatusWhileResuming == 2);
        // The site is closed on the server between the second check-in and its check-out, so the
        // check-out gets the closed-site reply.
        site("C500").addProperty("open", false);
        assertEquals(says(R.string.response_site_closed, "C500"), tap(screen, R.id.btn02, null, "1234"));
        // Even with the closed-site reply, the access entry ends at operation 3, as after a normal
        // check-out.
        assertEquals(3, access().get("operation").getAsInt());
    }

    @Test
    public void settingsToggleIsKeptAndTheNextCheckInFollowsIt() {
        ActivityCheckIn screen = landing();
        screen.findViewById(R.id.btSettings).performClick();
        ActivitySetting settings = AppDriver.next(screen);
        ViewGroup rows = settings.findViewById(R.id.layoutSettings);
        assertEquals(app.getString(R.string.setting_parn), ((TextView) rows.getChildAt(0).findViewById(R.id.txtItem)).getText().toString());
        // The first row is the PARN setting; clicking its toggle flips it from the default.
        rows.getChildAt(0).findViewById(R.id.txtItemToggle).performClick();
        settings.findViewById(R.id.btBackSettings).performClick();
        assertTrue(settings.isFinishing());

        // A new ActivitySetting reads the stored value, which shows the choice was kept and was
        // not only drawn on the old screen.
        settings = AppDriver.launch(new Intent(app, ActivitySetting.class));
        ImageView toggle = settings.findViewById(R.id.txtItemToggle);
        assertEquals(R.drawable.mivador_toggle_yes, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // The default passed is true, so false can only come from the stored setting.
        assertFalse(settings.getAppBoolData(ActivitySetting.KEY_SETTING_PARN, true));

        ActivityCheckIn again = landing();
        // With PARN off, the field's hint becomes the site id, so C500 is typed directly instead
        // of a P-prefixed ticket.
        assertEquals(app.getString(R.string.site_id), ((TextView) again.findViewById(R.id.rm_et_siteid)).getHint().toString());
        assertEquals(says(R.string.response_checkin_successfully, "C500"), tap(again, R.id.btn01, "C500", "1234"));
        assertEquals(2, access().get("operation").getAsInt());
    }

    @Test
    public void helpListsTitlesAndShowsTheTappedContent() {
        ActivityCheckIn screen = landing();
        screen.findViewById(R.id.btHelp).performClick();
        ActivityHelp help = AppDriver.next(screen);
        // Titles and contents are parallel arrays; row 1 of the list matches index 1 of both.
        String[] titles = app.getResources().getStringArray(R.array.str_help_title);
        String[] contents = app.getResources().getStringArray(R.array.str_help_content);
        ViewGroup list = help.findViewById(R.id.layoutHelp);
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.txtHelpTitle)).getText().toString());
        list.getChildAt(1).performClick();
        View content = help.findViewById(R.id.layoutHelpContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(titles[1], ((TextView) content.findViewById(R.id.txtHelpTitle)).getText().toString());
        ViewGroup paragraphs = content.findViewById(R.id.layoutHelpContentItem);
        // The content shows as paragraph rows split on blank lines. The first row holds the first
        // paragraph, trimmed.
        assertEquals(contents[1].split("\n\n")[0].trim(), ((TextView) paragraphs.getChildAt(0).findViewById(R.id.txtHelpTitle)).getText().toString());
    }

    @Test
    public void mapStartsAGeoViewAtTheSite() {
        SiteAccessTest.installMaps();
        ActivityCheckIn screen = landing();
        type(screen, R.id.rm_et_siteid, "P6001");
        screen.findViewById(R.id.pm_nav_tv).performClick();
        // The screen sets this static flag to 1 once it has opened the map for the typed site.
        waitFor(() -> ActivityCheckIn.isMapOpenedForSiteLocation == 1);
        Intent geo = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The site's coordinates reach the map as the query of a geo URI at 0,0.
        assertEquals("geo:0,0?q=41.9028,12.4964", geo.getDataString());
    }

    @Test
    public void mapOfflineOffersTheSmsToTheGateway() {
        // The SMS goes to the number stored under com.mivador.Gateway.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.Gateway", "+15550100").commit();
        ActivityCheckIn screen = landing();
        type(screen, R.id.rm_et_siteid, "P6001");
        type(screen, R.id.rm_et_password, "1234");
        screen.findViewById(R.id.pm_nav_tv).performClick();
        // the network goes just after the tap, before the location request leaves
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // One second of looper time lets the offline location request fail and the first alert
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first alert is declined and the next one accepted; only then is the SMS compose
        // intent started.
        SiteAccessTest.tap(SiteAccessTest.alert(), R.id.btNegative);
        SiteAccessTest.tap(SiteAccessTest.alert(), R.id.btPostive);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:+15550100", sms.getDataString());
        // Only the end of the body is fixed: the site, the PIN and the constant 10M and APP
        // fields.
        assertTrue(sms.getStringExtra("sms_body").endsWith(",P6001,1234,10M,APP"));
    }

    @Test
    public void siteHandoverAnswersReachTheServer() {
        // Runs twice, accepting with 1 and then declining with 0, each round on a new landing.
        for (String answer : new String[]{"1", "0"}) {
            // With push code 201 stored before landing, the screen opens on the site-handover
            // alert.
            app.getSharedPreferences(app.getPackageName(), 0).edit().putString("key@push@notify@code", "201").commit();
            ActivityCheckIn screen = landing();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.title_request_sitehandover), ((TextView) alert.findViewById(R.id.txtTitle)).getText().toString());
            alert.findViewById("1".equals(answer) ? R.id.btPostive : R.id.btNegative).performClick();
            waitFor(() -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
            assertEquals(app.getString("1".equals(answer) ? R.string.response_sitehandover_1 : R.string.response_sitehandover_3),
                    text(screen, R.id.txtMessage));
            // Reads the last recorded answer, so the second round checks its own reply and not the
            // first one's.
            JsonObject recorded = server.state.list("answers").get(server.state.list("answers").size() - 1).getAsJsonObject();
            assertEquals("SiteHandOver", recorded.get("method").getAsString());
            assertEquals(answer, recorded.get("accept").getAsString());
            assertFalse(alert.isShowing());
        }
    }

    @Test
    public void closedSiteLeadsToTheCodeRequestScreen() {
        ActivityCheckIn screen = landing();
        // P5001 and P6001 map to different sites. P6001's site C600 is closed, so the check-in is
        // refused and the access entry records operation 1.
        assertEquals(says(R.string.response_site_closed, "C600"), tap(screen, R.id.btn01, "P6001", "1234"));
        assertEquals(1, access().get("operation").getAsInt());
        closeMessage(screen);
        // Closing the message opens ActivityCheckInSiteAccess with C600 filled in, Open selected
        // and Close hidden.
        ActivityCheckInSiteAccess pin = AppDriver.next(screen);
        assertEquals("C600", text(pin, R.id.rm_et_siteid));
        assertTrue(pin.findViewById(R.id.btnOpen).isSelected());
        assertEquals(View.GONE, pin.findViewById(R.id.btnClose).getVisibility());
        // A two-digit PIN is rejected with a field error. An empty site is rejected next with its
        // own error.
        type(pin, R.id.sp_et_password, "12");
        pin.findViewById(R.id.btn01).performClick();
        assertEquals(app.getString(R.string.error_invalid_pincode), ((TextView) pin.findViewById(R.id.sp_et_password)).getError());
        type(pin, R.id.rm_et_siteid, "");
        pin.findViewById(R.id.btn01).performClick();
        assertEquals(app.getString(R.string.hint_input_siteid), ((TextView) pin.findViewById(R.id.rm_et_siteid)).getError());
        type(pin, R.id.rm_et_siteid, "C600");
        type(pin, R.id.sp_et_password, "1234");
        pin.findViewById(R.id.btn01).performClick();
        // Valid input starts ActivityBleConnect asking for a code transfer, and the PIN screen
        // finishes.
        Intent transfer = shadowOf(pin).getNextStartedActivity();
        assertEquals(ActivityBleConnect.class.getName(), transfer.getComponent().getClassName());
        assertTrue(transfer.getBooleanExtra("requestCodeTransfer", false));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void checkInRepliesFollowTheSiteState() {
        ActivityCheckIn screen = landing();
        // X12 fails the ticket format on the screen itself. The field gets an error and no message
        // panel shows, so a plain click is used instead of tap.
        type(screen, R.id.rm_et_siteid, "X12");
        type(screen, R.id.rm_et_password, "1234");
        screen.findViewById(R.id.btn01).performClick();
        assertEquals(app.getString(R.string.error_invalid_ticketno), ((TextView) screen.findViewById(R.id.rm_et_siteid)).getError());
        // An unknown ticket gets the response string for code 116T.
        assertEquals(GlobalContext.getResponeString(app, "116T"), tap(screen, R.id.btn01, "P9999", "1234"));
        closeMessage(screen);
        // P7001's site C700 is open already, and the access entry records operation 1.
        assertEquals(says(R.string.response_site_opened_already, "C700"), tap(screen, R.id.btn01, "P7001", "1234"));
        assertEquals(1, access().get("operation").getAsInt());

        // the user opened C500 (with the key): checking out sends them to close it
        storeAccess("C500", 0);
        // A new landing reads the stored access entry and shows the check-out button.
        ActivityCheckIn opener = landing();
        assertEquals(View.VISIBLE, opener.findViewById(R.id.btn02).getVisibility());
        type(opener, R.id.rm_et_password, "1234");
        opener.findViewById(R.id.btn02).performClick();
        waitFor(() -> shadowOf(opener).peekNextStartedActivity() != null);
        assertEquals(ActivityCheckInSiteAccess.class.getName(), shadowOf(opener).getNextStartedActivity().getComponent().getClassName());
        // The opener's check-out goes to the site access screen with Operation stored as C. The
        // server's operation stays 0.
        assertEquals("C", opener.getAppData("com.mivador.Operation"));
        assertEquals(0, access().get("operation").getAsInt());
    }

    @Test
    public void checkInBeforeAnyFixSendsTheLastKnownLocation() {
        // Before any fix arrives, the check-in sends the GPS provider's last known location; the
        // server keeps lat and lon as strings.
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(45.5);
        known.setLongitude(9.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        ActivityCheckIn screen = landing();
        assertEquals(says(R.string.response_checkin_successfully, "C500"), tap(screen, R.id.btn01, "P5001", "1234"));
        assertEquals("45.5", access().get("lat").getAsString());
        assertEquals("9.25", access().get("lon").getAsString());
    }

    @Test
    public void aQuickSecondTapChecksInOnce() {
        ActivityCheckIn screen = landing();
        type(screen, R.id.rm_et_siteid, "P5001");
        type(screen, R.id.rm_et_password, "1234");
        // This first click is not waited on, so tap's click comes right after it.
        screen.findViewById(R.id.btn01).performClick();
        assertEquals(says(R.string.response_checkin_successfully, "C500"), tap(screen, R.id.btn01, "P5001", "1234"));
        long end = System.currentTimeMillis() + 1500; // time for a second request's answer to arrive
        waitFor(() -> System.currentTimeMillis() > end);
        // After 1.5 real seconds the panel still shows the success text, so no second reply has
        // replaced it.
        assertEquals(says(R.string.response_checkin_successfully, "C500"), text(screen, R.id.txtMessage));
    }

    @Test
    public void leavingTheScreenStopsItsPollingAndGpsUntilItIsBack() {
        // UseGps on and the GPS provider enabled make the screen listen for fixes.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.UseGps", "true").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityCheckIn screen = landing();
        screen.findViewById(R.id.btHelp).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // A message of what -1 on handlerAutoClose is the screen's polling; the pause removes it.
        assertFalse(screen.handlerAutoClose.hasMessages(-1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A fix that arrives while the screen is paused is not stored under GPSLocation.
        assertNull(screen.getAppData("com.mivador.GPSLocation"));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Resuming posts the polling again, and the next fix is stored.
        assertTrue(screen.handlerAutoClose.hasMessages(-1));
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getAppData("com.mivador.GPSLocation").contains("45.5"));
    }
}
