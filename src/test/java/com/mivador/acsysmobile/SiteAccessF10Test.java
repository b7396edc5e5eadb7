/*
 * Runs site access under flavor 10, using the static helpers and server state of SiteAccessTest.
 * The tests open and then close sites across two visits to the landing screen. They also check
 * that the server refuses an operation that does not fit a site's status, leaving the last access
 * record untouched.
 */
package com.mivador.acsysmobile;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mivador.acsysmobile.SiteAccessTest.access;
import static com.mivador.acsysmobile.SiteAccessTest.app;
import static com.mivador.acsysmobile.SiteAccessTest.landing;
import static com.mivador.acsysmobile.SiteAccessTest.request;
import static com.mivador.acsysmobile.SiteAccessTest.site;
import static com.mivador.acsysmobile.SiteAccessTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Site access of flavor 10: both operations always offered, the site field stays editable, no map. */
@RunWith(RobolectricTestRunner.class)
public class SiteAccessF10Test {

    @Before
    public void setUp() {
        // setUp is an instance method, so a throwaway SiteAccessTest runs it; it fills the static
        // server and app that every imported helper reads, and those would be null without it.
        new SiteAccessTest().setUp();
    }

    @Test
    public void openAndCloseWithoutMap() {
        ActivitySiteAccess screen = landing(true);
        // This layout has no map view at all, so findViewById returns null.
        assertNull(screen.findViewById(R.id.pm_nav_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnClose).getVisibility());
        assertTrue(screen.findViewById(R.id.btnOpen).isSelected());
        ActivityCGSCodeWithPin codes = request(screen, "S100", "1234");
        // Opening S100 yields a single code row, and the server marks the site open.
        assertEquals(1, codes.layCgsContainer.getChildCount());
        assertTrue(site("S100").get("open").getAsBoolean());

        // Reopening without a sign-in reads the status again; since S100 is now open, Close is the
        // preselected operation.
        screen = landing(false);
        assertTrue(screen.findViewById(R.id.btnClose).isSelected());
        assertTrue(screen.findViewById(R.id.rm_et_siteid).isEnabled());
        codes = request(screen, "S100", "1234");
        assertEquals(app.getString(R.string.str_btn_locked), text(codes, R.id.btnStatus));
        assertFalse(site("S100").get("open").getAsBoolean());
        // Operation 1 is what the server records after a close, against 0 after an open.
        assertEquals(1, access().get("operation").getAsInt());
    }

    @Test
    public void operationMustFitTheStatus() {
        ActivitySiteAccess screen = landing(true);
        // Choosing Close and naming C500, which the server holds open, gets
        // err_invalidcloserequest, and C500 stays open.
        screen.findViewById(R.id.btnClose).performClick();
        assertEquals(app.getString(R.string.err_invalidcloserequest), text(request(screen, "C500", "1234"), R.id.textView));
        assertTrue(site("C500").get("open").getAsBoolean());
        screen.findViewById(R.id.btnOpen).performClick();
        // S100 is opened here so that the next visit has an open site on record.
        request(screen, "S100", "1234");
        screen = landing(false);
        screen.findViewById(R.id.btnOpen).performClick();
        // With S100 still open, opening S200 is refused with err_sitenotclosed, and the access
        // record keeps S100.
        assertEquals(app.getString(R.string.err_sitenotclosed), text(request(screen, "S200", "1234"), R.id.textView));
        assertEquals("S100", access().get("site").getAsString());
    }
}
