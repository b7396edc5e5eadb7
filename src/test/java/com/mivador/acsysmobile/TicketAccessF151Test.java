/*
 * Robolectric tests that drive the flavor-151 screens as a user would: the landing screen
 * ActivitySiteAccess151V, the codes screen ActivityCGSCodeWithPin, the asset list
 * ActivityAssetList and the photo screen ActivityImageProcessing, all talking to the shared
 * StubServer. Every test signs in through home(), directly or through assetListOfOpenSite, then
 * chains the private step helpers, which fill fields, tap views and pick up the next started
 * screen with AppDriver.next. Helpers that wait on the server end in loaded(), and a lower screen
 * is brought back to the front by hand through resume(). Tests set up cases by editing the
 * server's live JSON state through access() and asset() and check results in that same state, so
 * setUp must clear it first.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mivador.acsysmobile.utils.ViewUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flavor 151: access base with footprints, reopen, workflow-B assets, photos and their upload. */
@RunWith(RobolectricTestRunner.class)
public class TicketAccessF151Test {
    /**
     * The one StubServer instance shared by all tests; its state holds JSON records that the tests
     * both edit before acting and read afterwards.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.shared();
        // shared() hands back the same instance every time, so this reset is what drops
        // footprints, photos, asset operations and access records changed by an earlier test;
        // registered(server) then prepares the phone against that fresh state before any sign-in.
        server.reset();
        AppDriver.registered(server);
    }

    @Test
    public void ticketGivesCodesAndClosedTicketIsReopened() {
        ActivitySiteAccess151V home = home();
        chooseBase(home, 1);
        // Base 1 is the dialog item with view id 1, under which the footprint field takes a
        // P-ticket; the answer is one code row named after the site whose code has 13 characters,
        // and the server keeps the ticket in the key's access record.
        ActivityCGSCodeWithPin codes = request(home, "T300", "P1001");
        assertEquals("Site T300", text(codes.layCgsContainer.getChildAt(0), R.id.name));
        assertEquals(13, text(codes.layCgsContainer.getChildAt(0), R.id.cgscode).length());
        assertEquals("P1001", access().get("footprintId").getAsString());
        back(home, codes);
        // After the codes screen closes, the landing screen keeps the ticket typed and selects the
        // close button, showing that the site is now open and the next request will close it.
        assertEquals("P1001", ((EditText) home.findViewById(R.id.rm_et_footprint_id)).getText().toString());
        assertTrue(home.findViewById(R.id.btnClose).isSelected());
        // Null arguments leave the fields as they are, so this repeats T300/P1001; with close
        // selected it closes the site, and the server records operation 1 (0 is open, as
        // assetListOfOpenSite sets).
        back(home, request(home, null, null));
        assertEquals(1, access().get("operation").getAsInt());

        // The server holds P1002 as closed, so instead of codes the screen asks whether to reopen
        // the ticket; answering yes at 101 makes the server reopen it and return one code.
        ActivityCGSCodeWithPin closed = request(home, "T300", "P1002");
        assertEquals(home.getString(R.string.error_ticketclosed_request_reopen), text(closed, R.id.textView));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.layoutAlert).getVisibility());
        closed.findViewById(R.id.btYes).performClick();
        loaded();
        assertEquals(1, closed.layCgsContainer.getChildCount());
        assertFalse(server.state.find("footprints", "id", "P1002").get("closed").getAsBoolean());
        assertEquals("P1002", access().get("footprintId").getAsString());
    }

    /**
     * With the default base and no ticket, T400 is a site whose assets are chosen on a list the
     * landing screen opens after the first code.
     */
    @Test
    public void workflowBSitePicksClosedAssetsAndRefusesMixing() {
        ActivitySiteAccess151V home = home();
        back(home, request(home, "T400", null));
        ActivityAssetList assets = AppDriver.next(home);
        loaded();
        pick(assets, "Cabinet 1");
        pick(assets, "Cabinet 2");
        assertEquals(assets.getString(R.string.request_open_code), text(assets, R.id.l_tv_requestcode));
        // Both checked cabinets are requested together, and each gets its own code row in the
        // order they were picked; the server then marks Cabinet 2 open with Operation 0.
        ActivityCGSCodeWithPin codes = requestAssets(assets);
        assertEquals("Cabinet 1", text(codes.layCgsContainer.getChildAt(0), R.id.name));
        assertEquals("Cabinet 2", text(codes.layCgsContainer.getChildAt(1), R.id.name));
        assertEquals(0, asset("Cabinet 2").get("Operation").getAsInt());
        back(assets, codes);

        // An asset that is open shows its name in red; picking it means closing it, so adding
        // Shelter, a closed asset to be opened, is refused with a toast and its box is left
        // unchecked.
        assertEquals(Color.RED, label(assets, "Cabinet 1").getCurrentTextColor());
        pick(assets, "Cabinet 1");
        CheckBox shelter = pick(assets, "Shelter");
        assertEquals("Multiple operation is not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(shelter.isChecked());
    }

    /** The asset list the landing screen opens for T400, opened by this phone with "Cabinet 1" open. */
    ActivityAssetList assetListOfOpenSite() {
        // The state must be edited before home() signs in, because the landing screen reads the
        // site's status at sign-in and only then opens the asset list for an open site.
        JsonObject access = access();
        access.addProperty("site", "T400");
        access.addProperty("operation", 0);
        asset("Cabinet 1").addProperty("Operation", 0);
        ActivityAssetList assets = AppDriver.next(home());
        loaded();
        return assets;
    }

    @Test
    public void openAssetBlocksBackUntilItIsClosed() {
        ActivityAssetList assets = assetListOfOpenSite();
        // With Cabinet 1 still open the list refuses to close and shows a toast; only after its
        // close code (Operation back to 1) does back finish the screen.
        assets.onBackPressed();
        assertFalse(assets.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some assets are opened"));

        pick(assets, "Cabinet 1");
        assertEquals(assets.getString(R.string.request_close_code), text(assets, R.id.l_tv_requestcode));
        back(assets, requestAssets(assets));
        assertEquals(1, asset("Cabinet 1").get("Operation").getAsInt());
        assets.onBackPressed();
        assertTrue(assets.isFinishing());
    }

    @Test
    public void photosAreStoredPerGroupAndEveryGroupIsUploaded() throws Exception {
        ActivitySiteAccess151V home = home();
        // visitWithPhoto stores the photo in a file named from the group id plus "B_JSON.txt"
        // under .mivador in external storage; "/9j/" is how Base64 text of JPEG data begins, the
        // capture having been written as JPEG.
        String first = visitWithPhoto(home);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(
                android.os.Environment.getExternalStorageDirectory(), ".mivador/" + first + "B_JSON.txt").toPath())));
        assertEquals("BEFORE", stored.getString("actiontype"));
        assertEquals("T300", stored.getString("siteid"));
        assertTrue(stored.getString("photostring").startsWith("/9j/"));
        // Group ids are compared with a timestamp of second resolution, so the test waits until
        // the clock has moved on; a second visit within the same second would otherwise reuse the
        // first id.
        while (home.getDateFormat("yyyyMMddHHmmss").equals(first)) {
            Thread.sleep(100);
        }
        String second = visitWithPhoto(home);
        // Each visit appends its group id to a JSON array in app data, in visiting order.
        assertEquals("[\"" + first + "\",\"" + second + "\"]", home.getAppData("key@groupid@list"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.pm_image_upload).getVisibility());
        // One tap uploads every pending group in list order, the first carrying exactly the stored
        // Base64 photo, and empties the list afterwards.
        home.findViewById(R.id.pm_image_upload).performClick();
        loaded();
        JsonArray photos = server.state.list("photos");
        assertEquals(2, photos.size());
        assertEquals(first, photos.get(0).getAsJsonObject().get("groupid").getAsString());
        assertEquals(second, photos.get(1).getAsJsonObject().get("groupid").getAsString());
        assertEquals(stored.getString("photostring"), photos.get(0).getAsJsonObject().get("photostring").getAsString());
        assertEquals("[]", home.getAppData("key@groupid@list"));
    }

    @Test
    public void footprintFieldErrors() {
        ActivitySiteAccess151V home = home();
        chooseBase(home, 1);
        EditText footprint = home.findViewById(R.id.rm_et_footprint_id);
        // The empty ticket gets the input hint, while X12 and PA1 both get the invalid-ticket
        // error; P1001 elsewhere is accepted.
        for (String ticket : new String[]{"", "X12", "PA1"}) {
            fill(home, "T300", ticket);
            home.findViewById(R.id.btn01).performClick();
            // getError returns a CharSequence, possibly null, so String.valueOf turns it into text
            // that can be compared (null becomes "null").
            assertEquals(home.getString(ticket.isEmpty() ? R.string.hint_input_ticketid : R.string.error_invalid_ticketid),
                    String.valueOf(footprint.getError()));
        }
        // Base 3 expects an incident id such as I3001, so a P-ticket is refused with the incident
        // error; none of these cases starts the codes screen.
        chooseBase(home, 3);
        fill(home, "T300", "P1");
        home.findViewById(R.id.btn01).performClick();
        assertEquals(home.getString(R.string.error_invalid_incidentid), String.valueOf(footprint.getError()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        ActivitySiteAccess151V home = home();
        chooseBase(home, 1);
        // Unknown ticket, a ticket that T300 holds but T400 does not, and an unknown site; only
        // the last gives the site-not-exist message.
        String[][] cases = {{"T300", "P9999"}, {"T400", "P1001"}, {"X1", "P1001"}};
        for (String[] c : cases) {
            ActivityCGSCodeWithPin codes = request(home, c[0], c[1]);
            // The site and ticket joined make the assertion message, so a failure names the case.
            assertEquals(c[0] + c[1], home.getString(c[0].equals("X1") ? R.string.err_sitenotexist
                    : R.string.error_invalid_ticket), text(codes, R.id.textView));
            // finish() is used instead of back(), which insists that the screen shows at least one
            // code.
            codes.finish();
        }
        fill(home, "T300", "P1001");
        ((EditText) home.findViewById(R.id.sp_et_password)).setText("9999");
        home.findViewById(R.id.btn01).performClick();
        ActivityCGSCodeWithPin codes = AppDriver.next(home);
        loaded();
        assertEquals(home.getString(R.string.error_wrong_pincode), text(codes, R.id.textView));
        codes.finish();

        // Site T400 is made open with Cabinet 1 open; resume() lets the landing screen reread that
        // status, which selects the close button.
        access().addProperty("site", "T400");
        access().addProperty("operation", 0);
        asset("Cabinet 1").addProperty("Operation", 0);
        resume(home);
        chooseBase(home, 0);
        assertTrue(home.findViewById(R.id.btnClose).isSelected());
        // Closing the site while an asset lock is open is refused, and the server's operation
        // stays 0.
        assertEquals(home.getString(R.string.err_assetlocknotclosed), text(request(home, null, null), R.id.textView));
        assertEquals(0, access().get("operation").getAsInt());
    }

    // ---- the user's steps ----

    /** Signs in and waits for the landing screen's site status. */
    private static ActivitySiteAccess151V home() {
        ActivitySiteAccess151V home = (ActivitySiteAccess151V) AppDriver.signIn();
        loaded();
        return home;
    }

    private static void loaded() {
        // A null dialog counts as done as well as a hidden one, so a screen that never showed the
        // progress dialog does not block the wait.
        AppDriver.waitFor(() -> ViewUtils.progressDialog == null || !ViewUtils.progressDialog.isShowing());
    }

    private static void chooseBase(ActivitySiteAccess151V home, int index) {
        // The base dialog's items are found by a view id equal to their position, so index 0, 1 or
        // 3 picks that item.
        home.findViewById(R.id.rm_et_accessbase).performClick();
        ShadowDialog.getLatestDialog().findViewById(index).performClick();
    }

    private static void fill(ActivitySiteAccess151V home, String site, String footprint) {
        // Null leaves a field as already typed; the PIN is typed every time.
        if (site != null) {
            ((EditText) home.findViewById(R.id.rm_et_siteid)).setText(site);
        }
        if (footprint != null) {
            ((EditText) home.findViewById(R.id.rm_et_footprint_id)).setText(footprint);
        }
        ((EditText) home.findViewById(R.id.sp_et_password)).setText(AppDriver.PIN);
    }

    /** Fills the screen, taps "request" and waits for the codes screen's answer. */
    private static ActivityCGSCodeWithPin request(ActivitySiteAccess151V home, String site, String footprint) {
        fill(home, site, footprint);
        // btn01 is the request button; the codes screen it starts shows the server's answer once
        // loaded() returns.
        home.findViewById(R.id.btn01).performClick();
        ActivityCGSCodeWithPin codes = AppDriver.next(home);
        loaded();
        return codes;
    }

    private static ActivityCGSCodeWithPin requestAssets(ActivityAssetList assets) {
        ((EditText) assets.findViewById(R.id.sp_et_password)).setText(AppDriver.PIN);
        ((View) assets.findViewById(R.id.l_tv_requestcode).getParent()).performClick();
        ActivityCGSCodeWithPin codes = AppDriver.next(assets);
        loaded();
        return codes;
    }

    /** Leaves the codes screen by its button; the screen below comes back to the front. */
    private static void back(Activity below, ActivityCGSCodeWithPin codes) {
        // The codes screen's own text is the failure message, so a refusal shows up as its reason.
        assertTrue(text(codes, R.id.textView), codes.layCgsContainer.getChildCount() > 0);
        codes.findViewById(R.id.btn01).performClick();
        resume(below);
    }

    /** The screen below comes back to the front when the one above finishes. */
    private static void resume(Activity below) {
        // The lower screen is resumed directly by the test; the refresh that onResume starts may
        // reach the server, so loaded() waits for it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        loaded();
    }

    /** Opens T300, takes the "before" photo of the group, closes the site; returns the group id. */
    private static String visitWithPhoto(ActivitySiteAccess151V home) throws Exception {
        // Base 0 takes no ticket; the site is opened first so that a group id exists in app data
        // for the photo.
        chooseBase(home, 0);
        back(home, request(home, "T300", null));
        String group = home.getAppData("key@groupid");
        home.findViewById(R.id.pm_image_process).performClick();
        ActivityImageProcessing photos = AppDriver.next(home);
        photos.findViewById(R.id.imgBefore).performClick();
        // Tapping the before-photo view asks for a camera capture for result; the test plays the
        // camera by writing a 1200 by 900 blue JPEG at quality 80 to the file named in
        // EXTRA_OUTPUT.
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap image = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // RESULT_OK arrives with no data Intent, so the photo screen has to read the picture from
        // that file.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        photos.findViewById(R.id.rm_tv_ok).performClick();
        resume(home);
        // After the photo the site is still open and the close button selected, so this request
        // closes T300 again.
        back(home, request(home, null, null));
        return group;
    }

    private static LinearLayout row(ActivityAssetList assets, String name) {
        return find(assets.findViewById(R.id.viewAssetList), name);
    }

    private static LinearLayout find(View view, String name) {
        // Depth-first search for a TextView whose text equals the name exactly; the row is its
        // parent, so the name label must sit directly in the row's LinearLayout.
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return (LinearLayout) view.getParent();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                LinearLayout found = find(((android.view.ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        // No such label gives null, and callers then fail with a NullPointerException.
        return null;
    }

    private static CheckBox checkBox(ActivityAssetList assets, String name) {
        return row(assets, name).findViewById(R.id.chkAsset);
    }

    private static TextView label(ActivityAssetList assets, String name) {
        return row(assets, name).findViewById(R.id.txtAssetName);
    }

    private static CheckBox pick(ActivityAssetList assets, String name) {
        CheckBox box = checkBox(assets, name);
        box.performClick();
        return box;
    }

    // ---- what the screens and the server hold ----

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonObject access() {
        // The key whose serial is AppDriver.KEY holds the access record; when it is missing, a
        // closed default is added with no site and operation 1.
        JsonObject key = server.state.find("keys", "serial", AppDriver.KEY);
        if (!key.has("access151")) {
            JsonObject access = new JsonObject();
            access.addProperty("site", "");
            access.addProperty("operation", 1);
            key.add("access151", access);
        }
        // The live JSON object is returned, so property changes made by tests change the server's
        // state at once.
        return key.getAsJsonObject("access151");
    }

    private JsonObject asset(String name) {
        // Assets are looked up only on site T400, by AssetName; the live object comes back, or
        // null for an unknown name.
        for (JsonElement e : server.state.find("sites", "id", "T400").getAsJsonArray("assets")) {
            if (name.equals(e.getAsJsonObject().get("AssetName").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void refusedUploadKeepsItsGroupAndEndsTheDialog() throws Exception {
        ActivitySiteAccess151V home = home();
        String group = visitWithPhoto(home);
        JsonObject key = server.state.find("keys", "serial", AppDriver.KEY);
        key.addProperty("imei", "000000000000000"); // the server refuses photos of a phone it does not know
        // The refused upload leaves the group id pending; once the phone is known again, the next
        // tap uploads it and empties the list.
        home.findViewById(R.id.pm_image_upload).performClick();
        loaded();
        assertEquals("[\"" + group + "\"]", home.getAppData("key@groupid@list"));
        key.addProperty("imei", AppDriver.IMEI);
        home.findViewById(R.id.pm_image_upload).performClick();
        loaded();
        assertEquals("[]", home.getAppData("key@groupid@list"));
        assertEquals(1, server.state.list("photos").size());
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.pm_image_upload).performClick(); // nothing is left to upload
        // Same Dialog object as before the tap, so an empty list opens no new dialog.
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    @Test
    public void reopenedTicketKeepsTheSelectedAssets() {
        ActivitySiteAccess151V home = home();
        chooseBase(home, 3);
        back(home, request(home, "T400", "I3001"));
        ActivityAssetList assets = AppDriver.next(home);
        loaded();
        // The ticket is closed on the server while the list is open, so the request for Cabinet 1
        // gets the reopen prompt; after yes, the code and the open asset are still for Cabinet 1.
        server.state.find("footprints", "id", "I3001").addProperty("closed", true);
        pick(assets, "Cabinet 1");
        ActivityCGSCodeWithPin codes = requestAssets(assets);
        codes.findViewById(R.id.btYes).performClick();
        loaded();
        assertEquals(1, codes.layCgsContainer.getChildCount());
        assertEquals("Cabinet 1", text(codes.layCgsContainer.getChildAt(0), R.id.name));
        assertEquals(0, asset("Cabinet 1").get("Operation").getAsInt());
    }

    @Test
    public void checkedInSiteOpensNoAssetList() {
        access().addProperty("site", "T400");
        // Operation 2 marks a checked-in site, for which sign-in opens no asset list, unlike
        // operation 0.
        access().addProperty("operation", 2);
        ActivitySiteAccess151V home = home();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void mapAndOfflineSmsTakeTheTypedSite() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // An activity handling VIEW intents with a geo: scheme is registered so the map intent can
        // resolve; the gateway number saved in preferences is where the offline SMS goes.
        android.content.ComponentName maps = new android.content.ComponentName("org.maps", "org.maps.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        android.content.IntentFilter geo = new android.content.IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.Gateway", "+15550100").commit();
        ActivitySiteAccess151V home = home();
        fill(home, "T300", null);
        home.findViewById(R.id.pm_nav_tv).performClick();
        // The map opens after a background step sets this static flag, so the test waits on it
        // rather than on the dialog; the query carries the coordinates held for T300.
        AppDriver.waitFor(() -> ActivitySiteAccess151V.isMapOpenedForSiteLocation == 1);
        assertEquals("geo:0,0?q=48.8566,2.3522", shadowOf(home).getNextStartedActivity().getDataString());

        // With no active network the request turns to SMS: the first alert is declined with its
        // negative button, the second accepted, and the SMS body is built from the typed site and
        // the PIN.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.btn01).performClick();
        SiteAccessTest.tap(SiteAccessTest.alert(), R.id.btNegative);
        SiteAccessTest.tap(SiteAccessTest.alert(), R.id.btPostive);
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("O,T300," + AppDriver.PIN + ",10M,APP", sms.getStringExtra("sms_body"));
    }

    @Test
    public void leavingTheScreenEndsItsGpsUpdatesAndThePromptClearsItsNotification() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // GPS use is on and 204 is the code of a pending push notification, posted at 450 under
        // that id.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("com.mivador.UseGps", "true")
                .putString("key@push@notify@code", "204").commit();
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notifications.notify(204, new android.app.Notification());
        ActivitySiteAccess151V home = home();
        // Sign-in cancels notification 204 and registers GPS updates; destroying the screen at 455
        // removes every GPS request.
        assertNull(shadowOf(notifications).getNotification(204));
        assertFalse(shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
        home.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        assertTrue(shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void assetChoiceStartsAfreshWhenTheListComesBack() {
        ActivityAssetList assets = assetListOfOpenSite();
        pick(assets, "Cabinet 2");
        // Resuming the list clears the choices made, so Cabinet 2 is unchecked again.
        resume(assets);
        assertFalse(checkBox(assets, "Cabinet 2").isChecked());
        // Picking Cabinet 1 twice checks and unchecks it; with no open asset chosen, picking
        // Cabinet 2 is allowed and the label offers the open code.
        pick(assets, "Cabinet 1");
        pick(assets, "Cabinet 1");
        assertTrue(pick(assets, "Cabinet 2").isChecked());
        assertEquals(assets.getString(R.string.request_open_code), text(assets, R.id.l_tv_requestcode));
    }

    @Test
    public void photoScreenLetsGoOfItsBitmapsAndReopeningItKeepsTheStoredPhoto() throws Exception {
        ActivitySiteAccess151V home = home();
        chooseBase(home, 0);
        back(home, request(home, "T300", null));
        File record = new File(android.os.Environment.getExternalStorageDirectory(),
                ".mivador/" + home.getAppData("key@groupid") + "B_JSON.txt");
        home.findViewById(R.id.pm_image_process).performClick();
        ActivityImageProcessing photos = AppDriver.next(home);
        photos.findViewById(R.id.imgBefore).performClick();
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is stored as soon as the camera result arrives, before OK is tapped.
        String stored = new String(Files.readAllBytes(record.toPath()));
        assertTrue(new JSONObject(stored).getString("photostring").startsWith("/9j/"));
        photos.findViewById(R.id.rm_tv_ok).performClick();
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) photos.findViewById(R.id.imgBefore)).getDrawable();
        // After OK the view either holds no drawable or one whose bitmap is not recycled, since
        // drawing a recycled bitmap fails.
        assertTrue(shown == null || !((android.graphics.drawable.BitmapDrawable) shown).getBitmap().isRecycled());

        resume(home);
        home.findViewById(R.id.pm_image_process).performClick();
        AppDriver.next(home);
        // Opening the photo screen again leaves the stored record byte for byte as it was.
        assertEquals(stored, new String(Files.readAllBytes(record.toPath())));
    }
}
