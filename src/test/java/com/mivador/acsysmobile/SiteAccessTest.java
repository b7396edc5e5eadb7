/*
 * Tests the site-access landing screen and the code screen against StubServer, from sign-in
 * through code requests, countdowns, prompts, GPS, maps and the SMS fallback. setUp resets the
 * server, prepares a registered install, points the cloud address at the server's port and clears
 * static fields that would otherwise carry over between tests. The static helpers type into
 * fields, tap the request button, wait for the asynchronous answer and read the server's JSON
 * records; SiteAccessF10Test reuses them through these statics. Most tests go through landing,
 * then request, then answered, and then compare the screen with the server's state.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Site access of flavor 15, from the program's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteAccessTest {
    /**
     * These fields are static so that the static helpers and SiteAccessF10Test can reach them;
     * each setUp replaces them.
     */
    static StubServer server;
    static Application app;

    @Before
    public void setUp() {
        server = StubServer.shared();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        AppDriver.registered(server);
        cloudOnThisPort(app);
        // The location and the map flag are static and outlive a test, so a fix or a map opening
        // from an earlier test would otherwise still be visible.
        RequestGPSServ.MY_LOCATION = null;
        ActivitySiteAccess.isMapOpenedForSiteLocation = 0;
    }

    /** Points the app at the server's port (-Dstub.port when several test runs share the machine). */
    static void cloudOnThisPort(Application app) {
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("com.mivador.Cloud", "http://127.0.0.1:" + Integer.getInteger("stub.port", StubServer.DEFAULT_PORT) + "/").commit();
    }

    /** The landing screen (after login, or opened again) once the server's site status has been applied. */
    static ActivitySiteAccess landing(boolean signIn) {
        // With signIn it goes through login; otherwise it launches the site screen directly, like
        // returning to the app without logging in again.
        ActivitySiteAccess screen = (ActivitySiteAccess) (signIn ? AppDriver.signIn()
                : AppDriver.launch(new Intent(app, ActivitySiteAccess.class)));
        // lastOperationFromServer is -1 until the status answer has been applied, so polling it
        // ensures the buttons already reflect the server.
        AppDriver.waitFor(() -> screen.lastOperationFromServer != -1);
        return screen;
    }

    /** A maps app that views geo: addresses. */
    static void installMaps() {
        // The component and the filter for ACTION_VIEW with the geo scheme and CATEGORY_DEFAULT
        // let a geo intent resolve to an installed activity.
        ComponentName maps = new ComponentName("org.maps", "org.maps.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("geo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception; wrapping it as an
            // AssertionError fails the test without adding throws clauses to callers.
            throw new AssertionError(e);
        }
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the site and PIN, taps "request codes" and returns the code screen once the server answered. */
    static ActivityCGSCodeWithPin request(ActivitySiteAccess screen, String site, String pin) {
        type(screen, R.id.rm_et_siteid, site);
        type(screen, R.id.sp_et_password, pin);
        // btn01 is the request button; it either starts the code screen or, for invalid fields,
        // only sets an error.
        screen.findViewById(R.id.btn01).performClick();
        // answered polls on the started code screen until the server's reply has been rendered.
        return answered(AppDriver.next(screen));
    }

    static ActivityCGSCodeWithPin answered(ActivityCGSCodeWithPin codes) {
        // The reply counts as arrived once there is either a code row or a visible message, so the
        // wait ends for errors as well as codes.
        AppDriver.waitFor(() -> codes.layCgsContainer.getChildCount() > 0 || codes.layoutCGSMessage.getVisibility() == View.VISIBLE);
        return codes;
    }

    static JsonObject access() {
        // This is the access record stored on the registered key, or null before any site was
        // accessed.
        return server.state.find("keys", "serial", AppDriver.KEY).getAsJsonObject("access");
    }

    static JsonObject site(String id) {
        return server.state.find("sites", "id", id);
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as the next dialog or a
        // network callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog alert() {
        // This assumes the latest dialog is an AlertDialog; any other kind raises
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void statusOnResumeIsTheServers() {
        JsonObject access = new JsonObject();
        access.addProperty("site", "S100");
        access.addProperty("operation", 0);
        // Seeding access before landing makes the server report S100 with operation 0, that is,
        // last opened.
        server.state.find("keys", "serial", AppDriver.KEY).add("access", access);
        ActivitySiteAccess screen = landing(true);
        assertEquals("S100", text(screen, R.id.rm_et_siteid));
        // An open site on record locks the site field and leaves Close as the only operation, with
        // Open hidden.
        assertFalse(screen.findViewById(R.id.rm_et_siteid).isEnabled());
        assertTrue(screen.findViewById(R.id.btnClose).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.btnOpen).getVisibility());
        // The label is the string resource followed directly by the site ID, such as the resource
        // text plus "S100".
        assertEquals(app.getString(R.string.str_last_accessed_site) + "S100", text(screen, R.id.txt_last_accessed_site));
    }

    @Test
    public void openShowsTheServersCodesAndCloseClosesTheSite() {
        ActivityCGSCodeWithPin codes = request(landing(true), "S300", "1234");
        // The first issued request's codes array is the reference the on-screen rows are compared
        // against.
        JsonArray issued = server.state.list("codes").get(0).getAsJsonObject().getAsJsonArray("codes");
        assertEquals(2, codes.layCgsContainer.getChildCount());
        for (int i = 0; i < 2; i++) {
            String code = issued.get(i).getAsJsonObject().get("CGSCode").getAsString();
            View row = codes.layCgsContainer.getChildAt(i);
            // Each 10-character code is shown as two halves with three spaces between them; a code
            // "ABCDE12345" would read "ABCDE   12345".
            assertEquals(code.substring(0, 5) + "   " + code.substring(5, 10), ((TextView) row.findViewById(R.id.cgscode)).getText().toString());
            assertEquals(issued.get(i).getAsJsonObject().get("AssetType").getAsString(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        assertEquals(app.getString(R.string.str_btn_opened), text(codes, R.id.btnStatus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two idle seconds the timer has ticked down to 1:59:57.
        assertEquals("1:59:57", text(codes, R.id.txtTimer));
        assertTrue(site("S300").get("open").getAsBoolean());
        assertEquals(0, access().get("operation").getAsInt());

        ActivitySiteAccess screen = landing(false);
        assertTrue(screen.findViewById(R.id.btnClose).isSelected());
        type(screen, R.id.sp_et_password, "1234");
        // Only the PIN is typed, since the site field already holds S300 from the server's status.
        screen.findViewById(R.id.btn01).performClick();
        screen.findViewById(R.id.btn01).performClick(); // a second close, from a double tap
        // The first tap's reply closes S300 and again lists its two codes.
        codes = answered(AppDriver.next(screen));
        assertEquals(2, codes.layCgsContainer.getChildCount());
        assertEquals(app.getString(R.string.str_btn_locked), text(codes, R.id.btnStatus));
        assertFalse(site("S300").get("open").getAsBoolean());
        assertEquals(1, access().get("operation").getAsInt());
        // The second reply comes from a site that is already closed, so it shows
        // error_site_already_closed.
        codes = answered(AppDriver.next(screen));
        assertEquals(app.getString(R.string.error_site_already_closed), text(codes, R.id.textView));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) { // the requests' plain form stays out of the log
            assertFalse(item.msg, item.msg.contains("PIN=" + AppDriver.PIN));
        }
    }

    @Test
    public void unknownSiteAndFieldErrors() {
        ActivitySiteAccess screen = landing(true);
        // An empty site ID sets an error on the field and starts no activity.
        type(screen, R.id.rm_et_siteid, "");
        screen.findViewById(R.id.btn01).performClick();
        assertEquals(app.getString(R.string.hint_input_siteid), ((TextView) screen.findViewById(R.id.rm_et_siteid)).getError());
        type(screen, R.id.rm_et_siteid, "S100");
        // A three-digit PIN is rejected with error_invalid_pincode before any request is made.
        type(screen, R.id.sp_et_password, "123");
        screen.findViewById(R.id.btn01).performClick();
        assertEquals(app.getString(R.string.error_invalid_pincode), ((TextView) screen.findViewById(R.id.sp_et_password)).getError());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Q999 passes the field checks but is unknown to the server, which answers
        // err_sitenotexist.
        ActivityCGSCodeWithPin codes = request(screen, "Q999", "1234");
        assertEquals(app.getString(R.string.err_sitenotexist), text(codes, R.id.textView));
    }

    @Test
    public void requestOpenCodeWhileTheSiteIsOpen() {
        // S100 is opened first, so the site is open when the landing screen comes back.
        request(landing(true), "S100", "1234");
        ActivitySiteAccess screen = landing(false);
        // The request layout opens a dialog that is prefilled with the open site.
        screen.findViewById(R.id.request_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("S100", ((TextView) dialog.findViewById(R.id.roc_siteEt)).getText().toString());
        ((TextView) dialog.findViewById(R.id.roc_pinEt)).setText("1234");
        tap(dialog, R.id.roc_continue_layout);
        ActivityCGSCodeWithPin codes = answered(AppDriver.next(screen));
        assertEquals(1, codes.layCgsContainer.getChildCount());
        // The extra request is the second codes record and is recorded with operation "O", while
        // the site stays open.
        assertEquals(2, server.state.list("codes").size());
        assertEquals("O", server.state.list("codes").get(1).getAsJsonObject().get("operation").getAsString());
        assertTrue(site("S100").get("open").getAsBoolean());
    }

    @Test
    public void mapStartsAGeoViewAtTheSite() {
        // The geo handler is installed before the landing screen opens.
        installMaps();
        ActivitySiteAccess screen = landing(true);
        // A wrong PIN ends in error_wrong_pincode, yet S200 stays in the site field for the map.
        ActivityCGSCodeWithPin codes = request(screen, "S200", "9999");
        assertEquals(app.getString(R.string.error_wrong_pincode), text(codes, R.id.textView));
        screen.findViewById(R.id.pm_nav_tv).performClick();
        AppDriver.waitFor(() -> ActivitySiteAccess.isMapOpenedForSiteLocation == 1);
        Intent geo = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The map intent carries the site's latitude and longitude as a geo query.
        assertEquals("geo:0,0?q=-23.5505,-46.6333", geo.getDataString());

        // the map shows the site typed now, not the one of the last request
        ActivitySiteAccess.isMapOpenedForSiteLocation = 0;
        // The flag was reset to 0 above, so the next wait only ends once the map has been opened
        // again.
        type(screen, R.id.rm_et_siteid, "S100");
        screen.findViewById(R.id.pm_nav_tv).performClick();
        AppDriver.waitFor(() -> ActivitySiteAccess.isMapOpenedForSiteLocation == 1);
        assertEquals("geo:0,0?q=12.9716,77.5946", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void noNetworkOffersTheSms() {
        // The gateway number saved here becomes the SMS recipient.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.Gateway", "+15550100").commit();
        ActivitySiteAccess screen = landing(true);
        // With no active network, the request falls back to the alert dialogs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(screen, R.id.rm_et_siteid, "S100");
        type(screen, R.id.sp_et_password, "1234");
        screen.findViewById(R.id.btn01).performClick();
        // The negative button of the first alert leads to a second alert titled
        // title_signal_not_cover.
        tap(alert(), R.id.btNegative);
        assertEquals(app.getString(R.string.title_signal_not_cover), ((TextView) alert().findViewById(R.id.txtTitle)).getText().toString());
        tap(alert(), R.id.btPostive);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        // The body joins operation "O", the typed site and the PIN with commas, followed by two
        // fixed fields.
        assertEquals("O,S100,1234,10M,APP", sms.getStringExtra("sms_body"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void codeAuthorizationPromptAnswersReachTheServer() {
        // The loop answers the prompt once with accept after a sign-in and once with reject after
        // a direct launch; the server is not reset in between.
        for (String answer : new String[]{"1", "0"}) {
            // A stored push code of 204 makes the landing screen show the code-authorization
            // prompt.
            app.getSharedPreferences(app.getPackageName(), 0).edit().putString("key@push@notify@code", "204").commit();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.notify(204, new Notification());
            ActivitySiteAccess screen = landing("1".equals(answer));
            // The posted notification with ID 204 must have been cancelled once the prompt is
            // shown.
            assertNull(shadowOf(notifications).getNotification(204));
            AlertDialog prompt = alert();
            assertEquals(app.getString(R.string.title_code_authentication), ((TextView) prompt.findViewById(R.id.txtTitle)).getText().toString());
            tap(prompt, "1".equals(answer) ? R.id.btPostive : R.id.btNegative);
            AppDriver.waitFor(() -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
            assertEquals(app.getString("1".equals(answer) ? R.string.response_auth_1 : R.string.response_auth_2),
                    text(screen, R.id.txtMessage));
            // Answers accumulate over both loop passes, so the last entry is the one for this
            // pass.
            JsonObject recorded = server.state.list("answers").get(server.state.list("answers").size() - 1).getAsJsonObject();
            assertEquals("CodeAuthorization", recorded.get("method").getAsString());
            assertEquals(answer, recorded.get("accept").getAsString());
            assertFalse(prompt.isShowing());
        }
    }

    @Test
    public void countdownRunsToTheServersRemainingTime() {
        ActivityCGSCodeWithPin codes = request(landing(true), "S100", "1234");
        assertEquals("04:59", text(codes, R.id.txtTimer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals("00:00", text(codes, R.id.txtTimer));
        assertEquals(View.GONE, codes.layoutCGSMessage.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.str_cgscode_expired_hint), text(codes, R.id.textView));
        assertEquals(app.getString(R.string.ok), text(codes, R.id.btnStatus));
    }

    @Test
    public void locationFixesGoWithTheCodeRequest() {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.UseGps", "true").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivitySiteAccess screen = landing(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setAccuracy(8);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.5, RequestGPSServ.MY_LOCATION.mLat, 0);
        request(screen, "S100", "1234");
        JsonObject issued = server.state.list("codes").get(0).getAsJsonObject();
        assertEquals("12.5", issued.get("lat").getAsString());
        assertEquals("77.25", issued.get("lon").getAsString());

        // the service, when started, keeps MY_LOCATION up to date too
        Robolectric.buildService(RequestGPSServ.class).create().startCommand(0, 1);
        fix.setLatitude(13.5);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13.5, RequestGPSServ.MY_LOCATION.mLat, 0);
    }

    @Test
    public void codeAuthorizationWaitEndsWithTheAuthorizedCodes() {
        // With authorize set, the server holds the codes back instead of opening the site.
        site("S100").addProperty("authorize", true);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("key@push@notify@code", "204").commit();
        ActivitySiteAccess screen = landing(true);
        tap(alert(), R.id.btPostive); // a prompt answered first: its dialog's 30 s timeout ends with its reply
        AppDriver.waitFor(() -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
        type(screen, R.id.rm_et_siteid, "S100");
        type(screen, R.id.sp_et_password, "1234");
        screen.findViewById(R.id.btn01).performClick();
        ActivityCGSCodeWithPin codes = AppDriver.next(screen);
        // The code screen shows a progress dialog with response_code_authentication while it
        // waits.
        AppDriver.waitFor(() -> ViewUtils.progressDialog != null && app.getString(R.string.response_code_authentication).equals(
                ((TextView) ViewUtils.progressDialog.findViewById(R.id.progressMsg)).getText().toString()));
        // Thirty seconds later the dialog is still showing and S100 has no open property, so
        // nothing has been issued yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ViewUtils.progressDialog.isShowing());
        assertFalse(site("S100").has("open"));

        site("S100").addProperty("authorize", false); // the code is authorized, and push 210 tells this phone
        PushTest.push("210", PushTest.message("XYZ0001"));
        // One idle second after push 210, the code screen shows one code row and S100 is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, answered(codes).layCgsContainer.getChildCount());
        assertTrue(site("S100").get("open").getAsBoolean());
    }

    @Test
    public void gpsWaitAndUpdatesEndWithTheirScreens() throws Exception {
        // Turning on UseGps and the GPS provider makes the code screen wait for a location fix
        // before it requests codes.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.UseGps", "true").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivitySiteAccess screen = landing(true);
        type(screen, R.id.rm_et_siteid, "S100");
        type(screen, R.id.sp_et_password, "1234");
        screen.findViewById(R.id.btn01).performClick();
        // the phone is turned while the code screen waits for a fix: only the new screen asks for codes
        ActivityController<ActivityCGSCodeWithPin> waiting = Robolectric.buildActivity(ActivityCGSCodeWithPin.class,
                shadowOf(screen).getNextStartedActivity()).setup().recreate();
        // Sixteen idle seconds give the recreated screen time to finish its wait and send its
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        answered(waiting.get());
        // The half-second sleep and the extra idle let any late request land before the count of
        // codes records is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one codes record proves that the destroyed screen sent no request of its own.
        assertEquals(1, server.state.list("codes").size());

        // the site screen, once left, takes no more GPS updates
        screen.finish();
        // After the activity is destroyed, no GPS location request may remain registered.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
