/*
 * Checks that EncryptDecrypt and the server-side Crypto read each other's output in both
 * directions, and that the encrypted text holds only letters, digits, underscores and hyphens. It
 * also checks that null maps to null, and that with encryption turned off the text passes through
 * unchanged.
 */
package com.mivador.acsysmobile;

import com.mivador.acsysmobile.utils.EncryptDecrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncryptDecryptTest {

    @Test
    public void appAndServerShareTheCipher() {
        // The non-ASCII name checks that characters beyond ASCII survive both round trips.
        String text = "{\"imei\":\"356938035643809\",\"pin\":\"1234\",\"name\":\"São\"}";
        String sent = EncryptDecrypt.encryptText(text);
        assertTrue(sent.matches("[A-Za-z0-9_-]+"));
        assertEquals(text, Crypto.decrypt(sent));
        assertEquals(text, EncryptDecrypt.decryptText(Crypto.encrypt(text)));
        assertNull(EncryptDecrypt.encryptText(null));
        assertNull(EncryptDecrypt.decryptText(null));
        // The encryption flag is global, so the finally block turns it back on for later tests.
        AppSettings.setEncrypted(false);
        try {
            assertEquals("ABC1234", EncryptDecrypt.encryptText("ABC1234"));
        } finally {
            AppSettings.setEncrypted(true);
        }
    }
}
