/*
 * Picks Portuguese on the register screen and checks what follows. The code is stored as pt, and
 * the register screen comes back as a new ActivityRegister with Portuguese text. The key serial
 * typed before the change is kept. The server is reset first, since StubServer.shared() is one
 * instance for all tests.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void portugueseIsStoredAndShown() {
        StubServer.shared().reset();
        Activity register = AppDriver.start();
        assertEquals("Register", text(register, R.id.rm_tv_register));
        RegisterTest.type(register, R.id.rm_et_keyserial, AppDriver.KEY);
        register.findViewById(R.id.rm_et_lang).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        selector.findViewById(1).performClick(); // the second row: Português

        SharedPreferences prefs = register.getSharedPreferences(register.getPackageName(), 0);
        assertEquals("pt", prefs.getString("com.mivador.Language", null));
        // Choosing a language restarts the screen, so the localized strings are read from the next
        // activity rather than the old one.
        Activity again = AppDriver.next(register);
        assertTrue(again instanceof ActivityRegister);
        assertEquals("Registrar", text(again, R.id.rm_tv_register));
        assertEquals("Registrar", text(again, R.id.txtTitlebar));
        assertEquals("Idioma", again.getString(R.string.hint_language));
        assertEquals("Português", text(again, R.id.rm_et_lang));
        assertEquals(AppDriver.KEY, text(again, R.id.rm_et_keyserial));
    }
}
